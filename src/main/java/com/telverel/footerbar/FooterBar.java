package com.telverel.footerbar;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;

/**
 * The shortcut bar: the configured functions' small buttons, acting like Home's.
 */
public class FooterBar extends FooterBarBase {
    public FooterBar(MainActivity activity, View rootView) {
        super(activity, rootView);
        LinearLayout buttons = (LinearLayout) rootView.findViewById(R.id.footer_bar_buttons);
        int size = activity.getPresenterManager().convertDpToPixel(56);
        for (ImageView button : activity.getPresenterManager().getFunctionImageViewList(false))
            buttons.addView(button, new LinearLayout.LayoutParams(size, size));
    }

    public void setFooterBarVisiblity(int visibility) {
        mRootView.setVisibility(visibility);
    }
}
