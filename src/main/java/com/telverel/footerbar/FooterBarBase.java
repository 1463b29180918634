package com.telverel.footerbar;

import android.app.Activity;
import android.view.View;

/**
 * Base of the shortcut bar below the screens, over the bar's root view.
 */
public abstract class FooterBarBase {
    protected final Activity mActivity;
    protected final View mRootView;

    protected FooterBarBase(Activity activity, View rootView) {
        mActivity = activity;
        mRootView = rootView;
    }
}
