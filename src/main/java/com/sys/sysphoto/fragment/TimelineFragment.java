/*
 * Shows the signed-in user's timeline: a horizontal strip of family members, a two-column grid of
 * events loaded page by page, and total counts, with pull-to-refresh, sort options and long-press
 * delete. Each API request is an asynchronous OkHttp call carrying the saved access token. Its
 * callback parses the response off the main thread and posts one Message to UiHandler. The
 * message's what code (-1 failure, 0 server message, 1 avatar, 2 nickname, 3 events, 4 family, 5
 * deleted row, 7 totals) selects the list and view updates UiHandler makes. onAttach must run
 * before onCreateView. Each onResume starts a new round of loading, and shouldReload, set in
 * onActivityResult, can stop it from replacing the event list.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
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
import com.sys.sysphoto.activity.DetailsActivity;
import com.sys.sysphoto.activity.FamilyMemberAllActivity;
import com.sys.sysphoto.activity.PersonalInformationActivity;
import com.sys.sysphoto.activity.SettingActivity;
import com.sys.sysphoto.adapter.EventAdapter;
import com.sys.sysphoto.adapter.FamilyMemberListAdapter;
import com.sys.sysphoto.model.EventBean;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.GridSpacingItemDecoration;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.SpaceItemDecoration;
import com.sys.sysphoto.util.StorageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment -> 我的时间
 */
public class TimelineFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        FamilyMemberListAdapter.OnMemberSelectListener {
    /**
     * Kept as a field because the scroll listener reads the last visible grid position from it.
     */
    private GridLayoutManager gridLayoutManager;
    private FamilyMemberListAdapter familyAdapter;
    /**
     * One client serves every request the fragment makes: user info, family list, totals, event
     * pages, avatar download and deletes.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Written on the OkHttp callback thread in loadAvatar, then handed to the handler inside
     * message code 1.
     */
    private Bitmap avatarBitmap;
    private EventAdapter eventAdapter;
    /**
     * The host activity, cast in onAttach; member taps from the strip and choices returned from
     * the full member list are forwarded to it.
     */
    private OnFamilyMemberClickListener listener;
    /**
     * Filled from arg1 of messages 4 and 7, which carry the sum of eventAmount over all family
     * members.
     */
    public TextView eventCountText;
    /**
     * Receives the number of family members: the new list size in message 4 or arg2 in message 7.
     */
    public TextView photoCountText;
    /**
     * The same list object is given to EventAdapter, so clearing or filling it here changes what
     * the grid binds once the adapter is notified.
     */
    private List<EventBean> events = new ArrayList<>();
    /**
     * Shared by both adapters, and passed as an extra to the activities opened from the profile
     * image, the setting item and the more item.
     */
    private List<FamilyMember> familyMembers = new ArrayList<>();
    /**
     * Shown only by loadUserInfo, and dismissed by whichever of messages 0, 1, 2, 3, 4 or -1
     * arrives first.
     */
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefresh;
    public ImageView profileImage;
    private Context appContext;
    private SharedPreferences preferences;
    /**
     * Zero-based number of the last requested event page; refresh, resume and sort changes reset
     * it to 0, and reaching the end of the grid advances it by one.
     */
    private int page = 0;
    /**
     * Used as the request amount of each page.
     */
    private int pageSize = 20;
    /**
     * Written on the callback thread from the server's canNext flag; it stays false until the
     * first page arrives, so no paging can start before that.
     */
    private boolean canNext;
    /**
     * Sent as the order query parameter; onOptionsItemSelected replaces it, and later pages and
     * refreshes reuse it.
     */
    private String sortOrder = "-event_id";
    /**
     * Read once in onCreateView, with an empty default when nothing was saved; a token saved later
     * is not seen until the view is created again.
     */
    private String accessToken;
    private String userId;
    /**
     * Built during field initialization with the no-argument Handler constructor, so it delivers
     * messages on the Looper of the thread that constructs the fragment.
     */
    private final UiHandler uiHandler = new UiHandler(this);
    /** Per instance, so each new fragment loads its events on its first onResume(). */
    private boolean shouldReload = true;
    /**
     * Kept so onResume can find the toolbar after the view exists.
     */
    private View rootView;
    /**
     * Refreshed by onScrolled and compared with the item count when scrolling stops.
     */
    private int lastVisiblePosition;

    /**
     * The host activity must implement this, because onAttach casts its context to it.
     */
    public interface OnFamilyMemberClickListener {
        public void onFamilyMemberClick(FamilyMember familyMember, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_my_time_line, container, false);
        // Depends on appContext set in onAttach(Context), which must run before this method.
        preferences = appContext.getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(getActivity());
        // Touches outside the dialog do not close it, so it stays until a handler case dismisses
        // it.
        progressDialog.setCanceledOnTouchOutside(false);
        accessToken = preferences.getString("accessToken", "");
        userId = preferences.getString("userId", "");
        eventCountText = (TextView) rootView.findViewById(R.id.tv_eventCount);
        photoCountText = (TextView) rootView.findViewById(R.id.tv_photoCount);
        // init SwipeRefreshLayout
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(this);

        // init FamilyMemberListRecyclerView
        RecyclerView familyMemberListRecyclerView = (RecyclerView) rootView.findViewById(R.id.family_member_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        familyMemberListRecyclerView.setLayoutManager(linearLayoutManager);
        familyMemberListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(20);
        familyMemberListRecyclerView.addItemDecoration(spaceItemDecoration);
        // The adapter holds the fragment's own list, so the later clear and addAll calls on
        // familyMembers reach it.
        familyAdapter = new FamilyMemberListAdapter(getActivity(), familyMembers);
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.family_member_recycler_view_item_more, null);
        familyAdapter.setFooterView(footerView);
        // Member taps and the more action reach onFamilyMemberClick and onMoreClick through this
        // listener.
        familyAdapter.setListener(this);
        familyMemberListRecyclerView.setAdapter(familyAdapter);

        // init TimeLineRecyclerView
        RecyclerView timeLineRecyclerView = (RecyclerView) rootView.findViewById(R.id.family_time_line_recyclerView);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        timeLineRecyclerView.setLayoutManager(gridLayoutManager);
        timeLineRecyclerView.setItemAnimator(new DefaultItemAnimator());
        timeLineRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 12, false));
        // The event adapter gets the family list as well as the events, so a change to either list
        // can affect the event rows.
        eventAdapter = new EventAdapter(appContext, events, familyMembers);
        timeLineRecyclerView.setAdapter(eventAdapter);

        // Pull-up paging: when the grid comes to rest at its last item, the next page is
        // requested.
        timeLineRecyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // Fires only after scrolling stops and the recorded last visible
                            // index plus one equals the adapter's item count. The page counter
                            // moves forward before the request, so the callback sees the new page
                            // number. canNext comes from the last successful page.
                            if (lastVisiblePosition + 1 == eventAdapter.getItemCount()) {
                                // Example: with 20 items loaded and last visible index 19, 19 + 1
                                // == 20, so page becomes 1 and the request for page 1 is sent; if
                                // canNext is false, nothing happens.
                                if (canNext) {
                                    page++;
                                    loadEvents(pageSize, page, sortOrder); // 上拉加载
                                }
                            }
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Updated on every scroll event so the idle check above uses the latest
                        // last visible index.
                        lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
                    }
                }
        );

        profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
        // A tap on the profile image is handled in onClick, which opens the personal information
        // screen.
        profileImage.setOnClickListener(this);
        return rootView;
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        // The blocking dialog is shown before the request and stays until one of the reply
        // messages dismisses it.
        progressDialog.setMessage(getResources().getString(R.string.request_internet_data));
        progressDialog.show();
        if (accessToken != null) {
            Request request = new Request.Builder()
                    .url(AppConfig.serverUrl + "/api/v2/users/me")
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .header("authorization", accessToken)
                    .build();
            // One Message serves each request, and each callback path sends it at most once. A
            // JSONException path sends the same failure as onFailure.
            final Message message = Message.obtain();
            final Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseJson = response.body().string();
                    try {
                        JSONObject root = new JSONObject(responseJson);
                        // On success, the avatar download starts from this callback thread as a
                        // separate request, and the nickname result goes out as code 2, which only
                        // closes the dialog.
                        if (root.getBoolean("success")) {
                            JSONObject data = (JSONObject) root.get("data");
                            String avatarUrl = data.getString("avatarUrl");
                            // An empty avatarUrl skips the download, so the profile image keeps
                            // whatever it showed before.
                            if (avatarUrl != null && !TextUtils.isEmpty(avatarUrl)) {
                                loadAvatar(avatarUrl);
                            }

                            String nickName = data.getString("nickname");
                            if (nickName != null) {
                                message.what = 2;
                                message.obj = nickName;
                            }
                        } else {
                            // The server answered but reported failure; its msg text is shown as a
                            // toast by handler case 0.
                            message.what = 0;
                            message.obj = root.getString("msg");
                        }
                        uiHandler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Wrapping the parse error reuses the failure path, so the same -1 message
                        // with the error text is sent.
                        onFailure(call, new IOException(e));
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = -1;
                    // The error text comes from the context kept in onAttach.
                    message.obj = appContext.getString(R.string.error);
                    uiHandler.sendMessage(message);
                }
            });
        }
    }

    /**
     * 加载FamilyMember
     */
    private void loadFamilyMembers() {
        // Fetches all persons, builds a new member list and sums their event counts; the list is
        // not touched here but sent as code 4. Example: two members with eventAmount 3 and 5 send
        // arg1 8 and a list of two, shown as 8 and 2.
        if (accessToken != null) {
            Request request = new Request.Builder()
                    .url(AppConfig.serverUrl + "/api/v2/persons")
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .get()
                    .header("authorization", accessToken)
                    .build();
            final Message message = Message.obtain();
            final Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseJson = response.body().string();
                    try {
                        JSONObject root = new JSONObject(responseJson);
                        if (root.getBoolean("success")) {
                            JSONArray data = root.getJSONArray("data");
                            int length = data.length();
                            // The new family list is handed to the handler, which swaps it in on
                            // the main thread right before notifying the adapter.
                            final ArrayList<FamilyMember> loaded = new ArrayList<>();
                            // 所有家人的事件总数
                            int eventSum = 0;
                            // A missing key or wrong type in any element raises JSONException and
                            // abandons the whole list, so the handler receives -1 instead of a
                            // partial list.
                            for (int i = 0; i < length; i++) {
                                JSONObject dataJsonObject = data.getJSONObject(i);
                                String id = dataJsonObject.getString("id");
                                String nickName = dataJsonObject.getString("nickname");
                                String avatarUrl = dataJsonObject.getString("avatarUrl");
                                int photoAmount = dataJsonObject.getInt("photoAmount");
                                int eventAmount = dataJsonObject.getInt("eventAmount");
                                String surName = dataJsonObject.getString("surname");
                                String name = dataJsonObject.getString("name");
                                int birthYear = dataJsonObject.getInt("birthYear");
                                int birthMonth = dataJsonObject.getInt("birthMonth");
                                int birthDay = dataJsonObject.getInt("birthDay");
                                String gender = dataJsonObject.getString("sex");

                                FamilyMember member = new FamilyMember(id, nickName, avatarUrl, photoAmount, eventAmount,
                                        surName, name, birthYear, birthMonth, birthDay, gender);
                                loaded.add(member);

                                // eventAmount is read a second time just to add it to the running
                                // total.
                                eventSum += dataJsonObject.getInt("eventAmount");

                                // 记录用户nickName
                                if (i == 0) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("user_nickName", nickName);
                                    editor.apply();
                                }
                            }
                            message.what = 4;
                            message.arg1 = eventSum;
                            // The list travels in obj, and UiHandler case 4 replaces familyMembers
                            // with it on the handler's thread.
                            message.obj = loaded;
                        } else {
                            message.what = 0;
                            message.obj = root.getString("msg");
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
                    message.obj = appContext.getString(R.string.error);
                    uiHandler.sendMessage(message);
                }
            });
        }
    }

    /**
     * 加载事件总条数
     */
    private void loadEventCount() {
        // Calls the same persons endpoint as loadFamilyMembers but keeps only the totals, so the
        // counts can be refreshed after a delete without replacing the family list.
        if (accessToken != null) {
            Request request = new Request.Builder()
                    .url(AppConfig.serverUrl + "/api/v2/persons")
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .get()
                    .header("authorization", accessToken)
                    .build();
            final Message message = Message.obtain();
            final Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseJson = response.body().string();
                    try {
                        JSONObject root = new JSONObject(responseJson);
                        if (root.getBoolean("success")) {
                            JSONArray data = root.getJSONArray("data");
                            int length = data.length();
                            // 所有家人的事件总数
                            int eventSum = 0;
                            // Example: three members with eventAmount 2, 0 and 7 give eventSum 9,
                            // sent as arg1, and arg2 3.
                            for (int i = 0; i < length; i++) {
                                JSONObject dataJsonObject = data.getJSONObject(i);
                                eventSum += dataJsonObject.getInt("eventAmount");
                            }

                            message.what = 7;
                            message.arg1 = eventSum;
                            message.arg2 = data.length(); // 家人数目
                        } else {
                            message.what = 0;
                            message.obj = root.getString("msg");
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
                    message.obj = appContext.getString(R.string.error);
                    uiHandler.sendMessage(message);
                }
            });
        }
    }

    /**
     * 加载事件
     */
    private void loadEvents(int amount, final int page, String order) {
        // The page parameter is final so the callback can read the page this request asked for;
        // amount, page and order are concatenated into the query string as they are.
        if (accessToken != null) {
            Request request = new Request.Builder()
                    .url(AppConfig.serverUrl + "/api/v2/events/all?amount=" + amount + "&page=" + page + "&order=" + order)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .header("authorization", accessToken)
                    .build();
            final Message message = Message.obtain();
            final Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = -1;
                    message.obj = appContext.getString(R.string.error);
                    uiHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseJson = response.body().string();
                    try {
                        JSONObject root = new JSONObject(responseJson);
                        if (root.getBoolean("success")) {
                            JSONArray data = root.getJSONArray("data");

                            // canNext is updated before the elements are parsed, so it changes
                            // even when parsing then fails.
                            canNext = root.getBoolean("canNext");
                            final ArrayList<EventBean> loaded = new ArrayList<>();
                            // Both branches build one EventBean from the same twelve fields of
                            // each element; what page 0 changes is decided later in handler case
                            // 3.
                            if (page == 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    EventBean eventBean = new EventBean();
                                    JSONObject object = (JSONObject) data.get(i);
                                    eventBean.startYear = object.getString("startYear");
                                    eventBean.startMonth = object.getString("startMonth");
                                    eventBean.startDay = object.getString("startDay");
                                    eventBean.title = object.getString("title");
                                    eventBean.description = object.getString("description");
                                    eventBean.thumbnail = object.getString("thumbnail");
                                    eventBean.imageUrl = object.getString("imageUrl");
                                    eventBean.location = object.getString("location");
                                    eventBean.style = object.getString("style");
                                    eventBean.id = object.getString("id");
                                    // creatorId and ownPersonId are read from nested objects; they
                                    // are later used as the userId and personId of the delete
                                    // request.
                                    eventBean.creatorId = object.getJSONObject("creator").getString("id");
                                    eventBean.ownPersonId = object.getJSONObject("ownPerson").getString("id");

                                    loaded.add(eventBean);
                                }
                            } else {
                                for (int i = 0; i < data.length(); i++) {
                                    EventBean eventBean = new EventBean();
                                    JSONObject object = (JSONObject) data.get(i);
                                    eventBean.startYear = object.getString("startYear");
                                    eventBean.startMonth = object.getString("startMonth");
                                    eventBean.startDay = object.getString("startDay");
                                    eventBean.title = object.getString("title");
                                    eventBean.description = object.getString("description");
                                    eventBean.thumbnail = object.getString("thumbnail");
                                    eventBean.imageUrl = object.getString("imageUrl");
                                    eventBean.location = object.getString("location");
                                    eventBean.style = object.getString("style");
                                    eventBean.id = object.getString("id");
                                    eventBean.creatorId = object.getJSONObject("creator").getString("id");
                                    eventBean.ownPersonId = object.getJSONObject("ownPerson").getString("id");

                                    loaded.add(eventBean);
                                }
                            }
                            // Code 3 is sent only when the parse loops finish. A missing key
                            // raises JSONException, which is sent as the -1 failure, so the refresh
                            // indicator stops.
                            message.what = 3;
                            // arg1 is the number of parsed events, which the handler uses to
                            // compute the inserted range for a later page.
                            message.arg1 = data.length();
                            message.obj = loaded;
                        } else {
                            message.what = 0;
                            message.obj = root.getString("msg");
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
     * 重新加载事件
     *
     * @param order
     */
    private void reloadEvents(String order) {
        // Used by the sort menu; unlike onRefresh, it leaves the current lists in place until page
        // 0 arrives, and handler case 3 then replaces them.
        swipeRefresh.setRefreshing(true); // 显示进度条
        // The field must be 0 before the request, because handler case 3 reads this field to
        // decide between replacing and appending.
        this.page = 0;
        loadEvents(pageSize, page, order);
    }

    /**
     * 加载用户头像
     *
     * @param url
     */
    private void loadAvatar(String url) {
        // The avatar URL comes from the user info response and is requested without the
        // authorization header.
        final Message message = Message.obtain();
        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .build();
        final Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                InputStream inputStream = response.body().byteStream();
                // decodeStream returns null when the bytes cannot be decoded; then nothing is
                // saved and no message is sent, so the dialog depends on the other replies to
                // close.
                avatarBitmap = BitmapFactory.decodeStream(inputStream);
                response.body().close();
                if (avatarBitmap != null) {
                    // 保存到本地
                    ImageUtil.saveBitmap(
                            StorageUtils.getStorageDir(appContext), "avatar.jpg",
                            avatarBitmap,
                            Bitmap.CompressFormat.JPEG,
                            100);
                    message.what = 1;
                    message.obj = avatarBitmap;
                    uiHandler.sendMessage(message); // 请求成功
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = getResources().getString(R.string.error);
                uiHandler.sendMessage(message); // 请求失败
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from DetailsActivity, opened by an event tap; code 2 comes from
        // FamilyMemberAllActivity, opened by onMoreClick.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing position extra yields -1, and then nothing is deleted and
                    // shouldReload keeps its previous value.
                    int position = data.getIntExtra("position", -1);
                    if (position != -1) {
                        EventBean eventBean = (EventBean) data.getSerializableExtra("eventBean");
                        // Stops the next onResume() from clearing and reloading events, so the deletion
                        // done here is not overwritten by a fresh page 0.
                        shouldReload = false;
                        deleteEvent(eventBean.id, eventBean.creatorId, eventBean.ownPersonId, position);
                    }
                } else if (resultCode == -2) {
                    shouldReload = false;
                } else {
                    shouldReload = true;
                }
                break;
            case 2:
                // A member chosen in the full list is forwarded as if tapped in the strip;
                // shouldReload is left unchanged on this path.
                if (resultCode == Activity.RESULT_OK) {
                    // 我的家人全部
                    FamilyMember familyMember = data.getParcelableExtra("FAMILY_MEMBER");
                    int position = data.getIntExtra("FAMILY_MEMBER_POSITION", -1);
                    if (familyMember != null && position != -1) {
                        onFamilyMemberClick(familyMember, position);
                    }
                } else {
                    // Backing out of the full member list keeps the event list on the next resume.
                    shouldReload = false;
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This context supplies the preferences, strings, toasts and the delete dialog.
        this.appContext = context;
        // Throws ClassCastException if the host activity does not implement
        // OnFamilyMemberClickListener.
        listener = (OnFamilyMemberClickListener) context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 通过代码将MenuItem和Toolbar绑定在一起
        inflater.inflate(R.menu.main_toolbar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onFamilyMemberClick(FamilyMember familyMember, int position) {
        // Forwards a member tap to the host activity through the listener set in onAttach.
        listener.onFamilyMemberClick(familyMember, position);
    }

    @Override
    public void onMoreClick(List<FamilyMember> familyMembers) {
        // 所有家人
        Intent intent = new Intent(getActivity(), FamilyMemberAllActivity.class);
        // The cast needs the given list to be an ArrayList, since the extra is written as a
        // Parcelable array list.
        intent.putParcelableArrayListExtra("FamilyMemberList", (ArrayList<? extends Parcelable>) familyMembers);
        // Request code 2 routes the chosen member back through onActivityResult.
        startActivityForResult(intent, 2);
    }

    /**
     * 删除事件
     *
     * @param eventId
     * @param userId
     * @param personId
     * @param position
     */
    public void deleteEvent(String eventId, String userId, String personId, final int position) {
        // The userId parameter here is the event's creatorId passed by the callers, not the userId
        // field; the event id and both ids are concatenated into the path and query.
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/events/" + eventId + "?userId=" + userId + "&personId=" + personId)
                .header("authorization", accessToken)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .delete()
                .build();
        final Message message = Message.obtain();
        final Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseJson = response.body().string();
                try {
                    JSONObject root = new JSONObject(responseJson);
                    if (root.getBoolean("success")) {
                        message.what = 5;
                        // arg1 carries the adapter position, either from the long press or from
                        // the detail screen's result extra.
                        message.arg1 = position;

                        // After a successful delete, the totals are fetched again as code 7
                        // instead of being adjusted locally. Code 5 removes only the event and
                        // its row.
                        loadEventCount();
                    } else {
                        message.what = 0;
                        message.obj = root.getString("msg");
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
                message.obj = appContext.getString(R.string.error);
                uiHandler.sendMessage(message);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort choice stores its order in sortOrder, then reloads from page 0 so the whole
        // grid follows the new order.
        switch (item.getItemId()) {
            case R.id.publish_time_sort:
                sortOrder = "-event_id";
                reloadEvents(sortOrder);
                break;
            case R.id.historical_time_positive_sequence:
                sortOrder = "date";
                reloadEvents(sortOrder);
                break;
            case R.id.historical_time_reverse:
                sortOrder = "-date";
                reloadEvents(sortOrder);
                break;
        }
        // true is returned for every item, including items not handled by the switch.
        return true;// 通过这一部分代码为MenuItem添加响应事件
    }

    @Override
    public void onRefresh() { // 用户下拉刷新数据
        swipeRefresh.setRefreshing(true); // 显示进度条
        // 重置page为0，重新请求
        page = 0;
        // Sizes are captured before clear because notifyItemRangeRemoved needs the old counts; for
        // example, 3 members and 20 events remove ranges 0 to 3 and 0 to 20.
        int oldFamiliesSize = familyMembers.size();
        int oldEventsSize = events.size();
        familyMembers.clear();
        events.clear();
        familyAdapter.notifyItemRangeRemoved(0, oldFamiliesSize);
        eventAdapter.notifyItemRangeRemoved(0, oldEventsSize);
        // Events and family members are requested in parallel; user info and the avatar are not
        // reloaded by a pull-to-refresh.
        loadEvents(pageSize, page, sortOrder);
        loadFamilyMembers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次进入都清空上一次列表，再重新查询
        int oldFamiliesSize = familyMembers.size();
        familyMembers.clear();
        familyAdapter.notifyItemRangeRemoved(0, oldFamiliesSize);
        // shouldReload starts true, so the first resume of each fragment instance loads page 0.
        if (shouldReload) {
            int oldEventsSize = events.size();
            events.clear();
            page = 0;
            eventAdapter.notifyItemRangeRemoved(0, oldEventsSize);
            loadEvents(pageSize, page, sortOrder);
        } else {
            // Leaves the flag false, so a later onResume() keeps the list until something sets it back to
            // true.
            shouldReload = false;
        }
        loadFamilyMembers();

        // Shows the blocking dialog again on each resume and starts the avatar download if the
        // server returns an avatarUrl.
        loadUserInfo();
        // 设置toolbar
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.myInfo_toolbar);
        toolbar.setTitle("");
        TextView setting = (TextView) toolbar.findViewById(R.id.setting);
        setting.setOnClickListener(this);
        // The host must be an AppCompatActivity; the toolbar is installed as its action bar on
        // each resume, and the setting view inside it is wired to onClick.
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
    }

    @Override
    public void onClick(View view) {
        // Both targets receive the current family list under the same extra key.
        switch (view.getId()) {
            case R.id.profile_image:
                Intent intent = new Intent(getActivity(), PersonalInformationActivity.class);
                // Passes the list as it is at click time. It is empty after onResume() until the family
                // response arrives.
                intent.putParcelableArrayListExtra("ArgFamilyMember", (ArrayList<? extends Parcelable>) familyMembers);
                startActivity(intent); // 进入用户信息界面
                break;
            case R.id.setting:
                Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
                settingIntent.putParcelableArrayListExtra("ArgFamilyMember", (ArrayList<? extends Parcelable>) familyMembers);
                startActivity(settingIntent); // 进入设置页面
                break;
        }
    }

    /**
     * Runs every UI change that follows a network reply, keeping the fragment only through a weak
     * reference so messages are ignored once it has been collected.
     */
    private class UiHandler extends Handler {
        private final WeakReference<TimelineFragment> fragmentRef;

        public UiHandler(TimelineFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            // Processing continues only while the fragment is still reachable.
            TimelineFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (message.what) {
                    case 1: // 请求用户头像成功
                        // The avatar reply also closes the user info dialog, since it is a
                        // follow-up of that request.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Bitmap bitmap = null;
                        if (message.obj != null) {
                            bitmap = (Bitmap) message.obj;
                            // A null obj leaves the current profile image in place.
                            profileImage.setImageBitmap(bitmap);
                        }
                        break;
                    case 2:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        break;
                    case 4: // 获取家人成员成功
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The newly parsed members replace the list here, so this count is the new
                        // size shown in photoCountText.
                        familyMembers.clear();
                        // The list built on the callback thread is swapped in here, so
                        // familyMembers changes only on the handler's thread.
                        familyMembers.addAll((List<FamilyMember>) message.obj);
                        int memberCount = familyMembers.size();
                        // A full data set change is used because the old and new lists may differ
                        // in size and order.
                        familyAdapter.notifyDataSetChanged();
                        eventCountText.setText(String.valueOf(message.arg1)); // 事件总数
                        photoCountText.setText(String.valueOf(memberCount));

                        // The family list feeds the event adapter too (the text cards' nicknames
                        // and avatars), so every event row is bound again.
                        eventAdapter.notifyItemRangeChanged(0, events.size());
                        break;
                    case 3: // 获取事件成功
                        // An event page also closes the dialog if it is still showing from
                        // loadUserInfo.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Page 0 replaces the whole list; a later page appends arg1 events at its
                        // end.
                        if (page == 0) {
                            events.clear();
                        }
                        events.addAll((List<EventBean>) message.obj);
                        if (page == 0) {
                            eventAdapter.notifyDataSetChanged();
                        } else {
                            // Example: 20 events were shown and the next page brings 20, so
                            // events.size() is 40 and rows 20 to 39 are reported as inserted.
                            eventAdapter.notifyItemRangeInserted(events.size() - message.arg1, message.arg1);
                        }
                        // Stops the indicator started by onRefresh or reloadEvents.
                        swipeRefresh.setRefreshing(false);
                        // The click listener is set again on each event page, so row clicks are
                        // handled only after the first page has arrived.
                        eventAdapter.setOnItemClickListener(new EventAdapter.OnEventClickListener() {
                            @Override
                            public void onItemLongClick(final EventBean eventBean, final int position) {
                                // The dialog is built with appContext, the context passed to
                                // onAttach(Context).
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(appContext);
                                builder.setMessage("确定要删除数据？");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming sends the delete request with the row's
                                        // position; the row is removed only when the server's
                                        // reply arrives as code 5.
                                        deleteEvent(eventBean.id, eventBean.creatorId, eventBean.ownPersonId, position);
                                    }
                                });

                                // The negative button has an empty handler, so it only closes the
                                // dialog.
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.create().show();
                            }

                            @Override
                            public void onItemClick(EventBean eventBean, int position, String avatarUrl, String nickName) {
                                // The detail screen gets the event, its row position, and the
                                // avatar and nickname the adapter resolved for that row.
                                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                                intent.putExtra("event_bean", eventBean);
                                intent.putExtra("position", position);
                                intent.putExtra("avatarUrl", avatarUrl);
                                intent.putExtra("nickName", nickName);
                                // Request code 1 routes the result to the delete and reload
                                // handling in onActivityResult(int, int, Intent).
                                startActivityForResult(intent, 1);
                            }
                        });
                        break;
                    case 7: // 查询事件总数成功
                        // Sent after a successful delete, so the totals follow the server's
                        // counts.
                        eventCountText.setText(String.valueOf(message.arg1)); // 事件总数目
                        photoCountText.setText(String.valueOf(message.arg2));
                        break;
                    case 5:
                        // Passes the deleted position to the adapter's removePhoto.
                        eventAdapter.removePhoto(message.arg1);
                        break;
                    case 6:
                        // Stops the refresh indicator and nothing else.
                        swipeRefresh.setRefreshing(false);
                        break;
                    case -1: // 网络错误
                        // Network and parse failures stop the refresh indicator and the dialog so
                        // the screen does not stay blocked, then show the error text.
                        swipeRefresh.setRefreshing(false);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(appContext, message.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 0:
                        // 请求成功但后台业务逻辑错误
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(appContext, message.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
