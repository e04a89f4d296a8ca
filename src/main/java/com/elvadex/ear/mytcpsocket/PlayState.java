/*
 * One shared instance holding the video screen's playing, recording and mirror flags; each is
 * volatile, so a change made on one thread is seen by the others without locking, though two flags
 * are not read together atomically.
 */
package com.elvadex.ear.mytcpsocket;

/**
 * The video screen's shared state: playing, recording and mirrored.
 */
public class PlayState {
    private static final PlayState instance = new PlayState();
    private volatile boolean playing;
    private volatile boolean recording;
    private volatile boolean mirror;

    public static PlayState getInstance() {
        return instance;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
