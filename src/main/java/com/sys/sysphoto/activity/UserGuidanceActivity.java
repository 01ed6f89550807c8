/*
 * Same screen as the user agreement, differing only in the title "使用指南" and the guidance text
 * written into tv_content.
 */
package com.sys.sysphoto.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.sys.sysphoto.R;

/**
 * Shows the text of R.string.user_guidance under a toolbar whose Up arrow closes the screen.
 */
public class UserGuidanceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the user-agreement layout; both screens rely on it containing toolbar,
        // toolbar_title and tv_content.
        setContentView(R.layout.activity_user_agreement);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView tv_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tv_title.setText("使用指南");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        TextView contentView = (TextView) findViewById(R.id.tv_content);
        contentView.setText(R.string.user_guidance);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every item is reported as handled, not only Up, and the superclass handler is never
        // called.
        return true;
    }
}
