package xcell.evsario.com.odp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evsario.sa.ucell";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ucell";
  public static final int VERSION_CODE = 150615;
  public static final String VERSION_NAME = "2.4.1.150615";
}
