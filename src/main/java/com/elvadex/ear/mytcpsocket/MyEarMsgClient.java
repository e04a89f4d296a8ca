/*
 * Keeps the control link to the device over UdpClient and turns each status packet into listener
 * callbacks. connect() opens the link only from a disconnected state. UdpClient then calls
 * receivedata with each packet, or with null data on failure. The first valid packet marks the
 * link connected. Each packet reports battery level, and its optional TLV records can carry an
 * image crop. Version and SSID changes are stored in Ear and reported, and sendAttrValue writes
 * settings only while connected.
 */
package com.elvadex.ear.mytcpsocket;

import android.util.Log;

import com.elvadex.ear.tools.Configuration;

import java.util.ArrayList;
import java.util.List;

public class MyEarMsgClient implements IOTCallback {

    private UdpClient udpClient = new UdpClient();
    private List<IOMsgListsener> ioMsgListseners = new ArrayList<>();
    public final static int CONNECTSTATE_NONE = 0;
    public final static int CONNECTSTATE_CONNECTING = 1;
    public final static int CONNECTSTATE_CONNECTED = 2;
    public final static int CONNECTSTATE_DISCONNECT = 3;
    public final static int CONNECTSTATE_FAILED = 4;
    /**
     * One of the CONNECTSTATE values; it starts as 0, which is CONNECTSTATE_NONE.
     */
    private int connectState;
    private final static String TAG = "MyEarMsgClient";
    /**
     * Battery level from the latest packet, or -1 after a failure.
     */
    int preBatter = -1;

    private static volatile MyEarMsgClient myEarClient;

    /**
     * Double-checked lazy singleton; the volatile field lets other threads see the fully built
     * instance.
     */
    public static MyEarMsgClient getInstance() {
        if (myEarClient == null) {
            synchronized (MyEarMsgClient.class) {
                if (myEarClient == null) {
                    myEarClient = new MyEarMsgClient();
                }
            }
        }
        return myEarClient;
    }

    private MyEarMsgClient() {
        // Makes this object the receiver of every packet and failure from the UDP client.
        udpClient.registerDataListener(this);
    }

    public void setConnectState(int state) {
        connectState = state;
    }

    private String accWifi = null;

    public String getAccWifi() {
        return accWifi;
    }

    public void setAccWifi(String accWifi) {
        this.accWifi = accWifi;
    }

    public void addIoMsgListsener(IOMsgListsener ioMsgListsener) {
        // Skips duplicates, so each listener is called once per event.
        if (!ioMsgListseners.contains(ioMsgListsener))
            this.ioMsgListseners.add(ioMsgListsener);
    }

    public void removeIoMsgListsener(IOMsgListsener ioMsgListsener) {
        if (ioMsgListseners.contains(ioMsgListsener))
            this.ioMsgListseners.remove(ioMsgListsener);
    }

    /**
     * CONNECTING counts as neither disconnected nor connected, so connect() does nothing while an
     * attempt is in progress.
     */
    public boolean isDisconnected() {
        return connectState == MyEarMsgClient.CONNECTSTATE_DISCONNECT
                || connectState == MyEarMsgClient.CONNECTSTATE_FAILED
                || connectState == MyEarMsgClient.CONNECTSTATE_NONE;
    }

    public boolean isConnected() {
        return connectState == MyEarMsgClient.CONNECTSTATE_CONNECTED;
    }

    public synchronized void connect() {
        if (isDisconnected()) {
            setConnectState(MyEarMsgClient.CONNECTSTATE_CONNECTING);
            try {
                // Port 7090 on the configured server address.
                udpClient.connect(Configuration.SERVER_IP, 7090);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    public void disconnect() {
        udpClient.disconnect();
    }

    public synchronized void sendAttrValue(int type, int value) {
        // Settings are dropped silently unless a packet has already marked the link connected.
        if (isConnected()) {
            try {
                udpClient.sendAttrSetting(type, value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void receivedata(byte data[], int offset, int length) {
        if (data != null) {
            // A status packet needs at least a 40-byte header lying inside the array; shorter or
            // out-of-range packets are logged and ignored.
            if (offset < 0 || length < 40 || length > data.length - offset) {
                Log.e(TAG, String.format("receivedata invalid packet offset:%d len:%d", offset, length));
                return;
            }
            // The first valid packet after any other state fires onConnected once per listener.
            if (connectState != MyEarMsgClient.CONNECTSTATE_CONNECTED) {
                this.setConnectState(MyEarMsgClient.CONNECTSTATE_CONNECTED);
                for (int i = 0; i < this.ioMsgListseners.size(); i++) {
                    ioMsgListseners.get(i).onConnected();
                }
            }
            // Version bytes are stored in reverse: bytes 3, 2, 1 at offsets 0 to 2 give "1.2.3".
            String ver = String.format("%d.%d.%d", data[offset + 2] & 0xff, data[offset + 1] & 0xff, data[offset + 0] & 0xff);
            L.d(TAG, "receivedata data:" + data + " offset:" + offset + " len:" + length + " ver:" + ver);
            // Byte 4 is the battery value, 0 to 255, and every listener receives it on every
            // packet.
            int batt = data[offset + 4] & 0xff;
            preBatter = batt;
            for (int j = 0; j < ioMsgListseners.size(); j++) {
                ioMsgListseners.get(j).onReceivedBatteryInfo(batt);
            }
            // Bytes 8 to 39 hold the SSID as 32 bytes, decoded with the platform charset and
            // trimmed of padding.
            String ssid = new String(data, offset + 8, 32).trim();
            ssid = ssid.trim();
            Log.i(TAG, String.format("receivedata len:%d ssid:%s bat:%d", length, ssid, batt));
            // Bytes after the 40-byte header are TLV records: a type byte, a byte unused here, a
            // little-endian 16-bit length, and then the value.
            if (length > 40) {
                int allTlvLen = length - 40;
                offset += 40;
                Log.d(TAG, "allTlvLen:" + allTlvLen);
                while (allTlvLen > 4) {
                    byte tlvType = data[offset];
                    int tlvLenL = data[offset + 2] & 0xff;
                    int tlvLenH = data[offset + 3] & 0xff;
                    // For example, length bytes 0x08 and 0x00 give 8, so the whole record with its
                    // header spans 12 bytes.
                    int tlvLen = tlvLenL | (tlvLenH << 8);
                    int tlvLenWithH = tlvLen + 4;
                    Log.d(TAG, String.format("attr type:%d len:%d", tlvType, tlvLen));
                    // A record longer than what remains ends parsing, and records already read
                    // still count.
                    if (allTlvLen < tlvLenWithH) {
                        Log.e(TAG, String.format("allTlvLen:%d < tlv len:%d", allTlvLen, tlvLenWithH));
                        break;
                    }
                    // read position of the TLV value, the TLV start stays in offset
                    int pos = offset + 4;
                    // Each type is read only when its length covers the fields taken; otherwise
                    // the record is skipped by its length.
                    if (tlvType == 2 && tlvLen >= 3) {
                        byte audioMode = data[pos++];
                        byte strength = data[pos++];
                        byte playStatus = data[pos++];
                        Log.i(TAG, String.format("atoy mode:%d strength:%d playStatus:%d", audioMode, strength, playStatus));
                        for (int j = 0; j < ioMsgListseners.size(); j++) {
                        }
                    } else if (tlvType == 3 && tlvLen >= 4) {
                        // Each pair of bytes is a little-endian 16-bit value.
                        int width = (data[pos++] & 0xff) | ((data[pos++] << 8) & 0xff00);
                        int height = (data[pos++] & 0xff) | ((data[pos++] << 8) & 0xff00);
                        Log.d(TAG, String.format("width:%d height:%d", width, height));
                    } else if (tlvType == 4 && tlvLen >= 8) {
                        // Type 4 carries crop x, y, width and height, and is forwarded to every
                        // listener.
                        int x = (data[pos++] & 0xff) | ((data[pos++] << 8) & 0xff00);
                        int y = (data[pos++] & 0xff) | ((data[pos++] << 8) & 0xff00);
                        int width = (data[pos++] & 0xff) | ((data[pos++] << 8) & 0xff00);
                        int height = (data[pos++] & 0xff) | ((data[pos++] << 8) & 0xff00);
                        for (int j = 0; j < ioMsgListseners.size(); j++) {
                            ioMsgListseners.get(j).onReceivedImgCrop(x, y, width, height);
                        }
                    }
                    // Advances by the full record, so unknown types are skipped safely.
                    allTlvLen -= tlvLenWithH;
                    offset += tlvLenWithH;
                    Log.i(TAG, String.format("allTlvLen:%d", allTlvLen));
                }
            }
            // Device info is stored in Ear and reported only when the version or SSID differs from
            // the stored one, so repeated identical packets do not fire it again.
            if (!ver.equals(Ear.getInstance().getFmVersion()) || !ssid.equals(accWifi)) {
                accWifi = ssid;
                Ear.getInstance().setFmVersion(ver);
                Ear.getInstance().setWifiSsid(accWifi);
                for (int j = 0; j < ioMsgListseners.size(); j++) {
                    ioMsgListseners.get(j).onReceivedDevicedInfo(ssid.trim());
                }
            }
        } else {
            // Null data is the failure signal: state becomes FAILED, stored device info is
            // cleared, and listeners get onConnectFailed.
            preBatter = -1;
            this.setConnectState(MyEarMsgClient.CONNECTSTATE_FAILED);
            accWifi = null;
            Ear.getInstance().clear();
            for (int j = 0; j < ioMsgListseners.size(); j++) {
                ioMsgListseners.get(j).onConnectFailed();
            }
        }
    }


    @Override
    public void receiveAttrValue(int type, int value) {

    }
}
