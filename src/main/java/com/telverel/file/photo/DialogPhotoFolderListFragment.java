package com.telverel.file.photo;

import android.app.DialogFragment;

/**
 * TODO [photos]
 */
public class DialogPhotoFolderListFragment extends DialogFragment {
}
