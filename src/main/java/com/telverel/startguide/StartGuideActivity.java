package com.telverel.startguide;

import android.app.Activity;

/**
 * Plain screen: the start guide itself lies outside this program.
 */
public class StartGuideActivity extends Activity {
}
