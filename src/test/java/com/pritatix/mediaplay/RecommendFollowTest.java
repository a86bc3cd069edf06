/*
 * These Robolectric tests cover RecommendFollowActivity, the screen of suggested users opened
 * after a new account is set up. Each test signs in a new phone number through ServerHelper and
 * seeds suggested users on the shared server. openSuggestions() opens the screen and waits for its
 * first rows. Tapping done either follows everyone listed or no one, depending on the follow-all
 * box. It then moves to GroupActivity and finishes the earlier sign-up screens. The paging check
 * is shared with RecommendPeopleTest through its static helper.
 */
package com.pritatix.mediaplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pritatix.mediaplay.mode.MyRecommendationMode;
import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendFollowTest {

    @Test
    public void newUserFollowsAllSuggestionsAndGoesToGroups() throws Exception {
        ApiServer server = ServerHelper.connect();
        seed(server, "Suggested A");
        // LoginActivity is built before sign-in so the test can later check that finishing the
        // flow closes it too.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // CreateProfileActivity is opened with the intent the phone sign-in screen started, as a
        // new user would reach it.
        Activity profile = Robolectric.buildActivity(CreateProfileActivity.class,
                ServerHelper.signIn(server, "13800138201")).setup().get();
        // The signed-in user is found through the cookie the app stored, not from the phone
        // number.
        ApiServer.User me = server.userOfCookie(ShareedPreferenceUtils.getLocalCookie(login));

        final RecommendFollowActivity activity = openSuggestions();
        // The follow-all box starts checked, so tapping done without changing it should follow
        // everyone suggested.
        assertTrue(((CheckBox) activity.findViewById(R.id.follow_all_box)).isChecked());
        activity.findViewById(R.id.done).performClick();
        // With follow-all on, the next screen starts only after the request completes, so the test
        // waits for it.
        ServerHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(GroupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The loop checks every user the screen listed, which may include users left by earlier
        // tests, not just the seeded ones.
        for (String id : suggested(activity)) {
            assertTrue(id, server.follows(me.id, id));
        }
        // Done must also finish the login and profile screens, so "back" does not return to the
        // sign-up flow.
        assertTrue(activity.isFinishing());
        assertTrue(login.isFinishing());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void newUserFollowsNobodyAndGoesToGroups() throws Exception {
        ApiServer server = ServerHelper.connect();
        seed(server, "Suggested B");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ServerHelper.signIn(server, "13800138202");
        ApiServer.User me = server.userOfCookie(ShareedPreferenceUtils.getLocalCookie(login));

        RecommendFollowActivity activity = openSuggestions();
        CheckBox followAll = (CheckBox) activity.findViewById(R.id.follow_all_box);
        // A click unchecks the box, so done should follow nobody.
        followAll.performClick();
        assertFalse(followAll.isChecked());
        activity.findViewById(R.id.done).performClick();

        // With nothing to follow, GroupActivity starts at once on the click, with no wait.
        assertEquals(GroupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The pause gives any follow request that was sent time to reach the server before the
        // test asserts that none did.
        Thread.sleep(300);
        for (String id : suggested(activity)) {
            assertFalse(id, server.follows(me.id, id));
        }
        assertTrue(login.isFinishing());
    }

    /** A page that fails leaves paging on: the next scroll loads it. */
    @Test
    public void failedPageIsLoadedByTheNextScroll() throws Exception {
        ApiServer server = ServerHelper.connect();
        // 11 seeds of 3 users each make 33 suggestions, more than the 30-row first page the shared
        // helper expects, so a next page exists.
        for (int i = 0; i < 11; i++) {
            seed(server, "Suggested Many " + i);
        }
        ServerHelper.signIn(server, "13800138203");
        RecommendFollowActivity activity = openSuggestions();
        // The activity is passed as the scroll listener that its list's paging relies on.
        RecommendPeopleTest.nextPageLoadsAfterFailures(activity, (ListView) activity.findViewById(R.id.recommend_follow_list));
    }

    /** Three users who finished their profile, each with a small PNG avatar. */
    private static ApiServer.User[] seed(ApiServer server, String name) {
        // The three users are named "name 0" to "name 2", each with a 16 px blue avatar.
        ApiServer.User[] users = new ApiServer.User[3];
        for (int i = 0; i < users.length; i++) {
            users[i] = server.addUser(name + " " + i, ServerHelper.png(Color.BLUE, 16));
        }
        return users;
    }

    /**
     * Opens the screen as CreateProfileActivity does; the list shows the first page of suggestions
     * (the seeded users, or users other tests left on the shared server before them).
     */
    private static RecommendFollowActivity openSuggestions() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendFollowActivity.class);
        final RecommendFollowActivity activity =
                Robolectric.buildActivity(RecommendFollowActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.recommend_follow_list);
        // The first wait is for the adapter and the second for laid-out rows, so callers can click
        // children right away.
        ServerHelper.waitFor(() -> list.getAdapter() != null);
        ServerHelper.waitFor(() -> list.getChildCount() > 0);
        // The follow-all box becomes visible once suggestions have loaded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.follow_all_box).getVisibility());
        return activity;
    }

    /** The ids of the users the screen suggests. */
    private static Set<String> suggested(RecommendFollowActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.recommend_follow_list)).getAdapter();
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only the rows in the adapter are read, so this is the set of users on the pages
            // loaded so far.
            shown.add(((MyRecommendationMode) adapter.getItem(i)).getUser_id());
        }
        return shown;
    }
}
