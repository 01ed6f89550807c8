/*
 * Robolectric tests of where the splash screen sends the user: to the guide on first launch, and
 * otherwise to main or the login chooser, depending on how the server answers the stored access
 * token. Each case edits the shared preferences, then next() builds a new SplashActivity and polls
 * until it has started an activity, because the token check answers later.
 */
package com.sys.sysphoto.activity;

import static com.sys.sysphoto.TestServer.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sys.sysphoto.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start routing from SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private TestServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
    }


    @Test
    public void firstLaunchOpensTheGuide() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The first launch clears isFirstStart, so later starts skip the guide.
        assertFalse(prefs().getBoolean("isFirstStart", true));
    }

    @Test
    public void acceptedTokenOpensMainAndNoneOrRefusedOpensLoginChooser() throws Exception {
        // A sign-in on the weixin_android route gives a token the server accepts.
        String token = server.call("POST", "union/signin/weixin_android", null, "{\"code\":\"start\"}")
                .getJSONObject("data").getString("accessToken");
        prefs().edit().putBoolean("isFirstStart", false).putString("accessToken", token).commit();
        assertEquals(MainActivity.class.getName(), next());
        prefs().edit().putString("accessToken", "").commit();
        assertEquals(LoginChooseActivity.class.getName(), next());
        // A token the server refuses must lead to the same place as an empty one.
        prefs().edit().putString("accessToken", "refused").commit();
        assertEquals(LoginChooseActivity.class.getName(), next());
    }

    /** A token check answered with a page that is not JSON leads to the login chooser, as a failed request does. */
    @Test
    public void replyThatIsNotJsonOpensLoginChooser() {
        prefs().edit().putBoolean("isFirstStart", false).putString("accessToken", "any").commit();
        TestServer.replyWithErrorPage();
        assertEquals(LoginChooseActivity.class.getName(), next());
    }

    /**
     * Builds a new splash on each call so that it reads the current prefs; the one-slot array lets
     * the lambda keep the intent it found.
     */
    private String next() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] started = new Intent[1];
        TestServer.until(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return started[0].getComponent().getClassName();
    }
}
