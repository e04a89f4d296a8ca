/*
 * Receives a video stream from a device over UDP and hands each complete JPEG frame to listeners,
 * and can also encode the frames to a file. connect() starts a receive thread and a decode thread.
 * The receive thread rebuilds frames from packets into avFrameQueue, and the decode thread empties
 * that queue to the YUV and play-state listeners. disconnect() stops both. While recording is on,
 * the receive thread also puts each frame in avRecordingFrameQueue, and a recording thread started
 * by startRecording() turns those frames into bitmaps for an AvcEncoder. All threads share the
 * client's host, port, pause flag and both queues.
 */
package com.elvadex.ear.mytcpsocket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.elvadex.ear.tools.AxisRotate;
import com.elvadex.ear.tools.ConvertUtil;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.ReentrantLock;

public class NetVideoClient {

    private static String TAG = "NetVideoClient";
    private String hostIP;
    private int port;
    /**
     * While true, the decode and recording threads leave their queues alone and poll every 33 ms.
     * The receive thread keeps filling the queues.
     */
    private boolean isPausePlay;

    public boolean isPausePlay() {
        return isPausePlay;
    }

    public void setPausePlay(boolean pause) {
        this.isPausePlay = pause;
    }

    /**
     * Set after connect() has started the threads and cleared by disconnect(). It does not show
     * whether packets are actually arriving.
     */
    private boolean connect = false;
    ThreadReceiveVideo threadReceiveVideo;
    ThreadDecodeVideo threadDecodeVideo;
    private boolean isRecording = false;
    ThreadRecordingVideo threadRecordingVideo;
    private boolean isPlaying = false;
    /**
     * Filled by the receive thread with each complete frame and emptied by the decode thread. The
     * receive thread clears it each time it starts.
     */
    AVFrameQueue avFrameQueue = new AVFrameQueue();
    /**
     * Gets its own frame object per frame only while isRecording is set. It is emptied whenever a
     * frame completes with recording off, and again by stopRecording().
     */
    AVFrameQueue avRecordingFrameQueue = new AVFrameQueue();

    /**
     * Makes startRecording() and stopRecording() run one at a time, so at most one recording
     * thread exists.
     */
    ReentrantLock recordingLocker = new ReentrantLock();


    protected IYUVCallback mYUVCallback = null;
    // Guards mYUVCallback, so a listener is not swapped while a frame is handed to it. Not the
    // client itself: disconnect() holds that while it waits for the threads that take this.
    private final Object yuvCallbackLock = new Object();
    protected IPlayStateCallback mPlayStateCallback = null;

    /**
     * Synchronized with disconnect(). A thread is created only when its field is null, so calling
     * this again while connected starts no second pair. hostIP and port are read by the receive
     * thread for each start request.
     */
    public synchronized void connect(String hostIP, int port) {
        Log.i(TAG, "connect");
        this.hostIP = hostIP;
        this.port = port;
        if (threadDecodeVideo == null) {
            threadDecodeVideo = new ThreadDecodeVideo();
            threadDecodeVideo.startThread();
        }
        if (threadReceiveVideo == null) {
            Log.i(TAG, "start threadReceiveVideo");
            threadReceiveVideo = new ThreadReceiveVideo();
            threadReceiveVideo.startThread();
        }
        connect = true;
        Log.i(TAG, "connect end");
    }

    /**
     * Calls stopThread() every 30 ms until each thread reports TERMINATED, the decode thread
     * first. It then nulls both fields so a later connect() creates fresh threads. The caller is
     * blocked until both threads have left their loops, and the receive thread may be inside a
     * receive that waits up to 500 ms.
     */
    public synchronized void disconnect() {
        Log.i(TAG, "disconnect");
        while (threadDecodeVideo != null && threadDecodeVideo.getState() != Thread.State.TERMINATED) {
            threadDecodeVideo.stopThread();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        while (threadReceiveVideo != null && threadReceiveVideo.getState() != Thread.State.TERMINATED) {
            threadReceiveVideo.stopThread();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        threadDecodeVideo = null;
        threadReceiveVideo = null ;
        connect = false;

        Log.i(TAG, "disconnect end");
    }

    /**
     * Does nothing if a recording thread already exists, so the first path is kept until
     * stopRecording(). isRecording is set only after the thread starts, so frames reach the
     * recording queue from then on.
     */
    public void startRecording(String path) {
        recordingLocker.lock();
        try {
            if (threadRecordingVideo == null) {
                threadRecordingVideo = new ThreadRecordingVideo(path);
                threadRecordingVideo.startThread();
                isRecording = true;
            }
        } finally {
            recordingLocker.unlock();
        }
    }

    /**
     * Waits for the recording thread to end, which lets it release its encoder and rename its
     * file, then drops any frames left in the queue.
     */
    public void stopRecording() {
        recordingLocker.lock();
        try {
            if (threadRecordingVideo != null) {
                threadRecordingVideo.stopThread();
            }
            while (threadRecordingVideo != null && threadRecordingVideo.getState() != Thread.State.TERMINATED) {
                threadRecordingVideo.stopThread();
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            avRecordingFrameQueue.removeAll();
            threadRecordingVideo = null;
            isRecording = false;
        } finally {
            recordingLocker.unlock();
        }
    }


    public void registerYUVDataListener(IYUVCallback yuvDataCallback) {
        synchronized (yuvCallbackLock) {
            mYUVCallback = yuvDataCallback;
        }
    }

    public void unregisterYUVDataListener(IYUVCallback yuvDataCallback) {
        synchronized (yuvCallbackLock) {
            if (mYUVCallback == yuvDataCallback) {
                mYUVCallback = null;
            }
        }
    }

    /**
     * True from connect() until disconnect() finishes, since only those two methods assign
     * threadDecodeVideo.
     */
    public boolean getVideoTaskExist() {
        return threadDecodeVideo != null;
    }

    public void registerPlayStateListener(IPlayStateCallback playStateCallback) {
        mPlayStateCallback = playStateCallback;
    }

    public void unregisterPlayStateListener(IPlayStateCallback playStateCallback) {
        if (mPlayStateCallback == playStateCallback) {
            mPlayStateCallback = null;
        }
    }


    public boolean isConnected() {
        return connect;
    }

    /**
     * Empties avFrameQueue in arrival order. Each non-empty frame goes to the YUV listener, and
     * its timestamp goes to the play-state listener. The thread sleeps 33 ms whenever the queue is
     * empty or play is paused.
     */
    private class ThreadDecodeVideo extends BaseThread {

        private byte[] yuvBuffer = null;

        public byte[] getYuvBuffer() {
            L.i(TAG, "yuv buffer: " + isDecodeBuffer);
            if (!isDecodeBuffer) {
                return null;
            } else
                return yuvBuffer;
        }

        private boolean isDecodeBuffer = false;

        @Override
        public void run() {
            System.gc();
            L.i(TAG, "===ThreadDecodeVideo start===");

            // Reports state 0 once before the loop starts and state 1 once after it ends.
            if (mPlayStateCallback != null) {
                mPlayStateCallback.callbackState(0, 0, 0, 0);
            }

            while (isRunning) {
                if (avFrameQueue.getCount() > 0 && !isPausePlay()) {
                    AVFrame avFrame = avFrameQueue.removeHead();
                    // The count check and removeHead() are separate calls, and the receive thread
                    // can clear the queue between them, so a null head is skipped.
                    if (avFrame == null) continue;

                    if (avFrame.getFrmSize() > 0) {
                        if (null != avFrame && avFrame.getFrmSize() > 0) {
                            // The listener runs while yuvCallbackLock is held, so a register or
                            // unregister call waits until the listener returns.
                            synchronized (yuvCallbackLock) {
                                if (mYUVCallback != null) {
                                    mYUVCallback.receiveFrameDataObj(avFrame);
                                }
                            }
                            if (mPlayStateCallback != null) {
                                // The receive thread builds each frame with
                                // System.currentTimeMillis() at the moment reassembly finished.
                                long playUtc = avFrame.getTimestamp();
                                mPlayStateCallback.callbackPlayUTC(playUtc);
                            }
                        }
                    } else {
                        sleep(10);
                    }
                } else {
                    sleep(33);
                }

            }

            isDecodeBuffer = false;

            if (mPlayStateCallback != null) {
                mPlayStateCallback.callbackState(1, 0, 0, 0);
            }

            L.i(TAG, "===ThreadDecodeVideo exit===");
            System.gc();
        }
    }

    /**
     * Opens a UDP socket, asks the device to send, and rebuilds frames from the incoming packets.
     * On a socket error it closes the socket, waits 3 s and starts again with a new socket, as
     * long as it is still running.
     */
    private class ThreadReceiveVideo extends BaseThread {
        private DatagramSocket datagramSocket = null;
        @Override
        public void stopThread() {
            super.stopThread();
        }

        /**
         * The send methods and close() share the thread object's monitor, so a send never runs at
         * the same time as close().
         */
        private synchronized void startVideo() {
            startVideo(hostIP);
        }

        private synchronized void stopVideo() {
            stopVideo(hostIP);
        }

        private synchronized void startVideo(String ip) {
            // If there is no socket yet, or close() has already run, the request is skipped.
            if (datagramSocket == null) {
                return;
            }
            try {
                // 通知设备开始发送视频
                byte[] d = new byte[2];
                d[0] = (byte) 0x20;
                d[1] = 'F';
                InetSocketAddress remoteAddress = new InetSocketAddress(ip, port);
                DatagramPacket packet = new DatagramPacket(d, 0, 2, remoteAddress);
                datagramSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private synchronized void stopVideo(String ip) {
            if (datagramSocket == null) {
                return;
            }
            try {
                // 通知设备停止发送视频
                byte[] d = new byte[2];
                d[0] = (byte) 0x20;
                d[1] = '7';
                InetSocketAddress remoteAddress = new InetSocketAddress(ip, port);
                DatagramPacket packet = new DatagramPacket(d, 0, 2, remoteAddress);
                datagramSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private synchronized void close() {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            datagramSocket = null;
        }


        /**
         * Compares check against revc from index start. It returns false if check runs past the
         * end of revc, and true for an empty check.
         */
        public boolean isEqual(byte[] check, byte[] revc, int start) {
            for (int index = 0; index < check.length; index++) {
                if (start + index >= revc.length || check[index] != revc[start + index]) {
                    return false;
                }
            }
            return true;
        }

        public void run() {
            System.gc();
            L.i(TAG, "===ThreadReceiveVideo start===" + "isRunning:" + isRunning);
            // Drops leftover frames from an earlier connection before receiving starts.
            avFrameQueue.removeAll();

            while (isRunning) {
                try {
                    // Both buffers are allocated again each time the socket is reopened. videoBuf
                    // limits one frame to 1 MiB. recvBuf holds one datagram of up to 4096 bytes; a
                    // longer datagram is cut to 4096 bytes and then fails the length check below.
                    byte[] videoBuf = new byte[1 * 1024 * 1024];      // 视频帧缓存
                    byte[] recvBuf = new byte[4096];
                    long lastReceiveTime = System.currentTimeMillis();
                    DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                    datagramSocket = new DatagramSocket();
                    // With a 500 ms timeout, a silent device raises SocketTimeoutException, and
                    // the handler below sends the start request again.
                    datagramSocket.setSoTimeout(500);
                    startVideo();

                    // -1 means no packet has been seen yet on this socket.
                    int lastSeq = -1;           // 上一个包的帧序号
                    int frmLength = 0;          // 帧数据长度
                    int frmPkgCnt = 0;
                    long losstimes = 0;
                    while (isRunning) {
                        try {
                            datagramSocket.receive(receivePacket);
                            int offset = receivePacket.getOffset();

                            // 检查帧头
                            if (receivePacket.getData()[0] != 0x55 || receivePacket.getData()[1] != (byte) 0xaa) {
                                Log.i(TAG, "recv prefix error");
                                continue;
                            }

                            // Reads the header: sequence byte at 2, type at 3, and at 8 a declared
                            // packet length that must equal the datagram length.
                            int seq = receivePacket.getData()[offset + 2] & 0xff;
                            int pktType = receivePacket.getData()[offset + 3] & 0xff;
                            int pktLen = ConvertUtil.byteArrayToInt(receivePacket.getData(), offset + 8);

                            if (lastSeq == -1) {
                                lastSeq = seq;
                                frmLength = 0;
                                frmPkgCnt = 0;
                            }
                            if (lastSeq != seq) {
                                // 帧序号变化, 丢弃未完成的数据
                                frmLength = 0;
                                frmPkgCnt = 0;
                            }

                            // A packet whose declared length differs from what arrived is dropped
                            // but still updates lastSeq. If it was a middle packet of a frame,
                            // this shows up later as a count mismatch.
                            if (pktLen != receivePacket.getLength()) {
                                lastSeq = seq;
                                continue;
                            }

                            // 取陀螺仪数据
                            double axis;
                            int pktSum;
                            int mediaType;
                            // Only type 0x01 packets carry the expected packet count, the media
                            // type and three sensor values at 12, 16 and 20. AxisRotate turns
                            // these into an angle, with Y passed before X. Other packet types give
                            // zeros.
                            if (pktType == 0x01) {
                                pktSum = receivePacket.getData()[offset + 4] & 0xff;
                                mediaType = receivePacket.getData()[offset + 5] & 0xff;
                                int gaccX = ConvertUtil.byteArrayToInt(receivePacket.getData(), offset + 12);
                                int gaccY = ConvertUtil.byteArrayToInt(receivePacket.getData(), offset + 16);
                                int gaccZ = ConvertUtil.byteArrayToInt(receivePacket.getData(), offset + 20);
                                axis = AxisRotate.getInstance().getAngle(gaccY, gaccX, gaccZ);
                            } else {
                                axis = 0.0;
                                pktSum = 0;
                                mediaType = 0;
                            }

                            // 28字节包头之后为图像数据
                            int start = offset + receivePacket.getOffset() + 28;
                            int dataLen = receivePacket.getLength() - 28;
                            if (dataLen > 0) {
                                // FF D8 at the start of the payload begins a new JPEG and discards
                                // whatever was gathered so far, even within the same sequence.
                                if (receivePacket.getData()[start] == -1 && receivePacket.getData()[start + 1] == -40) {
                                    // new jpeg
                                    frmLength = 0;
                                    frmPkgCnt = 0;
                                }
                                // Example: with 1,048,000 bytes gathered, a 1,000-byte payload
                                // would go past 1,048,576, so the whole frame is dropped.
                                if (frmLength + dataLen > videoBuf.length) {
                                    // 帧数据超出缓存, 丢弃该帧
                                    frmLength = 0;
                                    frmPkgCnt = 0;
                                    lastSeq = seq;
                                    continue;
                                }
                                System.arraycopy(receivePacket.getData(), start, videoBuf, frmLength, dataLen);
                                frmLength += dataLen;
                            }

                            frmPkgCnt++;
                            // Only a type 0x01 packet ends a frame. Example: a frame sent as three
                            // packets with pktSum 3 reaches frmPkgCnt 3 on its type 0x01 packet,
                            // and is queued if checkJpegEnding accepts it. If an earlier packet
                            // was lost, the count is 2 and the gathered bytes are dropped.
                            if (pktType == 0x01) {
                                int current = checkJpegEnding(videoBuf, frmLength);

                                // 检查总包数, 如果有丢包丢掉该帧
                                if (0 != current && frmPkgCnt == pktSum) {
                                    // The queued length is the value checkJpegEnding returns,
                                    // which leaves out the trailing bytes after FF D9. frmPkgCnt
                                    // is not reset here; the next frame's count restarts when its
                                    // sequence changes or its payload begins with FF D8.
                                    avFrameQueue.addLast(new AVFrame(System.currentTimeMillis(), axis, videoBuf, 0, current, mediaType));
                                    if (isRecording) {
                                        // The recording queue is emptied while recording is off,
                                        // so no frame from before startRecording() gets encoded.
                                        avRecordingFrameQueue.addLast(new AVFrame(System.currentTimeMillis(), axis, videoBuf, 0, current, mediaType));
                                    } else {
                                        avRecordingFrameQueue.removeAll();
                                    }

                                    lastReceiveTime = System.currentTimeMillis();
                                    losstimes = 0;
                                    frmLength = 0;
                                } else {
                                    Log.i(TAG, String.format("pkt count error: %d -> %d", pktSum, frmPkgCnt));
                                    frmLength = 0;
                                }
                            }

                            lastSeq = seq;
                        } catch (SocketTimeoutException e) {
                            L.i(TAG, "SocketTimeoutException and send startVideo");
                            startVideo();
                        } catch (IOException e) {
                            Thread.sleep(100);
                            break;
                        } catch (Exception e) {
                            Thread.sleep(100);
                            break;
                        }

                        // 超过1秒未收到完整帧, 计数丢帧
                        if (System.currentTimeMillis() - lastReceiveTime > 1000) {
                            synchronized (yuvCallbackLock) {
                                if (0 == losstimes && mYUVCallback != null) {
                                    mYUVCallback.receiveFrameLoss();
                                }
                            }

                            if (losstimes > 8) {
                                losstimes = 0;
                                continue;
                            }
                            losstimes++;
                        }

                    }   //   while (isRunning)
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs on every pass, after errors and when stopped, before the 3 s wait that
                // comes before reconnecting.
                stopVideo();
                close();
                if (isRunning) {
                    try {
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            stopVideo();

            L.i(TAG, "===ThreadReceiveVideo exit===");

            close();
        }
    }

    /**
     * Decodes each queued JPEG to a bitmap and writes it to an AvcEncoder created on the first
     * decodable frame. The time the encoder returns is reported through the play-state listener as
     * state 5.
     */
    private class ThreadRecordingVideo extends BaseThread {

        public String recordingPath;

        private ThreadRecordingVideo(String path) {
            recordingPath = path;
        }

        public void run() {
            System.gc();
            L.i(TAG, "===ThreadRecordingVideo start===");

            if (mPlayStateCallback != null) {
                mPlayStateCallback.callbackState(3, 0, 0, 0);
            }

            AvcEncoder encoder = null;
            while (isRunning) {
                if (avRecordingFrameQueue.getCount() > 0 && !isPausePlay()) {
                    AVFrame avFrame = avRecordingFrameQueue.removeHead();
                    if (avFrame == null) continue;

                    if (avFrame.getFrmSize() > 0) {
                        if (null != avFrame && avFrame.getFrmSize() > 0) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(avFrame.getFrmData(), 0, avFrame.getFrmSize());
                            // Bytes that BitmapFactory cannot decode are skipped and never reach
                            // the encoder.
                            if (null == bmp) {
                                continue;
                            }
                            int height = bmp.getHeight();
                            int width = bmp.getWidth();
                            int top = bmp.getPixel(0, 0);
                            // Brightness is the mean of red, green and blue. The scan stops at the
                            // first pixel that differs from the top-left pixel by 60 or more.
                            // Example: a top-left pixel of (10,10,10) gives 10, so a pixel of
                            // (80,80,80) gives 80, ends the scan, and the frame is kept.
                            float oldp = (Color.red(top) + Color.green(top) + Color.blue(top)) / 3f;
                            boolean equal = true;
                            for (int y = 0; y < height; y++) {
                                for (int x = 0; x < width; x++) {
                                    int pixel = bmp.getPixel(x, y);
                                    float a = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3f;
                                    if (Math.abs(a - oldp) < 60f) {
                                        equal = true;
                                    } else {
                                        equal = false;
                                    }

                                    if (!equal) {
                                        break;
                                    }
                                }

                                if (!equal) {
                                    break;
                                }
                            }

                            // 画面亮度一致时以白色画面代替
                            if (equal) {

                                // The white bitmap has the same size as the decoded frame, so the
                                // encoder keeps getting the size it was created with.
                                Bitmap newbmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                                newbmp.eraseColor(Color.parseColor("#FFFFFF"));
                                bmp = newbmp;
                            }

                            // The encoder takes its width and height from the first frame written.
                            if (encoder == null) {
                                encoder = new AvcEncoder(bmp.getWidth(), bmp.getHeight(), recordingPath);
                            }
                            long time = encoder.writeBmp(bmp, avFrame.getTimestamp());
                            if (mPlayStateCallback != null) {
                                mPlayStateCallback.callbackState(5, 0, 0, time);
                            }
                        }
                    } else {
                        sleep(33);
                    }

                } else {
                    sleep(33);
                }

            }

            // The encoder is released after the loop ends and before the file is renamed.
            if (encoder != null) {
                encoder.release();
            }

            if (mPlayStateCallback != null) {
                mPlayStateCallback.callbackState(4, 0, 0, 0);
            }

            L.i(TAG, "===ThreadRecordingVideo exit===");
            System.gc();

            // The path is renamed by replacing .temp with .mp4, so clip.temp becomes clip.mp4.
            File file = new File(recordingPath);
            if (file.exists()) {
                file.renameTo(new File(recordingPath.replace(".temp", ".mp4")));
            }
        }
    }

    /**
     * Returns the JPEG length within the first m bytes, or 0 if fewer than 7 bytes are given or
     * the checks fail. It needs FF D8 at index 0, FF D9 at m - 7 and m - 6, and the value
     * ConvertUtil reads at m - 4 to equal m - 5. Example: with m = 100, FF D9 sits at 93 and 94,
     * the value read at 96 must be 95, and 95 is returned, which ends just after FF D9.
     */
    public int checkJpegEnding(byte[] bytes, int m) {
        if (m < 7) {
            return 0;
        }

        // JPEG 以 FFD8 开头, FFD9 之后跟随的长度字段需等于帧长度
        if (bytes[0] == -1 && bytes[1] == -40 && bytes[m - 7] == -1 && bytes[m - 7 + 1] == -39) {
            if (ConvertUtil.byteArrayToInt(bytes, m - 7 + 3) == m - 5) {
                return m - 5;

            }
        }

        return 0;
    }
}
