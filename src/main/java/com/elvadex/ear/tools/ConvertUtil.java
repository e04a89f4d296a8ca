package com.elvadex.ear.tools;

/**
 * Reads the device's integer fields, little-endian (lowest byte first).
 */
public class ConvertUtil {

    /** The whole array, up to four bytes, as one little-endian value. */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /** Four bytes from offset, little-endian. */
    public static int byteArrayToInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8)
                | ((bytes[offset + 2] & 0xff) << 16) | ((bytes[offset + 3] & 0xff) << 24);
    }
}
