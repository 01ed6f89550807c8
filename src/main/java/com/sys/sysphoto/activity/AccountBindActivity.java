/*
 * Lets a user enter an 11-digit phone number, request an SMS verification code for it, and check
 * the entered code with the server before SettingPasswordActivity opens. onClick validates the
 * phone, then either starts a 60-second resend countdown together with the send request, or starts
 * the check request. Both requests show the shared progressDialog and report back through
 * ResultHandler, which dismisses the dialog and toasts any text. The tag taken from the launching
 * intent in onCreate is sent as the request action and passed on to the next screen.
 */
package com.sys.sysphoto.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.util.AppConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBindActivity extends BaseActivity implements View.OnClickListener{

    private ProgressDialog progressDialog;
    private Button sendCodeButton;
    private EditText phoneInput, codeInput;
    private CountDownTimer countDownTimer;
    private OkHttpClient client = new OkHttpClient();
    private String tag;

    /**
     * Holds the activity only through a WeakReference, so a pending message does not keep a
     * destroyed activity alive; messages that arrive after the activity is gone are dropped.
     */
    private final ResultHandler handler = new ResultHandler(this);

    // what: 1 = success, 0 = server reported an error message, -1 = request failed or its reply
    // could not be read
    private class ResultHandler extends Handler {
        private final WeakReference<AccountBindActivity> activityRef;

        public ResultHandler(AccountBindActivity activity) {
            activityRef = new WeakReference<AccountBindActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountBindActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        progressDialog.dismiss();
                        Toast.makeText(AccountBindActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        progressDialog.dismiss();
                        break;
                    case -1:
                        progressDialog.dismiss();
                        Toast.makeText(AccountBindActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    private void startCountdown(final Button button, long time) {
        // time is in seconds: 60 gives a 60000 ms timer that ticks every 100 ms. Integer division
        // makes the label read, for example, 59950/1000 = 59. The button stays disabled until
        // onFinish enables it again and restores its label.
        countDownTimer = new CountDownTimer(1000 * time, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                button.setEnabled(false);
                button.setText(millisUntilFinished / 1000 + "秒后重发");
            }
            @Override
            public void onFinish() {
                button.setEnabled(true);
                button.setText("发送验证码");
            }
        };
        countDownTimer.start();
    }

    /**
     * Posts mobile and action as form fields with a User-Agent built from AppConfig. The failure
     * override reports what -1 with the generic error string. A parsed reply reports 1, or 0 with
     * the server's msg.
     */
    private void sendVerifyCode(final String phone, final String tag) {
        progressDialog.setMessage(getResources().getString(R.string.send_verify_code));
        progressDialog.show();
        // A fresh Message is obtained for each request and filled in by whichever callback runs.
        final Message message = Message.obtain();
        final FormBody requestBody = new FormBody.Builder()
                .add("mobile", phone)
                .add("action", tag)
                .build();
        final Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/uitls/captcha/sms")
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = getString(R.string.error);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read as a string and must be a JSON object with a boolean success
                // and, when success is false, a msg string.
                String responseString = response.body().string();
                try {
                    final JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getBoolean("success")) {
                        message.what = 1;
                    } else {
                        message.what = 0;
                        message.obj = jsonObject.getString("msg");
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
     * Sends phone and code as query parameters. Uri.encode escapes characters such as + or spaces,
     * so they cannot split or change the query.
     */
    private void checkVerifyCode(final String phone, final String code) {
        progressDialog.setMessage(getResources().getString(R.string.check_verify_code));
        progressDialog.show();
        final Message message = Message.obtain();
        final Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/uitls/captcha/check?mobile=" + Uri.encode(phone) + "&verifyCode=" + Uri.encode(code))
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = getString(R.string.error);
                handler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                try {
                    final JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getBoolean("success")) {
                        message.what = 1;
                        // On success the next screen starts before the message is posted, and it
                        // receives phone, verifyCode and the tag field.
                        Intent intent = new Intent(AccountBindActivity.this, SettingPasswordActivity.class);
                        intent.putExtra("phone", phone);
                        intent.putExtra("verifyCode", code);
                        intent.putExtra("tag", tag);
                        startActivity(intent);
                    } else {
                        message.what = 0;
                        message.obj = jsonObject.getString("msg");
                    }
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    private void readTagExtra() {
        // Stores the intent's tag extra, which is null when the extra is absent. It later becomes
        // the action field of the send request.
        tag = getIntent().getStringExtra("tag");
    }

    private void initViews() {
        progressDialog = new ProgressDialog(this);
        // Touches outside the dialog don't dismiss it, so it stays up until ResultHandler
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);

        phoneInput = (EditText) findViewById(R.id.et_phoneNum);
        codeInput = (EditText) findViewById(R.id.et_identifyingCode);

        findViewById(R.id.btn_next).setOnClickListener(this);
        sendCodeButton = (Button) findViewById(R.id.btn_sendIdentifyingCode);
        sendCodeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The trimmed phone is read once for both buttons. Each branch rejects an empty value and
        // any length other than 11; a 10-digit entry, for example, gets the format toast and
        // nothing is sent. The next button does not check the code field, so an empty code is
        // passed to the server.
        String phone = phoneInput.getText().toString().trim();
        switch (v.getId()) {
            case R.id.btn_next:
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
                } else if (phone.length() != 11) {
                    Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
                } else {
                    checkVerifyCode(phone, codeInput.getText().toString().trim());
                }
                break;
            case R.id.btn_sendIdentifyingCode:
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
                } else if (phone.length() != 11) {
                    Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
                } else {
                    // The countdown starts before the request, so the button stays locked for the
                    // full minute even if sending fails.
                    startCountdown(sendCodeButton, 60);
                    sendVerifyCode(phone, tag);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_bind);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText("账号认证");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        initViews();
        // Runs after initViews, so tag is set before any click can read it.
        readTagExtra();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops later ticks from updating the button after the activity is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so every menu selection counts as handled here, not only
        // home.
        return true;
    }
}
