package com.telverel.wpstool;

/**
 * Connection states of the link to the receiver.
 */
public class WPSManager {
    public enum STATUS { STATUS_DISCONNECTED, STATUS_STOP, STATUS_PLAY }
}
