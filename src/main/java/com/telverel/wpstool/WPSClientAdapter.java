/*
 * Keeps one process-wide link to a receiver. It registers itself with the SenderUtil singleton for
 * receiver requests, holds the status and the receiver's host name, and fans each event out to the
 * registered WPSListeners. A successful login moves the status from DISCONNECTED to STOP. Callers
 * such as MirroringViewModel set PLAY and STOP through setStatus. Logout, or a close by the
 * receiver, returns it to DISCONNECTED.
 */
package com.telverel.wpstool;

import android.content.Context;
import android.util.Log;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop2sdk.util.BaseStationProperty;
import com.telverel.mirrorop2sdk.util.SenderUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The link to one receiver through the sender SDK: its status, and the events that the
 * registered WPSListeners get.
 */
public class WPSClientAdapter implements SenderUtil.ReceiverListener {
    /**
     * Created on the first getInstance call, under the class lock.
     */
    private static WPSClientAdapter sWPSClientAdapter = null;

    public String deviceHostname = "";
    public SenderAdapter mSenderAdapter;

    private volatile WPSManager.STATUS mStatus = WPSManager.STATUS.STATUS_DISCONNECTED;
    /**
     * Each loop iterates a snapshot, so a listener may add or remove listeners during an event
     * without breaking the loop.
     */
    private final List<WPSListener> mListeners = new CopyOnWriteArrayList<WPSListener>();

    private WPSClientAdapter() {
        mSenderAdapter = new SenderAdapter(SenderUtil.getInstance());
        // From here on, the SDK's start, stop and close requests reach this instance.
        mSenderAdapter.mSenderUtil.setReceiverListener(this);
    }

    public static synchronized WPSClientAdapter getInstance(Context context) {
        if (sWPSClientAdapter == null)
            sWPSClientAdapter = new WPSClientAdapter();
        return sWPSClientAdapter;
    }

    public WPSManager.STATUS getStatus() {
        return mStatus;
    }

    public void setStatus(WPSManager.STATUS status) {
        mStatus = status;
    }

    public void addWPSListener(WPSListener listener) {
        // A listener already registered is not added again, so it gets each event once.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeWPSListener(WPSListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Logs in to the receiver at address. Returns the SDK's code: 0 or more on success.
     */
    public int connect(String address, String userName) {
        int code = mSenderAdapter.mSenderUtil.login(address, userName);
        Log.i("AWSENDER", "WPSClientAdapter::connect " + address + " code = " + code);
        // Only a non-negative code reads the host name and sets STOP, meaning logged in but not
        // presenting. Listeners get the new status and the raw code in both cases.
        if (code >= 0) {
            deviceHostname = mSenderAdapter.mSenderUtil.getReceiverName();
            mStatus = WPSManager.STATUS.STATUS_STOP;
        } else {
            mStatus = WPSManager.STATUS.STATUS_DISCONNECTED;
        }
        for (WPSListener listener : mListeners)
            listener.onLoginDone(userName, mStatus, code);
        return code;
    }

    public void disconnect() {
        // Stops mirroring first, which also sends onStopPlayImageDone, then logs out.
        StopPlayImage();
        mSenderAdapter.mSenderUtil.logout();
        mStatus = WPSManager.STATUS.STATUS_DISCONNECTED;
        deviceHostname = "";
        for (WPSListener listener : mListeners)
            listener.onLogOutDone();
    }

    public BaseStationProperty getBaseStationCapability() {
        return mSenderAdapter.mSenderUtil.getBaseStationProperty();
    }

    /**
     * Stops a running screen mirroring.
     */
    public void StopPlayImage() {
        MainActivity activity = MainActivity.getActivity();
        // Stops only when the main activity exists and is mirroring; onStopPlayImageDone is sent
        // in every case.
        if (activity != null && activity.inScreenMirroring())
            activity.getScreenMirroringVM().stopMirroring();
        for (WPSListener listener : mListeners)
            listener.onStopPlayImageDone(true, null);
    }

    @Override
    public void onRequestStartPlay(byte mode) {
        for (WPSListener listener : mListeners)
            listener.onStartPlayImage(mode);
    }

    @Override
    public void onRequestStopPlay() {
        // A stop request gives listeners two events in turn: onStopPlayImageDone from
        // StopPlayImage, then onStopPlayImage.
        StopPlayImage();
        for (WPSListener listener : mListeners)
            listener.onStopPlayImage();
    }

    @Override
    public void onClose() {
        // Clears the status and host name as disconnect does, but without a logout call.
        StopPlayImage();
        mStatus = WPSManager.STATUS.STATUS_DISCONNECTED;
        deviceHostname = "";
        for (WPSListener listener : mListeners)
            listener.onConnectClose();
    }
}
