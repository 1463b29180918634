package com.telverel.wpstool;

/**
 * A screen that can present to the receiver; the action bar's play/stop control drives it.
 */
public interface WPSInterface {
    void startPlayImage(byte index);
    void startLongClickPlayImage();
    void stopPlayImage();
    void setAutoPlay();
    void setDontStopPlayImageBeforeOnDestroyView();
}
