package ru.welvetec.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "ru.welvetec.android.debug";

    public static final String BUILD_TYPE = "debug";

    public static final int VERSION_CODE = 12;

    public static final String VERSION_NAME = "0.5.0-beta.4-debug";

    public static final String BASE_URL = "https://app-server.example";

    public static final String SOCKET_PATH = "/socket.io";

    public static final String SOCKET_NAMESPACE = "/ws";

    public static final String API_PATH = "/api/";

}
