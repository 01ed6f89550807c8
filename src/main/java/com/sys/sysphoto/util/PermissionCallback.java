/*
 * Receives the outcome of a runtime permission request, with the refused permissions passed to
 * onDenied.
 */
package com.sys.sysphoto.util;

import java.util.List;

/**
 * 运行时权限申请结果
 */
public interface PermissionCallback {

    void onGranted();

    void onDenied(List<String> deniedPermissions);
}
