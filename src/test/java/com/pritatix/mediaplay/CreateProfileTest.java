/*
 * Drives the create-profile screen that a newly signed-in number lands on, against the stub
 * ApiServer. Each test signs in a fresh number, plays the camera through capture or takePhoto,
 * types a nickname and taps done. It then reads the server's record for the cookie the app stored,
 * and checks the started screen, toasts and shared preferences. Because capture registers
 * MediaScanner under the MediaStore authority, the camera request can be built. The recreation
 * test splits capture from its result so that the activity is rebuilt while the camera is in
 * front.
 */
package com.pritatix.mediaplay;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateProfileTest {

    @Test
    public void newUserTakesAvatarWithCameraAndNamesThemself() throws Exception {
        ApiServer server = ServerHelper.connect();
        // open asserts that the sign-in intent targets CreateProfileActivity, so a number that has
        // not signed in before must be routed here.
        final CreateProfileActivity activity = open(ServerHelper.signIn(server, "13800138101"));
        // The record is fetched before done is tapped, and the asserts further down read this same
        // object afterwards.
        ApiServer.User user = server.userOfCookie(ShareedPreferenceUtils.getLocalCookie(activity));

        takePhoto(activity);
        ((EditText) activity.findViewById(R.id.profile_name)).setText("  Camera Kid ");
        activity.findViewById(R.id.done).performClick();
        // The profile request runs off the main thread, so this polls until a screen is started.
        // peek does not consume it, which leaves getNextStartedActivity below able to read it.
        ServerHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(RecommendFollowActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Camera Kid", user.nickname);
        assertFalse(user.newUser);
        // The first two stored bytes must be the JPEG start marker, which shows that the camera's
        // file itself was uploaded as the avatar.
        assertEquals(0xff, user.avatar[0] & 0xff);
        assertEquals(0xd8, user.avatar[1] & 0xff);
        assertEquals(user.id, ShareedPreferenceUtils.getUserId(activity));
        assertEquals("Camera Kid", ShareedPreferenceUtils.getUserNickname(activity));
    }

    @Test
    public void blankNicknameIsRefusedWithoutRequest() throws Exception {
        ApiServer server = ServerHelper.connect();
        CreateProfileActivity activity = open(ServerHelper.signIn(server, "13800138102"));
        ApiServer.User user = server.userOfCookie(ShareedPreferenceUtils.getLocalCookie(activity));

        takePhoto(activity);
        ((EditText) activity.findViewById(R.id.profile_name)).setText("   ");
        activity.findViewById(R.id.done).performClick();
        // Nothing is started when the name is refused, so there is no condition to wait for. The
        // test sleeps briefly for any stray request, then idles the looper to post the toast.
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.profile_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // A missing avatar and a record still marked new prove that no request reached the server
        // for a blank name.
        assertNull(user.avatar);
        assertTrue(user.newUser);
    }

    @Test
    public void takenNicknameIsRefused() throws Exception {
        ApiServer server = ServerHelper.connect();
        // Another user already holds the nickname that the new user will try.
        server.addUser("Taken Name", new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0});
        final CreateProfileActivity activity = open(ServerHelper.signIn(server, "13800138103"));
        ApiServer.User user = server.userOfCookie(ShareedPreferenceUtils.getLocalCookie(activity));

        takePhoto(activity);
        ((EditText) activity.findViewById(R.id.profile_name)).setText("Taken Name");
        activity.findViewById(R.id.done).performClick();
        final String taken = activity.getString(R.string.settings_nickname_exist);
        // Waits for the server's refusal toast. The new user's record must still hold an empty
        // nickname and no avatar, so neither value is saved when the name is refused.
        ServerHelper.waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast()));

        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals("", user.nickname);
        assertNull(user.avatar);
    }

    @Test
    public void cameraAvatarSurvivesRecreationWhileTheCameraIsInFront() throws Exception {
        ApiServer server = ServerHelper.connect();
        ActivityController<CreateProfileActivity> controller = Robolectric.buildActivity(CreateProfileActivity.class,
                ServerHelper.signIn(server, "13800138104")).setup();
        // The photo is written to the output path that the first instance asked for, before that
        // instance is thrown away.
        Intent capture = capture(controller.get());
        // recreate rebuilds the activity as a rotation would. The new instance gets the old
        // request's result, so it must still know where the photo was written.
        final CreateProfileActivity activity = controller.recreate().get();
        // The result carries no data intent, so the photo can only be found through the output
        // location chosen before recreation.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        ((EditText) activity.findViewById(R.id.profile_name)).setText("Turned Kid");
        activity.findViewById(R.id.done).performClick();
        ServerHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ApiServer.User user = server.userOfCookie(ShareedPreferenceUtils.getLocalCookie(activity));
        assertEquals(0xd8, user.avatar[1] & 0xff);
    }

    private static CreateProfileActivity open(Intent intent) {
        // Fails early if sign-in routed the number somewhere other than this screen.
        assertEquals(CreateProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CreateProfileActivity.class, intent).setup().get();
    }

    /**
     * Plays the device's media provider: for an app targeting API 23, Android 11+ hands a file://
     * EXTRA_OUTPUT to MediaStore.scanFile before starting the camera. The file's Uri is kept.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded. The query, insert and other methods are
            // never relied on.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Plays the camera: choose "take a photo", write a 640x640 JPEG where asked, answer OK. */
    private static void takePhoto(CreateProfileActivity activity) throws Exception {
        // receiveResult looks up the request code that was used when the capture intent was
        // started, so the result reaches the activity as a real camera answer would.
        shadowOf(activity).receiveResult(capture(activity), Activity.RESULT_OK, null);
    }

    /** The camera up to its answer: "take a photo" chosen, a 640x640 JPEG written where asked. */
    private static Intent capture(CreateProfileActivity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both permissions and declaring a camera removes the permission prompt and the
        // no-camera case from the path to the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

        // Tapping the avatar opens a chooser dialog. Its first item must start an image capture
        // intent, which the assert checks.
        activity.findViewById(R.id.profile_pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // EXTRA_OUTPUT holds a file Uri, so getPath is a writable path, and the test writes the
        // picture there itself in place of the camera.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(ServerHelper.jpeg(640, 640, Color.rgb(200, 120, 40)));
        }
        return capture;
    }
}
