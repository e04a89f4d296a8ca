/*
 * Runs TcpClient against a loopback ServerSocket and checks its callbacks in order: connect, one
 * parsed packet, disconnect when the peer closes, and failure on a closed port.
 */
package com.elvadex.ear.mytcpsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {
    /**
     * The callbacks arrive off the test thread, and the queue hands them over in order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final TcpClient client = new TcpClient() {
        public void onConnect(SocketTransceiver transceiver) { events.add("connect"); }
        public void onConnectFailed() { events.add("failed"); }
        public void onDisconnect(SocketTransceiver transceiver) { events.add("disconnect"); }
        public void onReceive(SocketTransceiver transceiver, int type, int result, byte[] data, int offset, int length) {
            events.add("receive " + type + " " + result + " " + length);
        }
    };

    private String next() throws InterruptedException {
        // A missing event yields null after 5 s, which fails the next assertEquals instead of
        // hanging.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectsReceivesAndDisconnects() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            client.connect("127.0.0.1", server.getLocalPort());
            Socket peer = server.accept();
            assertEquals("connect", next());
            OutputStream out = peer.getOutputStream();
            // header: 2 spare bytes, type 0x0102, length 4, result 7 (little-endian), then 4 bytes
            out.write(new byte[]{0, 0, 2, 1, 4, 0, 7, 0, 9, 9, 9, 9});
            out.flush();
            // 258 is 0x0102 from the bytes 2, 1, and the reported length is the whole 12-byte
            // packet.
            assertEquals("receive 258 7 12", next());
            peer.close();
            assertEquals("disconnect", next());
            assertTrue(!client.isConnected());

            int closedPort = server.getLocalPort();
            // Closing the server frees the port, so the next connect finds nobody listening.
            server.close();
            client.connect("127.0.0.1", closedPort);
            assertEquals("failed", next());
        }
    }
}
