package com.elvadex.ear;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.elvadex.ear";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "adsplus";
    public static final int VERSION_CODE = 77;
    public static final String VERSION_NAME = "3.1.7";
}
