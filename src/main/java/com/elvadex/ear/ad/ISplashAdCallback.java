/*
 * Splash ad events: load, show, error with code and message, and dismissal.
 */
package com.elvadex.ear.ad;

public interface ISplashAdCallback {
    void onAdShow(String platform);

    void onAdLoad(String platform);

    void onAdError(int code, String platform, String message);

    void onAdDismiss(String platform);
}
