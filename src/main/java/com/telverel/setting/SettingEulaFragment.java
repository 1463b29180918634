package com.telverel.setting;

import android.app.Fragment;

/**
 * Plain screen: its own content lies outside this program.
 */
public class SettingEulaFragment extends Fragment {
}
