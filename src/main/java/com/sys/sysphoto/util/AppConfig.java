package com.sys.sysphoto.util;

/**
 * Process-wide values. userAgent and deviceInfo stay null until something assigns them, and they
 * are read when request headers are built.
 */
public class AppConfig {
    public static String userAgent;
    public static String deviceInfo;
    public static String isWeChatLogin = "is_weChat_login";
    // Base addresses of the API server and of the AMap web service; runs and tests point them elsewhere
    public static String serverUrl = System.getProperty("sysphoto.server", "https://service.example");
    public static String amapUrl = System.getProperty("sysphoto.amap", "http://restapi.amap.com");
}
