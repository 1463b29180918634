package com.telverel.mirrorop.presenter;

/**
 * Text sizes that depend on the kind of device.
 */
public class TypeSetting {
    private final PresenterManager mPresenterManager;

    public TypeSetting(PresenterManager presenterManager) {
        mPresenterManager = presenterManager;
    }

    /**
     * The file-list text size in sp: larger on a pad than on a phone.
     */
    public float getFileTextSize() {
        return mPresenterManager.getScreenLayoutSize() == PresenterManager.DEVICE_PAD_VERSION ? 22f : 16f;
    }
}
