/*
 * Checks the first screen a user sees: the launcher intent must resolve to LoginActivity, and once
 * built that screen must show a version label and the three sign-in entries.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void appStartsOnLoginScreenWithVersionAndSignInButtons() {
        // Limiting the MAIN/LAUNCHER query to the app's own package means resolveActivity answers
        // with this app's launcher entry from the manifest.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(BuildConfig.APPLICATION_ID);
        assertEquals(LoginActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(launcher, 0).activityInfo.name);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String version = ((TextView) activity.findViewById(R.id.version_name)).getText().toString();
        // The version text doubles as the failure message, so a mismatch prints what was actually
        // shown.
        assertTrue(version, version.contains("1.09"));
        for (int id : new int[]{R.id.wechat_login, R.id.weibo_login, R.id.phone_login_container}) {
            // isShown also needs every ancestor to be visible, so a hidden parent container fails
            // this check too.
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
