/*
 * Decides where the app starts. The first launch records isFirstStart as false and opens the
 * guide. Later launches show a full-screen splash for two seconds. If a token is stored, it is
 * checked against the users/me request, leading to MainActivity on success and to the login
 * chooser otherwise. Network results come back to SplashHandler as messages 2 or 3, and message 1
 * is the delayed timer.
 */
package com.sys.sysphoto.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.sys.sysphoto.R;
import com.sys.sysphoto.util.AppConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    /**
     * Static and assigned in onCreate; the handler reads it, so no message may be handled before
     * onCreate has run.
     */
    private static SharedPreferences sharedPreferences;
    private final SplashHandler handler = new SplashHandler(this);

    /**
     * Handles what 1 when the splash timer ends, 2 when the token is accepted, and 3 when it is
     * rejected or the request fails.
     */
    private class SplashHandler extends Handler {
        private final WeakReference<SplashActivity> activityRef;

        private SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            // A reply that comes after the user has left the splash screen opens nothing.
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case 1:
                        // An empty or missing token goes to login at once, without a network
                        // request.
                        String accessToken = sharedPreferences.getString("accessToken", "");
                        if (!TextUtils.isEmpty(accessToken)) {
                            checkLogin(accessToken);
                        } else
                            activity.goToLogin();
                        break;
                    case 2:
                        activity.goToMain();
                        break;
                    case 3:
                        activity.goToLogin();
                        break;
                }
            }
        }
    }

    /**
     * Sends the token in the authorization header of a plain GET; only the success field of the
     * reply decides between main and login. A network failure, or a reply that is not JSON or has
     * no success field, also sends 3.
     */
    private void checkLogin(String accessToken) {
        final Message message = Message.obtain();
        if (!TextUtils.isEmpty(accessToken)) { // check if the Token is still valid
            OkHttpClient client = new OkHttpClient();
            Request checkRequest = new Request.Builder()
                    .url(AppConfig.serverUrl + "/api/v2/users/me")
                    .header("authorization", accessToken)
                    .build();
            Call checkCall = client.newCall(checkRequest);
            checkCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = 3;
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.getBoolean("success");
                        if (success)
                            message.what = 2;
                        else
                            message.what = 3;
                        handler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    }
                }
            });
        }
    }

    private void goToLogin() {
        startActivity(new Intent(SplashActivity.this, LoginChooseActivity.class));
        finish();
    }

    private void goToGuide() {
        // The flag is cleared before leaving, so the guide shows only on the first launch; apply()
        // writes in the background.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirstStart", false);
        editor.apply();
        startActivity(new Intent(SplashActivity.this, GuideActivity.class));
        finish();
    }

    private void goToMain() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);

        // Defaults to true when the key was never written, which is the case on a fresh install.
        if (sharedPreferences.getBoolean("isFirstStart", true)) { //start guideActivity for the first time
            goToGuide();
        } else {
            setContentView(R.layout.activity_splash);
            // The guide path never schedules this message, so no token check runs on first launch.
            handler.sendEmptyMessageDelayed(1, 2000);
            // On API 21 and up the layout extends behind a transparent status bar; older versions
            // hide the status bar instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending message, including the delayed what 1 if the screen
        // closes within the two seconds.
        handler.removeCallbacksAndMessages(null);
    }

}
