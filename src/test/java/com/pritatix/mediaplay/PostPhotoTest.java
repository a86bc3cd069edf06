/*
 * Follows a photo from capture to post. The camera popup of GroupActivity picks a camera or
 * gallery photo, and UpLoadPhotoActivity captions, replaces or turns it. Its "done" intent then
 * goes back to GroupActivity, which uploads the photo to a local ApiServer inside a popup window
 * with a progress bar and a failure panel offering retry or cancel. choose() and pickFrom() drive
 * the two pickers and return the intent that was started, and the tests answer it with
 * receiveResult. post() delivers the same extras that "done" sends, so the retry, cancel and
 * failure paths can be reached without the upload screen. Camera results are written as JPEG files
 * at the output path given in the capture intent before RESULT_OK is delivered.
 */
package com.pritatix.mediaplay;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritatix.mediaplay.fragment.HomeFragment;
import com.pritatix.mediaplay.mode.UserActivities;
import com.pritatix.mediaplay.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostPhotoTest {

    @Test
    public void cameraPhotoIsCaptionedAndPostedFromHome() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Poster", "13800139101");
        ActivityController<GroupActivity> group = Robolectric.buildActivity(GroupActivity.class).setup();
        GroupActivity home = group.get();

        Intent capture = choose(home, R.id.btn_goto_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The result data is null, so the activity must find the photo at the EXTRA_OUTPUT path it
        // chose itself; a 640 by 480 JPEG is written there first.
        write(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 640, 480, Color.RED);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        // A successful capture must open UpLoadPhotoActivity, and its intent is then used to build
        // that screen.
        Intent compose = shadowOf(home).getNextStartedActivity();
        assertEquals(UpLoadPhotoActivity.class.getName(), compose.getComponent().getClassName());

        UpLoadPhotoActivity upload = Robolectric.buildActivity(UpLoadPhotoActivity.class, compose).setup().get();
        EditText caption = upload.findViewById(R.id.post_text);
        // The 51-character text keeps only its first 40 characters, ending in "old p", and the
        // counter then reads 20/20.
        caption.setText("Sunset over the bay, seen from the old pier at dusk");
        assertEquals("Sunset over the bay, seen from the old p", caption.getText().toString());
        assertEquals("20/20", ((TextView) upload.findViewById(R.id.post_text_counts)).getText().toString());
        upload.findViewById(R.id.done).performClick();
        // The intent that "done" starts is handed to the existing GroupActivity as a new intent,
        // and that starts the upload.
        group.newIntent(shadowOf(upload).getNextStartedActivity());

        // The upload runs in the latest popup window, whose progress bar is taken before waiting
        // so its final value can be read later.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ProgressBar progress = window.getContentView().findViewById(R.id.post_photo_progressBar);
        // The wait ends only when a post by this user exists and the window has closed, so the
        // progress, size and toast checks see the finished upload.
        ServerHelper.waitFor(() -> !server.posts().isEmpty() && server.posts().get(0).user == me
                && !window.isShowing());
        ApiServer.Post post = server.posts().get(0);
        assertEquals("Sunset over the bay, seen from the old p", post.description);
        Bitmap posted = BitmapFactory.decodeByteArray(post.image, 0, post.image.length);
        // The posted image keeps the captured 640 by 480 size.
        assertEquals(640, posted.getWidth());
        assertEquals(480, posted.getHeight());
        // Once the upload has finished, the bar must stand at 100.
        assertEquals(100, progress.getProgress());
        assertEquals(home.getString(R.string.post_photo_success), ShadowToast.getTextOfLatestToast());

        ((HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.tabContent)).onRefresh();
        ListView feed = home.findViewById(R.id.list);
        ServerHelper.waitFor(() -> PhotoRowsTest.row(feed, post.description) != null);
        home.findViewById(R.id.profile).performClick();
        // Opening the profile tab must also show the post in its grid, which shows() finds by
        // activity id.
        ServerHelper.waitFor(() -> home.findViewById(R.id.profile_grid_view) != null
                && shows((AdapterView<?>) home.findViewById(R.id.profile_grid_view), post));
    }

    private static boolean shows(AdapterView<?> grid, ApiServer.Post post) {
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Null items are skipped, and each other item is cast to UserActivities and matched on
            // its activity id.
            if (item != null && post.id.equals(((UserActivities) item).getActivity_id())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void galleryPhotoIsReplacedAndTurnedBeforePosting() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Turner", "13800139102");
        GroupActivity home = Robolectric.buildActivity(GroupActivity.class).setup().get();
        Intent pick = choose(home, R.id.btn_camera_gif);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery answers with a file Uri to a 640 by 480 picture.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(640, 480)));
        UpLoadPhotoActivity upload = Robolectric.buildActivity(UpLoadPhotoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        // Item 1 of the upload screen's source list starts a pick, and it is answered with a 300
        // by 200 picture that replaces the first.
        Intent replace = pickFrom(upload, 1);
        shadowOf(upload).receiveResult(replace, Activity.RESULT_OK, new Intent().setData(picture(300, 200)));
        Intent camera = pickFrom(upload, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled camera capture must leave the replaced picture in place.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A clockwise turn swaps the sides, so the 300 by 200 picture is sent as 200 wide and 300
        // high.
        upload.findViewById(R.id.clockwise_btn).performClick();
        upload.findViewById(R.id.done).performClick();

        // The "photo_url" extra of the intent started by "done" is the path of the file to post,
        // and it is decoded to check the size.
        Bitmap sent = BitmapFactory.decodeFile(shadowOf(upload).getNextStartedActivity().getStringExtra("photo_url"));
        assertEquals(200, sent.getWidth());
        assertEquals(300, sent.getHeight());
    }

    /** Home and the upload screen, each recreated while the camera is in front, take the new photo. */
    @Test
    public void cameraPhotoSurvivesRecreationWhileTheCameraIsInFront() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Recreated", "13800139105");
        ActivityController<GroupActivity> group = Robolectric.buildActivity(GroupActivity.class).setup();
        Intent capture = choose(group.get(), R.id.btn_goto_camera);
        String shot = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        write(shot, 640, 480, Color.RED);
        // GroupActivity is recreated after the capture intent went out. The new instance must
        // still know the output path, because the result carries no data.
        GroupActivity home = group.recreate().get();
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        Intent compose = shadowOf(home).getNextStartedActivity();
        // The compose intent must name the very file the camera wrote.
        assertEquals(shot, compose.getStringExtra("photo_url"));

        ActivityController<UpLoadPhotoActivity> upload = Robolectric.buildActivity(UpLoadPhotoActivity.class, compose).setup();
        Intent camera = pickFrom(upload.get(), 0);
        write(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 300, 200, Color.BLUE);
        // The upload screen is recreated in the same way, and the 300 by 200 shot must still reach
        // "done".
        UpLoadPhotoActivity again = upload.recreate().get();
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        again.findViewById(R.id.done).performClick();
        Bitmap sent = BitmapFactory.decodeFile(shadowOf(again).getNextStartedActivity().getStringExtra("photo_url"));
        assertEquals(300, sent.getWidth());
        assertEquals(200, sent.getHeight());
    }

    @Test
    public void failedUploadIsRetriedOrCancelled() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Retrier", "13800139103");
        ActivityController<GroupActivity> group = Robolectric.buildActivity(GroupActivity.class).setup();
        String path = picture(600, 600).getPath();
        ConnectivityManager network = (ConnectivityManager) group.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so that it can be restored after the offline attempts.
        NetworkInfo online = network.getActiveNetworkInfo();

        // With no active network, the upload fails at once with the offline toast and shows the
        // failure panel.
        shadowOf(network).setActiveNetworkInfo(null);
        PopupWindow window = post(group, path, "first try");
        assertEquals(group.get().getString(R.string.offline_no_login_notify_prompt), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, window.getContentView().findViewById(R.id.upload_fail_container).getVisibility());
        shadowOf(network).setActiveNetworkInfo(online);
        // Retrying after the network is back posts "first try" exactly once.
        window.getContentView().findViewById(R.id.bt_retry).performClick();
        ServerHelper.waitFor(() -> !window.isShowing());
        assertEquals(1, postsOf(server, me).size());
        assertEquals("first try", postsOf(server, me).get(0).description);

        // The next upload gets "not json" as its answer, and that unreadable reply must also open
        // the failure panel.
        ServerHelper.failNext("v1/activity/upload", "not json");
        PopupWindow garbled = post(group, path, "garbled answer");
        View failed = garbled.getContentView().findViewById(R.id.upload_fail_container);
        ServerHelper.waitFor(() -> failed.getVisibility() == View.VISIBLE);
        garbled.getContentView().findViewById(R.id.cancel_upload).performClick();

        // Cancelling an offline upload closes the window without adding a post, so the count stays
        // at 1.
        shadowOf(network).setActiveNetworkInfo(null);
        PopupWindow second = post(group, path, "second try");
        second.getContentView().findViewById(R.id.cancel_upload).performClick();
        assertFalse(second.isShowing());
        shadowOf(network).setActiveNetworkInfo(online);
        assertEquals(1, postsOf(server, me).size());

        // cancelled while the photo is still on its way (held here until the tap): nothing is posted
        final Semaphore sending = new Semaphore(0), release = new Semaphore(0), ended = new Semaphore(0);
        // Requests to other paths pass through. An upload request signals "sending", blocks until
        // "release" is given and signals "ended" once it has gone through.
        MediaPlayer.getHttpClient().interceptors().add(chain -> {
            if (!chain.request().httpUrl().encodedPath().endsWith("v1/activity/upload")) {
                return chain.proceed(chain.request());
            }
            sending.release();
            release.acquireUninterruptibly();
            try {
                return chain.proceed(chain.request());
            } finally {
                ended.release();
            }
        });
        PopupWindow third = post(group, path, "third try");
        // Waits up to ten seconds for the upload request to reach the interceptor, so the cancel
        // tap lands while the photo is still being sent.
        assertTrue(sending.tryAcquire(10, TimeUnit.SECONDS));
        third.getContentView().findViewById(R.id.cancel_upload).performClick();
        // The held request is let through only after the tap, and the test waits for it to finish.
        // The count must still be 1 afterwards.
        release.release();
        assertTrue(ended.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals(1, postsOf(server, me).size());
    }

    @Test
    public void unreadablePhotoIsNotSent() throws Exception {
        // With invalid data refused, BitmapFactory in Robolectric gives no bitmap for bytes it
        // can't decode, so the app's decode fails here.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Unreadable", "13800139104");
        ActivityController<GroupActivity> group = Robolectric.buildActivity(GroupActivity.class).setup();
        File broken = File.createTempFile("broken", ".jpg", group.get().getCacheDir());
        Files.write(broken.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));

        PopupWindow window = post(group, broken.getPath(), "broken");
        // The short sleep gives the decoding time to finish, and idling then runs the work it
        // posted to the main thread before the toast is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(group.get().getString(R.string.get_bitmap_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, window.getContentView().findViewById(R.id.upload_fail_container).getVisibility());
    }

    /** Delivers what UpLoadPhotoActivity's "done" sends; returns the upload window shown. */
    private static PopupWindow post(ActivityController<GroupActivity> group, String path, String caption) {
        // The extras match what "done" sends: type 1, the file path and the caption.
        group.newIntent(new Intent(group.get(), GroupActivity.class).putExtra("type", 1)
                .putExtra("photo_url", path).putExtra("description", caption));
        // The main looper is idled so the new-intent handling runs and shows the upload window
        // that is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static List<ApiServer.Post> postsOf(ApiServer server, ApiServer.User user) {
        List<ApiServer.Post> posts = new ArrayList<>();
        for (ApiServer.Post post : server.posts()) {
            // Posts are matched by reference, relying on the server to return the same User
            // objects it created.
            if (post.user == user) {
                posts.add(post);
            }
        }
        return posts;
    }

    /** Taps the picture, then an item of the source list; returns the intent that follows. */
    private static Intent pickFrom(UpLoadPhotoActivity upload, int item) {
        upload.findViewById(R.id.post_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(upload).getNextStartedActivity();
    }

    /** A gallery picture: a JPEG of this size in the app's cache, as a file Uri. */
    private static Uri picture(int width, int height) throws Exception {
        File file = File.createTempFile("gallery", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        write(file.getPath(), width, height, Color.GREEN);
        return Uri.fromFile(file);
    }

    /** Taps the camera button, then one of the popup's buttons; returns the intent that follows. */
    private static Intent choose(GroupActivity home, int button) {
        Application app = RuntimeEnvironment.getApplication();
        // The camera and storage permissions are granted and the camera feature is declared before
        // the camera button is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // CreateProfileTest.MediaScanner is registered under the MediaStore authority, so media
        // store access during the pick goes to it.
        Robolectric.setupContentProvider(CreateProfileTest.MediaScanner.class, MediaStore.AUTHORITY);
        home.findViewById(R.id.camera).performClick();
        PopupWindow buttons = shadowOf(app).getLatestPopupWindow();
        buttons.getContentView().findViewById(button).performClick();
        // Two seconds of main-looper time let delayed work run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(home).getNextStartedActivity();
    }

    private static void write(String path, int width, int height, int color) throws Exception {
        // Try-with-resources closes the file, so the JPEG is complete before any reader opens it.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(ServerHelper.jpeg(width, height, color));
        }
    }
}
