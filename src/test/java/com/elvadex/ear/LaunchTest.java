/*
 * Robolectric tests of app start-up. On first launch, LoadingActivity shows a consent dialog and
 * moves on to MainActivity once the user agrees, and later launches skip the dialog. The test also
 * checks that the default uncaught-exception handler writes a crash log under the app's external
 * files.
 */
package com.elvadex.ear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchAsksConsentThenGoesToMain() {
        ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity loading = c.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView content = dialog.findViewById(R.id.tv_content);
        assertEquals(loading.getString(R.string.privacy), content.getText().toString());
        // Agreeing, then advancing one second, lets the loading screen start MainActivity and
        // finish itself.
        dialog.findViewById(R.id.btn_agree).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());
        c.pause().stop().destroy();

        ActivityController<LoadingActivity> again = Robolectric.buildActivity(LoadingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The latest dialog is still the one from the first launch, so the second launch showed no
        // consent dialog; the agreement must persist across activity instances.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
        again.pause().stop().destroy();
    }

    @Test
    public void anUncaughtExceptionIsWrittenUnderCrash() {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Calls the handler directly, passing the main thread, instead of throwing an
            // exception, so the test thread keeps running.
            handler.uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("boom"));
        } catch (RuntimeException passedOn) {
            // the handler that was there before may throw it on
        }
        // Exactly one file is expected in the crash folder, and it must hold the exception's class
        // name and message.
        File[] logs = new File(app.getExternalFilesDir(""), "crash").listFiles();
        assertEquals(1, logs.length);
        assertTrue(App.getString(logs[0].getPath()).contains("IllegalStateException: boom"));
    }
}
