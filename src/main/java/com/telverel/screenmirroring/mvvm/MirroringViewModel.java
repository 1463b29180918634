package com.telverel.screenmirroring.mvvm;

import android.content.Context;

/**
 * TODO [mirroring]
 */
public class MirroringViewModel {
    private ImageCapModel mImageCapModel = null;

    public MirroringViewModel(Context context) {
    }

    public ImageCapModel getImgCapModel() {
        return mImageCapModel;
    }

    public void setImgCapModel(ImageCapModel imageCapModel) {
        mImageCapModel = imageCapModel;
    }

    public void setFragmentId(int fragmentId) {
    }

    public byte getCurrentSplitArea() {
        return 0;
    }

    public boolean isMirroring() {
        return false;
    }

    public void startMirroring(byte split) {
    }

    public void stopMirroring() {
    }
}
