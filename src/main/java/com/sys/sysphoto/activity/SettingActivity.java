/*
 * Shows the settings screen for the signed-in family member and lets the user open sub-pages,
 * clear cached files or sign out. onCreate picks the current member from the list passed in the
 * intent by matching the stored userId, shows the nickname and the cached avatar.jpg, and starts a
 * background CacheSizeTask. Clearing the cache runs ClearCacheTask, which deletes files and then
 * starts a fresh CacheSizeTask; both tasks are static and reach the screen only through the static
 * cacheSizeText. Editing the profile comes back through onActivityResult with request code 1,
 * which is passed to ResultHandler to refresh the nickname and avatar.
 */
package com.sys.sysphoto.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.AppManager;
import com.sys.sysphoto.util.ImageUtils;
import com.sys.sysphoto.util.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static so the static CacheSizeTask can write the formatted total; onCreate reassigns it, so
     * it always points at the view of the most recently created instance of this screen, and that
     * instance's onDestroy clears it, so a closed screen is not kept.
     */
    private static TextView cacheSizeText;
    private FamilyMember currentUser;
    private ImageView avatarView;
    private TextView nickNameText;

    /**
     * The list received under "ArgFamilyMember", passed back out as is when the profile page is
     * opened.
     */
    private List<FamilyMember> familyMembers;

    /**
     * Field-initialised handler that receives the profile-edit result from onActivityResult, so
     * the result is handled in a later message rather than inline.
     */
    private final ResultHandler handler = new ResultHandler(this);

    /**
     * Divides the byte count by 1024 at each step and stops at the first unit whose value is below
     * 1024, rounded half-up to two places. For example 2048 gives kb1 = 2.0 and mb1 ≈ 0.002, so
     * the result is "2.00KB"; 5242880 gives mb1 = 5.0 and "5.00MB". When size itself is below 1024
     * the raw double is printed with the "B" suffix, so 0 becomes "0.0B".
     */
    public static String formatSize(double size) {
        double kb1 = size / 1024;
        if (kb1 < 1) {
            return size + "B";
        } else {
            double mb1 = kb1 / 1024;
            if (mb1 < 1) {
                // Going through Double.toString starts the BigDecimal from the short decimal form
                // of the double instead of its full binary expansion, so half-up rounding works on
                // the digits that would be printed.
                BigDecimal bd = new BigDecimal(Double.toString(kb1));
                return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
            } else {
                double gb1 = mb1 / 1024;
                if (gb1 < 1) {
                    BigDecimal bd = new BigDecimal(Double.toString(mb1));
                    return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
                } else {
                    double tb1 = gb1 / 1024;
                    if (tb1 < 1) {
                        BigDecimal bd = new BigDecimal(Double.toString(gb1));
                        return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
                    } else {
                        BigDecimal bd = new BigDecimal(tb1);
                        return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
                    }
                }
            }
        }
    }

    /**
     * Walks dir recursively and deletes every plain file, leaving the directories themselves in
     * place. Any entry named exactly "avatar.jpg", the profile picture, is skipped, so clearing
     * keeps it. It runs on a worker thread from ClearCacheTask.
     */
    public static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        for (File file : files) {
            if (!file.getName().equals("avatar.jpg")) {
                if (file.isFile())
                    file.delete();
                else deleteFiles(file);
            }
        }
    }

    /**
     * Recursive byte total of every plain file under dir, skipping entries named "avatar.jpg" by the
     * same rule as deleteFiles, so the size shown covers the same files a clear would delete.
     */
    private static long calculateSize(File dir) {
        File[] files = dir.listFiles();

        long size = 0;
        for (File file : files) {
            if (!file.getName().equals("avatar.jpg")) {
                if (file.isDirectory()) {
                    size += calculateSize(file);
                } else size += file.length();
            }
        }
        return size;
    }

    /**
     * Decodes avatar.jpg from the storage directory down to the ImageView's size; if the file is
     * missing or decoding returns null, the image from the layout stays.
     */
    private void loadAvatar() {
        File file = new File(StorageUtils.getStorageDir(this), "avatar" + ".jpg");
        if (file.exists()) {
            ImageUtils.ImageSize cutSize = ImageUtils.getImageViewSize(avatarView);
            Bitmap cutBitmap = ImageUtils.decodeSampledBitmap(file, cutSize.width, cutSize.height, false);
            if (cutBitmap != null) {
                avatarView.setImageBitmap(cutBitmap);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used when PersonalInformationActivity is started from onClick;
        // any other result code leaves the screen unchanged.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The returned Intent travels in the message so ResultHandler can read the
                    // updated member from it.
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = data;
                    handler.sendMessage(message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.user_agreement:
                i = new Intent(this, UserAgreementActivity.class);
                startActivity(i);
                break;
            case R.id.user_guidance:
                i = new Intent(this, UserGuidanceActivity.class);
                startActivity(i);
                break;
            case R.id.exit:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("退出登录！");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms: the local avatar.jpg is deleted and
                        // the stored accessToken is overwritten with an empty string before
                        // LoginChooseActivity is opened and AppManager finishes all activities.
                        File file = new File(StorageUtils.getStorageDir(SettingActivity.this) +
                                File.separator + "avatar.jpg");
                        if (file.exists()) file.delete();
                        SharedPreferences.Editor editor = getSharedPreferences("com.sys.sysphoto.preference_file", MODE_PRIVATE).edit();
                        editor.putString("accessToken", "");
                        editor.apply();
                        Intent intent = new Intent(SettingActivity.this, LoginChooseActivity.class);
                        startActivity(intent);
                        AppManager.finishAll();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                break;
            case R.id.about_sys:
                i = new Intent(this, AboutUsActivity.class);
                startActivity(i);
                break;
            case R.id.clear_cache_memory:
                // A zero total formats as "0.0B" (0 / 1024 is below 1, so the raw 0.0 gets the
                // suffix), so this text means nothing counted is left and a toast replaces the
                // confirmation. Until CacheSizeTask has finished, the comparison sees the layout's
                // initial text.
                if (!cacheSizeText.getText().toString().equals("0.0B")) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                    builder2.setTitle("清除缓存会清除岁月相册拍摄的图片资源！");
                    builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion runs on the shared thread pool; the size label is refreshed
                            // by the task itself once it finishes.
                            ClearCacheTask task = new ClearCacheTask();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{StorageUtils.getStorageDir(SettingActivity.this)});
                        }
                    });
                    builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder2.create().show();
                } else {
                    Toast.makeText(this, "你还没有任何缓存文件", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.setting_account_and_safe:
                i = new Intent(this, AccountAndSafeActivity.class);
                startActivity(i);
                break;
            case R.id.setting_use_name:
                i = new Intent(this, PersonalInformationActivity.class);
                // getParcelableArrayListExtra returns an ArrayList, so this cast holds for a list
                // that came from the intent.
                i.putParcelableArrayListExtra("ArgFamilyMember", (ArrayList<FamilyMember>) familyMembers);
                // Request code 1 ties the returned result to the branch in onActivityResult.
                startActivityForResult(i, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText("设置");
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        SharedPreferences sp = getSharedPreferences("com.sys.sysphoto.preference_file", MODE_PRIVATE);
        // With no stored userId the empty default matches no member, so currentUser stays null.
        String userId = sp.getString("userId", "");

        familyMembers = getIntent().getParcelableArrayListExtra("ArgFamilyMember");
        if (familyMembers.size() > 0) {
            // The loop does not stop at the first match, so if several entries share the userId
            // the last one wins.
            for (FamilyMember f : familyMembers) {
                if (f.id.equals(userId)) {
                    currentUser = f;
                }
            }
        }

        nickNameText = (TextView) findViewById(R.id.tv_nickName);
        // With no matching member the nickname view is given null.
        String nickName = currentUser != null ? currentUser.nickname : null;
        nickNameText.setText(nickName);
        avatarView = (ImageView) findViewById(R.id.profile_image);
        cacheSizeText = (TextView) findViewById(R.id.cache_size_tv);

        findViewById(R.id.setting_use_name).setOnClickListener(this);
        findViewById(R.id.setting_account_and_safe).setOnClickListener(this);
        findViewById(R.id.user_agreement).setOnClickListener(this);
        findViewById(R.id.user_guidance).setOnClickListener(this);
        findViewById(R.id.about_sys).setOnClickListener(this);
        findViewById(R.id.clear_cache_memory).setOnClickListener(this);
        findViewById(R.id.exit).setOnClickListener(this);

        loadAvatar();

        // 计算缓存
        CacheSizeTask task = new CacheSizeTask();
        // Walking the storage directory happens on the thread pool instead of inside onCreate; the
        // formatted result lands in cacheSizeText.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{StorageUtils.getStorageDir(this)});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cacheSizeText == findViewById(R.id.cache_size_tv)) {
            cacheSizeText = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled by returning true; only the Up/Home item does
        // anything.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Applies the profile-edit result when its message is handled. It returns early if the
     * activity is no longer referenced, before any view is touched.
     */
    private class ResultHandler extends Handler {
        private final WeakReference<SettingActivity> activityRef;

        public ResultHandler(SettingActivity activity) {
            this.activityRef = new WeakReference<SettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    Intent resultData = (Intent) msg.obj;
                    // The updated member comes back under "USER_BEAN"; if it is missing,
                    // currentUser becomes null and the old nickname stays on screen.
                    currentUser = resultData.getParcelableExtra("USER_BEAN");
                    String nickName = currentUser != null ? currentUser.nickname : null;
                    if (nickName != null) {
                        nickNameText.setText(nickName);
                    }
                    // The avatar is read again from avatar.jpg on disk, not from the returned
                    // intent; a null decode keeps the previous image.
                    ImageUtils.ImageSize cutSize = ImageUtils.getImageViewSize(avatarView);
                    File file = new File(StorageUtils.getStorageDir(SettingActivity.this), "avatar" + ".jpg");
                    Bitmap cutBitmap = ImageUtils.decodeSampledBitmap(file, cutSize.width, cutSize.height, false);
                    if (cutBitmap != null) {
                        avatarView.setImageBitmap(cutBitmap);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static, so the deletion on a worker thread holds no reference to the activity.
     */
    public static class ClearCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            deleteFiles(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // 更新缓存
            CacheSizeTask task = new CacheSizeTask();
            // Having no activity, the task uses the application instance as the context for the
            // storage directory; the new CacheSizeTask then writes the recount, which is "0.0B"
            // when every counted file was deleted.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{StorageUtils.getStorageDir(MyApplication.instance)});
        }
    }

    /**
     * Computes and formats the total off the main thread, then writes it to the static
     * cacheSizeText in onPostExecute, which runs on the main thread, unless the screen is closed.
     */
    public static class CacheSizeTask extends AsyncTask<File, Void, String> {
        @Override
        protected String doInBackground(File... params) {
            long size = calculateSize(params[0]);
            return formatSize(size);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (cacheSizeText != null) {
                cacheSizeText.setText(s);
            }
        }
    }
}
