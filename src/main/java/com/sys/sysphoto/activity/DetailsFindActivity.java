/*
 * Shows the web page named by the "url" extra in a WebView and lets the user share it. onCreate
 * starts a thread that fetches the same URL with Jsoup and copies the sys-share-title,
 * sys-share-description and sys-share-img meta values into fields. The share menu opens a dialog
 * whose buttons set shareType and run ShareTask, which builds a thumbnail off the main thread and
 * then passes URL, title, description and thumbnail to shareWebpageToWeChat on the main thread. If sharing
 * runs before the page has been parsed, those fields are still null and the defaults apply.
 */
package com.sys.sysphoto.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sys.sysphoto.R;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.wxapi.WXEntryActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DetailsFindActivity extends BaseActivity implements View.OnClickListener{
    private String url;
    private AlertDialog shareDialog;
    /**
     * The scene code (1 or 0), set by onClick just before ShareTask starts; the task reads it in
     * share().
     */
    private int shareType;
    private ProgressDialog progressDialog;
    private String shareImageUrl;
    private String shareTitle;
    private String shareDescription;

    /**
     * doInBackground compresses, with compressBitmap and argument 32, either the launcher logo
     * (when no share image is known) or the downloaded share image.
     */
    class ShareTask extends AsyncTask<Void, Void, byte[]> {

        @Override
        protected byte[] doInBackground(Void... params) {
            byte[] thumbnail;
            if (TextUtils.isEmpty(shareImageUrl)){
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo_launcher);
                thumbnail= ImageUtil.compressBitmap(bitmap,32);
            }else {
                Bitmap bitmap=decodeRemoteBitmap(shareImageUrl);
                thumbnail=ImageUtil.compressBitmap(bitmap,32);
            }
            return thumbnail;
        }

        @Override
        protected void onPostExecute(byte[] aByte) {
            share(aByte);
        }

        protected void share(byte[] aByte) {
            WXEntryActivity wxEntryActivity=new WXEntryActivity();
            // An empty or missing title or description falls back to the same fixed app string.
            String title=TextUtils.isEmpty(shareTitle)?"岁月树":shareTitle;
            String description=TextUtils.isEmpty(shareDescription)?"岁月树":shareDescription;
            boolean hasInstalled=wxEntryActivity.shareWebpageToWeChat(url,title,description,aByte,shareType,progressDialog);
            // The result becomes RESULT_OK only when shareWebpageToWeChat returns true; the activity
            // itself stays open.
            if (hasInstalled){
                setResult(RESULT_OK);
            }
        }

    }

    /**
     * Called from ShareTask's worker thread, because the blocking connection cannot run on the
     * main thread; any exception falls back to the launcher logo.
     */
    private Bitmap decodeRemoteBitmap(String imageUrl) {
        Bitmap bitmap;
        try {
            URL webUrl = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) webUrl.openConnection();
            InputStream is = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            connection.disconnect();
        } catch (Exception e) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo_launcher);
        }

        return  bitmap;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_find);
        progressDialog=new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView toolbar_title=(TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText("详情");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        url=getIntent().getStringExtra("url");

        // Reads the share title, description and image from the page's meta tags
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // This is a second request for the same URL, separate from the one the WebView
                    // makes to load the page.
                    Document document = Jsoup.connect(url).get();
                    Element head = document.head();
                    Elements select = head.select("meta");

                    for (Element element : select) {

                        String contentValue = element.attr("content");

                        // Names are matched case-insensitively, and a later matching meta tag
                        // overwrites an earlier one.
                        if ("sys-share-title".equalsIgnoreCase(element.attr("name"))){
                            shareTitle=contentValue;
                        }

                        if ("sys-share-description".equalsIgnoreCase(element.attr("name"))){
                            shareDescription=contentValue;
                        }

                        if ("sys-share-img".equalsIgnoreCase(element.attr("name"))){
                            if (!(contentValue.contains("http://")) && !(contentValue.contains("https://"))){
                                contentValue = "http://"+contentValue;
                            }
                            shareImageUrl=contentValue;
                        }
                    }

                } catch (IOException e) {
                    // On failure the share fields stay null, so ShareTask uses the logo and the
                    // default texts.
                    e.printStackTrace();
                }
            }
        });

        thread.start();




        WebView webView=(WebView) findViewById(R.id.webview_details);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning the default result lets the WebView load followed links itself rather
                // than handing them to another app.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });



        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_picture_toolbar, menu);
        // The edit menu is reused, and its finish item is retitled as the share action.
        MenuItem item=menu.findItem(R.id.edit_finish);
        item.setTitle("分享");
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // RESULT_CANCELED is set before default back handling, so leaving this way never
            // reports a share.
            setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id){
            case R.id.edit_finish:
                View saveSuccessView=getLayoutInflater().inflate(R.layout.save_success,null);
                TextView textView=(TextView)saveSuccessView.findViewById(R.id.title);
                textView.setText("现在你可以");
                saveSuccessView.findViewById(R.id.circle_of_friends).setOnClickListener(this);
                saveSuccessView.findViewById(R.id.wexin_friends).setOnClickListener(this);
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setView(saveSuccessView);
                shareDialog=builder.create();
                shareDialog.show();
                break;
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                onBackPressed();
                break;

        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.circle_of_friends:
                // scene 1: share to moments
                shareType=1;
                // shareType is assigned before execute because share() reads it after the
                // background work has finished.
                new ShareTask().execute();
                shareDialog.dismiss();
                break;
            case R.id.wexin_friends:
                // scene 0: share to a chat
                shareType=0;
                new ShareTask().execute();
                shareDialog.dismiss();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress dialog is handed to shareWebpageToWeChat; it is dismissed here when the user
        // returns to this screen.
        if (progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
