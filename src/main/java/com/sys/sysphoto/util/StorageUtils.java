/*
 * Chooses the app's picture directory, preferring external app storage and falling back to
 * internal files when getExternalFilesDir returns null. The directory is created if it does not
 * exist.
 */
package com.sys.sysphoto.util;

import android.content.Context;

import java.io.File;

/**
 * 应用的存储目录
 */
public class StorageUtils {

    /**
     * 存放图片的目录（已创建）
     */
    public static File getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 应用自己的外部目录，存储目录的上一级，存放崩溃日志
     */
    public static File getExternalDir(Context context) {
        // The parent is the app's own external folder, or the app's data folder after the internal
        // fallback.
        return getStorageDir(context).getParentFile();
    }
}
