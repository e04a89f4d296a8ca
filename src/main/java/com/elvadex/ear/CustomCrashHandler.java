/*
 * Writes each uncaught exception's thread name and stack trace to a new text file under the app's
 * external files folder, in a "crash" subfolder, then passes the exception to the handler that was
 * the default before. setCustomCrashHanler must run first: it stores the context that
 * uncaughtException needs for the folder, and installs this single shared instance as the default
 * handler.
 */
package com.elvadex.ear;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception to getExternalFilesDir("")/crash/ (where App.initBugly reads
 * them), then hands it to the handler that was there before.
 */
public class CustomCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CustomCrashHandler";
    private static final CustomCrashHandler instance = new CustomCrashHandler();
    private Thread.UncaughtExceptionHandler previous;
    private Context context;

    public static CustomCrashHandler getInstance() {
        return instance;
    }

    public void setCustomCrashHanler(Context context) {
        this.context = context;
        // Calling this twice does not capture this instance as previous, which would make
        // uncaughtException call itself forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure here, including a null context when setup never ran, is only logged, so the
        // crash still reaches the previous handler.
        try {
            File dir = new File(context.getExternalFilesDir(""), "crash");
            dir.mkdirs();
            // Fourteen digits, year down to second, plus ".txt"; a second crash within the same
            // second reuses the name, and FileWriter truncates that file.
            String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".txt";
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, name)))) {
                out.println("thread: " + thread.getName());
                ex.printStackTrace(out);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot write the crash log", e);
        }
        // When no handler was installed before, nothing runs after the file is written.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
