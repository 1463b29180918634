package com.telverel.mirrorop.presenter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.extron.sharelink";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 22032;
  public static final String VERSION_NAME = "2.2.0.3";
  public static final long buildTime = 1675922683222L;
  public static final String OneDriveKey = "";
  public static final String OneDriveSecret = "";
  public static final int mVendorID = 536870944;
  public static final boolean mDeviceFilter = false;
  public static final boolean isODMApp = true;
}
