package com.telverel.file.video;

import android.app.Fragment;

/**
 * TODO [photos]
 */
public class VitaliVideoFolderFragment extends Fragment {
}
