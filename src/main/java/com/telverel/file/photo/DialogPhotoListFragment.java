package com.telverel.file.photo;

import android.app.DialogFragment;

/**
 * Plain screen: its own content lies outside this program.
 */
public class DialogPhotoListFragment extends DialogFragment {
}
