package com.elvadex.ear.mytcpsocket;

/**
 * Receives what UdpClient gets from the device. receivedata(null, 0, 0) means the link is gone.
 */
public interface IOTCallback {
    void receivedata(byte[] data, int offset, int length);

    void receiveAttrValue(int type, int value);
}
