/*
 * Shows one family member's event timeline together with that member's event and photo counts and
 * avatar. The member comes from the fragment arguments, and the token and user id come from shared
 * preferences. Events and counts are re-fetched on every resume, on pull-to-refresh and when a
 * sort item is chosen. Each OkHttp callback runs off the main thread, fills one Message with a
 * `what` code and posts it to UiHandler, which updates the views. Deletion starts from a
 * long-press dialog or from a DetailsActivity result. The host must implement OnNavigationListener
 * and be an AppCompatActivity, because onResume casts it to install the toolbar.
 */
package com.sys.sysphoto.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.activity.ActivityEditFamilyMemberInfo;
import com.sys.sysphoto.activity.DetailsActivity;
import com.sys.sysphoto.adapter.TimelineAdapter;
import com.sys.sysphoto.model.EventBean;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.BitmapCache;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.ImageUtils;
import com.sys.sysphoto.util.StorageUtils;
import com.sys.sysphoto.util.UrlKeyUtils;
import com.sys.sysphoto.wxapi.WXEntryActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家族时间轴页面
 */

public class FamilyTimeLineFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, TimelineAdapter.OnTimelineItemListener {

    /**
     * Created in onCreateView and handed to the WeChat share in case 4 of the handler; every other
     * path only dismisses it when it is showing.
     */
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView profileImage;
    private TextView tvEventCount, tvPhotoCount;
    private String accessToken;
    private SharedPreferences preferences;
    private String userId;

    /**
     * Only the sort menu items assign order, and nothing in this class assigns page or amount, so
     * those two stay null and are sent as such.
     */
    private String order;
    private String page;
    private String amount;
    private View rootView;
    private List<EventBean> timelineEvents = new ArrayList<>();
    private TimelineAdapter timelineAdapter;
    /**
     * Written both by onCreateView and by ImageLoadTask.loadBitmap; element 0 is the URL without
     * its query string, so "a.jpg?v=2" keys the cache as "a.jpg".
     */
    private String[] avatarUrlParts;
    private FamilyMember familyMember;
    /**
     * Set in onAttach and kept, so the network callbacks can still fetch error strings and
     * onActivityResult can locate the storage directory.
     */
    private Context context;
    /**
     * A single OkHttp client serves all four requests: list, delete, share and counts.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * The handler holds the fragment through a weak reference, but its handleMessage still reads
     * this fragment's fields directly, so every result is applied to this instance while it is
     * added to its activity.
     */
    private final FamilyTimeLineFragment.UiHandler uiHandler = new FamilyTimeLineFragment.UiHandler(this);
    /**
     * The host activity, cast in onAttach; the home toolbar item calls it.
     */
    private OnNavigationListener navigationListener;

    public interface OnNavigationListener {
        void onNavigationUp();
    }

    /**
     * Requires an arguments Bundle that carries a non-null "FAMILY_MEMBER" parcelable, because
     * familyMember is dereferenced right away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and the sort items never appear.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_family_time_line, container, false);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);

        Bundle bundle = getArguments();
        familyMember = bundle.getParcelable("FAMILY_MEMBER");
        bundle.getInt("FAMILY_MEMBER_POSITION");

        profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
        profileImage.setOnClickListener(this);
        tvEventCount = (TextView) rootView.findViewById(R.id.tv_eventCount);
        tvPhotoCount = (TextView) rootView.findViewById(R.id.tv_photoCount);

        rootView.findViewById(R.id.family_member_edit).setOnClickListener(this);
        rootView.findViewById(R.id.share_time_line).setOnClickListener(this);

        // A missing key reads as an empty string, and an empty token or user id makes fetchEvents
        // send nothing.
        preferences = getActivity().getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);
        accessToken = preferences.getString("accessToken", "");
        userId = preferences.getString("userId", "");

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner stays on until UiHandler receives its first message of any kind.
        swipeRefreshLayout.setRefreshing(true);

        RecyclerView timeLineRecycler = (RecyclerView) rootView.findViewById(R.id.family_time_line_recyclerView);
        // The adapter is given this same list instance, so the handler refills it in place rather
        // than replacing it.
        timelineAdapter = new TimelineAdapter(getActivity(), timelineEvents, familyMember);
        timelineAdapter.setListener(this);
        timeLineRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        timeLineRecycler.setItemAnimator(new DefaultItemAnimator());
        timeLineRecycler.setAdapter(timelineAdapter);


        // The avatar is looked up first in the memory cache by the URL without its query; on a
        // miss, ImageLoadTask tries the disk copy and then the network.
        if (!TextUtils.isEmpty(familyMember.avatarUrl)) {
            avatarUrlParts = familyMember.avatarUrl.split("\\?");
            String avatarCacheKey = UrlKeyUtils.keyForUrl(avatarUrlParts[0]);
            Bitmap bitmap = BitmapCache.get(avatarCacheKey);
            if (bitmap != null) {
                profileImage.setImageBitmap(bitmap);
            } else {
                new ImageLoadTask().execute(familyMember.avatarUrl);
            }
        }

        return rootView;
    }


    /**
     * Request code 1 comes from DetailsActivity, started in onItemClick. Request code 2 comes from
     * ActivityEditFamilyMemberInfo, started from the edit button or the avatar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing "position" extra defaults to -1 and deletes nothing; otherwise the
                    // returned event's ids drive the server delete.
                    int position = data.getIntExtra("position", -1);
                    if (position != -1) {
                        EventBean eventBean = (EventBean) data.getSerializableExtra("eventBean");
                        deleteEvent(position, eventBean.id, eventBean.creatorId, eventBean.ownPersonId);
                    }
                }
                break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // RESULT_OK from the edit screen removes this fragment from its activity. Any
                    // other result, including a cancel, expects data holding the updated
                    // "FamilyMemberBean".
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                } else {
                    int previousState = familyMember.state;// 原来的状态
                    String previousAvatarUrl = familyMember.avatarUrl;// 原头像的URL
                    familyMember = data.getParcelableExtra("FamilyMemberBean");// 更新后的成员信息
                    String latestAvatarUrl = familyMember.avatarUrl;// 新头像的URL
                    if (!previousAvatarUrl.equals(latestAvatarUrl)) {
                        // 头像ImageView显示最新的图片
                        ImageUtils.ImageSize imageSize = ImageUtils.getImageViewSize(profileImage);
                        // The new avatar is read from the file named by the member id plus ".jpg"
                        // and decoded at the view's size. This is not the URL-keyed file that
                        // downloadBitmap writes.
                        Bitmap bitmap = ImageUtils.decodeSampledBitmap(new File(StorageUtils.getStorageDir(context), familyMember.id + ".jpg"),
                                imageSize.width, imageSize.height, false);
                        profileImage.setImageBitmap(bitmap);
                    }

                    // A state change passes the new owner to the adapter and rebinds every row, so
                    // each row redraws with it.
                    if (previousState != familyMember.state) {// 状态发生改变，更新事件列表
                        timelineAdapter.setOwner(familyMember);
                        timelineAdapter.notifyItemRangeChanged(0, timelineEvents.size());
                    }
                }
                break;
        }
    }

    // 从服务器删除事件
    public void deleteEvent(final int position, String eventId, final String userId, final String personId) {
        // The userId parameter shadows the field; both callers pass the event's creatorId here.
        // The ids are appended to the URL without encoding.
        String url = AppConfig.serverUrl + "/api/v2/events/" + eventId + "?userId=" + userId + "&personId=" + personId;
        Request request = new Request.Builder()
                .url(url)
                .header("authorization", accessToken)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .delete()
                .build();
        // One Message per request, filled by whichever callback runs. A JSON error is routed into
        // onFailure, so the message is still sent exactly once.
        final android.os.Message message = android.os.Message.obtain();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                try {
                    JSONObject responseJson = new JSONObject(responseBody);
                    if (responseJson.getBoolean("success")) {
                        message.what = 2;
                        message.arg1 = position;
                        // The counts refresh is queued before the delete message is sent, and its
                        // result arrives as a separate what=3 message.
                        refreshCounts(personId);
                    } else {
                        message.what = 0;
                        message.obj = responseJson.getString("msg");
                    }
                    uiHandler.sendMessage(message);

                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = context.getString(R.string.error);
                uiHandler.sendMessage(message);
            }
        });
    }

    /**
     * Throws ClassCastException if the host does not implement OnNavigationListener.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
        navigationListener = (OnNavigationListener) activity;
    }

    // 添加menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_toolbar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The position is sent out and echoed back in the result, which lets onActivityResult delete
     * the row. Avatar and nickname extras are added only when an owner is known.
     */
    @Override
    public void onItemClick(EventBean eventBean, int position, FamilyMember owner) {
        Intent intent = new Intent(getActivity(), DetailsActivity.class);
        intent.putExtra("event_bean", eventBean);
        intent.putExtra("position", position);
        if (owner != null) {
            intent.putExtra("avatarUrl", owner.avatarUrl);
            intent.putExtra("nickName", owner.nickname);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Only the positive button deletes, passing the event's creatorId as the user id; the negative
     * button just lets the dialog close.
     */
    @Override
    public void onItemLongClick(final EventBean event, final int position) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage("确定要删除数据吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteEvent(position, event.id, event.creatorId, event.ownPersonId);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /*
    * 异步加载头像图片。
    * */
    class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Runs loadBitmap on a background thread and delivers its result to showBitmap on the main
         * thread.
         */
        @Override
        protected Bitmap doInBackground(String... urls) {
            return loadBitmap(urls);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        /**
         * Scans the storage directory for a file named key plus ".jpg" and decodes it at full size
         * if found. It downloads instead when there is no match or the fragment is no longer
         * attached.
         */
        protected Bitmap loadBitmap(String[] urls) {
            avatarUrlParts = urls[0].split("\\?");
            String avatarCacheKey = UrlKeyUtils.keyForUrl(avatarUrlParts[0]);
            if (getActivity() != null) {
                File avatarDir = StorageUtils.getStorageDir(getActivity());
                File[] avatarFiles = avatarDir.listFiles();
                for (File avatarFile : avatarFiles) {
                    if (avatarFile.getName().equals(avatarCacheKey + ".jpg")) {
                        return BitmapFactory.decodeFile(StorageUtils.getStorageDir(getActivity()) + File.separator + avatarCacheKey + ".jpg");
                    }
                }
            }

            // downloadBitmap also fills the memory cache and writes the disk copy, so the next
            // lookup hits one of them.
            return downloadBitmap(urls[0]);
        }

        /**
         * A null result, such as a failed download, leaves the current image in place.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                profileImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The three sort items set order to "-event_id", "date" or "-date" and re-fetch. Returning
     * true consumes every item, unknown ones included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                navigationListener.onNavigationUp();
                break;

            case R.id.publish_time_sort:
                order = "-event_id";
                fetchEvents(accessToken, userId, familyMember.id, amount, page, order);
                break;

            case R.id.historical_time_positive_sequence:
                order = "date";
                fetchEvents(accessToken, userId, familyMember.id, amount, page, order);
                break;

            case R.id.historical_time_reverse:
                order = "-date";
                fetchEvents(accessToken, userId, familyMember.id, amount, page, order);
                break;
        }
        return true;
    }

    /**
     * Re-fetches using the current order; whichever message comes back clears the spinner.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        fetchEvents(accessToken, userId, familyMember.id, amount, page, order);
    }

    /**
     * Decodes in two passes. The first reads only the dimensions, to pick a sample size for
     * profileImage's size. The second opens a new connection and decodes the scaled bitmap. Any
     * exception is printed, and the method returns whatever bitmap was decoded so far, or null if
     * none.
     */
    private Bitmap downloadBitmap(String urlString) {
        Bitmap bitmap = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, at the cost of
            // alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            InputStream inputStream = connection.getInputStream();
            BitmapFactory.decodeStream(inputStream, null, options);
            // 计算图片合适的大小
            ImageUtils.ImageSize imageSize = ImageUtils.getImageViewSize(profileImage);
            int outWidth = imageSize.width;
            int outHeight = imageSize.height;
            options.inSampleSize = ImageUtils.calculateInSampleSize(options, outWidth, outHeight, false);
            options.inJustDecodeBounds = false;
            // 第一次读取已消耗数据流，需重新建立连接
            connection.disconnect();
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            // Uses the same key as onCreateView and loadBitmap, the URL without its query, so
            // later lookups find both the cached bitmap and the file.
            String[] urlParts = urlString.split("\\?");
            String key = UrlKeyUtils.keyForUrl(urlParts[0]);
            BitmapCache.put(key, bitmap);
            File dir = StorageUtils.getStorageDir(getActivity());
            ImageUtil.saveBitmap(dir, key + ".jpg", bitmap, Bitmap.CompressFormat.JPEG, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Runs on first display and again after returning from DetailsActivity or the edit screen, so
     * counts and events reload each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshCounts(familyMember.id);
        fetchEvents(accessToken, userId, familyMember.id, amount, page, order);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.family_time_line_toolbar);
        // An empty built-in title leaves only the custom title view, which shows the member's
        // nickname.
        toolbar.setTitle("");
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(familyMember.nickname);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    // 向服务器请求该家人的事件列表
    private void fetchEvents(String accessToken, String userId, String personId, String amount, String page, String order) {
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(personId)) {
            Request request = new Request.Builder()
                    .url(AppConfig.serverUrl + "/api/v2/events?userId=" + userId + "&personId=" + personId + "&amount=" + amount + "&page=" + page + "&order=" + order)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .header("authorization", accessToken)
                    .build();
            final android.os.Message message = android.os.Message.obtain();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body().string();
                    try {
                        JSONObject responseJson = new JSONObject(responseBody);
                        if (responseJson.getBoolean("success")) {
                            final JSONArray dataArray = responseJson.getJSONArray("data");
                            int eventCount = dataArray.length();
                            // The new list is handed to the handler, which swaps it in on the
                            // main thread before notifying the adapter.
                            final ArrayList<EventBean> loaded = new ArrayList<>();
                            // Every field is read with getString or getJSONObject. One missing
                            // field throws JSONException, and the whole response then goes to
                            // onFailure with no partial list.
                            for (int i = 0; i < eventCount; i++) {
                                EventBean eventBean = new EventBean();
                                JSONObject dataObj = (JSONObject) dataArray.get(i);
                                eventBean.startYear = dataObj.getString("startYear");
                                eventBean.startMonth = dataObj.getString("startMonth");
                                eventBean.startDay = dataObj.getString("startDay");
                                eventBean.title = dataObj.getString("title");
                                eventBean.description = dataObj.getString("description");
                                eventBean.thumbnail = dataObj.getString("thumbnail");
                                eventBean.imageUrl = dataObj.getString("imageUrl");
                                eventBean.location = dataObj.getString("location");
                                eventBean.style = dataObj.getString("style");
                                eventBean.id = dataObj.getString("id");
                                JSONObject createObj = dataObj.getJSONObject("creator");
                                eventBean.creatorId = createObj.getString("id");
                                JSONObject ownerObj = dataObj.getJSONObject("ownPerson");
                                eventBean.ownPersonId = ownerObj.getString("id");
                                loaded.add(eventBean);
                            }
                            // The freshly built list goes out in obj, and the handler copies it
                            // into timelineEvents on the main thread.
                            message.what = 1;
                            message.obj = loaded;

                        } else {
                            message.what = 0;
                            message.obj = responseJson.getString("msg");
                        }
                        uiHandler.sendMessage(message);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = -1;
                    // The stored context gives the text even when the fragment is detached by now.
                    message.obj = context.getString(R.string.error);
                    uiHandler.sendMessage(message);
                }
            });
        }
    }

    /**
     * The edit button and the avatar both open the edit screen with request code 2; share posts
     * this member's id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_time_line:
                shareEvents(familyMember.id);
                break;

            case R.id.family_member_edit:
                Intent familyMemberEdit = new Intent(getActivity(), ActivityEditFamilyMemberInfo.class);
                familyMemberEdit.putExtra("FAMILY_MEMBER", familyMember);
                startActivityForResult(familyMemberEdit, 2);
                break;

            case R.id.profile_image:
                Intent familyMemberEditInfo = new Intent(getActivity(), ActivityEditFamilyMemberInfo.class);
                familyMemberEditInfo.putExtra("FAMILY_MEMBER", familyMember);
                startActivityForResult(familyMemberEditInfo, 2);
                break;
        }
    }

    /**
     * POSTs {"personId": id}. On success the response's "data" string becomes the obj of a what=4
     * message, and the handler turns it into a share link.
     */
    private void shareEvents(String personId) {
        String url = AppConfig.serverUrl + "/api/v2/events/share";
        JSONObject postPerson = new JSONObject();
        try {
            postPerson.put("personId", personId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postPerson.toString());
        Request request = new Request.Builder()
                .url(url)
                .header("authorization", accessToken)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .post(requestBody)
                .build();
        final Message message = Message.obtain();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                try {
                    JSONObject responseJson = new JSONObject(responseBody);
                    if (responseJson.getBoolean("success")) {
                        message.what = 4;
                        message.obj = responseJson.getString("data");
                    } else {
                        message.what = 0;
                        message.obj = responseJson.getString("msg");
                    }
                    uiHandler.sendMessage(message);

                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = context.getString(R.string.error);
                uiHandler.sendMessage(message);
            }
        });
    }

    /**
     * Sends the request whenever the token is non-null, even if it is empty. It fetches every
     * person and keeps the two counts of the one whose id matches.
     */
    private void refreshCounts(final String personId) {
        if (accessToken != null) {
            String fetchPersonsUrl = AppConfig.serverUrl + "/api/v2/persons";
            Request request = new Request.Builder()
                    .url(fetchPersonsUrl)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .get()
                    .header("authorization", accessToken)
                    .build();
            final Message message = Message.obtain();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = -1;
                    message.obj = context.getString(R.string.error);
                    uiHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int personEventAmount = 0, personPhotoAmount = 0;
                    final String responseBody = response.body().string();
                    try {
                        JSONObject responseJson = new JSONObject(responseBody);
                        if (responseJson.getBoolean("success")) {
                            JSONArray jsonArray = responseJson.getJSONArray("data");
                            int allPersonAmount = jsonArray.length();
                            for (int i = 0; i < allPersonAmount; i++) {
                                JSONObject personJson = jsonArray.getJSONObject(i);
                                String personId1 = personJson.getString("id");
                                // With no match both counts stay 0; if the id appeared twice, the
                                // later entry would win.
                                if (personId1.equals(personId)) {
                                    personEventAmount = personJson.getInt("eventAmount");
                                    personPhotoAmount = personJson.getInt("photoAmount");
                                }
                            }
                            message.what = 3;
                            message.arg1 = personEventAmount;
                            message.arg2 = personPhotoAmount;
                        } else {
                            message.what = 0;
                            message.obj = responseJson.getString("msg");
                        }
                        uiHandler.sendMessage(message);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    }

                }
            });

        }

    }

    /**
     * Uses the no-argument Handler constructor, so messages run on the looper of the thread that
     * constructs the fragment.
     */
    private class UiHandler extends Handler {
        private final WeakReference<FamilyTimeLineFragment> fragmentRef;

        public UiHandler(FamilyTimeLineFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The spinner is stopped for every message, including those dropped by the check
            // below.
            swipeRefreshLayout.setRefreshing(false);
            // A message for a fragment no longer added to its activity is dropped.
            FamilyTimeLineFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                switch (msg.what) {
                    // Code -1 (network or parse failure) and code 0 (server said not successful)
                    // are handled the same way: dismiss the dialog and toast the text carried in
                    // obj.
                    case -1:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;

                    case 0:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;

                    case 1:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Refilling in place keeps the adapter's list reference valid before the
                        // full rebind.
                        timelineEvents.clear();
                        timelineEvents.addAll((List<EventBean>) msg.obj);
                        timelineAdapter.notifyDataSetChanged();
                        break;

                    case 2:
                        // The position is the one captured when the delete began; if the list
                        // reloaded in between, it indexes the new list.
                        int position = msg.arg1;
                        timelineAdapter.removeItem(position);
                        break;

                    case 3:
                        //更新该家人记录的事件和照片的数量
                        tvEventCount.setText(msg.arg1 + "");
                        tvPhotoCount.setText(msg.arg2 + "");
                        break;

                    case 4:// 分享事件获取到了外链接
                        String messageUrl = "https://share.memories.example/?shareid=" + msg.obj;
                        // The thumbnail is the app logo, compressed by ImageUtil before it is
                        // passed to the share call.
                        Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sys_logo);
                        byte[] thumb = ImageUtil.compressBitmap(thumbBitmap, 32);
                        // The description joins the signed-in user's stored nickname with the
                        // member's nickname.
                        String nickName = preferences.getString("user_nickName", "");
                        String familyName = familyMember.nickname;
                        String description = nickName + "分享了" + familyName + "的时光轴";
                        String title = getResources().getString(R.string.share_time_line_title);
                        WXEntryActivity wxEntryActivity = new WXEntryActivity();
                        wxEntryActivity.shareWebpageToWeChat(messageUrl, title, description, thumb, 0, progressDialog);
                        break;
                }
            }
        }
    }
}
