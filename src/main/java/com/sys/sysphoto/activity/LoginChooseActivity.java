/*
 * Lets the user choose between phone-number registration and a quick login through
 * WXEntryActivity.startWeChatLogin. It also shows an agreement line whose final four characters
 * open UserAgreementActivity. onCreate wires both buttons, prepares the progress dialog handed to
 * the quick-login call, and styles the agreement text through setUpAgreementText.
 */
package com.sys.sysphoto.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.wxapi.WXEntryActivity;

/**
 * Description：登陆方式选择界面。
 */
public class LoginChooseActivity extends BaseActivity implements View.OnClickListener {
    private ProgressDialog progressDialog;
    private TextView agreementView;

    private void setUpAgreementText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("注册表明您同意用户协议");
        //ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent));
        // The text has 11 characters, and indices 7 to 11 cover the last four, 用户协议, so both the
        // colour span and the click span mark exactly that phrase; changing the text means
        // changing both index pairs.
        builder.setSpan(foregroundColorSpan, 7, 11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(LoginChooseActivity.this, UserAgreementActivity.class));
            }
        };
        builder.setSpan(clickableSpan, 7, 11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        agreementView.setText(builder);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_registerLogin: //手机号注册登陆
                startActivity(new Intent(this, RegisterAndLoginActivity.class));
                // The phone path finishes this screen, so backing out of registration does not
                // return here; the quick-login path keeps it open.
                finish();
                break;
            case R.id.weiXin_fastLogin:
                // The progress dialog and the true flag are passed through unchanged to
                // startWeChatLogin.
                WXEntryActivity.startWeChatLogin(this, MyApplication.wxApi, progressDialog, true);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_choose);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        findViewById(R.id.weiXin_fastLogin).setOnClickListener(this);
        findViewById(R.id.phone_registerLogin).setOnClickListener(this);
        agreementView = (TextView) findViewById(R.id.userAgreement_tv);
        // A transparent highlight keeps the agreement link from being shaded when tapped.
        agreementView.setHighlightColor(ContextCompat.getColor(this, android.R.color.transparent));
        setUpAgreementText();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
