package com.elvadex.ear.ad;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Loads and shows the app's ads in the containers the screens give it.
 */
public interface IAdManager {
    void loadSplashAd(Activity activity, FrameLayout container, ISplashAdCallback callback);

    void destroySplash();

    void loadBannerAd(Activity activity, FrameLayout container, int width, int height, int y, IBannerAdCallback callback);

    void destroyBanner();
}
