package com.telverel.actionbar;

import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSInterface;
import com.telverel.wpstool.WPSManager;

/**
 * The bar above every screen: the screen's title, a Home button that removes every screen, and
 * a play/stop control for screens that present to the receiver.
 */
public class ActionBar extends ActionBarAbs {
    private final TextView mTitle;
    private final Button mPlayButton;
    private final View mWebBar;

    public ActionBar(final MainActivity activity, View rootView) {
        super(activity, rootView);
        mTitle = (TextView) rootView.findViewById(R.id.action_bar_title);
        mWebBar = rootView.findViewById(R.id.action_bar_web);
        mPlayButton = (Button) rootView.findViewById(R.id.action_bar_play);

        rootView.findViewById(R.id.action_bar_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.removeAllFragments();
            }
        });
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WPSInterface screen = getPresentingScreen();
                if (screen == null)
                    return;
                if (WPSClientAdapter.getInstance(mActivity).getStatus() == WPSManager.STATUS.STATUS_PLAY)
                    screen.stopPlayImage();
                else
                    screen.startPlayImage((byte) 0);
            }
        });
        mPlayButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WPSInterface screen = getPresentingScreen();
                if (screen != null)
                    screen.startLongClickPlayImage();
                return true;
            }
        });
    }

    private WPSInterface getPresentingScreen() {
        Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.detailLayout);
        return fragment instanceof WPSInterface ? (WPSInterface) fragment : null;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * Shows the play/stop control only over a presenting screen, reading Stop while playing.
     */
    public void refreshPlayControl() {
        if (getPresentingScreen() == null) {
            mPlayButton.setVisibility(View.GONE);
            return;
        }
        boolean playing = WPSClientAdapter.getInstance(mActivity).getStatus() == WPSManager.STATUS.STATUS_PLAY;
        mPlayButton.setText(playing ? R.string.STR_IDX_STOP : R.string.STR_IDX_PLAY);
        mPlayButton.setVisibility(View.VISIBLE);
    }

    public void setActionBarVisibility(int visibility) {
        mRootView.setVisibility(visibility);
    }

    public void setWebBarVisibility(int visibility) {
        mWebBar.setVisibility(visibility);
    }
}
