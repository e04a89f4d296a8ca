package com.elvadex.ear.mytcpsocket;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The status link to the device over UDP. While connected it asks for the device's status every
 * REQUEST_INTERVAL_MS and hands each answer to the listener. When the device has not answered
 * for ANSWER_TIMEOUT_MS, or disconnect() closes the link, the listener gets
 * receivedata(null, 0, 0) once and the link stops.
 * <p>
 * Requests: {0x20, 'S'} asks for the status; {0x20, 'A', type, value as 4 bytes little-endian}
 * sets an attribute.
 */
public class UdpClient {
    private static final String TAG = "UdpClient";
    static final int REQUEST_INTERVAL_MS = 1000;
    static final int ANSWER_TIMEOUT_MS = 3000;
    private static final byte[] REQUEST_STATUS = {0x20, 'S'};

    private volatile IOTCallback listener;
    private volatile Link link;

    public void registerDataListener(IOTCallback callback) {
        listener = callback;
    }

    public synchronized void connect(String ip, int port) {
        link = new Link(new InetSocketAddress(ip, port));
        link.start();
    }

    /** Closes the link; the listener hears of it before this returns. */
    public synchronized void disconnect() {
        if (link != null) {
            link.close();
            link = null;
        }
    }

    public void sendAttrSetting(int type, int value) {
        Link current = link;
        if (current != null) {
            current.send(new byte[]{0x20, 'A', (byte) type,
                    (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
        }
    }

    private class Link extends Thread {
        private final InetSocketAddress device;
        private final AtomicBoolean ended = new AtomicBoolean(false);
        private DatagramSocket socket;

        Link(InetSocketAddress device) {
            this.device = device;
            try {
                socket = new DatagramSocket();
                socket.setSoTimeout(200);
            } catch (SocketException e) {
                Log.e(TAG, "socket", e);
            }
        }

        void send(byte[] request) {
            try {
                socket.send(new DatagramPacket(request, request.length, device));
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "send: " + e);
            }
        }

        void close() {
            if (socket != null) {
                socket.close();
            }
            end();
        }

        /** Tells the listener once that this link is gone. */
        private void end() {
            IOTCallback callback = listener;
            if (ended.compareAndSet(false, true) && callback != null) {
                callback.receivedata(null, 0, 0);
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[2048];
            long lastAnswer = System.currentTimeMillis();
            long lastRequest = 0;
            try {
                while (!ended.get()) {
                    long now = System.currentTimeMillis();
                    if (now - lastRequest >= REQUEST_INTERVAL_MS) {
                        send(REQUEST_STATUS);
                        lastRequest = now;
                    }
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        if (System.currentTimeMillis() - lastAnswer > ANSWER_TIMEOUT_MS) {
                            Log.i(TAG, "the device does not answer");
                            break;
                        }
                        continue;
                    }
                    lastAnswer = System.currentTimeMillis();
                    IOTCallback callback = listener;
                    if (!ended.get() && callback != null) {
                        callback.receivedata(packet.getData(), packet.getOffset(), packet.getLength());
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.i(TAG, "link closed: " + e);
            }
            close();
        }
    }
}
