package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * STAND-IN for the FastBle library (no registry serves it): a device found by a scan.
 */
public class BleDevice {
    private final BluetoothDevice device;
    private final String name;

    public BleDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    /** The advertised name, or null. */
    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }
}
