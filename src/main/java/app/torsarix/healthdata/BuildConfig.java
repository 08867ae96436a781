package app.torsarix.healthdata;

/**
 * BuildConfig for the Torsarix HealthData library.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean HEALTH_LAB_ENABLED = false;
  public static final String LIBRARY_PACKAGE_NAME = "app.torsarix.healthdata";
  public static final String BUILD_TYPE = "release";
}
