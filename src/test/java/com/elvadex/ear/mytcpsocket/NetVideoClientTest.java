/*
 * Plays a device on a local UDP socket against NetVideoClient. After connect, the client sends a
 * 2-byte request, and the request's source address then receives frames split into packets with
 * 28-byte headers. send can spoil the packet count, prefix or declared length, push a frame past
 * the client's buffer, or mark a frame as a snapshot. The test checks that only intact frames
 * reach receiveFrameDataObj, with the trailing bytes removed and the snapshot flag set.
 */
package com.elvadex.ear.mytcpsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** NetVideoClient's frame assembly, against a fake device socket. */
@RunWith(RobolectricTestRunner.class)
public class NetVideoClientTest {
    private final NetVideoClient client = new NetVideoClient();
    private final List<AVFrame> frames = new ArrayList<>();
    private DatagramSocket device;
    private SocketAddress app;
    /**
     * Written to byte 2 of each packet and increased once per frame, so each frame carries its own
     * number.
     */
    private int sequence;

    @After
    public void tearDown() {
        client.disconnect();
        device.close();
    }

    /** A frame: FFD8, filler, FFD9, a spare byte, the JPEG's length. */
    private static byte[] frame(int size, int fill) {
        // For example, size 3000 gives 3005 bytes: FF D9 at 2998 and 2999, a filler byte at 3000,
        // and 3000 little-endian at 3001 to 3004.
        byte[] f = new byte[size + 5];
        Arrays.fill(f, (byte) fill);
        f[0] = (byte) 0xff;
        f[1] = (byte) 0xd8;
        f[size - 2] = (byte) 0xff;
        f[size - 1] = (byte) 0xd9;
        for (int i = 0; i < 4; i++) {
            f[size + 1 + i] = (byte) (size >> (8 * i));
        }
        return f;
    }

    /** Sends the frame in pieces; countDelta, prefix and lengthDelta spoil each header. */
    private void send(byte[] frame, int piece, int countDelta, int prefix, int lengthDelta, int media) throws Exception {
        // Rounds up: a 3005-byte frame in 1400-byte pieces makes 3 packets of 1400, 1400 and 205
        // bytes.
        int count = (frame.length + piece - 1) / piece;
        for (int i = 0; i < count; i++) {
            int length = Math.min(piece, frame.length - i * piece);
            byte[] p = new byte[28 + length];
            p[0] = (byte) prefix;
            p[1] = (byte) 0xaa;
            p[2] = (byte) sequence;
            p[3] = (byte) (i == count - 1 ? 1 : 0);
            p[4] = (byte) (count + countDelta);
            p[5] = (byte) media;
            // Bytes 8 to 11 hold the packet's own length little-endian, and bytes 16 to 19 hold a
            // constant 100.
            int declared = p.length + lengthDelta;
            for (int b = 0; b < 4; b++) {
                p[8 + b] = (byte) (declared >> (8 * b));
                p[16 + b] = (byte) (100 >> (8 * b));
            }
            System.arraycopy(frame, i * piece, p, 28, length);
            device.send(new DatagramPacket(p, p.length, app));
            if (i % 16 == 15) {
                Thread.sleep(2);
            }
        }
        sequence++;
    }

    private void sendWhole(byte[] frame) throws Exception {
        send(frame, 1400, 0, 0x55, 0, 0);
    }

    /**
     * Gives up quietly after about 2 s; the asserts that follow report any shortfall.
     */
    private void waitForFrames(int n) throws InterruptedException {
        for (int i = 0; i < 100 && frames.size() < n; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void assemblesWholeFramesAndDropsBrokenOnes() throws Exception {
        // Port 0 lets the system choose a free port.
        device = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        client.registerYUVDataListener(new IYUVCallback() {
            public void callbackYUVData(byte[] d, int w, int h, int p) { }
            public void receiveFrameData(Bitmap b, double a, long t) { }
            public void receiveFrameDataObj(AVFrame f) { frames.add(f); }
            public void receiveFrameLoss() { }
        });
        client.connect("127.0.0.1", device.getLocalPort());
        assertTrue(client.isConnected());
        byte[] start = new byte[2];
        DatagramPacket request = new DatagramPacket(start, 2);
        device.receive(request);
        assertEquals(0x20, start[0]);
        assertEquals('F', start[1]);
        // The request's source is where the client listens, so every packet is sent there.
        app = request.getSocketAddress();

        byte[] first = frame(3000, 1);
        sendWhole(first);
        waitForFrames(1);
        assertEquals(1, frames.size());
        // Only the first 3000 bytes arrive: the spare byte and the length are left off.
        assertArrayEquals(Arrays.copyOf(first, 3000), frames.get(0).getFrmData());
        assertEquals(0, frames.get(0).snap);

        send(frame(3000, 2), 1400, 1, 0x55, 0, 0);        // one packet fewer than the count
        send(frame(1000, 3), 1400, 0, 0x56, 0, 0);       // a wrong prefix
        send(frame(1000, 4), 1400, 0, 0x55, 3, 0);       // a bad length
        send(frame(1100 * 1024, 5), 4000, 0, 0x55, 0, 0); // larger than the frame buffer
        byte[] last = frame(2000, 6);
        send(last, 1400, 0, 0x55, 0, 1);                  // marked as a snapshot
        waitForFrames(2);
        // The extra 200 ms gives a wrongly accepted frame time to arrive and raise the count above
        // 2.
        Thread.sleep(200);
        assertEquals(2, frames.size());
        assertArrayEquals(Arrays.copyOf(last, 2000), frames.get(1).getFrmData());
        assertEquals(1, frames.get(1).snap);
        client.disconnect();
        assertFalse(client.isConnected());
    }
}
