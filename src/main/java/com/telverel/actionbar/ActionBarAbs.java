package com.telverel.actionbar;

import android.app.Activity;
import android.view.View;

/**
 * Base of the app's own action bar, over the bar's root view.
 */
public abstract class ActionBarAbs {
    protected final Activity mActivity;
    protected final View mRootView;

    protected ActionBarAbs(Activity activity, View rootView) {
        mActivity = activity;
        mRootView = rootView;
    }
}
