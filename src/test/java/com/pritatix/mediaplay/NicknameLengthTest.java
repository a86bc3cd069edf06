/*
 * Opens the profile-creation screen with a prefilled nickname. A name within the cap must be kept
 * untouched with no toast, and an over-long one must be cut while the too-long warning is shown.
 */
package com.pritatix.mediaplay;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The nickname cap (32 units, a CJK character counting 2) that the profile screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class NicknameLengthTest {

    private CreateProfileActivity open(String nickName) {
        // Every extra passed through newIntent is fixed except the nickname, so only the name
        // decides the outcome.
        return Robolectric.buildActivity(CreateProfileActivity.class, CreateProfileActivity.newIntent(
                RuntimeEnvironment.getApplication(), "7", null, nickName)).setup().get();
    }

    @Test
    public void prefilledNameThatFitsIsKept() {
        String name = "abcdefghijklmnopqrstuvwxyz012345"; // 32 units
        CreateProfileActivity activity = open(name);
        assertEquals(name, ((EditText) activity.findViewById(R.id.profile_name)).getText().toString());
        // A null latest toast means no toast was shown at all.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooLongNameIsCutAndWarned() {
        String name = "\u5c0f\u660e\u5c0f\u660e\u5c0f\u660e\u5c0f\u660e\u5c0f\u660e\u5c0f\u660e\u5c0f\u660e\u5c0f\u660eX"; // 33 units
        CreateProfileActivity activity = open(name);
        // The 17-character input is 16 two-unit characters plus a final X; keeping the first 16
        // drops only the X, leaving exactly 32 units.
        assertEquals(name.substring(0, 16), ((EditText) activity.findViewById(R.id.profile_name)).getText().toString());
        assertEquals(activity.getString(R.string.user_name_too_long), ShadowToast.getTextOfLatestToast());
    }
}
