/*
 * Receives video output as raw YUV bytes with size, a decoded bitmap with angle and timestamp, a
 * whole frame, or a loss notice.
 */
package com.elvadex.ear.mytcpsocket;

import android.graphics.Bitmap;

/**
 * Receives the video client's frames.
 */
public interface IYUVCallback {
    void callbackYUVData(byte[] YUVData, int width, int height, int ptr);

    void receiveFrameData(Bitmap imgData, double angle, long timestamp);

    void receiveFrameDataObj(AVFrame avFrame);

    void receiveFrameLoss();
}
