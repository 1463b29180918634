package com.telverel.browser;

import android.app.Fragment;

/**
 * Plain screen: its own content lies outside this program.
 */
public class BrowserFragment extends Fragment {
}
