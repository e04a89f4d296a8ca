package com.elvadex.ear.mytcpsocket;

/**
 * A worker that runs while isRunning is set.
 */
public class BaseThread extends Thread {
    protected volatile boolean isRunning = false;

    public void startThread() {
        isRunning = true;
        start();
    }

    public void stopThread() {
        isRunning = false;
    }

    /** Sleeps; an interrupt only ends the sleep early. */
    public void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
