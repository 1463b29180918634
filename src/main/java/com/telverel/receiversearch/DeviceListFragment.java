package com.telverel.receiversearch;

import android.app.DialogFragment;

/**
 * TODO [receiver]
 */
public class DeviceListFragment extends DialogFragment {
    public interface DeviceListListener {
        void updateConnectDevice();
    }

    public void setDeviceListListener(DeviceListListener listener) {
    }
}
