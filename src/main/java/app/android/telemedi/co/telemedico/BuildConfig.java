package app.android.telemedi.co.telemedico;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.android.telemedi.co.telemedico";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "telemedico";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "1.1.8";
}
