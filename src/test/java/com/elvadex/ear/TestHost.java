package com.elvadex.ear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.EarDevice;

/** Test helpers: the device stand-in on this machine, and waiting while the main looper runs. */
public class TestHost {
    public static final int[] CROP = {100, 40, 400, 400};

    public static List<byte[]> frames() throws IOException {
        return Arrays.asList(Files.readAllBytes(Paths.get("stubs/device/frame1.jpg")),
                Files.readAllBytes(Paths.get("stubs/device/frame2.jpg")));
    }

    public static EarDevice device() throws IOException {
        EarDevice device = new EarDevice("127.0.0.1", "2.4.6", 80, "earpick-1234", CROP, new int[]{0, 100, 0}, frames(), 20);
        device.start();
        return device;
    }

    /** Runs the main looper, in step with real time, until the condition holds (or fails the test). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }
}
