package com.pritatix.mediaplay;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.server.CoinRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftRecordTest {

    @Test
    public void giftsReceivedFromViewersShowSenderGiftAndCoinsNewestFirst() throws Exception {
        ApiServer server = ServerHelper.connect();
        CoinRoutes coins = server.area(CoinRoutes.class);
        ApiServer.User me = ServerHelper.signedIn(server, "Gift Host", "13800138121");
        ApiServer.User viewer = server.addUser("Gift Viewer", ServerHelper.png(Color.RED, 16));
        ApiServer.User other = server.addUser("Gift Other", ServerHelper.png(Color.RED, 16));
        coins.markPaid(coins.order(viewer, "2", "alipay"));
        coins.sendGift(viewer, me, "1");
        coins.sendGift(viewer, other, "2");
        coins.sendGift(viewer, me, "3");

        IncomeActivity income = Robolectric.buildActivity(IncomeActivity.class).setup().get();
        shadowOf(income).clearNextStartedActivities();
        income.findViewById(R.id.check_gift_container).performClick();
        Intent intent = shadowOf(income).getNextStartedActivity();
        GiftRecordActivity activity = Robolectric.buildActivity(GiftRecordActivity.class, intent).setup().get();

        final ListView list = (ListView) activity.findViewById(R.id.gift_record_list);
        ServerHelper.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Gift Viewer sent you Yacht", text(list, 0, R.id.gift_record_text));
        assertEquals("100", text(list, 0, R.id.gift_record_price));
        assertEquals("Gift Viewer sent you Rose", text(list, 1, R.id.gift_record_text));
        assertEquals("1", text(list, 1, R.id.gift_record_price));
        assertEquals(View.GONE, activity.findViewById(R.id.gift_record_no_data).getVisibility());
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
