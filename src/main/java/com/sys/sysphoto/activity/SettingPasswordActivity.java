/*
 * Finishes setting a password after a phone number has been verified, using the phone, verifyCode
 * and tag passed in the intent. When tag is "bind" the password is posted with the stored access
 * token to the mobile bind endpoint; any other tag posts it to the reset-password endpoint. Both
 * requests run asynchronously through OkHttp, and their callbacks fill one Message that
 * PasswordHandler handles on the main thread: -1 for a network failure, 0 for a server refusal
 * with its msg, 1 for success. On success a bind returns to AccountAndSafeActivity, while a reset
 * opens RegisterAndLoginActivity and finishes all activities.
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
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.sys.sysphoto.util.AppManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPasswordActivity extends BaseActivity implements View.OnClickListener {
    private final PasswordHandler handler = new PasswordHandler(this);
    /**
     * Intent extras read once in onCreate and sent unchanged in every request; tag selects the
     * bind or reset path both here and in the handler.
     */
    private String phone;
    private String verifyCode;
    private String tag;

    private EditText passwordInput;
    /**
     * Shown when a request starts and dismissed by every message code the handler acts on;
     * touching outside does not cancel it.
     */
    private ProgressDialog progressDialog;

    /**
     * Receives the request outcome sent from OkHttp's callback thread and acts on it on the thread
     * that created the handler. It returns early if the activity is no longer referenced.
     */
    private class PasswordHandler extends Handler {
        private final WeakReference<SettingPasswordActivity> activityRef;

        public PasswordHandler(SettingPasswordActivity activity) {
            this.activityRef = new WeakReference<SettingPasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingPasswordActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case -1:
                    progressDialog.dismiss();
                    Toast.makeText(SettingPasswordActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    // Only the bind path records locally that a phone number is bound,
                    // stored as a non-zero int under "mobile".
                    if (tag.equals("bind")) {
                        SharedPreferences.Editor editor = getSharedPreferences("com.sys.sysphoto.preference_file", MODE_PRIVATE).edit();
                        editor.putInt("mobile", 1);
                        editor.apply();
                        Intent i = new Intent(SettingPasswordActivity.this, AccountAndSafeActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        // After a reset the user is sent to sign in again, and every activity
                        // tracked by AppManager is finished.
                        Intent i = new Intent(SettingPasswordActivity.this, RegisterAndLoginActivity.class);
                        startActivity(i);
                        AppManager.finishAll();
                    }
                    break;
                case 0:
                    progressDialog.dismiss();
                    Toast.makeText(SettingPasswordActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Trimmed first, so surrounding spaces neither count toward the length nor fail the
        // pattern.
        final String password = passwordInput.getText().toString().trim();

        switch (v.getId()) {
            case R.id.btn_complete:
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
                } else if (!password.matches("^[0-9a-zA-Z]{6,16}$")) {
                    Toast.makeText(this, "密码必须是6-16位字母或数字！", Toast.LENGTH_SHORT).show();
                } else {
                    if (tag.equals("bind")) {
                        SharedPreferences sp = getSharedPreferences("com.sys.sysphoto.preference_file", MODE_PRIVATE);
                        final String accessToken = sp.getString("accessToken", "");
                        progressDialog.setMessage(getResources().getString(R.string.upload_data));
                        progressDialog.show();
                        // One Message per click, obtained on the main thread before the request
                        // starts, then filled by whichever OkHttp callback fires and sent through
                        // handler.
                        final Message message = Message.obtain();

                        // The bind form names the password field "password", while the reset form
                        // uses "newPassword".
                        FormBody mBody = new FormBody.Builder()
                                .add("phoneNumber", phone)
                                .add("verifyCode", verifyCode)
                                .add("password", password).build();

                        // Only the bind request carries the stored access token, under
                        // "authorization"; the reset request has no such value.
                        Request.Builder builder = new Request.Builder()
                                .header("authorization", accessToken)
                                .url(AppConfig.serverUrl + "/api/v2/mobile/bind")
                                .removeHeader("User-Agent")
                                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                                .post(mBody);

                        Request request = builder.build();

                        // enqueue returns at once; the callbacks run later on an OkHttp worker
                        // thread, so they touch no view and pass everything through handler.
                        OkHttpClient mOkHttpClient = new OkHttpClient();
                        //建立请求
                        mOkHttpClient.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // 下面的代码在子线程中运行
                                message.what = -1;
                                // The generic error string is shown instead of the exception's own
                                // text.
                                message.obj = getString(R.string.error);
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                //获得返回体
                                String jsonResult = response.body().string();
                                try {
                                    // The "success" flag picks code 1 or code 0, and on 0 the
                                    // server's "msg" becomes the toast text. A body that is not
                                    // JSON or lacks these keys lands in the catch, which sends -1
                                    // with the error string, as a failed request does.
                                    JSONObject response_json = new JSONObject(jsonResult);
                                    if (response_json.getBoolean("success")) {
                                        message.what = 1;
                                    } else {
                                        message.what = 0;
                                        message.obj = response_json.getString("msg");
                                    }
                                    handler.sendMessage(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    onFailure(call, new IOException(e));
                                }
                            }
                        });
                    } else {
                        progressDialog.setMessage(getResources().getString(R.string.upload_data));
                        progressDialog.show();
                        // Same flow as the bind branch, but the request goes to the reset endpoint
                        // and is sent without the access token.
                        final Message message = Message.obtain();

                        FormBody mBody = new FormBody.Builder()
                                .add("phoneNumber", phone)
                                .add("verifyCode", verifyCode)
                                .add("newPassword", password).build();

                        Request.Builder builder = new Request.Builder()
                                .url(AppConfig.serverUrl + "/api/v2/mobile/resetpassword")
                                .removeHeader("User-Agent")
                                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                                .post(mBody);

                        Request request = builder.build();

                        OkHttpClient mOkHttpClient = new OkHttpClient();
                        //建立请求
                        mOkHttpClient.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // 下面的代码在子线程中运行
                                message.what = -1;
                                message.obj = getString(R.string.error);
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                //获得返回体
                                String jsonResult = response.body().string();
                                try {
                                    // Same handling as the bind callback: success maps to 1,
                                    // anything else to 0 with the server's msg.
                                    JSONObject response_json = new JSONObject(jsonResult);
                                    if (response_json.getBoolean("success")) {
                                        message.what = 1;
                                    } else {
                                        message.what = 0;
                                        message.obj = response_json.getString("msg");
                                    }
                                    handler.sendMessage(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    onFailure(call, new IOException(e));
                                }
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText("设置密码");
        setSupportActionBar(toolbar);

        // Created once here and reused by both request paths.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);

        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        verifyCode = intent.getStringExtra("verifyCode");
        // tag must be present, because onClick and the handler both call equals on it.
        tag = intent.getStringExtra("tag");

        passwordInput = (EditText) findViewById(R.id.et_password);
        Button completeBtn = (Button) findViewById(R.id.btn_complete);
        completeBtn.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only Up/Home triggers navigation.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return true;
    }
}
