package com.elvadex.ear.mytcpsocket;

import java.util.LinkedList;

/**
 * Frames in arrival order, shared by the receive, decode and recording threads.
 */
public class AVFrameQueue {
    private final LinkedList<AVFrame> frames = new LinkedList<>();

    public synchronized void addLast(AVFrame frame) {
        frames.addLast(frame);
    }

    /** The oldest frame, or null when empty. */
    public synchronized AVFrame removeHead() {
        return frames.pollFirst();
    }

    public synchronized int getCount() {
        return frames.size();
    }

    public synchronized void removeAll() {
        frames.clear();
    }
}
