/*
 * Drives a phone-number screen with three forms (login, registration and password reset) that
 * share one toolbar title, two tab labels and one submit button. The mode field decides what the
 * submit button does. Login posts the credentials and opens MainActivity. Registration and reset
 * first check the SMS code and then hand off to SetPasswordActivity. The fragments ask for SMS
 * codes through the two listener callbacks, which start a resend countdown and post the request.
 * Every request is enqueued on OkHttp, and its callback reports back by sending a Message to
 * handler with what set to 1, 0 or -1.
 */
package com.sys.sysphoto.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.fragment.ForgetPasswordFragment;
import com.sys.sysphoto.fragment.LoginFragment;
import com.sys.sysphoto.fragment.RegisterFragment;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.wxapi.WXEntryActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both fragment listener interfaces so RegisterFragment and ForgetPasswordFragment can
 * ask this activity to validate a number, start the resend countdown and send a code.
 */
public class RegisterAndLoginActivity extends BaseActivity implements View.OnClickListener, ForgetPasswordFragment.ForgetPasswordListener, RegisterFragment.OnSendCodeListener {
    private TextView titleView;
    private TextView registerTab;
    private TextView loginTab;
    private Button submitButton;
    private Button forgetPasswordButton;
    /**
     * Every resend timer started, the register and the reset form each having their own, so
     * onDestroy can cancel them all.
     */
    private final List<CountDownTimer> countDownTimers = new ArrayList<>();
    /**
     * One client per activity instance, shared by login, verifyCaptcha and sendVerifyCode.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    public int mode = 1; //mode:1登录，2注册，3忘记密码
    /**
     * Assigned only inside a successful login response, right before the session values are
     * written.
     */
    private SharedPreferences preferences;
    private ProgressDialog progressDialog;

    private FragmentManager fragmentManager;
    private LoginFragment loginFragment;
    private RegisterFragment registerFragment;
    private ForgetPasswordFragment forgetPasswordFragment;
    /**
     * Built during construction, which Android performs on the main thread, so the handler is
     * bound to the main looper. The network callbacks run on other threads and pass their results
     * through it.
     */
    private final RegisterAndLoginHandler handler = new RegisterAndLoginHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registerandlogin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText("手机号码登录");
        setSupportActionBar(toolbar);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        registerTab = (TextView) findViewById(R.id.register_textview);
        loginTab = (TextView) findViewById(R.id.login_textview);
        // The initial styling marks the login tab as selected, matching mode 1 below. onResume and
        // the login branch of onClick repeat the same four calls.
        registerTab.setBackgroundResource(R.drawable.register_button_normal);
        registerTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        loginTab.setBackgroundResource(R.drawable.login_button_press);
        loginTab.setTextColor(Color.WHITE);
        forgetPasswordButton = (Button) findViewById(R.id.btn_forgetPassword);
        submitButton = (Button) findViewById(R.id.btn_multi);
        fragmentManager = getSupportFragmentManager();
        mode = 1;
        // Showing the login form first guarantees loginFragment is non-null before any submit in
        // mode 1.
        showFragment(R.id.login_textview);
        forgetPasswordButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        submitButton.setText("登录");
        findViewById(R.id.register_textview).setOnClickListener(this);
        findViewById(R.id.login_textview).setOnClickListener(this);
        findViewById(R.id.iv_weixin_login).setOnClickListener(this);
    }

    /**
     * Turns the result codes from the network callbacks into UI on the main thread. Every code
     * closes the progress dialog. Code 0 (server refused, obj is the server's msg) and code -1
     * (request failed or its reply could not be read, obj is the error string) also show obj as a
     * short toast.
     */
    private class RegisterAndLoginHandler extends Handler {
        private final WeakReference<RegisterAndLoginActivity> activityRef;

        public RegisterAndLoginHandler(RegisterAndLoginActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterAndLoginActivity activity = activityRef.get();
            // Returns early once the weak reference has been cleared.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    progressDialog.dismiss();
                    Toast.makeText(RegisterAndLoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    break;
                case -1:
                    progressDialog.dismiss();
                    Toast.makeText(RegisterAndLoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Passes each fragment created so far to the transaction. The null checks skip any form the
     * user has not opened yet. showFragment calls this first on every switch.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (loginFragment != null) {
            transaction.hide(loginFragment);
        }
        if (registerFragment != null) {
            transaction.hide(registerFragment);
        }
        if (forgetPasswordFragment != null) {
            transaction.hide(forgetPasswordFragment);
        }
    }

    /**
     * Counts down time seconds in 100 ms ticks. While it runs, the button stays disabled and shows
     * the whole seconds left. onFinish re-enables it with the send label. Integer division
     * truncates, so 59,950 ms left shows "59秒后重发".
     */
    private void startCountDown(final Button button, long time) {
        // time is in seconds, so time 60 gives a 60,000 ms timer.
        CountDownTimer countDownTimer = new CountDownTimer(time * 1000, 100) {
            @Override
            public void onTick(long l) {
                button.setEnabled(false);
                button.setText(l / 1000 + "秒后重发");
            }

            @Override
            public void onFinish() {
                button.setEnabled(true);
                button.setText("发送验证码");
            }
        };
        countDownTimers.add(countDownTimer);
        countDownTimer.start();
    }

    /**
     * Posts userName and password as a form to the signin endpoint while the progress dialog is
     * up. On success, the returned id, accessToken and bindWeixin flag are stored, and
     * MainActivity replaces this screen. Otherwise the server's msg is reported through handler.
     */
    private void login(String phoneNumber, String password) {
        progressDialog.setMessage(getResources().getString(R.string.login_hint));
        progressDialog.show();
        // A single Message serves both callbacks. Only one of onFailure or onResponse runs for a
        // call, so the message is sent once.
        final Message message = Message.obtain();
        FormBody formBody = new FormBody.Builder()
                .add("userName", phoneNumber)
                .add("password", password)
                .build();
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/mobile/signin")
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .post(formBody)
                .build();
        Call call = httpClient.newCall(request);
        // OkHttp runs these callbacks on its own worker thread, not the main thread, which is why
        // the dialog and toasts are handled through handler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = getString(R.string.error);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.what = 1;
                        JSONObject jsonObject1 = (JSONObject) jsonObject.get("data");
                        String userId = jsonObject1.getString("id");
                        String accessToken = jsonObject1.getString("accessToken");
                        Boolean bind_weChat = jsonObject1.getBoolean("bindWeixin");
                        // The private preference file receives the user id, the token, the bind
                        // flag, and false under the key held in AppConfig.isWeChatLogin, since
                        // this is a password login.
                        preferences = getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("userId", userId);
                        editor.putString("accessToken", accessToken);
                        editor.putBoolean("bind_weChat", bind_weChat);
                        editor.putBoolean(AppConfig.isWeChatLogin, false);
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the values are readable through this file before MainActivity
                        // starts.
                        editor.apply();
                        Intent intent = new Intent(RegisterAndLoginActivity.this, MainActivity.class);
                        RegisterAndLoginActivity.this.startActivity(intent);
                        RegisterAndLoginActivity.this.finish();
                    } else {
                        String msg = jsonObject.getString("msg");
                        message.what = 0;
                        message.obj = msg;
                    }
                    // Also sent on the success path after navigation, so handler still closes the
                    // dialog.
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }

        });
    }

    /**
     * Checks the SMS code with a GET request. On success it opens SetPasswordActivity, carrying
     * {phoneNumber, verifyCode, type} under the key "RegisterAndLoginActivity". Type "1"
     * (registration) is started plainly. Any other type (onClick passes "0" for reset) is started
     * for result with request code 1, which onActivityResult handles.
     */
    private void verifyCaptcha(final String type, final String phoneNumber, final String verifyCode) {
        progressDialog.setMessage(getResources().getString(R.string.check_verify_code));
        progressDialog.show();
        final Message message = Message.obtain();
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/uitls/captcha/check?mobile=" + Uri.encode(phoneNumber) + "&verifyCode=" + Uri.encode(verifyCode))
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = getString(R.string.error);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.what = 1;
                        Intent intent = new Intent(RegisterAndLoginActivity.this, SetPasswordActivity.class);
                        Bundle bundle = new Bundle();
                        // Array order is the contract with SetPasswordActivity: index 0 is the
                        // phone number, 1 the code, 2 the type.
                        String[] args = {phoneNumber, verifyCode, type};
                        bundle.putStringArray("RegisterAndLoginActivity", args);
                        intent.putExtras(bundle);
                        if (type.equals("1")) {
                            RegisterAndLoginActivity.this.startActivity(intent);
                        } else {
                            RegisterAndLoginActivity.this.startActivityForResult(intent, 1);
                        }
                    } else {
                        String msg = jsonObject.getString("msg");
                        message.what = 0;
                        message.obj = msg;
                    }
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }

        });
    }

    /**
     * Posts mobile and action as a form to the SMS endpoint. action comes unchanged from the
     * fragment callback. Success only closes the dialog; a refusal or failure also shows a toast.
     */
    private void sendVerifyCode(String phoneNumber, String action) {
        progressDialog.setMessage(getResources().getString(R.string.send_verify_code));
        progressDialog.show();
        final Message message = Message.obtain();
        final FormBody formBody = new FormBody.Builder()
                .add("mobile", phoneNumber)
                .add("action", action)
                .build();
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/uitls/captcha/sms")
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .post(formBody)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = getString(R.string.error);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.what = 1;
                    } else {
                        String msg = jsonObject.getString("msg");
                        message.what = 0;
                        message.obj = msg;
                    }
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }

        });
    }

    /**
     * Switches the content area to the form for the given view id. Each fragment is created the
     * first time it is requested and kept in its field, so later requests reuse the same instance
     * and its typed input. An id other than the three cases only passes the existing fragments
     * through hideFragments.
     */
    private void showFragment(int id) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        hideFragments(ft);
        switch (id) {
            case R.id.register_textview:
                if (registerFragment == null) {
                    registerFragment = new RegisterFragment();
                    ft.add(R.id.registerAndLogin_Content, registerFragment, "FindFragmentTag");
                } else {
                    ft.show(registerFragment);
                }
                break;

            case R.id.login_textview:
                if (loginFragment == null) {
                    loginFragment = new LoginFragment();
                    ft.add(R.id.registerAndLogin_Content, loginFragment, "TakePhotoFragmentTag");
                } else {
                    ft.show(loginFragment);
                }
                break;

            case R.id.btn_forgetPassword:
                if (forgetPasswordFragment == null) {
                    forgetPasswordFragment = new ForgetPasswordFragment();
                    ft.add(R.id.registerAndLogin_Content, forgetPasswordFragment, "MyTimeLineFragmentTag");
                } else {
                    ft.show(forgetPasswordFragment);
                }
                break;
        }
        ft.commit();
    }

    /**
     * Called by ForgetPasswordFragment. An empty number and any length other than 11 each get
     * their own toast, so "1380013800" (10 characters) is refused. Only a number that passes both
     * checks starts the countdown of l_countDown seconds and sends the code.
     */
    @Override
    public void sendForgetPasswordCode(final Button btn_fetch_captcha, long l_countDown, final String action, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            if (phoneNumber.length() != 11) {
                Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
            } else {
                // The countdown starts before the request, so the button stays locked for the full
                // period even when sending fails.
                startCountDown(btn_fetch_captcha, l_countDown);
                sendVerifyCode(phoneNumber, action);
            }
        }
    }

    /**
     * Same checks and steps as sendForgetPasswordCode, called by RegisterFragment. Only the length
     * is tested, not whether the characters are digits.
     */
    @Override
    public void sendIdentifyingCode(final Button btn_fetch_code, long l_countDown, final String action, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            if (phoneNumber.length() != 11) {
                Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
            } else {
                startCountDown(btn_fetch_code, l_countDown);
                sendVerifyCode(phoneNumber, action);
            }
        }
    }

    /**
     * Cancels the timers so their ticks stop writing to the buttons after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (CountDownTimer countDownTimer : countDownTimers) {
            countDownTimer.cancel();
        }
    }

    /**
     * Because super is not called, the framework stores no view or fragment state, and a recreated
     * activity rebuilds everything from onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存实例状态
    }

    /**
     * On every resume, including a return from SetPasswordActivity, this forces mode 1 and the
     * login tab styling. A trip through registration or reset therefore always comes back to the
     * login form.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mode = 1;
        forgetPasswordButton.setVisibility(View.VISIBLE);
        loginTab.setBackgroundResource(R.drawable.login_button_press);
        loginTab.setTextColor(Color.WHITE);
        registerTab.setBackgroundResource(R.drawable.register_button_normal);
        registerTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        titleView.setText("手机号码登录");
        submitButton.setText("登录");
        showFragment(R.id.login_textview);
    }

    /**
     * Request code 1 is the reset flow started by verifyCaptcha. On RESULT_OK, SetPasswordActivity
     * has put the phone number in the extras, and it is prefilled into the login form. The
     * framework delivers this before onResume, which then restyles the tabs for login as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                showFragment(R.id.login_textview);
                Bundle bundle = data.getExtras();
                String phoneNumber = bundle.getString("phoneNumber");
                mode = 1;
                submitButton.setText("登录");
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // loginFragment is non-null here because onCreate already showed it.
                    loginFragment.setPhoneNumber(phoneNumber);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the two tabs, the forgot-password button, the shared submit button and the WeChat
     * icon. The tab branches change mode, the labels and the colours together, then switch
     * fragments. The forgot-password branch changes only mode, the submit label and the fragment,
     * leaving the tabs and title as they were.
     */
    @Override
    public void onClick(View v) {
        String phoneNumber;
        switch (v.getId()) {
            case R.id.register_textview:
                mode = 2;
                forgetPasswordButton.setVisibility(View.INVISIBLE);
                registerTab.setBackgroundResource(R.drawable.register_button_press);
                registerTab.setTextColor(Color.WHITE);
                loginTab.setBackgroundResource(R.drawable.login_button_normal);
                loginTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                titleView.setText("手机注册");
                submitButton.setText("下一步");
                showFragment(R.id.register_textview);
                break;

            case R.id.login_textview:
                mode = 1;
                forgetPasswordButton.setVisibility(View.VISIBLE);
                loginTab.setBackgroundResource(R.drawable.login_button_press);
                loginTab.setTextColor(Color.WHITE);
                registerTab.setBackgroundResource(R.drawable.register_button_normal);
                registerTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                titleView.setText("手机号码登录");
                submitButton.setText("登录");
                showFragment(R.id.login_textview);
                break;
            case R.id.btn_forgetPassword:
                mode = 3;
                submitButton.setText("下一步");
                showFragment(R.id.btn_forgetPassword);
                break;
            // Dispatches on mode. Each failed check breaks out of the whole switch, so only the
            // first problem is shown, in the order number empty, number length, then password or
            // code.
            case R.id.btn_multi:
                if (mode == 1) {
                    // loginFragment exists from onCreate. Modes 2 and 3 are only set next to the
                    // showFragment call that creates their fragment, so registerFragment and
                    // forgetPasswordFragment are non-null in their branches too.
                    phoneNumber = loginFragment.getPhoneNumber();
                    if (TextUtils.isEmpty(phoneNumber)) {
                        Toast.makeText(this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (phoneNumber.length() != 11) {
                        Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String password = loginFragment.getPassword();
                    if (TextUtils.isEmpty(password)) {
                        Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The pattern matches the whole string against 6 to 16 ASCII letters or
                    // digits: "abc123" passes, while "abc12" (5 characters) and "abc_123" fail.
                    if (!password.matches("^[0-9a-zA-Z]{6,16}$")) {
                        Toast.makeText(this, "密码必须是6-16位字母或数字！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    login(phoneNumber, password);
                } else {
                    if (mode == 2) {
                        phoneNumber = registerFragment.getPhoneNum();
                        if (TextUtils.isEmpty(phoneNumber)) {
                            Toast.makeText(this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        if (phoneNumber.length() != 11) {
                            Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        String identifyingCode = registerFragment.getIdentifyingCode();
                        if (TextUtils.isEmpty(identifyingCode)) {
                            Toast.makeText(this, "验证码不能为空！", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Type "1" marks registration, so SetPasswordActivity will call the signup
                        // endpoint.
                        verifyCaptcha("1", phoneNumber, identifyingCode);
                    } else {
                        if (mode == 3) {
                            phoneNumber = forgetPasswordFragment.getPhoneNum();
                            if (TextUtils.isEmpty(phoneNumber)) {
                                Toast.makeText(this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            if (phoneNumber.length() != 11) {
                                Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            String identifyingCode = forgetPasswordFragment.getIdentifyingCode();
                            if (TextUtils.isEmpty(identifyingCode)) {
                                Toast.makeText(this, "验证码不能为空！", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            // Type "0" marks reset, so verifyCaptcha starts SetPasswordActivity
                            // for result and it will call the resetpassword endpoint.
                            verifyCaptcha("0", phoneNumber, identifyingCode);
                        }
                    }
                }
                break;
            case R.id.iv_weixin_login:
                WXEntryActivity.startWeChatLogin(this, MyApplication.wxApi, progressDialog, true);
                break;
        }
    }

}
