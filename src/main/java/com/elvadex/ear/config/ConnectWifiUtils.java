/*
 * Builds a WifiConfiguration from a WifiBean's name, BSSID and capability text, then adds it,
 * enables it and reconnects through WifiManager. The capability text alone picks the security
 * type.
 */
package com.elvadex.ear.config;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Joins a Wi-Fi network through WifiManager, as Android before Q allows.
 */
@SuppressWarnings("deprecation")
public class ConnectWifiUtils {
    private static final String TAG = "ConnectWifiUtils";
    private final WifiManager wifiManager;

    public ConnectWifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Adds the network (open, or WPA/WEP with password) and switches to it. */
    public boolean connectWifi(WifiBean wifi, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a text SSID in double quotes.
        config.SSID = "\"" + wifi.getWifiName() + "\"";
        if (wifi.getBssid() != null) {
            config.BSSID = wifi.getBssid();
        }
        // Null capabilities are treated as an open network, and the password is then ignored.
        String capabilities = wifi.getCapabilities() == null ? "" : wifi.getCapabilities();
        // WPA is tested first, so "[WPA2-PSK-CCMP][ESS]" gets a pre-shared key even if "WEP" also
        // appears.
        if (capabilities.contains("WPA")) {
            config.preSharedKey = "\"" + password + "\"";
        } else if (capabilities.contains("WEP")) {
            // The quoted key is taken as ASCII text in slot 0, which is also the transmit slot.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int id = wifiManager.addNetwork(config);
        Log.i(TAG, "addNetwork " + wifi.getWifiName() + ": " + id);
        // addNetwork returns -1 on failure; the short-circuit stops there, and reconnect runs only
        // if enableNetwork, which disables other networks, succeeded.
        return id != -1 && wifiManager.enableNetwork(id, true) && wifiManager.reconnect();
    }
}
