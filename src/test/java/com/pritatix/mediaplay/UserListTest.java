/*
 * Exercises UserListActivity in the three modes picked by the post_type extra: followers (1),
 * followings (2) and user search (3). Each test builds users and follow links directly on the
 * server. It then opens the list through open(), which waits until a first page has laid-out rows,
 * and finds rows by nickname among the visible child views. Follow toggles, paging by twelve on
 * scroll idle, a retry after a failed page, and search words containing & and = are all checked
 * against server state.
 */
package com.pritatix.mediaplay;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.mediaplay.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    /** A user's followers, opened from their profile header: toggles, and rows open profiles. */
    @Test
    public void followersRowsFollowUnfollowAndOpenProfiles() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "People Me 1", "13900080001");
        ApiServer.User star = user(server, "People Star 1");
        ApiServer.User ann = user(server, "People Ann 1");
        ApiServer.User bob = user(server, "People Bob 1");
        // The star has three followers: ann, bob and me. Me also follows ann, so ann's toggle
        // starts selected and bob's does not.
        server.follow(ann, star);
        server.follow(bob, star);
        server.follow(me, star);
        server.follow(me, ann);

        final UserListActivity activity = open(1, "user_id", star.id);
        final ListView list = (ListView) activity.findViewById(R.id.user_list);
        assertEquals(3, list.getCount());
        assertTrue(row(list, ann.nickname).findViewById(R.id.user_list_follow_box).isSelected());
        assertFalse(row(list, bob.nickname).findViewById(R.id.user_list_follow_box).isSelected());

        row(list, bob.nickname).findViewById(R.id.user_list_follow_box).performClick();
        ServerHelper.waitFor(() -> row(list, bob.nickname).findViewById(R.id.user_list_follow_box).isSelected());
        assertTrue(server.follows(me.id, bob.id));
        // The followed count reads 1 for bob after me follows him; ann drops to 0 because me was
        // her only follower.
        assertEquals("1", text(row(list, bob.nickname), R.id.user_list_followed));
        row(list, ann.nickname).findViewById(R.id.user_list_follow_box).performClick();
        ServerHelper.waitFor(() -> !row(list, ann.nickname).findViewById(R.id.user_list_follow_box).isSelected());
        assertFalse(server.follows(me.id, ann.id));
        assertEquals("0", text(row(list, ann.nickname), R.id.user_list_followed));

        // Tapping my own row opens nothing. Tapping another row opens ProfileActivity with that
        // user's id.
        click(list, me.nickname);
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(list, ann.nickname);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann.id, profile.getExtras().getString("user_id"));
    }

    /**
     * My followings page by 12 from where the list ends; a row unfollowed stays unfollowed when the
     * list is bound again, so its toggle follows again.
     */
    @Test
    public void followingsPageOnAndUnfollowedRowFollowsAgain() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "People Me 2", "13900080002");
        for (int i = 0; i < 14; i++) {
            server.follow(me, user(server, "People Followed " + i));
        }
        final UserListActivity activity = open(2, "user_id", me.id);
        final ListView list = (ListView) activity.findViewById(R.id.user_list);
        // 14 followings, and the first page holds twelve.
        assertEquals(12, list.getCount());
        String first = text(list.getChildAt(0), R.id.user_list_user_name);
        final View toggle = list.getChildAt(0).findViewById(R.id.user_list_follow_box);
        assertTrue(toggle.isSelected());
        toggle.performClick();
        ServerHelper.waitFor(() -> !toggle.isSelected());
        // The row's nickname is resolved on the server to check that the unfollow reached it.
        assertFalse(server.follows(me.id, server.userByNickname(first).id));

        list.setSelection(11);
        ServerHelper.waitFor(() -> list.getLastVisiblePosition() == 11);
        // The next followings request fails, so the first idle event only shows the error toast.
        // The second idle event retries: from offset twelve, with 13 users still followed, it
        // brings one row.
        ServerHelper.failNext("v1/followings", null);
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ServerHelper.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("network error"));
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ServerHelper.waitFor(() -> list.getCount() == 13);
        // Scrolling back to the top rebinds the first row. Its toggle must stay unselected, and a
        // tap must follow the user again.
        list.setSelection(0);
        ServerHelper.waitFor(() -> list.getFirstVisiblePosition() == 0);
        final View again = row(list, first).findViewById(R.id.user_list_follow_box);
        assertFalse(again.isSelected());
        again.performClick();
        ServerHelper.waitFor(again::isSelected);
        assertTrue(server.follows(me.id, server.userByNickname(first).id));
    }

    /**
     * A search from discovery shows the matches; a new word from the box replaces them, reaching the
     * server whole with its & and =, and pages on even after the last word's pages ran out; a
     * garbled answer still closes the progress dialog.
     */
    @Test
    public void searchShowsMatchesAndSearchesAgainFromTheBox() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "People Me 3", "13900080003");
        user(server, "Qwixel Ann");
        user(server, "qwixel Bob");
        user(server, "Zorbat Cy");
        user(server, "Qwixel&Co=Dee");
        for (int i = 0; i < 13; i++) {
            user(server, "Plinthe " + i);
        }

        final UserListActivity activity = open(3, "search_content", "QWIXEL");
        final ListView list = (ListView) activity.findViewById(R.id.user_list);
        // "QWIXEL" matches regardless of case, so the three Qwixel names show and Zorbat and the
        // Plinthe users do not.
        assertEquals(set("Qwixel Ann", "qwixel Bob", "Qwixel&Co=Dee"), names(list));
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Sleep, then one waitFor pass, so the extra page request has finished before the box is
        // used.
        Thread.sleep(300);
        ServerHelper.waitFor(() -> true);

        ((EditText) activity.findViewById(R.id.search_word)).setText("plinthe");
        activity.findViewById(R.id.search_btn).performClick();
        // 13 Plinthe users: twelve on the first page, and the thirteenth after scrolling to row 11
        // and going idle.
        ServerHelper.waitFor(() -> list.getCount() == 12);
        list.setSelection(11);
        ServerHelper.waitFor(() -> list.getLastVisiblePosition() == 11);
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ServerHelper.waitFor(() -> list.getCount() == 13);

        ((EditText) activity.findViewById(R.id.search_word)).setText("zorbat");
        activity.findViewById(R.id.search_btn).performClick();
        ServerHelper.waitFor(() -> names(list).equals(set("Zorbat Cy")));
        ((EditText) activity.findViewById(R.id.search_word)).setText("Nobody Here");
        activity.findViewById(R.id.search_btn).performClick();
        ServerHelper.waitFor(() -> list.getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_no_data).getVisibility());

        ((EditText) activity.findViewById(R.id.search_word)).setText("qwixel&co=dee");
        activity.findViewById(R.id.search_btn).performClick();
        ServerHelper.waitFor(() -> names(list).equals(set("Qwixel&Co=Dee")));
        // The next search gets an unparsable body; the progress dialog that the click shows must
        // still close.
        ServerHelper.failNext("v1/search/user", "not json");
        activity.findViewById(R.id.search_btn).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        ServerHelper.waitFor(() -> !progress.isShowing());
    }

    /** A user without an avatar, so other tests' recommendations leave them out. */
    private static ApiServer.User user(ApiServer server, String nickname) {
        return server.addUser(nickname, null);
    }

    /** Opens the list with the extras its callers put, once the first page is shown. */
    private static UserListActivity open(int type, String key, String value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserListActivity.class);
        intent.putExtra("post_type", type);
        intent.putExtra(key, value);
        final UserListActivity activity =
                Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.user_list);
        // Waits for laid-out children as well as a count, because row() and names() look only at
        // child views.
        ServerHelper.waitFor(() -> list.getCount() > 0 && list.getChildCount() > 0);
        return activity;
    }

    private static View row(ListView list, String nickname) {
        // Only laid-out rows are searched; a nickname scrolled out of view throws AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (nickname.equals(text(list.getChildAt(i), R.id.user_list_user_name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + nickname);
    }

    private static void click(ListView list, String nickname) {
        View row = row(list, nickname);
        // The position is taken from the view, so the click reports the right adapter position
        // even after scrolling.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
    }

    private static Set<String> names(ListView list) {
        // A set, so the checks ignore row order.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.user_list_user_name));
        }
        return names;
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
