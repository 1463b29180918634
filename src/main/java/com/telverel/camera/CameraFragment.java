package com.telverel.camera;

import android.app.Fragment;

/**
 * Plain screen: its own content lies outside this program.
 */
public class CameraFragment extends Fragment {
}
