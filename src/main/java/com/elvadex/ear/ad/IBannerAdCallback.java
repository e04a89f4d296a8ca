/*
 * Banner ad events, each naming the serving platform; errors and failed refreshes add a code and
 * message.
 */
package com.elvadex.ear.ad;

public interface IBannerAdCallback {
    void onAdLoadSuccess(String platform);

    void onAdLoadError(int code, String platform, String message);

    void onAdShown(String platform);

    void onAdClicked(String platform);

    void onAdClosed(String platform);

    void onAdAutoRefreshed(String platform);

    void onAdAutoRefreshFail(int code, String platform, String message);
}
