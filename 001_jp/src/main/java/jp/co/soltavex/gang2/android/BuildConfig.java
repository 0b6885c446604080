package jp.co.soltavex.gang2.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.co.soltavex.gang2.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2314298;
  public static final String VERSION_NAME = "7.46.0";
}
