/*
 * Shows and edits the signed-in user's profile (avatar, nickname, birthday, gender), taken from a
 * family-member list passed in the launching intent and matched by the user id stored in shared
 * preferences. Edits made through dialogs are only kept in fields and shown on screen until the
 * save menu item sends them: the avatar as a multipart upload and the other fields as one JSON
 * request, both asynchronous through OkHttp. An avatar edit runs camera or gallery, then the crop
 * activity, then a saved JPEG, chained through onActivityResult with request codes 1, 2 and 3.
 * Network callbacks report through ActivityHandler with what values -1, 0 and 1, and the success
 * of every upload closes the screen through onBackPressed, which hands the updated member back to
 * the caller.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.ImageUtils;
import com.sys.sysphoto.util.PermissionCallback;
import com.sys.sysphoto.util.StorageUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own date-set and click listener, so the birthday picker lands in onDateSet and all
 * four profile rows land in onClick.
 */
public class PersonalInformationActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * The entry of familyMembers whose id equals userId; it stays null when none matches. It is
     * updated in place after a confirmed profile upload and returned by onBackPressed.
     */
    private FamilyMember currentMember;
    private List<FamilyMember> familyMembers;
    /**
     * Set only after a cropped image has been saved; when non-null, the save action uploads it.
     */
    private File avatarFile;
    /**
     * Target file for the camera capture, or the file resolved from a gallery pick.
     */
    private File cameraFile;
    /**
     * Pending edits: a null or empty value means unchanged, and it is left out of the request.
     */
    private String nickname;
    private String birthYear;
    private String birthMonth;
    private String birthDay;
    /**
     * Holds the server values "male" or "female", not the displayed text.
     */
    private String gender;
    /**
     * The index order must match the switch in the avatar dialog: 0 opens the camera and 1 opens
     * the gallery.
     */
    private CharSequence[] avatarSourceItems = new CharSequence[]{"拍照上传", "本地上传"};
    private CharSequence[] genderItems = new CharSequence[]{"男", "女"};
    /**
     * Index chosen in the gender dialog: 0 maps to "male" and any other index to "female".
     */
    private int selectedGenderIndex = 0;
    /**
     * Uploads of the last save still to succeed; a failure sets it below zero, so the screen
     * closes only once every upload of that save succeeded.
     */
    private int pendingUploads;
    private ProgressDialog progressDialog;
    private static final MediaType JPEG_MEDIA_TYPE
            = MediaType.parse("image/jpeg");
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client is shared by the avatar upload and the profile upload.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private String accessToken;
    private CircleImageView avatarView;
    private String userId;
    private TextView nicknameView;
    private TextView birthdayView;
    private TextView genderView;
    /**
     * Built during construction on the main thread, so its messages are handled there, and the
     * network callbacks can reach the views through it.
     */
    private final PersonalInformationActivity.ActivityHandler handler =
            new PersonalInformationActivity.ActivityHandler(this);

    /**
     * Asks the system crop action for a square 300x300 crop. Because return-data is true, the
     * result comes back as a bitmap in the "data" extra, which onActivityResult case 3 reads.
     */
    private Intent createCropIntent(Uri uri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 300);
        cropIntent.putExtra("outputY", 300);
        cropIntent.putExtra("circleCrop", new String(""));
        cropIntent.putExtra("return-data", true);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return cropIntent;
    }

    /**
     * Called once from onCreate: it fills the views from the cached avatar and currentMember, then
     * wires the four rows to onClick.
     */
    private void initViews(){
        //先查看本地有木有缓存的头像
        File file = new File(StorageUtils.getStorageDir(this) + File.separator + "avatar.jpg");
        if(file.exists()){
            //有缓存，直接使用本地的
            ImageUtils.ImageSize imageSize = ImageUtils.getImageViewSize(avatarView);
            // Decoding uses the size ImageUtils reports for the view; a null result leaves the
            // layout's default image in place.
            Bitmap avatar = ImageUtils.decodeSampledBitmap(file, imageSize.width, imageSize.height, false);
            if(avatar != null){
                avatarView.setImageBitmap(avatar);
            }

        }
        // These views are looked up here, and onDateSet and the dialogs in onClick write to them
        // later, so this must run first.
        nicknameView = (TextView) findViewById(R.id.tv_nickName);
        birthdayView = (TextView) findViewById(R.id.tv_birthday);
        genderView = (TextView) findViewById(R.id.tv_sex);
        if(currentMember != null) {
            String nickname = currentMember != null ? currentMember.nickname : null;
            nicknameView.setText(nickname);
            // Shown as year年month月day日, e.g. 1990年5月3日.
            birthdayView.setText(currentMember.birthYear + "年" + currentMember.birthMonth + "月" + currentMember.birthDay + "日");
            String gender = currentMember.sex;
            // Server values "male" and "female" become the display text 男 and 女; any other value
            // is shown as it is, and none stored shows nothing.
            if("male".equals(gender))
                gender = "男";
            else if("female".equals(gender))
                gender = "女";
            genderView.setText(gender);
        } else {
            // No matching member: both the dialog button and cancelling it leave through
            // onBackPressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示！");
            builder.setMessage("用户信息不存在");
            builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PersonalInformationActivity.this.onBackPressed();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PersonalInformationActivity.this.onBackPressed();
                }
            });
            builder.create().show();
        }

        findViewById(R.id.rl_changeTouXiang).setOnClickListener(this);
        findViewById(R.id.rl_changeUserName).setOnClickListener(this);
        findViewById(R.id.rl_birthday).setOnClickListener(this);
        findViewById(R.id.rl_settingSex).setOnClickListener(this);
    }

    /**
     * The camera writes the full image to avatar.jpg through EXTRA_OUTPUT and answers with request
     * code 1. If no camera app resolves the intent, nothing happens.
     */
    private void openCamera() {
        cameraFile = new File(StorageUtils.getStorageDir(this), "avatar.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Sends only the fields that were edited. For example, if only the nickname was changed to
     * "Tom", the body is {"nickname":"Tom"}. It returns without a request when the token or user
     * id is null.
     */
    private void uploadProfileInfo() throws JSONException {
        // Obtained up front so that the callbacks can fill it in; only one of them sends it.
        final Message message = Message.obtain();
        if (accessToken == null || userId == null) {
            return;
        }
        JSONObject familyMemberInfo = new JSONObject();
        if (!TextUtils.isEmpty(nickname)) {
            familyMemberInfo.put("nickname", nickname);
        }
        if (!TextUtils.isEmpty(gender)) {
            familyMemberInfo.put("sex", gender);
        }
        // The birth date is sent as one object whenever any part was set, tagged as a solar date.
        // For example, picking 2000-01-15 gives year "2000", month "1" and day "15".
        if (!TextUtils.isEmpty(birthYear) || !TextUtils.isEmpty(birthMonth) || !TextUtils.isEmpty(birthDay)) {
            JSONObject birthDate = new JSONObject();
            birthDate.put("type", "solar");
            birthDate.put("year", birthYear);
            birthDate.put("month", birthMonth);
            birthDate.put("day", birthDay);
            familyMemberInfo.put("birthDate", birthDate);
        }
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, familyMemberInfo.toString());
        // The default User-Agent is replaced with the app's own, and the access token goes in the
        // authorization header.
        Request request = new Request.Builder()
                .url(AppConfig.serverUrl + "/api/v2/persons/" + userId)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                .header("authorization", accessToken)
                .put(requestBody)
                .build();
        // enqueue runs the callback on an OkHttp background thread, so results reach the UI only
        // through handler.
        httpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The reply is JSON with a boolean "success" and, on failure, a "msg" text
                        // that is shown as a toast.
                        String text = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(text);
                            if (jsonObject.getBoolean("success")) {
                                // The local member is changed only after the server confirms, and
                                // only for the fields that were sent, so onBackPressed returns
                                // what the server now holds.
                                if(!TextUtils.isEmpty(birthYear) || !TextUtils.isEmpty(birthMonth) || !TextUtils.isEmpty(birthDay)){
                                    currentMember.birthYear = Integer.parseInt(birthYear);
                                    currentMember.birthMonth = Integer.parseInt(birthMonth);
                                    currentMember.birthDay = Integer.parseInt(birthDay);
                                }
                                if (!TextUtils.isEmpty(nickname)) {
                                    currentMember.nickname = nickname;
                                }
                                if (!TextUtils.isEmpty(gender)) {
                                    currentMember.sex = gender;
                                }
                                message.what = 1;
                            } else {
                                message.what = 0;
                                message.obj = jsonObject.getString("msg");
                            }
                            handler.sendMessage(message);
                        } catch (JSONException e) {
                            // A reply that is not the expected JSON is reported like an I/O failure.
                            e.printStackTrace();
                            onFailure(call, new IOException(e));
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // An I/O failure becomes what -1 with the app's generic error string.
                        message.what = -1;
                        message.obj = PersonalInformationActivity.this.getString(R.string.error);
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * Shows the progress dialog, then posts the file as a multipart form part named "file" to the
     * user's avatar endpoint.
     */
    public void uploadAvatar(File file) {
        progressDialog.setMessage(getResources().getString(R.string.upload_avatar));
        progressDialog.show();
        // Each upload obtains its own Message, because one Message cannot be sent twice while it
        // is still queued.
        final Message message = Message.obtain();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(JPEG_MEDIA_TYPE, file))
                .build();
        if (accessToken != null) {
            Request request = new Request.Builder()
                    .url(AppConfig.serverUrl + "/api/v2/users/" + userId + "/avatar")
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", AppConfig.userAgent + ";okhttp/3.4.2(" + AppConfig.deviceInfo + ")")
                    .header("authorization", accessToken)
                    .post(requestBody)
                    .build();
            httpClient.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String text = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(text);
                                if (jsonObject.getBoolean("success")) {
                                    // A successful avatar upload changes no local state; it only
                                    // signals success to the handler.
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
                            message.obj = PersonalInformationActivity.this.getString(R.string.error);
                            handler.sendMessage(message);
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The crop works on the file the camera just wrote.
                    startActivityForResult(createCropIntent(Uri.fromFile(cameraFile)), 3);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // The gallery case records the picked file, but the crop is started on the
                        // content URI itself.
                        cameraFile = ImageUtil.getFileFromUri(data.getData());
                        startActivityForResult(createCropIntent(data.getData()), 3);
                    }
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    // The cropped bitmap arrives as the "data" extra because the crop intent asked
                    // for return-data.
                    Bitmap bitmap = data.getParcelableExtra("data");
                    // Saved as a quality-100 JPEG under avatar.jpg, the file initViews reads as
                    // the cache. avatarFile is set only when saving succeeds, so the save action
                    // uploads only an image that was stored.
                    if (ImageUtil.saveBitmap(StorageUtils.getStorageDir(this), "avatar.jpg", bitmap, Bitmap.CompressFormat.JPEG, 100)) {
                        avatarFile = new File(StorageUtils.getStorageDir(this), "avatar.jpg");
                        avatarView.setImageBitmap(bitmap);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("USER_BEAN", currentMember);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A fresh builder per click, set up differently for each row.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (v.getId()) {
            case R.id.rl_changeTouXiang:
                // The avatar source dialog is built only once camera and storage permissions are
                // granted; denial leaves everything unchanged.
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {

                    @Override
                    public void onDenied(List<String> list) {
                        // nothing to do when permissions are denied
                    }

                    @Override
                    public void onGranted() {
                        builder.setTitle("修改头像");
                        builder.setItems(avatarSourceItems, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        openCamera();
                                        break;
                                    case 1:
                                        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        PersonalInformationActivity.this.startActivityForResult(pickIntent, 2);
                                        break;
                                }
                            }
                        });
                        builder.create().show();
                    }
                });
                break;
            case R.id.rl_changeUserName:
                // The nickname dialog takes the trimmed input on confirm and shows it, but nothing
                // is sent until save. Input that is empty after trimming leaves nickname empty, so
                // it is not sent.
                View view = getLayoutInflater().inflate(R.layout.edittext_chang_username, null);
                TextInputLayout nicknameInputLayout = (TextInputLayout) view.findViewById(R.id.text_input_layout);
                final EditText nicknameInput = (EditText) view.findViewById(R.id.userName_et);
                builder.setView(view);
                nicknameInputLayout.setHint("请输入您的昵称");
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nickname = nicknameInput.getText().toString().trim();
                        nicknameView.setText(nickname);
                    }
                });
                builder.create().show();
                break;
            case R.id.rl_birthday:
                // The picker opens at today's date, not at the stored birthday; the chosen date
                // reaches onDateSet because this activity is the listener.
                DatePickerDialog datePicker = new DatePickerDialog(this,
                        this,
                        Calendar.getInstance().get(Calendar.YEAR),
                        Calendar.getInstance().get(Calendar.MONTH),
                        Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                datePicker.show();
                break;
            case R.id.rl_settingSex:
                builder.setTitle("选择性别");
                // Reset so that it agrees with item 0, which is preselected each time the dialog
                // opens; otherwise an earlier choice would carry over while 男 appears checked.
                selectedGenderIndex = 0;
                builder.setSingleChoiceItems(genderItems, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedGenderIndex = which;
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedGenderIndex == 0) {
                            gender = "male";
                            genderView.setText("男");
                        } else {
                            gender = "female";
                            genderView.setText("女");
                        }
                    }
                });
                builder.create().show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalinformation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        //设置toolbar的标题
        toolbar.setTitle("");
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textView.setText("个人资料");
        //设置toolbar支持actionBar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        SharedPreferences sharedPreferences = getSharedPreferences("com.sys.sysphoto.preference_file", MODE_PRIVATE);
        userId = sharedPreferences.getString("userId", "");
        // If several members share the user id, the loop keeps the last one.
        familyMembers = getIntent().getParcelableArrayListExtra("ArgFamilyMember");
        if(familyMembers.size() > 0){
            for (FamilyMember familyMember : familyMembers) {
                if(familyMember.id.equals(userId)){
                    currentMember = familyMember;
                }
            }
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        // Defaults to "" when the key is missing, and is sent as it is in the authorization
        // header.
        accessToken = sharedPreferences.getString("accessToken", "");
        avatarView = (CircleImageView) findViewById(R.id.profile_image);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_family_member_action_menu, menu);
        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        birthYear = String.valueOf(year);
        birthMonth = String.valueOf(monthOfYear + 1);
        birthDay = String.valueOf(dayOfMonth);
        birthdayView.setText(year + "年" + birthMonth + "月" + birthDay + "日");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button leaves the same way as back, returning the member to the caller.
                this.onBackPressed();
                break;
            case R.id.save_person_info:
                // With nothing changed, it only shows a toast and stays on the screen.
                if (TextUtils.isEmpty(nickname) && TextUtils.isEmpty(birthYear) && TextUtils
                        .isEmpty(birthMonth) && TextUtils.isEmpty(birthDay) &&
                        TextUtils.isEmpty(gender) && avatarFile == null) {
                    Toast.makeText(this, "你没有修改任何信息！", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Both uploads start independently, and the screen closes when both succeeded.
                // uploadProfileInfo runs even when only the avatar changed, and then sends an
                // empty JSON object.
                pendingUploads = avatarFile != null ? 2 : 1;
                if (avatarFile != null) {
                    uploadAvatar(avatarFile);
                }
                try {
                    uploadProfileInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        return true;
    }


    /**
     * Holds the activity weakly and ignores messages once it has been collected. Codes -1 and 0
     * dismiss the progress dialog and toast msg.obj; code 1 dismisses it and, once every upload of
     * the save succeeded and unless the screen is already finishing, leaves through onBackPressed.
     */
    private class ActivityHandler extends Handler {

        private final WeakReference<PersonalInformationActivity> activityRef;

        public ActivityHandler(PersonalInformationActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PersonalInformationActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case -1: // error
                        pendingUploads = -1;
                        progressDialog.dismiss();
                        Toast.makeText(PersonalInformationActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 0: // failed
                        pendingUploads = -1;
                        progressDialog.dismiss();
                        Toast.makeText(PersonalInformationActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    case 1: // success; a later success for a screen already closing only dismisses
                        progressDialog.dismiss();
                        if (--pendingUploads == 0 && !activity.isFinishing()) {
                            onBackPressed();
                        }
                        break;
                }
            }
        }
    }
}
