/*
 * Checks ProfileSettingActivity against a local ApiServer. Each test sets up the signed-in user's
 * record and opens the screen with open(), which waits until the nickname field is filled. It then
 * taps the tick and checks the server's user and the stored nickname. Finishing the activity marks
 * a save, while a toast with the activity still open marks a refusal.
 */
package com.pritatix.mediaplay;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingTest {

    @Test
    public void loadsTheProfileAndSavesTheEdits() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User user = ServerHelper.signedIn(server, "Profile Pat", "13700111301");
        synchronized (server) {
            user.gender = "M";
            user.age = "20";
            user.email = "pat@example.com";
        }
        final ProfileSettingActivity activity = open();

        // Gender "M" shows at position 1, and age "20" shows at position 5.
        assertEquals(1, spinner(activity, R.id.gender_setting).getSelectedItemPosition());
        assertEquals(5, spinner(activity, R.id.age_setting).getSelectedItemPosition());
        assertEquals("pat@example.com", text(activity, R.id.e_mail_setting));
        assertEquals("13700111301", text(activity, R.id.phone_setting));
        // With a phone number set, the phone row is shown; without one it is gone, as the third
        // test checks.
        assertTrue(activity.findViewById(R.id.phoneBoss).isShown());

        ((EditText) activity.findViewById(R.id.nick_name_setting)).setText("Profile Pam");
        // Saving position 2 for gender stores "F", and saving position 10 for age stores "25".
        spinner(activity, R.id.gender_setting).setSelection(2);
        spinner(activity, R.id.age_setting).setSelection(10);
        activity.findViewById(R.id.tick).performClick();
        ServerHelper.waitFor(activity::isFinishing);

        assertEquals("Profile Pam", user.nickname);
        assertEquals("F", user.gender);
        assertEquals("25", user.age);
        // Email and phone were not edited and must come back unchanged.
        assertEquals("pat@example.com", user.email);
        assertEquals("13700111301", user.phone);
        assertEquals("Profile Pam", ShareedPreferenceUtils.getUserNickname(activity));
    }

    @Test
    public void takenNicknameShowsItsMessageAndChangesNothing() throws Exception {
        ApiServer server = ServerHelper.connect();
        server.addUser("Taken Tom", ServerHelper.png(Color.RED, 8));
        ApiServer.User user = ServerHelper.signedIn(server, "Profile Quinn", "13700111302");
        ProfileSettingActivity activity = open();

        ((EditText) activity.findViewById(R.id.nick_name_setting)).setText("Taken Tom");
        activity.findViewById(R.id.tick).performClick();
        final String taken = activity.getString(R.string.settings_nickname_exist);
        ServerHelper.waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast()));

        // A taken nickname keeps the screen open, and neither the server nor the stored nickname
        // changes.
        assertFalse(activity.isFinishing());
        assertEquals("Profile Quinn", user.nickname);
        assertEquals("Profile Quinn", ShareedPreferenceUtils.getUserNickname(activity));
    }

    @Test
    public void withoutPhoneTheRowIsHiddenAndAnUnsetGenderStaysUnset() throws Exception {
        ApiServer server = ServerHelper.connect();
        ApiServer.User user = ServerHelper.signedIn(server, "Profile Rae", "13700111303");
        synchronized (server) {
            user.phone = "";
        }
        ProfileSettingActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.phoneBoss).getVisibility());

        activity.findViewById(R.id.tick).performClick();
        ServerHelper.waitFor(activity::isFinishing);
        // A gender left unset is saved as "FM", and on reopening it shows at position 0.
        assertEquals("FM", user.gender);

        assertEquals(0, spinner(open(), R.id.gender_setting).getSelectedItemPosition());
    }

    /** The screen as Settings opens it, once the profile is shown. */
    private static ProfileSettingActivity open() throws InterruptedException {
        final ProfileSettingActivity activity =
                Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
        // A filled nickname field marks the profile as loaded, so a user with an empty nickname
        // would keep this waiting.
        ServerHelper.waitFor(() -> !text(activity, R.id.nick_name_setting).isEmpty());
        return activity;
    }

    private static Spinner spinner(ProfileSettingActivity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    private static String text(ProfileSettingActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
