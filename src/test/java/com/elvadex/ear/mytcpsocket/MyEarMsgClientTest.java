/*
 * Feeds hand-made status packets straight into the shared MyEarMsgClient and records each listener
 * callback as a string, so a test can assert both which events fire and their order.
 */
package com.elvadex.ear.mytcpsocket;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** receivedata's rules for the device's status packets. */
@RunWith(RobolectricTestRunner.class)
public class MyEarMsgClientTest {
    private final MyEarMsgClient client = MyEarMsgClient.getInstance();
    private final List<String> heard = new ArrayList<>();
    private final IOMsgListsener listener = new IOMsgListsener() {
        public void onReceivedDevicedInfo(String ssid) { heard.add("info " + ssid); }
        public void onReceivedBatteryInfo(int battery) { heard.add("battery " + battery); }
        public void onReceivedAttrValue(int type, int value) { heard.add("attr"); }
        public void onReceivedImgCrop(int x, int y, int w, int h) { heard.add("crop " + x + "," + y + "," + w + "," + h); }
        public void onDisconected() { heard.add("disconnected"); }
        public void onConnected() { heard.add("connected"); }
        public void onConnectFailed() { heard.add("failed"); }
    };

    @Before
    public void setUp() {
        // receivedata(null, 0, 0) resets the singleton, as repeatedStatusIsNotAnnouncedAgain
        // shows; it runs before the listener is added so that its callback is not recorded.
        client.receivedata(null, 0, 0);
        client.addIoMsgListsener(listener);
    }

    @After
    public void tearDown() {
        client.removeIoMsgListsener(listener);
        client.receivedata(null, 0, 0);
    }

    /** A status packet: version 1.2.3, the battery, Wi-Fi "earpick-9", then the given TLV bytes. */
    private static byte[] packet(int battery, int... tlv) {
        // 40 fixed bytes: the version digits at 0 to 2 in reverse order, the battery at 4 and the
        // Wi-Fi name from 8, followed by the TLV bytes.
        byte[] p = new byte[40 + tlv.length];
        p[0] = 3;
        p[1] = 2;
        p[2] = 1;
        p[4] = (byte) battery;
        byte[] name = "earpick-9".getBytes();
        System.arraycopy(name, 0, p, 8, name.length);
        for (int i = 0; i < tlv.length; i++) {
            p[40 + i] = (byte) tlv[i];
        }
        return p;
    }

    @Test
    public void shortPacketIsDropped() {
        // 39 bytes is one below the fixed part, so nothing is reported and the client stays
        // unconnected.
        client.receivedata(packet(50), 0, 39);
        assertEquals(0, heard.size());
        assertEquals(false, client.isConnected());
    }

    @Test
    public void statusAndCropAreReported() {
        // Read as little-endian 16-bit values, the TLV is type 4, length 8, then 100, 40, 0x0190 =
        // 400 and 400; 40 + 12 = 52 bytes.
        client.receivedata(packet(50, 4, 0, 8, 0, 100, 0, 40, 0, 0x90, 1, 0x90, 1), 0, 52);
        assertEquals(List.of("connected", "battery 50", "crop 100,40,400,400", "info earpick-9"), heard);
        assertEquals("1.2.3", Ear.getInstance().getFmVersion());
    }

    @Test
    public void tlvLongerThanThePacketIsIgnored() {
        // The entry declares 8 bytes but only 4 follow within the 48, so the crop is dropped while
        // the status is still reported.
        client.receivedata(packet(50, 4, 0, 8, 0, 100, 0, 40, 0), 0, 48);
        assertEquals(List.of("connected", "battery 50", "info earpick-9"), heard);
    }

    @Test
    public void repeatedStatusIsNotAnnouncedAgain() {
        client.receivedata(packet(50), 0, 40);
        // Only the battery changed, so only its callback repeats.
        client.receivedata(packet(49), 0, 40);
        assertEquals(List.of("connected", "battery 50", "info earpick-9", "battery 49"), heard);
        // Null input reports a failure and clears the firmware version.
        client.receivedata(null, 0, 0);
        assertEquals("failed", heard.get(heard.size() - 1));
        assertEquals(null, Ear.getInstance().getFmVersion());
    }
}
