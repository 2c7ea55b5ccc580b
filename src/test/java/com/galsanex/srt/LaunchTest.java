/*
 * Launches from the launcher and checks that the "srt" plugin is registered, the web view loaded
 * index.html from the assets, and the screen-lock message resource is present.
 */
package com.galsanex.srt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class LaunchTest extends AppTest {
    @Test
    public void launchComesUpWithThePluginAndThePage() throws Exception {
        launch(launcherIntent());
        assertNotNull(plugin);
        assertEquals("file:///android_asset/www/index.html", shadowOf((android.webkit.WebView) plugin.webView.getView()).getLastLoadedUrl());
        assertTrue(activity.getString(R.string.screen_lock_dialog_message).startsWith("Set a screen lock"));
    }
}
