/*
 * Serves two UDP sockets on three daemon threads that share volatile state. On the status port, a
 * request starting 0x20 'S' gets statusPacket() sent back to its sender, and a 0x20 'A' request
 * has its type and value printed. On the video port, 0x20 'F' makes its sender the viewer, and
 * 0x20 '7' from that same viewer clears it. While a viewer is set, stream() sends the frames in
 * turn, about fps times a second, split by packets(). The snapshot flag set by markSnapshot()
 * marks only the next frame sent.
 */
package device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the ear camera (the device itself is not rebuilt). It answers the app's status
 * link on port 7090 and streams JPEG files as the device's video on port 7080.
 * <p>
 * Run: java -cp target/classes device.EarDevice [--ip 127.0.0.1] [--fw 1.2.3] [--battery 80]
 * [--wifi earpick-1234] [--crop x,y,w,h] [--acc x,y,z] [--fps 10] frame.jpg ...
 * <p>
 * Standard input: a number sets the battery level; any other line marks the next frame as a
 * snapshot. Each attribute setting received is printed.
 */
public class EarDevice implements Closeable {
    public static final int STATUS_PORT = 7090;
    public static final int VIDEO_PORT = 7080;
    static final int HEADER = 28;
    static final int PIECE = 1400;

    private final DatagramSocket status;
    private final DatagramSocket video;
    private final int[] version;
    private final String wifi;
    private final int[] crop;
    private final int[] acc;
    private final List<byte[]> frames;
    private final int fps;
    private volatile int battery;
    private volatile boolean snapNext;
    private volatile SocketAddress viewer;
    private volatile boolean closed;

    public EarDevice(String ip, String fw, int battery, String wifi, int[] crop, int[] acc,
                     List<byte[]> frames, int fps) throws IOException {
        this.version = numbers(fw, "\\.");
        this.battery = battery;
        this.wifi = wifi;
        this.crop = crop;
        this.acc = acc;
        this.frames = frames;
        this.fps = fps;
        status = new DatagramSocket(new InetSocketAddress(ip, STATUS_PORT));
        video = new DatagramSocket(new InetSocketAddress(ip, VIDEO_PORT));
    }

    public void start() {
        thread(this::answerStatus);
        thread(this::answerVideo);
        thread(this::stream);
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void markSnapshot() {
        snapNext = true;
    }

    @Override
    public void close() {
        closed = true;
        status.close();
        video.close();
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private void answerStatus() {
        byte[] buffer = new byte[512];
        while (!closed) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                status.receive(request);
                byte[] d = request.getData();
                if (request.getLength() >= 7 && d[0] == 0x20 && d[1] == 'A') {
                    System.out.printf("attr type=%d value=%d%n", d[2] & 0xff, readInt(d, 3));
                } else if (request.getLength() >= 2 && d[0] == 0x20 && d[1] == 'S') {
                    byte[] answer = statusPacket();
                    status.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("status: " + e);
                }
            }
        }
    }

    /** 40-byte header (version lowest first, battery, Wi-Fi name), then the crop TLV (type 4). */
    byte[] statusPacket() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[40];
        header[0] = (byte) version[2];
        header[1] = (byte) version[1];
        header[2] = (byte) version[0];
        header[4] = (byte) battery;
        byte[] name = wifi.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, header, 8, Math.min(32, name.length));
        out.write(header, 0, header.length);
        if (crop != null) {
            out.write(new byte[]{4, 0, 8, 0}, 0, 4);
            for (int value : crop) {
                out.write(value & 0xff);
                out.write((value >> 8) & 0xff);
            }
        }
        return out.toByteArray();
    }

    private void answerVideo() {
        byte[] buffer = new byte[64];
        while (!closed) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                video.receive(request);
                if (request.getLength() >= 2 && buffer[0] == 0x20 && buffer[1] == 'F') {
                    viewer = request.getSocketAddress();
                } else if (request.getLength() >= 2 && buffer[0] == 0x20 && buffer[1] == '7'
                        && request.getSocketAddress().equals(viewer)) {
                    viewer = null;
                }
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("video: " + e);
                }
            }
        }
    }

    private void stream() {
        int sequence = 0;
        int next = 0;
        while (!closed) {
            SocketAddress to = viewer;
            if (to != null && !frames.isEmpty()) {
                boolean snap = snapNext;
                snapNext = false;
                try {
                    for (byte[] packet : packets(frames.get(next), sequence, snap)) {
                        video.send(new DatagramPacket(packet, packet.length, to));
                    }
                } catch (IOException e) {
                    if (!closed) {
                        System.err.println("stream: " + e);
                    }
                }
                next = (next + 1) % frames.size();
                sequence = (sequence + 1) & 0xff;
            }
            try {
                Thread.sleep(1000 / fps);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The frame (JPEG, a spare byte, the JPEG's length) in pieces, each behind a 28-byte header. */
    List<byte[]> packets(byte[] jpeg, int sequence, boolean snap) {
        byte[] frame = new byte[jpeg.length + 5];
        System.arraycopy(jpeg, 0, frame, 0, jpeg.length);
        writeInt(frame, jpeg.length + 1, jpeg.length);
        int count = (frame.length + PIECE - 1) / PIECE;
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int length = Math.min(PIECE, frame.length - i * PIECE);
            byte[] packet = new byte[HEADER + length];
            packet[0] = 0x55;
            packet[1] = (byte) 0xaa;
            packet[2] = (byte) sequence;
            packet[3] = (byte) (i == count - 1 ? 0x01 : 0x00);
            packet[4] = (byte) count;
            packet[5] = (byte) (snap ? 1 : 0);
            writeInt(packet, 8, packet.length);
            writeInt(packet, 12, acc[0]);
            writeInt(packet, 16, acc[1]);
            writeInt(packet, 20, acc[2]);
            System.arraycopy(frame, i * PIECE, packet, HEADER, length);
            packets.add(packet);
        }
        return packets;
    }

    private static void writeInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static int[] numbers(String text, String separator) {
        String[] parts = text.split(separator);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        String ip = "127.0.0.1", fw = "1.2.3", wifi = "earpick-1234";
        int battery = 80, fps = 10;
        int[] crop = null, acc = {0, 100, 0};
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--ip": ip = args[++i]; break;
                case "--fw": fw = args[++i]; break;
                case "--battery": battery = Integer.parseInt(args[++i]); break;
                case "--wifi": wifi = args[++i]; break;
                case "--crop": crop = numbers(args[++i], ","); break;
                case "--acc": acc = numbers(args[++i], ","); break;
                case "--fps": fps = Integer.parseInt(args[++i]); break;
                default: frames.add(Files.readAllBytes(Paths.get(args[i])));
            }
        }
        EarDevice device = new EarDevice(ip, fw, battery, wifi, crop, acc, frames, fps);
        device.start();
        System.out.printf("device stand-in on %s: status %d, video %d, firmware %s, Wi-Fi %s, battery %d, %d frame(s)%n",
                ip, STATUS_PORT, VIDEO_PORT, fw, wifi, battery, frames.size());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.matches("\\d+")) {
                device.setBattery(Integer.parseInt(line));
                System.out.println("battery " + line);
            } else if (!line.isEmpty()) {
                device.markSnapshot();
                System.out.println("next frame marked as a snapshot");
            }
        }
        // Without standard input, keep serving until killed.
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                device.close();
                return;
            }
        }
    }
}
