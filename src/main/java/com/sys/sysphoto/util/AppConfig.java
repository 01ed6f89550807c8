package com.sys.sysphoto.util;

/**
 * Process-wide values. userAgent and deviceInfo stay null until something assigns them, and they
 * are read when request headers are built.
 */
public class AppConfig {
    public static String userAgent;
    public static String deviceInfo;
    public static String isWeChatLogin = "is_weChat_login";
}
