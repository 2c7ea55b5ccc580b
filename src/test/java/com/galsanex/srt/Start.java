/*
 * Builds MainActivity from the launcher intent and takes it through create, start and resume under
 * Robolectric, after AppTest.installKeyStore() has run and before AppTest.idle(). It then prints
 * three things: whether AppTest.pluginOf found an SrtPlugin, the URL last loaded into the WebView
 * found by id 100, and the message of the latest alert dialog.
 */
package com.galsanex.srt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app under Robolectric, as the launcher does, and prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AppTest.installKeyStore();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, AppTest.launcherIntent()).create().start().resume().get();
        AppTest.idle();
        SrtPlugin srt = AppTest.pluginOf(activity);
        System.out.println("Plugin \"srt\" registered: " + (srt != null));
        System.out.println("Loaded: " + shadowOf((WebView) activity.getWindow().getDecorView().findViewById(100)).getLastLoadedUrl());
        // getLatestDialog gives null when no dialog has been shown, and the next line then prints
        // "none" rather than a message.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
    }
}
