package com.elvadex.ear.tools;

import android.app.Activity;
import android.view.WindowManager;

public class BrightnessUtil {
    /**
     * Sets this screen's brightness, value from 0 to 255; the system setting is left alone.
     */
    public static void SetSystemLight(int value, Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = Math.max(0, Math.min(255, value)) / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
