/*
 * Shows the family members the caller passes in as a three-column grid and returns the member the
 * user taps as an activity result. The adapter's more action opens AddFamilyMemberActivity, and
 * when that returns RESULT_OK the list is fetched again from the persons API. The fetch builds
 * the new list on an OkHttp worker thread, then posts a what code to MemberHandler, which swaps
 * it into the shared members list and updates the adapter, or shows a toast, on the main thread.
 */
package com.sys.sysphoto.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.adapter.FamilyMemberAdapter;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.GridSpacingItemDecoration;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberAllActivity extends BaseActivity
        implements FamilyMemberAdapter.OnMemberClickListener {

    /**
     * Read from the intent and handed to the adapter in initViews; loadMembers clears and refills
     * this same instance rather than replacing it.
     */
    private List<FamilyMember> members;
    private ProgressDialog progressDialog;
    /**
     * Created with the activity on the main thread, so its messages are handled there.
     */
    private final MemberHandler resultHandler = new MemberHandler(this);
    private RecyclerView recyclerView;
    private FamilyMemberAdapter adapter;

    /**
     * init
     */

    //初始化view
    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.family_member_all_recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Three columns, matching the first argument given to the spacing decoration.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, 30, true));
        // members must already be read from the intent, which onCreate does before calling
        // initViews.
        adapter = new FamilyMemberAdapter(this, members);
        // Inflated without a parent and handed to the adapter as its extra view.
        View moreView = LayoutInflater.from(this).inflate(R.layout.family_member_recycler_view_item_more, null);
        adapter.addFooterView(moreView);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    //从服务器读取成员数据
    private void loadMembers() {
        // The token is read at request time, so a value saved since onCreate is used.
        SharedPreferences prefs = getSharedPreferences("com.sys.sysphoto.preference_file",
                Context.MODE_PRIVATE);
        String accessToken = prefs.getString("accessToken", "");
        if (accessToken != null) {
            // A GET of all persons, authorized with the stored token.
            Request request = new Request.Builder().url(AppConfig.serverUrl + "/api/v2/persons")
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .get()
                    .header("authorization", accessToken)
                    .build();

            final Message message = Message.obtain();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String responseString = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        if (jsonObject.getBoolean("success")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            int length = jsonArray.length();
                            // The list is replaced only after the server reports success, so a
                            // failed reload keeps the old members.
                            final ArrayList<FamilyMember> loaded = new ArrayList<>();
                            for (int i = 0; i < length; i++) {
                                JSONObject memberObject = jsonArray.getJSONObject(i);
                                String id = memberObject.getString("id");
                                String nickname = memberObject.getString("nickname");
                                String avatarUrl = memberObject.getString("avatarUrl");
                                // A missing field throws JSONException, which ends the loop and
                                // is reported like a network failure; the list stays as it was.
                                int photoAmount = memberObject.getInt("photoAmount");
                                int eventAmount = memberObject.getInt("eventAmount");
                                String surname = memberObject.getString("surname");
                                String name = memberObject.getString("name");
                                int birthYear = memberObject.getInt("birthYear");
                                int birthMonth = memberObject.getInt("birthMonth");
                                int birthDay = memberObject.getInt("birthDay");
                                String sex = memberObject.getString("sex");
                                FamilyMember member = new FamilyMember(id, nickname, avatarUrl,
                                        photoAmount, eventAmount, surname, name,
                                        birthYear, birthMonth, birthDay, sex);
                                loaded.add(member);
                            }
                            message.what = 1;
                            message.obj = loaded;
                        } else {
                            message.what = 0;
                            message.obj = jsonObject.getString("msg");
                        }
                        resultHandler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = -1;
                    // A network failure maps to what -1 with the generic error string.
                    message.obj = getResources().getString(R.string.error);
                    resultHandler.sendMessage(message);
                }
            });
        }
    }

    /**
     * listener
     */

    //点击某个成员时返回所选成员及其位置
    @Override
    public void onItemClick(FamilyMember member, int position) {
        // The result gives the caller the tapped member under FAMILY_MEMBER and its position under
        // FAMILY_MEMBER_POSITION.
        Intent intent = new Intent();
        intent.putExtra("FAMILY_MEMBER", member);
        intent.putExtra("FAMILY_MEMBER_POSITION", position);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onMoreClick() {
        // The current list goes along to the add screen, and request code 1 is matched in
        // onActivityResult.
        Intent intent = new Intent(this, AddFamilyMemberActivity.class);
        intent.putParcelableArrayListExtra("FAMILY_MEMBER",
                (ArrayList<? extends Parcelable>) members);
        startActivityForResult(intent, 1);
    }

    /**
     * Activity
     */

    //Activity启动结果回调 --> 加载成员
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 1:
                // Only a successful add reloads; a cancelled add keeps the list as it is.
                if (resultCode == RESULT_OK) {
                    loadMembers();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_member_all);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("全部");
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // This key differs from FAMILY_MEMBER used for results, and the caller must supply it
        // before initViews builds the adapter.
        members = getIntent().getParcelableArrayListExtra("FamilyMemberList");

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaves without calling setResult, so the caller receives RESULT_CANCELED.
                onBackPressed();
                break;
        }
        return true;
    }

    //处理message
    private class MemberHandler extends Handler {
        private final WeakReference<FamilyMemberAllActivity> activityRef;

        public MemberHandler(FamilyMemberAllActivity activity) {
            activityRef = new WeakReference<FamilyMemberAllActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the referenced activity has been collected, the message is ignored.
            FamilyMemberAllActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        members.clear();
                        members.addAll((List<FamilyMember>) msg.obj);
                        // The whole list was replaced, so every row is rebound.
                        adapter.notifyDataSetChanged();
                        break;
                    case 0:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Shows the server's msg text.
                        Toast.makeText(FamilyMemberAllActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case -1:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Shows the generic error string set in onFailure.
                        Toast.makeText(FamilyMemberAllActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
