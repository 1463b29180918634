package com.telverel.bluetooth;

import android.bluetooth.BluetoothAdapter;

public class BLECentral2 {
    /**
     * A receiver found by the Bluetooth scan.
     */
    public static class BleDeviceInfo {
        public String ipAddress;
    }

    /**
     * True when the phone has a Bluetooth adapter and it is on.
     */
    public static boolean isEnableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
