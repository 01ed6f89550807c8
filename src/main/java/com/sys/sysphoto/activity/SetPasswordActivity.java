/*
 * Final step of registration and password reset. It receives the phone number, the checked SMS
 * code and the flow type from RegisterAndLoginActivity, asks for a new password and submits it.
 * Type "1" posts to signup and, on success, opens UserInfoActivity with the new user's id and
 * token. Any other type posts to resetpassword and returns RESULT_OK with the phone number to the
 * caller. Both requests run asynchronously and report through handler with the same 1, 0 and -1
 * codes as the login screen.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.util.AppConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswordActivity extends BaseActivity {
    private ProgressDialog progressDialog;
    /**
     * Index 0 is the phone number, 1 the verified code, 2 the flow type. It is set once in
     * onCreate and read by the click listener and submitPassword.
     */
    private String[] verifyInfo;
    private EditText passwordInput;
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Built during construction on the main thread, so the network callbacks can hand their
     * results back to the main looper through it.
     */
    private final SetPasswordHandler handler = new SetPasswordHandler(this);

    /**
     * Same mapping as on the login screen: every code closes the dialog, and codes 0 and -1 also
     * toast msg.obj, which is the server's msg or the error string.
     */
    private class SetPasswordHandler extends Handler {
        private final WeakReference<SetPasswordActivity> activityRef;

        public SetPasswordHandler(SetPasswordActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetPasswordActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    progressDialog.dismiss();
                    Toast.makeText(SetPasswordActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    break;
                case -1:
                    progressDialog.dismiss();
                    Toast.makeText(SetPasswordActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpassword);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        Bundle bundle = getIntent().getExtras();
        // Read unconditionally, so this screen expects to be started by verifyCaptcha or with the
        // same extras.
        verifyInfo = bundle.getStringArray("RegisterAndLoginActivity");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView tv_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tv_title.setText("设置密码");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        passwordInput = (EditText) findViewById(R.id.et_setting_password);
        findViewById(R.id.setPassword_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed first, so "  abc123 " is checked as "abc123". Spaces inside
                // the password still fail the 6 to 16 letters-or-digits rule.
                String password = passwordInput.getText().toString().trim();
                if (!password.matches("^[0-9a-zA-Z]{6,16}$")) {
                    Toast.makeText(SetPasswordActivity.this, "密码必须是6-16位字母或数字！", Toast.LENGTH_SHORT).show();
                } else {
                    // verifyInfo[2] selects the signup or the reset request.
                    submitPassword(verifyInfo[2], password);
                }
            }
        });
    }

    /**
     * mode here is the flow-type string from verifyInfo, not the int mode of the login screen.
     * Only "1" takes the signup branch; every other value resets.
     */
    private void submitPassword(String mode, String password) {
        progressDialog.setMessage(getResources().getString(R.string.register));
        progressDialog.show();
        final Message message = Message.obtain();
        if (mode.equals("1")) {
            // Signup sends the phone number as both userName and phoneNumber, along with the code
            // already accepted by verifyCaptcha.
            FormBody formBody = new FormBody.Builder()
                    .add("userName", verifyInfo[0])
                    .add("password", password)
                    .add("phoneNumber", verifyInfo[0])
                    .add("verifyCode", verifyInfo[1])
                    .build();
            Request request = new Request.Builder()
                    .url(AppConfig.serverUrl + "/api/v2/mobile/signup")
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
                        // On success the new account's id and token go out as the user_id and
                        // access_token extras. finish then removes this screen, so back does not
                        // return to it.
                        if (success) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                            String userId = jsonObject1.getString("id");
                            String token = jsonObject1.getString("accessToken");
                            message.what = 1;
                            Intent intent = new Intent(SetPasswordActivity.this, UserInfoActivity.class);
                            intent.putExtra("user_id", userId);
                            intent.putExtra("access_token", token);
                            SetPasswordActivity.this.startActivity(intent);
                            SetPasswordActivity.this.finish();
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
        } else {
            // Replaces the register message set at the top of the method with upload_data for the
            // reset request.
            progressDialog.setMessage(getResources().getString(R.string.upload_data));
            progressDialog.show();
            FormBody formBody = new FormBody.Builder()
                    .add("phoneNumber", verifyInfo[0])
                    .add("verifyCode", verifyInfo[1])
                    .add("newPassword", password)
                    .build();
            Request request = new Request.Builder()
                    .url(AppConfig.serverUrl + "/api/v2/mobile/resetpassword")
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
                            Intent intent = new Intent();
                            // RegisterAndLoginActivity.onActivityResult reads this phoneNumber
                            // extra to prefill its login form.
                            intent.putExtra("phoneNumber", verifyInfo[0]);
                            SetPasswordActivity.this.setResult(RESULT_OK,intent);
                            SetPasswordActivity.this.finish();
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
    }

    /**
     * The toolbar home arrow behaves like back. true is returned for every item, including ids not
     * matched.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

}
