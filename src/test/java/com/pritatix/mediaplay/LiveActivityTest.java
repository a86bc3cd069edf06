/*
 * Robolectric tests for the go-live setup screen, each starting from a fresh process and a
 * signed-in user on the server that ServerHelper.connect returns. Pressing record either creates a
 * live post and starts NewMediaPlayerActivity, or turns the broadcaster away: to a WeChat share
 * first, to an avatar picker when the user has no avatar, home when signed out, or to phone
 * verification. The tests check both the screens started and the server state left behind, namely
 * the posts, the user fields and the stored cookie or stream id. next() waits for an
 * asynchronously started screen and consumes its intent, so consecutive calls return screens in
 * start order.
 */
package com.pritatix.mediaplay;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.ui.pushflow.NewMediaPlayerActivity;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    @Before
    public void freshProcess() throws Exception {
        ServerHelper.freshProcess();
    }

    @Test
    public void titledStreamSharedToWeChatOpensBroadcaster() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Caster One", "13800138301");
        LiveActivity live = open();

        ((EditText) live.findViewById(R.id.input_title)).setText("Forty characters of a title, far too long");
        // With WeChat sharing selected, pressing record first starts the WeChat entry and only
        // starts the broadcaster once its answer arrives.
        live.findViewById(R.id.live_stream_wchat_btn).performClick();
        live.findViewById(R.id.toggleRecording_button).performClick();
        Intent wechat = next(live);
        assertEquals(WXEntryActivity.class.getName(), wechat.getComponent().getClassName());
        // Setting the entry activity up returns the share answer, which lets the setup screen go
        // on to start the broadcaster.
        Robolectric.buildActivity(WXEntryActivity.class, wechat).setup();

        Intent broadcaster = next(live);
        assertEquals(NewMediaPlayerActivity.class.getName(), broadcaster.getComponent().getClassName());
        String title = "Forty characters of a title, far too long".substring(0, 36);
        assertEquals(title, broadcaster.getStringExtra("description"));
        // The test reads the newly created stream as the first post on the server.
        ApiServer.Post stream = server.posts().get(0);
        assertEquals(me, stream.user);
        assertTrue(stream.live);
        assertEquals(title, stream.description);
        // The new post's id is stored in preferences for use by the broadcaster.
        assertEquals(stream.id, ShareedPreferenceUtils.getPrefLiveStreamActivityId(live));
        assertTrue(live.isFinishing());
    }

    @Test
    public void emptyTitleBecomesPresetWithNickname() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Caster Two", "13800138302");
        LiveActivity live = open();

        ((EditText) live.findViewById(R.id.input_title)).setText("   ");
        live.findViewById(R.id.toggleRecording_button).performClick();

        String description = next(live).getStringExtra("description");
        // The preset is checked only loosely, as starting with the nickname and being longer than
        // 10 characters.
        assertTrue(description, description.startsWith("Caster Two") && description.length() > 10);
        assertEquals(description, server.posts().get(0).description);
    }

    @Test
    public void refusedStreamsOpenAvatarPickerOrGoHome() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Caster Three", "13800138303");
        // Without an avatar the server refuses the stream.
        me.avatar = null;
        // The count taken here proves that neither refusal below creates a post.
        int streams = server.posts().size();
        final LiveActivity live = open();
        live.findViewById(R.id.toggleRecording_button).performClick();
        final String refused = live.getString(R.string.avatar_unqualified);
        ServerHelper.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The alert dialog is the avatar picker; the camera test below picks its first item.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(live).peekNextStartedActivity());

        // An empty cookie makes the next screen act as signed out.
        ShareedPreferenceUtils.setLocalCookie(live, "");
        LiveActivity signedOut = open();
        signedOut.findViewById(R.id.toggleRecording_button).performClick();
        Intent home = next(signedOut);
        assertEquals(GroupActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP makes home replace the screens above it instead of stacking a second copy.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(streams, server.posts().size());
    }

    @Test
    public void unverifiedPhoneIsVerifiedThenBackToPrepare() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Caster Four", "13800138304");
        // The account's phone no longer matches the number it signed in with, so pressing record
        // sends the user to verify it.
        me.phone = "13900139304";
        LiveActivity live = open();
        live.findViewById(R.id.toggleRecording_button).performClick();
        Intent verify = next(live);
        assertEquals(PhoneVertifyActivity.class.getName(), verify.getComponent().getClassName());
        assertTrue(live.isFinishing());

        final Activity phone = Robolectric.buildActivity(PhoneVertifyActivity.class, verify).setup().get();
        ((EditText) phone.findViewById(R.id.phone_number_text)).setText("13900139304");
        phone.findViewById(R.id.confirm_code_click_text).performClick();
        final String sent = phone.getString(R.string.get_confrim_code_success);
        ServerHelper.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) phone.findViewById(R.id.confirm_code_text)).setText(server.smsCode("13900139304"));
        phone.findViewById(R.id.login).performClick();

        assertEquals(LiveActivity.class.getName(), next(phone).getComponent().getClassName());
        assertEquals("13900139304", me.verifiedPhone);
        // Verification stores a new cookie, and it must still map to the same user.
        assertEquals(me, server.userOfCookie(ShareedPreferenceUtils.getLocalCookie(phone)));
        assertTrue(phone.isFinishing());
    }

    /** The avatar the refusal asks for, taken by camera, survives a recreation while the camera is in front. */
    @Test
    public void cameraAvatarSurvivesRecreationWhileTheCameraIsInFront() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Caster Five", "13800138305");
        me.avatar = null;
        Application app = RuntimeEnvironment.getApplication();
        // With these permissions granted and a camera feature present, the picker's first item
        // starts a camera capture instead of asking for access.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The capture needs a MediaStore provider, so the one from CreateProfileTest is registered
        // under its authority.
        Robolectric.setupContentProvider(CreateProfileTest.MediaScanner.class, MediaStore.AUTHORITY);
        ActivityController<LiveActivity> screen = Robolectric.buildActivity(LiveActivity.class,
                new Intent(app, LiveActivity.class)).setup();
        screen.get().findViewById(R.id.toggleRecording_button).performClick();
        ServerHelper.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(screen.get()).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stands in for the camera app by writing a 640 by 640 JPEG to the path the capture intent
        // asked for.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(ServerHelper.jpeg(640, 640, Color.MAGENTA));
        }

        // Recreating the activity while the camera is in front destroys the instance that chose
        // the output path, so the new instance must recover that path from saved state.
        LiveActivity live = screen.recreate().get();
        // The result goes to the recreated instance, and the avatar is set only if it can still
        // find the photo.
        shadowOf(live).receiveResult(capture, Activity.RESULT_OK, null);
        ServerHelper.waitFor(() -> me.avatar != null);
    }

    /** Opens the screen as the home's go-live button does. */
    private static LiveActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class);
        return Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
    }

    private static Intent next(final Activity activity) throws InterruptedException {
        // Peeking waits without consuming, so the intent is taken exactly once below.
        ServerHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
