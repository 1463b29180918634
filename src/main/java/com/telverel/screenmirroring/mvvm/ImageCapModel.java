/*
 * Declares the capture side of a mirroring session. MirroringViewModel calls onInit with the
 * session properties, then getCapResolution, then onStart. A subclass reports frames and start
 * failures through ScreenCapListener, and answers the format queries.
 */
package com.telverel.screenmirroring.mvvm;

import android.graphics.Rect;

import com.telverel.util.WPSException;

import java.nio.IntBuffer;

/**
 * A source of screen frames for MirroringViewModel.
 */
public abstract class ImageCapModel {
    /**
     * Set by onInit; it stays null until onInit has run.
     */
    protected MirroringProperties mMirroringProps;

    public interface ScreenCapListener {
        /**
         * A WPSException thrown here carries the negative send code returned by SenderUtil.
         */
        void onScreenChanged(ImageBlock imageBlock, Rect rect) throws WPSException;
        void onStartError(int errorCode);
    }

    public int onInit(MirroringProperties props) {
        mMirroringProps = props;
        return 0;
    }

    public void onRelease() {
    }

    public abstract void getCapResolution(int width, int height, byte encodersNeeded, boolean bIsPrecisePointer,
                                          IntBuffer capW, IntBuffer capH, IntBuffer alignedW, IntBuffer alignedH);
    public abstract int onStart(byte splitId, ScreenCapListener screenCapListener);
    public abstract int onSuspend();
    public abstract int getPixelFormat();
    public abstract int getCodecFormat();
    public abstract boolean selfHandleOrientation();
    public abstract int getBitPerPixel();
}
