package com.telverel.file;

import android.app.Fragment;
import android.os.Bundle;

/**
 * A screen that shows one file; PresenterManager hands it the file's bundle.
 */
public class ViewerFragment extends Fragment {
    protected Bundle mBundle = null;

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }
}
