/*
 * Supplies the second guide page as a static layout with no listeners or state.
 */
package com.sys.sysphoto.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sys.sysphoto.R;

/**
 * Second guide page; it only inflates a static layout.
 */
public class GuideTwoFragment extends android.support.v4.app.Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_guide_two, container, false);
    }
}
