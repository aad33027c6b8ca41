package com.evnevia.urusstrata;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.evnevia.urusstrata";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2-dev";
    public static final String API_BASE_URL = "https://backend.example/api/mobile/v1/";
    public static final String MOBILE_ENVIRONMENT = "DEV";
}
