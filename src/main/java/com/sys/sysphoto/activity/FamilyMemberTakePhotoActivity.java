/*
 * Shows a screen for the family members passed in the launching intent under "ArgFamilyMember",
 * with up to three of their names in the toolbar title and two actions. onCreate sets up the
 * toolbar, then initViews reads the list, builds the title and wires both action rows to
 * onClick. Both actions forward the same list under the same key, so the list must be read before
 * any click is handled.
 */
package com.sys.sysphoto.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sys.sysphoto.R;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

public class FamilyMemberTakePhotoActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private List<FamilyMember> familyMembers;

    /**
     * Puts 和 before the last name and 、 between earlier ones; above three it shows only the first
     * three plus 等, e.g. count 4 with A, B, C, D gives "A、B、C等". Every branch reads index 0, so at
     * least one member is expected.
     */
    private void updateTitle(int count) {
        switch (count) {
            case 1:
                titleView.setText(familyMembers.get(0).name);
                break;
            case 2:
                titleView.setText(familyMembers.get(0).name + "和" + familyMembers.get(1).name);
                break;
            case 3:
                titleView.setText(familyMembers.get(0).name + "、" + familyMembers.get(1).name + "和" + familyMembers.get(2).name);
                break;
            default:
                titleView.setText(familyMembers.get(0).name + "、" + familyMembers.get(1).name + "、" + familyMembers.get(2).name + "等");
                break;
        }
    }

    private void initViews() {
        // Fills the field that onClick later forwards, so this runs before the click listeners
        // below are set.
        familyMembers = getIntent().getParcelableArrayListExtra("ArgFamilyMember");
        int size = familyMembers.size();
        updateTitle(size);
        findViewById(R.id.take_photo_ll).setOnClickListener(this);
        findViewById(R.id.write_story_ll).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A one-element array lets the anonymous permission callback assign the intent, which a
        // plain local could not since it must be effectively final.
        final Intent[] intents = new Intent[1];
        switch (v.getId()) {
            case R.id.take_photo_ll: //拍照
                // The camera screen starts only from onGranted, once camera and storage access are
                // both granted; denial does nothing.
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        intents[0] = new Intent(FamilyMemberTakePhotoActivity.this, CustomCameraActivity.class);
                        intents[0].putParcelableArrayListExtra("ArgFamilyMember", (ArrayList<FamilyMember>) familyMembers);
                        startActivity(intents[0]);
                    }
                    @Override
                    public void onDenied(List<String> deniedPermissions) {
                    }
                });
                break;
            case R.id.write_story_ll: //写故事
                intents[0] = new Intent(this, EditPictureActivity.class);
                // Passes the fixed value 2 under ARGS_INTENT along with the member list.
                intents[0].putExtra("ARGS_INTENT", 2);
                intents[0].putParcelableArrayListExtra("ArgFamilyMember", (ArrayList<FamilyMember>) familyMembers);
                startActivity(intents[0]);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo_for_family_member);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Clears the default title so only the custom toolbar_title view, filled by updateTitle,
        // shows text.
        toolbar.setTitle("");
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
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
                // The home button acts like the back key; every item is reported as handled by
                // returning true.
                onBackPressed();
                break;
        }
        return true;
    }
}
