/*
 * Robolectric tests that gifts received show up as income and that the withdraw button routes an
 * account without a bound WeChat login through the bind screen and on to the withdraw prompt. Each
 * test signs a user in on the server from ServerHelper.connect, then drives screens by hand:
 * open() starts IncomeActivity and waits for its income request, bind() follows the intent the
 * withdraw button started through BindWeChatActivity and WXEntryActivity, and
 * assertWithdrawPrompt() checks the dialog that results. Since activities only record the intents
 * they start, each test consumes those intents and builds the next screen itself. The second test
 * shows that a WeChat account already bound to one user is refused for another.
 */
package com.pritatix.mediaplay;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.server.CoinRoutes;
import com.pritatix.mediaplay.widget.PromptDialog;
import com.pritatix.mediaplay.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomeTest {

    /** Each test is a fresh app process: drop the WeChatUtil singleton of an earlier test. */
    @Before
    public void freshWeChatUtil() throws Exception {
        ServerHelper.freshProcess();
    }

    @Test
    public void incomeFromGiftsThenBindingWeChatLeadsToTheWithdrawPrompt() throws Exception {
        ApiServer server = ServerHelper.connect();
        CoinRoutes coins = server.area(CoinRoutes.class);
        ApiServer.User me = ServerHelper.signedIn(server, "Income A", "13900101031");
        ApiServer.User viewer = server.addUser("Income Viewer", ServerHelper.png(Color.RED, 16));
        // A paid order gives the viewer coins to spend; the two gifts are what the income screen
        // must then report as "101".
        coins.markPaid(coins.order(viewer, "2", "wechat"));
        coins.sendGift(viewer, me, "3");
        coins.sendGift(viewer, me, "1");

        ActivityController<IncomeActivity> controller = open("101");
        IncomeActivity income = controller.get();
        // No WeChat login is bound yet, so withdrawing starts the bind screen; bind() reads that
        // started intent.
        income.findViewById(R.id.output_btn).performClick();
        BindWeChatActivity bind = bind(income);
        // The bind answer arrives asynchronously, so the test waits until the bind screen has
        // started its next screen before taking it.
        ServerHelper.waitFor(() -> shadowOf(bind).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, which is then handed to the screen that is
        // already open.
        Intent back = shadowOf(bind).getNextStartedActivity();
        assertEquals(IncomeActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(bind.getString(R.string.wechat_bind_success), ShadowToast.getTextOfLatestToast());
        assertTrue(bind.isFinishing());

        // IncomeActivity is singleTask: the bound answer comes back to the open screen
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                income.getPackageManager().getActivityInfo(income.getComponentName(), 0).launchMode);
        // Delivering the intent to the existing controller, not building a new activity, matches
        // the singleTask launch mode checked above; the screen must then show the prompt itself.
        controller.newIntent(back);
        assertWithdrawPrompt(income);

        // A fresh screen after binding goes straight to the prompt, which shows the binding was
        // kept.
        IncomeActivity reopened = open("101").get();
        reopened.findViewById(R.id.output_btn).performClick();
        assertWithdrawPrompt(reopened);
        // open() cleared the started intents, so null means this withdraw click started no bind
        // screen.
        assertNull(shadowOf(reopened).getNextStartedActivity());
    }

    @Test
    public void weChatAccountBoundToAnotherUserIsRefused() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Income B", "13900101032");
        // A user with no gifts, so the income text must read "0" once the request completes.
        IncomeActivity first = open("0").get();
        first.findViewById(R.id.output_btn).performClick();
        BindWeChatActivity done = bind(first);
        // The first binding has to finish before the second user signs in, or both would race for
        // the same account.
        ServerHelper.waitFor(() -> done.isFinishing());

        // The second user goes through the same WeChat entry, so the server sees an account
        // already bound to the first user.
        ServerHelper.signedIn(server, "Income C", "13900101033");
        IncomeActivity second = open("0").get();
        second.findViewById(R.id.output_btn).performClick();
        BindWeChatActivity refused = bind(second);
        final String message = refused.getString(R.string.user_binded);
        ServerHelper.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // The refused bind screen starts nothing, not even a return to the income screen.
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    /**
     * Opened as the profile's income button does; waits for the withdraw answer (its progress
     * dialog closed: the layout's own "0" shows before) and the income the server holds.
     */
    private static ActivityController<IncomeActivity> open(final String income) throws Exception {
        ActivityController<IncomeActivity> controller = Robolectric.buildActivity(IncomeActivity.class).setup();
        final TextView text = (TextView) controller.get().findViewById(R.id.income_text);
        // Taken right after setup, the latest dialog is the progress dialog shown while the
        // withdraw request runs.
        final Dialog progress = ShadowDialog.getLatestDialog();
        ServerHelper.waitFor(() -> !progress.isShowing() && income.equals(text.getText().toString()));
        // Clearing the recorded intents lets later checks see only what the test's own clicks
        // start.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller;
    }

    /** The bind screen the withdraw button opened, its bind tapped and WeChat's code delivered. */
    private static BindWeChatActivity bind(IncomeActivity income) {
        Intent intent = shadowOf(income).getNextStartedActivity();
        assertEquals(BindWeChatActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so any extras the income screen sent reach the bind
        // screen.
        BindWeChatActivity bind = Robolectric.buildActivity(BindWeChatActivity.class, intent).setup().get();
        bind.findViewById(R.id.wechat_bind_btn).performClick();
        Intent wechat = shadowOf(bind).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wechat.getComponent().getClassName());
        // Setting WXEntryActivity up with the intent is enough to send the answer back; no tap is
        // needed there.
        Robolectric.buildActivity(WXEntryActivity.class, wechat).setup();
        return bind;
    }

    private static void assertWithdrawPrompt(IncomeActivity income) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PromptDialog);
        assertTrue(dialog.isShowing());
        // The message is found by position, as the first child of the view that holds the button
        // row, so a change to the PromptDialog layout breaks this lookup.
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.dialog_confirm).getParent();
        TextView message = (TextView) ((ViewGroup) buttons.getParent()).getChildAt(0);
        assertEquals(income.getString(R.string.now_output_prompt), message.getText().toString());
    }
}
