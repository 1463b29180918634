package com.telverel.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plain service: the Bluetooth scan itself lies outside this program.
 */
public class BLEScanService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
