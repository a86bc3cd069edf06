/*
 * These Robolectric tests drive ProfileActivity, its three tab fragments (grid, list, like) and
 * DisplayPhotoActivity against the shared local ApiServer from ServerHelper. Each test seeds users
 * and posts on the server and opens the profile with a "user_id" extra. It then polls with
 * ServerHelper.waitFor until fragments and server-loaded text appear, clicks, and checks both the
 * views and the server's own state. tab() yields a fragment's view once it exists, texts() reads a
 * list tab's post descriptions and text() reads one TextView. The follow and unfollow checks also
 * show that the header state of one tab carries over to the others.
 */
package com.pritatix.mediaplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.pritatix.mediaplay.fragment.GridActivitiesFragment;
import com.pritatix.mediaplay.fragment.UserActivitiesFragment;
import com.pritatix.mediaplay.mode.UserActivities;
import com.pritatix.mediaplay.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives decoded bitmaps real pixels, which the avatar check at the end of the
 * first test reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * Another user's profile, opened from a list row: header and the three tabs; follow and
     * unfollow from the header; the avatar opens the full-size picture.
     */
    @Test
    public void otherUsersProfileFollowsUnfollowsAndShowsTabsAndAvatar() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "People Me 6", "13900080006");
        // The star's avatar is a 64 px magenta PNG; the last assertion of this test finds that
        // colour at the centre of the full-size picture.
        ApiServer.User star = server.addUser("People Star 6", ServerHelper.png(Color.MAGENTA, 64));
        ApiServer.User fan = server.addUser("People Fan 6", null);
        // This follow gives the star one fan before the test starts, so the header's fans count
        // begins at "1".
        server.follow(fan, star);
        // This is the star's only post, so the grid should list exactly this id and nothing else.
        ApiServer.Post photo = server.addPost(star, ServerHelper.png(Color.CYAN, 32), "star's photo", 0);
        // The star likes a post by the fan, and that post is the only one the like tab should
        // list; it must not appear in the grid, which holds the star's own posts.
        server.like(star, server.addPost(fan, ServerHelper.png(Color.CYAN, 32), "fan's photo", 0));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        Bundle extras = new Bundle();
        extras.putString("user_id", star.id);
        // setup() takes the activity through create, start and resume, so the tab fragments can
        // attach without further steps.
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent.putExtras(extras)).setup().get();
        final View grid = tab(profile, "ac_grid_tag");
        // The bar title shows the star's nickname only after the profile answer has arrived, so
        // this wait marks the point where the server data has loaded.
        ServerHelper.waitFor(() -> "People Star 6".equals(text(profile.getWindow().getDecorView(), R.id.bar_title)));
        AdapterView<?> photos = (AdapterView<?>) grid.findViewById(R.id.profile_grid_view);
        List<String> shownIds = new ArrayList<>();
        // Null items in the adapter are skipped, so only real posts take part in the comparison.
        for (int i = 0; i < photos.getAdapter().getCount(); i++) {
            if (photos.getAdapter().getItem(i) != null) {
                shownIds.add(((UserActivities) photos.getAdapter().getItem(i)).getActivity_id());
            }
        }
        assertEquals(Arrays.asList(photo.id), shownIds);
        assertEquals("1", text(grid, R.id.fans_counts));
        // On another user's profile this button follows or unfollows; the click sends the follow
        // request as the signed-in user.
        grid.findViewById(R.id.begin_play_live).performClick();
        // The count changes from "1" to "2" once the follow succeeds. The server check below
        // proves that the request was made as "me".
        ServerHelper.waitFor(() -> "2".equals(text(grid, R.id.fans_counts)));
        assertEquals(profile.getString(R.string.unfollow_user_text), text(grid, R.id.begin_play_live));
        assertTrue(server.follows(me.id, star.id));

        // profile_button2 switches to the list tab, which is looked up by its tag.
        grid.findViewById(R.id.profile_button2).performClick();
        final View list = tab(profile, "ac_list_tag");
        ServerHelper.waitFor(() -> texts(list).equals(Arrays.asList("star's photo")));
        // The list tab's header already shows "2" here, with no new click, so the follow made in
        // the grid tab has reached it.
        assertEquals("2", text(list, R.id.fans_counts));
        list.findViewById(R.id.begin_play_live).performClick();
        // Unfollowing from the list header must bring both tabs back to "1"; the wait holds until
        // both agree.
        ServerHelper.waitFor(() -> "1".equals(text(grid, R.id.fans_counts)) && "1".equals(text(list, R.id.fans_counts)));
        assertFalse(server.follows(me.id, star.id));
        assertEquals(profile.getString(R.string.follow_user_text), text(list, R.id.begin_play_live));
        // profile_button3 switches to the like tab, which should show only the fan's post liked by
        // the star.
        list.findViewById(R.id.profile_button3).performClick();
        final View liked = tab(profile, "ac_like_tag");
        ServerHelper.waitFor(() -> texts(liked).equals(Arrays.asList("fan's photo")));

        liked.findViewById(R.id.profile_user_head_portrait).performClick();
        // Tapping the header avatar starts DisplayPhotoActivity with the profile owner's id, not
        // the id of the signed-in user.
        Intent avatar = shadowOf(profile).getNextStartedActivity();
        assertEquals(star.id, avatar.getStringExtra("user_id"));
        final DisplayPhotoActivity shown = Robolectric.buildActivity(DisplayPhotoActivity.class, avatar).setup().get();
        final PhotoView picture = (PhotoView) shown.findViewById(R.id.displayed_photo);
        // The progress bar is hidden once the picture has loaded, so the drawable read below is
        // the loaded image.
        ServerHelper.waitFor(() -> shown.findViewById(R.id.load_photo_progress_bar).getVisibility() == View.GONE);
        Bitmap bitmap = ((GlideBitmapDrawable) picture.getDrawable()).getBitmap();
        // The centre of the 64 px image is (32, 32); a magenta pixel there shows that the star's
        // avatar was loaded and not some other image.
        assertEquals(Color.MAGENTA, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    /** Recreated (e.g. turned), the profile shows the grid it restored, not a second one on top. */
    @Test
    public void recreatedProfileKeepsOneGrid() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User star = server.addUser("People Star 8", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        ActivityController<ProfileActivity> controller =
                Robolectric.buildActivity(ProfileActivity.class, intent.putExtra("user_id", star.id)).setup();
        // The wait puts the grid fragment in the fragment manager before recreate(), so there is
        // saved state to restore.
        tab(controller.get(), "ac_grid_tag");
        final ProfileActivity again = controller.recreate().get();
        ServerHelper.waitFor(() -> "People Star 8".equals(text(again.getWindow().getDecorView(), R.id.bar_title)));
        int grids = 0;
        for (Fragment fragment : again.getSupportFragmentManager().getFragments()) {
            // Only added GridActivitiesFragment instances are counted; a second grid laid over the
            // restored one would make the total 2.
            grids += fragment instanceof GridActivitiesFragment && fragment.isAdded() ? 1 : 0;
        }
        assertEquals(1, grids);
    }

    /**
     * A grid whose first load failed shows the profile once pulled to refresh; the list tab's
     * loading dialog closes on an empty answer; a tab's refreshed header reaches the other tabs.
     */
    @Test
    public void refreshMendsAFailedGridAndReachesTheOtherTabs() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "People Me 9", "13900080009");
        ApiServer.User star = server.addUser("People Star 9", null);
        // A null body makes the first user_home request fail as a network error, so the grid's
        // first load fails.
        ServerHelper.failNext("v1/user_home", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        final ProfileActivity profile =
                Robolectric.buildActivity(ProfileActivity.class, intent.putExtra("user_id", star.id)).setup().get();
        final View grid = tab(profile, "ac_grid_tag");
        // The wait looks for the words ServerHelper puts into the thrown IOException. After it,
        // the grid's onRefresh is called directly, in place of a pull gesture.
        ServerHelper.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("network error"));
        ((GridActivitiesFragment) profile.getSupportFragmentManager().findFragmentByTag("ac_grid_tag")).onRefresh();
        ServerHelper.waitFor(() -> "People Star 9".equals(text(profile.getWindow().getDecorView(), R.id.bar_title)));
        // Once the refresh succeeds, the header offers "follow", because "me" does not follow the
        // star yet.
        assertEquals(profile.getString(R.string.follow_user_text), text(grid, R.id.begin_play_live));

        // The activities request gets a 200 answer whose result is an empty string. The list tab
        // must still close its loading dialog.
        ServerHelper.failNext("v1/user_activities", "{\"status\":200,\"message\":\"ok\",\"result\":\"\"}");
        grid.findViewById(R.id.profile_button2).performClick();
        final View list = tab(profile, "ac_list_tag");
        // The latest dialog is the list tab's loading dialog; it must close even though no posts
        // came back.
        ServerHelper.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The follow is made on the server only, so the app learns of it only through the refresh
        // that comes next.
        server.follow(me, star); // followed from another device
        ((UserActivitiesFragment) profile.getSupportFragmentManager().findFragmentByTag("ac_list_tag")).onRefresh();
        final String unfollow = profile.getString(R.string.unfollow_user_text);
        // After the list tab's refresh, its button must read "unfollow". The assertion below
        // checks that the grid tab's header got the same refreshed state.
        ServerHelper.waitFor(() -> unfollow.equals(text(list, R.id.begin_play_live)));
        assertEquals(unfollow, text(grid, R.id.begin_play_live));
    }

    @Test
    public void displayPhotoWithoutUserIdShowsItsLoadError() {
        // The activity is built with no intent extras at all, so it has no user id to load.
        Activity shown = Robolectric.buildActivity(DisplayPhotoActivity.class).setup().get();
        assertEquals(shown.getString(R.string.load_photo_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown.findViewById(R.id.load_photo_progress_bar).getVisibility());
    }

    /** The view of the profile's tab fragment under this tag. */
    private static View tab(ProfileActivity profile, String tag) throws Exception {
        // Fragment transactions and view creation can happen after setup returns. The wait
        // therefore needs both the tagged fragment and its view to exist.
        ServerHelper.waitFor(() -> profile.getSupportFragmentManager().findFragmentByTag(tag) != null
                && profile.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return profile.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The descriptions of the posts a tab's list shows. */
    private static List<String> texts(View tab) {
        ListView list = (ListView) tab.findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // A missing adapter yields an empty list, so callers that compare inside waitFor just keep
        // polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is inflated fresh with a null convertView. Rows that have no
            // home_description view are skipped.
            View view = adapter.getView(i, null, list).findViewById(R.id.home_description);
            if (view != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    private static String text(View parent, int id) {
        // findViewById returns null when the id is not under parent, and the getText call then
        // fails the test with a NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
