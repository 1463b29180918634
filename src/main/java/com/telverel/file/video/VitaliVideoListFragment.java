package com.telverel.file.video;

import android.app.Fragment;

/**
 * Plain screen: its own content lies outside this program.
 */
public class VitaliVideoListFragment extends Fragment {
}
