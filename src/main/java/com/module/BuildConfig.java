package com.module;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.module";
  public static final String BUILD_TYPE = "release";
  public static final String ACCOUNT_NAME = "ExampleStudio";
  public static final String APP_PUB_ID = "pub-0000000000000000";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
