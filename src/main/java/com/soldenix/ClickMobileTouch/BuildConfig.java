package com.soldenix.ClickMobileTouch;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soldenix.ClickMobileTouch";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1205000;
  public static final String VERSION_NAME = "20.5.11";
}
