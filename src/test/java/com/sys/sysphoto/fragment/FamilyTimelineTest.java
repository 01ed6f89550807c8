/*
 * Drives the main activity under Robolectric against a TestServer account to check a family
 * member's timeline page. Each test seeds data with server.call, opens the member from the family
 * strip, and waits with TestServer.until for each asynchronous load. It then acts on the page and
 * checks both the views and the server's data. user[0] serves as the signed-in person's id and
 * user[1] as the token passed to every call.
 */
package com.sys.sysphoto.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sys.sysphoto.MyApplication;
import com.sys.sysphoto.R;
import com.sys.sysphoto.TestServer;
import com.sys.sysphoto.activity.ActivityEditFamilyMemberInfo;
import com.sys.sysphoto.activity.MainActivity;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.AppConfig;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A family member's timeline, opened from the mine tab's family strip. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTimelineTest {

    /** Events and counts, sorting, sharing through WeChat, deleting an event, and the edit screen. */
    @Test
    @Config(qualifiers = "h800dp")
    public void memberTimelineShowsSortsSharesDeletesAndOpensEdit() throws Exception {
        // The h800dp qualifier gives a screen tall enough for all three rows to be laid out, since
        // title returns null for a row without a view holder.
        TestServer server = TestServer.get();
        String[] user = server.signedIn("13300000013");
        server.call("PUT", "persons/" + user[0], user[1], "{\"nickname\":\"小明\"}");
        String grandma = server.call("POST", "persons", user[1], "{\"nickname\":\"奶奶\",\"sex\":\"女\"}")
                .getJSONObject("data").getString("id");
        // Index 0 is unused so that event i gets years[i]: g1 1960, g2 1950, g3 1970. Only g1 has
        // an image URL, which is why the photo count is 1.
        int[] years = {0, 1960, 1950, 1970};
        for (int i = 1; i <= 3; i++) {
            server.call("POST", "events", user[1], "personId=" + grandma + "&startYear=" + years[i]
                    + "&startMonth=1&startDay=1&title=g" + i + "&description=d&imageUrl="
                    + (i == 1 ? server.url + "/files/none.jpg" : ""));
        }
        // This event belongs to the signed-in user, not the member, so it must stay out of the
        // member's count of 3.
        server.call("POST", "events", user[1], "personId=" + user[0] + "&startYear=2000&title=mine&imageUrl=");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.family_member_recycler_view);
        TestServer.until(() -> strip.getChildCount() == 3);
        // Child 1 is the member created above, as the toolbar title check confirms.
        strip.getChildAt(1).findViewById(R.id.family_member_ll).performClick();

        TestServer.until(() -> activity.getSupportFragmentManager().findFragmentByTag("FamilyTimeLineFragmentTag") != null);
        View page = activity.getSupportFragmentManager().findFragmentByTag("FamilyTimeLineFragmentTag").getView();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.family_time_line_recyclerView);
        TextView eventCount = (TextView) page.findViewById(R.id.tv_eventCount);
        // The default order puts g3 first and g2 second, so it is newest created first; year order
        // would put g1 second.
        TestServer.until(() -> list.getAdapter().getItemCount() == 3 && "3".equals(eventCount.getText().toString())
                && "g3".equals(title(list, 0)));
        assertEquals("奶奶", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("1", ((TextView) page.findViewById(R.id.tv_photoCount)).getText().toString());
        assertEquals("g2", title(list, 1));
        // Ascending by year gives g2 (1950), g1, g3 (1970); the reverse item gives g3, g1, g2.
        shadowOf(activity).clickMenuItem(R.id.historical_time_positive_sequence);
        TestServer.until(() -> "g2".equals(title(list, 0)) && "g3".equals(title(list, 2)));
        shadowOf(activity).clickMenuItem(R.id.historical_time_reverse);
        TestServer.until(() -> "g3".equals(title(list, 0)) && "g2".equals(title(list, 2)));

        page.findViewById(R.id.share_time_line).performClick();
        // MyApplication.wxApi keeps the last request passed to sendReq, so the share can be read
        // back. Scene 0 is chat, per SendMessageToWX.Req.
        TestServer.until(() -> MyApplication.wxApi.getLastReq() instanceof SendMessageToWX.Req);
        SendMessageToWX.Req share = (SendMessageToWX.Req) MyApplication.wxApi.getLastReq();
        assertTrue(((WXWebpageObject) share.message.mediaObject).webpageUrl
                .matches("https://share\\.memories\\.example/\\?shareid=\\w+"));
        // The description joins the user's nickname, set at the start, with the member's nickname.
        assertEquals("小明分享了奶奶的时光轴", share.message.description);
        assertEquals(0, share.scene);

        // In reverse order row 0 is g3. Removing it leaves g1 then g2, and the server query below
        // confirms g3 is gone there too.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.until(() -> list.getAdapter().getItemCount() == 2 && "2".equals(eventCount.getText().toString()));
        assertEquals("g2", title(list, 1));
        JSONArray held = server.call("GET", "events?personId=" + grandma, user[1], null).getJSONArray("data");
        assertEquals(2, held.length());
        assertTrue(!held.toString().contains("g3"));

        page.findViewById(R.id.family_member_edit).performClick();
        // The edit button starts the member edit screen with the member parcelled under
        // FAMILY_MEMBER.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityEditFamilyMemberInfo.class.getName(), edit.getComponent().getClassName());
        assertEquals(grandma, ((FamilyMember) edit.getParcelableExtra("FAMILY_MEMBER")).id);

        Toolbar toolbar = (Toolbar) page.findViewById(R.id.family_time_line_toolbar);
        // The support Toolbar has no public getter for its up button, so the private
        // mNavButtonView field is read by reflection.
        View up = ReflectionHelpers.getField(toolbar, "mNavButtonView");
        assertTrue(up.isShown());
        up.performClick();
        // The condition already holds, so this call only gives pending work, such as the fragment
        // switch from the up click, a chance to run before the visibility checks.
        TestServer.until(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MyTimeLineFragmentTag").isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("FamilyTimeLineFragmentTag").isVisible());
    }

    /** A refresh that fails after the member was deleted and its timeline closed is dropped. */
    @Test
    public void failedRefreshAfterTheMemberIsDeletedIsDropped() throws Exception {
        // Opens the timeline of one added member, starts a refresh that must fail, then removes
        // the fragment before that failure arrives.
        TestServer server = TestServer.get();
        String[] user = server.signedIn("13300000014");
        server.call("POST", "persons", user[1], "{\"nickname\":\"爷爷\"}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.family_member_recycler_view);
        TestServer.until(() -> strip.getChildCount() == 3);
        strip.getChildAt(1).findViewById(R.id.family_member_ll).performClick();
        TestServer.until(() -> activity.getSupportFragmentManager().findFragmentByTag("FamilyTimeLineFragmentTag") != null);
        Fragment timeline = activity.getSupportFragmentManager().findFragmentByTag("FamilyTimeLineFragmentTag");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) timeline.getView().findViewById(R.id.swipe_refresh);
        // Waiting for the first load to end leaves the refresh below as the only request in
        // flight.
        TestServer.until(() -> !swipe.isRefreshing());
        timeline.getView().findViewById(R.id.family_member_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();

        // Nothing listens on port 1, so the refresh's connection is refused and the refresh fails.
        AppConfig.serverUrl = "http://127.0.0.1:1";
        ((SwipeRefreshLayout.OnRefreshListener) timeline).onRefresh();
        // A RESULT_OK from the edit screen makes the activity drop the timeline, as the isAdded
        // check shows.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        // The removal is forced to happen now, before the main looper runs the failed refresh's
        // callback.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(timeline.isAdded());
        // The failed refresh must still turn the spinner off and throw nothing once it reaches the
        // removed fragment.
        TestServer.until(() -> !swipe.isRefreshing());
        TestServer.get();
    }

    /**
     * Returns null rather than throwing when the row has no view holder or no title view, so until
     * conditions can poll it before layout.
     */
    private static String title(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        View title = holder == null ? null : holder.itemView.findViewById(R.id.title);
        return title == null ? null : ((TextView) title).getText().toString();
    }
}
