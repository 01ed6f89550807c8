/*
 * Tests the event details screen. It seeds a user, an avatar picture and events on TestServer,
 * loads them into MainActivity's timeline grid, and clicks a cell to get the intent for
 * DetailsActivity. mainWith must run first in each test: it sets the main and grid fields that
 * open reads and the token that events uses. Each test then builds DetailsActivity from that
 * intent and checks one of three things: the layout chosen by the event's style, the delete flow
 * back through MainActivity's result, or the picture sent to MyApplication.wxApi when sharing.
 */
package com.sys.sysphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.TestServer;
import com.sys.sysphoto.model.EventBean;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

/** Event details in each layout, deleting the event, sharing its picture. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * Maps each style string to the root view id of the layout expected for it; the empty style
     * maps to the layout without a picture.
     */
    private static final Map<String, Integer> LAYOUTS = Map.of("", R.id.ll_details_style_no_picture,
            "styleOne", R.id.ll_details_style_one, "styleTwo", R.id.ll_details_style_two,
            "styleThree", R.id.rl_details_style_three, "styleFour", R.id.ll_details_style_fore);
    private TestServer server;
    private String token;
    private MainActivity main;
    private RecyclerView grid;

    @Before
    public void setUp() {
        server = TestServer.get();
    }

    /**
     * Seeds one event per given style, all with the same texts and a 2019-03-15 date. The served
     * 60x40 PNG is the avatar and, except for the empty style, the event picture. The wait needs
     * the adapter to hold every event, a nonzero view type for the first item, at least one child
     * laid out and the photo count filled, so later clicks hit real cells.
     */
    private void mainWith(String mobile, String... styles) throws Exception {
        String[] user = server.signedIn(mobile);
        token = user[1];
        String picture = TestServer.serve("/details/" + mobile + ".png", "image/png", MainTest.png(60, 40));
        server.call("PUT", "persons/" + user[0], token, "{\"nickname\":\"妈妈\",\"avatarUrl\":\"" + picture + "\"}");
        for (String style : styles) {
            server.call("POST", "events", token, "personId=" + user[0] + "&title=春游&description=一家人&location=西湖"
                    + "&startYear=2019&startMonth=3&startDay=15&style=" + style + "&imageUrl=" + (style.isEmpty() ? "" : picture));
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = (RecyclerView) main.findViewById(R.id.family_time_line_recyclerView);
        TestServer.until(() -> grid.getAdapter().getItemCount() == styles.length && grid.getAdapter().getItemViewType(0) != 0
                && grid.getChildCount() > 0 && ((TextView) main.findViewById(R.id.tv_photoCount)).getText().length() > 0);
    }

    /**
     * Scrolls first because a holder exists only for a laid-out position; the click must start
     * DetailsActivity, and its intent is returned for building that screen.
     */
    private Intent open(int position) {
        grid.scrollToPosition(position);
        TestServer.until(() -> grid.findViewHolderForAdapterPosition(position) != null);
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        cell.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each style opens its own layout with the event's texts, date and picture (or the author and avatar). */
    @Test
    public void eachStyleShowsItsLayout() throws Exception {
        mainWith("13900120001", "", "styleOne", "styleTwo", "styleThree", "styleFour");
        // The grid's event order is not relied on: the expected layout and date format come from
        // the style in each opened event's bean.
        for (int i = 0; i < 5; i++) {
            Intent intent = open(i);
            EventBean bean = (EventBean) intent.getSerializableExtra("event_bean");
            DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
            assertNotNull(bean.style, details.findViewById(LAYOUTS.get(bean.style)));
            assertEquals("详情", text(details, R.id.toolbar_title));
            assertEquals("春游", text(details, R.id.story_title));
            assertEquals("一家人", text(details, R.id.story_content));
            assertEquals("西湖", text(details, R.id.story_address));
            String date = text(details, R.id.story_time);
            // styleThree spells the date out in Chinese numerals, styleFour splits it into the
            // year 2019 and month.day 3.15, and the others show year, month and day with units.
            if (bean.style.equals("styleThree")) {
                assertEquals("二零一九年三月十五日", date);
            } else if (bean.style.equals("styleFour")) {
                assertEquals("2019", date);
                assertEquals("3.15", text(details, R.id.story_month_day));
            } else {
                assertEquals("2019年3月15日", date);
            }
            // Without a style the avatar view holds the served picture and the author's nickname
            // shows; otherwise the zoom view holds the event picture. Width 60 matches the served
            // PNG, so the image came from it.
            ImageView picture = (ImageView) details.findViewById(bean.style.isEmpty() ? R.id.avatar : R.id.zoomImageView);
            TestServer.until(() -> picture.getDrawable() != null);
            assertEquals(60, picture.getDrawable().getIntrinsicWidth());
            if (bean.style.isEmpty()) {
                assertEquals("妈妈", text(details, R.id.name));
            }
        }
    }

    /** Deleting from the details screen removes the event from the grid and the server; back keeps it. */
    @Test
    public void deleteRemovesTheEventAndBackKeepsIt() throws Exception {
        mainWith("13900120002", "styleOne", "");
        Intent intent = open(1);
        EventBean bean = (EventBean) intent.getSerializableExtra("event_bean");
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Back without deleting sets result code -2.
        details.onBackPressed();
        assertEquals(-2, shadowOf(details).getResultCode());
        details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Cancelling the confirm dialog keeps the screen open; confirming finishes it with
        // RESULT_OK.
        confirmDelete(details, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(details.isFinishing());
        confirmDelete(details, DialogInterface.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // Right after the screen finishes, the server still lists both events. Only after
        // MainActivity receives the result does the test wait for one event on the server and one
        // grid cell, then check the removed id is gone.
        assertEquals(2, events().length());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        TestServer.until(() -> events().length() == 1 && grid.getAdapter().getItemCount() == 1);
        assertFalse(events().toString().contains("\"id\":\"" + bean.id + "\""));
    }

    /** Sharing renders the shown layout and sends it to WeChat as a picture, closing the screen. */
    @Test
    public void shareSendsTheRenderedPicture() throws Exception {
        mainWith("13900120003", "");
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, open(0)).setup().get();
        details.onOptionsItemSelected(new RoboMenuItem(R.id.fengxiang));
        ShadowDialog.getLatestDialog().findViewById(R.id.wexin_friends).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) MyApplication.wxApi.getLastReq();
        // Scene 0 is the SDK's chat-session scene, matching the friends button tapped.
        assertEquals(0, req.scene);
        View shown = details.findViewById(R.id.ll_details_style_no_picture);
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        // The shared picture is as wide as the no-picture layout on screen, so it is a render of
        // that view; a thumbnail is attached and a JPEG copy is left in the app's external
        // pictures folder.
        assertEquals(shown.getWidth(), BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        assertTrue(req.message.thumbData.length > 0);
        assertTrue(new File(details.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "zoom_small_picture_detail.jpg").exists());
        assertTrue(details.isFinishing());
    }

    /** The styleFore spelling and an empty style with a picture open and share their layouts. */
    @Test
    public void otherStyleSpellingsOpenAndShareTheirLayouts() throws Exception {
        // One event is stored with the styleFore spelling; the bean from its intent is then
        // changed in place and put back into the intent for each run.
        mainWith("13900120004", "styleFore");
        Intent intent = open(0);
        EventBean bean = (EventBean) intent.getSerializableExtra("event_bean");
        for (String style : new String[]{"styleFore", ""}) {
            bean.style = style;
            DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent.putExtra("event_bean", bean)).setup().get();
            details.onOptionsItemSelected(new RoboMenuItem(R.id.fengxiang));
            ShadowDialog.getLatestDialog().findViewById(R.id.wexin_friends).performClick();
            byte[] image = ((WXImageObject) ((SendMessageToWX.Req) MyApplication.wxApi.getLastReq()).message.mediaObject).imageData;
            // styleFore must use the styleFour layout, and an empty style on an event that has a
            // picture must use the styleOne layout; the rendered picture is as tall as the layout
            // shown.
            View shown = details.findViewById(style.isEmpty() ? R.id.ll_details_style_one : R.id.ll_details_style_fore);
            assertEquals(shown.getHeight(), BitmapFactory.decodeByteArray(image, 0, image.length).getHeight());
            assertTrue(details.isFinishing());
        }
    }

    /**
     * Opens the delete menu item, presses the given dialog button and waits until the dialog is no
     * longer showing.
     */
    private static void confirmDelete(DetailsActivity details, int button) {
        details.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestServer.until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * getJSONArray declares the checked JSONException; wrapping it lets the until condition in the
     * delete test call this.
     */
    private JSONArray events() {
        try {
            return server.call("GET", "events/all", token, null).getJSONArray("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
