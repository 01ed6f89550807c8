/*
 * Robolectric tests of the story editor, EditPictureActivity, against the test server: a new story
 * without a picture for several members, edits to an existing event's text or picture, and the
 * toast for replies that are not JSON. The ARGS_INTENT extra picks the mode, 2 with a member list
 * and 3 with an event, as the intents built here show. The edit tests reach the editor the way a
 * user does: editIntent opens MainActivity, taps the timeline's only event, and takes the intent
 * that DetailsActivity's edit menu starts. Outcomes are checked by reading each person's events
 * back from the server.
 */
package com.sys.sysphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sys.sysphoto.R;
import com.sys.sysphoto.TestServer;
import com.sys.sysphoto.model.EventBean;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/** A story without a picture for several members, and editing an event's text and picture. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    private TestServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
    }

    /** A story with a suggested place becomes one event per member; an empty time is refused, a cancelled exit stays. */
    @Test
    public void storyWithoutPictureCreatesOneEventPerMember() throws Exception {
        // Only the token is kept; the two members are new persons created under it, so the story
        // has more than one target.
        String token = server.signedIn("13950000011")[1];
        ArrayList<FamilyMember> members = new ArrayList<>();
        for (String name : new String[]{"Ann", "Bob"}) {
            String id = server.call("POST", "persons", token, "{\"name\":\"" + name + "\"}").getJSONObject("data").getString("id");
            members.add(new FamilyMember(id, name, "", 0, 0, "", name, 0, 0, 0, ""));
        }
        Intent start = new Intent().putExtra("ARGS_INTENT", 2).putParcelableArrayListExtra("ArgFamilyMember", members);
        EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, start).setup().get();
        // Back opens a leave dialog, and its negative button cancels, so the editor stays open.
        editor.onBackPressed();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(editor.isFinishing());
        // Finishing with no time set is refused with a toast.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.edit_finish));
        assertEquals("时间不能为空！", ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.story_time_tv).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picker months are zero-based, so (2017, 2, 5) is stored as startMonth 3, giving 2017-3-5
        // below.
        picker.updateDate(2017, 2, 5);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        AutoCompleteTextView place = (AutoCompleteTextView) editor.findViewById(R.id.story_place_et);
        place.setText("西");
        // Place suggestions arrive later, so the adapter is polled; for 西 the server offers two
        // places, and the second one is used.
        TestServer.until(() -> place.getAdapter() != null);
        ListAdapter tips = place.getAdapter();
        assertEquals(2, tips.getCount());
        assertEquals("杭州市西湖", tips.getItem(0));
        place.setText((String) tips.getItem(1));
        ((TextView) editor.findViewById(R.id.story_writeTitle_et)).setText("Pagoda");
        ((TextView) editor.findViewById(R.id.story_writeStory_et)).setText("Climbed it");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.edit_finish));
        // With no picture, finishing returns to MainActivity instead of opening the layout screen.
        TestServer.until(editor::isFinishing);
        Intent home = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The default of 1 would show if the editor had not put argsNewMainActivity 0.
        assertEquals(0, home.getIntExtra("argsNewMainActivity", 1));
        for (FamilyMember member : members) {
            // Each member gets an event of their own, polled per member because the requests may
            // still be running.
            TestServer.until(() -> events(token, member.id).length() == 1);
            JSONObject event = events(token, member.id).getJSONObject(0);
            assertEquals("2017-3-5", event.getString("startYear") + "-" + event.getString("startMonth") + "-" + event.getString("startDay"));
            assertEquals("西安市大雁塔", event.getString("location"));
            assertEquals("Pagoda", event.getString("title"));
            assertEquals("Climbed it", event.getString("description"));
            // A story without a picture is stored with an empty imageUrl.
            assertEquals("", event.getString("imageUrl"));
        }
    }

    /** The details screen's edit menu changes an event's text on the server. */
    @Test
    public void editingAnEventsTextUpdatesIt() throws Exception {
        String[] user = server.signedIn("13950000012");
        // The event has an empty style and imageUrl, so editing it takes the text-only path.
        server.call("POST", "events", user[1], "personId=" + user[0] + "&title=Old&description=Before&location=杭州市西湖"
                + "&startYear=2015&startMonth=7&startDay=3&style=&imageUrl=");
        EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, editIntent()).setup().get();
        // The editor is filled from the event, with the date as year-month-day and no zero
        // padding.
        assertEquals("2015-7-3", text(editor, R.id.story_time_tv));
        assertEquals("杭州市西湖", text(editor, R.id.story_place_et));
        assertEquals("Before", text(editor, R.id.story_writeStory_et));
        ((TextView) editor.findViewById(R.id.story_writeTitle_et)).setText("New");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.edit_finish));
        TestServer.until(editor::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        JSONObject event = events(user[1], user[0]).getJSONObject(0);
        assertEquals("New", event.getString("title"));
        assertEquals("Before", event.getString("description"));
        assertEquals("2015", event.getString("startYear"));
        // Still one event: the edit updated the existing one and did not add another.
        assertEquals(1, events(user[1], user[0]).length());
    }

    /** Editing an event with a picture goes through the layouts and replaces its picture and style on the server. */
    @Test
    public void editingAnEventsPictureReplacesIt() throws Exception {
        String[] user = server.signedIn("13950000013");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A 60x40 JPEG is served from the test server, so the event has a picture URL.
        String old = TestServer.serve("/story/13950000013.jpg", "image/jpeg", jpeg.toByteArray());
        server.call("POST", "events", user[1], "personId=" + user[0] + "&title=Old&description=Before&location=杭州市西湖"
                + "&startYear=2015&startMonth=7&startDay=3&style=styleFour&imageUrl=" + old);
        Intent edit = editIntent();
        // The details screen passes the path of a local copy of the picture in yi_picture_path.
        assertTrue(new File(edit.getStringExtra("yi_picture_path")).isFile());
        EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, edit).setup().get();
        // With a picture, finishing opens ShowComposingActivity in mode 3 rather than saving at
        // once.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.edit_finish));
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShowComposingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("ARGS_INTENT", -1));

        ShowComposingActivity composing = Robolectric.buildActivity(ShowComposingActivity.class, next).setup().get();
        assertEquals("Old", text(composing, R.id.story_title));
        // The composing screen uploads a new image; with no layout picked, the saved style becomes
        // styleThree, replacing styleFour.
        composing.onOptionsItemSelected(new RoboMenuItem(R.id.edit_finish));
        // The dialog shown after saving marks that the server has been updated.
        TestServer.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        JSONObject event = events(user[1], user[0]).getJSONObject(0);
        assertEquals("styleThree", event.getString("style"));
        assertNotEquals(old, event.getString("imageUrl"));
        // The new picture is a file stored on this server, not the old served URL.
        assertTrue(event.getString("imageUrl").startsWith(server.url + "/files/"));
        assertEquals("Before", event.getString("description"));
        assertEquals(1, events(user[1], user[0]).length());
    }

    /** A create or a text update whose reply is not JSON is told in a toast, and the editor stays. */
    @Test
    public void replyThatIsNotJsonIsTold() {
        ArrayList<FamilyMember> members = new ArrayList<>();
        members.add(new FamilyMember("1", "Ann", "", 0, 0, "", "Ann", 0, 0, 0, ""));
        EventBean event = new EventBean();
        // The chained assignment sets the date parts and both ids to "1".
        event.startYear = event.startMonth = event.startDay = event.id = event.ownPersonId = "1";
        event.location = event.title = event.description = "";
        TestServer.replyWithErrorPage();
        // The same checks run for mode 2 with one member and for mode 3 with an event.
        for (Intent start : new Intent[]{new Intent().putExtra("ARGS_INTENT", 2).putParcelableArrayListExtra("ArgFamilyMember", members),
                new Intent().putExtra("ARGS_INTENT", 3).putExtra("ARG_EVENT", event)}) {
            // Reset so a toast left from the first pass cannot end the wait in the second.
            ShadowToast.reset();
            EditPictureActivity editor = Robolectric.buildActivity(EditPictureActivity.class, start).setup().get();
            ((TextView) editor.findViewById(R.id.story_time_tv)).setText("2015-7-3");
            editor.onOptionsItemSelected(new RoboMenuItem(R.id.edit_finish));
            TestServer.until(() -> ShadowToast.getLatestToast() != null);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error), ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());
        }
    }

    /**
     * Follows the user's path from the timeline through the details screen and returns the editor
     * intent its edit menu starts.
     */
    private Intent editIntent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.family_time_line_recyclerView);
        // Waits until the single event is loaded and laid out, because the click needs a child
        // view.
        TestServer.until(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the latest dialog, if there is one, is closed before the edit menu is used.
        TestServer.until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        details.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(EditPictureActivity.class.getName(), edit.getComponent().getClassName());
        return edit;
    }

    /**
     * Idles the main looper so the click's effects are done before the next assertion.
     */
    private static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The events of one person under this token, or null when the reply has no data array.
     */
    private JSONArray events(String token, String personId) {
        return server.call("GET", "events?personId=" + personId, token, null).optJSONArray("data");
    }
}
