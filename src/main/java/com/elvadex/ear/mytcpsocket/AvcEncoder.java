/*
 * Records bitmaps as an H.264 MPEG-4 file. The constructor starts the encoder and opens the muxer;
 * each writeBmp converts a bitmap to NV12, queues it with a timestamp relative to the first
 * picture, and drains whatever output is ready into the muxer. The muxer track is added only when
 * the encoder reports its output format, and samples before that are dropped. release sends
 * end-of-stream, waits for the last output, and closes both; after it the object cannot be used.
 */
package com.elvadex.ear.mytcpsocket;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes pictures as H.264 with MediaCodec and writes them to an MPEG-4 file with MediaMuxer.
 */
public class AvcEncoder {
    private static final String TAG = "AvcEncoder";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * 10 ms wait for an input or output buffer.
     */
    private static final long TIMEOUT_US = 10000;

    private final int width;
    private final int height;
    private final MediaCodec codec;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the encoder reports its format; drain and release test it to know whether the
     * muxer was started.
     */
    private int track = -1;
    /**
     * -1 means no picture yet; the first timestamp becomes time zero.
     */
    private long firstTimestamp = -1;
    private long lastPtsUs = -1;

    /** width and height are rounded down to even numbers, as YUV 4:2:0 needs. */
    public AvcEncoder(int width, int height, String path) {
        // Clearing the lowest bit rounds down: 641 becomes 640, and 640 stays 640.
        this.width = width & ~1;
        this.height = height & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, this.width, this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Bits per second: 640 × 480 gives 1,228,800.
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.width * this.height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        // One key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new IllegalStateException("cannot record to " + path, e);
        }
    }

    /**
     * Encodes the picture, timestamp in milliseconds; returns the time recorded so far in
     * milliseconds.
     */
    public long writeBmp(Bitmap bitmap, long timestamp) {
        if (firstTimestamp < 0) {
            firstTimestamp = timestamp;
        }
        // Microseconds from the first picture, forced to rise: first at 5000 ms gives 0; then 5066
        // ms gives 66000; a repeat of 5066 ms gives 66001.
        long ptsUs = Math.max((timestamp - firstTimestamp) * 1000, lastPtsUs + 1);
        lastPtsUs = ptsUs;
        // When no input buffer frees within 10 ms the picture is dropped, yet its time is still
        // recorded and returned.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            byte[] yuv = toNV12(bitmap);
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            // A larger picture than the buffer is cut off at the buffer's end.
            int length = Math.min(yuv.length, input.remaining());
            input.put(yuv, 0, length);
            codec.queueInputBuffer(index, 0, length, ptsUs, 0);
        }
        // drain(false) stops at the first moment no output is ready, so writeBmp does not block
        // for long.
        drain(false);
        return ptsUs / 1000;
    }

    /** Ends the stream and closes the file. */
    public void release() {
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                // The empty end-of-stream buffer gets a time just after the last picture; if no
                // input buffer frees, the stream is closed without draining.
                codec.queueInputBuffer(index, 0, 0, lastPtsUs + 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
            codec.stop();
            codec.release();
            // MediaMuxer throws if stopped without having started, which happens when no output
            // format ever arrived.
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        } catch (RuntimeException e) {
            Log.e(TAG, "release", e);
        }
    }

    private void drain(boolean endOfStream) {
        // tries grows only on empty polls while ending, so the final wait is at most about 100 ×
        // 10 ms, one second.
        for (int tries = 0; tries < 100; ) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // The format change comes before the first encoded data; the track must be added
            // before start, and start before any write.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec-config data is skipped since the muxer already has it in the track format;
                // empty buffers and output before the track exists are dropped.
                if (!config && info.size > 0 && track >= 0) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                // Each output buffer goes back to the codec whether written or not, or the encoder
                // runs out of buffers.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!endOfStream) {
                // Any other negative result, such as no output ready yet, ends draining while
                // still recording.
                return;
            } else {
                tries++;
            }
        }
    }

    /** The picture as NV12: the Y plane, then U and V interleaved at half resolution. */
    private byte[] toNV12(Bitmap bitmap) {
        // width is also the stride; since the size was rounded down it never exceeds the bitmap's
        // own size.
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // 640 × 480 gives 307,200 Y bytes plus 153,600 U/V bytes, 460,800 in all.
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 limited range: black gives 16, white gives (56100 + 128) >> 8 =
                // 219, plus 16 is 235.
                yuv[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One U/V pair per 2 × 2 block, taken from its top-left pixel without averaging.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // U comes before V, the NV12 order; any grey gives 128 for both.
                    yuv[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }
}
