/*
 * Shows the last guide layout, whose enter button opens LoginChooseActivity and ends the guide.
 */
package com.sys.sysphoto.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sys.sysphoto.R;
import com.sys.sysphoto.activity.LoginChooseActivity;

/**
 * Last guide page; its button leaves the guide for the login chooser.
 */
public class GuideThreeFragment extends android.support.v4.app.Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_guide_three, container, false);
        rootView.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LoginChooseActivity.class));
                // Finishing the host activity takes the guide off the back stack, so pressing back
                // from the login chooser does not return to it.
                getActivity().finish();
            }
        });
        return rootView;
    }
}
