/*
 * Checks the terms page under Robolectric. Tapping the second settings entry opens it with its
 * title and URL, and its done button reloads the page. A second test checks that a page started
 * with an empty URL finishes.
 */
package com.pritatix.mediaplay;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    @Test
    public void settingsOpensTheTermsPageWithItsTitleAndRefreshReloads() throws Exception {
        // Points the app at the test server before any activity starts.
        ServerHelper.connect();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Tapping the item at position 1 is what opens the terms page.
        shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(1);
        // The captured intent is replayed so the page gets the extras Settings sends.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        AgreementActivity page = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();

        assertEquals("用户协议", ((TextView) page.findViewById(R.id.bar_title)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.user_agreement_webview);
        assertEquals("http://www.videoapp.example/terms", shadowOf(web).getLastLoadedUrl());
        // Here the done button reloads the web view once rather than closing the page.
        page.findViewById(R.id.done).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void aPageWithoutUrlCloses() {
        // An empty loadUrl makes the page finish straight away.
        Intent banner = new Intent().putExtra("title", "Banner").putExtra("loadUrl", "");
        assertTrue(Robolectric.buildActivity(AgreementActivity.class, banner).setup().get().isFinishing());
    }
}
