package tw.galrolin.navigator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tw.galrolin.navigator.signed";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.0.14";
  public static final String LICENSE_SERVER_URL = "https://license-server.example";
  public static final String LICENSE_PUBLIC_KEY_B64 = "MFkwEwKFJdHRuf7VARAQPxCOxd6KIZzKSdVSmkMV9QdbXIfAgUbYScp7FLf/lEvF/cAmU3Xj/14ULRgq50k9e7w/+SNF9NBzJYGKO9gGv86Bxs+OweE57KvC1t==";
  public static final boolean LICENSE_ENFORCED = true;
  public static final boolean GOOGLE_MAPS_CONFIGURED = false;
}
