/*
 * Runs the live video screen for a device: frames are drawn by a Monitor view, and the user can
 * take snapshots, record, zoom, mirror the image, switch the background and switch the focus mode.
 * The connection follows the lifecycle: onResume attaches the view and connects the video client,
 * onStop detaches it and disconnects, and onPause stops any recording first. Battery and attribute
 * messages from the message client, and snapshot results from a worker thread, reach the screen
 * through a main-looper Handler using message codes 2, 4 and 5. Recording and mirror state live in
 * the shared PlayState singleton, and losing the connection finishes the activity.
 */
package com.elvadex.ear;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;

import com.elvadex.ear.mytcpsocket.AVFrame;
import com.elvadex.ear.mytcpsocket.IOMsgListsener;
import com.elvadex.ear.mytcpsocket.IPlayStateCallback;
import com.elvadex.ear.mytcpsocket.L;
import com.elvadex.ear.mytcpsocket.Monitor;
import com.elvadex.ear.mytcpsocket.MyEarMsgClient;
import com.elvadex.ear.mytcpsocket.MyEarVideoClient;
import com.elvadex.ear.mytcpsocket.PlayState;
import com.elvadex.ear.tools.BrightnessUtil;
import com.elvadex.ear.tools.Configuration;
import com.elvadex.ear.tools.NetWorkReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object serves as the click handler and as the callback target for network status, play
 * state, monitor play events and I/O messages, so every listener method runs against the same
 * fields.
 */
public class VideoActivity extends CheckPermission
        implements
        NetWorkReference.StatusInterface,
        View.OnClickListener ,IPlayStateCallback, Monitor.IPlayListener, IOMsgListsener {

    private final static String TAG = "video";

    /**
     * Matched in onActivityResult, and only on Android R or later, where it marks the return from
     * the all-files storage access screen.
     */
    private static int REQUEST_CODE = 256;

    private Monitor mVideoView;
    private ImageView viewMirror ;
    private ImageView returnBack ;
    private ImageView daySightSetting ;
    private View takePhoto ;
    private View takeVideo ;
    private ImageView batteryImg;
    private Button btnVideoWideScreen, btnVideoViewFocus;
    LinearLayout ll_recodingtimer;
    TextView tv_timer ;
    private View videoLayout;
    /**
     * Last orientation seen in onConfigurationChanged; rotate and onBackPressed rely on it.
     */
    private int  orientation;
    /**
     * Created in onCreate on the main looper; code 2 carries a battery level, 4 an AttrValue and 5
     * a ToastMessage for a snapshot result. It is null until onCreate builds it, so nothing may
     * post to it before then.
     */
    private Handler mHandler =null;

    /**
     * When true, the focus button is highlighted and the monitor gets setCameraFocus(true);
     * onClick flips it.
     */
    private Boolean isWideScreen = true;

    private boolean isDaySight = false;
    private boolean bHide = false;
    boolean isMirror = false;

    private Runnable afterRequestPermissonTask = null;
    private Thread takePhotoTask = null;

    private Toast toast = null;
    /**
     * Allows only one snapshot toast at a time: a code 5 message sets it, and it is cleared when
     * that toast hides (API 30+), right away on older systems, or when takePhoto finds no frame.
     */
    private boolean snappingToast = false;
    /**
     * takeVideo ignores taps while this is true; the handler clears it when a TakeVideo toast
     * hides.
     */
    private boolean recordRequesting = false;

    /**
     * Zoom value kept between 0 and 50 and changed in steps of 3 by setImgZoom.
     */
    private int zoomProgressVal = 0;

    /**
     * Type and value pair carried as the payload of a code 4 message.
     */
    private class AttrValue{
        public int type;
        public int value;
        public AttrValue(int t, int v){
            type = t;
            value = v;
        }
    };

    /**
     * Level currently shown; -1 lies outside the accepted 0..100 range, so the first valid reading
     * always updates the icon.
     */
    private int batteryVal = -1;


    /**
     * Pairs the toast text with a type, so the code that runs when the toast hides knows whether
     * to clear snappingToast or recordRequesting.
     */
    private class ToastMessage{
        public ToastMessageType type ;
        public String msg;
        ToastMessage(ToastMessageType _type, String _msg){
            this.type = _type;
            this.msg = _msg;
        }
    };

    enum ToastMessageType{
        TakePhoto,
        TakeVideo
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState,false);
        setContentView(R.layout.activity_video);

        MyEarVideoClient.getInstance().registerPlayStateListener(VideoActivity.this);

        initPlayer();

        BrightnessUtil.SetSystemLight(204, this);

        // Sets the crop to all -1 before reading the intent, so the monitor still gets an explicit
        // crop when no devImgInfo extra is present.
        mVideoView.setImgCrop(-1,-1,-1, -1);

        Intent intent = getIntent();
        if( null != intent) {
            DeviceImgInfo imgInfo = (DeviceImgInfo) intent.getSerializableExtra("devImgInfo");
            if( null != imgInfo) {

                Log.i(TAG, String.format("deviceImgInfo:%d,%d %d,%d",imgInfo.getCropX(),
                        imgInfo.getCropY(),imgInfo.getCropW(),imgInfo.getCropH()));

                mVideoView.setImgCrop(imgInfo.getCropX(),
                        imgInfo.getCropY(),imgInfo.getCropW(),imgInfo.getCropH());
            }
        }

        // Bound to the main looper so that work posted from the message client or the snapshot
        // thread touches views only on the UI thread.
        mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what){
                    case  2 :
                        // The payload is the Integer boxed by onReceivedBatteryInfo.
                        updateBattery((Integer) msg.obj);

                        break;
                    case 4:
                        // Attribute values are only logged here; nothing on screen changes.
                        AttrValue attrV =( AttrValue) msg.obj;

                        Log.i(TAG, "Configuration.SET_ATTR_VALUE:" + attrV.type + " " + attrV.value);
                        break;
                    case 5 :
                        // Fades the monitor from transparent to opaque over 200 ms as a shutter
                        // flash, whether or not a toast follows.
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mVideoView, "alpha", 0f, 1f);
                        objectAnimator.setDuration(200); // 动画持续时间，单位为毫秒；
                        objectAnimator.setRepeatCount(0);
                        objectAnimator.start();

                        // If a snapshot toast is already up, this result plays only the flash and
                        // shows no second toast.
                        if (snappingToast == false ) {
                            snappingToast = true;

                            final ToastMessage toastMsg = (ToastMessage) msg.obj;
                            final Toast toast = Toast.makeText(VideoActivity.this, toastMsg.msg, Toast.LENGTH_SHORT);

                            // Toast.Callback exists only from API 30 (R). On older systems the
                            // flags are cleared at once, so the next result can toast without
                            // waiting.
                            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.R) {


                                toast.addCallback(new Toast.Callback() {
                                    @Override
                                    public void onToastHidden() {
                                        if (toastMsg.type == ToastMessageType.TakePhoto) {
                                            snappingToast = false;
                                        } else if (toastMsg.type == ToastMessageType.TakeVideo) {
                                            recordRequesting = false;
                                        }
                                    }
                                });
                            }else{
                                if (toastMsg.type == ToastMessageType.TakePhoto) {
                                    snappingToast = false;
                                } else if (toastMsg.type == ToastMessageType.TakeVideo) {
                                    recordRequesting = false;
                                }
                            }

                            toast.show();
                        }

                        break;
                }
            }
        };
        // Added once mHandler exists: the client calls its listeners from its own thread.
        MyEarMsgClient.getInstance().addIoMsgListsener(this);
    }

    /**
     * Must run before anything else touches views: it binds them, applies the orientation layout,
     * sizes and attaches the monitor, sets the initial focus mode, wires the click handlers and
     * applies the background.
     */
    private void initPlayer() {

        ll_recodingtimer =  findViewById(R.id.ll_recodingtimer);
        tv_timer =  findViewById(R.id.tv_timer);

        btnVideoWideScreen = findViewById(R.id.video_wide_screan);
        btnVideoWideScreen.setOnClickListener(this);

        btnVideoViewFocus = findViewById(R.id.video_view_focus);
        btnVideoViewFocus.setOnClickListener(this);

        videoLayout = findViewById(R.id.video_layout);
        viewMirror = this.findViewById(R.id.video_mirror);
        returnBack = this.findViewById(R.id.return_back);
        daySightSetting =  this.findViewById(R.id.day_night_sight);
        takePhoto = this.findViewById(R.id.takePhoto);
        takeVideo = this.findViewById(R.id.takeVideo);

        batteryImg = findViewById(R.id.battery);
        batteryImg.setVisibility(View.INVISIBLE);
        mVideoView = findViewById(R.id.video_view);
        // Makes this activity the monitor's play listener, so monitor events arrive at the
        // Monitor.IPlayListener methods below.
        mVideoView.playListener = this;

        // Placed after takePhoto and takeVideo are bound, because onConfigurationChanged sets
        // their visibility.
        onConfigurationChanged(getResources().getConfiguration());

        NetWorkReference netWorkReference = NetWorkReference.getInstance(this);
        // Status changes go to onStatus, which does nothing.
        netWorkReference.setOnStatusInterface(this);

        //设置播放窗口大小；
        int[] wides = Configuration.getWides(this);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mVideoView.getLayoutParams();
        Log.i(TAG, String.format("get monitor layout params: h:%d w:%d",layoutParams.width,layoutParams.height));
        // Height is derived from the width as square or 16:9, multiplying before dividing: a width
        // of 1080 gives 1080 * 720 / 1280 = 607 in integer math, while 720 / 1280 alone would be
        // 0.
        layoutParams.width = wides[3];
        if( Configuration.SHOW_MONITOR_SQUARE){
            layoutParams.height = wides[3] ;
        }else{
            layoutParams.height = wides[3]  * 720 /1280;
        }
        mVideoView.setLayoutParams(layoutParams);
        // onResume attaches again, since onStop detaches the view every time the screen leaves the
        // foreground.
        mVideoView.attach();
        // isWideScreen starts true, so this branch always runs at creation and selects the focus
        // button.
        if(isWideScreen){
            //当前选中的是宽屏拍摄
            btnVideoViewFocus.setBackgroundResource(R.drawable.video_show_button);
            btnVideoViewFocus.setTextColor(Color.parseColor("#FFFFFF"));

            //取消宽屏背景
            btnVideoWideScreen.setBackgroundResource(R.drawable.video_show_button_transparency);
            btnVideoWideScreen.setTextColor(Color.parseColor("#8A8AFF"));
            mVideoView.setCameraFocus(true);
        }

        takeVideo.setOnClickListener(this);
        takePhoto.setOnClickListener(this);
        returnBack.setOnClickListener(this);
        daySightSetting.setOnClickListener(this);
        viewMirror.setOnClickListener(this);

        this.findViewById(R.id.takeAlbum).setOnClickListener(this);

        this.findViewById(R.id.zoom_in).setOnClickListener(this);
        this.findViewById(R.id.zoom_out).setOnClickListener(this);


        // isDaySight starts false, so the night icon and a black background are shown first.
        setDayNightSight();
    }

    /**
     * Pairs with onStop: every return to the foreground reattaches the view and reconnects the
     * video client.
     */
    @Override
    protected void onResume() {
        super.onResume();
        L.d("md", "surfaceDestroyed  onResume::::");
        mVideoView.attach();
        MyEarVideoClient.getInstance().connect();
    }

    @Override
    protected void onPause() {
        super.onPause();


        // Ends an active recording when the screen goes to the background, since onStop will then
        // disconnect the client.
        if(PlayState.getInstance().isRecording()){
            stopRecord();
            Toast.makeText(this, R.string.takev_s, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Synchronized together with startRecord on the activity, so a start and a stop cannot
     * interleave their client calls and flag updates.
     */
    public synchronized void stopRecord(){
        ll_recodingtimer.setVisibility(View.INVISIBLE);
        MyEarVideoClient.getInstance().stopRecording();
        PlayState.getInstance().setRecording(false);

    }


    /**
     * Returns 0 on both paths, so callers can't tell a directory failure from a started recording
     * by the return value.
     */
    public synchronized int  startRecord(){

        tv_timer.setText("00:00");
        ll_recodingtimer.setVisibility(View.VISIBLE);
        File file = new File(Configuration.PATH_VIDEO);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Checks the directory again after mkdirs, because this check is the only sign of whether
        // it could be created.
        if (!file.exists()) {
            Toast.makeText(this, "\u521b\u5efa\u76ee\u5f55\u5931\u8d25\uff1a " + Configuration.PATH_VIDEO, Toast.LENGTH_SHORT).show();
            return  0;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        // The file name is a 14-digit yyyyMMddHHmmss timestamp with a .temp suffix under the video
        // folder.
        String folderStr = Configuration.PATH_VIDEO + File.separator + formatter.format(date)+".temp";
        MyEarVideoClient.getInstance().startRecording(folderStr);

        // Set only after the client has been told to start; onPause and the takeVideo task both
        // decide what to do from this flag.
        PlayState.getInstance().setRecording(true);

        return  0;
    }
    /**
     * Removes the two listeners added in onCreate and drops the pending task so it can't run after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        L.d("md", "surfaceDestroyed  onDestroy::::");

        MyEarMsgClient.getInstance().removeIoMsgListsener(this);
        MyEarVideoClient.getInstance().unregisterPlayStateListener(VideoActivity.this);
        afterRequestPermissonTask = null;

    }

    /**
     * 切换屏幕方向
     * @param newConfig 屏幕转向
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        this.orientation = newConfig.orientation;

        if (this.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.video_title_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_function).setVisibility(View.GONE);
            findViewById(R.id.layout_function_text).setVisibility(View.GONE);
        }else{
            findViewById(R.id.video_title_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_function).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_function_text).setVisibility(View.VISIBLE);
        }

        takePhoto.setVisibility(View.VISIBLE);
        takeVideo.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps the start or stop of recording in afterRequestPermissonTask and runs it through
     * requestPermission, which runs it at once; the stored task is also what onActivityResult runs
     * again.
     */
    public void takeVideo(View v) {
        if(recordRequesting){
            return;
        }

        afterRequestPermissonTask = new  Runnable() {
            @Override
            public void run() {
                if(PlayState.getInstance().isRecording()){
                    stopRecord();
                }else{
                    startRecord();
                }
            }
        };
        requestPermission();

    }


    /**
     * Works off the UI thread: it decodes the monitor's last frame, scales it to 1800 pixels wide,
     * saves it, and posts the result as a code 5 message.
     */
    public void takePhoto(View v) {
        new Thread(){
            @Override
            public void run() {

                AVFrame f = mVideoView.getLastFrame();
                if(f != null ) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(f.getFrmData(), 0, f.getFrmSize());
                    // A frame that does not decode leaves dbitmap null, which saveSnapshot reports
                    // as a failure.
                    Bitmap dbitmap = null;
                    if (bitmap != null) {
                        Matrix matrix = new Matrix();
                        // The float cast keeps the fraction: a 1280x720 frame gives 1800 / 1280 =
                        // 1.40625 and an output of about 1800x1012, while integer division would
                        // give 1.
                        float scale = (float) 1800 / bitmap.getWidth();
                        matrix.postScale(scale, scale);
                        dbitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }

                    // The outcome goes through the handler because the flash animation and the
                    // toast have to run on the main thread.
                    if (saveSnapshot(dbitmap) == true) {
                        Message message = mHandler.obtainMessage();
                        message.what = 5;
                        message.obj = new ToastMessage(ToastMessageType.TakePhoto, getString(R.string.takep));
                        mHandler.sendMessage(message);

                    } else {
                        Message message = mHandler.obtainMessage();
                        message.what = 5;
                        message.obj = new ToastMessage(ToastMessageType.TakePhoto, getString(R.string.takepfailed));
                        mHandler.sendMessage(message);
                    }
                }else{
                    // No frame means no toast, so the flag is reset here instead of by a toast
                    // being hidden.
                    snappingToast = false;

                }

            }
        }.start();

    }

    /**
     * Writes the bytes unchanged as a .jpg. It returns 0 when written, 1 for null data, 2 when a
     * file with that second's name already exists, 3 on an exception and 4 when the folder can't
     * be created; saveSnap appends this code to its failure toast.
     */
    public int  saveJpegData(byte[] imgData) {

        if( null == imgData)
            return 1;

        try {
            File file = new File(Configuration.PATH_IMAGE);
            if (!file.exists()) {
                file.mkdirs();
            }
            if (!file.exists()) {
                Toast.makeText(this, "\u521b\u5efa\u76ee\u5f55\u5931\u8d25\uff1a" + Configuration.PATH_IMAGE, Toast.LENGTH_SHORT);
                return 4;
            }

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = new Date(System.currentTimeMillis());
            String imageName = Configuration.PATH_IMAGE
                    + File.separator + formatter.format(date)+".jpg";
            File image = new File(imageName);
            // Names only go down to the second, so a second capture within the same second finds
            // the file and returns 2 without overwriting it.
            if (!image.exists()) {

                FileOutputStream fos = new FileOutputStream(image);
                fos.write(imgData);
                fos.flush();
                fos.close();

                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 3;
        }

        return 2;
    }

    /**
     * Returns true when the bitmap was written, and also when a file with that timestamp name
     * already exists. It returns false for a null bitmap, a folder that can't be created, an
     * exception, or a false result from saveBitmap.
     */
    public boolean saveSnapshot(Bitmap bitmap) {

        if(null != bitmap) {
            try {

                File file = new File(Configuration.PATH_IMAGE);
                // The existence check is repeated only when the folder was missing, to see whether
                // mkdirs made it.
                if (!file.exists()) {
                    file.mkdirs();

                    if (!file.exists()) {


                        Toast.makeText(this, "\u521b\u5efa\u76ee\u5f55\u5931\u8d25\uff1a" + Configuration.PATH_IMAGE, Toast.LENGTH_SHORT);
                        return false;
                    }
                }

                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date(System.currentTimeMillis());
                String imageName = Configuration.PATH_IMAGE + "/" + formatter.format(date) + ".jpg";
                File image = new File(imageName);
                if (!image.exists()) {
                    return saveBitmap(bitmap, imageName);
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }


    /**
     * Compresses to JPEG at quality 70 and returns true only when compress reports success. Null,
     * recycled or empty-path input returns false without touching the file system.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {

        boolean bRet = false;

        if(bitmap != null && !path.isEmpty() && ! bitmap.isRecycled()) {

            // An all-black frame is not saved
            if (bitmap.getPixel(0, 0) == Color.BLACK) {
                // A frame is treated as blank only when the top-left, centre and bottom-right
                // pixels all equal opaque black; any other frame, even a mostly dark one, is
                // saved.
                if (bitmap.getPixel(0, 0) == bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) {
                    if (bitmap.getPixel(0, 0) == bitmap.getPixel(bitmap.getWidth() - 1, bitmap.getHeight() - 1)) {
                        return false;
                    }
                }
            }

            File file = new File(path);
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(file);
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fout)) {

                    fout.flush();
                    bRet = true;
                }

                if (null != fout) {
                    fout.close();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                throw e;
            }
        }

        return  bRet;
    }


    /**
     * Works from Configuration constant values: landscape (2) minus 1 requests screen orientation
     * 1, which is portrait, and portrait (1) minus 1 requests 0, which is landscape.
     */
    public void rotate(View v)
    {
        setRequestedOrientation(this.orientation - 1);
    }


    /**
     * Sets the shared mirror flag directly, without changing isMirror or the mirror icon used by
     * onClick.
     */
    public void imageright(View v)
    {
        PlayState.getInstance().setMirror(true);
    }

    public void imageleft(View v)
    {
        PlayState.getInstance().setMirror(false);
    }


    @Override
    public void onBackPressed() {
        // In landscape, back rotates to portrait instead of leaving the screen.
        if (this.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            rotate( mVideoView);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Shows the toast at once and then every cnt milliseconds, while a second timer cancels both
     * the toast and the repeating timer after cnt milliseconds.
     */
    public void showMyToast(final Toast toast, final int cnt) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, cnt);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, cnt);
    }
    @Override
    public void callbackState(int type, int playState, int writeBytes , long utcPlay) {

        // Only type 5 is handled; the value is read as elapsed milliseconds, for example 125000
        // gives 125 s and the text 02:05.
        switch (type){

            case 5:


                // The view update is posted with runOnUiThread, so it runs on the main thread no
                // matter which thread calls back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int s = (int)( utcPlay / 1000);
                        int minutes = s / 60;
                        int seconds = s % 60;
                        String str = String.format("%02d:%02d",minutes, seconds);
                        tv_timer.setText(str);
                    }
                });


                break;
        }


    }

    @Override
    public void callbackPlayUTC(long utc) {

    }

    /**
     * Apps targeting API 23 or later use the runtime permission check; older targets go through
     * PermissionChecker. If the package lookup fails, the target counts as 0 and the
     * PermissionChecker path is used.
     */
    public   static boolean checkPermission(Context context, String permission) {
        boolean result = false;
        int targetSdkVersion;
        try {
            targetSdkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            targetSdkVersion = 0;
        }
        if (targetSdkVersion >= Build.VERSION_CODES.M) {
            result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            result = PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
        }
        return result;
    }



    /**
     * isInc true lowers the value and is bound to zoom_out, false raises it; both clamp to 0..50.
     * For example 2 with isInc gives 0, and 49 without it gives 50 instead of 52.
     */
    void setImgZoom(boolean isInc){

        int step = 3;
        if( isInc) {

            if (zoomProgressVal < step) {
                zoomProgressVal = 0;
            }else{
                zoomProgressVal -= step;
            }

        }else{
                if (zoomProgressVal > (50-step)) {
                    zoomProgressVal = 50;
                }else{
                    zoomProgressVal += step;
                }
        }


        mVideoView.setZoomProgress(zoomProgressVal);
    }

    void setDayNightSight(){
        if(isDaySight == true) {
            daySightSetting.setImageResource(R.mipmap.day_sight);
            // #E0FFFFFF is white with alpha 0xE0, so the video area is lightly translucent in day
            // mode and solid black at night.
            videoLayout.setBackgroundColor(Color.parseColor("#E0FFFFFF"));
        } else {
            daySightSetting.setImageResource(R.mipmap.night_sight);
            videoLayout.setBackgroundColor(Color.BLACK);
        }
    }

    public void onClick(View v) {

        if (v.getId() == R.id.takeVideo) {

            takeVideo(v);
        }else if (v.getId() == R.id.takePhoto) {

            takePhoto(v);
        }else if (v.getId() == R.id.return_back) {

            close(v);
        }else if (v.getId() == R.id.day_night_sight) {

            isDaySight = !isDaySight;

            setDayNightSight();

        }else if (v.getId() == R.id.video_mirror) {

            isMirror = !isMirror;
            viewMirror.setImageResource(isMirror ? R.mipmap.icon_mirror_left : R.mipmap.icon_mirror_right);
            PlayState.getInstance().setMirror(isMirror);
        }else if (v.getId() == R.id.takeAlbum) {
            photo(v);
        } else if((v.getId() == R.id.video_wide_screan) || (v.getId() == R.id.video_view_focus)) {
            if (isWideScreen){

                isWideScreen = false;

                //添加视频宽屏拍摄背景
                btnVideoWideScreen.setBackgroundResource(R.drawable.video_show_button);
                btnVideoWideScreen.setTextColor(Color.parseColor("#FFFFFF"));
                //取消监视器背景
                btnVideoViewFocus.setBackgroundResource(R.drawable.video_show_button_transparency);
                btnVideoViewFocus.setTextColor(Color.parseColor("#8A8AFF"));

                mVideoView.setCameraFocus(false);
            }else {

                isWideScreen = true;
                //添加监视器背景
                btnVideoViewFocus.setBackgroundResource(R.drawable.video_show_button);
                btnVideoViewFocus.setTextColor(Color.parseColor("#FFFFFF"));
                //取消视频宽屏拍摄背景
                btnVideoWideScreen.setBackgroundResource(R.drawable.video_show_button_transparency);
                btnVideoWideScreen.setTextColor(Color.parseColor("#8A8AFF"));

                mVideoView.setCameraFocus(true);
            }
        }else if (v.getId() == R.id.zoom_out) { //缩小
            setImgZoom(true);
        } else if (v.getId() == R.id.zoom_in) {  //放大

            setImgZoom(false);
        }

    }

    /**
     * Detaches the view before the client disconnects; onResume reverses both steps.
     */
    private void disconnect() {
        mVideoView.detach();
        MyEarVideoClient.getInstance().disconnect();
    }

    /**
     * Disconnects on every stop, and onResume reconnects, so the stream runs only while the screen
     * is visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        disconnect();
        L.d("video", "onstop");
    }

    @Override
    public void onStart() {

        super.onStart();
        L.d("video", "onStart");
    }


    /**
     * Runs the stored task, if any, on the calling thread.
     */
    private void writeFile() {
        if(afterRequestPermissonTask!= null){
            afterRequestPermissonTask.run();
        }
    }

    /**
     * Goes straight to writeFile with no prompt, so the task runs synchronously on the click.
     */
    private void requestPermission() {
        writeFile();
    }

    /**
     * On API 30+, when coming back from the REQUEST_CODE screen with all-files access granted, the
     * pending record task runs again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                writeFile();
            } else {
                Toast.makeText(this, getString(R.string.str_get_permission_failed), Toast.LENGTH_SHORT);
            }
        }
    }



    @Override
    public void onConnected() {


    }

    @Override
    public void onReceivedDevicedInfo(String jsonDeviceInfo) {

    }

    @Override
    public void onReceivedImgCrop(int x, int y, int w, int h) {

    }

    /**
     * Unlike takePhoto, this saves the frame bytes as they arrive, without decoding or scaling.
     */
    @Override
    public void onSnapshot(AVFrame frame) {

        saveSnap(frame);
    }

    @Override
    public void recvFrameLoss() {

    }

    /**
     * The frame must be non-null; null data inside it is reported by saveJpegData as code 1.
     * Toasts are posted with runOnUiThread so this can be called from any thread.
     */
    private void saveSnap(AVFrame f){

        final int ret = saveJpegData(f.getFrmData());
        if(ret == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoActivity.this, R.string.takep, Toast.LENGTH_SHORT).show();

                }
            });
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoActivity.this, getString(R.string.takepfailed) + ret, Toast.LENGTH_SHORT).show();

                }
            });
        }
    }

    @Override
    public void onStatus(boolean isOnline) {

    }

    @Override
    public void onConnectFailed() {
        // Losing the connection, either on connect or later, closes the screen, and with it the
        // onStop disconnect and the onDestroy listener removal.
        finish();
    }

    @Override
    public void onDisconected() {
        finish();
    }

    /**
     * Posts the level as a code 2 message, so updateBattery always runs on the main thread.
     */
    public void onReceivedBatteryInfo(int batVal) {

        Log.i(TAG,"onReceivedBatteryInfo bat:" + batVal);
        Message message = mHandler.obtainMessage();
        message.what = 2;
        message.obj = batVal;
        mHandler.sendMessage(message);
    }


    /**
     * Posts a code 4 message carrying both values in an AttrValue.
     */
    @Override
    public void onReceivedAttrValue(int type, int value) {
        Message message = mHandler.obtainMessage();
        message.what = 4;
        message.obj = new AttrValue(type, value);

        Log.i(TAG, "onReceivedAttrValue sendMessage");

        mHandler.sendMessage(message);
    }
    /**
     * Levels outside 0..100 and repeats of the shown level are ignored. The icon is visible only
     * below Constants.LOW_BATTERY_VAL and is picked in 10-point bands: 72 is above 65 and gives
     * bat_70, 96 gives bat_100, and 5 or less gives bat_5.
     */
    private void updateBattery(int batVal) {
        Log.i(TAG,"updateBattery bat:" + batVal);
        if(batVal > 100 || batVal < 0) return;
        Log.i(TAG,"updateBattery:"+batVal);
        if(batVal == this.batteryVal){
            return;
        }

        if(batVal < Constants.LOW_BATTERY_VAL ){
            batteryImg.setVisibility(View.VISIBLE);
        }else{
            batteryImg.setVisibility(View.INVISIBLE);
        }

        if(batVal > 95 ){
            batteryImg.setImageResource(R.mipmap.bat_100);
        }else if(batVal > 85){
            batteryImg.setImageResource(R.mipmap.bat_90);
        }else if(batVal > 75){
            batteryImg.setImageResource(R.mipmap.bat_80);
        }else if(batVal > 65){
            batteryImg.setImageResource(R.mipmap.bat_70);
        }else if(batVal > 55){
            batteryImg.setImageResource(R.mipmap.bat_60);
        }else if(batVal > 45){
            batteryImg.setImageResource(R.mipmap.bat_50);
        }else if(batVal > 35){
            batteryImg.setImageResource(R.mipmap.bat_40);
        }else if(batVal > 25){
            batteryImg.setImageResource(R.mipmap.bat_30);
        }else if(batVal > 15){
            batteryImg.setImageResource(R.mipmap.bat_20);
        }else if(batVal > 5){
            batteryImg.setImageResource(R.mipmap.bat_10);
        }else{
            batteryImg.setImageResource(R.mipmap.bat_5);
        }
        this.batteryVal = batVal;

    }

}
