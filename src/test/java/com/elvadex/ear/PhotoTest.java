/*
 * Robolectric tests of photos and video. VideoActivity shows frames from an EarDevice test sender
 * and saves snapshots and recordings, while PhotoActivity and ShowImageActivity list and open the
 * saved photos. setUp points Configuration's image and video folders into a per-test temporary
 * folder, so saved files can be counted on their own. Each VideoActivity test waits until the
 * monitor view holds a frame before acting, and tearDown destroys the activity before closing the
 * device.
 */
package com.elvadex.ear;

import static com.elvadex.ear.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import com.elvadex.ear.tools.Configuration;
import com.elvadex.ear.view.D3Gallery;
import com.elvadex.ear.view.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import device.EarDevice;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private EarDevice device;
    private ActivityController<VideoActivity> video;

    @Before
    public void setUp() {
        // Reassigned before each test, so every test writes into its own fresh folders.
        Configuration.PATH_IMAGE = new File(folder.getRoot(), "image").getPath();
        Configuration.PATH_VIDEO = new File(folder.getRoot(), "video").getPath();
    }

    @After
    public void tearDown() {
        // Either field may still be null when a test never opened the video screen or failed
        // before doing so.
        if (video != null) {
            video.pause().stop().destroy();
        }
        if (device != null) {
            device.close();
        }
    }

    private VideoActivity openVideo() throws Exception {
        return openVideo(TestHost.device());
    }

    private VideoActivity openVideo(EarDevice started) throws Exception {
        // Stores the sender first, so tearDown closes it even if waiting for a frame fails.
        device = started;
        video = Robolectric.buildActivity(VideoActivity.class).setup();
        com.elvadex.ear.mytcpsocket.Monitor monitor = video.get().findViewById(R.id.video_view);
        // Blocks until the monitor has decoded at least one frame from the sender.
        waitFor("a frame", () -> monitor.getLastFrame() != null);
        return video.get();
    }

    private File[] saved(String folderPath) {
        File[] files = new File(folderPath).listFiles();
        // listFiles returns null when the folder was never created, which counts here as nothing
        // saved.
        return files == null ? new File[0] : files;
    }

    @Test
    public void takePhotoSavesTheFrame1800Wide() throws Exception {
        VideoActivity activity = openVideo();
        activity.findViewById(R.id.takePhoto).performClick();
        // Success is detected through the toast text; after it, exactly one photo is expected, and
        // it must decode to 1800 pixels wide.
        waitFor("the toast", () -> activity.getString(R.string.takep).equals(ShadowToast.getTextOfLatestToast()));
        File[] photos = saved(Configuration.PATH_IMAGE);
        assertEquals(1, photos.length);
        assertEquals(1800, BitmapFactory.decodeFile(photos[0].getPath()).getWidth());
    }

    /**
     * Native graphics mode makes BitmapFactory decode the actual bytes, so a corrupt frame really
     * fails.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFrameThatDoesNotDecodeIsReportedAsNotSaved() throws Exception {
        // A 100-byte frame with only its first two and last two bytes set and the rest zero, which
        // the test expects not to decode.
        byte[] broken = new byte[100];
        broken[0] = (byte) 0xff;
        broken[1] = (byte) 0xd8;
        broken[98] = (byte) 0xff;
        broken[99] = (byte) 0xd9;
        EarDevice sender = new EarDevice("127.0.0.1", "2.4.6", 80, "earpick-1234", TestHost.CROP, new int[]{0, 100, 0},
                Collections.singletonList(broken), 20);
        // Started before openVideo, which waits for a frame from this sender.
        sender.start();
        VideoActivity activity = openVideo(sender);
        activity.findViewById(R.id.takePhoto).performClick();
        waitFor("the toast", () -> activity.getString(R.string.takepfailed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed decode must leave the image folder empty.
        assertEquals(0, saved(Configuration.PATH_IMAGE).length);
    }

    @Test
    public void aFrameTheDeviceMarksIsSavedAsItCame() throws Exception {
        openVideo();
        // The device marks a frame as a snapshot, and the saved file must match, byte for byte,
        // either the first or the second test frame.
        device.markSnapshot();
        waitFor("the snapshot", () -> saved(Configuration.PATH_IMAGE).length == 1);
        byte[] bytes = Files.readAllBytes(saved(Configuration.PATH_IMAGE)[0].toPath());
        assertTrue(Arrays.equals(TestHost.frames().get(0), bytes) || Arrays.equals(TestHost.frames().get(1), bytes));
    }

    @Test
    public void recordingLeavesAnMp4() throws Exception {
        // Registers a video/avc encoder that copies its input to its output, so recording has an
        // encoder to use.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        VideoActivity activity = openVideo();
        activity.findViewById(R.id.takeVideo).performClick();
        TextView timer = activity.findViewById(R.id.tv_timer);
        // Waits until the timer reads one second; the second tap then stops recording, after which
        // exactly one non-empty .mp4 is expected.
        waitFor("a second recorded", () -> "00:01".equals(timer.getText().toString()));
        activity.findViewById(R.id.takeVideo).performClick();
        File[] videos = saved(Configuration.PATH_VIDEO);
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4"));
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void albumOpensTheTappedPhoto() throws Exception {
        // A red 40 by 30 picture is not black, so saveBitmap writes it.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        new File(Configuration.PATH_IMAGE).mkdirs();
        // The two names sort older before newer; the test expects the grid to list the newer
        // first, since position 1 opens the older.
        String older = Configuration.PATH_IMAGE + "/20260101120000.jpg";
        String newer = Configuration.PATH_IMAGE + "/20260102120000.jpg";
        assertTrue(VideoActivity.saveBitmap(picture, older));
        assertTrue(VideoActivity.saveBitmap(picture, newer));

        ActivityController<PhotoActivity> album = Robolectric.buildActivity(PhotoActivity.class).setup();
        GridView grid = album.get().findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Clicking position 1, the second cell, is expected to start an activity with a Filez for
        // the older photo in the extra named value.
        grid.performItemClick(null, 1, 1);
        Intent opened = shadowOf(album.get()).getNextStartedActivity();
        GridView.Filez tapped = opened.getParcelableExtra("value");
        assertEquals(older, tapped.path);

        ActivityController<ShowImageActivity> show = Robolectric.buildActivity(ShowImageActivity.class, opened).setup();
        D3Gallery gallery = show.get().findViewById(R.id.gallery);
        // The gallery receives both photos and selects the tapped one, at the same position 1.
        assertEquals(2, gallery.getCount());
        assertEquals(1, gallery.getSelectedItemPosition());
        assertEquals(older, gallery.getSelectedItem());
        show.pause().stop().destroy();
        album.pause().stop().destroy();
    }

    @Test
    public void saveBitmapSkipsBlackFrames() throws Exception {
        Bitmap frame = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        File black = folder.newFile("black.jpg");
        // Creating then deleting the file gives an unused path inside the temporary folder.
        black.delete();
        // An all-black frame is rejected and no file is created; one white pixel at the center is
        // enough for it to be saved.
        assertFalse(VideoActivity.saveBitmap(frame, black.getPath()));
        assertFalse(black.exists());
        frame.setPixel(15, 15, Color.WHITE);
        assertTrue(VideoActivity.saveBitmap(frame, black.getPath()));
        assertTrue(black.length() > 0);
    }
}
