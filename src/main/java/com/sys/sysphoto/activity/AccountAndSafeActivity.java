/*
 * Account and security screen: three rows lead to changing the password, binding a phone number,
 * or binding WeChat through WXEntryActivity. onCreate calls initViews, which finds the two
 * switches and wires the row listeners. onResume sets both switches from the shared preferences
 * file each time the screen comes back, and onClick reads those switches to refuse a binding that
 * is already active.
 */
package com.sys.sysphoto.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.util.AppConfig;
import com.sys.sysphoto.wxapi.WXEntryActivity;

/**
 * 账号与安全
 */
public class AccountAndSafeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in initViews and handed to the WeChat login start.
     */
    private ProgressDialog progressDialog;
    private SwitchCompat phoneSwitch;
    private SwitchCompat weixinSwitch;
    /**
     * Holds the login-type flag last read in onResume.
     */
    private boolean weixinLogin;

    /**
     * Needs the layout from setContentView, since it looks up views in it; onCreate calls it
     * straight after.
     */
    private void initViews() {
        progressDialog = new ProgressDialog(this);
        phoneSwitch = (SwitchCompat) findViewById(R.id.sw_phone_bind);
        weixinSwitch = (SwitchCompat) findViewById(R.id.sw_wei_xin_bind);
        findViewById(R.id.change_password).setOnClickListener(this);
        findViewById(R.id.phone_bind).setOnClickListener(this);
        findViewById(R.id.weiXin_bind).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password://修改登录密码
                Intent i1 = new Intent(this, AccountBindActivity.class);
                // One AccountBindActivity serves several flows; the "tag" extra selects password
                // reset here and binding below.
                i1.putExtra("tag", "resetPassword");
                startActivity(i1);
                break;
            case R.id.phone_bind://手机号绑定
                // A checked switch means this binding already exists, so only a toast is shown.
                if (phoneSwitch.isChecked()) {
                    Toast.makeText(AccountAndSafeActivity.this, "您已是手机号登录！", Toast.LENGTH_LONG).show();
                } else {
                    Intent i2 = new Intent(this, AccountBindActivity.class);
                    i2.putExtra("tag", "bind");
                    startActivity(i2);
                }
                break;
            case R.id.weiXin_bind://微信号绑定
                if (weixinSwitch.isChecked()) {
                    Toast.makeText(AccountAndSafeActivity.this, "您已是微信号登录！", Toast.LENGTH_LONG).show();
                } else {
                    // Otherwise the login flow starts with MyApplication.wxApi and this screen's
                    // progress dialog.
                    WXEntryActivity.startWeChatLogin(AccountAndSafeActivity.this, MyApplication.wxApi, progressDialog, false);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_bind);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        textView.setText("账号与安全");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both are set by initViews, which onCreate always runs before onResume.
        if (phoneSwitch != null && weixinSwitch != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("com.sys.sysphoto.preference_file", MODE_PRIVATE);
            weixinLogin = sharedPreferences.getBoolean(AppConfig.isWeChatLogin, false);
            // For a WeChat login the phone switch is on only when the stored "mobile" int is
            // non-zero; a missing value reads as 0 and leaves it off.
            if (weixinLogin) {//当前是微信号登录
                weixinSwitch.setChecked(true);
                if (sharedPreferences.getInt("mobile", 0) != 0) {//已绑定手机号
                    phoneSwitch.setChecked(true);
                } else {
                    phoneSwitch.setChecked(false);
                }
            } else {
                // Any other login counts as phone login, so the phone switch is always on and the
                // WeChat switch follows "bind_weChat", which is false when absent.
                phoneSwitch.setChecked(true);
                boolean bind = sharedPreferences.getBoolean("bind_weChat", false);
                if (bind) {
                    weixinSwitch.setChecked(true);
                } else {
                    weixinSwitch.setChecked(false);
                }
            }
        }
    }
}
