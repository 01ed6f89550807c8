/*
 * About screen: shows the app version from the package info and offers two actions, recommending
 * the app and sending feedback. Recommending fetches a share URL from the server with OkHttp; the
 * callback runs off the main thread and sends its result to MessageHandler as a Message whose what
 * field marks failure (-1), no URL (0) or success (1). On success the handler compresses the logo
 * into a thumbnail and passes the URL, title, description and progress dialog to WXEntryActivity
 * for sharing. onResume closes any progress dialog still showing when the user comes back.
 */
package com.sys.sysphoto.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.wxapi.WXEntryActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built during activity construction on the main thread, so it handles messages from the
     * network thread on the UI thread.
     */
    private final MessageHandler handler = new MessageHandler(this);
    private ProgressDialog progressDialog;

    private void fetchShareUrl() {
        // One Message is filled by whichever callback fires; each call runs only one of onFailure
        // or onResponse.
        final Message message = Message.obtain();
        OkHttpClient client = new OkHttpClient();
        // The default User-Agent header is replaced by one built from AppConfig values.
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/uitls/app/android")
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .build();
        // enqueue returns at once and the callbacks run on an OkHttp worker thread, so all UI work
        // goes through the handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = getString(R.string.error);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once as a string; if it is not JSON with a "url" string, the
                // trace is printed and the failure is reported like an I/O failure.
                String json = response.body().string();
                try {
                    JSONObject object = new JSONObject(json);
                    String url = object.getString("url");
                    // An empty url gives what = 0, which only closes the dialog.
                    if (!TextUtils.isEmpty(url)) {
                        message.what = 1;
                        message.obj = url;
                    } else {
                        message.what = 0;
                    }
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recommend_friends://推荐朋友
                fetchShareUrl();
                break;
            case R.id.advice_to_us://我要吐槽
                startActivity(new Intent(this, GiveUsOpinionActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textView.setText("关于岁月相册");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Touches outside do not cancel the dialog; the handler or onResume dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        findViewById(R.id.recommend_friends).setOnClickListener(this);
        findViewById(R.id.advice_to_us).setOnClickListener(this);

        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            // The version name of this package is shown; if the package cannot be found the trace
            // is printed and the label keeps its layout text.
            packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            ((TextView) findViewById(R.id.version_code)).setText("版本:" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so each selection counts as handled here.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes a dialog left open by the share flow when the user returns to this screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private class MessageHandler extends Handler {

        /**
         * Messages that arrive after the referenced activity is gone are ignored.
         */
        private final WeakReference<AboutUsActivity> activityRef;

        public MessageHandler(AboutUsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AboutUsActivity activity = activityRef.get();
            if (activity != null) {
                String url;
                Resources resources;
                byte[] thumb;
                switch (msg.what) {
                    case -1:
                        progressDialog.dismiss();
                        Toast.makeText(AboutUsActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 0:
                        progressDialog.dismiss();
                        break;
                    case 1://推荐分享
                        progressDialog.dismiss();
                        url = (String) msg.obj;
                        resources = activity.getResources();
                        // The logo is decoded and compressed into the byte array used as the share
                        // thumbnail.
                        thumb = ImageUtil.compressBitmap(BitmapFactory.decodeResource(resources, R.drawable.sys_logo), 32);
                        // The progress dialog is handed to WXEntryActivity along with the share
                        // data.
                        new WXEntryActivity().shareWebpageToWeChat(url,
                                resources.getString(R.string.recommend_app_title),
                                resources.getString(R.string.recommend_app_description),
                                thumb, 0, progressDialog);
                        break;
                }
            }
        }
    }
}
