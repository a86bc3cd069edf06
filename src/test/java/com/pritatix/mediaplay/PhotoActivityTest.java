/*
 * Tests the photo detail screen end to end against the in-process ApiServer: paged comments,
 * commenting and liking, the owner's avatar and delete actions, reporting and sharing. Each test
 * seeds users and posts, signs a user in, and opens PhotoActivity either directly with an
 * activity_id extra or by tapping a row in GroupActivity's feed, found through PhotoRowsTest. open
 * waits for the page to load, and more drives the two-step menu of choosing and then confirming.
 * Results are checked both on screen and in the server's post and user records.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.mediaplay.mode.CommentItemMode;
import com.pritatix.mediaplay.mode.UserProfile;
import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.utils.MediaUtils;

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

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    /**
     * Filled by onEventMainThread while this test object is registered on the app's event bus, and
     * read once the avatar change is done.
     */
    private String avatarUrl;

    @Test
    public void notificationOpensPhotoWithPagedComments() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User owner = server.addUser("Harbour Owner", ServerHelper.png(Color.RED, 16));
        ApiServer.User fan = server.addUser("Harbour Fan", ServerHelper.png(Color.GREEN, 16));
        ApiServer.Post post = server.addPost(owner, ServerHelper.jpeg(640, 640, Color.CYAN), "Harbour at dawn", 2);
        // Fourteen comments are more than one page, so a second page must be fetched later.
        for (int i = 1; i <= 14; i++) {
            server.comment(fan, post, "comment " + i);
        }
        // The signed-in viewer is neither the owner nor the commenter.
        ServerHelper.signedIn(server, "Harbour Viewer", "13800139201");

        PhotoActivity activity = open(new Intent().putExtra("activity_id", post.id));
        assertEquals("Harbour Owner", text(activity, R.id.bar_title));
        assertEquals("Harbour at dawn", text(activity, R.id.home_description));
        assertEquals("14", text(activity, R.id.tv_comment_count));
        ListView list = activity.findViewById(R.id.photo_comment_list);
        // One row ahead of the comments plus a first page of 12; position 1 holds comment 14, so
        // the newest comes first.
        assertEquals(1 + 12, list.getCount());
        assertEquals("comment 14", ((CommentItemMode) list.getItemAtPosition(1)).getComment());

        // Scrolling to the last row and idling lays the list out at its end before the scroll
        // callback is simulated.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        ServerHelper.failNext("v1/comment/list", null);
        // Calling onScrollStateChanged directly with SCROLL_STATE_IDLE stands for the user
        // stopping at the bottom; this first fetch is made to fail and must toast a network error.
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ServerHelper.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("network error"));
        // The retry loads the remaining 2: 1 + 12 + 2 gives 15 rows, with the oldest comment last
        // at position 14.
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ServerHelper.waitFor(() -> list.getCount() == 1 + 14);
        assertEquals("comment 1", ((CommentItemMode) list.getItemAtPosition(14)).getComment());

        activity.findViewById(R.id.head_portrait).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping the owner's avatar passes the owner's id in user_id, not the viewer's.
        assertEquals(owner.id, profile.getStringExtra("user_id"));
    }

    /** My photo opened by id, whose first answer failed: a comment then is not sent (there is no photo). */
    @Test
    public void commentBeforeThePhotoIsShownIsNotSent() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Pier Owner", "13800139206");
        ApiServer.Post post = server.addPost(me, ServerHelper.jpeg(64, 64, Color.CYAN), "Pier", 2);
        // Set before the screen is built, so its very first request is the one that fails.
        ServerHelper.failNext("v1/comment/list", null);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PhotoActivity.class).putExtra("activity_id", post.id)).setup().get();
        ServerHelper.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("network error"));

        ((EditText) activity.findViewById(R.id.comment_edit_text)).setText("Calm water");
        activity.findViewById(R.id.send_button).performClick();
        // The sleep gives any background request time to reach the server, and idling then runs
        // posted callbacks, so an empty list means nothing was sent rather than not sent yet.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(post.comments.isEmpty());
    }

    @Test
    public void feedPhotoIsCommentedAndLiked() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User owner = server.addUser("Lake Owner", ServerHelper.png(Color.RED, 16));
        ApiServer.Post post = server.addPost(owner, ServerHelper.jpeg(640, 640, Color.CYAN), "Lake", 2);
        ApiServer.User me = ServerHelper.signedIn(server, "Lake Viewer", "13800139202");
        // Following the owner puts the post into the signed-in user's home feed.
        server.follow(me, owner);
        GroupActivity home = Robolectric.buildActivity(GroupActivity.class).setup().get();
        ListView feed = home.findViewById(R.id.list);
        ServerHelper.waitFor(() -> PhotoRowsTest.row(feed, "Lake") != null);
        PhotoRowsTest.row(feed, "Lake").findViewById(R.id.home_main_image).performClick();
        // The tap starts PhotoActivity; its intent is taken from the feed's shadow and opened
        // here.
        PhotoActivity activity = open(shadowOf(home).getNextStartedActivity());
        assertEquals("Lake", text(activity, R.id.home_description));
        EditText comment = activity.findViewById(R.id.comment_edit_text);

        // A whitespace-only comment must be dropped silently: after the same sleep and idle, the
        // toast count is unchanged.
        int toasts = ShadowToast.shownToastCount();
        comment.setText("   ");
        activity.findViewById(R.id.send_button).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        comment.setText("Lovely light");
        activity.findViewById(R.id.send_button).performClick();
        // The count turns to 1 only after the server has accepted the comment, which is stored
        // with this text and author.
        ServerHelper.waitFor(() -> "1".equals(text(activity, R.id.tv_comment_count)));
        assertEquals(1, post.comments.size());
        assertEquals("Lovely light", post.comments.get(0).text);
        assertEquals(me, post.comments.get(0).user);
        ListView list = activity.findViewById(R.id.photo_comment_list);
        // The new comment sits at position 1, the newest slot, with the commenter's nickname, and
        // the input is then cleared.
        assertEquals("Lake Viewer", ((CommentItemMode) list.getItemAtPosition(1)).getNickname());
        assertEquals("", comment.getText().toString());

        // Liking sets the count to 1, selects the star, and records the viewer in the post's
        // likedBy.
        activity.findViewById(R.id.ic_star_count_active).performClick();
        ServerHelper.waitFor(() -> "1".equals(text(activity, R.id.tv_star_count_active)));
        assertTrue(activity.findViewById(R.id.ic_star_count_active).isSelected());
        assertEquals(1, post.likes);
        assertTrue(post.likedBy.contains(me.id));
        // The feed row, whose activity is still alive, also shows the new like count and the
        // latest comment.
        assertEquals("1", PhotoRowsTest.likes(feed, "Lake"));
        assertEquals("Lovely light", ((TextView) PhotoRowsTest.row(feed, "Lake").findViewById(R.id.comment_text)).getText().toString());
    }

    @Test
    public void ownPhotoBecomesAvatarUnlessSmallThenIsDeleted() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Avatar Owner", "13800139203");
        byte[] oldAvatar = me.avatar;
        // One photo is 400 by 640 and the other 640 by 512: the first is refused as an avatar and
        // the second is accepted.
        ApiServer.Post small = server.addPost(me, ServerHelper.jpeg(400, 640, Color.CYAN), "small", 2);
        ApiServer.Post big = server.addPost(me, ServerHelper.jpeg(640, 512, Color.CYAN), "big", 2);

        GroupActivity home = Robolectric.buildActivity(GroupActivity.class).setup().get();
        ListView feed = home.findViewById(R.id.list);
        ServerHelper.waitFor(() -> PhotoRowsTest.row(feed, "big") != null);
        PhotoRowsTest.row(feed, "small").findViewById(R.id.home_main_image).performClick();
        PhotoActivity activity = open(shadowOf(home).getNextStartedActivity());
        // Menu item 0 on an own photo is use-as-avatar; the refusal must leave the stored avatar
        // bytes unchanged.
        more(activity, 0);
        String refused = activity.getString(R.string.photo_size_error);
        ServerHelper.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(oldAvatar, me.avatar);

        PhotoRowsTest.row(feed, "big").findViewById(R.id.home_main_image).performClick();
        PhotoActivity other = open(shadowOf(home).getNextStartedActivity());
        // Registered only around the avatar change, so onEventMainThread records the profile this
        // change posts.
        MediaPlayer.getEventBus().register(this);
        more(other, 0);
        String done = activity.getString(R.string.use_as_avatar_success);
        ServerHelper.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        MediaPlayer.getEventBus().unregister(this);
        // The stored avatar decodes to the full 640 by 512, so the photo is used at its own size.
        Bitmap avatar = BitmapFactory.decodeByteArray(me.avatar, 0, me.avatar.length);
        assertEquals(640, avatar.getWidth());
        assertEquals(512, avatar.getHeight());
        // The posted profile's avatar URL is MediaUtils.getMd5Url of the user's id.
        assertEquals(MediaUtils.getMd5Url(me.id), avatarUrl);

        // Item 1 on an own photo deletes it: the page finishes, the feed row disappears, and the
        // server no longer has the post.
        more(other, 1);
        ServerHelper.waitFor(() -> other.isFinishing() && PhotoRowsTest.row(feed, "big") == null);
        assertNull(server.post(big.id));
    }

    public void onEventMainThread(UserProfile profile) {
        avatarUrl = profile.getAvatar_url();
    }

    @Test
    public void othersPhotoIsReported() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User owner = server.addUser("Spam Owner", ServerHelper.png(Color.RED, 16));
        ApiServer.Post post = server.addPost(owner, ServerHelper.jpeg(640, 640, Color.CYAN), "spam", 2);
        ApiServer.User me = ServerHelper.signedIn(server, "Reporter", "13800139204");

        PhotoActivity activity = open(new Intent().putExtra("activity_id", post.id));
        // On someone else's photo, item 1 reports it, whereas on an own photo it deletes.
        more(activity, 1);
        String reported = activity.getString(R.string.report_success);
        ServerHelper.waitFor(() -> reported.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(post.reportedBy.contains(me.id));
    }

    @Test
    public void shareSendsThePhotoFile() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User owner = server.addUser("Share Owner", ServerHelper.png(Color.RED, 16));
        ApiServer.Post post = server.addPost(owner, ServerHelper.jpeg(600, 450, Color.CYAN), "share me", 2);
        ServerHelper.signedIn(server, "Sharer", "13800139205");

        PhotoActivity activity = open(new Intent().putExtra("activity_id", post.id));
        activity.findViewById(R.id.home_share).performClick();
        // Sharing starts ACTION_SEND asynchronously; the EXTRA_STREAM Uri is a file path that
        // decodes at the original 600 by 450.
        ServerHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Bitmap sent = BitmapFactory.decodeFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(600, sent.getWidth());
        assertEquals(450, sent.getHeight());
    }

    /** Opens the photo page with this intent's extras and waits for its first page of comments. */
    private static PhotoActivity open(Intent intent) throws Exception {
        // setClass points any intent at PhotoActivity, whether it is a bare one with extras or one
        // started by the feed.
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), PhotoActivity.class)).setup().get();
        // waitFor polls until the comment count view can be found.
        ServerHelper.waitFor(() -> activity.findViewById(R.id.tv_comment_count) != null);
        return activity;
    }

    /** The more menu: chooses this item, then confirms. */
    private static void more(PhotoActivity activity, int item) {
        // Clicks the chosen item, then item 0 of the dialog that follows, which is the confirm
        // step; both dialogs are read as the latest alert dialog, so each must already be open
        // before its click.
        activity.findViewById(R.id.more_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private static String text(PhotoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
