/*
 * Drives MainActivity and DetailsFindActivity under Robolectric against a TestServer, signing in a
 * different mobile number before each activity is built. Tests wait for background work with
 * TestServer.until conditions rather than fixed timing, except where a reply must be shown not to
 * arrive. The update-check tests start extra servers with chosen latest-version flags and point
 * the static AppConfig.serverUrl at them, then restore it in finally so later tests reach the
 * shared server again. Helpers find the shown alert, press a share button and read back the
 * request, and scan thread stacks to tell whether an activity's background work is still running.
 */
package com.sys.sysphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.TestServer;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.AppConfig;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.Permission;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

/** The main screen's tabs and exit, the update check, the discover tab and its details. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Shared server fetched before each test; its url is what AppConfig.serverUrl is reset to
     * after a test switches servers.
     */
    private TestServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
    }

    /**
     * Signing in before the build lets the activity start signed in; setup() runs it through
     * create, start and resume, and the wait for the mine timeline means callers start from a
     * loaded default tab.
     */
    private static MainActivity main(TestServer server, String mobile) {
        server.signedIn(mobile);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.until(() -> visible(main, "MyTimeLineFragmentTag"));
        return main;
    }

    /**
     * False both when no fragment with the tag was added and when it exists but is hidden, so tab
     * switches that hide fragments read as not visible.
     */
    private static boolean visible(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    /**
     * Only the key-down event is sent; the tests rely on it alone to trigger the activity's back
     * handling.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The three tabs show their fragments one at a time; two quick back presses finish the app and exit. */
    @Test
    public void tabsSwitchAndTwoBackPressesExit() {
        MainActivity main = main(server, "13900080001");
        // The tags and tabs arrays are parallel: clicking tabs[i] should show only the fragment
        // tagged tags[i].
        String[] tags = {"FindFragmentTag", "TakePhotoFragmentTag", "MyTimeLineFragmentTag"};
        int[] tabs = {R.id.find, R.id.take_photo, R.id.mine};
        int accent = main.getResources().getColor(R.color.colorAccent);
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // A condition that is already true is used only for the single pass until makes, so
            // the tab switch settles before the checks.
            TestServer.until(() -> true);
            for (int j = 0; j < tags.length; j++) {
                // For each pair, only the clicked tab's fragment is visible and only its label
                // uses the accent colour; with i = 0 (find), FindFragmentTag must be visible and
                // the other two hidden.
                assertEquals(tags[j], i == j, visible(main, tags[j]));
                assertEquals(i == j, ((TextView) main.findViewById(tabs[j])).getCurrentTextColor() == accent);
            }
        }
        // The second back press calls System.exit; this security manager allows every permission
        // check but throws from checkExit, so the exit becomes a catchable SecurityException
        // instead of stopping the test JVM.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            back(main);
            // The first press only warns with a toast and leaves the activity running.
            assertEquals("再按一次退出岁月相册", ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            back(main);
            // Reached only when the second press did not try to exit.
            fail("no exit");
        } catch (SecurityException e) {
            // Status 0 together with isFinishing shows the activity was finished before the exit
            // call.
            assertEquals("exit 0", e.getMessage());
            assertTrue(main.isFinishing());
        } finally {
            // Restoring the previous manager lets later tests and the runner exit normally.
            System.setSecurityManager(previous);
        }
    }

    /** On a member's timeline the photo tab opens the camera for that member, and back returns to the mine tab. */
    @Test
    public void photoTabOnMemberTimelineAndBackToMine() throws Exception {
        // signedIn returns the user's id at index 0 (the access token is at index 1, as the photo
        // tests use).
        String userId = server.signedIn("13900080002")[0];
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.family_member_recycler_view);
        // Child 0 is the user's own entry, as the id check on the started intent confirms.
        TestServer.until(() -> strip.getAdapter().getItemCount() > 1 && strip.getChildCount() > 1);
        strip.getChildAt(0).findViewById(R.id.family_member_ll).performClick();
        TestServer.until(() -> visible(main, "FamilyTimeLineFragmentTag"));
        assertFalse(visible(main, "MyTimeLineFragmentTag"));
        // On a member's timeline the photo tab launches the camera screen for that member instead
        // of switching tabs.
        main.findViewById(R.id.take_photo).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(FamilyMemberTakePhotoActivity.class.getName(), camera.getComponent().getClassName());
        FamilyMember member = (FamilyMember) camera.getParcelableArrayListExtra("ArgFamilyMember").get(0);
        assertEquals(userId, member.id);
        // Back here leaves the member timeline for the mine tab; the null toast shows it did not
        // count as the first exit press.
        back(main);
        TestServer.until(() -> visible(main, "MyTimeLineFragmentTag"));
        assertFalse(visible(main, "FamilyTimeLineFragmentTag"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A newer version on the server shows the dialog; accepting it queues the download of its url. */
    @Test
    public void newerVersionQueuesTheDownload() {
        // serve returns the full url of the bytes on the test http server; one byte is enough
        // because only the url is checked.
        String apk = TestServer.serve("/sysphoto.apk", "application/vnd.android.package-archive", new byte[]{1});
        // The next test treats 1.0.0 as the app's own version, so 1.0.10 here must be judged newer
        // for the dialog to appear.
        TestServer newer = TestServer.start("--latest-version", "1.0.10", "--latest-url", apk);
        AppConfig.serverUrl = newer.url;
        try {
            MainActivity main = main(newer, "13900080003");
            TestServer.until(() -> alert() != null);
            assertEquals(main.getString(R.string.update_description),
                    ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Accepting first asks for external storage write access, which must be granted before
            // anything is queued.
            TestServer.until(() -> shadowOf(main).getLastRequestedPermission() != null);
            String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
            assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
            // Robolectric shows no permission prompt, so the grant is recorded on the application
            // and the result is delivered by hand with the request's own code.
            shadowOf(main.getApplication()).grantPermissions(asked);
            main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // The app stores the DownloadManager id under downloadApkId; -1 is the default when
            // nothing was stored.
            long id = TestServer.prefs().getLong("downloadApkId", -1);
            DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
            ShadowDownloadManager.ShadowRequest request = shadowOf(((ShadowDownloadManager) shadowOf(downloads)).getRequest(id));
            assertEquals(Uri.parse(apk), request.getUri());
            assertEquals("岁月相册", request.getTitle());
            assertEquals("application/vnd.android.package-archive", request.getMimeType());
        } finally {
            AppConfig.serverUrl = server.url;
        }
    }

    /** An equal, older, shorter or non-numeric server version, or one without a url, shows no dialog and crashes nothing. */
    @Test
    public void sameOrOlderVersionOrNoUrlShowsNoDialog() throws Exception {
        // Cases in order: equal version, older version, empty url, a two-part version and a
        // non-numeric suffix; none should lead to a dialog, so the urls are never fetched.
        String[][] cases = {{"1.0.0", "http://127.0.0.1:9/a.apk"}, {"0.9.9", "http://127.0.0.1:9/a.apk"}, {"1.1.0", ""},
                {"1.0", "http://127.0.0.1:9/a.apk"}, {"1.0.0-beta", "http://127.0.0.1:9/a.apk"}};
        // A default handler catches exceptions thrown on any thread, so a failure while parsing
        // the version in the background fails the test through crash[0].
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            for (int i = 0; i < cases.length; i++) {
                TestServer other = TestServer.start("--latest-version", cases[i][0], "--latest-url", cases[i][1]);
                AppConfig.serverUrl = other.url;
                // Each case signs in a different number, 13900080010 to 13900080014, so every
                // activity starts with its own account.
                MainActivity main = main(other, "1390008001" + i);
                RecyclerView strip = (RecyclerView) main.findViewById(R.id.family_member_recycler_view);
                // Once members load, the 500 ms sleep gives the version reply time to arrive, and
                // the following until lets its handling run before the checks.
                TestServer.until(() -> strip.getAdapter().getItemCount() > 1);
                Thread.sleep(500);
                TestServer.until(() -> true);
                assertNull(cases[i][0], alert());
                assertNull(cases[i][0], crash[0]);
            }
        } finally {
            AppConfig.serverUrl = server.url;
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** A page link on the discover tab opens its details, whose share meta goes to WeChat with the page's picture. */
    @Test
    public void discoverLinkOpensDetailsAndSharesThePage() throws Exception {
        // A 40 x 30 picture, whose width 40 tells it apart from the default thumbnail width of 48
        // checked below.
        String picture = TestServer.serve("/share.png", "image/png", png(40, 30));
        // The title meta uses a mixed-case name while the title assertion expects it read, and the
        // image address drops its scheme, so the app must still resolve it.
        String page = TestServer.serve("/show/1.html", "text/html; charset=utf-8", ("<html><head>"
                + "<meta name=\"SYS-share-title\" content=\"春游\"><meta name=\"sys-share-description\" content=\"一家人\">"
                + "<meta name=\"sys-share-img\" content=\"" + picture.substring("http://".length()) + "\">"
                + "</head><body>show</body></html>").getBytes("UTF-8"));
        MainActivity main = main(server, "13900080004");
        main.findViewById(R.id.find).performClick();
        TestServer.until(() -> visible(main, "FindFragmentTag"));
        WebView web = (WebView) main.getSupportFragmentManager().findFragmentByTag("FindFragmentTag").getView().findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link that is not a details page is left to the WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(web, link("https://show.memories.example/list")));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, link(page)));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsFindActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(page, details.getStringExtra("url"));
        ActivityController<DetailsFindActivity> controller = Robolectric.buildActivity(DetailsFindActivity.class, details).setup();
        // Waits until the page was fetched and no thread runs an inner class of
        // DetailsFindActivity, that is, its background loading of the share meta has ended.
        TestServer.until(() -> TestServer.hits.containsKey("/show/1.html") && !running(DetailsFindActivity.class));
        SendMessageToWX.Req req = share(controller.get(), R.id.circle_of_friends);
        // Scene 1 is the Moments timeline and scene 0 a chat, the SDK's WXSceneTimeline and
        // WXSceneSession values.
        assertEquals(1, req.scene);
        assertEquals(page, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("春游", req.message.title);
        assertEquals("一家人", req.message.description);
        assertEquals(40, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
        // Sharing sets RESULT_OK on the details activity.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    /** A page without share meta is shared with the default texts and the app logo. */
    @Test
    public void pageWithoutShareMetaUsesDefaults() throws Exception {
        String page = TestServer.serve("/show/plain.html", "text/html", "<html><head><title>t</title></head></html>".getBytes("UTF-8"));
        DetailsFindActivity details = Robolectric.buildActivity(DetailsFindActivity.class, new Intent().putExtra("url", page)).setup().get();
        TestServer.until(() -> TestServer.hits.containsKey("/show/plain.html") && !running(DetailsFindActivity.class));
        SendMessageToWX.Req req = share(details, R.id.wexin_friends);
        assertEquals(0, req.scene);
        assertEquals("岁月树", req.message.title);
        assertEquals("岁月树", req.message.description);
        // 48 is the width of the app logo thumbnail, distinct from the served 40-wide picture.
        assertEquals(48, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
    }

    private static AlertDialog alert() {
        // Returns the first AlertDialog among the shown dialogs, skipping other dialog types, or
        // null when there is none.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().orElse(null);
    }

    private static SendMessageToWX.Req share(DetailsFindActivity details, int button) {
        // The previous request is compared by identity, so a new request counts even when its
        // contents equal the last one.
        Object before = MyApplication.wxApi.getLastReq();
        // The finish menu item opens the share dialog whose buttons choose the scene.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.edit_finish));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        TestServer.until(() -> MyApplication.wxApi.getLastReq() != before);
        return (SendMessageToWX.Req) MyApplication.wxApi.getLastReq();
    }

    private static boolean running(Class<?> type) {
        // Only frames of nested or anonymous classes (name plus "$") count, so the activity's own
        // methods on the main thread do not keep this true.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.stream(thread.getValue()).anyMatch(f -> f.getClassName().startsWith(type.getName() + "$"))) {
                return true;
            }
        }
        return false;
    }

    private static WebResourceRequest link(String url) {
        // Minimal request for shouldOverrideUrlLoading: a main-frame GET with a user gesture, not
        // a redirect, with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO writes real PNG bytes on the test JVM; a new TYPE_INT_RGB image is all black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
