/*
 * Robolectric tests for the list of live streams: its paging, its ordering, the player and go-live
 * buttons, liking, the share sheet and the empty state. Setup starts a fresh process, connects to
 * the server held in the shared field and marks every existing post not live, so each list holds
 * only the streams its test adds. open() builds the screen and waits until its loading dialog
 * closes. The share checks read server notices and tracked events through tracked(), and take the
 * share sheet from the latest popup window. next() waits for an asynchronously started screen and
 * consumes its intent.
 */
package com.pritatix.mediaplay;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pritatix.mediaplay.mode.HostStreamMode;
import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LivingActivityTest {

    /**
     * Set in setup and read by tracked(), so each test and its helpers see the same server.
     */
    private ApiServer server;

    /** A fresh app process where no one is live yet. */
    @Before
    public void nobodyLive() throws Exception {
        ServerHelper.freshProcess();
        server = ServerHelper.connect();
        // The live flags are changed while holding the server's monitor, so anything else that
        // syncs on the server sees a consistent list.
        synchronized (server) {
            for (ApiServer.Post post : server.posts()) {
                post.live = false;
            }
        }
    }

    @Test
    public void hotStreamsPageOpenThePlayerAndGoLive() throws Exception {
        ServerHelper.signedIn(server, "Hot Watcher", "13800138501");
        // Thirteen streams fill the first page of 12 and leave one for the second page.
        ApiServer.Post[] streams = new ApiServer.Post[13];
        for (int i = 0; i < streams.length; i++) {
            streams[i] = server.addStream(server.addUser("Hot Host " + i, null), "Show " + i);
        }
        // Only stream 5 has a viewer, and the assertions below show it sorted first.
        streams[5].viewers.add(streams[0].user.id);
        LivingActivity living = open();
        final ListView list = (ListView) living.findViewById(R.id.listview);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("Show 5", ((HostStreamMode) list.getAdapter().getItem(0)).getDescription());

        // Moving to the last row and idling the looper puts the list at its bottom, where an idle
        // scroll asks for the next page.
        list.setSelection(11);
        shadowOf(living.getMainLooper()).idle();
        // The next hot-stream request fails, so the first scroll must show a network error and add
        // no rows.
        ServerHelper.failNext("v1/search/hot_stream", null);
        living.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ServerHelper.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("network error"));
        // A second idle scroll retries, and the list grows from 12 to 13 rows with the one stream
        // left over.
        living.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ServerHelper.waitFor(() -> list.getAdapter().getCount() == 13);

        // Row 0 is stream 5, so its id and title must reach the player.
        list.getAdapter().getView(0, null, list).findViewById(R.id.home_main_image).performClick();
        Intent player = next(living);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(streams[5].id, player.getStringExtra("activity_id"));
        assertEquals("Show 5", player.getStringExtra("description"));

        Application app = RuntimeEnvironment.getApplication();
        // With camera and audio permissions granted, the post button opens LiveActivity directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        living.findViewById(R.id.living_post_button).performClick();
        assertEquals(LiveActivity.class.getName(), next(living).getComponent().getClassName());
    }

    @Test
    public void likeAndShareSheet() throws Exception {
        ApiServer.User me = ServerHelper.signedIn(server, "Hot Sharer", "13800138502");
        ApiServer.User fan = server.addUser("Hot Fan", null);
        // The fan follows the sharer, so an in-app share must send the fan a notice.
        server.follow(fan, me);
        server.addStream(server.addUser("Other Host", null), "Other show");
        // Added last with no viewers, this stream shows in row 0, as the like count on it proves.
        ApiServer.Post stream = server.addStream(server.addUser("Hot Host", null), "Shared show");
        LivingActivity living = open();
        ListView list = (ListView) living.findViewById(R.id.listview);
        final View row = list.getAdapter().getView(0, null, list);

        row.findViewById(R.id.ic_star_count_active).performClick();
        ServerHelper.waitFor(() -> "1".equals(((TextView) row.findViewById(R.id.tv_star_count_active)).getText().toString()));
        assertEquals(1, stream.likes);
        // the row recycled for the other stream shows it unliked, and the liked one again when back
        assertFalse(list.getAdapter().getView(1, row, list).findViewById(R.id.ic_star_count_active).isSelected());
        assertTrue(list.getAdapter().getView(0, row, list).findViewById(R.id.ic_star_count_active).isSelected());

        row.findViewById(R.id.home_share).performClick();
        // The in-app share creates a stream_share notice for the follower, about the shared
        // stream.
        popup().getContentView().findViewById(R.id.miaomiao_share).performClick();
        final String shared = living.getString(R.string.share_to_miaomiao_success);
        ServerHelper.waitFor(() -> shared.equals(ShadowToast.getTextOfLatestToast()));
        ApiServer.Notice notice = server.notices().get(0);
        assertEquals("stream_share", notice.type);
        assertEquals(fan, notice.to);
        assertEquals(stream, notice.post);

        row.findViewById(R.id.home_share).performClick();
        popup().getContentView().findViewById(R.id.wechat_share).performClick();
        // The WeChat share runs through WXEntryActivity like any other WeChat call.
        Robolectric.buildActivity(WXEntryActivity.class, next(living)).setup();
        row.findViewById(R.id.home_share).performClick();
        popup().getContentView().findViewById(R.id.weibo_share).performClick();
        // Tracking is checked only for the WeChat and Weibo shares, by their "w" and "b" sources.
        ServerHelper.waitFor(() -> tracked(me, "w") && tracked(me, "b"));
    }

    @Test
    public void noLiveStreamShowsTheEmptyView() throws Exception {
        ServerHelper.signedIn(server, "Lonely Watcher", "13800138503");
        // The only stream added is not live, so the list must stay empty and show its empty view.
        server.addStream(server.addUser("Gone Host", null), "Over").live = false;
        LivingActivity living = open();
        assertEquals(0, ((ListView) living.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals(View.VISIBLE, living.findViewById(R.id.living_no_data).getVisibility());
    }

    /** Opens the list as discovery's live button does; returns once the first page is shown. */
    private static LivingActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivingActivity.class);
        final LivingActivity living = Robolectric.buildActivity(LivingActivity.class, intent).setup().get();
        // Assumes the latest dialog is the loading dialog of the first page request.
        ServerHelper.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return living;
    }

    private boolean tracked(ApiServer.User user, String source) {
        // Matches an event only when user, event type and source all agree; a share with no
        // tracked event returns false.
        for (Map<String, String> event : server.trackedEvents()) {
            if (user.id.equals(event.get("user_id")) && "share_send".equals(event.get("event_type"))
                    && source.equals(event.get("source"))) {
                return true;
            }
        }
        return false;
    }

    private static PopupWindow popup() {
        // The share button shows its sheet as a popup window, which is taken from the application
        // shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static Intent next(final Activity activity) throws InterruptedException {
        // Peeking waits without consuming, so the intent is taken exactly once below.
        ServerHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
