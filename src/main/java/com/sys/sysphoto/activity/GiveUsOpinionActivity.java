/*
 * Collects a free-text opinion and posts it as the form field "detail" to a suggestion endpoint,
 * sending the access token read from shared preferences in onCreate as the Authorization header.
 * The request runs asynchronously and its callbacks do not touch the UI; each outcome is packed
 * into a Message for MessageHandler, which runs on the main thread, dismisses the progress dialog
 * and shows the result. Message codes are -1 for a network failure or a reply that is not the
 * expected JSON, 0 for a failure reported by the server with its msg text, and 1 for success.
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
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.util.AppConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class GiveUsOpinionActivity extends BaseActivity implements View.OnClickListener {
    private TextView opinionView;
    private ProgressDialog progressDialog;
    private String accessToken;
    /**
     * Holds the activity only weakly, so a late network callback does not keep a finished activity
     * reachable through the handler.
     */
    private final MessageHandler messageHandler = new MessageHandler(this);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_suggestion_btn:
                // The dialog is shown before the request starts, and every message the handler
                // receives dismisses it.
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.show();
                // One Message is obtained per click and filled by whichever callback fires, so it
                // is sent at most once per request.
                final Message message = Message.obtain();
                OkHttpClient okHttpClient = new OkHttpClient();
                // The text is trimmed, so surrounding whitespace is not submitted; empty text is
                // still sent.
                FormBody requestBody = new FormBody.Builder().add("detail", opinionView.getText().toString().trim()).build();
                // The default User-Agent is replaced with one built from AppConfig.userAgent and
                // AppConfig.deviceInfo; the token goes out unchanged, as an empty string if none
                // was stored.
                okHttpClient.newCall(new Request.Builder().url(AppConfig.serverUrl + "/api/v2/uitls/suggestion").removeHeader("User-Agent").addHeader("User-Agent", AppConfig.userAgent + ";" + "okhttp/3.4.2(" + AppConfig.deviceInfo + ")").header("Authorization", accessToken).post(requestBody).build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        message.what = -1;
                        message.obj = getString(R.string.error);
                        messageHandler.sendMessage(message);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is expected to be a JSON object with a boolean success field
                        // and, on failure, a msg string.
                        String json = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.getBoolean("success")) {
                                message.what = 1;
                            } else {
                                message.what = 0;
                                // The server's msg text becomes the toast shown by the handler.
                                message.obj = jsonObject.getString("msg");
                            }
                            messageHandler.sendMessage(message);
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                            onFailure(call, new IOException(jex));
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giveus_opinion);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textView.setText("给我们的意见");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Tapping outside cannot dismiss the dialog, so it stays up until the handler dismisses
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        SharedPreferences preferences = getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);
        // Falls back to an empty string when nothing is saved under accessToken.
        accessToken = preferences.getString("accessToken", "");
        opinionView = (TextView) findViewById(R.id.opinion_et);
        findViewById(R.id.submit_suggestion_btn).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    private class MessageHandler extends Handler {
        private final WeakReference<GiveUsOpinionActivity> activityRef;

        public MessageHandler(GiveUsOpinionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final GiveUsOpinionActivity activity = activityRef.get();
            // If the activity has already been collected, the message is dropped.
            if (activity == null) return;
            switch (msg.what) {
                // Cases -1 and 0 both toast msg.obj: the generic error string for a network
                // failure or an unreadable reply, or the server's msg.
                case -1:
                    progressDialog.dismiss();
                    Toast.makeText(GiveUsOpinionActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    progressDialog.dismiss();
                    Toast.makeText(GiveUsOpinionActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                // Success shows a dialog whose only button leaves the screen through
                // onBackPressed.
                case 1:
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("反馈成功!");
                    builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    });
                    builder.create().show();
                    break;
            }
        }
    }
}
