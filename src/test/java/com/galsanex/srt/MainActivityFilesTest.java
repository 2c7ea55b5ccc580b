/*
 * Drives MainActivity's import and export paths the way Android delivers them: files opened or
 * shared by intent at launch or as a new intent, the picker and share chooser started for a
 * result, and the storage-permission callback. Content URIs are backed by input streams registered
 * on Robolectric's content resolver, and chooser outcomes are fed back with receiveResult. Imports
 * that arrive by intent wait in pendingImports until init has run and the page has registered its
 * callback. Copy failures wait in failedImports until they can be written to srt.log. GrantsKept
 * records which packages receive URI permissions.
 */
package com.galsanex.srt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** MainActivity's file jobs, driven as Android drives them. */
public class MainActivityFilesTest extends AppTest {
    static final Uri SHARED = Uri.parse("content://com.example.files/session.srt");

    static Intent opened(String action) {
        // Each call registers a fresh stream. A stream can be read only once, so importing SHARED
        // a second time needs this call again, as importThroughThePicker does.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(SHARED, new ByteArrayInputStream(SESSION.getBytes()));
        Intent intent = new Intent(action).setType("application/octet-stream");
        // SEND carries the file in EXTRA_STREAM and VIEW carries it in the data. setDataAndType is
        // used because setData alone would clear the type.
        return Intent.ACTION_SEND.equals(action) ? intent.putExtra(Intent.EXTRA_STREAM, SHARED) : intent.setDataAndType(SHARED, intent.getType());
    }

    /** The chooser the activity started, waited for while the core's action runs. */
    IntentForResult chooser() throws InterruptedException {
        // Polls up to 2000 times, 5 ms apart (about ten seconds), draining the looper each time,
        // because the chooser starts only once the action's work is done.
        for (int i = 0; i < 2000 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++, Thread.sleep(5))
            idle();
        // peek leaves the started intent queued. A step that expects a second chooser must first
        // take the old one with getNextStartedActivityForResult.
        IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started;
    }

    static Intent inner(IntentForResult chooser) {
        // The chooser wraps the actual GET_CONTENT or SEND intent in EXTRA_INTENT.
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Keeps the apps that the activity grants a file to. */
    public static class GrantsKept extends MainActivity {
        final List<String> granted = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            // Records the package only; no grant is made.
            granted.add(toPackage);
        }
    }

    @Test
    public void fileOpenedAtLaunchIsImportedOnceInitAndCallbackAreThere() throws Exception {
        launch(opened(Intent.ACTION_VIEW));
        // The opened file is queued, not imported, because init has not run yet.
        assertEquals(1, activity.pendingImports.size());
        init();
        Call imported = call("registerCallbackForOnGameSessionImportedByNativeSide").await(1);
        // SESSION has three sample lines, so samples is 3. The import callback is kept for later
        // imports.
        assertEquals(3, imported.object().getInt("samples"));
        assertTrue(imported.last().getKeepCallback());
        assertTrue(activity.pendingImports.isEmpty());
    }

    @Test
    public void fileSharedLaterIsImportedOnResume() throws Exception {
        launch(launcherIntent());
        init();
        Call imported = call("registerCallbackForOnGameSessionImportedByNativeSide");
        // The shared file arrives as a new intent, and the import happens on the resume that
        // follows.
        controller.newIntent(opened(Intent.ACTION_SEND));
        controller.pause().resume();
        assertEquals("F12020", imported.await(1).object().getString("game"));
    }

    @Test
    public void failedCopyShowsTheErrorAndLogsItOnceInitialized() throws Exception {
        // No stream is registered for this URI, so copying it fails.
        Intent missing = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.example.files/missing"), "text/plain");
        launch(missing);
        boolean shown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            shown |= "Import Error".equals(shadowOf((AlertDialog) dialog).getTitle().toString());
        assertTrue(shown);
        // The failure is shown as an "Import Error" dialog and also kept, with its message, until
        // init.
        assertEquals(1, activity.failedImports.size());
        String message = activity.failedImports.get(0).first;
        init();
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "srt.log").toPath()));
        // After init, the kept error is logged as a tab-separated line that starts with error and
        // the message.
        assertTrue(log, log.startsWith("error\t" + message + "\t"));

        // Once initialized, a new failure is logged straight away and nothing is kept. The log
        // then holds two error lines: the first begins the file, so splitting on a newline
        // followed by error gives 2 parts.
        controller.newIntent(missing);
        assertTrue(activity.failedImports.isEmpty());
        log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "srt.log").toPath()));
        assertEquals(log, 2, log.split("\nerror\t").length);
    }

    @Test
    public void importThroughThePicker() throws Exception {
        launch(launcherIntent());
        init();
        Call picked = call("importGameSession", "");
        IntentForResult started = chooser();
        // An empty path makes importGameSession open the picker with GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, inner(started).getAction());
        opened(Intent.ACTION_VIEW);
        // An OK result with SHARED as data imports that URI. The stream was registered again just
        // above.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(SHARED));
        assertEquals(3, picked.await(1).object().getInt("samples"));

        // Removes the first chooser so chooser() waits for the new one.
        shadowOf(activity).getNextStartedActivityForResult();
        Call cancelled = call("importGameSession", "");
        shadowOf(activity).receiveResult(chooser().intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker ends the call with an error result.
        assertFalse(cancelled.await(1).ok());
    }

    @Test
    public void exportThroughShare() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        // One app resolves ACTION_SEND for any type, so the share has a package to grant the file
        // to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), mail);
        launch(GrantsKept.class, launcherIntent());
        init();
        String id = importSession();
        Call shared = call("shareGameSession", new File(activity.getFilesDir(), "sessions/" + id + ".srt").getPath(), "app");
        IntentForResult started = chooser();
        Uri stream = inner(started).getParcelableExtra(Intent.EXTRA_STREAM);
        // A session under the files directory is shared through the app's FileProvider under the
        // files root.
        assertEquals("content://com.galsanex.srt.fileprovider/files/sessions/" + id + ".srt", stream.toString());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(shared.await(1).ok());
        // The grant went to the resolved mail package.
        assertTrue(((GrantsKept) activity).granted.contains("com.example.mail"));

        shadowOf(activity).getNextStartedActivityForResult();
        Call csv = call("exportGameSessionAsCSV", id);
        started = chooser();
        stream = inner(started).getParcelableExtra(Intent.EXTRA_STREAM);
        // The CSV is written to the cache directory and shared under the cache root.
        assertEquals("content://com.galsanex.srt.fileprovider/cache/" + id + ".csv", stream.toString());
        String text = new String(Files.readAllBytes(new File(activity.getCacheDir(), id + ".csv").toPath()));
        // The header names the six sample columns, and the first row mirrors SESSION's first
        // sample line.
        assertTrue(text, text.startsWith("lap,speed,rpm,gear,x,y\n1,200,9000,5,10,20\n"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the share chooser fails the export.
        assertFalse(csv.await(1).ok());

        // A path outside the app's files directory is refused.
        assertFalse(exec("shareGameSession", "/outside/session.srt", "app").ok());
    }

    @Test
    public void storagePermissionResultResumesOrCancelsThePendingExport() throws Exception {
        launch(launcherIntent());
        int[] failures = { 0 };
        activity.importExportFileEventListener = new MainActivity.OnImportExportFileEventListener() {
            @Override
            public void onExportFileCompleted(boolean success) {
                failures[0] += success ? 0 : 1;
            }

            @Override
            public void onImportFileCompleted(String filePath) {
            }
        };
        String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // Exporting a path outside the app fails at once, and the listener counts 1.
        activity.startFileExport("/outside/session.srt");
        assertEquals(1, failures[0]);
        // A grant with request code 1 brings another failed export for this path: 2.
        activity.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(2, failures[0]);
        // A denial also reports a failure: 3.
        activity.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(3, failures[0]);
        // A later grant reports nothing more, so the count stays 3.
        activity.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(3, failures[0]);
    }
}
