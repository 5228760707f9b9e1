package nl.zalleren.activitycoach.zgtdiameter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.zalleren.activitycoach.zgtdiameter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultFlavor";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "0.4.6";
}
