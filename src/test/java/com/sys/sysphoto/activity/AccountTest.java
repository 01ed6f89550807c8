/*
 * Drives the account-and-security screens under Robolectric against TestServer. Each test signs a
 * user in on the server, opens AccountAndSafeActivity or AccountBindActivity, clicks and types,
 * then follows each started intent into the next screen. The verified helper runs the shared SMS
 * step: send a code, read it back from the server, submit it and set a password. The started
 * helper waits for the intent an activity launches. Results are checked in three places: the
 * switches on the account screen, the shared prefs, and what the server answers to a later
 * sign-in.
 */
package com.sys.sysphoto.activity;

import static com.sys.sysphoto.TestServer.prefs;
import static com.sys.sysphoto.TestServer.until;
import static com.sys.sysphoto.activity.SettingsTest.click;
import static com.sys.sysphoto.activity.SettingsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.TestServer;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Account and security: the password changed by SMS, binding a phone, binding WeChat. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Server handle the helpers use for sign-ins, raw calls and for reading back the SMS code it
     * issued.
     */
    private TestServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
    }

    /** Changing the password by SMS leads to the login form, and the server then takes only the new password. */
    @Test
    public void passwordChangedBySms() throws Exception {
        String mobile = "13906100001";
        server.signedIn(mobile);
        AccountAndSafeActivity account = Robolectric.buildActivity(AccountAndSafeActivity.class).setup().get();
        // next clicks the change-password row and returns the intent it started; its tag matches
        // the action key that verified later uses to look up the SMS code.
        Intent verify = next(account, R.id.change_password);
        assertEquals("resetPassword", verify.getStringExtra("tag"));
        SettingPasswordActivity set = verified(verify, mobile, "resetPassword", "new456");
        // Completing the password step must open the login form and close both the password and
        // the account screens.
        assertEquals(RegisterAndLoginActivity.class.getName(), started(set).getComponent().getClassName());
        assertTrue(set.isFinishing() && account.isFinishing());
        // The server closes the loop: the new password signs in and abc123 is refused.
        assertTrue(signIn(mobile, "new456").getBoolean("success"));
        assertFalse(signIn(mobile, "abc123").getBoolean("success"));
    }

    /** A WeChat user without a phone binds one: stored as bound, back to the account screen, and a sign-in by phone reaches the same user. */
    @Test
    public void weChatUserBindsPhone() throws Exception {
        String mobile = "13906100011";
        // A WeChat sign-in with a fresh code creates the user on the server; its id, token and
        // mobile are copied into prefs below, so the screen opens as that WeChat user.
        JSONObject wx = server.call("POST", "union/signin/weixin_android", null, "{\"code\":\"t6-wx-1\"}").getJSONObject("data");
        prefs().edit().putBoolean("isFirstStart", false).putString("userId", wx.getString("id"))
                .putString("accessToken", wx.getString("accessToken")).putInt("mobile", wx.getInt("mobile"))
                .putBoolean(AppConfig.isWeChatLogin, true).commit();
        AccountAndSafeActivity account = Robolectric.buildActivity(AccountAndSafeActivity.class).setup().get();
        // Only the WeChat switch is on, and tapping WeChat bind only raises the already-WeChat
        // toast instead of starting a bind.
        assertEquals("phone off, WeChat on", switches(account));
        click(account, R.id.weiXin_bind);
        assertEquals("您已是微信号登录！", ShadowToast.getTextOfLatestToast());

        Intent verify = next(account, R.id.phone_bind);
        assertEquals("bind", verify.getStringExtra("tag"));
        // Binding a phone runs the same SMS flow as the password change, under the bind key.
        SettingPasswordActivity set = verified(verify, mobile, "bind", "bind789");
        // The intent started on completion is reused below to rebuild the account screen, as if
        // returning to it.
        Intent back = started(set);
        assertTrue(set.isFinishing());
        // The bind wrote a non-zero mobile into prefs.
        assertTrue(prefs().getInt("mobile", 0) != 0);
        AccountAndSafeActivity again = Robolectric.buildActivity(AccountAndSafeActivity.class, back).setup().get();
        assertEquals("phone on, WeChat on", switches(again));
        click(again, R.id.phone_bind);
        assertEquals("您已是手机号登录！", ShadowToast.getTextOfLatestToast());
        // A phone sign-in with the password set during the bind returns the WeChat user's id, so
        // the phone joined that same account rather than creating a new one.
        assertEquals(wx.getString("id"), signIn(mobile, "bind789").getJSONObject("data").getString("id"));
    }

    /** A phone user binds WeChat through the stand-in: the code goes to the server, prefs bind_weChat, and the switch turns on. */
    @Test
    public void phoneUserBindsWeChat() throws Exception {
        // signedIn returns the user's id at index 0, compared with the WeChat sign-in result at
        // the end.
        String[] user = server.signedIn("13906100021");
        ActivityController<AccountAndSafeActivity> controller = Robolectric.buildActivity(AccountAndSafeActivity.class).setup();
        assertEquals("phone on, WeChat off", switches(controller.get()));
        click(controller.get(), R.id.weiXin_bind);
        // The bind tap sends an auth request through MyApplication.wxApi; getLastReq exposes it so
        // its scope can be checked.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) MyApplication.wxApi.getLastReq()).scope);
        // The screen is paused before the WeChat reply and resumed after it, and the switches are
        // read only after resume.
        controller.pause();

        // Building WXEntryActivity with an auth code plays WeChat's reply; the test then waits
        // until the bind_weChat pref turns true.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(WXAPIFactory.EXTRA_AUTH_CODE, "t6-wx-2")).setup();
        until(() -> prefs().getBoolean("bind_weChat", false));
        controller.resume();
        assertEquals("phone on, WeChat on", switches(controller.get()));
        // Signing in with the same code now returns the phone user's id, so the code was bound to
        // that account.
        JSONObject wx = server.call("POST", "union/signin/weixin_android", null, "{\"code\":\"t6-wx-2\"}").getJSONObject("data");
        assertEquals(user[0], wx.getString("id"));
    }

    /** The checks before each request (phone, code, password) and the server's refusals, which keep the user on the screen. */
    @Test
    public void badInputAndRefusalsStay() {
        String mobile = "13906100031";
        server.signedIn(mobile);
        // The verify screen is built directly with tag bind, skipping the account screen.
        AccountBindActivity verify = Robolectric.buildActivity(AccountBindActivity.class, new Intent().putExtra("tag", "bind")).setup().get();
        // Local checks run first: an empty phone fails on sending the code, then a ten-digit
        // number fails the format check on next.
        click(verify, R.id.btn_sendIdentifyingCode);
        assertEquals("手机号码不能为空！", ShadowToast.getTextOfLatestToast());
        type(verify, R.id.et_phoneNum, "1390610003");
        click(verify, R.id.btn_next);
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
        type(verify, R.id.et_phoneNum, mobile);
        // A well-formed phone with a code the server never issued passes the local checks, so the
        // refusal comes from the server, and no next screen starts.
        type(verify, R.id.et_identifyingCode, "000000");
        click(verify, R.id.btn_next);
        until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(verify).getNextStartedActivity());

        // The password screen is built with the same wrong code, so its local password checks run
        // first and the server's refusal shows at the end.
        SettingPasswordActivity set = Robolectric.buildActivity(SettingPasswordActivity.class, new Intent()
                .putExtra("phone", mobile).putExtra("verifyCode", "000000").putExtra("tag", "bind")).setup().get();
        click(set, R.id.btn_complete);
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        // The underscore fails the local password rule; abc12345 passes it and reaches the server,
        // which refuses the code, so the screen stays open and mobile stays 0 in prefs.
        type(set, R.id.et_password, "ab_12345");
        click(set, R.id.btn_complete);
        assertEquals("密码必须是6-16位字母或数字！", ShadowToast.getTextOfLatestToast());
        type(set, R.id.et_password, "abc12345");
        click(set, R.id.btn_complete);
        until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(set.isFinishing());
        assertEquals(0, prefs().getInt("mobile", 0));
    }

    /** Replies that are not JSON to the SMS code, its check and the WeChat bind, and a failed bind, show the error. */
    @Test
    public void repliesThatAreNotJsonAndFailuresShowTheError() {
        String mobile = "13906100041";
        server.signedIn(mobile);
        AccountBindActivity verify = Robolectric.buildActivity(AccountBindActivity.class, new Intent().putExtra("tag", "bind")).setup().get();
        // From here the server replies with an error page instead of JSON, so sending the code and
        // checking it each end in the error that showsTheError expects.
        TestServer.replyWithErrorPage();
        type(verify, R.id.et_phoneNum, mobile);
        click(verify, R.id.btn_sendIdentifyingCode);
        TestServer.showsTheError();
        type(verify, R.id.et_identifyingCode, "123456");
        click(verify, R.id.btn_next);
        TestServer.showsTheError();
        assertNull(shadowOf(verify).getNextStartedActivity());
        AccountAndSafeActivity account = Robolectric.buildActivity(AccountAndSafeActivity.class).setup().get();
        // The WeChat bind is tried twice, against the server returning the error page and against
        // port 1 on the loopback address; each must show the error and leave bind_weChat false.
        for (String url : new String[]{AppConfig.serverUrl, "http://127.0.0.1:1"}) {
            AppConfig.serverUrl = url;
            click(account, R.id.weiXin_bind);
            Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(WXAPIFactory.EXTRA_AUTH_CODE, "t6-wx-3")).setup();
            TestServer.showsTheError();
        }
        assertFalse(prefs().getBoolean("bind_weChat", false));
    }


    /**
     * Types the phone, requests a code, and waits until the server has issued one for this phone
     * and action. It then submits that code, opens the password screen from the intent the verify
     * screen started, and submits the password. It returns without waiting for the password
     * request, so callers follow up with started(set).
     */
    private SettingPasswordActivity verified(Intent intent, String mobile, String action, String password) {
        AccountBindActivity verify = Robolectric.buildActivity(AccountBindActivity.class, intent).setup().get();
        type(verify, R.id.et_phoneNum, mobile);
        click(verify, R.id.btn_sendIdentifyingCode);
        until(() -> server.smsCode(mobile, action) != null);
        type(verify, R.id.et_identifyingCode, server.smsCode(mobile, action));
        click(verify, R.id.btn_next);
        SettingPasswordActivity set = Robolectric.buildActivity(SettingPasswordActivity.class, started(verify)).setup().get();
        type(set, R.id.et_password, password);
        click(set, R.id.btn_complete);
        return set;
    }

    private static Intent started(Activity activity) {
        // A one-element array holds the intent because the lambda may only capture effectively
        // final locals; getNextStartedActivity removes the intent from the shadow's list, so each
        // call sees a later launch.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Formats both switch states, e.g. "phone on, WeChat off", so one assertEquals checks the
     * pair.
     */
    private static String switches(AccountAndSafeActivity account) {
        return "phone " + (((SwitchCompat) account.findViewById(R.id.sw_phone_bind)).isChecked() ? "on" : "off")
                + ", WeChat " + (((SwitchCompat) account.findViewById(R.id.sw_wei_xin_bind)).isChecked() ? "on" : "off");
    }

    /**
     * Sets the text directly, with no key events or focus change.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Form-encoded mobile sign-in sent straight to the server, bypassing the app, to check which
     * password it accepts.
     */
    private JSONObject signIn(String mobile, String password) {
        return server.call("POST", "mobile/signin", null, "userName=" + mobile + "&password=" + password);
    }
}
