/*
 * Scans for real through BluetoothLeScanner but has no scan rule, so the ten-second timeout is
 * fixed and every device found is reported, whereas FastBle lets initScanRule change the timeout
 * and filter by device name or MAC.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the FastBle library (no registry serves it): the members the app calls. scan()
 * runs a real LE scan through BluetoothLeScanner and ends after SCAN_TIMEOUT_MS or on
 * cancelScan().
 */
public class BleManager {
    private static final String TAG = "BleManager";
    public static final long SCAN_TIMEOUT_MS = 10000;
    private static final BleManager instance = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Application context;
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private boolean log;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final List<BleDevice> results = new ArrayList<>();
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application app) {
        context = app;
    }

    public Context getContext() {
        return context;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /** Connection settings: this stand-in makes no connections, so they change nothing. */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(final BleScanCallback callback) {
        if (scanState == BleScanState.STATE_SCANNING) {
            callback.onScanStarted(false);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        results.clear();
        bleScanCallback = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                BleDevice device = new BleDevice(result.getDevice(), name != null ? name : result.getDevice().getName());
                if (log) {
                    Log.i(TAG, "found " + device.getName() + " " + device.getMac());
                }
                callback.onLeScan(device);
                for (BleDevice known : results) {
                    if (known.getMac().equals(device.getMac())) {
                        return;
                    }
                }
                results.add(device);
                callback.onScanning(device);
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "scan failed: " + errorCode);
                cancelScan();
            }
        };
        try {
            scanner.startScan(scanCallback);
        } catch (SecurityException e) {
            Log.e(TAG, "scan not allowed", e);
            callback.onScanStarted(false);
            return;
        }
        scanState = BleScanState.STATE_SCANNING;
        handler.postDelayed(timeout, SCAN_TIMEOUT_MS);
        callback.onScanStarted(true);
    }

    /** Stops the running scan; its callback hears onScanFinished with what was found. */
    public void cancelScan() {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        handler.removeCallbacks(timeout);
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException e) {
            Log.e(TAG, "stop scan not allowed", e);
        }
        scanState = BleScanState.STATE_IDLE;
        bleScanCallback.onScanFinished(new ArrayList<>(results));
    }
}
