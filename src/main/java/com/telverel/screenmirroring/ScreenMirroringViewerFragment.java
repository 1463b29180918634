/*
 * Connects the screen-mirroring screen to the activity's shared mirroring view model and capture
 * model, and answers the WPS play and stop callbacks. When the activity is created, the fragment
 * installs its capture model unless a MediaPjScreenCap is already set. It starts mirroring at once
 * if a WPS session or mirroring is already active and the activity is not yet in screen mirroring.
 * Both play callbacks return early on a disconnected client. They refuse to start, with a warning
 * dialog, when the base station cannot decode H.264. Stopping runs on its own thread, and every
 * start or stop ends with a UI refresh for this fragment.
 */
package com.telverel.screenmirroring;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.screenmirroring.mvvm.ImageCapModel;
import com.telverel.screenmirroring.mvvm.MediaPjScreenCap;
import com.telverel.screenmirroring.mvvm.MirroringViewModel;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSInterface;
import com.telverel.wpstool.WPSManager;
import com.extron.sharelink.R;

public class ScreenMirroringViewerFragment extends Fragment implements WPSInterface {
    private MirroringViewModel mMirroringViewModel = null;
    private ImageCapModel mImageCapModel = null;

    private WPSClientAdapter mWpsClient = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i("AWSENDER", "ScreenMirroringViewerFragment::onActivityCreated");

        // The WPS client, view model and capture model are taken from the activity here, so every
        // callback below needs onActivityCreated to have run first.
        mWpsClient = WPSClientAdapter.getInstance(getActivity());
        mMirroringViewModel = ((MainActivity)getActivity()).getScreenMirroringVM();
        mImageCapModel = ((MainActivity)getActivity()).getScreenCapModel();

        // Start when the WPS status is neither DISCONNECTED nor STOP, or when the view model
        // already reports mirroring; for example status STOP with isMirroring true still gives
        // true.
        boolean bStart = (mWpsClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED
                && mWpsClient.getStatus() != WPSManager.STATUS.STATUS_STOP)
                || (mMirroringViewModel != null && mMirroringViewModel.isMirroring());
        // Even then, the start is cancelled if the activity is already in screen mirroring, so a
        // running session is not started twice.
        bStart &= !((MainActivity)getActivity()).inScreenMirroring();

        // While the activity is removing all its fragments, nothing is installed or started.
        if (!((MainActivity)getActivity()).isRemoveAllFragments()) {
            if (mMirroringViewModel.getImgCapModel() instanceof MediaPjScreenCap == false) {
                // make sure this fragment's capture model is in use
                mMirroringViewModel.setFragmentId(PresenterManager.FRAGMENT_SCREEN_MIRRORING);
                mMirroringViewModel.setImgCapModel(mImageCapModel);
            }

            if (bStart) {
                // Resumes with the split area the view model already holds, rather than a fixed
                // index.
                startPlayImage(mMirroringViewModel.getCurrentSplitArea());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("AWSENDER", "ScreenMirroringViewerFragment::onCreateView");

        return inflater.inflate(R.layout.vitali_screen_mirroring_viewer, container, false);
    }

    @Override
    public void onResume() {
        Log.i("AWSENDER", "ScreenMirroringViewerFragment::onResume");
        ((MainActivity)getActivity()).refreshUI(PresenterManager.FRAGMENT_SCREEN_MIRRORING);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The activity is told before super.onDetach, while getActivity() still returns it.
     */
    @Override
    public void onDetach() {
        ((MainActivity) getActivity()).isRemoveAllFragmentsDone();

        super.onDetach();
    }

    // interface for WPS
    @Override
    public void startPlayImage(byte index) {
        // already disconnected
        if (mWpsClient.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)
            return;

        // Without H.264 decoding on the base station, any play that is not already stopped is
        // stopped, a warning is shown and mirroring is not started.
        if (!mWpsClient.getBaseStationCapability().bH264Decode) {
            // not support h264
            if (mWpsClient.getStatus() != WPSManager.STATUS.STATUS_STOP) {
                stopPlayImage();
            }

            // runOnUiThread runs the dialog code directly on the UI thread or posts it there from
            // any other thread, since dialogs must be built on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(ScreenMirroringViewerFragment.this.getActivity())
                            .setMessage(getString(R.string.STR_IDX_CANT_SUPPORT_H264))
                            .setTitle(getString(R.string.STR_IDX_WARNING))
                            .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                            .show();
                }
            });

            return;
        }

        // The capture model is checked again here because this callback can arrive without
        // onActivityCreated having installed it.
        if (mMirroringViewModel.getImgCapModel() instanceof MediaPjScreenCap == false) {
            // make sure this fragment's capture model is in use
            mMirroringViewModel.setFragmentId(PresenterManager.FRAGMENT_SCREEN_MIRRORING);
            mMirroringViewModel.setImgCapModel(mImageCapModel);
        }

        // The index selects the split area to mirror, and is passed through unchanged.
        mMirroringViewModel.startMirroring(index);
        ((MainActivity)getActivity()).refreshUI(PresenterManager.FRAGMENT_SCREEN_MIRRORING);
    }

    /**
     * Same checks and setup as startPlayImage, except that mirroring always starts with split
     * index 0.
     */
    @Override
    public void startLongClickPlayImage() {
        // already disconnected
        if (mWpsClient.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)
            return;

        if (!mWpsClient.getBaseStationCapability().bH264Decode) {
            // not support h264
            if (mWpsClient.getStatus() != WPSManager.STATUS.STATUS_STOP) {
                stopPlayImage();
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(ScreenMirroringViewerFragment.this.getActivity())
                            .setMessage(getString(R.string.STR_IDX_CANT_SUPPORT_H264))
                            .setTitle(getString(R.string.STR_IDX_WARNING))
                            .setPositiveButton(getString(R.string.STR_IDX_OK), null)
                            .show();
                }
            });

            return;
        }

        if (mMirroringViewModel.getImgCapModel() instanceof MediaPjScreenCap == false) {
            // make sure this fragment's capture model is in use
            mMirroringViewModel.setFragmentId(PresenterManager.FRAGMENT_SCREEN_MIRRORING);
            mMirroringViewModel.setImgCapModel(mImageCapModel);
        }

        mMirroringViewModel.startMirroring((byte)0);
        ((MainActivity)getActivity()).refreshUI(PresenterManager.FRAGMENT_SCREEN_MIRRORING);
    }

    @Override
    public void stopPlayImage() {
        // The stop and the following UI refresh run on a new thread, so the caller does not wait
        // for mirroring to shut down; the refresh comes only after stopMirroring returns.
        new Thread() {
            @Override
            public void run() {
                mMirroringViewModel.stopMirroring();
                ((MainActivity)ScreenMirroringViewerFragment.this.getActivity()).refreshUI(PresenterManager.FRAGMENT_SCREEN_MIRRORING);
            }
        }.start();
    }

    @Override
    public void setAutoPlay() {}
    @Override
    public void setDontStopPlayImageBeforeOnDestroyView(){}
}
