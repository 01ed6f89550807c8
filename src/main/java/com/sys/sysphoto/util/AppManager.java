/*
 * Keeps a static list of the activities passed to addActivity, so that all of them can be finished
 * at once.
 */
package com.sys.sysphoto.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理所有打开的Activity
 */
public class AppManager {

    private static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭所有Activity
     */
    public static void finishAll() {
        // Loops over a copy so the list may change during the loop, and skips activities that are
        // already finishing.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * 退出应用
     */
    public static void exitApp() {
        finishAll();
        // Ends the whole process once every activity has been finished.
        System.exit(0);
    }
}
