/*
 * Robolectric tests of VideoPlayerActivity, the screen a viewer reaches by tapping a stream in
 * LivingActivity's hot list. Before each test, hostIsLive sets every existing post not live, adds
 * one live stream and puts a ChatClient for its broadcaster in the room. Each test then signs a
 * viewer in through hotList and opens the player with watch or open. Assertions check both the
 * screen and the server: the ApiServer's own records (likes, follows, reports, balance, tracked
 * events) and the messages the host's ChatClient heard. Waits go through await, which advances the
 * main looper 100 ms per try so posted UI work and timers keep running, and leave tears down any
 * opened player.
 */
package com.pritatix.mediaplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pili.pldroid.player.widget.VideoView;
import com.pritatix.mediaplay.mode.ChatContentMode;
import com.pritatix.mediaplay.mode.HostStreamMode;
import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.server.CoinRoutes;
import com.pritatix.mediaplay.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private ApiServer server;
    private ApiServer.User me;
    /**
     * The host's live stream that every test watches; its likes, viewers and reportedBy fields are
     * what the app's actions are checked against.
     */
    private ApiServer.Post stream;
    /** The broadcaster's app in the room. */
    private ChatClient host;
    /**
     * Set only once a test opens the player; leave uses it to tell whether there is an activity to
     * tear down.
     */
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity player;

    /** A fresh app process; the only live stream is the host's, whose app is in the room. */
    @Before
    public void hostIsLive() throws Exception {
        ServerHelper.freshProcess();
        server = ServerHelper.connect();
        // Every earlier post is set not live under the server's lock, so the host's stream added
        // below is the only live one.
        synchronized (server) {
            for (ApiServer.Post post : server.posts()) {
                post.live = false;
            }
        }
        // With 3 posts already on the server the host is named "Watched Host 3".
        ApiServer.User caster = server.addUser("Watched Host " + server.posts().size(), null);
        stream = server.addStream(caster, "Night show");
        host = new ChatClient(stream.id, caster.id);
    }

    @After
    public void leave() {
        if (controller != null) {
            // Finishing first makes isFinishing true during the pause, stop and destroy calls that
            // follow.
            player.finish();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void liveStreamOpensWithHostAndTitleAndAnEndedOneDoesNot() throws Exception {
        ApiServer.Post ended = server.addStream(server.addUser("Gone Host", null), "Gone show");
        LivingActivity living = hotList("Viewer One", "13800138601");
        // The ended stream was still live when the list loaded, so it is listed; it is set not
        // live only before the tap, so the app must learn at tap time that it has ended.
        ended.live = false;
        tapStream(living, ended);
        final String gone = living.getString(R.string.stream_not_exist);
        ServerHelper.waitFor(() -> gone.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(living).peekNextStartedActivity());

        // The same list, still on screen, now opens the host's live stream.
        open(living);
        assertEquals("Night show", text(R.id.title));
        // The player's intent carries the host's id and nickname from the tapped row.
        assertEquals(stream.user.id, player.getIntent().getStringExtra("userId"));
        assertEquals(stream.user.nickname, player.getIntent().getStringExtra("nickName"));
    }

    @Test
    public void playsJoinsTheRoomChatsAndLikes() throws Exception {
        watch("Viewer Two", "13800138602");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // open already waited for this type 3 message; its p.u field must be this viewer's id.
        assertEquals("1", host.heard(3, null).getString("av"));
        assertEquals(me.id, host.heard(3, null).getJSONObject("p").getString("u"));

        host.say(1, "welcome all");
        await(() -> chatShows("welcome all"));
        // An all-blank line goes through the same buttons; the asserts below check that the host
        // never heard it, either as sent or trimmed to empty.
        say("   ");
        say("glad to be here");
        await(() -> host.heard(1, "glad to be here") != null);
        assertEquals(me.id, host.heard(1, "glad to be here").getString("u"));
        assertNull(host.heard(1, ""));
        assertNull(host.heard(1, "   "));

        // One tap on this button must give exactly one like on the server and a type 2 message
        // with text "1".
        player.findViewById(R.id.four).performClick();
        await(() -> host.heard(2, "1") != null);
        assertEquals(1, stream.likes);
    }

    @Test
    public void giftsLowerTheBalanceAndReachTheRoom() throws Exception {
        watch("Viewer Three", "13800138603");
        CoinRoutes coins = server.area(CoinRoutes.class);
        // A paid order gives the viewer the coins that the panel then shows as 60.
        coins.markPaid(coins.order(me, "1", "wechat"));
        player.findViewById(R.id.six).performClick();
        await(() -> popup() != null && popup().getContentView().findViewById(R.id.giftGridView) != null);
        final View panel = popup().getContentView();
        final TextView balance = (TextView) panel.findViewById(R.id.gift_remain_sum);
        GridView gifts = (GridView) panel.findViewById(R.id.giftGridView);
        // Balance trace for this test: 60, then 50 after the gift at position 1, 49 after position
        // 0, 48 after the second Rose from the combo button, 46 after two more; the failed send
        // and the position 3 attempt leave it at 46.
        assertEquals("60", balance.getText().toString());
        assertEquals(4, gifts.getAdapter().getCount());

        send(panel, 1);
        await(() -> "50".equals(balance.getText().toString()) && host.heard(8, null) != null);
        JSONObject cake = host.heard(8, null);
        assertEquals(me.id, cake.getString("u"));
        assertEquals("2", cake.getJSONObject("p").getString("g"));
        assertEquals("0", cake.getJSONObject("p").getString("c"));

        idle(600);
        send(panel, 0);
        await(() -> "49".equals(balance.getText().toString()));
        idle(600);
        panel.findViewById(R.id.zhuanShow).performClick();
        await(() -> "48".equals(balance.getText().toString()) && combo("2") != null);
        // Both Rose messages carry the same c value while their cc count goes 1, 2.
        assertEquals(combo("1").getJSONObject("p").getString("c"), combo("2").getJSONObject("p").getString("c"));
        // two quick taps run one countdown (about 2.9 s), not two at twice the pace
        panel.findViewById(R.id.zhuanShow).performClick();
        panel.findViewById(R.id.zhuanShow).performClick();
        ServerHelper.waitFor(() -> combo("3") != null && combo("4") != null);
        // The 2 s idle stays under one 2.9 s countdown but past one run at double pace (about 1.45
        // s), so the ring still showing proves the two taps shared one countdown.
        idle(2000);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.ringSend).getVisibility());
        // a tap whose send fails counts down too, and the ring gives way to the send button
        ServerHelper.failNext("v1/gift/send", null);
        panel.findViewById(R.id.zhuanShow).performClick();
        await(() -> panel.findViewById(R.id.ringSend).getVisibility() == View.GONE);

        idle(600);
        send(panel, 3);
        // Sending the gift at position 3 raises a dialog instead; its positive button must lead to
        // TopupActivity without charging.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(player).peekNextStartedActivity() != null);
        assertEquals(TopupActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertEquals(46, me.balance);
    }

    @Test
    public void aGiftListOfThreePagesSwipesToItsLastPage() throws Exception {
        watch("Viewer Eight", "13800138608");
        StringBuilder list = new StringBuilder();
        for (int i = 1; i <= 17; i++) {
            list.append(i > 1 ? "," : "").append("{\"gift_id\":\"1\",\"name\":\"Rose ").append(i).append("\",\"combo\":\"1\"}");
        }
        // The next v1/gift/list call gets this answer: 17 Roses and a balance of 0. Three pages
        // whose last holds one gift means 8 per page: 8, 8 and 1.
        ServerHelper.failNext("v1/gift/list", "{\"status\":200,\"message\":\"ok\",\"result\":{\"balance\":\"0\",\"list\":[" + list + "]}}");
        player.findViewById(R.id.six).performClick();
        await(() -> popup() != null && popup().getContentView().findViewById(R.id.face_viewPager) != null);
        ViewPager pages = (ViewPager) popup().getContentView().findViewById(R.id.face_viewPager);
        pages.setCurrentItem(1);
        idle(600);
        pages.setCurrentItem(2);
        idle(600);
        GridView last = (GridView) pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.gift_grid_view);
        // With ViewPager's default offscreen limit of one, on the third page only the second and
        // third pages stay built, the third added last.
        assertEquals(2, pages.getChildCount());
        assertEquals(1, last.getAdapter().getCount());
        assertEquals("Rose 17", ((TextView) last.getAdapter().getView(0, null, last).findViewById(R.id.gift_name)).getText().toString());
    }

    @Test
    public void anOnDemandVideoGoesOnWhereItWasPaused() throws Exception {
        LivingActivity living = hotList("Viewer Nine", "13800138609");
        tapStream(living, stream);
        ServerHelper.waitFor(() -> shadowOf(living).peekNextStartedActivity() != null);
        // Adds an .m3u8 playback path to the intent the list tap produced, so the player opens a
        // recorded video rather than the live feed.
        Intent replay = shadowOf(living).getNextStartedActivity().putExtra("videoPath", "http://live.liveshow.example/playback/" + stream.id + ".m3u8");
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, replay).setup();
        player = controller.get();
        final VideoView video = (VideoView) player.findViewById(R.id.video_view);
        // The opening's stream status is answered first, so its answer can't restart the video later.
        await(() -> video.isPlaying() && MediaPlayer.getHttpClient().getDispatcher().getRunningCallCount() == 0);
        // The shown VideoView counts its position from SystemClock.uptimeMillis, which idling
        // moves on, so after 5 s the position is about 5000 ms.
        idle(5000);
        controller.pause();
        controller.resume();
        // The status asked for on resume is answered while the video still opens.
        ServerHelper.waitFor(() -> MediaPlayer.getHttpClient().getDispatcher().getRunningCallCount() == 0);
        await(() -> video.isPlaying());
        // Reopening through setVideoPath would reset the position to 0 and count from there, far
        // below 5000 after so short a wait.
        assertTrue(video.getCurrentPosition() >= 5000);
    }

    @Test
    public void followTheHostFromTheTopBarAndReportTheStream() throws Exception {
        watch("Viewer Four", "13800138604");
        player.findViewById(R.id.topMaster).performClick();
        await(() -> popup() != null && popup().getContentView().findViewById(R.id.guanzhuBtn) != null);
        View card = popup().getContentView();
        assertEquals(stream.user.nickname, ((TextView) card.findViewById(R.id.userText)).getText().toString());
        card.findViewById(R.id.guanzhuBtn).performClick();
        await(() -> server.follows(me.id, stream.user.id));
        // The follower count on the host's card must then read 1.
        await(() -> "1".equals(((TextView) card.findViewById(R.id.guzhuNumber)).getText().toString()));

        player.findViewById(R.id.jubao).performClick();
        // Picks the first entry of the report list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final String reported = player.getString(R.string.report_success);
        await(() -> stream.reportedBy.contains(me.id) && reported.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void weChatAndWeiboSharesAreTracked() throws Exception {
        watch("Viewer Five", "13800138605");
        player.findViewById(R.id.five).performClick();
        popup().getContentView().findViewById(R.id.wechat_share).performClick();
        Intent wechat = shadowOf(player).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wechat.getComponent().getClassName());
        // Robolectric only records the started intent, so the WeChat entry activity is built from
        // it by hand.
        Robolectric.buildActivity(WXEntryActivity.class, wechat).setup();
        idle(600);
        player.findViewById(R.id.five).performClick();
        popup().getContentView().findViewById(R.id.weibo_share).performClick();
        final String shared = player.getString(R.string.share_to_weibo_success);
        // Both shares must reach the server's tracked events as share_send for this viewer, with
        // sources "w" and "b".
        await(() -> shared.equals(ShadowToast.getTextOfLatestToast()) && tracked("w") && tracked("b"));
    }

    @Test
    public void closingStopsWatchingAndTheRoomHearsTheViewerLeave() throws Exception {
        watch("Viewer Six", "13800138606");
        player.findViewById(R.id.live_close).performClick();
        await(() -> player.isFinishing() && host.heard(4, null) != null);
        assertEquals(me.id, host.heard(4, null).getJSONObject("p").getString("u"));
        assertFalse(stream.viewers.contains(me.id));
    }

    @Test
    public void anEndedFeedPlaysAgainWhileLiveAndShowsTheSummaryOnceClosed() throws Exception {
        watch("Viewer Seven", "13800138607");
        final VideoView video = (VideoView) player.findViewById(R.id.video_view);
        // endFeedForTest pauses the video and fires its completion listener; with the stream still
        // live the player must be playing again.
        video.endFeedForTest();
        await(() -> video.isPlaying());
        assertNull(summary());

        player.findViewById(R.id.four).performClick();
        await(() -> stream.likes == 1);
        // The stream ends on the server before the second feed end, so this time the player must
        // show the summary popup instead of replaying.
        stream.live = false;
        video.endFeedForTest();
        await(() -> summary() != null);
        assertEquals("1", ((TextView) summary().findViewById(R.id.renci)).getText().toString());
        assertEquals("1", ((TextView) summary().findViewById(R.id.dianzan)).getText().toString());
        summary().findViewById(R.id.finishBtn).performClick();
        assertTrue(player.isFinishing());
    }

    /** Signs in and opens the hot list (the way to the player); returns once it shows. */
    private LivingActivity hotList(String nickname, String phone) throws Exception {
        me = ServerHelper.signedIn(server, nickname, phone);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivingActivity.class);
        LivingActivity living = Robolectric.buildActivity(LivingActivity.class, intent).setup().get();
        // setup() runs the list through create, start and resume; it counts as loaded once the
        // latest dialog is no longer showing.
        ServerHelper.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return living;
    }

    private static void tapStream(LivingActivity living, ApiServer.Post post) {
        ListView list = (ListView) living.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by activity id, not position; each matching row's view is built
            // fresh from the adapter and its image clicked. A post not in the list is never
            // tapped.
            if (post.id.equals(((HostStreamMode) list.getAdapter().getItem(i)).getActivity_id())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.home_main_image).performClick();
            }
        }
    }

    /** Taps the host's stream in the hot list; returns once the player plays and has joined the room. */
    private void watch(String nickname, String phone) throws Exception {
        open(hotList(nickname, phone));
    }

    private void open(final LivingActivity living) throws Exception {
        tapStream(living, stream);
        ServerHelper.waitFor(() -> shadowOf(living).peekNextStartedActivity() != null);
        // Robolectric only records the started intent, so the player is built from it by hand and
        // run through create, start and resume.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(living).getNextStartedActivity()).setup();
        player = controller.get();
        final VideoView video = (VideoView) player.findViewById(R.id.video_view);
        // Ready means the video is playing and the host has heard the viewer's type 3 message.
        await(() -> video.isPlaying() && host.heard(3, null) != null);
    }

    /** Types a chat line and sends it, as the chat button and the send button do. */
    private void say(String line) {
        player.findViewById(R.id.one).performClick();
        ((EditText) player.findViewById(R.id.inputText)).setText(line);
        player.findViewById(R.id.sendMsg).performClick();
    }

    /** Picks the gift at this place in the panel and taps send. */
    private static void send(View panel, int position) {
        GridView gifts = (GridView) panel.findViewById(R.id.giftGridView);
        // Selects the gift through the grid's item click listener, passing the position also as
        // the row id.
        gifts.performItemClick(gifts.getAdapter().getView(position, null, gifts), position, position);
        panel.findViewById(R.id.sendGiftBtn).performClick();
    }

    /** The combo message (8) of the Rose with this running count that the room heard, or null. */
    private JSONObject combo(String count) {
        for (JSONObject message : host.heard(8)) {
            JSONObject gift = message.optJSONObject("p");
            // Rose is gift_id "1" here; matching cc picks one step of a run, so combo("2") is the
            // second Rose.
            if ("1".equals(gift.optString("g")) && count.equals(gift.optString("cc"))) {
                return message;
            }
        }
        return null;
    }

    private boolean chatShows(String line) {
        ListView chat = (ListView) player.findViewById(R.id.chatListView);
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            if (line.equals(((ChatContentMode) chat.getAdapter().getItem(i)).getP())) {
                return true;
            }
        }
        return false;
    }

    private boolean tracked(String source) {
        for (Map<String, String> event : server.trackedEvents()) {
            if (me.id.equals(event.get("user_id")) && "share_send".equals(event.get("event_type"))
                    && source.equals(event.get("source"))) {
                return true;
            }
        }
        return false;
    }

    /** The stream-ended summary on screen, or null. */
    private static View summary() {
        PopupWindow popup = popup();
        // The latest popup may also be the gift panel, share sheet or host card, so it counts as
        // the summary only when showing and holding the renci view.
        return popup != null && popup.isShowing() && popup.getContentView().findViewById(R.id.renci) != null
                ? popup.getContentView() : null;
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void idle(long millis) {
        // idleFor runs everything due in that span and moves the clock on by it, which also moves
        // SystemClock.uptimeMillis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper 100 ms at a time until the condition holds. */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Each try advances the main looper by 100 ms before checking; ServerHelper.waitFor
        // decides how long to keep trying.
        ServerHelper.waitFor(() -> {
            idle(100);
            return condition.getAsBoolean();
        });
    }
}
