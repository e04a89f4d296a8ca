package com.elvadex.ear.tools;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;

/**
 * App-wide settings and state: the device's address, the folders for photos and recordings, and
 * the flags the screens share.
 */
public class Configuration {
    /**
     * The device's address. The system property "ear.server.ip" points it elsewhere (runs and
     * tests here point it at the stand-in on 127.0.0.1).
     */
    public static String SERVER_IP = System.getProperty("ear.server.ip", "192.168.10.1");
    public static int SERVER_PORT_VIDEO = 7080;

    public static String PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "EarCamera";
    public static String PATH_IMAGE = PATH + File.separator + "image";
    public static String PATH_VIDEO = PATH + File.separator + "video";

    /** Paths of the photos the album hands to the gallery. */
    public static ArrayList<String> images = new ArrayList<>();
    /** A Wi-Fi name that MainActivity.connect compares the device's name with. */
    public static String wifi;
    /** Wi-Fi is up, as NetWorkReference last reported. */
    public static boolean status = false;
    public static boolean SHOW_MONITOR_SQUARE = true;

    /**
     * Width, height, densityDpi, and the shorter side minus 40, as CheckPermission.obtainWide.
     */
    public static int[] getWides(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        int[] result = new int[4];
        result[0] = outMetrics.widthPixels;
        result[1] = outMetrics.heightPixels;
        result[2] = outMetrics.densityDpi;
        result[3] = Math.min(result[0], result[1]) - 40;
        return result;
    }
}
