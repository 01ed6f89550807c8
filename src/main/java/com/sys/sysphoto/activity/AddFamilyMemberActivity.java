/*
 * Collects the fields for a new family member through dialogs, then creates that person on the
 * server and can attach an avatar. Each dialog, the date picker and each activity result posts a
 * Message to messageHandler, which writes the value into the matching TextView on the main thread.
 * Those TextViews, two tags on relationshipView and avatarFile are the state that saving reads
 * later. Saving parses the views and POSTs the person. When an avatar file exists, the save goes
 * on to uploadAvatar and then updatePersonAvatar with the returned URL, and the screen finishes
 * with RESULT_OK. Choosing an avatar runs the camera (request code 1) or the gallery (code 2),
 * then the crop (code 3).
 */
package com.sys.sysphoto.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.customView.WheelView;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.PermissionCallback;
import com.sys.sysphoto.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own date and click listener, so onClick branches on the clicked view's id
 * and onDateSet receives the picker result. The caller must pass the member list as the
 * "FAMILY_MEMBER" extra.
 */
public class AddFamilyMemberActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {
    private ImageView avatarView;
    private TextView nickNameView, surnameView, givenNameView, relationshipView, birthdayView, sexView;
    /**
     * Filled from the intent in onCreate. Its order matches memberNames, so an index chosen on the
     * left wheel maps back to the same FamilyMember in handler case 7.
     */
    private List<FamilyMember> familyMembers;
    /**
     * Read from shared preferences in onCreate, with an empty string as the default when no token
     * is stored. It is sent as the authorization header of every request.
     */
    private String accessToken;
    private ProgressDialog progressDialog;
    /**
     * A list view of relationLabels that feeds the right wheel. The index picked there decides the
     * relation type that case 7 stores.
     */
    private List<String> relationNames;
    /**
     * Null until a gallery pick or a saved crop sets it. createPerson tests it to decide whether
     * the save goes on to an avatar upload.
     */
    private File avatarFile;

    /**
     * The position of each entry is the `which` value handled in the avatar dialog: 0 opens the
     * camera and 1 opens the gallery.
     */
    private CharSequence[] avatarOptions = new CharSequence[]{"拍照上传", "本地上传"};
    /**
     * Index 0 is the item preselected in the sex dialog, and the confirm button converts sexIndex
     * back into one of these two labels.
     */
    private CharSequence[] sexOptions = new CharSequence[]{"男", "女"};
    /**
     * Reset to 0 each time the sex dialog opens, so that it matches the item shown as preselected.
     */
    private int sexIndex = 0;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType PNG_MEDIA_TYPE = MediaType.parse("image/png");
    /**
     * One client is shared by the create, upload and update requests.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Built in onCreate from familyMembers in the same order, and shown on the left wheel of the
     * relationship dialog.
     */
    private List<String> memberNames = new ArrayList<>();
    /**
     * The order matters. Handler case 7 maps indices 0 and 1 to "parent", 2 and 3 to "child", and
     * 4 to "partner".
     */
    private String[] relationLabels = new String[]{"父亲", "母亲", "儿子", "女儿", "配偶"};

    /**
     * Asks the system crop activity for a 1:1 region scaled to 300 by 300 pixels. Because
     * return-data is set, the result comes back as a bitmap in the intent rather than as a file,
     * and onActivityResult handles it under request code 3.
     */
    private Intent buildCropIntent(Uri inputUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(inputUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("circleCrop", new String(""));
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    /**
     * The last step of the save chain. It PUTs the uploaded avatar URL onto the person that was
     * just created. Success posts what 8, which finishes the screen; a refusal from the server
     * posts what 0 with the server's msg. Nothing is sent when the token or personId is null.
     */
    private void updatePersonAvatar(final String personId, final String avatarUrl) {
        // Obtained once for this request. Each outcome path sends it only once: either the parsed
        // result, or a JSON error passed on to onFailure.
        final Message message = Message.obtain();
        if (accessToken != null && personId != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("avatarUrl", avatarUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());
            // The request replaces the User-Agent with the app's own string plus device info, and
            // puts the raw token in the authorization header. The same header setup is repeated in
            // createPerson and uploadAvatar.
            Request request = new Request.Builder()
                    .url(AppConfig.serverUrl + "/api/v2/persons/" + personId)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .header("authorization", accessToken)
                    .put(requestBody)
                    .build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // OkHttp calls this on a background thread, so results reach the views only
                    // through messageHandler. string() reads the whole body at once.
                    String json = response.body().string();
                    try {
                        JSONObject jo = new JSONObject(json);
                        boolean success = jo.getBoolean("success");

                        if (success) {
                            message.what = 8;
                        } else {
                            message.what = 0;
                            message.obj = jo.getString("msg");
                        }
                        messageHandler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed or incomplete reply is treated as a network failure, so the
                        // user sees the generic error text (what -1).
                        onFailure(call, new IOException(e));
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = -1;
                    message.obj = getString(R.string.error);
                    messageHandler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Shows the progress dialog, then POSTs a JSON body with the name fields and a nested
     * birthDate object. For example, a chosen month of 5 and day of 7 give
     * "birthDate":{"type":"solar","month":"5","day":"7",...}. Null parts are left out by
     * JSONObject.put. The progress dialog stays visible until what 8, 9 or -1 arrives.
     */
    private void createPerson(String surname, String name, String sex, String nickname, String type, String year, String month, String day, String originPersonId, String relation) {
        progressDialog.setMessage(getString(R.string.create_person));
        progressDialog.show();
        final Message message = Message.obtain();
        JSONObject jsonObject = new JSONObject();
        RequestBody requestBody = null;
        try {
            jsonObject.put("surname", surname);
            jsonObject.put("name", name);
            jsonObject.put("sex", sex);
            jsonObject.put("nickname", nickname);
            JSONObject birthDateJO = new JSONObject();
            birthDateJO.put("type", type);
            birthDateJO.put("year", year);
            birthDateJO.put("month", month);
            birthDateJO.put("day", day);
            jsonObject.put("birthDate", birthDateJO);
            jsonObject.put("originPersonId", originPersonId);
            jsonObject.put("relation", relation);

            requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/persons")
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .header("authorization", accessToken)
                .post(requestBody)
                .build();
        // On success, the id of the new person is passed on to the avatar upload when a file
        // exists. Otherwise what 8 is posted right away.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jo = new JSONObject(json);
                    boolean success = jo.getBoolean("success");
                    if (success) {
                        JSONObject dataJO = jo.getJSONObject("data");
                        if (avatarFile != null) {
                            uploadAvatar(dataJO.getString("id"));
                        } else {
                            message.what = 8;
                            messageHandler.sendMessage(message);
                        }
                    } else {
                        // What 9 dismisses the progress dialog and shows the server's msg. The
                        // user stays on the screen and can save again.
                        message.what = 9;
                        message.obj = jo.getString("msg");
                        messageHandler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                message.what = -1;
                message.obj = getString(R.string.error);
                messageHandler.sendMessage(message);
            }
        });
    }

    /**
     * The TextViews only display values. The clickable targets are the setting rows around them,
     * and each row is routed to onClick by its id.
     */
    private void initViews() {
        avatarView = (ImageView) this.findViewById(R.id.avatar);
        relationshipView = (TextView) this.findViewById(R.id.relationship_tv);
        nickNameView = (TextView) this.findViewById(R.id.nickName_tv);
        surnameView = (TextView) this.findViewById(R.id.xing_tv);
        givenNameView = (TextView) this.findViewById(R.id.ming_tv);
        birthdayView = (TextView) this.findViewById(R.id.birthday_tv);
        sexView = (TextView) this.findViewById(R.id.sex_tv);

        this.findViewById(R.id.setting_avatar).setOnClickListener(this);
        this.findViewById(R.id.relationship).setOnClickListener(this);
        this.findViewById(R.id.setting_nickName).setOnClickListener(this);
        this.findViewById(R.id.setting_xing).setOnClickListener(this);
        this.findViewById(R.id.setting_ming).setOnClickListener(this);
        this.findViewById(R.id.setting_birthday).setOnClickListener(this);
        this.findViewById(R.id.setting_sex).setOnClickListener(this);
    }

    /**
     * The camera writes its full image to a fixed file in the app directory, which the crop step
     * then reads; each new capture overwrites the previous one. avatarFile is left as it is until
     * a crop is saved, so a cancelled capture uploads nothing new.
     */
    private void launchCamera() {
        File cameraFile = new File(StorageUtils.getStorageDir(AddFamilyMemberActivity.this), avatarFileName);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent, nothing is launched and the tap has no
        // visible effect.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // The same path, storage dir plus avatarFileName, is rebuilt in onActivityResult case
            // 1 to find the captured image.
            Uri imageUri = Uri.fromFile(cameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * The camera output, the crop input for a capture and the saved crop all use this single name.
     * A saved crop therefore overwrites the capture it was made from.
     */
    public String avatarFileName = "addFamilyMember.jpg";

    /**
     * Sends avatarFile as a multipart form part named "file", with the person id as a query
     * parameter. From the reply it takes the first result's url and passes it to
     * updatePersonAvatar. avatarFile must be non-null; createPerson only calls this after checking
     * that.
     */
    public void uploadAvatar(final String personId) {
        final Message message = Message.obtain();
        // The multipart body is built before the token check, so avatarFile is read into a request
        // body even when nothing is sent.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("file", avatarFile.getName(), RequestBody.create(PNG_MEDIA_TYPE, avatarFile));
        MultipartBody multipartBody = multipartBuilder.build();
        if (accessToken != null) {
            Request request = new Request.Builder()
                    .url(AppConfig.serverUrl + "/api/v2/uitls/upload?personId=" + personId)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .header("authorization", accessToken)
                    .post(multipartBody)
                    .build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    message.what = -1;
                    message.obj = getString(R.string.error);
                    messageHandler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String json = response.body().string();
                    try {
                        JSONObject jo = new JSONObject(json);
                        boolean success = jo.getBoolean("success");
                        if (success) {
                            JSONArray ja = jo.getJSONArray("results");
                            // Only the first entry of "results" is used; an empty array throws
                            // JSONException, which is reported like a network failure.
                            JSONObject result = ja.getJSONObject(0);
                            String avatarUrl = result.getString("url");
                            updatePersonAvatar(personId, avatarUrl);
                        } else {
                            message.what = 0;
                            message.obj = jo.getString("msg");
                            messageHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    }
                }
            });
        }
    }

    /**
     * Request codes: 1 is the camera, 2 is the gallery and 3 is the crop. Both image sources go
     * into the same crop step, and only the crop result posts a message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Message message = Message.obtain();

        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The camera wrote its full image to storage dir plus avatarFileName, so the
                    // crop reads the image from that file.
                    startActivityForResult(buildCropIntent(Uri.fromFile(new File(StorageUtils.getStorageDir(this), avatarFileName))), 3);
                }
                break;
            case 2:
                // The gallery returns the chosen image as the intent's data URI. A cancelled pick
                // or a missing URI leaves avatarFile unchanged.
                if (resultCode == RESULT_OK && data.getData() != null) {
                    Uri uri = data.getData();
                    // For a gallery pick, avatarFile points at the picked image itself until the
                    // crop's result replaces it.
                    avatarFile = ImageUtil.getFileFromUri(uri);
                    startActivityForResult(buildCropIntent(uri), 3);
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    message.what = 6;
                    // buildCropIntent asks for return-data, so the cropped bitmap is in "data".
                    message.obj = data.getParcelableExtra("data");
                    messageHandler.sendMessage(message);
                }
                break;
        }
    }

    /**
     * Each click gets a fresh dialog builder, a fresh inflated text layout and a fresh Message.
     * The matching case fills them in, and its confirm action sends the Message with the what code
     * for that field.
     */
    @Override
    public void onClick(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.edittext_chang_username, null);
        final TextView userNameView = (TextView) layout.findViewById(R.id.userName_et);
        TextInputLayout textInputLayout = (TextInputLayout) layout.findViewById(R.id.text_input_layout);
        final Message message = Message.obtain();

        switch (v.getId()) {
            case R.id.setting_avatar:
                // The camera and storage permissions must both be granted before the source choice
                // is shown. If they are denied, nothing happens.
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        builder.setTitle("修改头像");
                        builder.setItems(avatarOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        launchCamera();
                                        break;
                                    case 1:
                                        Intent mIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(mIntent, 2);
                                        break;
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

            case R.id.relationship:
                // Two wheels side by side: the left lists existing members by name, and the right
                // lists relation labels.
                View wheelLayout = LayoutInflater.from(this).inflate(R.layout.wheelview, null);
                final WheelView leftWheel = (WheelView) wheelLayout.findViewById(R.id.my_wheel_left);
                final WheelView rightWheel = (WheelView) wheelLayout.findViewById(R.id.my_wheel_right);
                // The listeners subtract this same offset of 2 from the reported index to get a
                // position in memberNames or relationLabels.
                leftWheel.setOffset(2);
                leftWheel.setItems(memberNames);
                rightWheel.setOffset(2);
                rightWheel.setItems(relationNames);
                // One-element arrays let the anonymous listeners update values that the confirm
                // button reads later.
                final String[] selectedNames = new String[1];
                final String[] relationships = new String[1];
                // Confirming without scrolling uses the first member and the first relation, with
                // both indices left at 0. memberNames must hold at least one name here.
                selectedNames[0] = memberNames.get(0);
                relationships[0] = relationLabels[0];
                final int[] leftIndexs = new int[1];
                final int[] rightIndexs = new int[1];
                leftWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        super.onSelected(selectedIndex, item);
                        selectedNames[0] = item;
                        // For example, a reported selectedIndex of 3 gives 3 - 2 = 1, the second
                        // member.
                        leftIndexs[0] = selectedIndex - 2;
                    }
                });
                rightWheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        super.onSelected(selectedIndex, item);
                        relationships[0] = item;
                        rightIndexs[0] = selectedIndex - 2;
                    }
                });
                builder.setTitle("选择关系");
                builder.setView(wheelLayout);
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // arg1 and arg2 carry the two indices, so the handler can look up the
                        // member id and the relation type. The display text joins the two names
                        // with "的".
                        message.arg1 = leftIndexs[0];
                        message.arg2 = rightIndexs[0];
                        message.obj = selectedNames[0] + "的" + relationships[0];
                        message.what = 7;
                        messageHandler.sendMessage(message);
                    }
                });
                builder.create().show();
                break;

            case R.id.setting_nickName:
                // Here the button labelled "确定" is registered as the negative button and sends the
                // trimmed text with what 1. The other button only closes the dialog. The surname
                // and given-name cases follow the same pattern with what 4 and 5.
                builder.setView(layout);
                textInputLayout.setHint("请输入您的昵称");
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String nickName = userNameView.getText().toString().trim();// 获取输入框内容
                        message.what = 1;
                        message.obj = nickName;
                        messageHandler.sendMessage(message);
                    }
                });
                builder.create().show();
                break;

            case R.id.setting_xing:
                builder.setView(layout);
                textInputLayout.setHint("请输入您的姓");
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String xing = userNameView.getText().toString().trim();// 获取输入框内容
                        message.what = 4;
                        message.obj = xing;
                        messageHandler.sendMessage(message);
                    }
                });
                builder.create().show();
                break;

            case R.id.setting_ming:
                textInputLayout.setHint("请输入您的名");
                builder.setView(layout);
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String ming = userNameView.getText().toString().trim();// 获取输入框内容
                        message.what = 5;
                        message.obj = ming;
                        messageHandler.sendMessage(message);
                    }
                });
                builder.create().show();
                break;

            case R.id.setting_birthday:
                // The picker opens on today's date. Calendar.MONTH is zero-based, the same as the
                // picker expects.
                Calendar calendar = Calendar.getInstance();
                int cYear = calendar.get(Calendar.YEAR);
                int cMonth = calendar.get(Calendar.MONTH);
                int cDay = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog pickerDialog = new DatePickerDialog(this, this, cYear, cMonth, cDay);
                pickerDialog.show();
                break;

            case R.id.setting_sex:
                builder.setTitle("选择性别");
                // Cleared here so that confirming without touching the list gives index 0, which
                // is the preselected item.
                sexIndex = 0;
                builder.setSingleChoiceItems(sexOptions, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sexIndex = which;
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        message.what = 3;
                        // The handler writes this label into sexView. The save step maps it back
                        // to "male" or "female".
                        String sex = sexIndex == 0 ? "男" : "女";
                        message.obj = sex;
                        messageHandler.sendMessage(message);
                    }
                });
                builder.create().show();
                break;
        }
    }

    /**
     * The order of setup matters. initViews must run before any click, and the token and
     * memberNames must be loaded before the relationship dialog or a save can use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_add_family_member);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textView.setText("添加");
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
        }

        familyMembers = this.getIntent().getParcelableArrayListExtra("FAMILY_MEMBER");
        initViews();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.sys.sysphoto.preference_file", Context.MODE_PRIVATE);
        accessToken = sharedPreferences.getString("accessToken", "");

        // Throws if the intent carried no FAMILY_MEMBER list, because familyMembers would then be
        // null.
        for (int i = 0; i < familyMembers.size(); i++) {
            memberNames.add(familyMembers.get(i).name);
        }

        // A fixed-size list backed by relationLabels, so the two always show the same order.
        relationNames = Arrays.asList(relationLabels);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_family_member_action_menu, menu);
        return true;
    }


    private final MessageHandler messageHandler = new MessageHandler(this);

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's monthOfYear is zero-based, so 1 is added: month 0 is shown as "1月". The
        // save step splits this text back into its parts.
        Message message = Message.obtain();
        message.what = 2;
        message.obj = year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日";
        messageHandler.sendMessage(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.family_member_complete:
                // The relation is the only required field. The other fields may be empty or null.
                String relation = this.relationshipView.getText().toString().trim();
                if (TextUtils.isEmpty(relation)) {
                    Toast.makeText(this, "请完善您的关系信息！", Toast.LENGTH_SHORT).show();
                    break;
                }
                String nickName = nickNameView.getText().toString().trim();
                String xing = surnameView.getText().toString().trim();
                String ming = givenNameView.getText().toString().trim();
                String birthYear = null, birthMonth = null, birthDay = null;
                String birthday = birthdayView.getText().toString().trim();
                // Splits on the 年, 月 and 日 markers. For example, "…年5月7日" gives birthMonth "5" and
                // birthDay "7". An empty birthday leaves all three parts null.
                if (!TextUtils.isEmpty(birthday)) {
                    String[] yearParts = birthday.split("年");
                    birthYear = yearParts[0];
                    if (yearParts.length > 1) {
                        String[] monthParts = yearParts[1].split("月");
                        birthMonth = monthParts[0];
                        if (monthParts.length > 1) {
                            String[] dayParts = monthParts[1].split("日");
                            birthDay = dayParts[0];
                        }
                    }
                }
                // Stays empty when no sex was chosen.
                String sex = "";
                String userSex = sexView.getText().toString().trim();
                switch (userSex) {
                    case "男":
                        sex = "male";
                        break;
                    case "女":
                        sex = "female";
                        break;
                }
                // Both tags are set in handler case 7 together with the relation text, so a
                // non-empty relation means a member has been chosen.
                String personId = (String) relationshipView.getTag(R.id.left_index);
                String relationType = (String) relationshipView.getTag(R.id.right_index);
                // The date parts come from the Gregorian picker, so the type is always "solar".
                createPerson(xing, ming, sex, nickName, "solar", birthYear, birthMonth, birthDay, personId, relationType);
                break;
        }
        return true;
    }

    /**
     * Runs on the main thread, because the handler is created as a field of the activity and takes
     * the looper of that thread.
     */
    private class MessageHandler extends Handler {
        private final WeakReference<AddFamilyMemberActivity> mActivity;

        public MessageHandler(AddFamilyMemberActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        // what: -1 network failure, 0 request failed, 1-5 field input, 6 avatar cropped,
        // 7 relation chosen, 8 person saved, 9 creating the person failed
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the referenced activity is gone are dropped.
            AddFamilyMemberActivity theActivity = mActivity.get();
            if (theActivity != null) {
                String input = null;
                switch (msg.what) {
                    // Writes the cropped bitmap into the app directory under avatarFileName, which
                    // then becomes avatarFile, the file the save uploads, and shows it.
                    case 6:
                        Bitmap bitmap = (Bitmap) msg.obj;
                        // If saving fails, avatarFile keeps its earlier value, for example the
                        // gallery image, yet the cropped bitmap is still shown.
                        if (ImageUtil.saveBitmap(StorageUtils.getStorageDir(AddFamilyMemberActivity.this), avatarFileName, bitmap, Bitmap.CompressFormat.JPEG, 100)) {
                            avatarFile = new File(StorageUtils.getStorageDir(AddFamilyMemberActivity.this), avatarFileName);
                        }
                        if (bitmap != null) {
                            avatarView.setImageBitmap(bitmap);
                        }
                        break;
                    case 0:
                        if (msg.obj != null) {
                            Toast.makeText(AddFamilyMemberActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        input = msg.obj.toString();
                        nickNameView.setText(input);
                        break;
                    case 4:
                        input = msg.obj.toString();
                        surnameView.setText(input);
                        break;
                    case 5:
                        input = msg.obj.toString();
                        givenNameView.setText(input);
                        break;
                    case 3:
                        input = msg.obj.toString();
                        sexView.setText(input);
                        break;
                    case 2:
                        input = msg.obj.toString();
                        birthdayView.setText(input);
                        break;
                    case 7:
                        input = msg.obj.toString();
                        int leftIndex = msg.arg1;
                        int rightIndex = msg.arg2;
                        // leftIndex indexes familyMembers directly, which is valid because
                        // memberNames was built in the same order.
                        FamilyMember familyMember = familyMembers.get(leftIndex);
                        relationshipView.setTag(R.id.left_index, familyMember.id);
                        // For example, right index 3, the fourth label, stores "child". Indices 0
                        // and 1 store "parent", and 4 stores "partner".
                        switch (rightIndex) {
                            case 0:
                            case 1:
                                relationshipView.setTag(R.id.right_index, "parent");
                                break;
                            case 2:
                            case 3:
                                relationshipView.setTag(R.id.right_index, "child");
                                break;
                            case 4:
                                relationshipView.setTag(R.id.right_index, "partner");
                                break;
                        }
                        relationshipView.setText(input);
                        // The nickname defaults to the relation text. A later nickname entry
                        // overwrites it.
                        nickNameView.setText(input);
                        break;
                    case 8:
                        // What 8 ends the save chain. It reports RESULT_OK to the caller and
                        // closes the screen.
                        progressDialog.dismiss();
                        AddFamilyMemberActivity.this.setResult(RESULT_OK);
                        AddFamilyMemberActivity.this.finish();
                        break;
                    case 9:
                        progressDialog.dismiss();
                        Toast.makeText(AddFamilyMemberActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    // What -1 covers transport errors and unreadable replies from any of the three
                    // requests. It shows the generic error string and leaves the screen open.
                    case -1:
                        progressDialog.dismiss();
                        Toast.makeText(AddFamilyMemberActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
