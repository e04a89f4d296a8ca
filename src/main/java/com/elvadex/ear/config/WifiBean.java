/*
 * A scanned network's name, BSSID, capability text, signal level and state; ConnectWifiUtils reads
 * only the name, BSSID and capabilities.
 */
package com.elvadex.ear.config;

/**
 * A Wi-Fi network to join.
 */
public class WifiBean {
    private String wifiName;
    private String bssid;
    private String capabilities;
    private int level;
    private String state;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    /**
     * ConnectWifiUtils searches this for "WPA" and "WEP"; null means an open network.
     */
    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setState(String state) {
        this.state = state;
    }
}
