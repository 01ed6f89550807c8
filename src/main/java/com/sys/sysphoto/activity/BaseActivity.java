/*
 * Each screen reports itself to AppManager in onCreate and again in onDestroy. requestPermissions
 * drops permissions already held. If none remain, the callback fires synchronously. Otherwise the
 * missing subset and the callback are stored until the system result reaches
 * onRequestPermissionsResult. That method consumes the stored callback once and reports onGranted
 * or onDenied with the refused names. A second request made before the result arrives replaces the
 * stored callback and list.
 */
package com.sys.sysphoto.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.sys.sysphoto.util.AppManager;
import com.sys.sysphoto.util.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类：登记到AppManager，统一申请运行时权限
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request code used by every request from this class; results carrying any other code are
     * ignored here.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Non-null only while a system request is pending; cleared on the matching result so the
     * callback runs at most once.
     */
    private PermissionCallback permissionCallback;
    /**
     * The permissions actually sent to the system, reported as denied when the result arrives with
     * no entries.
     */
    private List<String> requestedPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.removeActivity(this);
    }

    /**
     * 已拥有全部权限时直接回调onGranted，否则向系统申请
     */
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.isEmpty()) {
            callback.onGranted();
        } else {
            permissionCallback = callback;
            requestedPermissions = deniedPermissions;
            // Only the missing permissions are asked for; e.g. requesting camera and storage when
            // storage is already held sends just camera.
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS && permissionCallback != null) {
            // Copied and cleared before calling back, so a callback that starts a new request
            // keeps its newly stored callback.
            PermissionCallback callback = permissionCallback;
            permissionCallback = null;
            List<String> deniedPermissions = new ArrayList<>();
            if (grantResults.length == 0) {
                // 申请被打断时没有结果，视为全部拒绝
                deniedPermissions.addAll(requestedPermissions);
            }
            // permissions and grantResults are parallel arrays; each non-granted entry adds the
            // name at the same index.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }
            }
            if (deniedPermissions.isEmpty()) {
                callback.onGranted();
            } else {
                callback.onDenied(deniedPermissions);
            }
        }
    }
}
