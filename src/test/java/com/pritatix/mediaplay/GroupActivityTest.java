/*
 * Tests the signed-in home screen against the stub ApiServer. Each test seeds users, posts,
 * follows or streams, then opens GroupActivity as the sign-in screens do. It switches tabs by
 * clicking and idling the main looper, and polls with ServerHelper.waitFor until the lists fill
 * from the network. Helpers find the shown tab and its visible child fragment, read row texts and
 * grid posts from adapters, assert the next started screen, and force a scroll to the end to
 * trigger paging. Tests about late answers synchronize on the server to hold replies until the
 * screen is destroyed.
 */
package com.pritatix.mediaplay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pritatix.mediaplay.fragment.DiscoveryFragment;
import com.pritatix.mediaplay.fragment.FollowNotification;
import com.pritatix.mediaplay.fragment.GridActivitiesFragment;
import com.pritatix.mediaplay.fragment.HomeFragment;
import com.pritatix.mediaplay.fragment.MyNotification;
import com.pritatix.mediaplay.fragment.NotificationFragment;
import com.pritatix.mediaplay.fragment.ProfileFragment;
import com.pritatix.mediaplay.fragment.UserActivitiesFragment;
import com.pritatix.mediaplay.fragment.UserLikedActivitiesFragment;
import com.pritatix.mediaplay.mode.UserActivities;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen after sign-in: its four tabs and the camera button. */
@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {

    @Test
    public void tabsSwitchWithTheirIconsAndCameraOpensThreeButtons() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Tabs Me", "13900139001");
        GroupActivity home = open();
        // Each tab's icon is checked by the mipmap it was created from: the _b icon on the
        // selected tab, the _a icon once another tab takes over.
        assertTab(home, HomeFragment.class, R.id.home_image, R.mipmap.home_icon_b);
        assertTab(tab(home, R.id.discovery), DiscoveryFragment.class, R.id.discovery_image, R.mipmap.discovery_tab_icon_b);
        assertIcon(home, R.id.home_image, R.mipmap.home_icon_a);
        assertTab(tab(home, R.id.chat), NotificationFragment.class, R.id.chat_image, R.mipmap.chat_b);
        assertTab(tab(home, R.id.profile), ProfileFragment.class, R.id.profile_image, R.mipmap.profile_b);
        assertTab(tab(home, R.id.home), HomeFragment.class, R.id.home_image, R.mipmap.home_icon_b);
        assertIcon(home, R.id.profile_image, R.mipmap.profile_a);

        // The camera button shows a popup rather than starting a screen, and the shadow
        // application keeps the latest popup.
        home.findViewById(R.id.camera).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View buttons = popup.getContentView();
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.btn_goto_camera).getVisibility());
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.btn_camera_gif).getVisibility());
        // Permissions are granted just before the live button is tapped, so LiveActivity can start
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        buttons.findViewById(R.id.btn_camera_live).performClick();
        // Three seconds of looper time pass before the popup is expected closed and LiveActivity
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(popup.isShowing());
        assertStarted(home, LiveActivity.class);
    }

    @Test
    public void homeFeedShowsBannerThenOwnAndFollowedPostsAndFiltersByCategory() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Feed Me", "13900139002");
        ApiServer.User friend = user(server, "Feed Friend");
        ApiServer.User stranger = user(server, "Feed Stranger");
        server.follow(me, friend);
        // The friend is followed and the stranger is not, so only the friend's post can reach the
        // feed.
        post(server, friend, "friend daily", 2);
        post(server, stranger, "stranger daily", 2);
        // An ended stream must not appear. Only the friend's live stream does.
        server.addStream(friend, "friend ended").live = false;
        server.addStream(friend, "friend live");
        post(server, me, "my travel", 0);

        GroupActivity home = open();
        HomeFragment feed = (HomeFragment) tabFragment(home);
        ListView list = (ListView) feed.getView().findViewById(R.id.list);
        // The adapter's count includes the banner header, so a count above 1 means at least one
        // real row has arrived.
        ServerHelper.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertEquals(1, list.getHeaderViewsCount());
        // The order is newest first: my post, added last, leads. texts skips rows without a
        // description view, such as the header.
        assertEquals(Arrays.asList("my travel", "friend live", "friend daily"), texts(list, R.id.home_description));
        // a photo's row recycled for the stream: its comment button no longer opens that photo
        View photoRow = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(2, photoRow, list).findViewById(R.id.ic_comment_count).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());

        ((ViewGroup) feed.getView().findViewById(R.id.home_fragment_title)).getChildAt(1).performClick();
        ServerHelper.waitFor(() -> texts(list, R.id.home_description).size() == 1);
        assertEquals(Arrays.asList("friend daily"), texts(list, R.id.home_description));
        ((ViewGroup) feed.getView().findViewById(R.id.home_fragment_title)).getChildAt(0).performClick();
        ServerHelper.waitFor(() -> texts(list, R.id.home_description).size() == 3);
    }

    @Test
    public void homeFeedRefreshesAndLoadsMoreUntilNoMore() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Pages Me", "13900139003");
        // Thirteen posts against a first page of twelve leave one for the next page.
        for (int i = 0; i < 13; i++) {
            post(server, me, "page " + i, 1);
        }
        HomeFragment feed = (HomeFragment) tabFragment(open());
        ListView list = (ListView) feed.getView().findViewById(R.id.list);
        ServerHelper.waitFor(() -> texts(list, R.id.home_description).size() == 12);

        // The next my_home answer is a 500 with message "busy", and the toast formats that message
        // with the status.
        ServerHelper.failNext("v1/my_home", "{\"status\":500,\"message\":\"busy\"}");
        scrollToEnd(list);
        String busy = feed.getString(R.string.error_status_response, "busy", 500);
        ServerHelper.waitFor(() -> busy.equals(ShadowToast.getTextOfLatestToast()));
        scrollToEnd(list); // a failed page is asked for again
        ServerHelper.waitFor(() -> texts(list, R.id.home_description).size() == 13);
        // The extra row is page 0, the oldest post, appended at the end.
        assertEquals("page 0", texts(list, R.id.home_description).get(12));
        scrollToEnd(list);
        // A third scroll finds nothing beyond 13 posts and shows the no-more toast.
        String noMore = feed.getString(R.string.no_more_data_toast);
        ServerHelper.waitFor(() -> noMore.equals(ShadowToast.getTextOfLatestToast()));

        post(server, me, "page new", 1);
        // Refresh reloads only the first page: 14 posts exist, yet the list holds 12 with the
        // newest on top, so it is replaced rather than appended to.
        feed.onRefresh();
        ServerHelper.waitFor(() -> texts(list, R.id.home_description).get(0).equals("page new"));
        assertEquals(12, texts(list, R.id.home_description).size());
    }

    @Test
    public void emptyFeedShowsItsEmptyViewAndLapsedSessionReturnsToLogin() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Empty Me", "13900139004");
        GroupActivity home = open();
        View empty = tabFragment(home).getView().findViewById(R.id.home_no_data);
        // With no posts, the feed shows its empty view, whose button leads to the people
        // recommendations.
        ServerHelper.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        empty.findViewById(R.id.home_post_button).performClick();
        assertStarted(home, RecommendPeopleActivity.class);

        // A cookie the server does not know makes the next home screen's requests fail as a lapsed
        // session.
        ShareedPreferenceUtils.setLocalCookie(home, "session=lapsed");
        GroupActivity lapsed = open();
        ServerHelper.waitFor(() -> shadowOf(lapsed).peekNextStartedActivity() != null);
        Intent login = assertStarted(lapsed, LoginActivity.class);
        // The login intent carries exactly these two flags. Home finishes and the stored login
        // flag is cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, login.getFlags());
        assertTrue(lapsed.isFinishing());
        assertFalse(ShareedPreferenceUtils.getLogin(lapsed));
    }

    @Test
    public void bannerTapOpensAgreementWithItsTitleAndUrl() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Banner Me", "13900139005");
        GroupActivity home = open();
        View feed = tabFragment(home).getView();
        // the banner is the list's header once its answer has come
        ServerHelper.waitFor(() -> feed.findViewById(R.id.home_banner_view_pager) != null
                && ((ViewPager) feed.findViewById(R.id.home_banner_view_pager)).getChildCount() > 0);
        ViewPager banner = (ViewPager) feed.findViewById(R.id.home_banner_view_pager);
        // The stub answers with two banners. Tapping the first passes its title and link to
        // AgreementActivity.
        assertEquals(2, banner.getAdapter().getCount());
        banner.getChildAt(0).performClick();
        Intent agreement = assertStarted(home, AgreementActivity.class);
        assertEquals("Welcome", agreement.getStringExtra("title"));
        assertEquals("http://www.liveshow.example/welcome.html", agreement.getStringExtra("loadUrl"));
    }

    @Test
    public void discoveryShowsStreamersAndLatestPostsAndOpensItsEntries() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Discovery Me", "13900139006");
        for (int i = 0; i < 3; i++) {
            server.addStream(user(server, "Streamer " + i), "stream " + i);
        }
        ApiServer.User poster = user(server, "Discovery Poster");
        List<ApiServer.Post> posts = new ArrayList<>();
        // Thirteen posts against a page of twelve let scrollToEnd below load one more.
        for (int i = 0; i < 13; i++) {
            posts.add(post(server, poster, "latest " + i, 1));
        }
        GroupActivity home = open();
        View discovery = tabFragment(tab(home, R.id.discovery)).getView();
        AbsListView grid = (AbsListView) discovery.findViewById(R.id.gridPhoto);
        // The grid may hold null placeholders, which items() skips. The first real post is the
        // newest, index 12.
        ServerHelper.waitFor(() -> items(grid).size() >= 12);
        assertEquals(posts.get(12).id, items(grid).get(0).getActivity_id());
        // Both of these views become visible only after the streamers have loaded.
        ServerHelper.waitFor(() -> discovery.findViewById(R.id.three).getVisibility() == View.VISIBLE
                && discovery.findViewById(R.id.subThree).getVisibility() == View.VISIBLE);

        ((EditText) discovery.findViewById(R.id.search_content)).setText("Streamer");
        discovery.findViewById(R.id.search_bt).performClick();
        Intent search = assertStarted(home, UserListActivity.class);
        // The search screen is opened with post_type 3 and the typed text.
        assertEquals(3, search.getIntExtra("post_type", 0));
        assertEquals("Streamer", search.getStringExtra("search_content"));
        discovery.findViewById(R.id.isliving).performClick();
        assertStarted(home, LivingActivity.class);
        discovery.findViewById(R.id.recommendpeople).performClick();
        assertStarted(home, RecommendPeopleActivity.class);

        // Skips leading null items to reach the first real post. Its child view is offset by the
        // first visible position, because getChildAt counts only the rows on screen.
        int first = 0;
        while (grid.getAdapter().getItem(first) == null) {
            first++;
        }
        grid.performItemClick(grid.getChildAt(first - grid.getFirstVisiblePosition()), first, 0);
        Intent photo = assertStarted(home, PhotoActivity.class);
        assertEquals(posts.get(12).id, ((UserActivities) photo.getSerializableExtra("photo")).getActivity_id());
        // Scrolling to the end must fetch the next page, taking the grid past 12 posts.
        scrollToEnd(grid);
        ServerHelper.waitFor(() -> items(grid).size() > 12);
    }

    @Test
    public void notificationsListEventsAndOpenPostsStreamsAndFollowBack() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Notice Me", "13900139007");
        ApiServer.User friend = user(server, "Notice Friend");
        ApiServer.User other = user(server, "Notice Other");
        ApiServer.User fan = user(server, "Notice Fan");
        server.follow(me, friend);
        // The friend following someone else shows in the followed feed. The fan's follow and like,
        // added below, show in the to-me feed.
        server.follow(friend, other);
        ApiServer.Post mine = post(server, me, "mine", 1);
        server.follow(fan, me);
        server.like(fan, mine);
        ApiServer.Post stream = server.addStream(friend, "friend on air");

        ActivityController<GroupActivity> screen = opened();
        GroupActivity home = screen.get();
        NotificationFragment notifications = (NotificationFragment) tabFragment(tab(home, R.id.chat));
        ListView followed = page(notifications, FollowNotification.class);
        ListView toMe = page(notifications, MyNotification.class);
        ServerHelper.waitFor(() -> texts(followed, R.id.notification_text).size() == 2
                && texts(toMe, R.id.notification_text).size() == 2);
        // Newest first: the live stream, added last, tops the followed list.
        assertEquals(Arrays.asList("Notice Friend is live: friend on air", "Notice Friend followed Notice Other"),
                texts(followed, R.id.notification_text));
        assertEquals(Arrays.asList("Notice Fan liked your photo", "Notice Fan followed you"),
                texts(toMe, R.id.notification_text));

        // Tapping a live event first checks the stream with the server, so the player screen
        // starts asynchronously.
        followed.performItemClick(followed.getChildAt(0), 0, 0);
        ServerHelper.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(stream.id, assertStarted(home, VideoPlayerActivity.class).getStringExtra("activity_id"));
        // The change is made under the server lock so it cannot interleave with a request being
        // answered.
        synchronized (server) {
            stream.live = false;
        }
        // The same tap on a stream that has ended now gives the not-exist toast and no screen.
        followed.performItemClick(followed.getChildAt(0), 0, 0);
        String ended = home.getString(R.string.stream_not_exist);
        ServerHelper.waitFor(() -> ended.equals(ShadowToast.getTextOfLatestToast()));

        // The image in the like row opens the liked photo by its id.
        toMe.getChildAt(0).findViewById(R.id.notification_image).performClick();
        assertEquals(mine.id, assertStarted(home, PhotoActivity.class).getStringExtra("activity_id"));
        View followBack = toMe.getChildAt(1).findViewById(R.id.notification_follow_box);
        assertFalse(followBack.isSelected());
        followBack.performClick();
        ServerHelper.waitFor(followBack::isSelected);
        assertTrue(server.follows(me.id, fan.id));
        // the stream's status comes after the screen has closed, and is dropped
        closeBeforeAnswer(server, screen, () -> followed.performItemClick(followed.getChildAt(0), 0, 0));
    }

    @Test
    public void ownProfileShowsHeaderAndTabsAndOpensItsScreens() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Profile Me", "13900139008");
        ApiServer.User friend = user(server, "Profile Friend");
        server.follow(me, friend);
        server.follow(user(server, "Profile Fan"), me);
        synchronized (server) {
            // Set under the lock because the server's threads read the balance while answering.
            me.balance = 25;
        }
        post(server, me, "my own", 1);
        server.like(me, post(server, friend, "friend liked", 1));

        GroupActivity home = open();
        ProfileFragment profile = (ProfileFragment) tabFragment(tab(home, R.id.profile));
        View grid = child(profile, GridActivitiesFragment.class).getView();
        ServerHelper.waitFor(() -> items((AbsListView) grid.findViewById(R.id.profile_grid_view)).size() == 1);
        assertEquals("Profile Me", text(grid, R.id.profile_nickname));
        assertEquals("1", text(grid, R.id.fans_counts));
        assertEquals("1", text(grid, R.id.following_counts));
        assertEquals("25", text(grid, R.id.profile_remain_sum));

        // Switching child tabs hides the grid fragment, and find() skips hidden fragments, so
        // child() returns the list page.
        grid.findViewById(R.id.profile_button2).performClick();
        ListView list = (ListView) child(profile, UserActivitiesFragment.class).getView().findViewById(R.id.list);
        ServerHelper.waitFor(() -> texts(list, R.id.home_description).size() == 1);
        assertEquals("my own", texts(list, R.id.home_description).get(0));
        // The tab buttons sit in the list's header, so the button is found through the list.
        list.findViewById(R.id.profile_button3).performClick();
        ListView liked = (ListView) child(profile, UserLikedActivitiesFragment.class).getView().findViewById(R.id.list);
        ServerHelper.waitFor(() -> texts(liked, R.id.home_description).size() == 1);
        assertEquals("friend liked", texts(liked, R.id.home_description).get(0));

        grid.findViewById(R.id.fans_container).performClick();
        Intent fans = assertStarted(home, UserListActivity.class);
        // Fans open the user list with post_type 1 and my id, and following opens it with
        // post_type 2.
        assertEquals(1, fans.getIntExtra("post_type", 0));
        assertEquals(me.id, fans.getStringExtra("user_id"));
        grid.findViewById(R.id.following_container).performClick();
        assertEquals(2, assertStarted(home, UserListActivity.class).getIntExtra("post_type", 0));
        grid.findViewById(R.id.profile_topup_btn).performClick();
        assertStarted(home, TopupActivity.class);
        profile.getView().findViewById(R.id.settings).performClick();
        assertStarted(home, SettingsActivity.class);
        profile.getView().findViewById(R.id.income_icon).performClick();
        assertStarted(home, IncomeActivity.class);
    }

    @Test
    public void ownProfileWithoutAvatarSendsToCreateProfile() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "No Avatar Me", "13900139009");
        synchronized (server) {
            // Cleared under the lock, as the server may be reading the record.
            me.avatar = null;
        }
        GroupActivity home = open();
        tab(home, R.id.profile);
        // Opening the profile tab without an avatar starts CreateProfileActivity once the profile
        // has loaded.
        ServerHelper.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertStarted(home, CreateProfileActivity.class);
    }

    /** Recreated (e.g. turned) on the profile tab, back there shows the grid it restored, not a second one. */
    @Test
    public void recreatedHomeKeepsOneProfileGrid() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Turned Me", "13900139010");
        ActivityController<GroupActivity> screen = opened();
        // Waits until the grid is really shown before the screen is recreated.
        child(tabFragment(tab(screen.get(), R.id.profile)), GridActivitiesFragment.class);
        GroupActivity again = screen.recreate().get();
        again.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProfileFragment.class, tabFragment(again).getClass());
        // The restored profile must hold exactly one child in its container, not a restored grid
        // plus a new one.
        assertEquals(1, ((ViewGroup) tabFragment(again).getView().findViewById(R.id.user_fragment_contain)).getChildCount());
        // Lets in-flight requests finish and their callbacks run, so they cannot land in a later
        // test.
        ServerHelper.waitFor(() -> MediaPlayer.getHttpClient().getDispatcher().getRunningCallCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An avatar picked on the own profile whose upload is answered after the screen closed is dropped. */
    @Test
    public void avatarUploadAnsweredAfterClosingIsDropped() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User me = ServerHelper.signedIn(server, "Closing Me", "13900139011");
        ActivityController<GroupActivity> screen = opened();
        GroupActivity home = screen.get();
        View grid = child(tabFragment(tab(home, R.id.profile)), GridActivitiesFragment.class).getView();
        ServerHelper.waitFor(() -> grid.findViewById(R.id.profile_user_head_portrait) != null);
        grid.findViewById(R.id.profile_user_head_portrait).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The chooser's second item picks an existing image, which needs read permission.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(home).getNextStartedActivity();
        // A real JPEG in the cache directory is returned as the picked image's Uri.
        File photo = File.createTempFile("avatar", ".jpg", home.getCacheDir());
        Files.write(photo.toPath(), ServerHelper.jpeg(600, 600, Color.CYAN));
        byte[] oldAvatar = me.avatar;
        closeBeforeAnswer(server, screen, () -> shadowOf(home).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo))));
        // The upload itself reached the server and changed the avatar. Only its answer came after
        // destroy, and it must not crash anything.
        assertFalse(Arrays.equals(oldAvatar, me.avatar));
    }

    /**
     * A home closed (or turned) before its banner answers drops the answer; back closes the home
     * screen, whichever tab is shown; other keys, such as volume, are left to the system.
     */
    @Test
    public void backClosesHomeAndOtherKeysAreLeftToTheSystem() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Keys Me", "13900139012");
        synchronized (server) {
            // The whole lifecycle runs under the lock, so the banner's answer arrives only after
            // the screen is destroyed.
            opened().pause().stop().destroy();
        }
        ServerHelper.waitFor(() -> MediaPlayer.getHttpClient().getDispatcher().getRunningCallCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        GroupActivity home = tab(open(), R.id.discovery);
        // Volume is not consumed and leaves home open. Back is consumed and finishes home, even on
        // the discovery tab.
        assertFalse(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(home.isFinishing());
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(home.isFinishing());
    }

    private static ApiServer.User user(ApiServer server, String nickname) {
        // Every helper user gets a 16 px red PNG avatar.
        return server.addUser(nickname, ServerHelper.png(Color.RED, 16));
    }

    private static ApiServer.Post post(ApiServer server, ApiServer.User user, String description, int category) {
        // Every helper post is a 64 px green PNG with the given description and category.
        return server.addPost(user, ServerHelper.png(Color.GREEN, 64), description, category);
    }

    /** GroupActivity as the sign-in screens start it. */
    private static GroupActivity open() {
        return opened().get();
    }

    private static ActivityController<GroupActivity> opened() {
        // setup runs the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(GroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)).setup();
    }

    /** Closes the screen while the server holds back its answers, then lets them all come. */
    private static void closeBeforeAnswer(ApiServer server, ActivityController<?> screen, Runnable action)
            throws InterruptedException {
        // The action's request goes out inside the lock, and the destroy happens before the lock
        // is released, so any answer reaches a destroyed screen.
        synchronized (server) {
            action.run();
            screen.pause().stop().destroy();
        }
        // Once the shared client's dispatcher has no running calls, the late answers and their
        // callbacks have finished.
        ServerHelper.waitFor(() -> MediaPlayer.getHttpClient().getDispatcher().getRunningCallCount() == 0);
    }

    private static GroupActivity tab(GroupActivity home, int id) {
        // Idling commits the tab's fragment transaction before callers read the shown fragment.
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static Fragment tabFragment(GroupActivity home) {
        // Returns whichever fragment is currently attached to the tab container.
        return home.getSupportFragmentManager().findFragmentById(R.id.tabContent);
    }

    private static void assertTab(GroupActivity home, Class<?> type, int icon, int mipmap) {
        assertEquals(type, tabFragment(home).getClass());
        assertIcon(home, icon, mipmap);
    }

    private static void assertIcon(GroupActivity home, int icon, int mipmap) {
        ImageView image = (ImageView) home.findViewById(icon);
        assertEquals(mipmap, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static Intent assertStarted(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends Fragment> T child(Fragment parent, Class<T> type) throws Exception {
        // Polls until the visible child exists and has a view, then looks it up again to return
        // the current instance.
        ServerHelper.waitFor(() -> find(parent, type) != null && find(parent, type).getView() != null);
        return find(parent, type);
    }

    private static <T extends Fragment> T find(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            // Child pages are switched by hiding, so only the visible instance of the type counts.
            if (type.isInstance(f) && !f.isHidden()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static ListView page(Fragment parent, Class<? extends Fragment> type) throws Exception {
        return (ListView) child(parent, type).getView().findViewById(R.id.notification_list);
    }

    /** Scrolls the list to its last row and lets it settle there, as a fling does. */
    private static void scrollToEnd(AbsListView list) {
        // Selects the last row, then measures and lays the list out at 480x800 so its visible
        // positions reflect the selection. Finally it reports an idle scroll state to the list's
        // own scroll listener.
        list.setSelection(list.getAdapter().getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The text of the view with this id in each row of the list. */
    private static List<String> texts(AdapterView<?> list, int id) {
        List<String> texts = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // A missing adapter gives an empty list instead of failing, so waits can poll before the
        // first answer.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows are built fresh. Rows without the view, such as headers, add nothing.
            View view = adapter.getView(i, null, list).findViewById(id);
            if (view != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The posts a grid shows. */
    private static List<UserActivities> items(AdapterView<?> grid) {
        List<UserActivities> items = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Null placeholder items are left out, so the list holds only real posts.
            if (grid.getAdapter().getItem(i) != null) {
                items.add((UserActivities) grid.getAdapter().getItem(i));
            }
        }
        return items;
    }
}
