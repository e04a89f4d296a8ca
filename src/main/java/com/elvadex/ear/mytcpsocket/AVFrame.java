package com.elvadex.ear.mytcpsocket;

/**
 * One JPEG frame from the device, with its own copy of the bytes.
 */
public class AVFrame {
    /** 1 when the device marked the frame as a snapshot taken with its own button. */
    public int snap;
    private final long timestamp;
    private final float rotateAngle;
    private final byte[] frmData;

    public AVFrame(long timestamp, double angle, byte[] buffer, int offset, int size, int mediaType) {
        this.timestamp = timestamp;
        this.rotateAngle = (float) angle;
        this.frmData = new byte[size];
        System.arraycopy(buffer, offset, frmData, 0, size);
        this.snap = mediaType;
    }

    public byte[] getFrmData() {
        return frmData;
    }

    public int getFrmSize() {
        return frmData.length;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Degrees, clockwise, as Matrix.postRotate takes them. */
    public float getRotateAngle() {
        return rotateAngle;
    }
}
