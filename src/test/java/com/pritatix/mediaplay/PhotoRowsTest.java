/*
 * Exercises the like, report, use-as-avatar and delete actions on photo rows against a local
 * ApiServer, under Robolectric. Each test seeds users, follows, posts and likes on the server,
 * opens GroupActivity or ProfileActivity and waits until the rows are bound. It then taps a row's
 * star or more menu and checks both the row's views and the server's records. row() binds a fresh
 * view for every lookup, so each call sees the adapter's current data; likes() and more() are
 * built on it. more() returns only once the action's toast has appeared, so the server checks that
 * follow it read settled state.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.mediaplay.fragment.UserActivitiesFragment;
import com.pritatix.mediaplay.fragment.UserLikedActivitiesFragment;
import com.pritatix.mediaplay.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Like, report, use as avatar and delete from the rows of the feed and of the own profile's lists. */
@RunWith(RobolectricTestRunner.class)
public class PhotoRowsTest {

    @Test
    public void homeFeedRows() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Feed Rows Me", "13800139301");
        ApiServer.User friend = server.addUser("Feed Rows Friend", ServerHelper.png(Color.RED, 16));
        server.follow(me, friend);
        ApiServer.Post theirs = server.addPost(friend, ServerHelper.jpeg(640, 640, Color.CYAN), "feed theirs", 2);
        ApiServer.Post mine = server.addPost(me, ServerHelper.jpeg(600, 520, Color.CYAN), "feed mine", 2);
        GroupActivity home = Robolectric.buildActivity(GroupActivity.class).setup().get();
        ListView feed = home.findViewById(R.id.list);
        // Only "feed mine" is waited for before both rows are used.
        ServerHelper.waitFor(() -> row(feed, "feed mine") != null);

        // The star is clicked on a view that row() bound off-screen, so the click works only if
        // getView attaches the row's listeners.
        row(feed, "feed theirs").findViewById(R.id.ic_star_count_active).performClick();
        // The shown count must turn into "1" before the selected state and the server's likedBy
        // set are checked.
        ServerHelper.waitFor(() -> "1".equals(likes(feed, "feed theirs")));
        assertTrue(row(feed, "feed theirs").findViewById(R.id.ic_star_count_active).isSelected());
        assertTrue(theirs.likedBy.contains(me.id));
        // For another user's post in the feed, item 0 of the more menu is report; for an own post,
        // item 0 is use as avatar and item 1 is delete.
        more(feed, "feed theirs", 0, R.string.report_success);
        assertTrue(theirs.reportedBy.contains(me.id));

        more(feed, "feed mine", 0, R.string.use_as_avatar_success);
        // The new avatar keeps the post's 600 by 520 size, so the image goes to the avatar without
        // being resized.
        Bitmap avatar = BitmapFactory.decodeByteArray(me.avatar, 0, me.avatar.length);
        assertEquals(600, avatar.getWidth());
        assertEquals(520, avatar.getHeight());
        more(feed, "feed mine", 1, R.string.delete_activity_success);
        // A deleted row must leave the list, and the server must no longer return the post by its
        // id.
        ServerHelper.waitFor(() -> row(feed, "feed mine") == null);
        assertNull(server.post(mine.id));
    }

    @Test
    public void ownProfileListRows() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "List Rows Me", "13800139302");
        // The old avatar reference is kept so that the refused change can be checked byte for byte
        // later.
        byte[] oldAvatar = me.avatar;
        ApiServer.Post small = server.addPost(me, ServerHelper.jpeg(640, 400, Color.CYAN), "list small", 2);
        ApiServer.Post other = server.addPost(me, ServerHelper.jpeg(640, 640, Color.CYAN), "list other", 2);
        ListView list = profileList(Robolectric.buildActivity(GroupActivity.class).setup().get(),
                R.id.profile_button2, UserActivitiesFragment.class);
        ServerHelper.waitFor(() -> row(list, "list small") != null);

        row(list, "list small").findViewById(R.id.ic_star_count_active).performClick();
        ServerHelper.waitFor(() -> "1".equals(likes(list, "list small")));
        assertEquals(1, small.likes);
        // Unlike the 600 by 520 feed photo, this 640 by 400 photo is refused with the size error,
        // and the avatar stays the same.
        more(list, "list small", 0, R.string.photo_size_error);
        assertArrayEquals(oldAvatar, me.avatar);
        more(list, "list other", 1, R.string.delete_activity_success);
        ServerHelper.waitFor(() -> row(list, "list other") == null);
        assertNull(server.post(other.id));
    }

    @Test
    public void ownProfileLikedRows() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Liked Rows Me", "13800139303");
        ApiServer.User friend = server.addUser("Liked Rows Friend", ServerHelper.png(Color.RED, 16));
        ApiServer.Post theirs = server.addPost(friend, ServerHelper.jpeg(640, 640, Color.CYAN), "liked theirs", 2);
        ApiServer.Post mine = server.addPost(me, ServerHelper.jpeg(512, 512, Color.CYAN), "liked mine", 2);
        server.like(me, theirs);
        server.like(me, mine);
        ListView list = profileList(Robolectric.buildActivity(GroupActivity.class).setup().get(),
                R.id.profile_button3, UserLikedActivitiesFragment.class);
        // Only "liked mine" is waited for, while "liked theirs" is used first.
        ServerHelper.waitFor(() -> row(list, "liked mine") != null);

        row(list, "liked theirs").findViewById(R.id.ic_star_count_active).performClick();
        // This post was already liked through server.like, and the shown count is expected to
        // become 2 after the tap.
        ServerHelper.waitFor(() -> "2".equals(likes(list, "liked theirs")));
        assertEquals(2, theirs.likes);
        // In the liked tab, report is item 1 for another user's post, whereas in the feed it is
        // item 0.
        more(list, "liked theirs", 1, R.string.report_success);
        assertTrue(theirs.reportedBy.contains(me.id));
        more(list, "liked mine", 0, R.string.use_as_avatar_success);
        assertEquals(512, BitmapFactory.decodeByteArray(me.avatar, 0, me.avatar.length).getWidth());
        more(list, "liked mine", 1, R.string.delete_activity_success);
        ServerHelper.waitFor(() -> row(list, "liked mine") == null);
        assertNull(server.post(mine.id));
    }

    /** My own photos in another user's liked tab: the rows' callbacks go to ProfileActivity. */
    @Test
    public void ownPhotosInAnotherUsersLikedTab() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Their Likes Me", "13800139304");
        ApiServer.User fan = server.addUser("Their Likes Fan", ServerHelper.png(Color.RED, 16));
        server.like(fan, server.addPost(me, ServerHelper.jpeg(560, 530, Color.CYAN), "their like avatar", 2));
        ApiServer.Post gone = server.addPost(me, ServerHelper.jpeg(640, 640, Color.CYAN), "their like gone", 2);
        server.like(fan, gone);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", fan.id)).setup().get();
        // The title changes to the fan's name once the profile has loaded, and only then is the
        // header used.
        ServerHelper.waitFor(() -> "Their Likes Fan".contentEquals(((TextView) profile.findViewById(R.id.bar_title)).getText()));
        // The header buttons sit in the fragment tagged "ac_grid_tag", while the liked list lives
        // in the one tagged "ac_like_tag".
        profile.getSupportFragmentManager().findFragmentByTag("ac_grid_tag").getView().findViewById(R.id.profile_button3).performClick();
        // Idling the main looper runs the pending tab switch, so the liked fragment has a view to
        // search.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = profile.getSupportFragmentManager().findFragmentByTag("ac_like_tag").getView().findViewById(R.id.list);
        ServerHelper.waitFor(() -> row(list, "their like gone") != null);

        // Although the list belongs to the fan, these photos are the signed-in user's, so they
        // offer use as avatar and delete.
        more(list, "their like avatar", 0, R.string.use_as_avatar_success);
        assertEquals(560, BitmapFactory.decodeByteArray(me.avatar, 0, me.avatar.length).getWidth());
        more(list, "their like gone", 1, R.string.delete_activity_success);
        ServerHelper.waitFor(() -> row(list, "their like gone") == null);
        assertNull(server.post(gone.id));
    }

    /** A freshly bound row of the list whose description is this, or null when none is listed. */
    static View row(ListView list, String description) {
        ListAdapter adapter = list.getAdapter();
        // Before the data arrives the adapter is null, so the loop is skipped and null is
        // returned, which keeps the callers' waitFor conditions polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate and bind a new row, so the result does
            // not depend on which rows are on screen.
            View row = adapter.getView(i, null, list);
            TextView text = row.findViewById(R.id.home_description);
            // Rows without a description view are skipped, and contentEquals compares the text
            // whatever CharSequence type the TextView holds.
            if (text != null && description.contentEquals(text.getText())) {
                return row;
            }
        }
        return null;
    }

    static String likes(ListView list, String description) {
        // This throws a NullPointerException when no row matches, so callers use it only after
        // that row has been seen.
        return ((TextView) row(list, description).findViewById(R.id.tv_star_count_active)).getText().toString();
    }

    /** The row's more menu: chooses this item, confirms, and waits for the toast that ends it. */
    private static void more(ListView list, String description, int item, int toast) throws Exception {
        row(list, description).findViewById(R.id.more_button).performClick();
        // Choosing the item opens a confirmation dialog. The latest dialog is therefore looked up
        // again, and its item 0 confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The expected text is resolved once, before polling, from the list's context.
        String text = list.getContext().getString(toast);
        ServerHelper.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the own profile tab, then the tab behind this header button; returns its list. */
    private static ListView profileList(GroupActivity home, int button, Class<? extends Fragment> type) throws Exception {
        home.findViewById(R.id.profile).performClick();
        // The header buttons exist only after the profile tab has loaded.
        ServerHelper.waitFor(() -> home.findViewById(button) != null);
        home.findViewById(button).performClick();
        // Runs the fragment change started by the header button, so the chosen tab is among the
        // child fragments.
        shadowOf(Looper.getMainLooper()).idle();
        // The child fragments of the fragment in tabContent are searched, and the first one of the
        // requested type wins. Null is returned when none matches, and callers would then fail on
        // the returned list.
        for (Fragment tab : home.getSupportFragmentManager().findFragmentById(R.id.tabContent)
                .getChildFragmentManager().getFragments()) {
            if (type.isInstance(tab)) {
                return tab.getView().findViewById(R.id.list);
            }
        }
        return null;
    }
}
