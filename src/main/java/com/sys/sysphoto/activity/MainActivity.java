/*
 * Hosts the app's main screen: three bottom tabs (find, take photo, mine) and a per-family-member
 * timeline share one fragment container, and each switch hides every fragment and then adds or
 * shows the chosen one in a single transaction. For one configured user agent it also asks the
 * server for the latest app version; the OkHttp callbacks post messages to a weak-referenced
 * Handler that shows an error toast or an update dialog on the UI thread. Accepting the update
 * leads to installDownloadedApk, which reuses or starts a DownloadManager download whose id is
 * kept in shared preferences. A broadcast receiver registered in onCreate hands the finished file
 * to installApk, which opens the installer only when the archive's package name and signature set
 * match the installed app. The back key pops one back-stack entry, returns from the family
 * timeline to the mine tab, or needs two presses within 800 ms to exit.
 */
package com.sys.sysphoto.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.fragment.FamilyTimeLineFragment;
import com.sys.sysphoto.fragment.FindFragment;
import com.sys.sysphoto.fragment.TakePhotoFragment;
import com.sys.sysphoto.fragment.TimelineFragment;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.AppManager;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, FamilyTimeLineFragment.OnNavigationListener, FindFragment.OnHtmlRequestListener, TimelineFragment.OnFamilyMemberClickListener {

    /**
     * The three bottom tab labels; each carries its icon as a top compound drawable, which
     * selectTab and resetTabIcons swap between the selected and the normal image.
     */
    private TextView findTextView;
    private TextView takePhotoTextView;
    private TextView mineTextView;
    /**
     * WebView handed over by FindFragment in onHtmlRequest; null until that callback runs, and
     * onActivityResult steps it back one page when the details screen returns.
     */
    private WebView webView;
    private FragmentManager fragmentManager;

    /**
     * Tab fragments are created the first time their tab is selected and then kept, so later
     * selections only show them again.
     */
    private TakePhotoFragment takePhotoFragment;

    private TimelineFragment myTimeLineFragment;
    /**
     * Replaced by a new instance on every onFamilyMemberClick; selectTab hides it but never shows
     * it.
     */
    private FamilyTimeLineFragment familyTimeLineFragment;
    private FindFragment findFragment;
    /**
     * Time in milliseconds of the back press that last showed the exit toast; 0 at start, so the
     * first press shows the toast.
     */
    private long lastBackPressTime = 0;

    /**
     * Holds only the most recently clicked family member and is passed as a list extra to
     * FamilyMemberTakePhotoActivity.
     */
    private List<FamilyMember> familyMembers = new ArrayList<>();

    public int newIntentArg = 1;

    /**
     * Loaded in installDownloadedApk before any downloadApk call, because downloadApk writes the
     * download id through it.
     */
    private SharedPreferences preferences;
    //下载安装新版本
    private DownloadCompleteReceiver downloadReceiver;
    /**
     * Id returned by DownloadManager.enqueue and saved under "downloadApkId"; -1 is read as no
     * stored download, and the completion receiver looks the file up by this id.
     */
    private long downloadApkId;
    /**
     * Set from the update message before the dialog is shown; downloadApk parses it as the
     * download address.
     */
    private String apkUrl;

    /**
     * Field initialisation runs during construction on the main thread, so this Handler is bound
     * to the main looper and messages from the OkHttp thread are handled where toasts and dialogs
     * may be shown.
     */
    private final UiHandler uiHandler = new UiHandler(this);

    /**
     * Fragments that are still null were never added, so only existing ones are hidden; callers
     * then show or add exactly one.
     */
    private void hideFragments(FragmentTransaction ft) {
        if (findFragment != null) {
            ft.hide(findFragment);
        }
        if (takePhotoFragment != null) {
            ft.hide(takePhotoFragment);
        }
        if (myTimeLineFragment != null) {
            ft.hide(myTimeLineFragment);
        }
        if (familyTimeLineFragment != null) {
            ft.hide(familyTimeLineFragment);
        }
    }

    /**
     * All tabs are reset first and all fragments hidden, so only the chosen tab ends up
     * highlighted and only its fragment visible. An id other than the three cases leaves every tab
     * normal and every fragment hidden.
     */
    private void selectTab(int viewId) {
        //去除所有选中状态
        resetTabIcons();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        hideFragments(ft);
        Drawable drawable;
        switch (viewId) {
            case R.id.find:
                drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.main_bottom_find_sel);
                findTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                findTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                if (findFragment == null) {
                    //如果fragment没创建则创建
                    findFragment = new FindFragment();
                    // The tag lets the fragment be found again through findFragmentByTag, as
                    // onClick does for the family timeline.
                    ft.add(R.id.fragment_container, findFragment, "FindFragmentTag");
                } else {
                    //如果fragment已创建则显示
                    ft.show(findFragment);
                }
                break;
            case R.id.take_photo:
                drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.main_bottom_takephoto_sel);
                takePhotoTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                takePhotoTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                if (takePhotoFragment == null) {
                    //如果fragment没创建则创建
                    takePhotoFragment = new TakePhotoFragment();
                    ft.add(R.id.fragment_container, takePhotoFragment, "TakePhotoFragmentTag");
                } else {
                    ft.show(takePhotoFragment);
                }
                break;
            case R.id.mine:
                drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.main_bottom_me_sel);
                mineTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                mineTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
                if (myTimeLineFragment == null) {
                    myTimeLineFragment = new TimelineFragment();
                    ft.add(R.id.fragment_container, myTimeLineFragment, "MyTimeLineFragmentTag");
                } else {
                    ft.show(myTimeLineFragment);
                }
                break;
        }
        // The transaction is only scheduled here, so fragment visibility changes after this method
        // returns.
        ft.commit();
    }

    /**
     * Depends on setContentView having run, since the tab views are looked up in the inflated
     * layout; onCreate keeps that order.
     */
    private void initViews() {
        findTextView = (TextView) findViewById(R.id.find);
        takePhotoTextView = (TextView) findViewById(R.id.take_photo);
        mineTextView = (TextView) findViewById(R.id.mine);
        findTextView.setOnClickListener(this);
        takePhotoTextView.setOnClickListener(this);
        mineTextView.setOnClickListener(this);

        // Only this user agent value triggers the network update check; any other leaves the
        // update flow idle.
        if(AppConfig.userAgent.equals("photoalbum")){
            checkForUpdate();
        }
    }

    /**
     * Returns every tab to its normal icon and text colour so selectTab only has to highlight one.
     */
    private void resetTabIcons() {
        Drawable drawableFind = ContextCompat.getDrawable(this, R.drawable.main_bottom_find_nor);
        findTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawableFind, null, null);
        findTextView.setTextColor(ContextCompat.getColor(this, R.color.textColor));
        Drawable drawableTakePhoto = ContextCompat.getDrawable(this, R.drawable.main_bottom_takephoto_nor);
        takePhotoTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTakePhoto, null, null);
        takePhotoTextView.setTextColor(ContextCompat.getColor(this, R.color.textColor));
        Drawable drawableMine = ContextCompat.getDrawable(this, R.drawable.main_bottom_me_nor);
        mineTextView.setCompoundDrawablesWithIntrinsicBounds(null, drawableMine, null, null);
        mineTextView.setTextColor(ContextCompat.getColor(this, R.color.textColor));
    }

    /**
     * Reuses an earlier download when possible: with a stored id whose record reports success, the
     * archive is installed if it is newer and signed like this app, otherwise the record is
     * removed and a fresh download starts. A missing id, a missing record or a failed status also
     * starts a fresh download. Example: stored id 42, status successful, archive 1.3 over
     * installed 1.2 with matching signatures calls installApk and returns.
     */
    private void installDownloadedApk() {
        //获取preference文件
        preferences = getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);
        downloadApkId = preferences.getLong("downloadApkId", -1);
        if (downloadApkId != -1) {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Filtering by one id gives at most one row, so the loop acts once; a pending or
            // running download matches neither status branch and nothing new is started.
            Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadApkId));
            Uri apkUri = downloadManager.getUriForDownloadedFile(downloadApkId);
            //如果下载任务存在，检查下载状态
            if (c != null && apkUri != null) {
                while (c.moveToNext()) {
                    int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(statusIndex);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        if (apkUri != null) {
                            //安装最新下载的apk
                            PackageInfo info = getArchiveInfo(apkUri.getPath());
                            //如果新版本比当前安装版本高，则安装更新的版本
                            if (isNewerVersion(info) && hasAppSignature(apkUri.getPath())) {
                                installApk(apkUri);
                                return;
                            } else {
                                //下载的版本不比当前版本高，删除已下载的apk并重新下载
                                downloadManager.remove(downloadApkId);
                            }
                        }
                        downloadApk("岁月相册");
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        downloadApk("岁月相册");
                    }
                }
            } else {// 如果未找到下载任务或已被删除，则下载apk
                downloadApk("岁月相册");
            }
        } else {
            downloadApk("岁月相册");
        }
    }

    public void installApk(Uri apkUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer is started in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (apkUri.toString().contains("file")) {
            if (!hasAppSignature(apkUri.getPath())) {
                return;
            }
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            File file = ImageUtil.getFileFromUri(apkUri);
            if (file == null || !hasAppSignature(file.getAbsolutePath())) {
                return;
            }
            Uri apkPathUri = Uri.parse("file://" + file.getAbsolutePath());
            intent.setDataAndType(apkPathUri, "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    //接收来自FindFragment的回调，接收WebView并打开新的Activity
    @Override
    public void onHtmlRequest(WebView webView, String url) {
        // Kept so onActivityResult can step this WebView back once the details screen closes.
        this.webView = webView;
        Intent intent = new Intent(MainActivity.this, DetailsFindActivity.class);
        intent.putExtra("url", url);
        // Request code 5 is the one onActivityResult matches.
        startActivityForResult(intent, 5);
    }

    //接收来自TimelineFragment的回调
    @Override
    public void onFamilyMemberClick(FamilyMember familyMember, int position) {
        // Cleared first so the list always holds just the member clicked last.
        familyMembers.clear();
        familyMembers.add(familyMember);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Runs before the field is reassigned, so the previous family timeline, if any, is hidden,
        // not removed, while the new one is added.
        hideFragments(ft);
        Bundle args = new Bundle();
        args.putParcelable("FAMILY_MEMBER", familyMember);
        args.putInt("FAMILY_MEMBER_POSITION", position);
        familyTimeLineFragment = new FamilyTimeLineFragment();
        familyTimeLineFragment.setArguments(args);
        // Added without a back-stack entry, so the back key handles it through onKeyDown's
        // visibility check and not by popping.
        ft.add(R.id.fragment_container, familyTimeLineFragment, "FamilyTimeLineFragmentTag").commit();
    }

    //系统下载最新版本
    public void downloadApk(String appName) {
        // Enqueues a download of apkUrl into the public Downloads folder under a fixed file name,
        // with a notification on completion, and saves the returned id so a later run can find the
        // same download. Needs apkUrl set by the update dialog and preferences loaded.
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //设置下载的路径
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "岁月相册.apk");
        request.setTitle(appName);
        request.setMimeType("application/vnd.android.package-archive");
        // Overwrites the id that the completion receiver uses to locate the file.
        downloadApkId = downloadManager.enqueue(request);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("downloadApkId", downloadApkId);
        // apply writes the preference asynchronously, while the field is already updated in
        // memory.
        editor.apply();
    }

    /**
     * 判断下载的apk是不是比当前安装版本高。
     */
    public boolean isNewerVersion(PackageInfo info) {
        boolean answer = false;
        if (info != null) {
            String packageName = this.getPackageName();
            if (info.packageName.equals(packageName)) {
                PackageManager pm = this.getPackageManager();
                PackageInfo app;
                try {
                    // Installed version; the dot is escaped because split takes a regular
                    // expression.
                    app = pm.getPackageInfo(packageName, 0);
                    String[] versions1 = app.versionName.split("\\.");
                    String[] versions2 = info.versionName.split("\\.");
                    // Same left-to-right rule as the server check. Installed 1.4 against archive
                    // 1.10 gives true, because the parts are compared as integers (4 < 10), not as
                    // text. Only the parts both versions have are compared, so a shorter archive
                    // version that matches them is not newer, and a part that is not a number
                    // makes it not newer.
                    for (int i = 0; i < Math.min(versions1.length, versions2.length); i++) {
                        if (Integer.parseInt(versions1[i]) > Integer.parseInt(versions2[i])) {
                            break;
                        } else if (Integer.parseInt(versions1[i]) == Integer.parseInt(versions2[i])) {
                            continue;
                        } else {
                            answer = true;
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return answer;
    }

    /**
     * 获取下载的apk信息
     */

    public PackageInfo getArchiveInfo(String apkPath) {
        PackageManager pm = getPackageManager();
        return pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
    }

    /**
     * 判断apk的包名和签名是否与当前安装的应用一致
     */
    private boolean hasAppSignature(String apkPath) {
        if (apkPath == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches the latest version as JSON with "version" and "url" fields. The callbacks run off
     * the main thread and report through uiHandler: what -1 with an error text on network failure,
     * what 2 with the url when the server version is newer. Malformed JSON or a missing field is
     * printed and dropped.
     */
    public void checkForUpdate() {
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/uitls/latest/android")
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";" + "okhttp/3.4.2" + "(" + AppConfig.deviceInfo + ")")
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Messages come from the shared pool and are recycled by the Handler after
                        // delivery.
                        Message msg = Message.obtain();
                        msg.what = -1;
                        msg.obj = getString(R.string.error);
                        uiHandler.sendMessage(msg);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The whole body is read into memory at once, and reading it this way also
                        // closes the body.
                        String responseBody = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String latestVersion = jsonObject.getString("version");
                            String[] serverVersions = latestVersion.split("\\.");
                            String url = jsonObject.getString("url");
                            // The installed version read here is split the same way as in
                            // isNewerVersion.
                            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                            String[] versions1 = info.versionName.split("\\.");
                            // Compares dot-separated numeric parts from the left, and the first
                            // differing part decides. Installed 1.2.3 against server 1.3.0 posts
                            // the url at index 1, while 1.2.3 against 1.2.3 posts nothing. An
                            // empty url makes every part count as equal, so no prompt is shown.
                            // Only the parts both versions have are compared, and a version with
                            // a part that is not a number is dropped like an unreadable reply.
                            for (int i = 0; i < Math.min(versions1.length, serverVersions.length); i++) {
                                if (Integer.parseInt(versions1[i]) > Integer.parseInt(serverVersions[i])) {
                                    break;
                                } else if (Integer.parseInt(versions1[i]) == Integer.parseInt(serverVersions[i]) || TextUtils.isEmpty(url)) {
                                    continue;
                                } else {
                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    msg.obj = url;
                                    uiHandler.sendMessage(msg);
                                    break;
                                }
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    //接收来自FamilyTimeLineFragment的回调
    @Override
    public void onNavigationUp() {
        // Acts only while the family timeline is showing: restores the bottom bar and selects the
        // mine tab, whose transaction hides the family fragment.
        if (familyTimeLineFragment != null && familyTimeLineFragment.isVisible()) {
            findViewById(R.id.main_bottom).setVisibility(View.VISIBLE);
            selectTab(R.id.mine);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5:
                if (resultCode == RESULT_OK) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                } else {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The count is read once before any pops, since pops are applied asynchronously.
        int stackCount = fragmentManager.getBackStackEntryCount();
        switch (v.getId()) {
            case R.id.find:
                if (stackCount > 0) {
                    //从返回栈里依次删除Fragment
                    for (int i = 0; i < stackCount; i++) {
                        // A null name with the inclusive flag pops the whole back stack.
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
                selectTab(R.id.find);
                break;
            case R.id.take_photo:
                // While the family timeline is visible, this tab opens the capture screen for the
                // selected member instead of switching tabs.
                FamilyTimeLineFragment familyFragment = (FamilyTimeLineFragment) fragmentManager.findFragmentByTag("FamilyTimeLineFragmentTag");
                if (familyFragment != null && familyFragment.isVisible()) {
                    Intent intent = new Intent(MainActivity.this, FamilyMemberTakePhotoActivity.class);
                    // The cast holds because the field is an ArrayList and FamilyMember is stored
                    // as a Parcelable in onFamilyMemberClick.
                    intent.putParcelableArrayListExtra("ArgFamilyMember", (ArrayList<? extends Parcelable>) familyMembers);
                    startActivity(intent);
                } else {
                    selectTab(R.id.take_photo);
                }
                break;
            case R.id.mine:
                // Entries are matched by their back-stack names; with an empty stack the mine tab
                // is simply selected.
                if (stackCount > 0) {
                    for (int i = 0; i < stackCount; i++) {
                        FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
                        if (backStackEntry.getName().equals("MyTimeLineFragmentTag")) {
                            fragmentManager.popBackStack();
                        }
                        if (backStackEntry.getName().equals("FamilyTimeLineFragmentTag")) {
                            fragmentManager.popBackStack("MyTimeLineFragmentTag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                } else {
                    selectTab(R.id.mine);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        int stackCount = fragmentManager.getBackStackEntryCount();
        if (stackCount == 1) {
            //如果返回栈中有一个碎片删除
            fragmentManager.popBackStack();
            handled = true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK && stackCount == 0) {
                if (familyTimeLineFragment != null && familyTimeLineFragment.isVisible()) {
                    findViewById(R.id.main_bottom).setVisibility(View.VISIBLE);
                    selectTab(R.id.mine);
                } else {
                    long currentTime = System.currentTimeMillis();
                    // Example: a press at 10000 ms shows the toast and stores 10000; another at
                    // 10500 (500 ≤ 800) exits, while one at 11000 (1000 > 800) shows the toast
                    // again.
                    if ((currentTime - lastBackPressTime) > 800) {
                        Toast.makeText(MainActivity.this, "再按一次退出岁月相册", Toast.LENGTH_SHORT).show();
                        lastBackPressTime = currentTime;
                    } else {
                        // The process is ended right after AppManager.exitApp.
                        AppManager.exitApp();
                        System.exit(0);
                    }
                }
                handled = true;
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //注册广播接收DownloadManager下载的apk
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadCompleteReceiver();
        registerReceiver(downloadReceiver, intentFilter);
        fragmentManager = getSupportFragmentManager();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate.
        super.onDestroy();

        //注销广播接收器
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Falls back to 1 when the intent has no "argsNewMainActivity" extra.
        newIntentArg = intent.getIntExtra("argsNewMainActivity", 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (findFragment != null && findFragment.isVisible()) {
            selectTab(R.id.find);
        } else if (familyTimeLineFragment != null && familyTimeLineFragment.isVisible()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            hideFragments(ft);
            ft.show(familyTimeLineFragment).commit();
        } else {
            selectTab(R.id.mine);
        }
    }

    //不保存实例状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Ignores the id carried by the broadcast and looks up the stored downloadApkId; the lookup
     * returns null until that download has succeeded, so nothing happens before then, and
     * installApk still checks the signature.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                Uri reference = downloadManager.getUriForDownloadedFile(downloadApkId);
                if (reference != null) {
                    installApk(reference);
                }
            }
        }
    }

    /**
     * Holds the activity only weakly so a pending message does not keep a destroyed activity
     * alive.
     */
    private class UiHandler extends Handler {

        private final WeakReference<MainActivity> activityRef;

        public UiHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            // Messages arriving after the activity is gone are dropped.
            if (activity != null) {
                switch (msg.what) {
                    case -1:
                        Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // Stored before the dialog appears so downloadApk can use it if the user
                        // accepts.
                        apkUrl = (String) msg.obj;
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getResources().getString(R.string.update_title));
                        builder.setMessage(getResources().getString(R.string.update_description));

                        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Storage permission is requested before downloading; only a grant
                                // continues into installDownloadedApk, and a denial does nothing.
                                requestPermissions(new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, new PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        installDownloadedApk();
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions) {

                                    }
                                });
                            }
                        });

                        // Declining only dismisses the dialog; the check runs again the next time
                        // the views are set up.
                        builder.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        break;
                }
            }
        }
    }
}
