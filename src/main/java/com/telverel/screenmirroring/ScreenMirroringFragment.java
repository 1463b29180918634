package com.telverel.screenmirroring;

import android.app.Fragment;

/**
 * Plain screen: its own content lies outside this program.
 */
public class ScreenMirroringFragment extends Fragment {
}
