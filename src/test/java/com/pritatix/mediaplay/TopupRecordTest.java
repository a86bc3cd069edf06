package com.pritatix.mediaplay;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.server.CoinRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopupRecordTest {

    @Test
    public void paidOrdersShowNewestFirstWithDateAndTimeTwelveAPage() throws Exception {
        ApiServer server = ServerHelper.connect();
        CoinRoutes coins = server.area(CoinRoutes.class);
        ApiServer.User me = ServerHelper.signedIn(server, "Record A", "13800138111");
        for (int i = 0; i < 12; i++) {
            coins.markPaid(coins.order(me, "2", "wechat"));
        }
        CoinRoutes.Order newest = coins.order(me, "3", "alipay");
        coins.markPaid(newest);
        coins.order(me, "1", "alipay");

        final TopupRecordActivity activity = open();
        final ListView list = (ListView) activity.findViewById(R.id.topup_record_list);
        ServerHelper.waitFor(() -> list.getAdapter().getCount() == 12);
        View row = list.getAdapter().getView(0, null, list);
        Date paid = new Date(newest.paidTime);
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(paid), text(row, R.id.topup_record_date));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(paid), text(row, R.id.topup_record_time));
        assertEquals("¥98", text(row, R.id.topup_record_price));
        assertEquals("¥30", text(list.getAdapter().getView(11, null, list), R.id.topup_record_price));
        assertEquals(View.GONE, activity.findViewById(R.id.topup_record_no_data).getVisibility());

        // scrolled to the last row and stopped there: the next page, without the unpaid order
        list.setSelection(11);
        ServerHelper.waitFor(() -> list.getLastVisiblePosition() == 11);
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ServerHelper.waitFor(() -> list.getAdapter().getCount() == 13);
        assertEquals("¥30", text(list.getAdapter().getView(12, null, list), R.id.topup_record_price));
    }

    @Test
    public void emptyViewUntilAPaidOrderIsPulledIn() throws Exception {
        ApiServer server = ServerHelper.connect();
        CoinRoutes coins = server.area(CoinRoutes.class);
        ApiServer.User me = ServerHelper.signedIn(server, "Record B", "13800138112");
        coins.order(me, "1", "wechat");

        final TopupRecordActivity activity = open();
        final View empty = activity.findViewById(R.id.topup_record_no_data);
        ServerHelper.waitFor(() -> empty.getVisibility() == View.VISIBLE);

        coins.markPaid(coins.orders(me).get(0));
        activity.onRefresh();
        final ListView list = (ListView) activity.findViewById(R.id.topup_record_list);
        ServerHelper.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("¥6", text(list.getAdapter().getView(0, null, list), R.id.topup_record_price));
    }

    /** Opened from the top-up screen's record button. */
    private static TopupRecordActivity open() {
        TopupActivity topup = Robolectric.buildActivity(TopupActivity.class).setup().get();
        shadowOf(topup).clearNextStartedActivities();
        topup.findViewById(R.id.done).performClick();
        Intent intent = shadowOf(topup).getNextStartedActivity();
        return Robolectric.buildActivity(TopupRecordActivity.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
