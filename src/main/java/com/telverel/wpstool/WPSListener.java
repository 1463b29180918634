/*
 * Callbacks for the receiver link. WPSClientAdapter calls them in registration order; for example,
 * onLoginDone follows every connect attempt with the new status and the SDK code.
 */
package com.telverel.wpstool;

/**
 * Events of the link to the receiver, delivered by WPSClientAdapter.
 */
public interface WPSListener {
    void onStartPlayImage(byte mode);
    void onStopPlayImage();
    void onStartPlayImageDone(boolean ret, Exception e, int mode);
    void onStopPlayImageDone(boolean ret, Exception e);
    void onSendIBError();
    void onResolutionChanged(int width, int height);
    void onRequestFullFrame();
    void onConnectClose();
    void onLoginDone(String username, WPSManager.STATUS bResults, int wpsCode);
    void onLogOutDone();
}
