/*
 * Pays for the first coin price on the top-up screen with WeChat Pay and Alipay, and checks that
 * coins are credited only after the server marks the order paid. PayTask and WXAPIFactory are
 * switched between paid and unpaid answers at each step. They are reset before and after each
 * test, together with a GroupEvents subscriber on the event bus. A payment step clicks the price
 * and waits with awaitOrder for the server's order. It can mark that order paid before the app's
 * pay answer is handled; for WeChat the answer arrives through WXPayEntryActivity.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pritatix.mediaplay.event.GroupEvent;
import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.server.CoinRoutes;
import com.pritatix.mediaplay.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopupTest {

    /**
     * A new counter for each test instance, so counting starts at zero in every test.
     */
    private final GroupEvents events = new GroupEvents();

    /** Each test is a fresh app process: pay stand-ins answer unpaid, WeChatUtil starts anew. */
    @Before
    public void freshProcess() throws Exception {
        PayTask.setPaidForTest(false);
        WXAPIFactory.setPayResultForTest(false);
        ServerHelper.freshProcess();
        MediaPlayer.getEventBus().register(events);
    }

    @After
    public void unpaidAgain() {
        // The answer flags are static on the library classes, so they are reset here too.
        // Unregistering keeps later posts from reaching this test's counter.
        PayTask.setPaidForTest(false);
        WXAPIFactory.setPayResultForTest(false);
        MediaPlayer.getEventBus().unregister(events);
    }

    @Test
    public void weChatPayCreditsOnlyAnOrderMarkedPaid() throws Exception {
        ApiServer server = ServerHelper.connect();
        CoinRoutes coins = server.area(CoinRoutes.class);
        ApiServer.User me = ServerHelper.signedIn(server, "Topup A", "13900101001");
        final TopupActivity activity = open();
        final TextView balance = (TextView) activity.findViewById(R.id.remain_sum);

        // WeChat, the default when supported, answers unpaid: no coins, no event
        payFirstPrice(activity);
        // The unpaid order's effects are checked only after the answer is delivered, so a wrong
        // credit would have had its chance to appear.
        CoinRoutes.Order unpaid = awaitOrder(coins, me, 1);
        deliverWeChatAnswer(activity);
        assertEquals("wechat", unpaid.channel);
        assertEquals(0, unpaid.paidTime);
        assertEquals(0, me.balance);
        assertEquals("0", balance.getText().toString());
        assertEquals(0, events.count);

        WXAPIFactory.setPayResultForTest(true);
        payFirstPrice(activity);
        CoinRoutes.Order order = awaitOrder(coins, me, 2);
        // Marked paid before the WeChat answer is delivered, so the order is already paid when the
        // app handles that answer.
        coins.markPaid(order);
        deliverWeChatAnswer(activity);
        final String credited = String.valueOf(order.price.coins);
        // The balance label updates asynchronously; this waits until it shows the order's coins.
        ServerHelper.waitFor(() -> credited.equals(balance.getText().toString()));
        assertEquals(activity.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        assertEquals(order.price.coins, me.balance);
        assertEquals(1, events.count);
    }

    @Test
    public void alipayUnpaidShowsItsCodeAndPaidShowsTheNewBalance() throws Exception {
        ApiServer server = ServerHelper.connect();
        CoinRoutes coins = server.area(CoinRoutes.class);
        ApiServer.User me = ServerHelper.signedIn(server, "Topup B", "13900101002");
        TopupActivity activity = open();
        final TextView balance = (TextView) activity.findViewById(R.id.remain_sum);
        // Switches the channel to Alipay before paying.
        activity.findViewById(R.id.alipay_pay).performClick();

        payFirstPrice(activity);
        assertEquals("alipay", awaitOrder(coins, me, 1).channel);
        // Expected failure toast, built from the code the unpaid answer returns.
        final String failed = activity.getString(R.string.alipay_fail, "6001");
        ServerHelper.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, me.balance);
        assertEquals(0, events.count);

        PayTask.setPaidForTest(true);
        payFirstPrice(activity);
        CoinRoutes.Order order = awaitOrder(coins, me, 2);
        // Alipay needs no delivery step; its answer comes back inside the app once the order is
        // paid.
        coins.markPaid(order);
        final String credited = String.valueOf(order.price.coins);
        ServerHelper.waitFor(() -> credited.equals(balance.getText().toString()));
        assertEquals(activity.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, events.count);
    }

    /** Opened as the profile and gift screens do; waits for the balance and the price list. */
    private static TopupActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopupActivity.class);
        final TopupActivity activity = Robolectric.buildActivity(TopupActivity.class, intent).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        final ListView list = (ListView) activity.findViewById(R.id.topup_options_list);
        // Waits until all three price rows are laid out before reading the first row's price and
        // the second row's discount.
        ServerHelper.waitFor(() -> list.getChildCount() == 3);
        assertEquals("¥6", ((TextView) list.getChildAt(0).findViewById(R.id.price)).getText().toString());
        assertEquals("10% bonus", ((TextView) list.getChildAt(1).findViewById(R.id.discount)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.remain_sum)).getText().toString());
        return activity;
    }

    private static void payFirstPrice(TopupActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.topup_options_list);
        list.getChildAt(0).findViewById(R.id.price).performClick();
    }

    /**
     * Waits, without running the main looper, until the server holds the user's n-th order: the
     * app has not seen the order yet, so a test can mark it paid before the pay stand-in answers.
     */
    private static CoinRoutes.Order awaitOrder(CoinRoutes coins, ApiServer.User me, int n) throws Exception {
        // Polls up to 500 times at 20 ms, about ten seconds. If fewer than n orders exist by then,
        // get(n - 1) throws and fails the test.
        for (int i = 0; i < 500 && coins.orders(me).size() < n; i++) {
            Thread.sleep(20);
        }
        return coins.orders(me).get(n - 1);
    }

    /** WeChat answers a pay request by starting the app's pay entry activity. */
    private static void deliverWeChatAnswer(final TopupActivity activity) throws Exception {
        ServerHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // The entry activity must finish right after handing the answer on.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get().isFinishing());
        // The condition is true at once; it only gives waitFor one pass over queued work so the
        // answer's effects are in place before the asserts.
        ServerHelper.waitFor(() -> true);
    }

    /**
     * onEvent counts every GroupEvent posted while the subscriber is registered; the tests read
     * count directly.
     */
    public static class GroupEvents {
        int count;

        public void onEvent(GroupEvent event) {
            count++;
        }
    }
}
