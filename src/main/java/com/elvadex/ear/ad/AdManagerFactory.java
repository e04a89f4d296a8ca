package com.elvadex.ear.ad;

import android.content.Context;

/**
 * Hands out the app's ad manager. initAdPlatform starts it once consent is given.
 */
public class AdManagerFactory {
    private static IAdManager adManager;

    public static synchronized IAdManager getAdManager() {
        if (adManager == null) {
            adManager = new StandInAdManager();
        }
        return adManager;
    }

    public static void initAdPlatform(Context context) {
        ((StandInAdManager) getAdManager()).start(context);
    }
}
