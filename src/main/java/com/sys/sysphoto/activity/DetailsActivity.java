/*
 * Shows one saved event on a details screen, choosing the layout from the EventBean passed in the
 * intent: a no-picture layout with an avatar when the event has no image URL, otherwise one of
 * four styled layouts. onCreate fills the text views and then either decodes a cached avatar file
 * or calls loadRemoteImage. That call downloads on an OkHttp worker thread, saves the bitmap to
 * the image directory and posts a Message to DetailsHandler, which dismisses the shared progress
 * dialog and sets the image on the main thread. The menu can edit the event, return it for
 * deletion through setResult, or open a share dialog whose buttons render the visible layout to a
 * bitmap.
 */
package com.sys.sysphoto.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.R;
import com.sys.sysphoto.model.EventBean;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.util.ChineseDateConverter;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.ImageUtils;
import com.sys.sysphoto.util.StorageUtils;
import com.sys.sysphoto.util.UrlKeyUtils;
import com.sys.sysphoto.wxapi.WXEntryActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class DetailsActivity extends BaseActivity implements View.OnClickListener{
    private LinearLayout styleOneLayout;
    private LinearLayout styleTwoLayout;
    private RelativeLayout styleThreeLayout;
    private LinearLayout styleFourLayout;
    private LinearLayout noPictureLayout;
    private ImageView zoomImageView;
    private OkHttpClient httpClient=new OkHttpClient();
    /**
     * Built while the activity is being constructed on the main thread, so messages posted from
     * the network callback are handled there; it holds the activity only through a WeakReference.
     */
    private final DetailsHandler handler=new DetailsHandler(this);
    private Bitmap photoBitmap;
    private AlertDialog shareDialog;
    /**
     * Taken from the intent and -1 when absent; it is echoed back unchanged in the delete result
     * and the edit intent.
     */
    private int position;
    private EventBean eventBean;
    private ProgressDialog progressDialog;
    private ImageView avatarView;
    /**
     * Assigned only after an event picture has been downloaded and saved in this instance; the
     * edit action treats null as "no local copy to pass on".
     */
    private File pictureDir;

    private void loadRemoteImage(String url) {
        progressDialog.setMessage(getString(R.string.request_internet_data));
        progressDialog.show();

        // One Message is obtained up front and filled in by whichever callback runs, so exactly
        // one of onResponse or onFailure sends it.
        final Message message=Message.obtain();
        // Builds a GET request whose User-Agent header is replaced by one composed from the
        // AppConfig values.
        Request imageRequest=new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .header("User-Agent", AppConfig.userAgent+";okhttp/3.4.2("+AppConfig.deviceInfo+")")
                .build();
        httpClient
                .newCall(imageRequest)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Runs on an OkHttp worker thread; decodeStream yields null when the body
                        // is not a decodable image, and the handler then leaves the views
                        // unchanged.
                        InputStream inputStream=response.body().byteStream();
                        photoBitmap= BitmapFactory.decodeStream(inputStream);
                        response.body().close();
                        // The file name shows which download this was: with no image URL it is the
                        // avatar, saved as <key of its URL>.jpg (the file onCreate tries first next
                        // time); otherwise it is the event picture, saved as <key of its URL>.jpg with
                        // its directory kept for the edit action. A body that did not decode is not
                        // saved.
                        if (photoBitmap!=null) {
                            if (TextUtils.isEmpty(eventBean.imageUrl)) {
                                ImageUtil.saveBitmap(StorageUtils.getStorageDir(DetailsActivity.this),UrlKeyUtils.keyForUrl(url)+".jpg",photoBitmap, Bitmap.CompressFormat.JPEG,100);
                            }else{
                                pictureDir=StorageUtils.getStorageDir(DetailsActivity.this);
                                ImageUtil.saveBitmap(pictureDir,UrlKeyUtils.keyForUrl(eventBean.imageUrl)+".jpg",photoBitmap, Bitmap.CompressFormat.JPEG,100);
                            }
                        }
                        // Code 1 is sent even when decoding failed, so the progress dialog is
                        // always dismissed; obj then stays null.
                        message.what=1;
                        if (photoBitmap!=null){
                            message.obj=photoBitmap;
                        }
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failure becomes code -1 with the error string, which the handler
                        // shows as a toast.
                        message.what=-1;
                        message.obj=getString(R.string.error);
                        handler.sendMessage(message);
                    }
                });

    }

    /**
     * Handles the codes set by loadRemoteImage on the main thread: -1 and 0 dismiss the dialog and
     * toast msg.obj as text, and 1 dismisses it and shows the bitmap. It returns early once the
     * activity has been collected.
     */
    private class DetailsHandler extends Handler {
        private final WeakReference<DetailsActivity> activityRef;

        public DetailsHandler(DetailsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DetailsActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case -1:
                    progressDialog.dismiss();
                    Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    progressDialog.dismiss();
                    Toast.makeText(activity,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    Bitmap photo=(Bitmap) msg.obj;
                    if (photo!=null){
                        // avatarView is only assigned in the no-picture layout, so a non-null
                        // value means this download was the avatar; otherwise the picture goes
                        // into the styled layout's zoomImageView.
                        if (avatarView!=null) {
                            avatarView.setImageBitmap(photo);
                        }else{
                            zoomImageView.setImageBitmap(photo);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed(){
        // -2 differs from both RESULT_OK (-1), which is used for delete, and RESULT_CANCELED (0),
        // so the caller can tell a plain back navigation apart.
        setResult(-2);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog=new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        this.position=getIntent().getIntExtra("position",-1);
        eventBean=(EventBean)getIntent().getSerializableExtra("event_bean");
        // An empty imageUrl picks the no-picture layout whatever the style; among the picture
        // layouts an empty style is shown as styleOne.
        if (TextUtils.isEmpty(eventBean.imageUrl)){
            setContentView(R.layout.activity_details_style_no_picture);
            noPictureLayout=(LinearLayout)findViewById(R.id.ll_details_style_no_picture);
            TextView story_time=(TextView)findViewById(R.id.story_time);
            // The date is the raw year, month and day strings, each followed by its unit
            // character.
            story_time.setText(eventBean.startYear+"年"+eventBean.startMonth+"月"+eventBean.startDay+"日");
            TextView nickNameView=(TextView)findViewById(R.id.name);
            avatarView=(ImageView)findViewById(R.id.avatar);
            String name=getIntent().getStringExtra("nickName");
            // The "avatarUrl" extra is only fetched when no cached avatar file exists.
            String avatarUrl=getIntent().getStringExtra("avatarUrl");
            nickNameView.setText(name);
            // The view's size is measured first so that the cached file is decoded at a scaled
            // size instead of at full resolution.
            ImageUtils.ImageSize size=ImageUtils.getImageViewSize(avatarView);
            File image=new File(StorageUtils.getStorageDir(DetailsActivity.this),UrlKeyUtils.keyForUrl(String.valueOf(avatarUrl))+".jpg");
            // A null bitmap means the avatar's <key>.jpg file is missing or unreadable; a download
            // then starts only if an avatar URL was passed.
            Bitmap bitmap=ImageUtils.decodeSampledBitmap(image,size.width,size.height,false);
            if (bitmap!=null){
                avatarView.setImageBitmap(bitmap);
            }else{
                if (!TextUtils.isEmpty(avatarUrl)){
                    loadRemoteImage(avatarUrl);
                }

            }
        }else if (eventBean.style.equals("styleOne")||TextUtils.isEmpty(eventBean.style)){
            setContentView(R.layout.activity_details_style_one);
            styleOneLayout=(LinearLayout)findViewById(R.id.ll_details_style_one);
            TextView story_time=(TextView)findViewById(R.id.story_time);
            story_time.setText(eventBean.startYear+"年"+eventBean.startMonth+"月"+eventBean.startDay+"日");
            zoomImageView=(ImageView)findViewById(R.id.zoomImageView);
        }else if (eventBean.style.equals("styleTwo")){
            setContentView(R.layout.activity_details_style_two);
            styleTwoLayout=(LinearLayout)findViewById(R.id.ll_details_style_two);
            TextView story_time=(TextView)findViewById(R.id.story_time);
            story_time.setText(eventBean.startYear+"年"+eventBean.startMonth+"月"+eventBean.startDay+"日");
            zoomImageView=(ImageView)findViewById(R.id.zoomImageView);
        }else if (eventBean.style.equals("styleThree")){
            setContentView(R.layout.activity_details_style_three);
            styleThreeLayout=(RelativeLayout) findViewById(R.id.rl_details_style_three);
            TextView story_time=(TextView)findViewById(R.id.story_time);
            // The date text is set only when none of year, month and day is "0"; for example,
            // "2019", "0", "5" leaves the field empty.
            if (!eventBean.startYear.equals("0")&&!eventBean.startMonth.equals("0")&&!eventBean.startDay.equals("0")) {
                story_time.setText(ChineseDateConverter.formatChineseDate(eventBean.startYear+"-"+eventBean.startMonth+"-"+eventBean.startDay));
            }
            zoomImageView=(ImageView)findViewById(R.id.zoomImageView);
        } else if (eventBean.style.equals("styleFour")||eventBean.style.equals("styleFore")){
            setContentView(R.layout.activity_details_style_four);
            styleFourLayout=(LinearLayout)findViewById(R.id.ll_details_style_fore);
            TextView story_time=(TextView)findViewById(R.id.story_time);
            // This style splits the date: the year goes in story_time and "month.day" in
            // story_month_day, so month "3" and day "15" show as "3.15".
            if (!eventBean.startYear.equals("0")&&!eventBean.startMonth.equals("0")&&!eventBean.startDay.equals("0")) {
                TextView story_month_day=(TextView)findViewById(R.id.story_month_day);
                story_time.setText(eventBean.startYear);
                story_month_day.setText(eventBean.startMonth+"."+eventBean.startDay);
            }
            zoomImageView=(ImageView)findViewById(R.id.zoomImageView);
        }
        // These lookups run after whichever setContentView was chosen, so every layout must define
        // the toolbar and story view ids used below.
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView toolbar_title=(TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText("详情");
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        TextView story_title=(TextView)findViewById(R.id.story_title);
        TextView story_content=(TextView)findViewById(R.id.story_content);
        TextView story_address=(TextView)findViewById(R.id.story_address);
        TextView story_time=(TextView)findViewById(R.id.story_time);
        story_content.setText(eventBean.description);
        story_title.setText(eventBean.title);
        story_address.setText(eventBean.location);
        // The picture download starts last, after zoomImageView has been assigned, because the
        // handler writes the result into it.
        if (!TextUtils.isEmpty(eventBean.imageUrl)) {
            loadRemoteImage(eventBean.imageUrl);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.xiangqing_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.edit:
                Intent intent=new Intent(DetailsActivity.this,EditPictureActivity.class);
                // Without a downloaded copy, the editor is started without the "yi_picture_path"
                // extra.
                if (pictureDir!=null) {
                    File pictureFile=new File(pictureDir+File.separator+UrlKeyUtils.keyForUrl(eventBean.imageUrl)+".jpg");
                    intent.putExtra("yi_picture_path",pictureFile.getAbsolutePath());
                }
                intent.putExtra("ARGS_INTENT",3);
                intent.putExtra("eventPosition", position);
                intent.putExtra("ARG_EVENT",eventBean);
                startActivity(intent);
                break;
            case R.id.delete:
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setMessage("确定要删除数据吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is deleted here; the position and bean are returned with
                        // RESULT_OK so that the receiver of the result can remove the entry.
                        Intent intent=new Intent();
                        intent.putExtra("position",position);
                        intent.putExtra("eventBean",eventBean);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
                break;
            case R.id.fengxiang:
                // The dialog is kept in a field so that onClick can dismiss it once sharing has
                // started.
                View shareView=getLayoutInflater().inflate(R.layout.save_success,null);
                shareView.findViewById(R.id.circle_of_friends).setOnClickListener(this);
                shareView.findViewById(R.id.wexin_friends).setOnClickListener(this);
                AlertDialog.Builder shareBuilder=new AlertDialog.Builder(this);
                shareBuilder.setView(shareView);
                shareDialog=shareBuilder.create();
                shareDialog.show();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }


        return true;
    }

    @Override
    public void onClick(View v) {
        Bitmap bitmap=null;
        File path = getExternalFilesDir (Environment.DIRECTORY_PICTURES);
        if (TextUtils.isEmpty(eventBean.imageUrl)){
            bitmap= ImageUtil.getViewBitmap(noPictureLayout);
        }else if (eventBean.style.equals("styleOne")||TextUtils.isEmpty(eventBean.style)){
            bitmap= ImageUtil.getViewBitmap(styleOneLayout);
        }else if(eventBean.style.equals("styleTwo")){
            bitmap=ImageUtil.getViewBitmap(styleTwoLayout);
        }else if(eventBean.style.equals("styleThree")){
            bitmap=ImageUtil.getViewBitmap(styleThreeLayout);
        }else if(eventBean.style.equals("styleFour")||eventBean.style.equals("styleFore")){
            bitmap=ImageUtil.getViewBitmap(styleFourLayout);
        }
        Bitmap thumbnail=null;
        // The thumbnail is decoded only if the save succeeded; otherwise shareImageToWeChat receives a
        // null thumbnail.
        if (ImageUtil.saveBitmap(path,"zoom_small_picture_detail.jpg",bitmap,Bitmap.CompressFormat.JPEG,100)) {
            File file=new File(path+File.separator+"zoom_small_picture_detail.jpg");
             thumbnail= ImageUtils.decodeSampledBitmap(file,100,100,false);
        }

        switch (v.getId()){
            case R.id.circle_of_friends:
                WXEntryActivity wxEntryActivity = new WXEntryActivity();
                // scene 1: share to moments
                boolean hasInstalled= wxEntryActivity.shareImageToWeChat(bitmap,thumbnail,1,progressDialog);
                // The share dialog is dismissed and the screen closed only when shareImageToWeChat returns
                // true; on false both stay open.
                if (hasInstalled){
                    shareDialog.dismiss();
                    finish();
                }
                break;
            case R.id.wexin_friends:
                wxEntryActivity=new WXEntryActivity();
                // scene 0: share to a chat
                hasInstalled= wxEntryActivity.shareImageToWeChat(bitmap,thumbnail,0,progressDialog);
                if (hasInstalled){
                    shareDialog.dismiss();
                    finish();
                }
                break;
        }
    }
}
