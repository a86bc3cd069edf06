/*
 * Drives the broadcaster screen end to end under Robolectric against the in-process ApiServer and
 * ChatServer. prepare signs a host in, starts a stream from LiveActivity and keeps the intent that
 * screen starts; open then builds NewMediaPlayerActivity with it and waits until the stream is up
 * and the host is in the chat room. ChatClient objects act as viewers in the room, and server
 * routes send gifts and likes. Every wait goes through await, which pumps the main looper and
 * drives WebSocketService by hand. The fields are shared per test: prepare sets server and stream,
 * open sets controller and host, await owns service, and leave tears it all down.
 */
package com.pritatix.mediaplay;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pritatix.mediaplay.mode.ChatContentMode;
import com.galbeno.library.ApngDrawable;
import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.server.ChatServer;
import com.pritatix.mediaplay.server.CoinRoutes;
import com.pritatix.mediaplay.server.LiveRoutes;
import com.pritatix.mediaplay.ui.pushflow.NewMediaPlayerActivity;
import com.pritatix.mediaplay.ui.videoplay.service.WebSocketService;
import com.pritatix.mediaplay.ui.videoplay.widget.PlayerChatListWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewMediaPlayerActivityTest {

    /**
     * Set by prepare from ServerHelper.connect; stream is the first post on that server, which is
     * the host's live stream.
     */
    private ApiServer server;
    private ApiServer.Post stream;
    /**
     * Stays null until open runs, which leave uses to skip teardown.
     */
    private ActivityController<NewMediaPlayerActivity> controller;
    /**
     * The one WebSocketService instance that await builds from recorded start requests; it is
     * nulled when a stop is recorded, which leave waits for.
     */
    private ServiceController<WebSocketService> service;
    private NewMediaPlayerActivity host;

    @Before
    public void freshProcess() throws Exception {
        // Runs before each test so that state left by an earlier test does not carry into the next
        // one.
        ServerHelper.freshProcess();
    }

    @After
    public void leave() throws Exception {
        if (controller != null) {
            // Taking the screen through pause, stop and destroy must lead to a recorded service
            // stop; await handles that stop and clears service, so no service survives into the
            // next test.
            controller.pause().stop().destroy();
            await(() -> service == null);
        }
    }

    @Test
    public void goingLiveStreamsAndJoinsTheRoom() throws Exception {
        Intent intent = prepare("Host One", "13800138401", "Evening chat");
        ApiServer.User early = server.addUser("Early Viewer", null);
        // This viewer joins before the screen opens, so the opened screen must show it at once:
        // one avatar in the strip and a count of 1.
        new ChatClient(stream.id, early.id);
        open(intent);

        // The loading dialog must be closed once the stream is up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Evening chat", text(R.id.head_top_widget, R.id.title));
        assertEquals(host.getString(R.string.live_watch_info, "1"), text(R.id.head_top_widget, R.id.water));
        assertEquals(1, strip().getAdapter().getItemCount());
        // Going live also marks the stream as live on the server.
        assertTrue(stream.live);
    }

    @Test
    public void roomTrafficShowsAndOwnChatReachesTheRoom() throws Exception {
        open(prepare("Host Two", "13800138402", "Talk show"));
        ApiServer.User guest = server.addUser("Guest Two", null);
        ChatClient viewer = new ChatClient(stream.id, guest.id);
        // Joins arrive over the socket after the screen is open, so they are awaited rather than
        // asserted.
        await(() -> strip().getAdapter().getItemCount() == 1);
        assertEquals(host.getString(R.string.live_watch_info, "1"), text(R.id.head_top_widget, R.id.water));
        // The join notice is the nickname, two spaces, then the fixed joined text.
        assertEquals("Guest Two  加入了直播", text(R.id.play_chat_widget, R.id.tv_notify));

        // Type 1 carries chat text, the same type that heard(1, ...) reads back later.
        viewer.say(1, "hello host");
        await(() -> chatShows("hello host"));
        // A one-element array lets the listener count heart views added to favorLayout, because a
        // captured local must stay effectively final.
        final int[] hearts = {0};
        ((ViewGroup) host.findViewById(R.id.favorLayout)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        hearts[0]++;
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        // Type 2 with "1" is a like: one heart view is added and the server counts one like.
        viewer.say(2, "1");
        await(() -> hearts[0] == 1);
        assertEquals(1, stream.likes);

        host.findViewById(R.id.chat_btn).performClick();
        // The chat button shows a popup whose content holds the input field and the send button.
        View input = popup().getContentView();
        ((EditText) input.findViewById(R.id.inputText)).setText("welcome");
        input.findViewById(R.id.sendMsg).performClick();
        await(() -> viewer.heard(1, "welcome") != null);
        // The message relayed to the viewer carries the host's user id in "u".
        assertEquals(stream.user.id, viewer.heard(1, "welcome").getString("u"));
        await(() -> chatShows("welcome"));

        // Once the viewer's socket is closed, the strip empties and the count falls to 0.
        viewer.closeBlocking();
        await(() -> strip().getAdapter().getItemCount() == 0);
        assertEquals(host.getString(R.string.live_watch_info, "0"), text(R.id.head_top_widget, R.id.water));
    }

    @Test
    public void giftsShowAsBannersAndFullScreenWithTheTicketCount() throws Exception {
        // GiftCacheTest prepares gift storage, and cacheGifts fills it from CoinRoutes before the
        // screen opens, so the screen can resolve the gifts it receives.
        new GiftCacheTest().freshRealm();
        Intent intent = prepare("Host Five", "13800138405", "Gift show");
        CoinRoutes coins = server.area(CoinRoutes.class);
        GiftCacheTest.cacheGifts(coins);
        open(intent);
        ApiServer.User guest = server.addUser("Guest Five", null);
        // A paid order gives the guest coins to spend on gifts.
        coins.markPaid(coins.order(guest, "2", "wechat"));
        new ChatClient(stream.id, guest.id);
        await(() -> strip().getAdapter().getItemCount() == 1);

        LiveRoutes live = server.area(LiveRoutes.class);
        live.sendGift(guest, stream, "2", null, null);
        final ViewGroup banners = (ViewGroup) host.findViewById(R.id.gift_container);
        // One gift message must yield both a banner in gift_container and a ticket count of 10.
        await(() -> banners.getChildCount() == 1 && "10".equals(text(R.id.miao_ticket_tv, R.id.tv)));
        assertEquals("送了Cake", ((TextView) banners.findViewById(R.id.giftName)).getText().toString());
        // The gift also adds a line to the chat list.
        assertTrue(chatShows(host.getString(R.string.user_send_gift, "Cake")));

        ShadowChoreographer.setPaused(true); // APNG frames follow the clock alone
        // The second gift is the full-screen kind, shown as an APNG drawable in
        // full_screen_gift_view; its tickets raise the count from 10 to 110.
        live.sendGift(guest, stream, "3", null, null);
        final ImageView full = (ImageView) host.findViewById(R.id.full_screen_gift_view);
        // the ticket count (10) comes after the gift (8), in a message of its own
        await(() -> full.getVisibility() == View.VISIBLE && full.getDrawable() instanceof ApngDrawable
                && "110".equals(text(R.id.miao_ticket_tv, R.id.tv)));
        // The server charges both gifts to the guest's balance.
        assertEquals(220, guest.balance);
    }

    @Test
    public void aComboThatFoundBothBannersTakenShowsOnceOneIsFree() throws Exception {
        open(prepare("Host Six", "13800138406", "Combo show"));
        CoinRoutes coins = server.area(CoinRoutes.class);
        LiveRoutes live = server.area(LiveRoutes.class);
        ApiServer.User cakes = server.addUser("Cake Giver", null);
        ApiServer.User roses = server.addUser("Rose Giver", null);
        coins.markPaid(coins.order(cakes, "1", "wechat"));
        coins.markPaid(coins.order(roses, "1", "wechat"));
        // Only the rose giver is in the room; the cake giver sends through the server without
        // joining.
        new ChatClient(stream.id, roses.id);
        await(() -> strip().getAdapter().getItemCount() == 1);
        final ViewGroup one = (ViewGroup) host.findViewById(R.id.gift_container);
        final ViewGroup two = (ViewGroup) host.findViewById(R.id.gift_container_two);
        // Two cake gifts fill both banner slots before the rose combo starts, so the combo finds
        // no free slot.
        live.sendGift(cakes, stream, "2", null, null);
        live.sendGift(cakes, stream, "2", null, null);
        String combo = (String) live.sendGift(roses, stream, "1", "0", "1").get("combo_id");
        // 21 is 10 + 10 for the two cakes plus 1 for the rose, so all three gift messages have
        // arrived.
        await(() -> "21".equals(text(R.id.miao_ticket_tv, R.id.tv)));
        // Both cake banners then expire and their slots clear.
        await(() -> one.getChildCount() == 0 && two.getChildCount() == 0);

        // The next step of the same combo, with count "2", must then appear in the freed first
        // slot, labelled "x 2".
        live.sendGift(roses, stream, "1", combo, "2");
        await(() -> one.getChildCount() == 1);
        assertEquals("x 2", ((TextView) one.findViewById(R.id.jiabeiText)).getText().toString());
    }

    @Test
    public void viewerCardFollowsAndUnfollows() throws Exception {
        open(prepare("Host Three", "13800138403", "Card show"));
        ApiServer.User guest = server.addUser("Guest Three", null);
        new ChatClient(stream.id, guest.id);
        // This waits on the child count rather than the adapter count, so the avatar view exists
        // and can be clicked.
        await(() -> strip().getChildCount() == 1);

        strip().getChildAt(0).performClick();
        final View card = popup().getContentView();
        // The card's nickname is filled in by a request, so it is awaited.
        await(() -> "Guest Three".equals(((TextView) card.findViewById(R.id.userText)).getText().toString()));
        card.findViewById(R.id.guanzhuBtn).performClick();
        // Each click toggles the follow on the server; the card's follow count goes from 0 to 1
        // after following.
        await(() -> server.follows(stream.user.id, guest.id));
        await(() -> "1".equals(((TextView) card.findViewById(R.id.guzhuNumber)).getText().toString()));
        card.findViewById(R.id.guanzhuBtn).performClick();
        await(() -> !server.follows(stream.user.id, guest.id));

        ServerHelper.failNext("v1/user_info", null); // a card whose user info fails follows from 0
        strip().getChildAt(0).performClick();
        final View second = popup().getContentView();
        second.findViewById(R.id.guanzhuBtn).performClick();
        await(() -> server.follows(stream.user.id, guest.id));
        await(() -> "1".equals(((TextView) second.findViewById(R.id.guzhuNumber)).getText().toString()));

        // The host's own card, opened from the header, hides the follow button.
        host.findViewById(R.id.head_top_widget).performClick();
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.guanzhuBtn).getVisibility());
    }

    @Test
    public void closingEndsTheStreamWithItsSummary() throws Exception {
        open(prepare("Host Four", "13800138404", "Short show"));
        ApiServer.User guest = server.addUser("Guest Four", null);
        ChatClient viewer = new ChatClient(stream.id, guest.id);
        viewer.say(2, "1");
        viewer.say(2, "1");
        // Both likes must be counted before closing, so that the summary can show 2.
        await(() -> stream.likes == 2);

        host.findViewById(R.id.live_close_btn).performClick();
        // Closing leads to a summary popup; the latest popup is polled until it is the one holding
        // renci.
        await(() -> popup() != null && popup().getContentView().findViewById(R.id.renci) != null);
        View summary = popup().getContentView();
        assertFalse(stream.live);
        // The summary shows one viewer, two likes and the stream's title, and the server no longer
        // has the stream live.
        assertEquals("1", ((TextView) summary.findViewById(R.id.renci)).getText().toString());
        assertEquals("2", ((TextView) summary.findViewById(R.id.dianzan)).getText().toString());
        assertEquals("Short show", ((TextView) summary.findViewById(R.id.topTitle)).getText().toString());
        summary.findViewById(R.id.finishBtn).performClick();
        // Tapping finish ends the activity.
        assertTrue(host.isFinishing());
    }

    /** Signs the host in and starts a stream from the prepare screen; returns the intent it opens. */
    private Intent prepare(String nickname, String phone, String title) throws Exception {
        server = ServerHelper.connect();
        ServerHelper.signedIn(server, nickname, phone);
        final LiveActivity live = Robolectric.buildActivity(LiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)).setup().get();
        ((EditText) live.findViewById(R.id.input_title)).setText(title);
        // Starting the recording creates the stream on the server and then starts the broadcaster
        // screen asynchronously, hence the wait.
        live.findViewById(R.id.toggleRecording_button).performClick();
        ServerHelper.waitFor(() -> shadowOf(live).peekNextStartedActivity() != null);
        // A fresh server has no other posts, so the first one is this stream.
        stream = server.posts().get(0);
        // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at.
        return shadowOf(live).getNextStartedActivity();
    }

    /** Opens the broadcaster screen; returns once it streams and has joined the room. */
    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(NewMediaPlayerActivity.class, intent).setup();
        host = controller.get();
        // The expected count comes from the viewers already on the stream, so a viewer who joined
        // before opening is included.
        final String count = host.getString(R.string.live_watch_info, String.valueOf(stream.viewers.size()));
        // Waits until the loading dialog is gone, the head shows that count, and the host has
        // joined the chat room.
        await(() -> !ShadowDialog.getLatestDialog().isShowing() && count.equals(text(R.id.head_top_widget, R.id.water))
                && ChatServer.inRoom(stream.id, stream.user.id));
    }

    /** Runs the main looper 100 ms at a time, playing Android's service manager, until the condition holds. */
    private void await(final BooleanSupplier condition) throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        ServerHelper.waitFor(() -> {
            // Robolectric only records startService calls, so every recorded start is drained
            // here: the first creates the service, and each one is delivered through
            // onStartCommand.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) {
                    service = Robolectric.buildService(WebSocketService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, 0);
            }
            // A recorded stop destroys the instance, and the next start then builds a new one.
            if (service != null && shadowOf(app).getNextStoppedService() != null) {
                service.destroy();
                service = null;
            }
            // Advances the main looper's clock by 100 ms and runs whatever falls due, so timers
            // and posted callbacks move on between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private RecyclerView strip() {
        return (RecyclerView) host.findViewById(R.id.galleryList);
    }

    private String text(int widget, int id) {
        return ((TextView) host.findViewById(widget).findViewById(id)).getText().toString();
    }

    private boolean chatShows(String line) {
        for (ChatContentMode item : ((PlayerChatListWidget) host.findViewById(R.id.play_chat_widget)).getDataList()) {
            // Matches a chat item's text exactly, not by substring.
            if (line.equals(item.getP())) {
                return true;
            }
        }
        return false;
    }

    private static PopupWindow popup() {
        // Returns the latest popup shown anywhere in the app, or null until one has been shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
