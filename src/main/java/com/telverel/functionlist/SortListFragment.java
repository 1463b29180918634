package com.telverel.functionlist;

import android.app.Fragment;

/**
 * Plain screen: its own content lies outside this program.
 */
public class SortListFragment extends Fragment {
}
