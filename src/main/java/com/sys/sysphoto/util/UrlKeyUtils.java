/*
 * Turns a URL into a key that is safe to use as a file name; ImageUtils uses it both as the
 * picture file name and as the BitmapCache key.
 */
package com.sys.sysphoto.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 由url生成可作文件名的键
 */
public class UrlKeyUtils {

    /**
     * url的MD5十六进制串
     */
    public static String keyForUrl(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(url.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking keeps each byte unsigned, so it prints as exactly two hex digits and the
                // key is 32 characters long.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback key is the decimal hash code, which may start with a minus sign.
            return String.valueOf(url.hashCode());
        }
    }
}
