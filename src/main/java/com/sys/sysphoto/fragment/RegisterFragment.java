package com.sys.sysphoto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.sys.sysphoto.R;

/**
 * 注册界面
 */

public class RegisterFragment extends android.support.v4.b.l implements View.OnClickListener {
    private EditText phoneEdit, codeEdit;
    private Button sendCodeButton;
    private OnSendCodeListener listener;

    /**
     * 供注册页面Activity调用的获取EditText中内容的方法
     */
    public String getPhoneNumber() {
        // Returns the trimmed text; the caller handles an empty value.
        return phoneEdit.getText().toString().trim();
    }

    public String getIdentifyingCode() {
        return codeEdit.getText().toString().trim();
    }


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        phoneEdit = (EditText) rootView.findViewById(R.id.et_phoneNum);
        codeEdit = (EditText) rootView.findViewById(R.id.identifyingCode_et);
        sendCodeButton = (Button) rootView.findViewById(R.id.btn_sendIdentifyingCode);
        sendCodeButton.setOnClickListener(this);
        return rootView;
    }


    @Override
    public void a(Context activity) {
        super.a(activity);
        // The host activity must implement OnSendCodeListener or this cast throws.
        listener = (OnSendCodeListener) activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sendIdentifyingCode:
                // Passes 60 as the countdown value and the "resetPassword" action, though this
                // screen is labelled as register.
                listener.onSendCode(sendCodeButton, 60, "resetPassword", phoneEdit.getText().toString().trim());
                break;
        }
    }

    public interface OnSendCodeListener {
        void onSendCode(Button sendCodeBtn, long countDownInterval, String action, String phoneNumber);
    }
}
