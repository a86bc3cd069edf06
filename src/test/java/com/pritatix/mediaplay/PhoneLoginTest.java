/*
 * Exercises phone sign-in against the in-process ApiServer: requesting a code and its countdown,
 * signing in with the code the server issued, and the failure paths. requestCode types the number,
 * taps the code button and waits for the success toast. Tests then read the issued code from
 * server.smsCode and type it in before tapping login.
 */
package com.pritatix.mediaplay;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    /**
     * Builds the phone login screen from an explicit intent, so each call starts a fresh screen.
     */
    private Activity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneLoginActivity.class);
        return Robolectric.buildActivity(PhoneLoginActivity.class, intent).setup().get();
    }

    private void requestCode(Activity activity, String phone) throws Exception {
        ((EditText) activity.findViewById(R.id.phone_number_text)).setText(phone);
        activity.findViewById(R.id.confirm_code_click_text).performClick();
        final String sent = activity.getString(R.string.get_confrim_code_success);
        // The success toast marks the end of the request's round trip; only after it is the code
        // known to the server.
        ServerHelper.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newPhoneUserSignsInAndGoesToCreateProfile() throws Exception {
        final ApiServer server = ServerHelper.connect();
        final String phone = "13800138000";
        final Activity activity = open();
        requestCode(activity, phone);
        TextView countdown = (TextView) activity.findViewById(R.id.confirm_code_click_text);
        assertFalse(countdown.isEnabled());
        // The countdown text must hold 59 or 60 between non-digits, which allows one tick to pass
        // before the read, and the button stays disabled meanwhile.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("\\D*(59|60)\\D*"));

        ((EditText) activity.findViewById(R.id.confirm_code_text)).setText(server.smsCode(phone));
        activity.findViewById(R.id.login).performClick();
        // Login finishes asynchronously, so the test waits for the next activity instead of
        // checking at once.
        ServerHelper.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateProfileActivity.class.getName(), next.getComponent().getClassName());
        // The cookie stored on sign-in must map back to the user just created, who is flagged new
        // and has this phone.
        ApiServer.User user = server.userOfCookie(ShareedPreferenceUtils.getLocalCookie(activity));
        assertNotNull(user);
        assertEquals(phone, user.phone);
        assertTrue(user.newUser);
        // After a successful login the code is gone from the server, so it cannot be reused.
        assertNull(server.smsCode(phone));
    }

    @Test
    public void malformedNumberIsRefusedWithoutRequest() throws Exception {
        ApiServer server = ServerHelper.connect();
        Activity activity = open();
        ((EditText) activity.findViewById(R.id.phone_number_text)).setText("12345678901");
        activity.findViewById(R.id.confirm_code_click_text).performClick();
        // The toast, the still-enabled button and the absence of any code on the server show the
        // number was rejected before a request was made.
        assertEquals(activity.getString(R.string.phone_number_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.confirm_code_click_text).isEnabled());
        assertNull(server.smsCode("12345678901"));
    }

    /** A garbled answer to the code request frees the button again; a wrong code shows the server's error. */
    @Test
    public void wrongCodeShowsServerError() throws Exception {
        ApiServer server = ServerHelper.connect();
        final Activity activity = open();
        // The next code request gets an answer body that is not JSON.
        ServerHelper.failNext("v1/sms/confirm_code", "not json");
        ((EditText) activity.findViewById(R.id.phone_number_text)).setText("13900139000");
        final View button = activity.findViewById(R.id.confirm_code_click_text);
        button.performClick();
        // The button is disabled while the request is in flight and must re-enable once the
        // garbled answer is handled; a second request then succeeds.
        assertFalse(button.isEnabled());
        ServerHelper.waitFor(button::isEnabled);
        requestCode(activity, "13900139000");
        // Picks whichever of two codes differs from the real one, so the entered code is always
        // wrong.
        String wrong = "0000".equals(server.smsCode("13900139000")) ? "1111" : "0000";
        ((EditText) activity.findViewById(R.id.confirm_code_text)).setText(wrong);
        activity.findViewById(R.id.login).performClick();
        // The expected toast formats the server's message and its status number through
        // error_status_response.
        final String error = activity.getString(R.string.error_status_response, "confirm code is wrong", 6003);
        ServerHelper.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // No activity is started after a rejected code.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
