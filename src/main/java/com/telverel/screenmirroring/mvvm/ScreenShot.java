package com.telverel.screenmirroring.mvvm;

import android.app.Activity;
import android.media.ImageReader;
import android.media.projection.MediaProjection;

/**
 * TODO [mirroring]
 */
public class ScreenShot {
    public interface ImageReaderListener {
        void onImageAvailable(ImageReader reader, int width, int height);
    }

    public void openScreenShot(Activity activity, int width, int height, int maxImages, MediaProjection projection, ImageReaderListener listener) {
    }

    public void closeScreenShot() {
    }
}
