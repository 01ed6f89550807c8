/*
 * A screen for resetting a password: it shows a phone-number field, a verification-code field and
 * a send button. Pressing the button passes the button, a time of 60, the action "resetPassword"
 * and the trimmed phone number to the host activity through ForgetPasswordListener. The getters
 * let the host read both fields later.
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
 * 忘记密码界面
 */
public class ForgetPasswordFragment extends Fragment implements View.OnClickListener {

    private ForgetPasswordListener listener;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button sendButton;

    /**
     * Works only after onCreateView has set phoneEdit, since the field is null until then. Leading
     * and trailing whitespace is trimmed.
     */
    public String getPhoneNum() {
        return phoneEdit.getText().toString().trim();
    }

    public String getIdentifyingCode() {
        return codeEdit.getText().toString().trim();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forget_password, container, false);
        phoneEdit = (EditText) rootView.findViewById(R.id.et_phoneNum);
        codeEdit = (EditText) rootView.findViewById(R.id.identifyingCode_et);
        sendButton = (Button) rootView.findViewById(R.id.btn_sendIdentifyingCode);
        sendButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ForgetPasswordListener, or this cast throws
        // ClassCastException on attach.
        listener = (ForgetPasswordListener) context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sendIdentifyingCode:
                listener.sendForgetPasswordCode(
                        sendButton, 60, "resetPassword", phoneEdit.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    /**
     * The host implements this to send the code; the button is passed so the host can act on it
     * while the code is being sent.
     */
    public interface ForgetPasswordListener {
        void sendForgetPasswordCode(Button button, long time, String action, String phone);
    }
}
