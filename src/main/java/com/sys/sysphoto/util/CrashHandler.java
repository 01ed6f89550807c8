/*
 * Records uncaught exceptions to a text file before the app dies. init stores a context and the
 * previous default handler, then installs the single shared instance as the default. On a crash it
 * writes a timestamp, app and OS versions, vendor, model and the stack trace to a CrashLog folder
 * under the external directory. It then passes the exception to the previous handler or, if there
 * was none, kills the process. init must run before any crash, since saving the log reads the
 * stored context.
 */
package com.sys.sysphoto.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * CrashHandler
 * 将未捕获的异常写入崩溃日志文件
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler INSTANCE = new CrashHandler();
    private Context context;
    /**
     * The handler installed before init, kept so the usual crash handling still runs after the log
     * is written.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {}

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    private void writeDeviceInfo(PrintWriter printWriter) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            printWriter.print("App Version: ");
            printWriter.print(packageInfo.versionName);
            printWriter.print("_");
            printWriter.print(packageInfo.versionCode);
            printWriter.println();

            printWriter.print("OS Version: ");
            printWriter.print(Build.VERSION.RELEASE);
            printWriter.print("_");
            printWriter.print(Build.VERSION.SDK_INT);
            printWriter.println();

            printWriter.print("Vendor: ");
            printWriter.print(Build.MANUFACTURER);

            printWriter.print("Model: ");
            printWriter.print(Build.MODEL);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void saveCrashLog(Throwable throwable) throws IOException {
        long timeMillis = System.currentTimeMillis();
        String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMillis));
        File file = new File(StorageUtils.getExternalDir(context).getAbsolutePath() + File.separator + "CrashLog");
        if (!file.exists()) file.mkdirs();
        // Files are named after the crash time to the second, so two crashes within the same
        // second share a name and the later write replaces the earlier file.
        File crashFile = new File(file, "crash_" + nowTime + ".txt");
        PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(crashFile)));
        printWriter.println(nowTime);
        writeDeviceInfo(printWriter);
        printWriter.println();
        throwable.printStackTrace(printWriter);
        printWriter.close();
    }

    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            saveCrashLog(throwable);
        } catch (IOException e) {
            e.printStackTrace();
        }
        throwable.printStackTrace();
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
