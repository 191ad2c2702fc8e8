package cn.taldalia.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cn.taldalia.player";
    public static final String BUILD_TYPE = "release";
    public static final String LICENSE_BASE_URL = "https://api.license.example";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 67609;
    public static final String VERSION_NAME = "6.76.9";
}
