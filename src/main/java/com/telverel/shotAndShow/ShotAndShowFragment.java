package com.telverel.shotAndShow;

import android.app.Fragment;

/**
 * Plain screen: its own content lies outside this program.
 */
public class ShotAndShowFragment extends Fragment {
}
