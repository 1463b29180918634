package com.telverel.mirrorop.presenter;

/**
 * The main activity that SplashActivity starts.
 */
public class WP_MainActivity extends MainActivity {
}
