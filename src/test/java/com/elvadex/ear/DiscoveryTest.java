/*
 * Robolectric tests that drive MainActivity through permission prompts, Wi-Fi and Bluetooth
 * checks, a Bluetooth LE scan and the Wi-Fi join that follows a found device. Every test builds
 * the activity into the shared main controller, which tearDown destroys. Time moves forward only
 * through idle on the paused main looper, which lets posted scans and dialog work run. findDevice
 * and report fake one scan result from a shadow device, so the tests check what the app asks the
 * system to do.
 */
package com.elvadex.ear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.elvadex.ear.view.ConnectDialog;
import com.elvadex.ear.view.WifiSuggestionDlg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Discovery and Wi-Fi join, with no device answering. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // If a test never built the activity, main stays null and this line throws
        // NullPointerException.
        main.pause().stop().destroy();
    }

    private void idle(int ms) {
        // Runs the main-looper tasks that fall due within the next ms milliseconds of virtual
        // time; the test thread does not sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void grantAndEnableBluetooth() throws Exception {
        // Grants every permission the manifest requests, read back from the package info, so all
        // permission checks pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private ScanCallback scan() {
        Set<ScanCallback> callbacks = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
        // Requires exactly one active LE scan; none, or two at once, fails the test.
        assertEquals(1, callbacks.size());
        return callbacks.iterator().next();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void missingPermissionsAreAskedForAndCounted() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissionRequest), message(dialog));
        // Tapping the positive button makes the activity request permissions. The permissionCheck
        // counters for fine location and Bluetooth scan are each expected to go from 0 to 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(shadowOf(main.get()).getLastRequestedPermission().requestedPermissions.length > 0);
        assertEquals(1, app.getSharedPreferences("permissionCheck", Context.MODE_PRIVATE).getInt("fineLocation", 0));
        assertEquals(1, app.getSharedPreferences("permissionCheck", Context.MODE_PRIVATE).getInt("bluetoothScan", 0));
    }

    @Test
    public void afterTwoRequestsTheAppSettingsAreOffered() {
        // Seeding the fine-location counter at 2 stands for two earlier requests; the activity is
        // then expected to show the location message instead of asking again.
        app.getSharedPreferences("permissionCheck", Context.MODE_PRIVATE).edit().putInt("fineLocation", 2).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.gpsLocationMsg), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void wifiOffShowsTheWifiDialog() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With Wi-Fi turned off before launch, the Wi-Fi message dialog is expected first.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.gpsWifiMsg), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** With everything allowed, the first scan finds earpick-1234 at AA:BB:CC:DD:EE:10; returns that scan. */
    private ScanCallback findDevice() throws Exception {
        grantAndEnableBluetooth();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // One second of looper time lets the activity start its scan before a result is reported.
        idle(1000);
        return report(scan());
    }

    private ScanCallback report(ScanCallback scan) {
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:10");
        shadowOf(found).setName("earpick-1234");
        // Delivers one match with RSSI -40 and no scan record, through the same callback the
        // platform would use.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(found, null, -40, 0));
        idle(10);
        return scan;
    }

    @Test
    public void aFoundDeviceIsOfferedAndJoined() throws Exception {
        findDevice();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof WifiSuggestionDlg);
        // The offer is expected to name the device found over Bluetooth.
        assertTrue(((TextView) offer.findViewById(R.id.tv_message)).getText().toString().contains("earpick-1234"));

        offer.findViewById(R.id.btn_yes).performClick();
        idle(200);
        assertFalse(offer.isShowing());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<WifiNetworkSuggestion> suggestions = wifi.getNetworkSuggestions();
        assertEquals(1, suggestions.size());
        assertEquals("earpick-1234", suggestions.get(0).getSsid());
        // The suggested BSSID is the Bluetooth address with its last byte one lower: 0x10 becomes
        // 0x0F.
        assertEquals(MacAddress.fromString("AA:BB:CC:DD:EE:0F"), suggestions.get(0).getBssid());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Joining is expected to leave two network callbacks registered.
        assertEquals(2, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void belowApi28AFoundDeviceIsJoinedByItsName() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 27 so the activity takes its pre-28 join path. The finally block
        // restores it even when a step inside fails, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            findDevice();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
            idle(200);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        List<WifiConfiguration> joined = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
        assertEquals(1, joined.size());
        // WifiConfiguration stores the SSID wrapped in double quotes, so the name is expected with
        // its quotes.
        assertEquals("\"earpick-1234\"", joined.get(0).SSID);
    }

    @Test
    public void belowApi31BluetoothOffAsksToTurnItOn() {
        int sdk = Build.VERSION.SDK_INT;
        // At API 30 the Bluetooth scan permission does not exist, so only location and network
        // permissions are granted, and Bluetooth is left off.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
            main = Robolectric.buildActivity(MainActivity.class).setup();
            idle(1000);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The activity is expected to start the system request to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void aLanguageChangeHandsTheScanToTheRebuiltScreen() throws Exception {
        grantAndEnableBluetooth();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        MainActivity before = main.get();
        // Calling languageChanged directly, then cycling pause and resume, leaves the controller
        // holding a new activity instance.
        before.languageChanged();
        main.pause().resume();
        idle(1000);
        assertTrue(main.get() != before);
        // Exactly one scan must still be running after the rebuild. Its result must open the
        // dialog on the new activity, not on the one it replaced.
        report(scan());
        // The dialog's context wraps the activity, so its base context is the one compared.
        assertSame(main.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void noStartsANewScan() throws Exception {
        ScanCallback first = findDevice();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        // After 1200 ms of looper time a scan is expected to be running again, with a callback
        // other than the first.
        idle(1200);
        assertTrue(scan() != first);
    }

    @Test
    public void switchIconAsksToJoinAndWifiClosesTheDialog() throws Exception {
        grantAndEnableBluetooth();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Tapping the home icon is expected to open a ConnectDialog.
        main.get().findViewById(R.id.iv_home).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConnectDialog);
        assertTrue(dialog.isShowing());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Iterates over a copy, so the loop is unaffected if a callback unregisters itself.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            // Reporting an available network to every registered callback is expected to dismiss
            // the dialog.
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        idle(10);
        assertFalse(dialog.isShowing());
    }
}
