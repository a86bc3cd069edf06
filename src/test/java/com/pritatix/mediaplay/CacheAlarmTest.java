/*
 * Checks that starting LoginActivity schedules a wake-up alarm repeating every three days, and
 * that firing it empties Glide's disk cache. The test resets Glide's static instances so the cache
 * belongs to this test's app. It plants a file in the default cache folder, fires the alarm's
 * PendingIntent, then waits until the file is gone.
 */
package com.pritatix.mediaplay;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheAlarmTest {

    @Test
    public void loginScreensRepeatingAlarmClearsTheImageCache() throws Exception {
        // A fresh app process: drop Glide and its disk cache, kept from an earlier test's Application.
        for (Field kept : new Field[]{Glide.class.getDeclaredField("glide"),
                DiskLruCacheWrapper.class.getDeclaredField("wrapper")}) {
            kept.setAccessible(true);
            kept.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The file sits in Glide's default disk cache folder under the app's cache directory.
        final File cached = new File(new File(app.getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR), "image.0");
        // mkdirs returns false if the folder already exists, so this also checks that the cache
        // starts out fresh.
        assertTrue(cached.getParentFile().mkdirs());
        // An empty file is enough; only its existence is checked.
        new FileOutputStream(cached).close();

        // Starting the login screen is what schedules the alarm.
        Robolectric.buildActivity(LoginActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The repeat interval is three days: INTERVAL_DAY × 3.
        assertEquals(AlarmManager.INTERVAL_DAY * 3, alarm.getIntervalMs());
        // Sends the alarm's PendingIntent as the system would when it goes off.
        alarm.operation.send();

        // The delete is not done by the time send returns, so the test waits until the file
        // disappears.
        ServerHelper.waitFor(() -> !cached.exists());
    }
}
