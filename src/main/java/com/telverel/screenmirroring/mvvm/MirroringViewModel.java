package com.telverel.screenmirroring.mvvm;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop2sdk.util.SenderUtil;
import com.telverel.util.WPSException;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;

import java.nio.IntBuffer;

/**
 * Runs one screen mirroring session: a capture model gives the frames, SenderUtil sends them to
 * the receiver, and WPSClientAdapter's status follows the session (PLAY while it runs).
 */
public class MirroringViewModel {
    private static final int BIT_RATE = 4 * 1024 * 1024;

    private Context mContext = null;
    private ImageCapModel mImageCapModel = null;
    private byte mSplitArea = 0;
    private volatile boolean mMirroring = false;

    public MirroringViewModel(Context context) {
        mContext = context;
    }

    public ImageCapModel getImgCapModel() {
        return mImageCapModel;
    }

    public void setImgCapModel(ImageCapModel imageCapModel) {
        mImageCapModel = imageCapModel;
    }

    /**
     * Only the screen mirroring screen runs this view model, so nothing depends on the id.
     */
    public void setFragmentId(int fragmentId) {
    }

    public byte getCurrentSplitArea() {
        return mSplitArea;
    }

    public boolean isMirroring() {
        return mMirroring;
    }

    public void startMirroring(byte split) {
        Log.i("AWSENDER", "MirroringViewModel::startMirroring split = " + split);
        mSplitArea = split;

        // The capture model records the whole display.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        MirroringProperties props = new MirroringProperties();
        props.vdWidth = metrics.widthPixels;
        props.vdHeight = metrics.heightPixels;
        props.vdBitRate = BIT_RATE;
        mImageCapModel.onInit(props);

        IntBuffer capW = IntBuffer.allocate(1);
        IntBuffer capH = IntBuffer.allocate(1);
        IntBuffer alignedW = IntBuffer.allocate(1);
        IntBuffer alignedH = IntBuffer.allocate(1);
        mImageCapModel.getCapResolution(props.vdWidth, props.vdHeight, (byte) 1, false, capW, capH, alignedW, alignedH);

        SenderUtil.getInstance().startVideo(capW.get(0), capH.get(0), mImageCapModel.getPixelFormat(), mImageCapModel.getCodecFormat());
        mMirroring = true;
        WPSClientAdapter.getInstance(mContext).setStatus(WPSManager.STATUS.STATUS_PLAY);

        // The capture may start later (after the user's consent); a refused start stops again.
        mImageCapModel.onStart(split, new ImageCapModel.ScreenCapListener() {
            @Override
            public void onScreenChanged(ImageBlock imageBlock, Rect rect) throws WPSException {
                int ret = SenderUtil.getInstance().sendVideoFrame(imageBlock.pFB);
                if (ret < 0)
                    throw new WPSException(ret);
            }

            @Override
            public void onStartError(int errorCode) {
                Log.e("AWSENDER", "MirroringViewModel::onStartError " + errorCode);
                stopMirroring();
            }
        });
    }

    public void stopMirroring() {
        Log.i("AWSENDER", "MirroringViewModel::stopMirroring");
        mImageCapModel.onSuspend();
        SenderUtil.getInstance().stopVideo();
        mMirroring = false;
        WPSClientAdapter.getInstance(mContext).setStatus(WPSManager.STATUS.STATUS_STOP);

        // A refused start or the receiver's stop request ends the session too: the play/stop
        // control follows the status on whatever screen is shown.
        if (mContext instanceof MainActivity)
            ((MainActivity) mContext).refreshUI(((MainActivity) mContext).getCurrentFragmentID());
    }
}
