/*
 * Drives the login chooser, phone login, registration, password reset and WeChat login screens
 * under Robolectric against the shared TestServer. Each test reads the app's stored session
 * through the prefs helper and checks it against the server's own view of the user. The private
 * helpers underneath find the visible form, type into it, click while draining the main looper,
 * and wait for and open the next activity. Each test signs up its own phone number, so tests that
 * share the server do not collide.
 */
package com.sys.sysphoto.activity;

import static com.sys.sysphoto.TestServer.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.TestServer;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The login chooser, phone login, registration, forgotten password and WeChat login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Obtained fresh for each test in setUp; used to create users, read SMS codes and call the
     * server directly.
     */
    private TestServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
    }

    /** The agreement words link to the agreement screen; the phone button opens the phone form. */
    @Test
    public void chooserLinksTheAgreementAndOpensThePhoneForm() {
        LoginChooseActivity choose = Robolectric.buildActivity(LoginChooseActivity.class).setup().get();
        TextView agreementLine = (TextView) choose.findViewById(R.id.userAgreement_tv);
        Spanned text = (Spanned) agreementLine.getText();
        assertEquals("注册表明您同意用户协议", text.toString());
        ForegroundColorSpan colour = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals(choose.getColor(R.color.colorAccent), colour.getForegroundColor());
        // The line has 7 characters before 用户协议, so the coloured span starts at index 7, the same
        // place the link text starts.
        assertEquals(7, text.getSpanStart(colour));
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("用户协议", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Calling the span's onClick directly stands in for a tap on those words.
        links[0].onClick(agreementLine);
        UserAgreementActivity agreement = (UserAgreementActivity) open(next(choose));
        assertEquals("用户协议", ((TextView) agreement.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(agreement.getString(R.string.user_agreement),
                ((TextView) agreement.findViewById(R.id.tv_content)).getText().toString());
        // android.R.id.home is the toolbar's up button, and selecting it must close the agreement
        // screen.
        agreement.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(agreement.isFinishing());
        choose.findViewById(R.id.phone_registerLogin).performClick();
        assertEquals(RegisterAndLoginActivity.class.getName(), next(choose).getComponent().getClassName());
        assertTrue(choose.isFinishing());
    }

    /** A phone login keeps the server's session in the prefs and opens MainActivity. */
    @Test
    public void phoneLoginKeepsTheSessionAndOpensMain() throws Exception {
        // signUp returns the user id in element 0 and the access token in element 1; the
        // UserInfoActivity extras further down use the same order.
        String[] user = server.signUp("13711110001", "abc123");
        RegisterAndLoginActivity login = Robolectric.buildActivity(RegisterAndLoginActivity.class).setup().get();
        type(login, R.id.et_phoneNum, "13711110001");
        type(login, R.id.et_password, "abc123");
        login.findViewById(R.id.btn_multi).performClick();
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        // Finishing happens after the server's reply, so it is awaited instead of being asserted
        // at once.
        TestServer.until(login::isFinishing);
        assertEquals(user[0], prefs().getString("userId", null));
        // The default true passed here means a missing key would also fail the test, so both flags
        // must have been written as false.
        assertFalse(prefs().getBoolean("is_weChat_login", true));
        assertFalse(prefs().getBoolean("bind_weChat", true));
        // Calling the server with the stored token proves that the saved session is live and
        // belongs to the same user.
        JSONObject me = server.call("GET", "users/me", prefs().getString("accessToken", ""), null);
        assertEquals(user[0], me.getJSONObject("data").getString("id"));
    }

    /** Each bad input is refused before any request, and a refused login shows the server's reason. */
    @Test
    public void loginRefusesBadInputAndShowsTheServersRefusal() {
        server.signUp("13711110002", "abc123");
        RegisterAndLoginActivity login = Robolectric.buildActivity(RegisterAndLoginActivity.class).setup().get();
        // The cases cover an empty phone; a 10-digit phone; an empty password; a 5-character
        // password; and a password containing an underscore. Each one must be refused with the
        // given toast.
        String[][] cases = {{"", "abc123", "手机号码不能为空！"}, {"1371111000", "abc123", "手机号码格式错误"},
                {"13711110002", "", "密码不能为空！"}, {"13711110002", "abc12", "密码必须是6-16位字母或数字！"},
                {"13711110002", "abc_123", "密码必须是6-16位字母或数字！"}};
        for (String[] c : cases) {
            type(login, R.id.et_phoneNum, c[0]);
            type(login, R.id.et_password, c[1]);
            login.findViewById(R.id.btn_multi).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // No dialog ever appears in these cases. A real request does show one, as the check
            // after the wrong password confirms.
            assertNull(ShadowDialog.getLatestDialog());
        }
        // The phone field still holds 13711110002 from the last case, so only the password is
        // wrong here.
        type(login, R.id.et_password, "abc124");
        login.findViewById(R.id.btn_multi).performClick();
        TestServer.until(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog must be dismissed once the refusal arrives, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs().getString("accessToken", null));
    }

    /** SMS code, its check, the password, the nickname on the server, then MainActivity. */
    @Test
    public void registrationCreatesTheUserWithItsNicknameAndOpensMain() throws Exception {
        // The flag is set to true in advance, so an unchecked bind switch later shows that
        // registration reset it.
        prefs().edit().putBoolean("bind_weChat", true).commit();
        RegisterAndLoginActivity register = Robolectric.buildActivity(RegisterAndLoginActivity.class).setup().get();
        click(register.findViewById(R.id.register_textview));
        assertEquals("手机注册", ((TextView) register.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("下一步", ((Button) register.findViewById(R.id.btn_multi)).getText().toString());
        type(register, R.id.et_phoneNum, "13711110003");
        // The send button lives inside the visible form, so it is looked up through form rather
        // than on the activity.
        Button send = form(register).findViewById(R.id.btn_sendIdentifyingCode);
        click(send);
        // The button is disabled as soon as the code is requested and stays that way for the
        // countdown.
        assertFalse(send.isEnabled());
        // The code arrives on the server side only after the request completes, so the test waits
        // for it before typing it.
        TestServer.until(() -> server.smsCode("13711110003", "register") != null);
        type(register, R.id.identifyingCode_et, server.smsCode("13711110003", "register"));
        click(register.findViewById(R.id.btn_multi));
        SetPasswordActivity setPassword = (SetPasswordActivity) open(next(register));
        ((EditText) setPassword.findViewById(R.id.et_setting_password)).setText("abc123");
        click(setPassword.findViewById(R.id.setPassword_complete));
        UserInfoActivity info = (UserInfoActivity) open(next(setPassword));
        // The token is read only after the set-password screen finishes, so it is the one stored
        // by registration.
        TestServer.until(setPassword::isFinishing);
        String token = prefs().getString("accessToken", "");
        assertFalse(prefs().getBoolean("is_weChat_login", true));
        AccountAndSafeActivity account = Robolectric.buildActivity(AccountAndSafeActivity.class).setup().get();
        assertFalse(((SwitchCompat) account.findViewById(R.id.sw_wei_xin_bind)).isChecked());
        ((EditText) info.findViewById(R.id.userName_et)).setText("小明");
        click(info.findViewById(R.id.btn_complete));
        assertEquals(MainActivity.class.getName(), next(info).getComponent().getClassName());
        JSONObject me = server.call("GET", "users/me", token, null).getJSONObject("data");
        assertEquals(prefs().getString("userId", null), me.getString("id"));
        assertEquals("小明", me.getString("nickname"));
        // A direct sign-in with the chosen password proves the password was saved on the server.
        assertTrue(server.call("POST", "mobile/signin", null, "userName=13711110003&password=abc123").getBoolean("success"));
        // Moving the clock forward 60 seconds runs the send button's countdown to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(send.isEnabled());
        assertEquals("发送验证码", send.getText().toString());
    }

    /** Bad phone, empty or wrong code, bad password, a taken number and an empty nickname are refused. */
    @Test
    public void registrationRefusesBadInputAndShowsTheServersRefusals() {
        server.signUp("13711110004", "abc123");
        RegisterAndLoginActivity register = Robolectric.buildActivity(RegisterAndLoginActivity.class).setup().get();
        click(register.findViewById(R.id.register_textview));
        Button send = form(register).findViewById(R.id.btn_sendIdentifyingCode);
        click(send);
        assertEquals("手机号码不能为空！", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_phoneNum, "1371111000");
        click(send);
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
        // A refused phone number must leave the send button enabled and must not open a request
        // dialog.
        assertTrue(send.isEnabled());
        assertNull(ShadowDialog.getLatestDialog());
        type(register, R.id.et_phoneNum, "13711110005");
        click(register.findViewById(R.id.btn_multi));
        assertEquals("验证码不能为空！", ShadowToast.getTextOfLatestToast());
        type(register, R.id.identifyingCode_et, "12345");
        click(register.findViewById(R.id.btn_multi));
        TestServer.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(register).getNextStartedActivity());
        type(register, R.id.et_phoneNum, "13711110004");
        // The code from signUp is kept so the wait below can tell when a new code has been issued
        // for this number.
        String signUpCode = server.smsCode("13711110004", "register");
        click(send);
        TestServer.until(() -> !signUpCode.equals(server.smsCode("13711110004", "register")));
        type(register, R.id.identifyingCode_et, server.smsCode("13711110004", "register"));
        click(register.findViewById(R.id.btn_multi));
        SetPasswordActivity setPassword = (SetPasswordActivity) open(next(register));
        ((EditText) setPassword.findViewById(R.id.et_setting_password)).setText("abc 123");
        click(setPassword.findViewById(R.id.setPassword_complete));
        assertEquals("密码必须是6-16位字母或数字！", ShadowToast.getTextOfLatestToast());
        ((EditText) setPassword.findViewById(R.id.et_setting_password)).setText("abc123");
        click(setPassword.findViewById(R.id.setPassword_complete));
        // The taken number is only refused at the set-password step, once the server answers.
        TestServer.until(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(setPassword).getNextStartedActivity());
        String[] user = server.signUp("13711110006", "abc123");
        // The info screen is built directly with the user_id and access_token extras, using a
        // fresh user from signUp.
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, new Intent()
                .putExtra("user_id", user[0]).putExtra("access_token", user[1])).setup().get();
        click(info.findViewById(R.id.btn_complete));
        assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    /** Code, check, new password on the server, and back to the login form with the phone filled in. */
    @Test
    public void forgottenPasswordSetsTheNewOneAndFillsThePhoneIn() throws Exception {
        server.signUp("13711110007", "abc123");
        // The controller is kept so that the login screen's lifecycle can be stepped by hand
        // around the result.
        ActivityController<RegisterAndLoginActivity> controller =
                Robolectric.buildActivity(RegisterAndLoginActivity.class).setup();
        RegisterAndLoginActivity login = controller.get();
        click(login.findViewById(R.id.btn_forgetPassword));
        assertEquals("下一步", ((Button) login.findViewById(R.id.btn_multi)).getText().toString());
        type(login, R.id.et_phoneNum, "13711110007");
        click(form(login).findViewById(R.id.btn_sendIdentifyingCode));
        TestServer.until(() -> server.smsCode("13711110007", "resetPassword") != null);
        type(login, R.id.identifyingCode_et, server.smsCode("13711110007", "resetPassword"));
        click(login.findViewById(R.id.btn_multi));
        // A one-element array lets the waiting lambda store the intent it finds, since the lambda
        // cannot assign to a local variable.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        TestServer.until(() -> (request[0] = shadowOf(login).getNextStartedActivityForResult()) != null);
        // Request code 1 is the one the login screen must recognise when the result comes back.
        assertEquals(1, request[0].requestCode);
        // Pausing and stopping the login screen matches what happens while another activity covers
        // it.
        controller.pause().stop();
        SetPasswordActivity setPassword = (SetPasswordActivity) open(request[0].intent);
        ((EditText) setPassword.findViewById(R.id.et_setting_password)).setText("xyz789");
        click(setPassword.findViewById(R.id.setPassword_complete));
        TestServer.until(setPassword::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setPassword).getResultCode());
        // Restart, result delivery and resume follow that order so the result lands while the
        // screen is coming back, as it would on a device.
        controller.restart();
        shadowOf(login).receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(setPassword).getResultIntent());
        controller.resume();
        // The returned result must put the phone number back and switch the form to login mode.
        assertEquals("13711110007", ((EditText) form(login).findViewById(R.id.et_phoneNum)).getText().toString());
        assertEquals("登录", ((Button) login.findViewById(R.id.btn_multi)).getText().toString());
        assertTrue(server.call("POST", "mobile/signin", null, "userName=13711110007&password=xyz789").getBoolean("success"));
        // The old password must stop working once the new one is set.
        assertFalse(server.call("POST", "mobile/signin", null, "userName=13711110007&password=abc123").getBoolean("success"));
    }

    /** WeChat's reply brought to WXEntryActivity signs the user in on the server and opens MainActivity. */
    @Test
    public void weChatLoginKeepsTheSessionAndOpensMain() throws Exception {
        LoginChooseActivity choose = Robolectric.buildActivity(LoginChooseActivity.class).setup().get();
        choose.findViewById(R.id.weiXin_fastLogin).performClick();
        // The request recorded by MyApplication.wxApi must ask for the snsapi_userinfo scope.
        SendAuth.Req req = (SendAuth.Req) MyApplication.wxApi.getLastReq();
        assertEquals("snsapi_userinfo", req.scope);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // This intent plays WeChat's reply: error code 0 and an auth code that the server accepts.
        Intent reply = new Intent(choose, WXEntryActivity.class)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0).putExtra(WXAPIFactory.EXTRA_AUTH_CODE, "wx-t1-code");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
        // Building WXEntryActivity must close the dialog that the chooser opened.
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), next(entry).getComponent().getClassName());
        assertTrue(prefs().getBoolean("is_weChat_login", false));
        // Here mobile is 0 because no phone is bound; the later test expects 1 after binding one.
        assertEquals(0, prefs().getInt("mobile", -1));
        JSONObject me = server.call("GET", "users/me", prefs().getString("accessToken", ""), null);
        assertEquals(prefs().getString("userId", null), me.getJSONObject("data").getString("id"));
    }

    /** Replies that are not JSON to the login, the SMS code and its check close the dialog and show the error. */
    @Test
    public void repliesThatAreNotJsonShowTheError() {
        RegisterAndLoginActivity login = Robolectric.buildActivity(RegisterAndLoginActivity.class).setup().get();
        // From here on the server answers with an error page, so each of the three requests below
        // must show the error.
        TestServer.replyWithErrorPage();
        type(login, R.id.et_phoneNum, "13711110008");
        type(login, R.id.et_password, "abc123");
        click(login.findViewById(R.id.btn_multi));
        // After the failed login, the test switches to the reset form and checks both the code
        // request and the code check.
        TestServer.showsTheError();
        click(login.findViewById(R.id.btn_forgetPassword));
        type(login, R.id.et_phoneNum, "13711110008");
        click(form(login).findViewById(R.id.btn_sendIdentifyingCode));
        TestServer.showsTheError();
        type(login, R.id.identifyingCode_et, "123456");
        click(login.findViewById(R.id.btn_multi));
        TestServer.showsTheError();
    }

    /** A WeChat account with a phone is stored as bound, and a sign-in reply that is not JSON shows the error. */
    @Test
    public void weChatLoginStoresTheBoundPhoneAndShowsABadReply() throws Exception {
        // Server-side setup first: sign in with a WeChat code, request a bind SMS code, then bind
        // a phone to that account.
        String token = server.call("POST", "union/signin/weixin_android", null, "{\"code\":\"wx-t2-code\"}")
                .getJSONObject("data").getString("accessToken");
        server.call("POST", "uitls/captcha/sms", null, "mobile=13711110009&action=bind");
        TestServer.until(() -> server.smsCode("13711110009", "bind") != null);
        server.call("POST", "mobile/bind", token, "phoneNumber=13711110009&password=abc123&verifyCode="
                + server.smsCode("13711110009", "bind"));
        LoginChooseActivity choose = Robolectric.buildActivity(LoginChooseActivity.class).setup().get();
        choose.findViewById(R.id.weiXin_fastLogin).performClick();
        // This reply carries only the auth code and no error code extra.
        Intent reply = new Intent(choose, WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_AUTH_CODE, "wx-t2-code");
        // next waits until MainActivity is started, so the prefs are checked after sign-in
        // completes.
        next(Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get());
        assertEquals(1, prefs().getInt("mobile", 0));
        TestServer.replyWithErrorPage();
        // The same reply is replayed against the error page to check the failure path.
        Robolectric.buildActivity(WXEntryActivity.class, reply).setup();
        TestServer.showsTheError();
    }


    /**
     * Builds and sets up whatever activity class the intent names; an unknown class name fails the
     * test as an AssertionError.
     */
    private static Activity open(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits through TestServer.until until the activity has started something, then returns that
     * intent; the array holds the value the lambda finds.
     */
    private static Intent next(Activity activity) {
        Intent[] started = new Intent[1];
        TestServer.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Draining the main looper after the click lets work posted by the click handler run before
     * the test's next check.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first visible child of the content area, which is the form currently shown; if
     * all are hidden, the test fails.
     */
    private static View form(RegisterAndLoginActivity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.registerAndLogin_Content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                return content.getChildAt(i);
            }
        }
        throw new AssertionError("no form shown");
    }

    /**
     * Typing goes through form, so only fields in the visible form are changed, even when a hidden
     * form has a field with the same id.
     */
    private static void type(RegisterAndLoginActivity activity, int id, String text) {
        ((EditText) form(activity).findViewById(id)).setText(text);
    }
}
