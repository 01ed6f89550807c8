/*
 * Runs once per process before any activity: publishes itself and a registered WeChat API handle
 * through static fields, fills the AppConfig header strings that HTTP requests read, then installs
 * the crash handler.
 */
package com.sys.sysphoto;

import android.app.Application;
import android.os.Build;

import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.CrashHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 应用入口：保存全局实例，注册微信，设置请求头信息，安装崩溃日志
 */
public class MyApplication extends Application {

    private static final String APP_ID = "wx0000000000000000";

    public static MyApplication instance;
    public static IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppConfig.userAgent = "photoalbum";
        // Yields "MODEL;Android RELEASE", which UserInfoActivity wraps in parentheses after the
        // okhttp token of its User-Agent header.
        AppConfig.deviceInfo = Build.MODEL + ";Android " + Build.VERSION.RELEASE;
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
        wxApi.registerApp(APP_ID);
        CrashHandler.getInstance().init(this);
    }
}
