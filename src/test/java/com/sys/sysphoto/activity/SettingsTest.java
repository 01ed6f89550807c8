/*
 * Robolectric tests drive the settings, personal-information, about and feedback screens and the
 * crash handler against a TestServer, and check both what each screen shows and what the server
 * stores afterwards. Each test signs in its own phone number and builds a screen with an intent
 * that carries the user's member list, read back from the server by settingsIntent. The click,
 * button and item helpers idle the main looper after acting, so dialogs and started activities
 * exist before the next assertion. Results that come back over the network are polled with until.
 * Avatar and cache files are written into the storage directory before a screen reads them.
 */
package com.sys.sysphoto.activity;

import static com.sys.sysphoto.TestServer.prefs;
import static com.sys.sysphoto.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.TestServer;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.CrashHandler;
import com.sys.sysphoto.util.StorageUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

/** Settings, personal information, about and feedback, the crash log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private TestServer server;
    /**
     * App storage directory where avatar.jpg and the photos subfolder are written, so the screens
     * find them as the avatar and the cache.
     */
    private File dir;

    @Before
    public void setUp() {
        server = TestServer.get();
        dir = StorageUtils.getStorageDir(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // One test installs the device StrictMode VM defaults by reflection, and resetting to LAX
        // keeps that policy from reaching later tests.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    /** Profile row, cache size and clearing (the avatar kept), the other rows, and logging out. */
    @Test
    public void settingsShowProfileClearCacheOpenRowsAndLogOut() throws Exception {
        // signedIn gives the person id in [0] and the access token in [1], as the persons/ path
        // and the token arguments below show.
        String[] user = server.signedIn("13906000001");
        server.call("PUT", "persons/" + user[0], user[1], "{\"nickname\":\"小明\"}");
        // jpeg() writes a 40x30 image, so the width of 40 asserted below shows the profile image
        // was loaded from this file.
        File avatar = jpeg(new File(dir, "avatar.jpg"));
        File photo = new File(dir, "photos/p.jpg");
        photo.getParentFile().mkdirs();
        // A 3072-byte file under photos makes up the cache, and 3072 / 1024 gives the expected
        // 3.00KB, which also means avatar.jpg is not counted.
        Files.write(photo.toPath(), new byte[3072]);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, settingsIntent(user)).setup().get();
        assertEquals("小明", text(settings, R.id.tv_nickName));
        assertEquals(40, ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.profile_image)).getDrawable()).getBitmap().getWidth());
        // The size label is polled because it need not be set yet when setup returns.
        until(() -> text(settings, R.id.cache_size_tv).equals("3.00KB"));

        click(settings, R.id.clear_cache_memory);
        // Confirming the dialog deletes the cached photo but, as asserted next, keeps its folder
        // and the avatar.
        button(DialogInterface.BUTTON_POSITIVE);
        // An empty cache shows as 0.0B, in bytes rather than KB.
        until(() -> text(settings, R.id.cache_size_tv).equals("0.0B"));
        assertFalse(photo.exists());
        assertTrue(photo.getParentFile().isDirectory() && avatar.exists());
        // With the cache empty, the clear row answers with the no-cache toast.
        click(settings, R.id.clear_cache_memory);
        assertEquals("你还没有任何缓存文件", ShadowToast.getTextOfLatestToast());
        Files.write(photo.toPath(), new byte[500]);
        // A new screen measures the cache again; 500 bytes is under 1 KB, so the label uses bytes
        // and shows 500.0B.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, settingsIntent(user)).setup().get();
        until(() -> text(again, R.id.cache_size_tv).equals("500.0B"));

        // next clicks a row and returns the activity it started, so each of these rows is checked
        // only for its target screen.
        assertEquals(UserAgreementActivity.class.getName(), next(settings, R.id.user_agreement).getComponent().getClassName());
        assertEquals(UserGuidanceActivity.class.getName(), next(settings, R.id.user_guidance).getComponent().getClassName());
        assertEquals(AboutUsActivity.class.getName(), next(settings, R.id.about_sys).getComponent().getClassName());
        assertEquals(AccountAndSafeActivity.class.getName(), next(settings, R.id.setting_account_and_safe).getComponent().getClassName());
        click(settings, R.id.setting_use_name);
        // The profile row starts its screen for a result, so the intent is taken from the
        // for-result queue, and its member list has this user first.
        Intent profile = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(PersonalInformationActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(user[0], profile.<FamilyMember>getParcelableArrayListExtra("ArgFamilyMember").get(0).id);

        // avatar.jpg is written again so the logout can be seen to delete it.
        jpeg(new File(dir, "avatar.jpg"));
        click(settings, R.id.exit);
        button(DialogInterface.BUTTON_POSITIVE);
        // Logout leaves accessToken as an empty string; a removed key would read as the null
        // default instead.
        assertEquals("", prefs().getString("accessToken", null));
        assertFalse(new File(dir, "avatar.jpg").exists());
        assertEquals(LoginChooseActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    /** Avatar (camera, crop), nickname, birthday and sex saved to the server, and back to settings. */
    @Test
    public void personalInformationSavesAvatarNicknameBirthdayAndSex() throws Exception {
        String[] user = server.signedIn("13906000011");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, settingsIntent(user)).setup().get();
        click(settings, R.id.setting_use_name);
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActivityController<PersonalInformationActivity> screen = Robolectric.buildActivity(PersonalInformationActivity.class, started).setup();
        PersonalInformationActivity info = screen.get();
        // Camera and storage permissions are granted before the avatar row is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file-URI rule a device applies at the app's start, by its target SDK.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "initVmDefaults",
                ReflectionHelpers.ClassParameter.from(ApplicationInfo.class, info.getApplicationInfo()));
        click(info, R.id.rl_changeTouXiang);
        // The camera is played by the test: the JPEG written next is the captured picture, and
        // request code 1 is then delivered as the camera's result.
        item(0);
        File shot = jpeg(new File(dir, "avatar.jpg"));
        info.onActivityResult(1, Activity.RESULT_OK, null);
        // That result makes the screen start the crop action on the captured file.
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is also played by the test, which decodes the file the crop intent points at
        // and returns that bitmap in the data extra.
        Bitmap cropped = BitmapFactory.decodeFile(new File(crop.getData().getPath()).getPath());
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The bytes of avatar.jpg at this point are kept to compare with the avatar the server
        // serves later.
        byte[] saved = Files.readAllBytes(shot.toPath());
        assertEquals(40, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.profile_image)).getDrawable()).getBitmap().getWidth());

        click(info, R.id.rl_changeUserName);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.userName_et)).setText(" 阿花 ");
        // The negative button applies the name, and the later assertions show the spaces around it
        // trimmed.
        button(DialogInterface.BUTTON_NEGATIVE);
        click(info, R.id.rl_birthday);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 3);
        // DatePicker months are zero-based, so updateDate(1990, 4, 3) shows as the 5th month and
        // is stored as birthMonth 5.
        button(DialogInterface.BUTTON_POSITIVE);
        click(info, R.id.rl_settingSex);
        // Sex item 1 shows as 女 and is stored on the server as female.
        item(1);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("阿花 1990年5月3日 女", text(info, R.id.tv_nickName) + " " + text(info, R.id.tv_birthday) + " " + text(info, R.id.tv_sex));

        // Choosing save starts the server requests, which run on the screen's httpClient field
        // read below.
        info.onOptionsItemSelected(new RoboMenuItem(R.id.save_person_info));
        // Both replies are queued; the screen closes once both have succeeded.
        OkHttpClient client = ReflectionHelpers.getField(info, "httpClient");
        // Waits up to 30 seconds for the dispatcher to have no running calls, sleeping 10 ms
        // between checks.
        for (long end = System.currentTimeMillis() + 30000; client.dispatcher().runningCallsCount() > 0
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Runs queued main-thread tasks one at a time, at most 100, and stops as soon as the
        // screen is finishing.
        for (int i = 0; i < 100 && !info.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // until then polls for three things together: the finish, a non-empty avatarUrl on
        // users/me, and the nickname in the result's USER_BEAN.
        screen.pause().stop();
        until(() -> info.isFinishing() && !me(user).optString("avatarUrl").isEmpty() && "阿花".equals(
                shadowOf(info).getResultIntent().<FamilyMember>getParcelableExtra("USER_BEAN").nickname));
        // The first persons entry is the signed-in user, and reading the birth fields as ints
        // gives 1990-5-3, the one-based month.
        JSONObject own = server.call("GET", "persons", user[1], null).getJSONArray("data").getJSONObject(0);
        assertEquals("阿花 1990-5-3 female", own.getString("nickname") + " " + own.getInt("birthYear") + "-"
                + own.getInt("birthMonth") + "-" + own.getInt("birthDay") + " " + own.getString("sex"));
        // The avatar the server serves must match the saved avatar.jpg byte for byte.
        try (java.io.InputStream in = new URL(me(user).getString("avatarUrl")).openStream()) {
            assertTrue(java.util.Arrays.equals(saved, in.readAllBytes()));
        }
        // Settings gets the info screen's result code and intent as if returning from it, and
        // idling the looper lets it refresh the nickname label.
        shadowOf(settings).receiveResult(started, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("阿花", text(settings, R.id.tv_nickName));
    }

    /** Personal information: no sex stored shows none; an empty save stays with a toast; a user missing from the list gets the notice and leaves. */
    @Test
    public void personalInformationRefusesEmptySaveAndMissingUser() {
        String[] user = server.signedIn("13906000021");
        Intent intent = settingsIntent(user);
        // Clearing sex in the list read from the intent reaches the screen built from that intent,
        // which then shows an empty sex label.
        intent.<FamilyMember>getParcelableArrayListExtra("ArgFamilyMember").get(0).sex = null;
        PersonalInformationActivity info = Robolectric.buildActivity(PersonalInformationActivity.class, intent).setup().get();
        assertEquals("", text(info, R.id.tv_sex));
        // Saving with nothing edited gives the no-change toast, and the screen stays open.
        info.onOptionsItemSelected(new RoboMenuItem(R.id.save_person_info));
        assertEquals("你没有修改任何信息！", ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());

        // With userId set to an id absent from the member list, the screen cannot find the user
        // and shows the notice dialog at setup.
        prefs().edit().putString("userId", "nobody").commit();
        PersonalInformationActivity missing = Robolectric.buildActivity(PersonalInformationActivity.class, settingsIntent(user)).setup().get();
        assertEquals("用户信息不存在", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The notice's negative button closes the screen, and its result then holds no USER_BEAN.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(missing.isFinishing());
        assertNull(shadowOf(missing).getResultIntent().getParcelableExtra("USER_BEAN"));
    }

    /** The version shown, recommending the app through WeChat, and feedback accepted. */
    @Test
    public void aboutShowsVersionRecommendsAppAndSendsFeedback() {
        // A second server started with --app-url supplies the link the recommendation must carry,
        // and serverUrl is pointed at it so the screen's requests go there.
        TestServer other = TestServer.start("--app-url", "http://127.0.0.1/sysphoto.apk");
        AppConfig.serverUrl = other.url;
        other.signedIn("13906000031");
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("版本:1.0.0", text(about, R.id.version_code));
        click(about, R.id.recommend_friends);
        // The WeChat request is polled for because it is not there right after the click.
        until(() -> MyApplication.wxApi.getLastReq() != null);
        SendMessageToWX.Req req = (SendMessageToWX.Req) MyApplication.wxApi.getLastReq();
        assertEquals("http://127.0.0.1/sysphoto.apk", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(about.getString(R.string.recommend_app_title), req.message.title);
        assertEquals(about.getString(R.string.recommend_app_description), req.message.description);
        // Scene 0 is the WeChat SDK's chat-session scene, so the link goes to a chat rather than
        // the timeline.
        assertEquals(0, req.scene);
        // The message must carry a non-empty thumbnail image.
        assertTrue(req.message.thumbData.length > 0);

        // The intent the feedback row starts is used to build the feedback screen.
        Intent opinion = next(about, R.id.advice_to_us);
        GiveUsOpinionActivity give = Robolectric.buildActivity(GiveUsOpinionActivity.class, opinion).setup().get();
        ((TextView) give.findViewById(R.id.opinion_et)).setText("很好用");
        click(give, R.id.submit_suggestion_btn);
        // Polls until the latest dialog is a support AlertDialog that is showing, the dialog
        // opened once the server replies.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The title view is looked up by the appcompat id because this dialog comes from the
        // support library.
        assertEquals("反馈成功!", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(give.isFinishing());
    }

    /** Feedback the server refuses, or answers with no JSON, is told in a toast and the screen stays. */
    @Test
    public void refusedFeedbackToasts() {
        // A token the server refuses; the empty feedback is sent and the expired-login toast must
        // appear.
        prefs().edit().putString("accessToken", "expired").commit();
        GiveUsOpinionActivity give = Robolectric.buildActivity(GiveUsOpinionActivity.class).setup().get();
        click(give, R.id.submit_suggestion_btn);
        until(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(give.isFinishing());
        // The same screen is used again for the non-JSON reply, which shows it stayed usable after
        // the refusal.
        TestServer.replyWithErrorPage();
        click(give, R.id.submit_suggestion_btn);
        TestServer.showsTheError();
    }

    /** An uncaught exception reaches the CrashHandler MyApplication installed, which writes the log and passes it on. */
    @Test
    public void crashHandlerWritesCrashLog() throws Exception {
        // MyApplication has already installed the singleton as the default handler before the test
        // changes anything.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        Throwable[] passed = new Throwable[1];
        // A recording handler is made the default before init, and the assertion below shows init
        // keeps it as the handler that crashes are passed on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        Throwable crash = new IllegalStateException("boom");
        try {
            // Calls the handler init left as the default directly, so no thread has to die.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            // Cleared in finally so no handler set here outlives the test.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertSame(crash, passed[0]);
        // The log goes to the CrashLog folder of the external directory, in a file named crash_
        // followed by the date and the time to the second.
        File[] logs = new File(StorageUtils.getExternalDir(RuntimeEnvironment.getApplication()), "CrashLog").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("crash_\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.txt"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log, log.contains("App Version: 1.0.0_1\n") && log.contains("java.lang.IllegalStateException: boom"));
    }

    /**
     * Builds the ArgFamilyMember intent the screens read, from the server's persons list for this
     * token in server order, so the signed-in user is entry 0.
     */
    private Intent settingsIntent(String[] user) {
        ArrayList<FamilyMember> members = new ArrayList<>();
        try {
            JSONArray data = server.call("GET", "persons", user[1], null).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject p = data.getJSONObject(i);
                members.add(new FamilyMember(p.getString("id"), p.getString("nickname"), p.getString("avatarUrl"),
                        p.getInt("photoAmount"), p.getInt("eventAmount"), p.getString("surname"), p.getString("name"),
                        p.getInt("birthYear"), p.getInt("birthMonth"), p.getInt("birthDay"), p.getString("sex")));
            }
        } catch (Exception e) {
            // JSON failures are rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return new Intent().putParcelableArrayListExtra("ArgFamilyMember", members);
    }

    /**
     * The users/me data object, or null when the reply has no data object.
     */
    private JSONObject me(String[] user) {
        return server.call("GET", "users/me", user[1], null).optJSONObject("data");
    }

    /**
     * Writes a blank 40x30 bitmap as a JPEG at quality 90, replacing any existing file; the width
     * of 40 is what the profile images are checked against.
     */
    private static File jpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The view must be a TextView, or the cast fails.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper after the click, so posted work such as dialogs, toasts and started
     * activities is in place for the next check.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Intent the click started, or null if it started none.
     */
    static Intent next(Activity activity, int id) {
        click(activity, id);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Works on either kind of AlertDialog; the framework branch covers DatePickerDialog, and the
     * support branch covers the app's own dialogs.
     */
    static void button(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks one row of the latest support AlertDialog's list, passing a freshly built row view,
     * and uses the position as the id too.
     */
    private static void item(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
