/*
 * Captures the screen through MediaProjection and feeds the frames to an encoder surface for
 * mirroring. onStart asks the user for capture permission, and the result comes back through
 * onActivityResult, which the constructor registers with the activity. startProjection then opens
 * a ScreenCap, whose callback passes output buffers to the listener, and a ScreenShot reader whose
 * frames are redrawn onto the ScreenCap input surface and sometimes sent as thumbnails. On Android
 * 10 and later the projection is made by CaptureScreenService and picked up from MOPGlobal by a
 * polling thread. mProjectionRequest, guarded by this object's monitor, lets onSuspend and
 * onRelease cancel that pending pick-up.
 */
package com.telverel.screenmirroring.mvvm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop2sdk.util.BaseStationProperty;
import com.telverel.mirrorop2sdk.util.BitmapUtil;
import com.telverel.mirrorop2sdk.util.SenderUtil;
import com.telverel.screenmirroring.wps.ScreenCap;
import com.telverel.util.WPSException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.TimeUnit;

/**
 * This class support:
 * 1. Android 10 modify to using ForegroundService to process the MediaProjection
 */
public class MediaPjScreenCap extends ImageCapModel implements MainActivity.ActivityResultListener {
    /**
     * Only activity results with this request code are handled; any other result passed to
     * onActivityResult is ignored.
     */
    private static final int REQUEST_CODE_PLAY = 1119;

    /**
     * Capture size set by getCapResolution and later used by startProjection, so getCapResolution
     * must run before a projection is started.
     */
    private int mCapWidth = 0;
    private int mCapHeight = 0;

    private Activity mActivity = null;

    private MediaProjectionManager mMediaProjectionManager = null;
    private MediaProjection mMediaProjection = null;
    private Intent mMPIntent = null;

    private ImageCapModel.ScreenCapListener mScreenCapListener = null;
    private BaseStationProperty mBaseStationProperty;
    private MediaCodec mEncoder = null;
    private byte mSplit = Byte.MIN_VALUE;

    private SenderUtil mSenderUtil = null;
    private BitmapUtil mBitmapUtil = null;

    private Intent mServiceIntent = null;

    private ScreenShot mScreenShot = null;
    private ScreenCap mScreenCap = null;
    private Surface mCapSurface = null;

    /**
     * True only after startProjection opened both ScreenCap and ScreenShot; it decides whether
     * onStart prompts again and whether teardown has anything to close.
     */
    private boolean mProjectionRunning = false;

    /**
     * Raised by each granted request that waits for the service, and by onSuspend and onRelease.
     * A waiting worker thread opens the capture only while the value is still its own.
     */
    private int mProjectionRequest = 0;

    /**
     * The activity must be a MainActivity, because the constructor casts it to register for
     * activity results.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaPjScreenCap(Activity activity) {
        mActivity = activity;
        mMediaProjectionManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ((MainActivity)activity).registerActivityResult(this);

        mSenderUtil = SenderUtil.getInstance();
        mBitmapUtil = BitmapUtil.getInstance();

        mProjectionRunning = false;
    }

    @Override
    public int onInit(MirroringProperties props) {
        return super.onInit(props);
    }

    /**
     * Chooses a capture size and writes it at index 0 of all four buffers, using absolute puts
     * that leave the buffer positions unchanged.
     */
    @Override
    public void getCapResolution(int width, int height, byte encodersNeeded, boolean bIsPrecisePointer, IntBuffer capW, IntBuffer capH, IntBuffer alignedW, IntBuffer alignedH) {
        // The virtual display size is used only when it fits inside the requested size and no
        // precise pointer is needed; otherwise the requested size is used as is.
        if (!bIsPrecisePointer && mMirroringProps.vdWidth <= width && mMirroringProps.vdHeight <= height) {
            mCapWidth = mMirroringProps.vdWidth;
            mCapHeight = mMirroringProps.vdHeight;
        } else {
            mCapWidth = width;
            mCapHeight = height;
        }

        // Both sides are rounded down to a multiple of 16; for example 1366x768 becomes 1360x768,
        // and 1280x720 stays unchanged.
        if (mCapWidth % 16 != 0)
            mCapWidth = mCapWidth - (mCapWidth % 16);

        if (mCapHeight % 16 != 0)
            mCapHeight = mCapHeight - (mCapHeight % 16);

        capW.put(0, mCapWidth);
        capH.put(0, mCapHeight);
        alignedW.put(0, mCapWidth);
        alignedH.put(0, mCapHeight);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStart(byte splitId, ScreenCapListener screenCapListener) {
        mScreenCapListener = screenCapListener;

        // When a projection is already running, no new permission prompt is shown; only the
        // listener is replaced, and 0 is still returned.
        if (!mProjectionRunning) {
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            mActivity.startActivityForResult(captureIntent, REQUEST_CODE_PLAY);
        }

        return 0;
    }

    @Override
    public synchronized int onSuspend() {
        Log.d("AWSENDER_VM", "MediaPjScreenCap:: onSuspend mirroring");
        // The count is raised even when nothing is running, so a worker thread still waiting for
        // the service will not open capture after this suspend.
        mProjectionRequest++;

        // Suspend closes only the capture pieces; the projection, service and encoder stay as they
        // are, unlike onRelease.
        if (mProjectionRunning) {
            if (null != mScreenCap) {
                mScreenCap.closeVdCap();
            }

            mScreenCap = null;

            if (null != mScreenShot)
                mScreenShot.closeScreenShot();
            mScreenShot = null;

            MOPGlobal.renewScreenCapFlag = false;

            mProjectionRunning = false;
        }

        Log.d("AWSENDER_VM", "MediaPjScreenCap:: onSuspend mirroring done");
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public synchronized void onRelease() {
        super.onRelease();
        // Raising the count cancels a pending worker, just as in onSuspend.
        mProjectionRequest++;

        if (mProjectionRunning) {
            if (null != mScreenCap) {
                mScreenCap.closeVdCap();
            }

            mScreenCap = null;

            if (null != mScreenShot)
                mScreenShot.closeScreenShot();
            mScreenShot = null;

            MOPGlobal.renewScreenCapFlag = false;
        }

        mProjectionRunning = false;

        // Stopping the service runs its onDestroy, which stops and clears the projection it
        // published in MOPGlobal.
        if (mServiceIntent != null)
            mActivity.stopService(mServiceIntent);

        mServiceIntent = null;

        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        mMediaProjection = null;

        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
        }

        mEncoder = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A denied or cancelled request is reported to the listener with the raw result code, and
        // nothing is started.
        if (requestCode == REQUEST_CODE_PLAY) {
            if (resultCode != Activity.RESULT_OK) {
                mScreenCapListener.onStartError(resultCode);
                return;
            }

            mMPIntent = data;
            // From Android 10 on, the projection must come from a foreground service, so the
            // permission result is handed to CaptureScreenService instead of being used here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The old global projection is cleared first, because the poll below stops at the
                // first non-null value and would otherwise take the stale one.
                if(MOPGlobal.mMediaProjection != null){
                    MOPGlobal.mMediaProjection.stop();
                    MOPGlobal.mMediaProjection       = null;
                }

                mServiceIntent = new Intent(mActivity, CaptureScreenService.class);
                mServiceIntent.putExtra("code", resultCode);
                mServiceIntent.putExtra("data", mMPIntent);

                mActivity.startForegroundService(mServiceIntent);

                // wait for the service to publish the projection
                final int request = ++mProjectionRequest;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int nCount = 0;
                        // Waits up to 25 polls of 200 ms, about 5 seconds, and then goes on even
                        // if nothing was published, which startProjection handles as a failure.
                        while(MOPGlobal.mMediaProjection == null && nCount < 25){
                            try {
                                TimeUnit.MILLISECONDS.sleep(200);
                                nCount++;
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        // Holding the monitor makes the token check and startProjection one step,
                        // so onSuspend or onRelease cannot run between them.
                        synchronized (MediaPjScreenCap.this) {
                            if (request == mProjectionRequest)
                                startProjection(MOPGlobal.mMediaProjection);
                        }
                    }
                }).start();

            } else {
                // Before Android 10 the projection is made directly here, and this object's
                // earlier projection is stopped first so only one remains.
                if (mMediaProjection != null)
                    mMediaProjection.stop();
                mMediaProjection = null;

                MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mMPIntent);
                startProjection(mediaProjection);
            }
        }
    }

    /**
     * Runs under this object's monitor, both from the synchronized onActivityResult and from the
     * worker's synchronized block; a null projection only shows a toast and leaves capture closed.
     */
    private void startProjection(MediaProjection mediaProjection) {
        mMediaProjection = mediaProjection;
        if (mMediaProjection == null) {
            // The worker thread has no Looper, so the toast is shown from the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "Failed to start media projection.", Toast.LENGTH_LONG).show();
                }
            });
            Log.e("AWSENDER_VM", "MediaPjScreenCap:: onActivityResult: media projection is null");
            return;
        }

        if (null == mBaseStationProperty)
            mBaseStationProperty = ((MainActivity)mActivity).getBaseStationProperty();

        try{
            mScreenCap = new ScreenCap();
            // ScreenCap is opened with the 16-aligned capture size and the configured bit rate,
            // and its callback hands each non-empty output buffer on.
            mScreenCap.openVdCap(mCapWidth, mCapHeight, mMirroringProps.vdBitRate,
                    new ScreenCap.EncoderCallback() {
                        @Override
                        public void onOutputBufferAvailable(ByteBuffer pFB, int dataLen) {
                            // Empty outputs are skipped; the buffer is rewound so the listener
                            // reads it from the start.
                            if (dataLen > 0) {
                                ((Buffer) pFB).rewind();
                                // fill image  frame structure
                                ImageBlock imageBlock = new ImageBlock();
                                imageBlock.pFB = pFB;
                                try {
                                    mScreenCapListener.onScreenChanged(imageBlock, null);
                                } catch (WPSException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            // Frames from the screenshot reader are drawn onto this surface; it is how captured
            // pixels reach ScreenCap.
            mCapSurface = mScreenCap.getCapSurface();

            mScreenShot = new ScreenShot();
            mScreenShot.openScreenShot(mActivity, mCapWidth, mCapHeight, 1, mMediaProjection, new ScreenShot.ImageReaderListener() {
                // Per-listener state used to throttle thumbnails across frames.
                private long lastUpdateTime = 0;
                private long currentTime = 0;
                private int  interval = 0;
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onImageAvailable(ImageReader r, int w, int h) {
                    Image image = null;
                    Bitmap bitmap
                            = null;
                    try {
                        currentTime = System.currentTimeMillis();
                        interval    = mSenderUtil.getThumbnailInterval();

                        image = r.acquireLatestImage();
                        if (image != null) {
                            Image.Plane[] planes = image.getPlanes();
                            Image.Plane plane = planes[0];
                            ByteBuffer buffer = plane.getBuffer();
                            int pixelStride = plane.getPixelStride();
                            int rowStride = plane.getRowStride();
                            // Rows may be longer than the image. For example, w=1360 with
                            // pixelStride 4 and rowStride 5504 gives 64 bytes of padding, so the
                            // bitmap is made 1376 pixels wide to match the buffer layout for
                            // copyPixelsFromBuffer.
                            int rowPadding = rowStride - pixelStride * w;
                            bitmap
                                    = Bitmap.createBitmap(w + rowPadding / pixelStride, h, Bitmap.Config.ARGB_8888);
                            bitmap.copyPixelsFromBuffer(buffer);

                            // preview
                            if (null != mCapSurface) {
                                Canvas previewCanvas = mCapSurface.lockCanvas(new Rect(0, 0, mCapWidth, mCapHeight));
                                // The canvas is cleared to black before the bitmap is drawn at the
                                // origin, so no part of the rectangle keeps an older frame.
                                previewCanvas.drawColor(Color.BLACK);

                                Paint paint = new Paint();
                                paint.setFilterBitmap(true);

                                previewCanvas.drawBitmap(bitmap, 0,0, paint);
                                mCapSurface.unlockCanvasAndPost(previewCanvas);
                            }

                            // Thumbnails are sent at most once per interval in milliseconds, and
                            // never when the interval is 0 or less; for example, with an interval
                            // of 1000 a frame 400 ms after the last update is skipped. The
                            // timestamp moves on even when thumbnails are off.
                            if (interval > 0 && currentTime - lastUpdateTime > interval) {
                                if (mSenderUtil.isThumbnailOn()) {
                                    // A width or height of 0 or less falls back to 320 or 180.
                                    int thumbnailWidth = mSenderUtil.getThumbnailWidth() > 0 ? mSenderUtil.getThumbnailWidth() : 320;
                                    int thumbnailHeight
                                            = mSenderUtil.getThumbnailHeight() > 0 ? mSenderUtil.getThumbnailHeight() : 180;
                                    byte[] thumbnail = mBitmapUtil.transformBitmap(bitmap, thumbnailWidth, thumbnailHeight);
                                    mSenderUtil.sendImageThumbnail(thumbnail);
                                }

                                lastUpdateTime = currentTime;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The bitmap and image are released on every path, including errors, so
                        // the reader's limited image buffers are free for the next
                        // acquireLatestImage.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        if (image != null) {
                            image.close();
                        }
                    }
                }
            });

            // Set only after both capture pieces opened without an exception.
            mProjectionRunning = true;
        } catch (Exception e) {
            // Any failure while opening closes whatever was already opened and leaves the model
            // not running, so a later onStart prompts again.
            Log.e("AWSENDER_VM", "MediaPjScreenCap:: Exception: ", e);

            mProjectionRunning = false;

            if (null != mScreenCap) {
                mScreenCap.closeVdCap();
            }

            mScreenCap = null;

            if (null != mScreenShot)
                mScreenShot.closeScreenShot();
            mScreenShot = null;

            MOPGlobal.renewScreenCapFlag = false;
        }
    }

    @Override
    public int getPixelFormat() {
        return 2;
    }

    @Override
    public int getCodecFormat() {
        return 7;
    }

    @Override
    public boolean selfHandleOrientation() {
        return true;
    }

    @Override
    public int getBitPerPixel(){
        return 32; // lock canvas RGB32
    }
}
