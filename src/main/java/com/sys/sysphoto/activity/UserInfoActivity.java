/*
 * The step after signup. It receives the new account's user_id and access_token, keeps them as
 * the session the way the phone login does, asks for a nickname and sends it as a profile change
 * (PUT persons/<userId> with a JSON body). On success MainActivity replaces this screen. Network
 * callbacks report through handler with what 1, 0 and -1.
 */
package com.sys.sysphoto.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.util.AppConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {
    /**
     * Content type of the PUT body; OkHttp encodes the serialized JSON string with the charset
     * named here, UTF-8.
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");
    private ProgressDialog progressDialog;
    private EditText nicknameInput;
    private String userId;
    private String accessToken;
    private SharedPreferences preferences;
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Created with the activity on the main thread, so handleMessage runs on the main looper and
     * may touch views.
     */
    private final UserInfoHandler handler = new UserInfoHandler(this);

    /**
     * Every code closes the dialog; 0 and -1 also toast msg.obj, and 1 opens MainActivity.
     */
    private class UserInfoHandler extends Handler {
        private final WeakReference<UserInfoActivity> activityRef;

        public UserInfoHandler(UserInfoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserInfoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // what values come from uploadNickname's callbacks: 1 when the reply has success true,
            // 0 when it is false with the server's msg, -1 when the call fails with
            // R.string.error.
            switch (msg.what) {
                case 0:
                    progressDialog.dismiss();
                    Toast.makeText(UserInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    startActivity(new Intent(UserInfoActivity.this, MainActivity.class));
                    finish();
                    break;
                case -1:
                    progressDialog.dismiss();
                    Toast.makeText(UserInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        // The extras are stored as given; an absent extra becomes null.
        userId = getIntent().getStringExtra("user_id");
        accessToken = getIntent().getStringExtra("access_token");
        // The session is written before any nickname is sent, so userId and accessToken are stored
        // even if this step never completes. Both WeChat flags are set to false.
        preferences = getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userId", userId);
        editor.putString("accessToken", accessToken);
        editor.putBoolean("bind_weChat", false);
        editor.putBoolean(AppConfig.isWeChatLogin, false);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        nicknameInput = (EditText) findViewById(R.id.userName_et);
        findViewById(R.id.btn_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes an all-space nickname count as empty, so it is rejected before
                // any request.
                String nickname = nicknameInput.getText().toString().trim();
                if (TextUtils.isEmpty(nickname)) {
                    Toast.makeText(UserInfoActivity.this, "昵称不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    uploadNickname(nickname);
                }
            }
        });
    }

    private void uploadNickname(String nickname) {
        progressDialog.setMessage(getResources().getString(R.string.upload_data));
        progressDialog.show();
        // One Message is filled by whichever callback runs. OkHttp invokes exactly one of
        // onFailure or onResponse per call, so the message is sent at most once.
        final Message message = Message.obtain();
        JSONObject userInfo = new JSONObject();
        try {
            // put with a literal key and a String value does not throw here; the catch only
            // satisfies the checked exception.
            userInfo.put("nickname", nickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, userInfo.toString());
        // e.g. userId "42" gives serverUrl + "/api/v2/persons/42". removeHeader then addHeader
        // yields the single header "photoalbum;okhttp/3.4.2(MODEL;Android RELEASE)", using the
        // userAgent set in MyApplication.
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/persons/" + userId)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .header("authorization", accessToken)
                .put(requestBody)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = getString(R.string.error);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it; it can be called only once per
                // response.
                String result = response.body().string();
                // A body that is not JSON, or that lacks success, throws JSONException. The trace
                // is printed and no message is sent, so the handler never runs for that call.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        message.what = 1;
                    } else {
                        message.what = 0;
                        message.obj = jsonObject.getString("msg");
                    }
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
