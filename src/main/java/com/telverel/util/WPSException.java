package com.telverel.util;

/**
 * A failure reported by the receiver link, with its error code.
 */
public class WPSException extends Exception {
    private final int mErrorCode;

    public WPSException(int errorCode) {
        super("WPS error " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
