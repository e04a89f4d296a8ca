package com.elvadex.ear.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * STAND-IN for the ad network (no ad service is reachable here). It serves no ad: a splash
 * request ends in onAdError, a banner request in onAdLoadError.
 */
public class StandInAdManager implements IAdManager {
    private static final String TAG = "StandInAdManager";
    static final String PLATFORM = "stand-in";
    private boolean started;

    void start(Context context) {
        started = true;
        Log.i(TAG, "ad platform started (stand-in: serves no ads)");
    }

    @Override
    public void loadSplashAd(Activity activity, FrameLayout container, ISplashAdCallback callback) {
        callback.onAdError(-1, PLATFORM, started ? "no ad" : "ad platform not started");
    }

    @Override
    public void destroySplash() {
    }

    @Override
    public void loadBannerAd(Activity activity, FrameLayout container, int width, int height, int y, IBannerAdCallback callback) {
        callback.onAdLoadError(-1, PLATFORM, started ? "no ad" : "ad platform not started");
    }

    @Override
    public void destroyBanner() {
    }
}
