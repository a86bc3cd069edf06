package com.pritatix.mediaplay;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    @Test
    public void newPhoneUserSignsInAndGoesToCreateProfile() throws Exception {
        final ApiServer server = ServerHelper.connect();
        final String phone = "13800138000";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity.class);
        final Activity activity = Robolectric.buildActivity(PhoneLoginActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.phone_number_text)).setText(phone);
        activity.findViewById(R.id.confirm_code_click_text).performClick();
        final String sent = activity.getString(R.string.get_confrim_code_success);
        ServerHelper.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) activity.findViewById(R.id.confirm_code_text)).setText(server.smsCode(phone));
        activity.findViewById(R.id.login).performClick();
        ServerHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateProfileActivity.class.getName(), next.getComponent().getClassName());
        ApiServer.User user = server.userOfCookie(ShareedPreferenceUtils.getLocalCookie(activity));
        assertNotNull(user);
        assertEquals(phone, user.phone);
        assertTrue(user.newUser);
        assertNull(server.smsCode(phone));
    }
}
