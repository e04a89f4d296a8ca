/*
 * Runs VideoActivity against a local EarDevice. open starts the device and the activity and waits
 * until the Monitor view has a frame. The first test checks that both sent frames are shown, the
 * crop from the intent, the mirror, day/night, wide-screen, zoom and battery controls, and that
 * the screen closes when the device goes away. The second test opens without a crop and checks the
 * centred square. Monitor's crop is read from its private fields by name.
 */
package com.elvadex.ear;

import static com.elvadex.ear.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.elvadex.ear.mytcpsocket.Monitor;
import com.elvadex.ear.mytcpsocket.MyEarMsgClient;
import com.elvadex.ear.mytcpsocket.MyEarVideoClient;
import com.elvadex.ear.mytcpsocket.PlayState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import device.EarDevice;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private EarDevice device;
    private ActivityController<VideoActivity> video;

    /**
     * Undoes the setup in reverse order, then clears the mirror flag that the first test sets on
     * the PlayState singleton.
     */
    @After
    public void tearDown() {
        video.pause().stop().destroy();
        MyEarMsgClient.getInstance().disconnect();
        device.close();
        PlayState.getInstance().setMirror(false);
    }

    private Monitor open(Intent intent) throws Exception {
        device = TestHost.device();
        video = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        Monitor monitor = video.get().findViewById(R.id.video_view);
        waitFor("a frame", () -> monitor.getLastFrame() != null);
        return monitor;
    }

    private static int field(Monitor monitor, String name) {
        // Reads a private int field by reflection; the name must match Monitor's field exactly.
        return ReflectionHelpers.<Integer>getField(monitor, name);
    }

    @Test
    public void showsTheDevicesFramesAndControls() throws Exception {
        Intent intent = new Intent().putExtra("devImgInfo", new DeviceImgInfo(100, 40, 400, 400));
        Monitor monitor = open(intent);
        List<byte[]> sent = TestHost.frames();
        Set<Integer> seen = new HashSet<>();
        // seen keeps indexes across polls, so each sent frame must be the shown one at some poll,
        // not both at once.
        waitFor("both frames", () -> {
            byte[] shown = monitor.getLastFrame().getFrmData();
            for (int i = 0; i < sent.size(); i++) {
                if (Arrays.equals(sent.get(i), shown)) {
                    seen.add(i);
                }
            }
            return seen.size() == 2;
        });
        assertEquals(100, field(monitor, "mCropX"));
        assertEquals(400, field(monitor, "mCropWidth"));
        assertTrue(MyEarVideoClient.getInstance().isConnected());

        VideoActivity activity = video.get();
        activity.findViewById(R.id.video_mirror).performClick();
        assertTrue(PlayState.getInstance().isMirror());
        ImageView mirror = activity.findViewById(R.id.video_mirror);
        assertEquals(R.mipmap.icon_mirror_left, shadowOf(mirror.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.day_night_sight).performClick();
        ImageView sight = activity.findViewById(R.id.day_night_sight);
        assertEquals(R.mipmap.day_sight, shadowOf(sight.getDrawable()).getCreatedFromResId());
        // 0xE0FFFFFF is white with alpha 0xE0.
        assertEquals(0xE0FFFFFF, ((ColorDrawable) activity.findViewById(R.id.video_layout).getBackground()).getColor());

        activity.findViewById(R.id.video_wide_screan).performClick();
        assertEquals(false, ReflectionHelpers.<Boolean>getField(monitor, "cameraFocus"));
        assertEquals(R.drawable.video_show_button,
                shadowOf(activity.findViewById(R.id.video_wide_screan).getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.zoom_in).performClick();
        // Integer division gives 3 * 640 / 100 = 19, so the width becomes 621.
        assertEquals(640 - 3 * 640 / 100, field(monitor, "mCropWidth"));
        // the crop's centre (300) lies left of half the new width: the crop starts at the edge
        assertEquals(0, field(monitor, "mCropX"));
        activity.findViewById(R.id.zoom_out).performClick();
        // Zooming back out restores the full 640-pixel width at the origin rather than the
        // intent's crop.
        assertEquals(640, field(monitor, "mCropWidth"));
        assertEquals(0, field(monitor, "mCropX"));
        assertEquals(0, field(monitor, "mCropY"));

        // The status link is connected here so that the battery value set on the device reaches
        // the screen.
        MyEarMsgClient.getInstance().connect();
        device.setBattery(4);
        View battery = activity.findViewById(R.id.battery);
        waitFor("the battery icon", () -> battery.getVisibility() == View.VISIBLE);
        assertEquals(R.mipmap.bat_5, shadowOf(((ImageView) battery).getDrawable()).getCreatedFromResId());

        device.close();
        waitFor("the screen to close with the status link", activity::isFinishing);
    }

    @Test
    public void withoutTheDevicesCropTheCentreSquareShows() throws Exception {
        Monitor monitor = open(new Intent());
        waitFor("the frame to be shown", () -> field(monitor, "mCropWidth") > 0);
        // 640x480 frames: a 360-pixel square (480 * 480 / 640) in the middle
        assertEquals(140, field(monitor, "mCropX"));
        assertEquals(60, field(monitor, "mCropY"));
        assertEquals(360, field(monitor, "mCropWidth"));
    }
}
