package com.telverel.file;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;

/**
 * Shows the image whose path is in the bundle under BUNDLE_IDX_ATTACHMENTFILE. The file is
 * decoded at the display size on a worker thread; a missing or undecodable file leaves the view
 * empty.
 */
public class PhotoViewerFragment extends ViewerFragment {
    private ImageView mPhotoView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vitali_photo_viewer, container, false);
        mPhotoView = (ImageView) view.findViewById(R.id.photo_view);
        if (mBundle != null) {
            String path = mBundle.getString(getString(R.string.BUNDLE_IDX_ATTACHMENTFILE));
            if (path != null && !path.isEmpty()) {
                showPhoto(path);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).refreshUI(PresenterManager.FRAGMENT_PHOTO_VIEWER);
    }

    private void showPhoto(final String path) {
        final Activity activity = getActivity();
        PresenterManager presenterManager = ((MainActivity) activity).getPresenterManager();
        final int width = presenterManager.getDisplayWidth();
        final int height = presenterManager.getDisplayHeight();
        Log.d("AWSENDER", "PhotoViewerFragment::showPhoto " + path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapUtil.getInstance().bitmapGen(path, width, height, 0, null);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            mPhotoView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }, "PhotoViewerDecode").start();
    }
}
