/*
 * Holds the phone and password fields of the login form, which the host reads through the getters
 * and can prefill with a phone number. The fields are bound in onCreateView, so each accessor
 * works only once the view exists.
 */
package com.sys.sysphoto.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sys.sysphoto.R;

/**
 * 登录界面
 */
public class LoginFragment extends Fragment {

    private EditText phoneEdit;
    private EditText passwordEdit;

    public String getPhoneNumber() {
        return phoneEdit.getText().toString().trim();
    }

    /**
     * Trimming also removes spaces typed at either end of the password.
     */
    public String getPassword() {
        return passwordEdit.getText().toString().trim();
    }

    public void setPhoneNumber(String phoneNumber) {
        phoneEdit.setText(phoneNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        phoneEdit = (EditText) rootView.findViewById(R.id.et_phoneNum);
        passwordEdit = (EditText) rootView.findViewById(R.id.et_password);
        return rootView;
    }
}
