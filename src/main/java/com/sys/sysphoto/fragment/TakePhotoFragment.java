/*
 * Shows the user's family members in a grid so several can be picked and passed on to the
 * photo-taking activity. onCreateView resets the selection and calls initView, which builds the
 * grid and starts loadFamilyMembers. The network callback runs off the main thread and posts its
 * outcome as a Message to ResultHandler, which closes the progress dialog and updates the members
 * list that the adapter shares. Picks live in selectedMembers and selectedViews, and each badge
 * TextView's tag marks it as picked. The footer item opens AddFamilyMemberActivity with request
 * code 1, and a successful result reloads the list.
 */
package com.sys.sysphoto.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.activity.AddFamilyMemberActivity;
import com.sys.sysphoto.activity.FamilyMemberTakePhotoActivity;
import com.sys.sysphoto.adapter.FamilyMemberAdapter2;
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

/**
 * TakePhotoFragment
 * 显示拍摄照片页面
 */
public class TakePhotoFragment extends Fragment implements View.OnClickListener,
        FamilyMemberAdapter2.OnMemberClickListener {

    /**
     * Static flag checked when the fragment is shown again; when true it is reset and the member
     * list is reloaded from the server.
     */
    public static boolean needRefresh = false;
    /**
     * Kept from onAttach so the network callback can read string resources without going through
     * getActivity.
     */
    private Context context;
    private ProgressDialog progressDialog;
    private View rootView;
    private FamilyMemberAdapter2 adapter;

    /**
     * Running count of picks; each newly picked badge gets the count at that moment as its tag, so
     * picking A then B tags them 1 and 2.
     */
    private int selectedCount;
    private RecyclerView recyclerView;
    private String accessToken;
    /**
     * This same list instance is handed to the adapter, so it is changed in place and the adapter
     * is notified rather than replaced.
     */
    private List<FamilyMember> members = new ArrayList<>();
    private List<FamilyMember> selectedMembers = new ArrayList<>();
    private List<TextView> selectedViews = new ArrayList<>();

    /**
     * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
     * constructs the fragment.
     */
    private final ResultHandler handler = new ResultHandler(this);


    private void initView() {
        int verticalSpacing;
        int itemWidth ;
        int spanCount;
        // Below xhdpi the grid uses 3 columns with spacing 45 and item width 63; at xhdpi and
        // above it uses 4 columns with 60 and 84. The same spanCount feeds both the decoration and
        // the GridLayoutManager so they agree.
        int density = getResources().getDisplayMetrics().densityDpi;
        if (density < DisplayMetrics.DENSITY_XHIGH) {
            verticalSpacing = 45;
            itemWidth = 63;
            spanCount = 3;
        } else {
            verticalSpacing = 60;
            itemWidth = 84;
            spanCount = 4;
        }

        final SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);
        // An empty string is read when no token has been stored.
        accessToken = sharedPreferences.getString("accessToken", "");
        recyclerView = (RecyclerView) rootView.findViewById(R.id.yi_recyclerView);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(spanCount, verticalSpacing, itemWidth);
        recyclerView.addItemDecoration(itemDecoration);

        members.clear();
        adapter = new FamilyMemberAdapter2(getActivity(), members);
        // The footer is the extra item whose click reaches onMoreClick through the adapter
        // listener set below.
        final View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.family_member_recycler_view_item_more, null);
        adapter.addFooterView(footerView);
        adapter.setOnMemberClickListener(this);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
        recyclerView.setAdapter(adapter);

        rootView.findViewById(R.id.yi_ok_btn).setOnClickListener(this);

        // An empty isOk makes the handler treat the reply as a full load: all rows are reported
        // inserted and the list scrolls to the top.
        loadFamilyMembers(accessToken, "");
    }

    /**
     * Shows the progress dialog before the request; every reply that reaches the handler dismisses
     * it. A JSONException is reported like a network failure.
     */
    private void loadFamilyMembers( String accessToken, final String isOk) {
        // progressDialog must already exist here, which is why onCreateView creates it before
        // calling initView.
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.show();
        if (accessToken != null) {
            final String url = AppConfig.serverUrl + "/api/v2/persons";
            // Replaces OkHttp's own User-Agent with the app's value, followed by device info in
            // parentheses.
            String userAg = AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")";
            Request request = new Request.Builder().url(url).removeHeader("User-Agent")
                    .addHeader("User-Agent", userAg).get()
                    .header("authorization", accessToken).build();
            OkHttpClient httpClient = new OkHttpClient();
            // One Message per request, filled in by whichever callback path finishes and then sent
            // to the handler.
            final Message message = Message.obtain();
            // enqueue runs the call asynchronously and both callbacks run on an OkHttp worker
            // thread, so no view is touched here; results reach the UI only through the handler.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        // A reply with success false is reported as what 0 carrying the server's
                        // msg text, which the handler shows as a toast.
                        if (jsonObject.getBoolean("success")){
                            JSONArray data = jsonObject.getJSONArray("data");
                            int n = data.length();
                            // Cleared only after a successful reply, so a failed reload keeps the
                            // previous members. The new list is handed to the handler, which
                            // swaps it in on the main thread right before notifying the adapter.
                            final ArrayList<FamilyMember> loaded = new ArrayList<>();
                            for(int i=0;i<n;i++){
                                // Each field is read with getString or getInt, which throw
                                // JSONException when a key is missing, so one incomplete entry
                                // turns the whole reply into a failure.
                                jsonObject = data.getJSONObject(i);
                                String uuid = jsonObject.getString("id");
                                String nickName = jsonObject.getString("nickname");
                                String avatarUrl = jsonObject.getString("avatarUrl");
                                int photoAmount = jsonObject.getInt("photoAmount");
                                int eventAmount = jsonObject.getInt("eventAmount");
                                String surname = jsonObject.getString("surname");
                                String name = jsonObject.getString("name");
                                int birthYear = jsonObject.getInt("birthYear");
                                int birthMonth = jsonObject.getInt("birthMonth");
                                int birthDay = jsonObject.getInt("birthDay");
                                String sex = jsonObject.getString("sex");
                                FamilyMember m = new FamilyMember(uuid, nickName, avatarUrl, photoAmount, eventAmount, surname, name, birthYear, birthMonth, birthDay, sex );
                                loaded.add(m);
                            }
                            message.what = 1;
                            message.getData().putParcelableArrayList("members", loaded);
                            // isOk travels in obj so the handler can choose how to notify the
                            // adapter.
                            message.obj = isOk;

                        }else{
                            message.what = 0;
                            message.obj = jsonObject.getString("msg");
                        }
                        handler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The message has not been sent yet when parsing throws, so onFailure can
                        // overwrite what and obj and send it.
                        onFailure(call, new IOException(e));
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = -1;
                    // what -1 signals a network failure with a generic error string, read through
                    // the context kept from onAttach, since the fragment may be detached by now.
                    message.obj = context.getString(R.string.error);
                    handler.sendMessage(message);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView =inflater.inflate(R.layout.fragment_takephoto, container, false);
        // Touching outside the dialog does not close it; only a handler reply does.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);

        // A new view brings new badge TextViews, so picks made on an earlier view are dropped.
        selectedCount = 0;
        selectedMembers.clear();
        selectedViews.clear();

        initView();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one onMoreClick uses when opening AddFamilyMemberActivity.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    SharedPreferences sharedPreferences = getActivity()
                            .getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);
                    // The token is read again from preferences; passing "RESULT_OK" makes the
                    // handler report only the last row as inserted instead of the whole range.
                    loadFamilyMembers(sharedPreferences.getString("accessToken", ""), "RESULT_OK");
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onMemberClick(FamilyMember familyMember, int position, TextView  textView) {
        // A null tag marks an unpicked badge: the first click stores the member and the view and
        // shows the badge, the next click undoes both. Example: picking A and B, then unpicking A,
        // leaves selectedCount at 1 and B still tagged 2, since tags are not renumbered.
        if (textView.getTag() == null) {
            selectedMembers.add(familyMember);
            selectedViews.add(textView);
            selectedCount++;
            textView.setTag(selectedCount);
            textView.setVisibility(View.VISIBLE);
        } else {
            selectedMembers.remove(familyMember);
            selectedViews.remove(textView);
            // The guard keeps the count from going below zero.
            if (selectedCount != 0) selectedCount--;
            textView.setTag(null);
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMoreClick(List<FamilyMember> familyMembers) {
        Intent intent = new Intent(getActivity(), AddFamilyMemberActivity.class);
        // The cast requires the adapter to pass an ArrayList; any other List type throws
        // ClassCastException.
        intent.putParcelableArrayListExtra("FAMILY_MEMBER", (ArrayList<FamilyMember>)familyMembers);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment hides each picked badge and clears its tag, then empties both
        // selection lists.
        if (hidden) {
            if (selectedViews.size() > 0) {
                for (final TextView textView : selectedViews) {
                    if (textView.getTag() != null) {
                        textView.setTag(null);
                        textView.setVisibility(View.GONE);
                    }
                }
                selectedViews.clear();
                selectedMembers.clear();
            }
        } else {
            if (needRefresh) {
                needRefresh = false;
                // The old rows are removed and the adapter notified first so it stays in step with
                // the emptied list; the reload with an empty isOk then reports every new row
                // inserted.
                int size = members.size();
                members.clear();
                adapter.notifyItemRangeRemoved(0, size);
                loadFamilyMembers(accessToken, "");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yi_ok_btn:
                // With nothing picked, a toast is shown and no activity starts.
                if (selectedMembers.size() == 0) {
                    Toast.makeText(getActivity(), "您还没有选择任何人物，请先选择人物", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent descriptionIntent  = new Intent(getActivity(), FamilyMemberTakePhotoActivity.class);
                // The cast holds because selectedMembers is created as an ArrayList.
                descriptionIntent.putParcelableArrayListExtra("ArgFamilyMember", (ArrayList<FamilyMember>) selectedMembers);
                startActivity(descriptionIntent);
                break;
        }
    }

    /**
     * ResultHandler
     * 显示拍摄照片页面的Handler
     */
    private class ResultHandler extends Handler {
        private final WeakReference<TakePhotoFragment> fragmentRef;

        public ResultHandler(TakePhotoFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Holds the fragment weakly, so a pending message does not keep it alive after it is
            // gone; a message for a fragment no longer added to its activity is dropped.
            TakePhotoFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                switch (msg.what) {
                    // what 0 carries the server's message and what -1 the generic error string;
                    // both close the dialog and show obj as a toast.
                    case 0:
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                        Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case -1:
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                        Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                        // The new members replace the old ones in the shared list before the
                        // adapter is notified; for example a full load of 5 members reports rows 0
                        // to 4 as inserted.
                        members.clear();
                        members.addAll(msg.getData().<FamilyMember>getParcelableArrayList("members"));
                        int size = members.size();
                        if (TextUtils.isEmpty((String) msg.obj)) {
                            adapter.notifyItemRangeInserted(0, size);
                            recyclerView.scrollToPosition(0);
                        } else {
                            // With isOk set only one item, at size - 1, is inserted; size is 0 here
                            // when the list is empty.
                            adapter.notifyItemInserted(size - 1);
                        }
                        break;
                    // what 2 only closes the progress dialog.
                    case 2:
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                        break;
                }
            }
        }
    }
}
