/*
 * Tests the family member screens against TestServer. seed creates persons over the API, and
 * members turns the server's list into the FamilyMember objects that addScreen and editScreen pass
 * as extras. Input goes through dialogs: type fills a row's text dialog, spin turns a WheelView,
 * and button presses a button on the latest AlertDialog. Avatar flows are played by answering the
 * pick and crop requests with receiveResult. Outcomes are checked on screen and by reading persons
 * and events back from the server, where index 0 is the signed-in user's own person and seeded
 * members follow.
 */
package com.sys.sysphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sys.sysphoto.R;
import com.sys.sysphoto.TestServer;
import com.sys.sysphoto.customView.WheelView;
import com.sys.sysphoto.model.FamilyMember;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** All family members, adding a member, editing and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class FamilyMemberTest {
    private TestServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
        // Camera and storage permissions are granted up front for the avatar steps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The mine tab's "more" opens all members; "more" there adds one and reloads; a pick opens its timeline. */
    @Test
    public void allMembersAddsOneAndPickOpensItsTimeline() throws Exception {
        String[] user = server.signedIn("13800000141");
        // With one seeded parent the main screen's strip has three cells: own person, the parent,
        // and the more cell at index 2.
        seed(user[1], "爸爸", "王", "大明", "parent");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.family_member_recycler_view);
        TestServer.until(() -> strip.getChildCount() == 3);
        strip.getChildAt(2).findViewById(R.id.family_member_more).performClick();
        ShadowActivity.IntentForResult toAll = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FamilyMemberAllActivity.class.getName(), toAll.intent.getComponent().getClassName());

        FamilyMemberAllActivity all = Robolectric.buildActivity(FamilyMemberAllActivity.class, toAll.intent).setup().get();
        RecyclerView grid = (RecyclerView) all.findViewById(R.id.family_member_all_recyclerView);
        // The all-members grid also ends with an add cell, here at index 2 after the two persons.
        TestServer.until(() -> grid.getChildCount() == 3);
        assertEquals("爸爸", text(grid.getChildAt(1), R.id.people_nickname));
        grid.getChildAt(2).performClick();
        ShadowActivity.IntentForResult toAdd = shadowOf(all).getNextStartedActivityForResult();
        // The add screen is started for result with request code 1 and gets both existing members
        // in the FAMILY_MEMBER extra.
        assertEquals(1, toAdd.requestCode);
        assertEquals(2, toAdd.intent.getParcelableArrayListExtra("FAMILY_MEMBER").size());

        AddFamilyMemberActivity add = Robolectric.buildActivity(AddFamilyMemberActivity.class, toAdd.intent).setup().get();
        add.findViewById(R.id.relationship).performClick();
        spin((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.my_wheel_left), 1);
        button(DialogInterface.BUTTON_POSITIVE);
        // The first avatar option is chosen and then answered with a cancelled result, so the
        // member is added without a picture.
        add.findViewById(R.id.setting_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        add.onActivityResult(1, Activity.RESULT_CANCELED, null);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.family_member_complete));
        TestServer.until(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Renaming own person on the server before the result arrives shows the grid really
        // reloads: its first cell then shows the new nickname.
        server.call("PUT", "persons/" + user[0], user[1], "{\"nickname\":\"我\"}");
        shadowOf(all).receiveResult(toAdd.intent, Activity.RESULT_OK, null);
        TestServer.until(() -> grid.getChildCount() == 4);
        assertEquals("我", text(grid.getChildAt(0), R.id.people_nickname));
        // The new member, related through the seeded parent, gets a default nickname containing
        // that parent's given name.
        assertEquals("大明的父亲", text(grid.getChildAt(2), R.id.people_nickname));
        grid.getChildAt(3).performClick();
        Intent again = shadowOf(all).getNextStartedActivityForResult().intent;
        // A second add result with the error page switched on must show the error and leave the
        // grid at four cells.
        TestServer.replyWithErrorPage();
        shadowOf(all).receiveResult(again, Activity.RESULT_OK, null);
        TestServer.showsTheError();
        TestServer.get();
        assertEquals(4, grid.getChildCount());

        // Tapping a person finishes the grid with RESULT_OK and a result intent; handed to
        // MainActivity, it opens the timeline fragment with that member and position 1 as
        // arguments.
        grid.getChildAt(1).performClick();
        assertTrue(all.isFinishing());
        Intent picked = shadowOf(all).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(all).getResultCode());
        shadowOf(main).receiveResult(toAll.intent, Activity.RESULT_OK, picked);
        TestServer.until(() -> main.getSupportFragmentManager().findFragmentByTag("FamilyTimeLineFragmentTag") != null);
        Fragment timeline = main.getSupportFragmentManager().findFragmentByTag("FamilyTimeLineFragmentTag");
        FamilyMember member = timeline.getArguments().getParcelable("FAMILY_MEMBER");
        assertEquals("爸爸", member.nickname);
        assertEquals(1, timeline.getArguments().getInt("FAMILY_MEMBER_POSITION"));
    }

    /** Relation wheel, names, birthday, sex and a gallery avatar; the server holds them all. */
    @Test
    public void addingAMemberSavesAllFieldsAndTheAvatar() throws Exception {
        String[] user = server.signedIn("13800000151");
        // The seeded child is index 1 of members, so the left wheel at 1 picks it as origin and
        // the right wheel at 3 picks the relation the server stores as child.
        seed(user[1], "红红", "王", "小红", "child");
        AddFamilyMemberActivity add = addScreen(members(user[1]));

        add.findViewById(R.id.relationship).performClick();
        Dialog wheels = ShadowDialog.getLatestDialog();
        spin((WheelView) wheels.findViewById(R.id.my_wheel_left), 1);
        spin((WheelView) wheels.findViewById(R.id.my_wheel_right), 3);
        button(DialogInterface.BUTTON_POSITIVE);
        // The chosen relation shows in both the relationship and the nickname rows.
        assertEquals("小红的女儿", text(add, R.id.relationship_tv));
        assertEquals("小红的女儿", text(add, R.id.nickName_tv));

        // Leading and trailing spaces are typed on purpose; the server later holds the trimmed
        // nickname.
        type(add, R.id.setting_nickName, "  囡囡 ");
        type(add, R.id.setting_xing, "李");
        type(add, R.id.setting_ming, "小小");
        add.findViewById(R.id.setting_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: 2 means March, so the row shows 9 March 2016 and the
        // server stores birthMonth 3.
        picker.updateDate(2016, 2, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.until(() -> "2016年3月9日".equals(text(add, R.id.birthday_tv)));
        // Sex option 1 ends up as female on the server.
        add.findViewById(R.id.setting_sex).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        button(DialogInterface.BUTTON_POSITIVE);

        // An image row is inserted into the MediaStore, its DATA path is read back, and a 400x300
        // JPEG is written there so the picked URI points at a real file.
        ContentValues image = new ContentValues();
        image.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_0001.jpg");
        Uri picked = add.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        Cursor row = add.getContentResolver().query(picked, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        row.moveToFirst();
        File picture = new File(row.getString(0));
        picture.getParentFile().mkdirs();
        jpeg(picture);
        add.findViewById(R.id.setting_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Gallery option 1 starts an ACTION_PICK; its result must lead to a crop request for the
        // same URI, answered with a 300x300 bitmap in the data extra.
        ShadowActivity.IntentForResult gallery = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        shadowOf(add).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        TestServer.until(() -> true);

        add.onOptionsItemSelected(new RoboMenuItem(R.id.family_member_complete));
        TestServer.until(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JSONArray persons = server.call("GET", "persons", user[1], null).getJSONArray("data");
        // The new person is third on the server, after own person and the seeded child, and points
        // at the child through originPersonId.
        JSONObject added = persons.getJSONObject(2);
        assertEquals(persons.getJSONObject(1).getString("id"), added.getString("originPersonId"));
        assertEquals("child", added.getString("relation"));
        assertEquals("囡囡", added.getString("nickname"));
        assertEquals("李", added.getString("surname"));
        assertEquals("小小", added.getString("name"));
        assertEquals(2016, added.getInt("birthYear"));
        assertEquals(3, added.getInt("birthMonth"));
        assertEquals(9, added.getInt("birthDay"));
        assertEquals("female", added.getString("sex"));
        assertTrue(added.getString("avatarUrl").startsWith(server.url + "/files/"));
        // The uploaded avatar is 300 pixels wide, so the cropped bitmap was sent rather than the
        // 400-wide source file.
        assertEquals(300, ImageIO.read(new URL(added.getString("avatarUrl"))).getWidth());
    }

    /** Edits and a new avatar saved to the server; deleting a member removes it and its events. */
    @Test
    public void editingSavesAndDeletingRemovesTheMemberAndItsEvents() throws Exception {
        String[] user = server.signedIn("13800000161");
        String id = seed(user[1], "奶奶", "张", "秀英", "parent");
        // One event belongs to the seeded person, so the delete at the end can show the person's
        // events go with it.
        server.call("POST", "events", user[1], "personId=" + id + "&title=t&startYear=2020&startMonth=1&startDay=1");
        ArrayList<FamilyMember> members = members(user[1]);
        ActivityEditFamilyMemberInfo edit = editScreen(members.get(1));
        assertEquals("奶奶", text(edit, R.id.toolbar_title));
        assertEquals("秀英", text(edit, R.id.ming_tv));
        // A member built with a null sex shows an empty sex row.
        assertEquals("", text(editScreen(new FamilyMember(id, "奶奶", "", 0, 0, "", "", 0, 0, 0, null)), R.id.sex_tv));

        type(edit, R.id.setting_nickName, "外婆");
        // The toolbar title follows the nickname as soon as it is typed.
        assertEquals("外婆", text(edit, R.id.toolbar_title));
        edit.findViewById(R.id.setting_sex).performClick();
        // Confirming the sex dialog without choosing keeps its preselected option, which the
        // server later stores as male.
        button(DialogInterface.BUTTON_POSITIVE);
        // Here the picked image is a file URI in the cache folder instead of a MediaStore row; the
        // crop request must carry that same URI.
        File picture = jpeg(new File(edit.getCacheDir(), "IMG_0002.jpg"));
        edit.findViewById(R.id.setting_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(picture), crop.intent.getData());
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        // Waits until the latest dialog is no longer showing before saving.
        TestServer.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.save_person_info));
        TestServer.until(edit::isFinishing);
        // Saving finishes with RESULT_CANCELED, yet the result intent still carries the edited
        // member under FamilyMemberBean.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        FamilyMember returned = shadowOf(edit).getResultIntent().getParcelableExtra("FamilyMemberBean");
        assertEquals("外婆", returned.nickname);
        JSONObject held = server.call("GET", "persons", user[1], null).getJSONArray("data").getJSONObject(1);
        assertEquals("外婆", held.getString("nickname"));
        assertEquals("male", held.getString("sex"));
        assertEquals("秀英", held.getString("name"));
        assertEquals(returned.avatarUrl, held.getString("avatarUrl"));
        assertTrue(returned.avatarUrl.startsWith(server.url + "/files/"));

        // A fresh edit screen from the original list entry can still delete; after confirming,
        // only own person and no events remain.
        ActivityEditFamilyMemberInfo doomed = editScreen(members.get(1));
        doomed.findViewById(R.id.delete_person).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        TestServer.until(doomed::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(doomed).getResultCode());
        assertEquals(1, server.call("GET", "persons", user[1], null).getJSONArray("data").length());
        assertEquals(0, server.call("GET", "events/all", user[1], null).getJSONArray("data").length());
    }

    /** Refusals: no relation, nothing changed, one's own person not deletable, and saves the server refuses. */
    @Test
    public void refusalsSaySoAndKeepTheScreen() throws Exception {
        String[] user = server.signedIn("13800000171");
        ArrayList<FamilyMember> members = members(user[1]);
        AddFamilyMemberActivity add = addScreen(members);
        // Completing with no relation chosen is refused locally.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.family_member_complete));
        assertEquals("请完善您的关系信息！", ShadowToast.getTextOfLatestToast());
        // Saving own person with nothing changed is refused locally too.
        ActivityEditFamilyMemberInfo edit = editScreen(members.get(0));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.save_person_info));
        assertEquals("你没有修改任何信息！", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.delete_person).performClick();
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deleting own person shows a message dialog with its confirm button hidden, and the
        // server also refuses the DELETE.
        assertEquals("当前人物不可删除!", ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, refusal.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertFalse(server.call("DELETE", "persons/" + user[0], user[1], null).getBoolean("success"));

        // An invalid token makes the server refuse both the add and the edit. Both screens stay
        // open, the latest dialog is closed, and the server still holds one person with an empty
        // nickname.
        TestServer.prefs().edit().putString("accessToken", "expired").commit();
        AddFamilyMemberActivity refused = addScreen(members);
        refused.findViewById(R.id.relationship).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        refused.onOptionsItemSelected(new RoboMenuItem(R.id.family_member_complete));
        TestServer.until(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Clearing toasts keeps the next wait from matching the add screen's identical toast.
        ShadowToast.reset();
        ActivityEditFamilyMemberInfo unsaved = editScreen(members.get(0));
        type(unsaved, R.id.setting_nickName, "我");
        unsaved.onOptionsItemSelected(new RoboMenuItem(R.id.save_person_info));
        TestServer.until(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(unsaved.isFinishing());
        JSONArray persons = server.call("GET", "persons", user[1], null).getJSONArray("data");
        assertEquals(1, persons.length());
        assertEquals("", persons.getJSONObject(0).getString("nickname"));
    }

    /** Replies that are not JSON end adding, saving, an avatar upload and deleting with the error toast. */
    @Test
    public void errorPagesEndEachRequestWithTheErrorToast() throws Exception {
        String[] user = server.signedIn("13800000181");
        seed(user[1], "姥姥", "李", "芳", "parent");
        ArrayList<FamilyMember> members = members(user[1]);
        AddFamilyMemberActivity add = addScreen(members);
        // Both screens are made ready to save before the error page is switched on.
        add.findViewById(R.id.relationship).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        ActivityEditFamilyMemberInfo edit = editScreen(members.get(1));
        type(edit, R.id.setting_nickName, "外婆");
        TestServer.replyWithErrorPage();
        add.onOptionsItemSelected(new RoboMenuItem(R.id.family_member_complete));
        TestServer.showsTheError();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.save_person_info));
        TestServer.showsTheError();
        // The avatar flow runs up to the crop result; the upload that follows must also end in the
        // error.
        File picture = jpeg(new File(edit.getCacheDir(), "IMG_0003.jpg"));
        edit.findViewById(R.id.setting_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        TestServer.showsTheError();
        edit.findViewById(R.id.delete_person).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        TestServer.showsTheError();
        assertFalse(add.isFinishing());
        assertFalse(edit.isFinishing());
        // Nothing was added or deleted: the server still holds own person and the seeded one.
        assertEquals(2, server.call("GET", "persons", user[1], null).getJSONArray("data").length());
    }


    /**
     * Posts the person as JSON and returns the id from the reply's data.
     */
    private String seed(String token, String nickname, String surname, String name, String relation) throws Exception {
        return server.call("POST", "persons", token, new JSONObject().put("nickname", nickname).put("surname", surname)
                .put("name", name).put("relation", relation).toString()).getJSONObject("data").getString("id");
    }

    /**
     * Builds each person in server order, in the FamilyMember constructor's argument order: id,
     * nickname, avatar, photo and event counts, surname, name, birth year, month, day, sex.
     */
    private ArrayList<FamilyMember> members(String token) throws Exception {
        ArrayList<FamilyMember> members = new ArrayList<>();
        JSONArray data = server.call("GET", "persons", token, null).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject p = data.getJSONObject(i);
            members.add(new FamilyMember(p.getString("id"), p.getString("nickname"), p.getString("avatarUrl"),
                    p.getInt("photoAmount"), p.getInt("eventAmount"), p.getString("surname"), p.getString("name"),
                    p.getInt("birthYear"), p.getInt("birthMonth"), p.getInt("birthDay"), p.getString("sex")));
        }
        return members;
    }

    private static File jpeg(File file) throws Exception {
        // Plain 400x300 RGB JPEG written by ImageIO; the crop results use 300x300, so an uploaded
        // avatar's width tells which image was sent.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private AddFamilyMemberActivity addScreen(ArrayList<FamilyMember> members) {
        return Robolectric.buildActivity(AddFamilyMemberActivity.class,
                new Intent().putParcelableArrayListExtra("FAMILY_MEMBER", members)).setup().get();
    }

    private ActivityEditFamilyMemberInfo editScreen(FamilyMember member) {
        return Robolectric.buildActivity(ActivityEditFamilyMemberInfo.class,
                new Intent().putExtra("FAMILY_MEMBER", member)).setup().get();
    }

    private static void spin(WheelView wheel, int index) {
        // The wheel's first child holds the items, and the first item's height is the scroll step,
        // e.g. index 3 with 40-pixel items scrolls to 120.
        View item = ((ViewGroup) wheel.getChildAt(0)).getChildAt(0);
        TestServer.until(() -> item.getHeight() > 0);
        int itemHeight = item.getHeight();
        wheel.scrollTo(0, itemHeight * index);
        // Only an ACTION_UP is sent, after the scroll; the test relies on it to make the wheel
        // take the scrolled position as its selection.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestServer.until(() -> true);
    }

    private static void type(Activity activity, int row, String input) {
        // Clicking a row opens its text dialog; the text goes into its userName_et field and the
        // negative button applies it.
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.userName_et)).setText(input);
        button(DialogInterface.BUTTON_NEGATIVE);
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestServer.until(() -> true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same lookup as above, but inside a grid cell instead of the whole activity.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
