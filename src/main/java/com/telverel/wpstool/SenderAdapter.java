package com.telverel.wpstool;

import com.telverel.mirrorop2sdk.util.SenderUtil;

/**
 * The app's side of the sender SDK.
 */
public class SenderAdapter {
    public SenderUtil mSenderUtil;

    public SenderAdapter(SenderUtil senderUtil) {
        mSenderUtil = senderUtil;
    }

    public boolean isInConferenceControl() {
        return mSenderUtil.isInConferenceControl();
    }
}
