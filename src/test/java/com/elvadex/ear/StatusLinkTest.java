/*
 * Checks the app against a running EarDevice on the local host. MainActivity should pick up the
 * device's Wi-Fi name, show the on icon and forward the crop to VideoActivity. SettingActivity
 * should show the device's firmware version, a low battery should show the tip, and a sent setting
 * should reach the device. Closing the device should return the screen to no connection. waitFor
 * drives the main looper between checks, since the device's replies arrive while it runs.
 */
package com.elvadex.ear;

import static com.elvadex.ear.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvadex.ear.mytcpsocket.MyEarMsgClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import device.EarDevice;

@RunWith(RobolectricTestRunner.class)
public class StatusLinkTest {
    private EarDevice device;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // The null checks let a test that failed early still clean up whatever it did create.
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (device != null) {
            device.close();
        }
    }

    @Test
    public void mainShowsTheDeviceAndLosesIt() throws Exception {
        device = TestHost.device();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        TextView wifiName = activity.findViewById(R.id.wifi_name);
        waitFor("the device's Wi-Fi name", () -> "earpick-1234".equals(wifiName.getText().toString()));
        ImageView switchIcon = activity.findViewById(R.id.iv_home);
        assertEquals(R.mipmap.icon_switch_on, shadowOf(switchIcon.getDrawable()).getCreatedFromResId());
        // Robolectric records this start instead of running VideoActivity; 100 and 400 are the
        // first and fourth entries of TestHost.CROP.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        DeviceImgInfo crop = (DeviceImgInfo) video.getSerializableExtra("devImgInfo");
        assertEquals(100, crop.getCropX());
        assertEquals(400, crop.getCropH());

        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        // 2.4.6 is the firmware version that TestHost.device gives the EarDevice.
        assertEquals("2.4.6", ((TextView) setting.get().findViewById(R.id.tv_productver)).getText().toString());
        setting.pause().stop().destroy();

        TextView tip = activity.findViewById(R.id.bat_tips);
        device.setBattery(5);
        waitFor("the low-power tip", () -> tip.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.str_lowpower_tip), tip.getText().toString());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The EarDevice prints to System.out in this JVM, so the stream is swapped to capture its
        // output. Autoflush makes each println visible to the wait at once, and finally restores
        // the console even when the wait fails.
        System.setOut(new PrintStream(printed, true));
        try {
            MyEarMsgClient.getInstance().sendAttrValue(3, 7);
            waitFor("the device to print the setting", () -> printed.toString().contains("attr type=3 value=7"));
        } finally {
            System.setOut(out);
        }

        device.close();
        // Closing the device drops the status link, which the screen shows with the no_connection
        // text and the off icon.
        waitFor("no connection", () -> activity.getString(R.string.no_connection).equals(wifiName.getText().toString()));
        assertEquals(R.mipmap.icon_switch_off, shadowOf(switchIcon.getDrawable()).getCreatedFromResId());
    }
}
