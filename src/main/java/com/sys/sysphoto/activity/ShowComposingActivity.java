/*
 * Lets the user pick one of two layouts for a picture, upload the composed image, and turn it into
 * a new or updated event. onCreate first calls loadPrefsAndExtras to load the token, user id and
 * intent extras, then shows the first layout. Tapping a thumbnail swaps fragments and records
 * selectedComposingId. The finish menu item uploads the selected fragment's image: once per family
 * member when argsType is 1, or once for the picture's person when it is 3. Each upload callback
 * then calls createEvent or updateEvent. All network callbacks report to ComposingHandler on the
 * main thread with what 1 for success, 0 for a server message or -1 for a network failure.
 */
package com.sys.sysphoto.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.fragment.ComposingOneFragment;
import com.sys.sysphoto.fragment.ComposingTwoFragment;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.model.PictureBean;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.ImageUtils;
import com.sys.sysphoto.wxapi.WXEntryActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowComposingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the ARGS_INTENT extra. 1 means create one event per family member and 3 means
     * update the event in pictureBean. It is -1 when the extra is absent, and then the finish item
     * uploads nothing.
     */
    private int argsType;//传过来的参数
    /*处理图片资料*/
    private ImageView composingOneView;
    private ImageView composingTwoView;
    //用于记录选择了那个
    private int selectedComposingId;
    private ComposingOneFragment composingOneFragment;
    private ComposingTwoFragment composingTwoFragment;

    private PictureBean pictureBean;
    /**
     * Shared by uploadPicture and createEvent, with a 60-second connect timeout; updateEvent builds
     * its own default client instead.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
            .build();
    /**
     * Created in loadPrefsAndExtras, which onCreate calls, so showing it relies on onCreate having
     * run; every handler branch dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Loaded from the app preference file, empty when never stored; sent unchanged as the
     * authorization header of every request here.
     */
    private String accessToken;
    private String userId;
    /**
     * Read from the eventPosition extra only when argsType is 3, -1 if the extra is missing.
     */
    public int eventPosition;
    /**
     * Set only for argsType 1; the finish item starts one upload, and so one created event, per
     * entry.
     */
    private List<FamilyMember> familyMembers ;
    /**
     * Starts at the family member count and is lowered by each successful createEvent reply. The
     * success dialog appears only when it reaches zero.
     */
    private final AtomicInteger remainingCount = new AtomicInteger();
    /**
     * Built during construction on the main thread, so it handles messages on the main looper; the
     * network callbacks post here instead of touching views directly.
     */
    private final ComposingHandler handler = new ComposingHandler(this);

    /**
     * Turns request outcomes into UI. It holds the activity weakly and drops the message if the
     * activity is already gone.
     */
    private class ComposingHandler extends Handler {
        private final WeakReference<ShowComposingActivity> activityRef;

        public ComposingHandler(ShowComposingActivity activity) {
            activityRef = new WeakReference<ShowComposingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ShowComposingActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // The server answered with success false; obj carries its msg text.
                    case 0:
                        progressDialog.dismiss();
                        Toast.makeText(ShowComposingActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    // All requests succeeded. The save_success layout's two share buttons are
                    // routed to this activity's onClick, so sharing reuses the current fragment
                    // selection.
                    case 1:
                        progressDialog.dismiss();
                        View view = getLayoutInflater().inflate(R.layout.save_success, null);
                        view.findViewById(R.id.circle_of_friends).setOnClickListener(ShowComposingActivity.this);
                        view.findViewById(R.id.wexin_friends).setOnClickListener(ShowComposingActivity.this);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ShowComposingActivity.this);
                        builder.setView(view);
                        saveSuccessDialog = builder.create();
                        // However the dialog is dismissed, it opens MainActivity with
                        // argsNewMainActivity 0 and closes this screen.
                        saveSuccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Intent intent = new Intent(ShowComposingActivity.this, MainActivity.class);
                                intent.putExtra("argsNewMainActivity", 0);
                                startActivity(intent);
                                finish();
                            }
                        });
                        saveSuccessDialog.show();
                        break;
                    // The request itself failed; obj holds the generic error string.
                    case -1:
                        progressDialog.dismiss();
                        Toast.makeText(ShowComposingActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Posts the image file as the multipart file part, with personId in the query. From the reply
     * it takes the url of the first results entry and passes it on with a style chosen from
     * selectedComposingId. It calls createEvent for argsType 1 or updateEvent for argsType 3, and
     * does nothing more if pictureBean is null.
     */
    private void uploadPicture(final String personId, String imgPath) {
        progressDialog.setMessage(getResources().getString(R.string.upload_avatar));
        progressDialog.show();
        // One Message per request, filled in by whichever callback fires and then sent.
        final Message message = Message.obtain();

        File file = new File(imgPath);
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // A null media type gives the part no Content-Type of its own; the file name becomes the
        // part's filename.
        builder.addFormDataPart("file", file.getName(), RequestBody.create(null, file));
        MultipartBody requestBody = builder.build();
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/uitls/upload?personId=" + personId)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .header("authorization", accessToken)
                .post(requestBody)
                .build();
        // enqueue runs the call on OkHttp's dispatcher threads, so both callbacks run off the main
        // thread and report only through handler.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = getString(R.string.error);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory and closes it.
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    // results and url are read only on success; a failure reply carries msg
                    // alone, and any reply not shaped as expected reaches the handler as -1.
                    if (success) {
                        JSONArray resultArray = jsonObject.getJSONArray("results");
                        JSONObject resultsObject = resultArray.getJSONObject(0);
                        String imageUrl = resultsObject.getString("url");
                        String style;
                        // Example: after tapping the second thumbnail selectedComposingId is
                        // composing_two, so the event gets styleFour.
                        if (selectedComposingId == R.id.composing_one)
                            style = "styleThree";
                        else
                            style = "styleFour";
                        if (argsType == 1) {
                            if (pictureBean != null) {
                                createEvent(pictureBean, personId, style, imageUrl);
                            }
                        } else if (argsType == 3) {
                            if (pictureBean != null) {
                                updateEvent(pictureBean, style, imageUrl);
                            }
                        }
                    } else {
                        message.what = 0;
                        message.obj = jsonObject.getString("msg");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Setup step run from onCreate before any fragment gets its arguments, since pictureBean is
     * only assigned here. It creates the progress dialog and loads the token and user id from
     * preferences. It then reads the extras that match argsType.
     */
    private void loadPrefsAndExtras() {
        progressDialog = new ProgressDialog(ShowComposingActivity.this);
        progressDialog.setCanceledOnTouchOutside(false);

        SharedPreferences preferences = getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);
        accessToken = preferences.getString("accessToken", "");
        userId = preferences.getString("userId", "");

        Intent intent = getIntent();
        // A missing extra gives -1 and skips the switch, leaving pictureBean and familyMembers
        // null.
        argsType = intent.getIntExtra("ARGS_INTENT", -1);
        if (argsType != -1) {
            switch (argsType) {
                case 1:
                    pictureBean = (PictureBean) intent.getSerializableExtra("yi_PictureBean");
                    //添加多家庭成员
                    familyMembers = intent.getParcelableArrayListExtra("ArgFamilyMember");
                    // size() is called directly, so argsType 1 requires the ArgFamilyMember extra
                    // to be present.
                    remainingCount.set(familyMembers.size());
                    break;
                case 3:
                    pictureBean = (PictureBean) intent.getSerializableExtra("yi_PictureBean");
                    eventPosition = intent.getIntExtra("eventPosition", -1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the bean's fields, the person from the bean, and the new style and image url to the
     * event named by bean.eventId. Any success reply leads straight to what 1, because only one
     * event is involved.
     */
    public void updateEvent(PictureBean bean, String style, String imageUrl) {
        // date must hold at least three dash-separated parts: 2016-05-03 gives startYear 2016,
        // startMonth 05 and startDay 03, and fewer parts throw ArrayIndexOutOfBoundsException.
        String[] date = bean.date.split("-");
        RequestBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("personId", bean.personId)
                .add("category", "app")
                .add("startYear", date[0])
                .add("startMonth", date[1])
                .add("startDay", date[2])
                .add("location", bean.location)
                .add("title", bean.title)
                .add("description", bean.description)
                .add("style", style)
                .add("imageUrl", imageUrl)
                .build();
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/events/" + bean.eventId)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .header("authorization", accessToken)
                .put(formBody)
                .build();
        final Message message = Message.obtain();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = getString(R.string.error);
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full. A reply that is not the expected JSON reaches the
                // handler as -1, so the progress dialog is dismissed.
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        message.what = 0;
                        message.obj = jsonObject.getString("msg");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Builds the same form as updateEvent, but takes personId from the caller and posts to the
     * events collection. It runs once per family member from each upload's callback.
     */
    public void createEvent(PictureBean bean, String personId, String style, String imageUrl) {
        String[] date = bean.date.split("-");
        RequestBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("personId", personId)
                .add("category", "app")
                .add("startYear", date[0])
                .add("startMonth", date[1])
                .add("startDay", date[2])
                .add("location", bean.location)
                .add("title", bean.title)
                .add("description", bean.description)
                .add("style", style)
                .add("imageUrl", imageUrl)
                .build();
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/events")
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .header("authorization", accessToken)
                .post(formBody)
                .build();
        final Message message = Message.obtain();
        httpClient.newCall(request).enqueue(new Callback() {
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
                        //所有家庭成员的事件都创建完成后才提示成功
                        if (remainingCount.decrementAndGet() == 0) {
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    } else {
                        message.what = 0;
                        message.obj = jsonObject.getString("msg");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Created by the handler on success; onResume checks it to leave the screen if it is still
     * showing.
     */
    private AlertDialog saveSuccessDialog;

    /**
     * Handles the two layout thumbnails and the two share buttons of the success dialog. Both
     * thumbnail backgrounds are cleared first on every click, share clicks included; onResume
     * restores the highlight afterwards.
     */
    @Override
    public void onClick(View v) {
        composingOneView.setBackgroundResource(0);
        composingTwoView.setBackgroundResource(0);

        //对fragmentManager进行开启事物、隐藏、显示和提交
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();

        switch (v.getId()) {
            case R.id.composing_one:
                selectedComposingId = R.id.composing_one;
                composingOneView.setBackgroundResource(R.drawable.composing_press);
                //首先是建立Bundle对象，然后把图片信息数据添加到Bundle对象中，最后再把Bundle对象添加到fragment中
                Bundle bundle = new Bundle();
                bundle.putSerializable("ArgsPictureBean", pictureBean);
                // onCreate already builds both fragments, so these null checks only matter if that
                // changes.
                if (composingOneFragment == null) {
                    composingOneFragment = new ComposingOneFragment();
                    composingOneFragment.setArguments(bundle);
                }
                // Arguments are set only while the fragment is not yet added. An added fragment is
                // just shown again and keeps its state.
                if (!composingOneFragment.isAdded()) {
                    composingOneFragment.setArguments(bundle);
                    // The first tap adds a fragment to the shared container; later taps only
                    // toggle hide and show, so both fragments stay alive once added.
                    tran.hide(composingTwoFragment).add(R.id.frameLayout_content, composingOneFragment).commit();
                } else
                    tran.hide(composingTwoFragment).show(composingOneFragment).commit();
                break;
            case R.id.composing_two:
                selectedComposingId = R.id.composing_two;
                composingTwoView.setBackgroundResource(R.drawable.composing_press);

                Bundle args = new Bundle();
                args.putSerializable("ArgsPictureBean", pictureBean);

                if (composingTwoFragment == null) {
                    composingTwoFragment = new ComposingTwoFragment();
                    composingTwoFragment.setArguments(args);
                }
                if (!composingTwoFragment.isAdded()) {
                    composingTwoFragment.setArguments(args);
                    tran.hide(composingOneFragment).add(R.id.frameLayout_content, composingTwoFragment).show(composingTwoFragment).commit();
                } else
                    tran.hide(composingOneFragment).show(composingTwoFragment).commit();
                break;
            // Captures the selected fragment as a bitmap and saves it as JPEG at quality 50 in the
            // app's external photos folder. It reloads that file as a 100x100 thumbnail and passes
            // both bitmaps, the flag 1 and the progress dialog to shareImageToWeChat.
            case R.id.circle_of_friends://分享到微信朋友圈
                if (selectedComposingId == R.id.composing_one) {
                    Bitmap composingOneBitmap = composingOneFragment.captureBitmap();
                    //把文件写到硬盘
                    File composingOnePath = getExternalFilesDir("photos");
                    // The file name is fixed for each button and layout, so every share overwrites
                    // the previous file.
                    ImageUtil.saveBitmap(composingOnePath, "circle_of_friends_composingOne.jpg", composingOneBitmap, Bitmap.CompressFormat.JPEG, 50);
                    //载入缩略图
                    File composingOneThumb = new File(composingOnePath + File.separator + "circle_of_friends_composingOne.jpg");
                    Bitmap thumbBmp = ImageUtils.decodeSampledBitmap(composingOneThumb, 100, 100, false);
                    new WXEntryActivity().shareImageToWeChat(composingOneBitmap, thumbBmp, 1, progressDialog);
                }
                if (selectedComposingId == R.id.composing_two) {
                    Bitmap composingTwoBitmap = composingTwoFragment.captureBitmap();
                    //把文件写到硬盘
                    File composingTwoPath = getExternalFilesDir("photos");
                    ImageUtil.saveBitmap(composingTwoPath, "circle_of_friends_composingTwo.jpg", composingTwoBitmap, Bitmap.CompressFormat.JPEG, 50);
                    //载入缩略图
                    File composingTwoThumb = new File(composingTwoPath + File.separator + "circle_of_friends_composingTwo.jpg");
                    Bitmap thumbBmp = ImageUtils.decodeSampledBitmap(composingTwoThumb, 100, 100, false);
                    new WXEntryActivity().shareImageToWeChat(composingTwoBitmap, thumbBmp, 1, progressDialog);
                }
                break;
            // Same steps as the branch above, with separate file names and the flag 0.
            case R.id.wexin_friends://分享到微信会话列表
                if (selectedComposingId == R.id.composing_one) {
                    Bitmap composingOneBitmap = composingOneFragment.captureBitmap();
                    //把文件写到硬盘
                    File composingOnePath = getExternalFilesDir("photos");
                    ImageUtil.saveBitmap(composingOnePath, "wexin_friends_composingOne.jpg", composingOneBitmap, Bitmap.CompressFormat.JPEG, 50);
                    //载入缩略图
                    File composingOneThumb = new File(composingOnePath + File.separator + "wexin_friends_composingOne.jpg");
                    Bitmap thumbBmp = ImageUtils.decodeSampledBitmap(composingOneThumb, 100, 100, false);
                    new WXEntryActivity().shareImageToWeChat(composingOneBitmap, thumbBmp, 0, progressDialog);
                }
                if (selectedComposingId == R.id.composing_two) {
                    Bitmap composingTwoBitmap = composingTwoFragment.captureBitmap();
                    //把文件写到硬盘
                    File composingTwoPath = getExternalFilesDir("photos");
                    ImageUtil.saveBitmap(composingTwoPath, "wexin_friends_composingTwo.jpg", composingTwoBitmap, Bitmap.CompressFormat.JPEG, 50);
                    //载入缩略图
                    File composingTwoThumb = new File(composingTwoPath + File.separator + "wexin_friends_composingTwo.jpg");
                    Bitmap thumbBmp = ImageUtils.decodeSampledBitmap(composingTwoThumb, 100, 100, false);
                    new WXEntryActivity().shareImageToWeChat(composingTwoBitmap, thumbBmp, 0, progressDialog);
                }
                break;
        }


    }

    /**
     * Order matters here. loadPrefsAndExtras must fill pictureBean before the argument Bundle is
     * built.
     * selectedComposingId starts at composing_one to match the highlighted thumbnail and the
     * fragment added below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityshowcomposing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("排版");
        setSupportActionBar(toolbar);
        //添加返回按钮
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        selectedComposingId = R.id.composing_one;
        loadPrefsAndExtras();
        composingOneView = (ImageView) findViewById(R.id.composing_one);
        composingTwoView = (ImageView) findViewById(R.id.composing_two);

        composingOneView.setOnClickListener(this);
        composingTwoView.setOnClickListener(this);

        composingOneFragment = new ComposingOneFragment();
        // Created now but added to the container only when its thumbnail is first tapped.
        composingTwoFragment = new ComposingTwoFragment();

        composingOneView.setBackgroundResource(R.drawable.composing_press);

        Bundle args = new Bundle();
        args.putSerializable("ArgsPictureBean", pictureBean);
        composingOneFragment.setArguments(args);

        // Only the first layout is attached at startup.
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_content, composingOneFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.edit_picture_toolbar, menu);
        return true;
    }

    /**
     * Always returns true, so every item counts as handled. The finish item uploads the selected
     * fragment's image; other argsType values upload nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //toolbar的返回按钮监听
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.edit_finish://保存图片组合图片
                String imagePath;
                switch (argsType) {
                    case 1:
                        // Every member gets an upload of the same image path, and each upload
                        // later creates its own event. With 3 members, 3 uploads and 3 events run,
                        // and the dialog shows after the third success.
                        int familyMembersSize =familyMembers.size();
                        if (selectedComposingId == R.id.composing_one) {
                            imagePath = composingOneFragment.getImagePath();
                            for (int i = 0; i < familyMembersSize; i++) {
                                uploadPicture(familyMembers.get(i).id, imagePath);
                            }
                        } else {
                            if (composingTwoFragment != null) {
                                imagePath = composingTwoFragment.getImagePath();
                                for (int i = 0; i < familyMembersSize; i++) {
                                    uploadPicture(familyMembers.get(i).id, imagePath);
                                }
                            }
                        }

                        break;
                    case 3:
                        // One upload for the picture's own person; its reply leads to updateEvent.
                        if (selectedComposingId == R.id.composing_one) {
                            imagePath = composingOneFragment.getImagePath();
                            uploadPicture(pictureBean.personId, imagePath);
                        } else {
                            if (composingTwoFragment != null) {
                                imagePath = composingTwoFragment.getImagePath();
                                uploadPicture(pictureBean.personId, imagePath);
                            }
                        }
                        break;
                }

                break;
        }
        return true;
    }

    /**
     * Returning to the screen while the success dialog is still up closes it and leaves for
     * MainActivity. A progress dialog still showing is dismissed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (saveSuccessDialog != null && saveSuccessDialog.isShowing()) {
            saveSuccessDialog.dismiss();
            startActivity(new Intent(ShowComposingActivity.this, MainActivity.class));
            finish();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Re-highlights the selected thumbnail, because share clicks cleared both backgrounds in
        // onClick.
        if (composingOneFragment != null && composingTwoFragment != null) {
            if (selectedComposingId == R.id.composing_one)
                composingOneView.setBackgroundResource(R.drawable.composing_press);
            else
                composingTwoView.setBackgroundResource(R.drawable.composing_press);
        }

    }
}
