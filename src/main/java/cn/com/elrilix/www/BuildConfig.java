package cn.com.elrilix.www;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "cn.com.elrilix.www";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 271;
    public static final String VERSION_NAME = "1.0.27";
}
