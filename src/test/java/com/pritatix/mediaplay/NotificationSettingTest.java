/*
 * Walks the five notification rows of the settings screen. Each click must open a list dialog with
 * that row's choices, and picking one must write it into the row's label. Rows and labels are
 * paired by index across two parallel arrays, and the choices come from one of two string arrays.
 */
package com.pritatix.mediaplay;

import android.content.ComponentName;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingTest {

    @Test
    public void eachRowOpensItsChoicesAndShowsThePick() throws Exception {
        NotificationSettingActivity activity =
                Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        // Declared in the manifest, though nothing starts it.
        activity.getPackageManager().getActivityInfo(new ComponentName(activity, NotificationSettingActivity.class), 0);
        int[] rows = {R.id.living_notification, R.id.like_notification, R.id.comment_notification,
                R.id.follow_notification, R.id.system_notification};
        int[] labels = {R.id.living_notification_setting, R.id.like_notification_setting,
                R.id.comment_notification_setting, R.id.follow_notification_setting,
                R.id.system_notification_setting};
        for (int i = 0; i < rows.length; i++) {
            // The first three rows (living, like, comment) offer the first array, and the follow
            // and system rows offer the second; the dialog's item count must match.
            String[] choices = activity.getResources().getStringArray(
                    i < 3 ? R.array.notification_setting_array1 : R.array.notification_setting_array2);
            activity.findViewById(rows[i]).performClick();
            // Each click replaces the latest alert dialog, so this is the one this row just
            // opened.
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(choices.length, dialog.getItems().length);
            // Picking the last item rules out a label that merely shows the first choice.
            dialog.clickOnItem(choices.length - 1);
            assertEquals(choices[choices.length - 1],
                    ((TextView) activity.findViewById(labels[i])).getText().toString());
        }
    }
}
