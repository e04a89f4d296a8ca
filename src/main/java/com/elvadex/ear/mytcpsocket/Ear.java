/*
 * The connected device's firmware version and Wi-Fi name in one shared instance; the fields are
 * volatile so a value set on one thread is seen on others, and clear() empties both.
 */
package com.elvadex.ear.mytcpsocket;

/**
 * What is known of the connected device.
 */
public class Ear {
    private static final Ear instance = new Ear();
    private volatile String fmVersion;
    private volatile String wifiSsid;

    public static Ear getInstance() {
        return instance;
    }

    public String getFmVersion() {
        return fmVersion;
    }

    public void setFmVersion(String fmVersion) {
        this.fmVersion = fmVersion;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public void clear() {
        fmVersion = null;
        wifiSsid = null;
    }
}
