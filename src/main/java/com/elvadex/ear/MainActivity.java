/*
 * Drives the main screen: it finds a device whose BLE name contains "earpick", joins that device's
 * Wi-Fi network, and opens VideoActivity once the message client reports device info. The flow
 * starts in gotoScan, which first checks that Wi-Fi is on and the permissions are granted, and
 * then queues a scan message. scanDevices collects matches and posts a finish message. The handler
 * then offers each match through WifiSuggestionDlg, and connectWifiAfterQ joins the accepted one.
 * Every UI change and state step runs through mHandler on the main looper, with
 * deviceDiscoveryState recording progress. Permission prompts keep per-permission counters in the
 * "permissionCheck" preferences, and after two prompts the user is sent to the app settings page
 * instead.
 */
package com.elvadex.ear;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.example.multilanguagedemo.LanguageInterface;
import com.example.multilanguagedemo.LanguageUtil;
import com.elvadex.ear.ad.AdManagerFactory;
import com.elvadex.ear.ad.IAdManager;
import com.elvadex.ear.ad.IBannerAdCallback;
import com.elvadex.ear.ad.ISplashAdCallback;
import com.elvadex.ear.config.ConnectWifiUtils;
import com.elvadex.ear.config.WifiBean;
import com.elvadex.ear.mytcpsocket.IOMsgListsener;
import com.elvadex.ear.mytcpsocket.L;
import com.elvadex.ear.mytcpsocket.MyEarMsgClient;
import com.elvadex.ear.mytcpsocket.MyEarVideoClient;
import com.elvadex.ear.tools.Configuration;
import com.elvadex.ear.tools.NetWorkReference;
import com.elvadex.ear.view.ConnectDialog;
import com.elvadex.ear.view.WifiSuggestionDlg;
import com.elvadex.ear.view.WifiSuggestionResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 主页面
 */
public class MainActivity extends CheckPermission implements NetWorkReference.StatusInterface,
        IOMsgListsener, View.OnClickListener, LanguageInterface {

    private static final String TAG = "main";
    private ImageView switchIcon;
    private ImageView wifiIcon;
    private TextView wifiText;
    private TextView batTextView;
    /**
     * Device info text from the message client, stored by handler code 0 and cleared by code 3.
     * connect() uses it to decide whether a device is already reachable.
     */
    String wifiName;
    NetWorkReference reference;
    /**
     * The connect prompt shown by connect(). It is dismissed when a scan finds devices, when
     * connect() replaces it, or when onStatus reports true.
     */
    ConnectDialog dialog;
    private static final int REQUEST_CODE_ALL = 0;
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    private static final int REQUEST_CODE_OPEN_BLUETOOTH = 3;
    /**
     * Also used by both app-details settings dialogs, so returning from any of those screens runs
     * gotoScan again through onActivityResult.
     */
    private static final int REQUEST_CODE_OPEN_WIFI = 4;
    private static final int REQUEST_CODE_ONE_PERMISSION = 5;

    int permissionCheckId = 0;
    /**
     * Number of times the user accepted a location permission prompt, persisted under
     * "fineLocation". Once it reaches 2, checkPermissionAll sends the user to the app settings
     * page instead of asking again.
     */
    int checkLocationTimes = 0;
    /**
     * Same counter for the Bluetooth scan permission, persisted under "bluetoothScan" and checked
     * against the same limit of 2.
     */
    int checkBlueScanTimes = 0;
    /**
     * Static so that it survives recreate(). onResume recreates the activity while it is set, and
     * the new instance's onCreate applies the language and clears it.
     */
    private static boolean languageChanged = false;
    /**
     * Makes BleManager init and configuration run once per activity instance, on the first scan
     * that finds Bluetooth enabled.
     */
    private boolean bleInited = false;

    /**
     * Handler message codes for the discovery flow. They sit apart from the small codes 0, 2 and 3
     * that carry message-client events.
     */
    private final static int MAIN_STATE_MSG_DEV_SCAN = 0x1004;
    private final static int MAIN_STATE_MSG_DEV_SCAN_FINISHED = 0x1005;
    private final static int MAIN_STATE_MSG_START_VIDEO = 0x1007;
    private final static int MAIN_STATE_MSG_CONNECT_DEVICE_WIFI = 0x1006;

    /**
     * Built in onCreate before gotoScan, which posts to it. It runs on the main looper, so work
     * posted from client or scan callbacks touches views on the UI thread.
     */
    Handler mHandler = null;
    /**
     * Image crop area received from the device, passed to VideoActivity as "devImgInfo" when
     * present and dropped on disconnect.
     */
    DeviceImgInfo deviceImgInfo = null;
    /**
     * Time of the last onStop. onResume resets it to 0 once more than 10 s have passed since then.
     */
    long appIdltimestamp = 0;

    FrameLayout splashContainer;
    private ViewGroup adBannerContainer;
    IAdManager adManager;
    /**
     * Last battery level acted on. It starts at -1 so that the first real report always passes the
     * change check in the handler.
     */
    int battery = -1;

    /**
     * Discovery progress. scanDevices and showWifiSuggestionDlg set Scanning, connectWifiAfterQ
     * sets WaittingForConnection, onResume moves that on to Connecting, and showConnected sets
     * Connected. A disconnect message decides from this value whether to scan again.
     */
    enum DeviceDiscoveryState {
        DeviceDiscoveryIdle,
        DeviceScanning,
        DeviceWaittingForConnection,
        DeviceConnecting,
        DeviceConnected,
    }

    /**
     * One scan match: ssid is the advertised BLE name, and mac is the Wi-Fi BSSID derived from the
     * BLE address. mac stays null below API 28.
     */
    static class DeviceWifiInfo {
        protected String ssid;
        protected MacAddress mac;
    }

    private DeviceDiscoveryState deviceDiscoveryState = DeviceDiscoveryState.DeviceDiscoveryIdle;
    /**
     * Runtime permissions checked by checkPermissionAll. It must be filled before the first
     * gotoScan call in onCreate.
     */
    List<String> permissionsList;

    @Override
    public void languageChanged() {
        Log.i(TAG, "languageChanged");
        languageChanged = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        Log.i(TAG, "onCreate");

        // The language is applied before setContentView so that the layout inflates with the new
        // locale's strings.
        if (languageChanged) {
            languageChanged = false;

            Log.i(TAG, "setLanguage");
            LanguageUtil.setLanguage(this);
        }

        LanguageUtil.addLanguageInterfaceListen(this);
        setContentView(R.layout.activity_main);
        reference = NetWorkReference.getInstance(this);
        MyEarMsgClient.getInstance().addIoMsgListsener(this);
        // The handler must exist before gotoScan below and before any message-client callback
        // tries to post to it.
        CreateUpdateTread();

        switchIcon = findViewById(R.id.iv_home);
        switchIcon.setOnClickListener(this);
        wifiIcon = findViewById(R.id.iv_wifi);
        wifiIcon.setOnClickListener(this);
        wifiText = findViewById(R.id.wifi_name);
        batTextView = findViewById(R.id.bat_tips);
        View wifi_laout = findViewById(R.id.wifi_laout);
        wifi_laout.setOnClickListener(this);
        View photo_layout = findViewById(R.id.photo_laout);
        photo_layout.setOnClickListener(this);
        View album_laout = findViewById(R.id.album_icon);
        album_laout.setOnClickListener(this);
        View img_setting = findViewById(R.id.img_setting);
        img_setting.setOnClickListener(this);

        initAd();

        permissionsList = new ArrayList<>(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE));

        // The Bluetooth runtime permissions exist only from API 31, so on older systems only the
        // location and network permissions are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        // The prompt counters are loaded before the first permission check so that a user who was
        // already asked twice goes straight to the settings dialog.
        SharedPreferences preferences = getSharedPreferences("permissionCheck", Context.MODE_PRIVATE);
        checkLocationTimes = preferences.getInt("fineLocation", 0);
        checkBlueScanTimes = preferences.getInt("bluetoothScan", 0);

        // If this returns false, a dialog is already on screen, and the flow resumes from
        // onRequestPermissionsResult or onActivityResult.
        gotoScan();
    }

    private void ShowTip(String tip) {
        // A null tip is ignored instead of reaching Toast.
        if (tip == null) {
            return;
        }

        Toast.makeText(MainActivity.this, tip, Toast.LENGTH_LONG).show();
    }

    private void CreateUpdateTread() {
        // Every UI step of the discovery and connection flow runs here, one message at a time on
        // the main thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0: // device info received
                        // The device info string doubles as the network name shown on screen.
                        wifiName = (String) msg.obj;
                        showConnected(wifiName);
                        break;
                    case 2: // battery level
                        int battery = (int) msg.obj;
                        L.i(TAG, "battery:" + battery);
                        // A repeated level changes nothing on screen. A new level shows the
                        // low-power tip when it is from 0 up to Constants.LOW_BATTERY_VAL and
                        // hides it otherwise.
                        if (MainActivity.this.battery != battery) {
                            MainActivity.this.battery = battery;
                            if (MainActivity.this.battery >= 0 && MainActivity.this.battery <= Constants.LOW_BATTERY_VAL) {
                                L.i(TAG, "show bat tips");
                                batTextView.setText(R.string.str_lowpower_tip);
                                batTextView.setVisibility(View.VISIBLE);
                            } else {
                                batTextView.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                    case 3: // disconnected
                        wifiName = null;
                        deviceImgInfo = null;
                        wifiIcon.setImageResource(R.mipmap.icon_wifi_ok);
                        wifiText.setText(R.string.no_connection);
                        // A dropped live connection starts a new scan. While waiting for the user
                        // in the Wi-Fi flow nothing happens. While connecting, the scan restarts
                        // only after 20 s. For example, with the start stamped at t, a disconnect
                        // at t+25000 ms rescans and one at t+5000 ms is ignored.
                        if (deviceDiscoveryState == DeviceDiscoveryState.DeviceConnected) {
                            deviceDiscoveryState = DeviceDiscoveryState.DeviceDiscoveryIdle;
                            gotoScan();
                        } else if (deviceDiscoveryState == DeviceDiscoveryState.DeviceWaittingForConnection) {

                        } else if (deviceDiscoveryState == DeviceDiscoveryState.DeviceConnecting) {
                            long tmpNow = System.currentTimeMillis();
                            if (tmpNow - deviceConnectStartTm > 20000) {  //连接超时
                                gotoScan();
                            }
                        }
                        switchIcon.setImageResource(R.mipmap.icon_switch_off);
                        break;
                    case MAIN_STATE_MSG_DEV_SCAN:
                        // A scan message that arrives while connected is dropped, so a queued
                        // retry cannot restart BLE scanning over a working link.
                        if (deviceDiscoveryState != DeviceDiscoveryState.DeviceConnected) {
                            scanDevices();
                        }
                        break;
                    case MAIN_STATE_MSG_DEV_SCAN_FINISHED: {
                        Log.i(TAG, "MAIN_STATE_MSG_DEV_SCAN_FINISHED");
                        if (deviceDiscoveryState != DeviceDiscoveryState.DeviceConnected) {
                            // No match means another try through gotoScan, which re-checks Wi-Fi
                            // and permissions and waits 1 s. Otherwise the first device is offered
                            // and any open connect prompt is closed.
                            if (foundDevList.isEmpty()) {
                                gotoScan();
                            } else {
                                currentDevId = 0;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                                showWifiSuggestionDlg(currentDevId);
                            }
                        }
                    }
                    break;
                    case MAIN_STATE_MSG_START_VIDEO: {
                        // Same check as startVideoActivity: no second VideoActivity is started
                        // while the video client reports a running task.
                        boolean videoTaskExist = MyEarVideoClient.getInstance().getVideoTaskExist();
                        Log.i(TAG, "MAIN_STATE_MSG_START_VIDEO video task exist:" + videoTaskExist);
                        if (!videoTaskExist) {
                            if (deviceImgInfo != null) {
                                Intent intent = new Intent(MainActivity.this, VideoActivity.class);
                                intent.putExtra("devImgInfo", deviceImgInfo);
                                startActivity(intent);
                            } else {
                                startActivity(VideoActivity.class);
                            }
                        }
                    }
                    break;
                    case MAIN_STATE_MSG_CONNECT_DEVICE_WIFI:
                        // On acceptance the current device is joined. On refusal the next match is
                        // offered, and past the end a new scan starts. With two matches that are
                        // both declined, currentDevId goes 0, then 1, then 2, and since 2 is not
                        // below 2 gotoScan runs.
                        if (connectWithSuggestion) {
                            connectWifiAfterQ(foundDevList.get(currentDevId));
                        } else {
                            currentDevId++;
                            if (currentDevId < foundDevList.size()) {
                                showWifiSuggestionDlg(currentDevId);
                            } else {
                                gotoScan();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Reacts to device info. It stops any BLE scan still running, because BleManager has no
     * context until it is initialised, and it opens the video screen only on the change into
     * Connected, so repeated device info does not reopen it.
     */
    private void showConnected(String wifiName) {
        wifiIcon.setImageResource(R.mipmap.icon_wifi_ok);
        wifiText.setText(wifiName);
        if (BleManager.getInstance().getContext() != null &&
                BleManager.getInstance().getScanSate() != BleScanState.STATE_IDLE) {
            BleManager.getInstance().cancelScan();
        }

        switchIcon.setImageResource(R.mipmap.icon_switch_on);
        if (deviceDiscoveryState != DeviceDiscoveryState.DeviceConnected) {
            deviceDiscoveryState = DeviceDiscoveryState.DeviceConnected;
            startVideoActivity();
        }
    }

    /**
     * The last Wi-Fi prompt created. It is made non-cancelable so that its listener is the only
     * way forward.
     */
    private WifiSuggestionDlg wifiSuggestionDlg;

    /**
     * Offers the Wi-Fi network of foundDevList[devId]. If Wi-Fi is off, it shows the enable prompt
     * and returns without changing state. The dialog's result is acted on 100 ms later through
     * MAIN_STATE_MSG_CONNECT_DEVICE_WIFI, so the decision runs on the handler.
     */
    private void showWifiSuggestionDlg(int devId) {
        boolean wifiEnable = checkWifiEnable();
        Log.i(TAG, "wifiEnable:" + wifiEnable);
        if (!wifiEnable) {
            return;
        }

        // Cleared before each prompt so that a stale acceptance from an earlier device cannot
        // carry over.
        connectWithSuggestion = false;
        deviceDiscoveryState = DeviceDiscoveryState.DeviceScanning;
        wifiSuggestionDlg = new WifiSuggestionDlg(MainActivity.this, foundDevList.get(devId).ssid, new WifiSuggestionResultListener() {
            @Override
            public void wifiSuggestionResult(boolean success) {
                Log.i(TAG, "wifiSuggestionResult:" + success);
                connectWithSuggestion = success;
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MAIN_STATE_MSG_CONNECT_DEVICE_WIFI),100);
            }
        });

        wifiSuggestionDlg.setCancelable(false);
        wifiSuggestionDlg.show();
    }

    private void SendMsgToUi(int what, String data) {
        // Null data, or a handler that does not exist yet, drops the event without posting it.
        if (data != null && mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = what;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Starts VideoActivity unless the video client already has a task. It passes the crop area
     * when the device has sent one.
     */
    public void startVideoActivity() {
        boolean videoTaskExist = MyEarVideoClient.getInstance().getVideoTaskExist();
        Log.i(TAG, "MAIN_STATE_MSG_START_VIDEO video task exist:" + videoTaskExist);
        if (!videoTaskExist) {
            if (deviceImgInfo != null) {
                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra("devImgInfo", deviceImgInfo);
                startActivity(intent);
            } else {
                startActivity(VideoActivity.class);
            }
        }
    }

    /**
     * Restarts discovery unless a scan is in progress, and stops if Wi-Fi or permissions are not
     * ready. It then shows the connect prompt when the client is offline and wifiName does not
     * name a device (it is null, lacks "earpick", or equals Configuration.wifi). Otherwise it
     * marks the status true and opens the video screen.
     */
    public void connect(View view) {
        Log.i(TAG, "deviceDiscoveryState:" + deviceDiscoveryState);
        if (deviceDiscoveryState != DeviceDiscoveryState.DeviceScanning) {
            if (!gotoScan()) {
                return;
            }
        }

        // Example: with the client offline and wifiName "earpick_1" not equal to
        // Configuration.wifi, the else branch runs and the video screen opens.
        if (!MyEarMsgClient.getInstance().isConnected() && (wifiName == null || !wifiName.contains("earpick") || wifiName.equals(Configuration.wifi))) {
            if (dialog != null && dialog.isShowing()){
                dialog.dismiss();
                dialog = null;
            }
            // Any previous prompt is dismissed first, so only one ConnectDialog is ever on screen.
            dialog = new ConnectDialog(this);
            dialog.show();
        } else {
            Configuration.status = true;
            startVideoActivity();
        }
    }

    public void start(View view) {
        // A known good status goes straight to video, and anything else takes the full connect
        // path.
        if (Configuration.status) {
            startVideoActivity();
        } else {
            connect(view);
        }
    }

    public void setting(View view) {
        startActivity(SettingActivity.class);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        appIdltimestamp = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // A pending language change rebuilds the activity, and the new instance does the setup.
        // Otherwise status callbacks are re-registered, the client is asked to connect, and a wait
        // for the Wi-Fi flow becomes Connecting so that the 20 s timeout applies to later
        // disconnects.
        if (languageChanged) {
            Log.i(TAG, "recreate");
            recreate();
        } else {
            reference.setOnStatusInterface(this);
            MyEarMsgClient.getInstance().connect();
            if (deviceDiscoveryState == DeviceDiscoveryState.DeviceWaittingForConnection) {
                deviceDiscoveryState = DeviceDiscoveryState.DeviceConnecting;
            }
        }

        if (appIdltimestamp != 0 && System.currentTimeMillis() - appIdltimestamp > 10 * 1000) {
            appIdltimestamp = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Finishes this activity directly rather than passing the event to the superclass.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Listeners are removed before the client disconnects, so the disconnect's callback does
        // not post to this closing instance.
        LanguageUtil.removeLanguageInterfaceListen(this);
        MyEarMsgClient.getInstance().removeIoMsgListsener(this);
        MyEarMsgClient.getInstance().disconnect();
        if (adManager != null) {
            adManager.destroyBanner();
        }
        // The running scan and the queued messages belong to this instance; a recreated one
        // starts its own.
        if (BleManager.getInstance().getContext() != null &&
                BleManager.getInstance().getScanSate() != BleScanState.STATE_IDLE) {
            BleManager.getInstance().cancelScan();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStatus(boolean status) {
        Configuration.status = status;
        if (MyEarMsgClient.getInstance().isConnected()) {
            MyEarMsgClient.getInstance().getAccWifi();
        }
        L.d("md", "onStatus wifi:::" + status);
        // A true status closes the connect prompt, though the field keeps its reference.
        if (Configuration.status && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onReceivedAttrValue(int attrId, int value) {

    }

    @Override
    public void onReceivedDevicedInfo(String data) {
        L.d("md", "onReceivedDevicedInfo: onStatus get dev info wifi:::" + data);
        SendMsgToUi(0, data);
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onReceivedBatteryInfo(int battery) {
        Log.i(TAG, "onReceivedBatteryInfo battery:" + battery);
        // Every level is forwarded: the handler shows the low-power tip for 6 or below and hides
        // it again for a higher reading.
        Message msg = mHandler.obtainMessage();
        msg.what = 2;
        msg.obj = battery;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onReceivedImgCrop(int x, int y, int areaWidth, int areaHeight) {
        Log.i(TAG, String.format("onReceivedImgCrop:%d,%d %d,%d", x, y, areaWidth, areaHeight));
        deviceImgInfo = new DeviceImgInfo(x, y, areaWidth, areaHeight);
    }

    @Override
    public void onDisconected() {
        SendMsgToUi(3, "disconnect");
    }

    @Override
    public void onConnectFailed() {
        SendMsgToUi(3, "disconnect");
    }

    //不确定是否已授权，再次检查
    public static boolean checkPermission(Context context, String pers) {
        boolean isGrantedPermissionGPS = false;
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (targetSdkVersion >= Build.VERSION_CODES.M) {
            isGrantedPermissionGPS = context.checkSelfPermission(pers) == PackageManager.PERMISSION_GRANTED;
        } else {
            isGrantedPermissionGPS = PermissionChecker.checkSelfPermission(context, pers) == PermissionChecker.PERMISSION_GRANTED;
        }
        return isGrantedPermissionGPS;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_setting) {
            setting(v);
        } else if (id == R.id.iv_wifi || id == R.id.wifi_laout) {
            connect(v);
        } else if (id == R.id.iv_home) {
            connect(v);
        } else if (id == R.id.album_icon || id == R.id.photo_laout) {
            photo(v);
        }
    }

    private boolean checkBluetoothEnable() {
        // Returns true only when Bluetooth is on. Otherwise it asks the system to turn it on under
        // REQUEST_CODE_OPEN_BLUETOOTH, whose result runs gotoScan again.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean bluetoothEnable = bluetoothAdapter.isEnabled();
        if (!bluetoothEnable) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // From API 31, without BLUETOOTH_CONNECT the enable prompt is not started. The caller
            // just sees false and retries on its 3 s timer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            startActivityForResult(intent, REQUEST_CODE_OPEN_BLUETOOTH);
            return false;
        }
        return true;
    }

    private boolean checkWifiEnable() {
        // Returns whether Wi-Fi is on. When it is off, a non-cancelable prompt appears: cancel
        // leaves the flow stopped until the user acts again, and the settings choice reruns
        // gotoScan on return.
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnable = wifiManager.isWifiEnabled();
        if (!wifiEnable) {
            new AlertDialog.Builder(this).setTitle(R.string.str_tips)
                    .setMessage(R.string.gpsWifiMsg)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(R.string.str_setting, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivityForResult(intent, REQUEST_CODE_OPEN_WIFI);
                        }
                    }).setCancelable(false).show();
            return false;
        }
        return true;
    }

    /**
     * 递归删除文件夹
     */
    private static boolean deleteFilesByDirectory(File directory) {
        if (directory != null && directory.isDirectory()) {
            for (String child : directory.list()) {
                //递归删除目录中的子目录下
                if (!deleteFilesByDirectory(new File(directory, child))) {
                    return false;
                }
            }
        }
        // 目录此时为空，可以删除
        return directory.delete();
    }

    /**
     * Explains why permissions are needed and, on acceptance, requests every missing one at once
     * under REQUEST_CODE_ALL. Both prompt counters go up and are saved even when only one kind is
     * missing. It returns false in every case, since the answer arrives later.
     */
    private boolean permissionRequestDlg(Context context, List<String> mPermissionList) {
        Log.w(TAG, "locationRequestDlg");
        new AlertDialog.Builder(this).setTitle(R.string.str_tips)
                .setMessage(R.string.permissionRequest)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(R.string.str_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.w(TAG, "locationRequestDlg setPositiveButton onClick");
                        checkLocationTimes++;
                        // Each editor writes its own key to the same preferences file, so the two
                        // counters are stored independently.
                        SharedPreferences.Editor editor = context.getSharedPreferences("permissionCheck", Context.MODE_PRIVATE).edit();
                        editor.putInt("fineLocation", checkLocationTimes).apply();
                        checkBlueScanTimes++;
                        editor = context.getSharedPreferences("permissionCheck", Context.MODE_PRIVATE).edit();
                        editor.putInt("bluetoothScan", checkBlueScanTimes).apply();

                        String[] permissionArray = new String[mPermissionList.size()];
                        permissionArray = mPermissionList.toArray(permissionArray);

                        ActivityCompat.requestPermissions((Activity) context, permissionArray, REQUEST_CODE_ALL);//申请权限回调onRequestPermissionsResult
                    }
                }).setCancelable(false).show();

        return false;
    }

    /**
     * Single-permission prompt for fine location. Acceptance bumps and saves the location counter
     * and requests only that permission. Its REQUEST_CODE_ONE_PERMISSION result reruns gotoScan.
     */
    private boolean locationRequestDlg(Context context) {
        Log.w(TAG, "locationRequestDlg");
        new AlertDialog.Builder(this).setTitle(R.string.str_tips)
                .setMessage(R.string.gpsLocationRequest)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(R.string.str_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.w(TAG, "locationRequestDlg setPositiveButton onClick");
                        checkLocationTimes++;
                        SharedPreferences.Editor editor = context.getSharedPreferences("permissionCheck", Context.MODE_PRIVATE).edit();
                        editor.putInt("fineLocation", checkLocationTimes).apply();
                        permissionRequest(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }).setCancelable(false).show();

        return false;
    }

    /**
     * Used once location has been prompted twice. Despite the name, it opens this app's details
     * page in system settings, where the permission can be granted by hand. Returning there reruns
     * gotoScan through REQUEST_CODE_OPEN_WIFI.
     */
    private boolean gotoLocationSetting() {
        Log.w(TAG, "gotoLocationSetting");

        new AlertDialog.Builder(this).setTitle(R.string.str_tips)
                .setMessage(R.string.gpsLocationMsg)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(R.string.str_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.w(TAG, "ACTION_LOCATION_SOURCE_SETTINGS");
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", App.getContext().getPackageName(), null));
                        startActivityForResult(intent, REQUEST_CODE_OPEN_WIFI);
                    }
                }).setCancelable(false).show();

        return false;
    }

    /**
     * Bluetooth-scan counterpart of locationRequestDlg. It bumps and saves the scan counter and
     * then requests BLUETOOTH_SCAN alone.
     */
    private boolean bluetoothScanRequestDlg(Context context) {
        Log.w(TAG, "bluetoothScanRequestDlg");
        new AlertDialog.Builder(this).setTitle(R.string.str_tips)
                .setMessage(R.string.gpsBlueScanRequest)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(R.string.str_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.w(TAG, "bluetoothScanRequestDlg setPositiveButton onClick");
                        checkBlueScanTimes++;
                        SharedPreferences.Editor editor = context.getSharedPreferences("permissionCheck", Context.MODE_PRIVATE).edit();
                        editor.putInt("bluetoothScan", checkBlueScanTimes).apply();
                        permissionRequest(Manifest.permission.BLUETOOTH_SCAN);
                    }
                }).setCancelable(false).show();

        return false;
    }

    /**
     * Opens this app's details page once the Bluetooth scan prompt has been shown twice. Returning
     * reruns gotoScan.
     */
    private boolean gotoBluetoothScanSetting() {
        Log.i(TAG, "gotoCheckBlueScanSetting");

        new AlertDialog.Builder(this).setTitle(R.string.str_tips)
                .setMessage(R.string.gpsBlueScanMsg)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(R.string.str_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.w(TAG, "ACTION_APPLICATION_DETAILS_SETTINGS");
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", App.getContext().getPackageName(), null));
                        startActivityForResult(intent, REQUEST_CODE_OPEN_WIFI);
                    }
                }).setCancelable(false).show();

        return false;
    }

    private void onPermissionGranted(String permission) {
        // Runs for each granted permission on every checkPermissionAll pass. So while GPS is off,
        // each scan attempt raises this non-cancelable dialog, and its only button leads to the
        // location settings under REQUEST_CODE_OPEN_GPS.
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            boolean ret = checkGPSIsOpen();
            if (!ret) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.str_tips)
                        .setMessage(R.string.gpsNotifyMsg)
                        .setPositiveButton(R.string.str_setting, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            checkLocationTimes = 0;
        } else if (permission.equals(Manifest.permission.BLUETOOTH_SCAN)) {
            // Resets only the in-memory count. The stored "bluetoothScan" value remains and is
            // reloaded by onCreate and checkBluetoothPermission.
            checkBlueScanTimes = 0;
        }
    }

    private boolean checkGPSIsOpen() {
        // A missing LocationManager counts as GPS being off.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // A cancelled request yields empty arrays and nothing happens. Otherwise grants are
            // processed and gotoScan re-checks everything, prompting again for anything still
            // missing.
            case REQUEST_CODE_ALL: {
                Log.i(TAG, "onRequestPermissionsResult REQUEST_CODE_ALL");
                // 如果请求被取消，则结果数组为空
                if (grantResults.length > 0) {
                    for (int k = 0; k < grantResults.length; k++) {
                        if (grantResults[k] == PackageManager.PERMISSION_GRANTED) {// 权限已授权
                            Log.w(TAG, "PERMISSION_GRANTED " + permissions[k]);
                            onPermissionGranted(permissions[k]);
                        }
                    }
                    gotoScan();
                }
            }
            break;
            case REQUEST_CODE_ONE_PERMISSION:
                // Scanning is retried whatever the single-permission answer was, and gotoScan
                // decides whether to prompt again.
                Log.i(TAG, "REQUEST_CODE_ONE_PERMISSION");
                gotoScan();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_OPEN_GPS:
                Log.i(TAG, "onActivityResult REQUEST_CODE_OPEN_GPS");
                // Only re-reads the provider state and discards the result. The next gotoScan
                // shows the GPS dialog again if GPS is still off.
                checkGPSIsOpen();
                break;
            case REQUEST_CODE_OPEN_BLUETOOTH:
                gotoScan();
                break;
            case REQUEST_CODE_OPEN_WIFI:
                Log.i(TAG, "onActivityResult REQUEST_CODE_OPEN_WIFI");
                gotoScan();
                break;
            case REQUEST_CODE_ONE_PERMISSION:
                Log.i(TAG, "onActivityResult REQUEST_CODE_ONE_PERMISSION");
                break;
            default:
                break;
        }
    }

    /**
     * Wi-Fi must be on first. Then each permission is checked in list order: a missing
     * fine-location or Bluetooth-scan permission whose counter has reached 2 opens the settings
     * dialog and returns at once. Other missing permissions are collected and requested together.
     * It returns true only when nothing is missing.
     */
    public boolean checkPermissionAll(Activity context) {
        List<String> mPermissionList = new ArrayList<>();

        boolean wifiEnable = checkWifiEnable();
        Log.i(TAG, "wifiEnable:" + wifiEnable);
        if (!wifiEnable) {
            return false;
        }

        for (String permission : permissionsList) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "PERMISSION_GRANTED permision:" + permission);
                onPermissionGranted(permission);
            } else {
                Log.i(TAG, "no PERMISSION_GRANTED permision:" + permission);
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                    if (checkLocationTimes >= 2) {
                        gotoLocationSetting();
                        return false;
                    }
                } else if (Manifest.permission.BLUETOOTH_SCAN.equals(permission)) {
                    if (checkBlueScanTimes >= 2) {
                        gotoBluetoothScanSetting();
                        return false;
                    }
                }
                mPermissionList.add(permission);
            }
        }

        if (!mPermissionList.isEmpty()) { //未授权的权限为空，表示都授予了
            // The combined prompt is skipped only when both counters are at 2 or more. For
            // example, with both at 2 and only CHANGE_WIFI_STATE missing, no dialog appears and
            // false is returned.
            if (checkLocationTimes < 2 || checkBlueScanTimes < 2) {
                Log.i(TAG, String.format("checkLocationTimes:%d  checkBlueScanTimes:%d", checkLocationTimes, checkBlueScanTimes));
                permissionRequestDlg(this, mPermissionList);
            }
            return false;
        }

        return true;
    }

    void permissionRequest(String permission) {
        // Requests a single permission under REQUEST_CODE_ONE_PERMISSION, whose result handler
        // reruns gotoScan.
        String[] permissions = {permission};
        Log.i(TAG, "permissionRequest permission:" + permission);
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ONE_PERMISSION);
    }

    boolean checkPermission(String permission) {
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "PERMISSION_GRANTED permision:" + permission);
            return true;
        }

        return false;
    }

    /**
     * The counter is reloaded from preferences before deciding between a fresh prompt, below 2,
     * and the settings page, at 2 or more. It returns true only when the permission is already
     * granted.
     */
    boolean checkLocationPermission() {
        if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "checkLocationPermission true");
            return true;
        } else {
            SharedPreferences preferences = getSharedPreferences("permissionCheck", Context.MODE_PRIVATE);
            checkLocationTimes = preferences.getInt("fineLocation", 0);
            Log.i(TAG, "checkLocationTimes:" + checkLocationTimes);

            if (checkLocationTimes < 2) {
                locationRequestDlg(this);
            } else {
                gotoLocationSetting();
            }
        }

        return false;
    }

    /**
     * Same decision as checkLocationPermission, applied to BLUETOOTH_SCAN and its own stored
     * counter.
     */
    boolean checkBluetoothPermission() {
        if (checkPermission(Manifest.permission.BLUETOOTH_SCAN)) {
            Log.i(TAG, "checkLocationPermission true");
            return true;
        } else {
            SharedPreferences preferences = getSharedPreferences("permissionCheck", Context.MODE_PRIVATE);
            checkBlueScanTimes = preferences.getInt("bluetoothScan", 0);
            Log.i(TAG, "checkBlueScanTimes:" + checkBlueScanTimes);

            if (checkBlueScanTimes < 2) {
                bluetoothScanRequestDlg(this);
            } else {
                gotoBluetoothScanSetting();
            }
        }

        return false;
    }

    private boolean gotoScan() {
        Log.i(TAG, "gotoScan MAIN_STATE_MSG_DEV_SCAN");
        if (checkPermissionAll(this)) {
            // A pending scan request is replaced rather than stacked, so repeated calls lead to a
            // single scan 1 s after the last call.
            mHandler.removeMessages(MAIN_STATE_MSG_DEV_SCAN);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MAIN_STATE_MSG_DEV_SCAN), 1000);
            return true;
        }

        return false;
    }

    /**
     * Matches from the current scan, cleared when each scan starts and walked in order through
     * currentDevId.
     */
    ArrayList<DeviceWifiInfo> foundDevList = new ArrayList<>();
    private int currentDevId = 0;
    /**
     * Set when a connection attempt begins, and compared against the 20 s limit when a disconnect
     * arrives while Connecting.
     */
    private long deviceConnectStartTm = 0;
    /**
     * Post-connection receiver registered on the application context, kept so that the next
     * attempt can unregister it.
     */
    private BroadcastReceiver suggestionReceiver;
    /**
     * Network request callback of the last attempt, released before a new request or by
     * unregistWifiSpecialize.
     */
    private ConnectivityManager.NetworkCallback wifiSpecializeCallback;
    /**
     * Acceptance from the last WifiSuggestionDlg, read when MAIN_STATE_MSG_CONNECT_DEVICE_WIFI is
     * handled.
     */
    boolean connectWithSuggestion = false;

    private void scanDevices() {
        Log.i(TAG, "scanDevices");
        boolean bluetoothEnable = checkBluetoothEnable();
        Log.i(TAG, "bluetoothEnable:" + bluetoothEnable);
        // With Bluetooth off, the scan is retried every 3 s without going back through the
        // permission check.
        if (!bluetoothEnable) {
            mHandler.removeMessages(MAIN_STATE_MSG_DEV_SCAN);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MAIN_STATE_MSG_DEV_SCAN), 3000);
            return;
        }

        if (!bleInited) {
            BleManager.getInstance().init(getApplication());
            // One reconnect attempt after 5000 ms, a 10000 ms connect timeout and a 5000 ms
            // operation timeout.
            BleManager.getInstance().enableLog(true).setReConnectCount(1, 5000).setConnectOverTime(10000).setOperateTimeout(5000);
            bleInited = true;
        }

        // The list is cleared before the scan begins, so the finish handler sees only this scan's
        // matches.
        foundDevList.clear();
        deviceDiscoveryState = DeviceDiscoveryState.DeviceScanning;
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {
                // Advertisements without a name cannot be matched against "earpick" and are
                // skipped.
                if (result.getName() == null) {
                    return;
                }

                // The scan is cancelled after the first match, since one device is enough to try a
                // connection.
                if (result.getName().contains("earpick")) {
                    Log.i(TAG, "found device:" + result.getName());
                    DeviceWifiInfo deviceWifiInfo = new DeviceWifiInfo();
                    deviceWifiInfo.ssid = result.getName();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        /*
                        wifi-mac地址和ble的mac差1
                         */
                        MacAddress macAddress = MacAddress.fromString(result.getMac());
                        byte[] macData = macAddress.toByteArray();
                        macData[5]--;
                        deviceWifiInfo.mac = MacAddress.fromBytes(macData);
                    }
                    foundDevList.add(deviceWifiInfo);
                    BleManager.getInstance().cancelScan();
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.i(TAG, "onScanFinished");
                mHandler.sendMessage(mHandler.obtainMessage(MAIN_STATE_MSG_DEV_SCAN_FINISHED));
            }
        });
    }

    /**
     * Builds a request for a Wi-Fi network with the device's SSID, plus its BSSID when known, that
     * is unrestricted and trusted. It returns null below API 29.
     */
    private NetworkRequest getNetworkRequest(DeviceWifiInfo wifiInfo) {
        WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = null;
        WifiNetworkSpecifier wifiNetworkSpecifier = null;
        NetworkRequest networkRequest = null;
        NetworkRequest.Builder networkSpecifierBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder();
            wifiNetworkSpecifierBuilder.setSsid(wifiInfo.ssid);
            if (wifiInfo.mac != null) {
                Log.i(TAG, "WWWWQQQQBBBBBBBB");
                wifiNetworkSpecifierBuilder.setBssid(wifiInfo.mac);
            }
            wifiNetworkSpecifier = wifiNetworkSpecifierBuilder.build();

            networkSpecifierBuilder = new NetworkRequest.Builder();
            networkSpecifierBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            networkSpecifierBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
            networkSpecifierBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
            networkSpecifierBuilder.setNetworkSpecifier(wifiNetworkSpecifier);

            networkRequest = networkSpecifierBuilder.build();
        }

        return networkRequest;
    }

    /**
     * On API 30 and up, removes every suggestion this app has made whose SSID differs from the
     * target, so only the current device remains suggested. On API 29 it does nothing.
     */
    private void checkWifiNetworkSuggestionList(DeviceWifiInfo wifiInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<WifiNetworkSuggestion> networkSuggestions = wifiManager.getNetworkSuggestions();
                List<WifiNetworkSuggestion> removeList = new ArrayList<WifiNetworkSuggestion>();
                for (WifiNetworkSuggestion suggestion : networkSuggestions) {
                    Log.i(TAG, "wifiManager.getNetworkSuggestions:" + suggestion.getSsid());
                    if (!suggestion.getSsid().equals(wifiInfo.ssid)) {
                        removeList.add(suggestion);
                    }
                }

                wifiManager.removeNetworkSuggestions(removeList);
            }
        }
    }

    /**
     * A one-entry suggestion list for an open network with the device's SSID and, when known, its
     * BSSID. It returns null below API 29.
     */
    private List<WifiNetworkSuggestion> getWifiNetworkSuggestionList(DeviceWifiInfo wifiInfo) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
            builder.setSsid(wifiInfo.ssid);
            if (wifiInfo.mac != null) {
                Log.i(TAG, "WWWWSSSSBBBBBBBB");
                builder.setBssid(wifiInfo.mac);
            }

            WifiNetworkSuggestion suggestion = builder.build();
            List<WifiNetworkSuggestion> wifiNetworkSuggestionList = new ArrayList<WifiNetworkSuggestion>();
            wifiNetworkSuggestionList.add(suggestion);

            return wifiNetworkSuggestionList;
        }

        return null;
    }

    /**
     * Hands the device network to the system as a suggestion and logs whether it was accepted. A
     * failed status is only logged, and a receiver for the post-connection broadcast is still
     * registered.
     */
    private void connectWifiSuggestion(DeviceWifiInfo wifiInfo) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<WifiNetworkSuggestion> wifiNetworkSuggestionList = getWifiNetworkSuggestionList(wifiInfo);
            if (wifiNetworkSuggestionList != null) {
                WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                int status = wifiManager.addNetworkSuggestions(wifiNetworkSuggestionList);
                Log.i(TAG, "wwwssss status:" + status);
                if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                    Log.i(TAG, "WWWSSS SUCCESS");
                } else {
                    Log.e(TAG, "WWWSSS fail");
                }

                final IntentFilter intentFilter = new IntentFilter(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
                final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.i(TAG, "BroadcastReceiver");
                        // The receiver checks the action and takes no further step.
                        if (!Objects.equals(intent.getAction(), WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
                            return;
                        }
                    }
                };
                // Only the latest attempt's receiver stays registered.
                if (suggestionReceiver != null) {
                    getApplicationContext().unregisterReceiver(suggestionReceiver);
                }
                suggestionReceiver = broadcastReceiver;
                getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
            }
        }
    }

    /**
     * Requests the device network directly through a WifiNetworkSpecifier. When it becomes
     * available, the whole process is bound to it so that later sockets use the device network
     * rather than the default one.
     */
    private void connectWifiSpecialize(DeviceWifiInfo wifiInfo) {
        ConnectivityManager connectivityManager;
        NetworkRequest req = null;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The previous attempt's request is released before a new one is made.
            unregistWifiSpecialize();
            req = getNetworkRequest(wifiInfo);
            connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.d(TAG, "onAvailable:" + network);
                    connectivityManager.bindProcessToNetwork(network);
                }

                @Override
                public void onLost(Network network) {
                    Log.d(TAG, "The application no longer has a default network. The last default network was " + network);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    Log.d(TAG, "The default network changed capabilities: " + networkCapabilities);
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    Log.d(TAG, "The default network changed link properties: " + linkProperties);
                }

                public void onUnavailable() {
                    super.onUnavailable();
                    Log.d(TAG, "onUnavailable:");
                }
            };

            Log.i(TAG, "WWWWWWWQQQQQQQ");
            connectivityManager.requestNetwork(req, callback);
            wifiSpecializeCallback = callback;
        }
    }

    private void unregistWifiSpecialize() {
        // Releases the pending network request, if any. Calling it with nothing registered does
        // nothing.
        ConnectivityManager connectivityManager = null;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            if (wifiSpecializeCallback != null) {
                connectivityManager.unregisterNetworkCallback(wifiSpecializeCallback);
                wifiSpecializeCallback = null;
            }
        }
    }

    /**
     * Stamps the attempt and marks it as waiting for the user. On API 29 and up, the suggestion
     * and the direct request are both made. Below that, ConnectWifiUtils joins an open network
     * ("[ESS]") with an empty password.
     */
    private void connectWifiAfterQ(DeviceWifiInfo wifiInfo) {
        deviceDiscoveryState = DeviceDiscoveryState.DeviceWaittingForConnection;
        deviceConnectStartTm = System.currentTimeMillis();
        // Runs before the new suggestion is added, so suggestions for other SSIDs are cleared
        // first.
        checkWifiNetworkSuggestionList(wifiInfo);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWifiSuggestion(wifiInfo);
            connectWifiSpecialize(wifiInfo);
        } else {
            ConnectWifiUtils connectWifiUtils = new ConnectWifiUtils(this);
            WifiBean wifiBean = new WifiBean();
            // Below API 28 no BSSID is known, so the network is joined by its SSID alone.
            wifiBean.setBssid(wifiInfo.mac == null ? null : wifiInfo.mac.toString());
            wifiBean.setCapabilities("[ESS]");
            // The signal level and state text are fixed values for the WifiBean, not readings from
            // a scan.
            wifiBean.setLevel(-46);
            wifiBean.setState("未连接");
            wifiBean.setWifiName(wifiInfo.ssid);
            connectWifiUtils.connectWifi(wifiBean, "");
        }
    }

    /**
     * Loads a full-width banner whose height is width / 6.4, placed 20 px above the bottom edge.
     * On a 1080 x 2340 screen, the height is (int) 168.75 = 168 and the position is 2340 - 168 -
     * 20 = 2152.
     */
    private void initAd() {
        adBannerContainer = findViewById(R.id.banner_ad_container);
        adBannerContainer.setVisibility(View.VISIBLE);
        adManager = AdManagerFactory.getAdManager();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        Log.i(TAG, String.format("pixels:%d %d densityDpi:%d %f %f", dm.widthPixels, dm.heightPixels, dm.densityDpi, dm.xdpi, dm.ydpi));
        int height = (int) (getResources().getDisplayMetrics().widthPixels/6.4f);
        int width = getResources().getDisplayMetrics().widthPixels;
        Log.i(TAG, String.format("getResources().getDisplayMetrics():%d %d", width, height));
        adManager.loadBannerAd(this, (FrameLayout) adBannerContainer, width, height, dm.heightPixels - height-20, new IBannerAdCallback() {
            @Override
            public void onAdLoadSuccess(String platform) {
                Log.i(TAG, "banner onAdLoadSuccess:" + platform);
            }

            @Override
            public void onAdLoadError(int code, String platform, String message) {
                Log.e(TAG, "banner onAdLoadError:" + code + " " + message);
            }

            @Override
            public void onAdShown(String platform) {
                Log.i(TAG, "banner onAdShown:" + platform);
            }

            @Override
            public void onAdClicked(String platform) {
                Log.i(TAG, "banner onAdClicked:" + platform);
            }

            @Override
            public void onAdClosed(String platform) {
                Log.i(TAG, "banner onAdClosed:" + platform);
                // A closed banner's views are removed, and the container stays in the layout.
                if (adBannerContainer != null) {
                    adBannerContainer.removeAllViews();
                }
            }

            @Override
            public void onAdAutoRefreshed(String platform) {
                Log.i(TAG, "banner onAdAutoRefreshed:" + platform);
            }

            @Override
            public void onAdAutoRefreshFail(int code, String platform, String message) {
                Log.e(TAG, "banner onAdAutoRefreshFail:" + message);
            }
        });
    }

    /**
     * Loads a splash ad into its own container, creating the ad manager if initAd has not run. The
     * container is cleared and hidden when the ad fails or is dismissed.
     */
    public void loadSplashAd() {
        splashContainer = findViewById(R.id.splash_ad_container);

        if (adManager == null) {
            adManager = AdManagerFactory.getAdManager();
        }

        adManager.loadSplashAd(this, splashContainer, new ISplashAdCallback() {
            @Override
            public void onAdShow(String platform) {
                Log.i(TAG, "splash onAdShow:" + platform);
            }

            @Override
            public void onAdLoad(String platform) {
                Log.i(TAG, "splash onAdLoad:" + platform);
            }

            @Override
            public void onAdError(int code, String platform, String message) {
                Log.e(TAG, "splash onAdError:" + code + " " + message);
                if (splashContainer != null) {
                    splashContainer.removeAllViews();
                    splashContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdDismiss(String platform) {
                Log.i(TAG, "splash onAdDismiss:" + platform);
                if (splashContainer != null) {
                    splashContainer.removeAllViews();
                    splashContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    public void loadInterstitial() {
    }

}
