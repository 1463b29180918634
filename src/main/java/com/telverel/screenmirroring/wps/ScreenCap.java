package com.telverel.screenmirroring.wps;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * TODO [mirroring]
 */
public class ScreenCap {
    public interface EncoderCallback {
        void onOutputBufferAvailable(ByteBuffer pFB, int length);
    }

    public void openVdCap(int width, int height, int bitRate, EncoderCallback callback) throws Exception {
    }

    public Surface getCapSurface() {
        return null;
    }

    public void closeVdCap() {
    }
}
