package com.elvadex.ear.view;

/**
 * The user's answer to WifiSuggestionDlg: true to join the device's Wi-Fi.
 */
public interface WifiSuggestionResultListener {
    void wifiSuggestionResult(boolean success);
}
