/*
 * Inflates the registration layout with phone and code fields. The send button forwards the
 * trimmed phone number to the host activity, which later reads both fields through the getters.
 */
package com.sys.sysphoto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.sys.sysphoto.R;

/**
 * 注册界面
 * Hosts the phone and verification-code inputs; the hosting activity must implement
 * OnSendCodeListener, which does the actual sending.
 */

public class RegisterFragment extends Fragment implements View.OnClickListener {

    private OnSendCodeListener listener;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button sendButton;

    /**
     * 供注册页面Activity调用的获取EditText中内容的方法
     */
    public String getPhoneNum() {
        // Valid only after onCreateView; before that phoneEdit is null.
        return phoneEdit.getText().toString().trim();
    }

    /**
     * Returns the typed code with surrounding whitespace trimmed; like getPhoneNum, it needs
     * onCreateView to have run.
     */
    public String getIdentifyingCode() {
        return codeEdit.getText().toString().trim();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView =inflater.inflate(R.layout.fragment_register, container, false);
        phoneEdit = (EditText) rootView.findViewById(R.id.et_phoneNum);
        codeEdit = (EditText) rootView.findViewById(R.id.identifyingCode_et);
        sendButton = (Button) rootView.findViewById(R.id.btn_sendIdentifyingCode);
        sendButton.setOnClickListener(this);
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnSendCodeListener.
        listener = (OnSendCodeListener) context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sendIdentifyingCode:
                // Passes the button itself, a time of 60 and the action "register" so the listener
                // can drive the button for that period.
                listener.sendIdentifyingCode(
                        sendButton, 60, "register", phoneEdit.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    public interface OnSendCodeListener{
        /**
         * time is a long, and this fragment always passes 60 with the action "register".
         */
        void sendIdentifyingCode(Button button, long time, String action, String phone);
    }
}
