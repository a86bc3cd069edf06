/*
 * These Robolectric tests cover RecommendPeopleActivity, the screen for picking people to follow
 * that is opened from the feed. open() waits until rows are laid out, seed() adds pairs of users
 * with avatars, and ServerHelper.failNext shapes single failing answers.
 * nextPageLoadsAfterFailures() and scrollToEnd() work on any list screen that pages through
 * v1/my_recommendation by listening for scroll events. RecommendFollowTest uses the same helper,
 * so a change to it affects both screens.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.mediaplay.mode.MyRecommendationMode;
import com.pritatix.mediaplay.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendPeopleTest {

    /** From the feed's button: the two people picked are followed when done is tapped. */
    @Test
    public void doneFollowsThePeoplePicked() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "People Me 4", "13900080004");
        seed(server, "People Picked");
        final RecommendPeopleActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.recommend_list);
        String[] picked = new String[2];
        for (int i = 0; i < picked.length; i++) {
            // Child i matches adapter item i because the list is still scrolled to the top.
            list.getChildAt(i).findViewById(R.id.follow_box).performClick();
            picked[i] = ((MyRecommendationMode) list.getAdapter().getItem(i)).getUser_id();
        }

        activity.findViewById(R.id.done).performClick();
        // A successful done closes the screen, so waiting for isFinishing also waits for the
        // follow requests.
        ServerHelper.waitFor(activity::isFinishing);
        // Exactly two followings prove that only the picked rows were sent, with no other
        // suggested users.
        assertEquals(2, server.followings(me.id).size());
        for (String id : picked) {
            assertTrue(id, server.follows(me.id, id));
        }
    }

    /** Done with nobody picked stays and sends nothing; "my followings" lists the signed-in user's. */
    @Test
    public void nothingPickedStaysAndMyFollowingsListsMine() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "People Me 5", "13900080005");
        // seed returns the user named exactly "People Known", so the followings list below should
        // show that name.
        server.follow(me, seed(server, "People Known"));
        RecommendPeopleActivity activity = open();

        activity.findViewById(R.id.done).performClick();
        // The pause gives any request time to leave, and the waitFor with an always-true condition
        // then runs the main looper once to deliver a reply.
        Thread.sleep(300);
        ServerHelper.waitFor(() -> true);
        assertFalse(activity.isFinishing());
        // The count is still the one follow made before the screen opened.
        assertEquals(1, server.followings(me.id).size());

        // follow_post_button opens the followings list of the signed-in user.
        activity.findViewById(R.id.follow_post_button).performClick();
        Intent followings = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), followings.getComponent().getClassName());
        UserListActivity mine = Robolectric.buildActivity(UserListActivity.class, followings).setup().get();
        final ListView list = (ListView) mine.findViewById(R.id.user_list);
        // One row is expected because "me" follows exactly one user.
        ServerHelper.waitFor(() -> list.getChildCount() == 1);
        assertEquals("People Known", ((TextView) list.getChildAt(0).findViewById(R.id.user_list_user_name)).getText().toString());
    }

    /**
     * A first answer without a list still hides the progress; a later page that fails leaves
     * paging on, so the next scroll loads it.
     */
    @Test
    public void failedOrListlessAnswersLeaveNeitherProgressNorPagingStuck() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "People Me 9", "13900080009");
        // 16 seeds of 2 users each make 32 users, more than the 30-row first page, so a second
        // page exists.
        for (int i = 0; i < 16; i++) {
            seed(server, "People Many " + i);
        }
        // The first recommendation request gets a list field that is an empty string instead of an
        // array.
        ServerHelper.failNext("v1/my_recommendation", LISTLESS);
        // This activity is built only so the listless answer reaches it; its progress dialog must
        // still close.
        Robolectric.buildActivity(RecommendPeopleActivity.class).setup();
        ServerHelper.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // A second screen is opened with a normal answer for the paging checks.
        RecommendPeopleActivity activity = open();
        nextPageLoadsAfterFailures(activity, (ListView) activity.findViewById(R.id.recommend_list));
    }

    /**
     * The answer has status 200 but a list that is an empty string, so it carries no rows to show.
     */
    private static final String LISTLESS = "{\"status\":200,\"message\":\"ok\",\"result\":{\"list\":\"\"}}";

    /**
     * The recommendations' next page, asked for by scrolling the screen's list of 30 to its end,
     * fails by error status, by network and by an answer without a list; each time the next scroll
     * asks again, and the last one loads it.
     */
    static void nextPageLoadsAfterFailures(AbsListView.OnScrollListener screen, ListView list) throws Exception {
        // The first page holds 30 rows, so each scroll to the end asks for the second page.
        assertEquals(30, list.getCount());
        // A 500 status with message "busy" is expected to show that message in a toast.
        ServerHelper.failNext("v1/my_recommendation", "{\"status\":500,\"message\":\"busy\"}");
        scrollToEnd(screen, list);
        ServerHelper.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("busy"));
        // A null body makes the request fail as a network error.
        ServerHelper.failNext("v1/my_recommendation", null);
        scrollToEnd(screen, list);
        ServerHelper.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("network error"));
        ServerHelper.failNext("v1/my_recommendation", LISTLESS);
        // The first scroll in this loop gets the listless answer and adds nothing. Later scrolls
        // get the real page, and the wait ends once the count exceeds 30.
        ServerHelper.waitFor(() -> scrollToEnd(screen, list) > 30);
    }

    /** Scrolls to the last row and stops there; returns the rows shown. */
    private static int scrollToEnd(AbsListView.OnScrollListener screen, ListView list) {
        // The list is moved to its last row and the main looper is idled, so its layout and
        // visible range are up to date.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is told directly that scrolling has stopped, which is the event its paging
        // check responds to.
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The returned count grows only after a next page has been appended and the looper has run
        // again.
        return list.getCount();
    }

    /** Two users with a finished profile; returns the first. */
    private static ApiServer.User seed(ApiServer server, String name) {
        // The extra user gets a " 2" suffix; the returned user keeps the plain name so tests can
        // find it.
        server.addUser(name + " 2", ServerHelper.png(Color.RED, 16));
        return server.addUser(name, ServerHelper.png(Color.RED, 16));
    }

    /** Opens the screen as HomeFragment and DiscoveryFragment do, once rows are shown. */
    private static RecommendPeopleActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendPeopleActivity.class);
        RecommendPeopleActivity activity =
                Robolectric.buildActivity(RecommendPeopleActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.recommend_list);
        // More than one row is awaited, so tests can pick two children right away.
        ServerHelper.waitFor(() -> list.getChildCount() > 1);
        return activity;
    }
}
