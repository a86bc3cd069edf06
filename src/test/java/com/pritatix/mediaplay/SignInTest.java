/*
 * Signs in through the login screen's WeChat and Weibo buttons against the local ApiServer and
 * checks where the app goes next. A new user lands on profile creation. A returning user with a
 * nickname and avatar lands on recommendations and has the device type and push registration ID
 * stored on the server. openLogin grants the listed permissions first so no dialog blocks the
 * buttons. awaitCreateProfile waits for the first started screen and finds the signed-in user
 * through the cookie the app stored.
 */
package com.pritatix.mediaplay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Avatar bytes given to the returning user so the server holds a profile with an avatar for
     * them.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0};

    /** Each test is a fresh app process: drop the WeChatUtil singleton kept from an earlier test's Application. */
    @Before
    public void freshWeChatUtil() throws Exception {
        ServerHelper.freshProcess();
    }

    @Test
    public void newWeChatUserSignsInAndGoesToCreateProfile() throws Exception {
        ApiServer server = ServerHelper.connect();
        final Activity login = openLogin();

        login.findViewById(R.id.wechat_login).performClick();
        Intent wechat = shadowOf(login).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wechat.getComponent().getClassName());
        // WeChat answers by starting WXEntryActivity; building it from the app's own intent hands
        // control back to the login flow.
        Robolectric.buildActivity(WXEntryActivity.class, wechat).setup();

        ApiServer.User user = awaitCreateProfile(server, login);
        assertEquals("wechat", user.platform);
        assertTrue(user.newUser);
    }

    @Test
    public void newWeiboUserSignsInAndGoesToCreateProfile() throws Exception {
        ApiServer server = ServerHelper.connect();
        Activity login = openLogin();

        // Weibo needs no answer activity here; the click alone is enough to complete sign-in.
        login.findViewById(R.id.weibo_login).performClick();

        ApiServer.User user = awaitCreateProfile(server, login);
        assertEquals("weibo", user.platform);
        assertTrue(user.newUser);
    }

    @Test
    public void returningWeiboUserWithProfileSendsDeviceTokenAndGoesToRecommendations() throws Exception {
        ApiServer server = ServerHelper.connect();
        Activity first = openLogin();
        first.findViewById(R.id.weibo_login).performClick();
        ApiServer.User user = awaitCreateProfile(server, first);
        // Edited while holding the server's monitor. Filling nickname and avatar and clearing
        // newUser turns this account into a returning one with a profile.
        synchronized (server) {
            user.nickname = "weibo-returning-" + user.id;
            user.avatar = PNG;
            user.newUser = false;
        }

        // A second login screen, so its started activities are not mixed with the first screen's.
        final Activity login = openLogin();
        login.findViewById(R.id.weibo_login).performClick();
        ServerHelper.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RecommendFollowActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The same User instance means the second sign-in reused the account instead of creating
        // one.
        assertEquals(user, server.userOfCookie(ShareedPreferenceUtils.getLocalCookie(login)));
        assertEquals("android", user.deviceType);
        assertEquals(JPushInterface.getRegistrationID(login), user.deviceToken);
    }

    /** The login screen on a device where its permissions were granted before (no dialog). */
    private static Activity openLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission in R.array.permission_array.
        shadowOf(app).grantPermissions(app.getResources().getStringArray(R.array.permission_array));
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Waits for LoginActivity to open CreateProfileActivity; returns the signed-in user. */
    private static ApiServer.User awaitCreateProfile(ApiServer server, final Activity login)
            throws InterruptedException {
        // peek waits without consuming the intent; get then takes it for the class check.
        ServerHelper.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(CreateProfileActivity.class.getName(), next.getComponent().getClassName());
        ApiServer.User user = server.userOfCookie(ShareedPreferenceUtils.getLocalCookie(login));
        assertNotNull(user);
        return user;
    }
}
