package com.elvadex.ear.mytcpsocket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a connected socket on its own thread and hands each read to onReceive. When the peer
 * closes, a read fails or stop() is called, it calls onDisconnect once and ends.
 */
public abstract class SocketTransceiver implements Runnable {
    protected final Socket socket;
    protected final InetAddress addr;
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    public SocketTransceiver(Socket socket) {
        this.socket = socket;
        this.addr = socket.getInetAddress();
    }

    public void start() {
        new Thread(this).start();
    }

    public void stop() {
        finish();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            int length;
            while (!stopped.get() && (length = in.read(buffer)) != -1) {
                onReceive(addr, buffer, length);
            }
        } catch (IOException e) {
            // the socket was closed or failed; reported below
        }
        finish();
    }

    private void finish() {
        if (stopped.compareAndSet(false, true)) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            onDisconnect(addr);
        }
    }

    public abstract void onReceive(InetAddress addr, byte[] data, int length);

    public abstract void onDisconnect(InetAddress addr);
}
