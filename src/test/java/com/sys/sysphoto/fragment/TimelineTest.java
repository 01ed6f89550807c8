/*
 * Runs the main activity under Robolectric against a fresh TestServer and checks the mine tab: its
 * grid, family strip, totals and avatar. Each test seeds events for the signed-in user, then waits
 * on asynchronous loads with TestServer.until. Rows are read through title, which tolerates rows
 * that are not laid out. Deletes go through confirmAfterLongPress, which produces a real long
 * press rather than a tap.
 */
package com.sys.sysphoto.fragment;

import static com.sys.sysphoto.TestServer.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sys.sysphoto.R;
import com.sys.sysphoto.TestServer;
import com.sys.sysphoto.activity.MainActivity;
import com.sys.sysphoto.util.StorageUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

/** The mine tab, and deleting an event there with a long press. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * Set anew by setUp for each test.
     */
    private TestServer server;
    /**
     * confirmAfterLongPress reads this field, so a test must assign it before calling that helper.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        server = TestServer.get();
    }

    /** Avatar, family strip, totals, the grid's two pages in each sort order, a renamed member on every row, pull to refresh, an unreadable reply. */
    @Test
    public void mineTabShowsAvatarFamilyTotalsAndPagedSortedEvents() throws Exception {
        String[] user = server.signedIn("13300000011");
        server.call("PUT", "persons/" + user[0], user[1], "{\"nickname\":\"小明\"}");
        server.call("POST", "persons", user[1], "{\"nickname\":\"妈妈\",\"surname\":\"王\",\"name\":\"芳\",\"sex\":\"女\"}");
        // The bitmap is 6 by 4, so the later wait for a drawable 6 pixels wide shows that this
        // served image was loaded.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.call("PUT", "persons/" + user[0], user[1], "{\"avatarUrl\":\""
                + TestServer.serve("/t3/avatar.png", "image/png", png.toByteArray()) + "\"}");
        // Because 5 and 22 are coprime, (5i + 3) mod 22 runs through every value from 0 to 21, so
        // all 22 years differ. e17 gets 2000, e8 2021 and e21 2020, which fixes the order checks
        // below.
        for (int i = 1; i <= 22; i++) {
            event(user, i, 2000 + (i * 5 + 3) % 22);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.family_time_line_recyclerView);
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.family_member_recycler_view);
        ImageView avatar = (ImageView) activity.findViewById(R.id.profile_image);
        // The first page holds 20 of the 22 events. The rest arrive only when the grid scrolls
        // near its end.
        TestServer.until(() -> grid.getAdapter().getItemCount() == 20 && strip.getChildCount() == 3
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 6);
        assertTrue(new File(StorageUtils.getStorageDir(activity), "avatar.jpg").length() > 0);
        assertEquals("小明", text(strip.getChildAt(0), R.id.people_nickname));
        assertEquals("妈妈", text(strip.getChildAt(1), R.id.people_nickname));
        assertEquals("小明", prefs().getString("user_nickName", ""));
        assertEquals("22", ((TextView) activity.findViewById(R.id.tv_eventCount)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_photoCount)).getText().toString());
        // The default order is newest created first, so e22 leads.
        assertEquals("e22", title(grid, 0));

        shadowOf(activity).clickMenuItem(R.id.historical_time_positive_sequence);
        TestServer.until(() -> "e17".equals(title(grid, 0)));
        // Scrolling to the last row of the first page loads the second page, raising the count to
        // 22.
        grid.smoothScrollToPosition(19);
        TestServer.until(() -> grid.getAdapter().getItemCount() == 22);
        grid.scrollToPosition(21);
        TestServer.until(() -> "e8".equals(title(grid, 21)));
        assertEquals("e21", title(grid, 20));
        grid.scrollToPosition(19);
        TestServer.until(() -> grid.findViewHolderForAdapterPosition(19) != null);
        // Tapping row 19 starts another activity. While the main activity is paused, the user is
        // renamed on the server, and a result for that activity is delivered before resuming.
        grid.findViewHolderForAdapterPosition(19).itemView.performClick();
        controller.pause();
        server.call("PUT", "persons/" + user[0], user[1], "{\"nickname\":\"大明\"}");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), -2, null);
        controller.resume();
        TestServer.until(() -> "大明".equals(text(strip.getChildAt(0), R.id.people_nickname)));
        // Every bound grid row, not only the strip, must show the new nickname, so the rows are
        // rebound with the renamed member.
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals("大明", text(grid.getChildAt(i), R.id.nickName));
        }
        grid.scrollToPosition(0);

        shadowOf(activity).clickMenuItem(R.id.historical_time_reverse);
        // Changing the sort reloads from the first page, so the count drops back to 20, and e8, at
        // 2021, leads.
        TestServer.until(() -> grid.getAdapter().getItemCount() == 20 && "e8".equals(title(grid, 0)));
        shadowOf(activity).clickMenuItem(R.id.publish_time_sort);
        TestServer.until(() -> "e22".equals(title(grid, 0)));

        // e23 is the newest created but has the oldest year, 1999, so it leads in publish order.
        // The refresh reloads only the first page: 20 rows while the total becomes 23.
        event(user, 23, 1999);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager()
                .findFragmentByTag("MyTimeLineFragmentTag")).onRefresh();
        TestServer.until(() -> "e23".equals(title(grid, 0)) && !swipe.isRefreshing()
                && "23".equals(((TextView) activity.findViewById(R.id.tv_eventCount)).getText().toString()));
        assertEquals(20, grid.getAdapter().getItemCount());

        // An unreadable reply must still end the refresh and show the R.string.error toast.
        TestServer.replyWithErrorPage();
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager()
                .findFragmentByTag("MyTimeLineFragmentTag")).onRefresh();
        TestServer.until(() -> !swipe.isRefreshing() && activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A long press opens only the delete dialog; a confirmed delete drops that event alone, whose card then ignores taps; a refused one keeps it. */
    @Test
    @Config(qualifiers = "h800dp")
    public void longPressDeletesOnlyThatEventAndRefusedDeleteKeepsIt() throws Exception {
        String[] user = server.signedIn("13300000012");
        // Index 0 is unused so that ids[i] holds event i's id. All four share one date, so the
        // grid shows them newest created first: e4, e3, e2, e1.
        String[] ids = new String[5];
        for (int i = 1; i <= 4; i++) {
            ids[i] = event(user, i, 2001);
        }
        // Giving e3 an image URL puts it on a cardView_item card. Events without one use
        // cardView_item_no_photo, as the second delete shows.
        server.call("PUT", "events/" + ids[3], user[1], "imageUrl=" + server.url + "/files/none.jpg");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.family_time_line_recyclerView);
        TextView eventCount = (TextView) activity.findViewById(R.id.tv_eventCount);
        TestServer.until(() -> grid.getAdapter().getItemCount() == 4 && "4".equals(eventCount.getText().toString())
                && grid.findViewHolderForAdapterPosition(3) != null);

        // Row 1 is e3. Its card is kept so that taps on it after the delete can be checked to
        // start nothing.
        View removed = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardView_item);
        confirmAfterLongPress(grid, 1, R.id.cardView_item);
        TestServer.until(() -> grid.getAdapter().getItemCount() == 3 && "3".equals(eventCount.getText().toString()));
        removed.performClick();
        removed.performLongClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestServer.until(() -> "e1".equals(title(grid, 2)));
        assertEquals("e4", title(grid, 0));
        assertEquals("e2", title(grid, 1));
        // Ordered newest first by id, e1 comes last and e3 is absent.
        JSONArray held = server.call("GET", "events/all?amount=20&page=0&order=-event_id", user[1], null).getJSONArray("data");
        assertEquals(3, held.length());
        assertEquals(ids[1], held.getJSONObject(2).getString("id"));

        // e2 is deleted on the server behind the app's back. The confirmed delete in the app then
        // gets this toast, and the row stays.
        server.call("DELETE", "events/" + ids[2] + "?userId=" + user[0] + "&personId=" + user[0], user[1], null);
        confirmAfterLongPress(grid, 1, R.id.cardView_item_no_photo);
        TestServer.until(() -> "没有这条记录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("e2", title(grid, 1));
    }

    /**
     * Sends a down event, idles the main looper for one second (longer than Android's default
     * long-press timeout), then sends the up event. The view therefore sees a long press. The
     * check that no activity started shows the release was not also taken as a tap. The helper
     * then confirms the delete dialog.
     */
    private void confirmAfterLongPress(RecyclerView grid, int position, int cardId) {
        View card = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(cardId);
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Posts an event titled e followed by n for the signed-in user, dated January 1 of the given
     * year with no image, and returns the server's id for it.
     */
    private String event(String[] user, int n, int year) throws Exception {
        return server.call("POST", "events", user[1], "personId=" + user[0] + "&startYear=" + year
                + "&startMonth=1&startDay=1&title=e" + n + "&description=d&imageUrl=")
                .getJSONObject("data").getString("id");
    }

    private static String title(RecyclerView grid, int position) {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        View title = holder == null ? null : holder.itemView.findViewById(R.id.title);
        return title == null ? null : ((TextView) title).getText().toString();
    }

    /**
     * Unlike title, this throws a NullPointerException if the view has no view with that id.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
