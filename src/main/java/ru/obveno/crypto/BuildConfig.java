package ru.obveno.crypto;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.obveno.crypto";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "v1";
    public static final String APP_URL = "https://apps.example/crypto/";
    public static final String UPDATE_MANIFEST_URL = "https://apps.example/crypto/update.json";
}
