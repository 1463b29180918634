/*
 * Mirrors a MediaProjection's screen into an RGBA ImageReader and hands each new image to a
 * listener. openScreenShot starts a private HandlerThread, whose handler carries the reader,
 * projection and virtual display callbacks. It then builds the reader, registers the projection
 * callback and creates the display. closeScreenShot releases the display, projection callback,
 * reader and thread.
 */
package com.telverel.screenmirroring.mvvm;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * Screen images of a MediaProjection: a virtual display mirrors the screen into an RGBA
 * ImageReader, and every new image is reported to the listener on this class's own thread.
 */
public class ScreenShot {
    public interface ImageReaderListener {
        void onImageAvailable(ImageReader reader, int width, int height);
    }

    private ImageReader mImageReader = null;
    private VirtualDisplay mVirtualDisplay = null;
    private MediaProjection mProjection = null;
    private HandlerThread mThread = null;

    // From Android 14 a projection needs a registered callback before createVirtualDisplay.
    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            Log.i("AWSENDER", "ScreenShot::projection stopped");
        }
    };

    public void openScreenShot(Activity activity, final int width, final int height, int maxImages, MediaProjection projection, final ImageReaderListener listener) {
        mThread = new HandlerThread("ScreenShot");
        mThread.start();
        Handler handler = new Handler(mThread.getLooper());

        // maxImages is how many images the reader lets the listener hold acquired at one time.
        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, maxImages);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // width and height are the values passed to open, not values read from the image.
                listener.onImageAvailable(reader, width, height);
            }
        }, handler);

        mProjection = projection;
        mProjection.registerCallback(mProjectionCallback, handler);
        // The display takes the activity's density. VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR makes it show
        // the default display's content, drawn onto the reader's surface.
        mVirtualDisplay = mProjection.createVirtualDisplay("ScreenShot", width, height,
                activity.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, handler);
    }

    public void closeScreenShot() {
        // Each field is null-checked and then cleared, so close may run before open or twice. The
        // display is released before the reader is closed, so nothing draws into a surface that is
        // gone.
        if (mVirtualDisplay != null)
            mVirtualDisplay.release();
        mVirtualDisplay = null;

        if (mProjection != null)
            mProjection.unregisterCallback(mProjectionCallback);
        mProjection = null;

        if (mImageReader != null)
            mImageReader.close();
        mImageReader = null;

        // quitSafely lets callbacks already queued run before the thread ends.
        if (mThread != null)
            mThread.quitSafely();
        mThread = null;
    }
}
