package com.zenvaren.twog;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenvaren.twog";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 60;
    public static final String VERSION_NAME = "1.0";
    public static final String ACCOUNT_API_BASE_URL = "https://api.app-backend.example";
    public static final String AUDIO_RELAY_UDP_URI = "udp://relay.app-backend.example:6001";
    public static final String RELAY_UDP_URI = "udp://relay.app-backend.example:6000";
}
