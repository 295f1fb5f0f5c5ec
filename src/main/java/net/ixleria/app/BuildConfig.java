package net.ixleria.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.ixleria.app";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0.0-beta18";
  public static final int VERSION_CODE = 43;
  public static final boolean FCM_ENABLED = true;
}
