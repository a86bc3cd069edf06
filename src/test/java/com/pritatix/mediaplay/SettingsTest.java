/*
 * Drives the settings screen under Robolectric against the local ApiServer that ServerHelper
 * connects. It checks three things: the list rows open the profile and agreement screens, the
 * share rows make the server record share events that carry the user's share code, and logout ends
 * the session and empties the stored login state. Each test signs a user in, opens settings
 * through open(), taps rows with row() or shareToWeChat(), and polls the server's tracked events
 * with awaitShares().
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.widget.ListView;

import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Each test is a fresh app process: drop the share singletons kept from an earlier test. */
    @Before
    public void freshShareSingletons() throws Exception {
        ServerHelper.freshProcess();
    }

    @Test
    public void rowsOpenProfileAndAgreementAndShareTheAppToMomentsWeiboAndAFriend() throws Exception {
        // Rows 2 and 4 go through WeChat's entry activity; row 3 is only tapped, so its share is
        // seen only on the server. Each awaitShares call waits for exactly one more share, so the
        // three events keep the order of the taps.
        ApiServer server = ServerHelper.connect();
        ApiServer.User user = ServerHelper.signedIn(server, "Settings Sam", "13700111201");
        SettingsActivity settings = open();
        assertEquals(user.shareCode, ShareedPreferenceUtils.getShareCode(settings));

        assertEquals(ProfileSettingActivity.class.getName(), row(settings, 0).getComponent().getClassName());
        Intent agreement = row(settings, 1);
        assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("http://www.videoapp.example/terms", agreement.getStringExtra("loadUrl"));

        shareToWeChat(settings, 2);
        awaitShares(server, user, 1);
        row(settings, 3);
        awaitShares(server, user, 2);
        shareToWeChat(settings, 4);
        List<Map<String, String>> shares = awaitShares(server, user, 3);

        // Expected source for each share, in tap order. Each sample_id must lie in a window five
        // wide that starts at the matching firstSamples value: the first share passes with 31 to
        // 35 and fails with 36.
        String[] sources = {"w", "b", "w"};
        int[] firstSamples = {31, 50, 36};
        for (int i = 0; i < 3; i++) {
            Map<String, String> share = shares.get(i);
            assertEquals(sources[i], share.get("source"));
            assertEquals(user.shareCode, share.get("code"));
            int sample = Integer.parseInt(share.get("sample_id"));
            assertTrue(share.toString(), sample >= firstSamples[i] && sample < firstSamples[i] + 5);
        }
    }

    @Test
    public void logoutEndsTheSessionAndOpensLoginOnAClearedStack() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "Logout Lee", "13700111202");
        // The home screen is built before settings so the test can check that logout finishes it
        // as well, not only settings.
        GroupActivity home = Robolectric.buildActivity(GroupActivity.class).setup().get();
        SettingsActivity settings = open();
        // Read before logout because logout empties the stored cookie; it is then used to check
        // that the server dropped this session.
        String cookie = ShareedPreferenceUtils.getLocalCookie(settings);

        Intent login = logout(settings);

        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Compared with equality, so any extra flag on the login intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, login.getFlags());
        assertTrue(settings.isFinishing());
        assertTrue(home.isFinishing());
        assertNull(server.userOfCookie(cookie));
        assertFalse(ShareedPreferenceUtils.getLogin(settings));
        assertEquals("", ShareedPreferenceUtils.getLocalCookie(settings));
        assertEquals("", ShareedPreferenceUtils.getShareCode(settings));
    }

    @Test
    public void aShareAfterLogoutAndAnotherSignInCarriesTheNewUsersCode() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User first = ServerHelper.signedIn(server, "Share First", "13700111203");
        SettingsActivity settings = open();
        shareToWeChat(settings, 4);
        // The first share is awaited before logout, so it is counted under the first user and
        // cannot be mistaken for the second user's share.
        awaitShares(server, first, 1);
        logout(settings);

        ApiServer.User second = ServerHelper.signedIn(server, "Share Second", "13700111204");
        // A fresh open() waits for the second user's share code, so the share cannot go out with
        // the empty code that logout leaves behind.
        shareToWeChat(open(), 4);

        assertEquals(second.shareCode, awaitShares(server, second, 1).get(0).get("code"));
    }

    /** Settings as the profile tab opens it, once it holds the user's share code. */
    private static SettingsActivity open() throws InterruptedException {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Setup fetches the share code asynchronously, so the share rows are usable only once it
        // is stored. Clearing started activities afterwards drops anything setup launched, so
        // row() returns only what the tap started.
        ServerHelper.waitFor(() -> !ShareedPreferenceUtils.getShareCode(settings).isEmpty());
        shadowOf(settings).clearNextStartedActivities();
        return settings;
    }

    /** Taps a row; returns the screen it started, or null. */
    private static Intent row(SettingsActivity settings, int position) {
        shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(position);
        // getNextStartedActivity consumes the intent, so each tap is read once and a tap that
        // starts nothing gives null.
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Taps a WeChat share row and lets WeChat answer through the app's entry activity. */
    private static void shareToWeChat(SettingsActivity settings, int position) {
        Intent wechat = row(settings, position);
        assertEquals(WXEntryActivity.class.getName(), wechat.getComponent().getClassName());
        // Building WXEntryActivity with the intent the app sent plays WeChat's answer back into
        // the app; that answer is what sends the share to the server.
        Robolectric.buildActivity(WXEntryActivity.class, wechat).setup();
    }

    private static Intent logout(final SettingsActivity settings) throws InterruptedException {
        settings.findViewById(R.id.logout).performClick();
        // Logout completes asynchronously. peek waits without consuming, and the following get
        // then takes the login intent.
        ServerHelper.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Waits until the server tracked this many shares of the user; returns them, oldest first. */
    private static List<Map<String, String>> awaitShares(ApiServer server, ApiServer.User user, int count)
            throws InterruptedException {
        List<Map<String, String>> shares = new ArrayList<>();
        ServerHelper.waitFor(() -> {
            // waitFor may run this lambda many times, so the list is cleared on each pass to keep
            // earlier passes from adding the same events twice.
            shares.clear();
            for (Map<String, String> event : server.trackedEvents()) {
                if (user.id.equals(event.get("user_id")) && "share_send".equals(event.get("event_type"))) {
                    shares.add(event);
                }
            }
            return shares.size() >= count;
        });
        // The wait stops at count or more; this exact check makes a surplus share fail the test
        // instead of being ignored.
        assertEquals(count, shares.size());
        return shares;
    }
}
