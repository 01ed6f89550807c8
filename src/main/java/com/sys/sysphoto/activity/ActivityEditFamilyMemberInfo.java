/*
 * Shows one family member passed in the intent and lets the user edit the nickname, surname, given
 * name, birthday, sex and avatar, then sends the edits or a delete request to the server. onCreate
 * reads the member and the stored token and user id, and initViews fills the views and wires the
 * setting rows. onClick opens dialogs whose confirm buttons store pending values in fields. The
 * save menu item turns the non-empty fields into one JSON body. An avatar change goes camera or
 * gallery, then crop, then upload, and the returned URL is held until save. Every network callback
 * reports through MessageHandler with a message code that picks a toast, a return or a finish.
 */
package com.sys.sysphoto.activity;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.fragment.TakePhotoFragment;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.BitmapCache;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.ImageUtils;
import com.sys.sysphoto.util.PermissionCallback;
import com.sys.sysphoto.util.StorageUtils;
import com.sys.sysphoto.util.UrlKeyUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for every setting row and its own date listener for the
 * birthday picker, so onClick and onDateSet are where every edit starts.
 */
public class ActivityEditFamilyMemberInfo extends BaseActivity
        implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * Content type of the save body in saveMemberInfo; PNG_MEDIA_TYPE is used only for the file
     * part in uploadAvatar.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType PNG_MEDIA_TYPE = MediaType.parse("image/png");

    /**
     * Item order matters: onClick maps index 0 to the camera and 1 to the gallery, and for sex
     * index 0 to "male" and 1 to "female".
     */
    private CharSequence[] avatarOptions = {"拍照上传", "本地上传"};
    private CharSequence[] sexOptions = {"男", "女"};

    private TextView toolbarTitleView;

    private ImageView avatarView;

    private TextView nicknameView;
    private TextView surnameView;
    private TextView givenNameView;
    private TextView birthdayView;
    private TextView sexView;

    /**
     * Checked item of the sex dialog; onClick resets it to 0 each time so it matches the
     * preselected item 0.
     */
    private int selectedSexIndex = 0;

    /**
     * 人物id
     */
    private String personId;
    /**
     * Read from preferences and compared with personId so that the signed-in user's own person
     * cannot be deleted.
     */
    private String currentUserId;
    /**
     * Set to photoDir/personId.jpg before the camera starts, so the camera result can be found
     * again under request code 1; the gallery path overwrites it under request code 2.
     */
    private File avatarFile;
    /**
     * Pending edits; they stay null until a dialog confirms, and saveMemberInfo sends only the
     * non-empty ones.
     */
    private String nickname;
    private String surname;
    private String givenName;
    private String birthYear;
    private String birthMonth;
    private String birthDay;
    private String sexValue;
    /**
     * Filled only by a successful avatar upload, so a new avatar reaches the member record only
     * after a later save.
     */
    private String avatarUrl;

    private FamilyMember member;

    private OkHttpClient httpClient = new OkHttpClient();

    /**
     * 访问令牌
     */
    private String accessToken;

    private ProgressDialog progressDialog;

    /**
     * Every callback sends its result here instead of touching views, so all dialog dismissal,
     * toasts and navigation happen in handleMessage.
     */
    private final MessageHandler handler = new MessageHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_family_member_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The toolbar's own title is blanked and this custom TextView shows the member nickname
        // instead, updated live when the nickname changes.
        toolbarTitleView = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // The caller must supply the member under "FAMILY_MEMBER"; personId is taken from it
        // below, and handler case 6 and the delete dialog use member.id directly.
        member = getIntent().getParcelableExtra("FAMILY_MEMBER");
        initViews();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        // The token and user id default to an empty string when absent, so these fields are never
        // null after onCreate.
        SharedPreferences preferences = getSharedPreferences("com.sys.sysphoto.preference_file", MODE_PRIVATE);
        accessToken = preferences.getString("accessToken", "");
        currentUserId = preferences.getString("userId", "");
        // personId is assigned after initViews, which is acceptable because initViews never
        // reads it.
        personId = member.id;
    }

    /**
     * Binds the views, shows the member's current values and registers this activity as the
     * listener for each editable row and the delete row.
     */
    private void initViews() {
        avatarView = (ImageView) findViewById(R.id.avatar);
        nicknameView = (TextView) findViewById(R.id.nickName_tv);
        surnameView = (TextView) findViewById(R.id.xing_tv);
        givenNameView = (TextView) findViewById(R.id.ming_tv);
        birthdayView = (TextView) findViewById(R.id.birthday_tv);
        sexView = (TextView) findViewById(R.id.sex_tv);
        if (member != null) {
            toolbarTitleView.setText(member.nickname == null ? "" : member.nickname);
            nicknameView.setText(member.nickname == null ? "" : member.nickname);
            surnameView.setText(member.surname == null ? "" : member.surname);
            givenNameView.setText(member.name == null ? "" : member.name);
            // Birth year, month and day are shown as given, joined with the Chinese year, month
            // and day suffixes in the same layout that onDateSet uses.
            birthdayView.setText(member.birthYear + "年" + member.birthMonth + "月" + member.birthDay + "日");
            String sex = member.sex;
            // The server values "male" and "female" are shown as the Chinese labels; any other
            // value is shown unchanged, and a missing one as empty.
            if ("male".equals(sex)) {
                sex = "男";
            } else if ("female".equals(sex)) {
                sex = "女";
            }
            sexView.setText(sex);
            String avatarUrl = member.avatarUrl;
            if (!TextUtils.isEmpty(avatarUrl)) {
                // The query string is dropped before computing the cache key, so the same image
                // under differently signed query strings maps to one cache entry and one file.
                String urlStr = avatarUrl.split("\\?")[0];
                String urlKey = UrlKeyUtils.keyForUrl(urlStr);
                Bitmap bitmap = BitmapCache.get(urlKey);
                if (bitmap != null) {
                    avatarView.setImageBitmap(bitmap);
                } else {
                    // Second lookup after the memory cache: a file named after the URL key in the
                    // photo directory, for example key abc becomes photoDir/abc.jpg.
                    String filePath = StorageUtils.getStorageDir(this) + File.separator + urlKey + ".jpg";
                    bitmap  = BitmapFactory.decodeFile(filePath);
                    if (bitmap != null) {
                        avatarView.setImageBitmap(bitmap);
                    } else {
                        // Only when neither the cache nor the file yields a bitmap is the image
                        // fetched, using the full URL with its query.
                        loadAvatar(avatarUrl, avatarView);
                    }
                }
            }
        }
        findViewById(R.id.setting_avatar).setOnClickListener(this);
        findViewById(R.id.setting_nickName).setOnClickListener(this);
        findViewById(R.id.setting_xing).setOnClickListener(this);
        findViewById(R.id.setting_ming).setOnClickListener(this);
        findViewById(R.id.setting_birthday).setOnClickListener(this);
        findViewById(R.id.setting_sex).setOnClickListener(this);
        findViewById(R.id.delete_person).setOnClickListener(this);
    }

    /**
     * Builds the system crop request: a square crop scaled to 300 by 300 pixels, with the result
     * returned in the intent extras rather than written to a file.
     */
    private Intent createCropIntent(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("circleCrop", new String(""));
        // return-data makes the crop activity put the bitmap into the "data" extra, which
        // onActivityResult case 3 reads.
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    /**
     * Shows the progress dialog, then sends the request for this person id; success is reported as
     * code 7 and a server refusal as code 0 with its msg.
     */
    private void deletePerson(String personId) {
        progressDialog.setMessage(this.getResources().getString(R.string.delete_data));
        progressDialog.show();
        Message message = Message.obtain();
        if (accessToken != null) {
            String url = AppConfig.serverUrl + "/api/v2/persons/" + personId;
            Request request = new Request.Builder()
                    .url(url)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .header("authorization", accessToken)
                    .delete()
                    .build();
            // onResponse handles a response and onFailure an IOException; both post to the
            // handler so the progress dialog is dismissed on the UI side.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is parsed as JSON whose boolean "success" decides the code; a body
                    // that is not valid JSON is reported like a network failure.
                    String result = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("success")) {
                            message.what = 7;
                        } else {
                            message.what = 0;
                            message.obj = jsonObject.getString("msg");
                        }
                        handler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = -1;
                    message.obj = getString(R.string.error);
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * 上传修改的信息给服务器
     */
    private void saveMemberInfo () throws JSONException {
        // Saving is refused with a toast when no edit was confirmed at all; an avatar upload alone
        // counts as an edit because it fills avatarUrl.
        boolean isEmptyChang = TextUtils.isEmpty(avatarUrl) && TextUtils.isEmpty(nickname)
                && TextUtils.isEmpty(surname) && TextUtils.isEmpty(givenName)
                && TextUtils.isEmpty(birthYear) && TextUtils.isEmpty(birthMonth)
                && TextUtils.isEmpty(birthDay) && TextUtils.isEmpty(sexValue);
        if (isEmptyChang) {
            Toast.makeText(this, "你没有修改任何信息！", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.setMessage(this.getResources().getString(R.string.upload_data));
            progressDialog.show();
            final Message message = Message.obtain();
            if (accessToken != null) {
                if (personId != null) {
                    // Only confirmed, non-empty fields go into the body, for example a changed
                    // nickname "Ann" alone gives {"nickname":"Ann"}; the given name is sent under
                    // the key "name".
                    JSONObject jsonObject = new JSONObject();
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        jsonObject.put("avatarUrl", avatarUrl);
                    }
                    if (!TextUtils.isEmpty(nickname)) {
                        jsonObject.put("nickname", nickname);
                    }
                    if (!TextUtils.isEmpty(surname)) {
                        jsonObject.put("surname", surname);
                    }
                    if (!TextUtils.isEmpty(givenName)) {
                        jsonObject.put("name", givenName);
                    }
                    // The birth date is sent only when all three parts are set, which onDateSet
                    // always does together, as a nested object with type "solar".
                    if (!TextUtils.isEmpty(birthYear) && !TextUtils.isEmpty(birthMonth)
                            && !TextUtils.isEmpty(birthDay)) {
                        JSONObject birthDate = new JSONObject();
                        birthDate.put("type", "solar");
                        // Year, month and day go as strings, the month already one-based, for
                        // example year "1990", month "3", day "7".
                        birthDate.put("year", birthYear);
                        birthDate.put("month", birthMonth);
                        birthDate.put("day", birthDay);
                        jsonObject.put("birthDate", birthDate);
                    }
                    // Sex is checked for null rather than emptiness because it only ever holds
                    // "male" or "female".
                    if (sexValue != null) {
                        jsonObject.put("sex", sexValue);
                    }
                    // The JSON text becomes the request body and is sent to the persons endpoint
                    // of this personId with the same User-Agent and authorization headers used by
                    // delete and upload.
                    RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());
                    String url = AppConfig.serverUrl + "/api/v2/persons/" + personId;
                    Request request = new Request.Builder()
                            .url(url)
                            .removeHeader("User-Agent")
                            .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                            .header("authorization", accessToken)
                            .put(body)
                            .build();
                    httpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String result = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getBoolean("success")) {
                                    // On success the local member copy is updated field by field,
                                    // so onBackPressed can hand the edited member back to the
                                    // caller.
                                    if (nickname != null) {
                                        member.nickname = nickname;
                                    }
                                    if (birthYear != null && birthMonth != null && birthDay != null) {
                                        // The strings came from String.valueOf of picker ints in
                                        // onDateSet, so parsing them back cannot fail.
                                        member.birthYear = Integer.parseInt(birthYear);
                                        member.birthMonth = Integer.parseInt(birthMonth);
                                        member.birthDay = Integer.parseInt(birthDay);
                                    }
                                    if (sexValue != null) {
                                        member.sex = sexValue;
                                    }
                                    if (surname != null) {
                                        member.surname = surname;
                                    }
                                    if (givenName != null) {
                                        member.name = givenName;
                                    }
                                    if (avatarUrl != null) {
                                        member.avatarUrl = avatarUrl;
                                    }
                                    // Code 1 makes the handler call onBackPressed, which returns
                                    // the updated member.
                                    message.what = 1;
                                } else {
                                    message.what = 0;
                                    message.obj = jsonObject.getString("msg");
                                }
                                handler.sendMessage(message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onFailure(call, new IOException(e));
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            message.what = -1;
                            message.obj = getString(R.string.error);
                            handler.sendMessage(message);
                        }
                    });
                }
            }
        }
    }

    /**
     * The camera writes its full-size photo to photoDir/personId.jpg; the cropped result later
     * overwrites the same name.
     */
    private void launchCamera() {
        avatarFile = new File(StorageUtils.getStorageDir(this), personId + ".jpg"); // 照片全路径
        // 启动系统相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  // action is capture
        // The capture intent is started only when some activity can handle it; otherwise nothing
        // happens and no feedback is given.
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
            // Request code 1 routes the result to the crop step in onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * 将头像上传服务器
     */
    public void uploadAvatar(File                                                                                                                            uploadFile) {
        // Sends the cropped image file as a multipart form field named "file" to the upload
        // endpoint for this person and keeps the URL the server returns.
        progressDialog.setMessage(this.getResources().getString(R.string.upload_avatar));
        progressDialog.show();
        final Message message = Message.obtain();
        // The builder gets MultipartBody.FORM before the file part is added, and the finished body is
        // attached to the request below.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // 添加提交表单的参数
        builder.addFormDataPart("file", uploadFile.getName(), RequestBody.create(PNG_MEDIA_TYPE, uploadFile));
        MultipartBody body = builder.build();
        if (accessToken != null) {
            String url = AppConfig.serverUrl + "/api/v2/uitls/upload?personId=" + personId;
            Request request = new Request.Builder()
                    .url(url)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .header("authorization", accessToken)
                    .post(body)
                    .build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("success")) {
                            // The new avatar location is read from the first element of the
                            // "results" array; an empty array throws JSONException, which is
                            // reported like a network failure.
                            JSONArray jsonArray = jsonObject.getJSONArray("results");
                            JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                            String url = jsonObject1.getString("url"); // 更新后头像的服务器URL
                            // Only the field is updated here; the member record changes on the
                            // server when the user saves.
                            avatarUrl = url;
                            message.what = 6;
                        } else {
                            message.what = 0;
                            message.obj = jsonObject.getString("msg");
                        }
                        handler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = -1;
                    message.obj = getString(R.string.error);
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Dispatches the result codes sent by the network callbacks: 0 server message, -1 network
     * error, 1 saved, 6 avatar uploaded, 7 deleted.
     */
    private class MessageHandler extends Handler {
        /**
         * The weak reference lets a finished activity be collected while messages are pending;
         * such messages are then ignored.
         */
        private final WeakReference<ActivityEditFamilyMemberInfo> activityRef;

        public MessageHandler(ActivityEditFamilyMemberInfo activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ActivityEditFamilyMemberInfo activity = activityRef.get();
            if (activity != null) {
                // The progress dialog is dismissed for every code, including 7, before the
                // code-specific work.
                progressDialog.dismiss();
                switch (msg.what) {
                    case 0:
                        // A server refusal may come without a msg, in which case the dialog only
                        // closes.
                        if (msg.obj != null) {
                            Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case -1:
                        progressDialog.dismiss();
                        Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        progressDialog.dismiss();
                        // Returning through onBackPressed passes the updated member back under
                        // "FamilyMemberBean".
                        onBackPressed();
                        break;
                    case 6:   // 选择此照片为新头像
                        progressDialog.dismiss();
                        // The cropped file was saved as personId.jpg, and personId equals
                        // member.id, so this reloads exactly the uploaded image, downsampled to
                        // the avatar view's size.
                        String filePath = StorageUtils.getStorageDir(activity) + File.separator + member.id + ".jpg";
                        File imageFile = new File(filePath);
                        ImageUtils.ImageSize viewSize = ImageUtils.getImageViewSize(activityRef.get().avatarView);
                        Bitmap sampledBitmap = ImageUtils.decodeSampledBitmap(imageFile, viewSize.width, viewSize.height, false);
                        if (sampledBitmap != null) {
                            activity.avatarView.setImageBitmap(sampledBitmap);
                        }
                        break;
                    case 7:
                        // Sets the fragment's static refresh flag and RESULT_OK, so the previous
                        // screen can react to the deletion.
                        TakePhotoFragment.needRefresh = true;
                        activityRef.get().setResult(RESULT_OK);
                        activity.finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // 启动加载头像Task
    public void loadAvatar(String url, ImageView imageView) {
        // Skips the load when ImageUtils.needsLoad returns false for this URL and view.
        if (ImageUtils.needsLoad(url, imageView)) {
            final ImageUtils.BitmapLoadTask task = new ImageUtils.BitmapLoadTask(imageView);
            // The view gets a placeholder drawable that holds the task before the task starts,
            // linking the view to its pending load.
            final ImageUtils.AsyncDrawable asyncDrawable = new ImageUtils.AsyncDrawable(getResources(), null, task);
            imageView.setImageDrawable(asyncDrawable);
            // The thread pool executor lets several image loads run in parallel.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * 上传本地头像
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 camera finished, 2 gallery pick finished, 3 crop finished; the first
        // two both lead into the crop, and only the crop leads to the upload.
        switch (requestCode)
        {
            case 1: //拍照
                if(resultCode == RESULT_OK)
                {
                    // The camera wrote to avatarFile, so that file's URI is what gets cropped.
                    Uri uri = Uri.fromFile(avatarFile);
                    Intent intent = createCropIntent(uri);
                    startActivityForResult(intent, 3);
                }
                break;

            case 2: //选择
                if(resultCode == RESULT_OK) {
                    if (data.getData()!=null) {
                        // A pick with no data URI is ignored; otherwise the picked image is
                        // cropped directly from its content URI.
                        avatarFile = ImageUtil.getFileFromUri(data.getData());
                        Intent intent = createCropIntent(data.getData());
                        startActivityForResult(intent, 3);
                    }
                }
                break;

            case 3:  // 裁剪后的照片
                if (resultCode == RESULT_OK) {
                    // The cropped bitmap arrives in the "data" extra because createCropIntent
                    // asked for return-data.
                    Bitmap bitmap = data.getParcelableExtra("data");
                    // The crop is written as JPEG at quality 100 to photoDir/personId.jpg; the
                    // upload starts only when the save reports success.
                    boolean saved = ImageUtil.saveBitmap(StorageUtils.getStorageDir(this), personId + ".jpg", bitmap, Bitmap.CompressFormat.JPEG, 100);
                    if (saved) {
                        File file = new File(StorageUtils.getStorageDir(this), personId + ".jpg");
                        uploadAvatar(file);
                    }
                }
        }
    }

    /**
     * Always returns RESULT_CANCELED together with the current member, so after a save the caller
     * gets the edited copy even though the code says cancelled.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("FamilyMemberBean", member);
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_family_member_action_menu, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        // A new dialog builder and input layout are created on every click, so each text dialog
        // starts with an empty field.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.edittext_chang_username, null);
        final TextView inputView = view.findViewById(R.id.userName_et);
        TextInputLayout textInputLayout = view.findViewById(R.id.text_input_layout);
        switch (v.getId()) {
            case R.id.setting_avatar:
                // The avatar options open only after camera and storage permissions are granted;
                // on denial nothing is shown.
                requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        builder.setTitle("修改头像");
                        builder.setItems(ActivityEditFamilyMemberInfo.this.avatarOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: // 拍照上传
                                        ActivityEditFamilyMemberInfo.this.launchCamera();
                                        break;
                                    case 1:  // 本地上传
                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        ActivityEditFamilyMemberInfo.this.startActivityForResult(intent, 2);
                                        break;
                                    default: break;
                                }
                            }
                        });
                        builder.create().show();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {

                    }
                });

                break;
            case R.id.setting_nickName: // 修改昵称
                builder.setView(view);
                textInputLayout.setHint("请输入您的昵称");
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The input is trimmed; confirming an empty field leaves the nickname
                        // empty, which saveMemberInfo then skips.
                        nickname = inputView.getText().toString().trim();
                        nicknameView.setText(nickname);
                        toolbarTitleView.setText(nickname);
                    }
                });
                builder.create().show();
                break;
            case R.id.setting_xing: // 修改姓
                builder.setView(view);
                textInputLayout.setHint("请输入您的姓");
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        surname = inputView.getText().toString().trim();
                        surnameView.setText(surname);
                    }
                });
                builder.create().show();
                break;
            case R.id.setting_ming: // 修改名
                textInputLayout.setHint("请输入您的名");
                builder.setView(view);
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        givenName = inputView.getText().toString().trim();
                        givenNameView.setText(givenName);
                    }
                });
                builder.create().show();
                break;
            case R.id.setting_birthday:  // 修改生日
                // The picker opens on today's date rather than the member's birthday; the choice
                // arrives in onDateSet.
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        this,
                        this,
                        Calendar.getInstance().get(Calendar.YEAR),
                        Calendar.getInstance().get(Calendar.MONTH),
                        Calendar.getInstance().get(Calendar.DATE)
                );
                datePickerDialog.show();
                break;
            case R.id.setting_sex:  // 修改性别
                builder.setTitle("选择性别");
                // Reset so that confirming without touching the list means item 0, "male", which
                // matches the preselected item.
                selectedSexIndex = 0;
                builder.setSingleChoiceItems(sexOptions, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedSexIndex = which;
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedSexIndex == 0) {
                            sexValue = "male";
                            sexView.setText("男");
                        } else {
                            sexValue = "female";
                            sexView.setText("女");
                        }
                    }
                });
                builder.create().show();
                break;
            case R.id.delete_person: // 删除人物
                builder.setTitle("确认删除吗？");
                // The signed-in user's own person gets an explanation and only a cancel button, so
                // deletePerson is never reached for it.
                if (personId.equals(currentUserId)) {
                    builder.setMessage("当前人物不可删除!");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                } else {
                    builder.setMessage("删除后所有关于该人物的事件都将被删除！");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request uses member.id, which is the same value as personId.
                            deletePerson(member.id);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }
                break;
            default: break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // All three birth fields are set together, which saveMemberInfo requires before sending a
        // birth date.
        birthYear = String.valueOf(year);
        // DatePickerDialog months are zero-based, so picking March gives 2 and is stored as "3".
        birthMonth = String.valueOf(monthOfYear + 1);
        birthDay = String.valueOf(dayOfMonth);
        birthdayView.setText(year + "年" + birthMonth + "月" + birthDay + "日");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Saving is started only from this menu item; a JSONException while building the body
            // only prints the stack trace.
            case R.id.save_person_info:
                try {
                    saveMemberInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case android.R.id.home:
                // The home button behaves like back and returns the member; the missing break only
                // falls into the empty default.
                onBackPressed();
            default: break;
        }
        return true;
    }
}
