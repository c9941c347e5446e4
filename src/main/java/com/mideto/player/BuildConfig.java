package com.mideto.player;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.mideto.player";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.7.0";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
