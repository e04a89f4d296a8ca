package com.elvadex.ear.mytcpsocket;

import android.util.Log;

/**
 * The app's log: passes on to android.util.Log while isDebug is set.
 */
public class L {
    public static boolean isDebug = false;

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }
}
