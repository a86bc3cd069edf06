/*
 * These Robolectric tests check how the app handles push broadcasts. Each notice is produced by a
 * real action on the local ApiServer, and push() turns it into the broadcast the push SDK sends.
 * For a received notification the app plays a sound, which is checked through ShadowMediaPlayer.
 * For an opened notification it starts a screen in a new task, which nextStarted() waits for and
 * checks. push() clears the started activities first, so nextStarted() sees only the screens that
 * the push it follows opened.
 */
package com.pritatix.mediaplay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.pritatix.mediaplay.server.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * One small green PNG serves as every avatar and photo in these tests; only its presence
     * matters.
     */
    private static final byte[] PNG = ServerHelper.png(Color.GREEN, 8);

    @Test
    public void aReceivedNotificationPlaysTheStreamSoundForStreamsAndTheDefaultOtherwise() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Push Pia", "13700111401");
        ApiServer.User star = server.addUser("Push Star", PNG);
        server.follow(me, star);
        server.addStream(star, "Live now");
        // Index 0 is read right after each action, as the notice that action has just produced.
        ApiServer.Notice streaming = server.notices().get(0);
        server.like(star, server.addPost(me, PNG, "sunset", 0));
        ApiServer.Notice like = server.notices().get(0);

        // The device's notification volume is on, and its player knows both sounds.
        Application app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // This is the android.resource URI of the app's own stream sound, built from its raw
        // resource id.
        Uri streamSound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.camux_streaming_match);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        for (Uri sound : new Uri[]{streamSound, defaultSound}) {
            // ShadowMediaPlayer needs media info for each data source before a player can prepare
            // it. Each sound gets a duration of 800 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(800, 0));
        }
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener records every player the app makes, so the last entry belongs to the
        // latest push.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, streaming);
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // A stream notice must play the app's raw stream sound, and the player must have reached
        // STARTED.
        assertEquals(DataSource.toDataSource(app, streamSound), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, like);
        player = players.get(players.size() - 1);
        // Any other notice, here a like, must use the system's default notification sound.
        assertEquals(DataSource.toDataSource(app, defaultSound), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void anOpenedCommentOpensThePhotoAndAnOpenedFollowTheProfile() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Push Quin", "13700111402");
        ApiServer.User fan = server.addUser("Push Fan", PNG);
        ApiServer.Post photo = server.addPost(me, PNG, "beach", 0);
        // The fan's comment on "me"'s photo produces the notice that is opened next.
        server.comment(fan, photo, "nice");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, server.notices().get(0));

        Intent opened = nextStarted(PhotoActivity.class);
        // An opened comment notice starts PhotoActivity with the commented post's id.
        assertEquals(photo.id, opened.getStringExtra("activity_id"));

        server.follow(fan, me);
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, server.notices().get(0));

        // An opened follow notice starts ProfileActivity with the id of "me", the notice's
        // to-user.
        assertEquals(me.id, nextStarted(ProfileActivity.class).getExtras().getString("user_id"));
    }

    @Test
    public void anOpenedStreamNotificationOpensThePlayerWhileLiveAndHomeOnceEnded() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Push Rio", "13700111403");
        ApiServer.User star = server.addUser("Push Live", PNG);
        server.follow(me, star);
        ApiServer.Post stream = server.addStream(star, "Sing along");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, server.notices().get(0));

        Intent player = nextStarted(VideoPlayerActivity.class);
        // The player is given a stream path that ends in the stream's id, together with the post
        // id and the streamer's id.
        assertEquals("rtmp://live.liveshow.example/live/" + stream.id, player.getStringExtra("videoPath"));
        assertEquals(stream.id, player.getStringExtra("activity_id"));
        assertEquals(star.id, player.getStringExtra("userId"));
        // Opening the stream also registers "me" as a viewer on the server.
        assertTrue(stream.allViewers.contains(me.id));

        synchronized (server) {
            // This ends the stream on the server, so the next notice about it refers to a stream
            // that is no longer live.
            stream.live = false;
        }
        // A stream_share notice from a new user to "me" points at the ended stream.
        server.notice("stream_share", server.addUser("Push Sharer", PNG), me, stream);
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, server.notices().get(0));

        // For an ended stream the app falls back to GroupActivity and shows the stream_not_exist
        // toast.
        nextStarted(GroupActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.stream_not_exist),
                ShadowToast.getTextOfLatestToast());
    }

    /** Delivers the notice as the push SDK does: its broadcast, with the payload in EXTRA_EXTRA. */
    private static void push(String action, ApiServer.Notice notice) throws Exception {
        // activity_id is an empty string when the notice has no post, as in a follow, so the JSON
        // payload always carries the key.
        JSONObject extra = new JSONObject()
                .put("type", notice.type)
                .put("activity_id", notice.post == null ? "" : notice.post.id)
                .put("from_user_id", notice.from.id)
                .put("to_user_id", notice.to.id);
        Application app = RuntimeEnvironment.getApplication();
        // Screens left over from earlier pushes are cleared, so nextStarted sees only what this
        // broadcast opens.
        shadowOf(app).clearNextStartedActivities();
        // The category is the app's package name and the payload is the JSON text in EXTRA_EXTRA,
        // as the receiver reads it.
        app.sendBroadcast(new Intent(action).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, extra.toString()));
        // Idling the main looper runs the broadcast receiver before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen the notification opens, in a new task. */
    private static Intent nextStarted(Class<?> screen) throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        // The screen may start only after a request completes, so the main looper is polled until
        // a start is recorded.
        ServerHelper.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is started from a receiver, not from an activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }
}
