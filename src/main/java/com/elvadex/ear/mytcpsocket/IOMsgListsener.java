package com.elvadex.ear.mytcpsocket;

/**
 * What MyEarMsgClient tells the screens about the device. Calls come from the client's thread.
 */
public interface IOMsgListsener {
    void onReceivedDevicedInfo(String wifiSsid);

    void onReceivedBatteryInfo(int battery);

    void onReceivedAttrValue(int type, int value);

    void onReceivedImgCrop(int x, int y, int width, int height);

    void onDisconected();

    void onConnected();

    void onConnectFailed();
}
