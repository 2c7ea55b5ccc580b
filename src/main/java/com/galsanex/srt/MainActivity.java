/*
 * Hosts the Cordova web app and connects it to native file import, file export, storage and
 * billing. onCreate sets up the shared Cryptography, the KeyValueStore statics and the
 * BillingManager before loading the page, then queues any file that the launching intent carried;
 * later intents go through onNewIntent the same way. Incoming content is copied into the cache
 * directory, and the copy's path waits in pendingImports until onResume hands the list to the srt
 * plugin. Exports and picker imports started from the web side report back through
 * importExportFileEventListener, from onActivityResult or, after a storage permission prompt, from
 * onRequestPermissionsResult.
 */
package com.galsanex.srt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.galsanex.srt.crypto.Cryptography;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    private final static int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Activity request codes. onActivityResult treats both export codes alike, but only the SRT
     * export code is passed to startActivityForResult here.
     */
    private final static int EXPORT_SRT_FILE_REQUEST_CODE = 0;
    private final static int EXPORT_CSV_FILE_REQUEST_CODE = 1;
    private final static int IMPORT_SRT_FILE_REQUEST_CODE = 2;

    private Cryptography crypto;
    private BillingManager billingManager;
    /**
     * Set from outside this class. The export paths check it for null before calling it.
     */
    public OnImportExportFileEventListener importExportFileEventListener;

    /**
     * Cache-file paths of files shared into or opened with the app, held until onResume passes
     * them to the srt plugin; a failed copy adds null.
     */
    public final List<String> pendingImports = new ArrayList<>();
    /**
     * Message and stack trace of each copy failure that happens before the srt plugin is
     * initialized.
     */
    public final List<Pair<String, String>> failedImports = new ArrayList<>();
    
    private boolean pendingImportRequest = false;       // true while an import request is pending
    private String pendingExportFileRequest = null;     // path of the file to export while an export request is pending

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Init plugins objects
        this.crypto = new Cryptography(this);

        // These static fields are assigned before loadUrl below, so they are in place when the
        // page starts.
        KeyValueStore.preferences = this.getApplicationContext().getSharedPreferences(getPackageName() + ".preferences", Context.MODE_PRIVATE);
        KeyValueStore.crypto = this.crypto;

        // enable Cordova Plugins apps to work
        BillingBridge.billingManager = this.billingManager = new BillingManager(this);

        // Load the HTML
        this.loadUrl(this.launchUrl);
        
        // Handle any pending imported file from Intent
        handleImports(getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_EXTERNAL_STORAGE)
        {       
            // compute the result for all the permissions
            boolean granted = true;
            // The bitwise AND keeps granted true only if every entry is PERMISSION_GRANTED; an
            // empty array leaves it true.
            for(int grantResult : grantResults) {
                granted &= (grantResult == PackageManager.PERMISSION_GRANTED);
            }
    
            if (granted)
            {
                // finish the import, depending on who requested storage access
                if(pendingImportRequest) {
                    execFileImport();
                }
                else if(pendingExportFileRequest != null) {
                    execFileExport(pendingExportFileRequest);
                }
            }
            else
            {
                // permission has been denied. Cancel import/export
                if(pendingImportRequest) {
                    // A null path is the same value onActivityResult passes when the picker
                    // returns without a result.
                    importExportFileEventListener.onImportFileCompleted(null);
                    pendingImportRequest = false;
                }
                else if(pendingExportFileRequest != null) {
                    importExportFileEventListener.onExportFileCompleted(false);
                    pendingExportFileRequest = null;
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Intents delivered to the running activity are queued like the launch intent, and they
        // reach the plugin in the onResume that follows.
        handleImports(intent);
    }

    private void handleImports(Intent intent)
    {
        String action = intent.getAction();
        String type = intent.getType();

        // Only SEND and VIEW intents with a MIME type are taken. SEND carries the file in the
        // EXTRA_STREAM extra, VIEW as the intent data.
        if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action))
        {
            if(type != null)
            {
                Uri uri = Intent.ACTION_SEND.equals(action) ? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
                String importedPath = resolveURI(uri);
                this.pendingImports.add(importedPath);
            }
        }
    }

    private void showNativeAlertDialog(String title, String message)
    {
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, null)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
    }

    private SrtPlugin getSrtPlugin()
    {
        return (SrtPlugin) appView.getPluginManager().getPlugin("srt");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // The field's list itself is handed over, not a copy.
        SrtPlugin plugin = this.getSrtPlugin();
        if (plugin != null)
            plugin.consumePendingImports(this.pendingImports);

        this.crypto.onResume();
        // Purchases are queried only once the billing client has reported OK.
        if (this.billingManager != null && this.billingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK)
            this.billingManager.queryPurchases();
    }

    @Override
    public void onDestroy()
    {
        SrtPlugin plugin = this.getSrtPlugin();
        if (plugin != null)
            plugin.destroy();

        if (this.billingManager != null)
            this.billingManager.destroy();

        super.onDestroy();
    }

    interface OnImportExportFileEventListener
    {
        void onExportFileCompleted(boolean success);
        void onImportFileCompleted(String filePath);
    }

    public void startFileExport(String filePath)
    {
        // Recorded so a storage permission result can retry this export; execFileExport clears it
        // once the content URI is built.
        this.pendingExportFileRequest = filePath;
        execFileExport(filePath);
    }

    private void execFileExport(String filePath)
    {
        File exportedFile = new File(filePath);
        Uri exportedUri;
        try
        {
            // The authority has to match the app's declared FileProvider. getUriForFile throws for
            // a file outside the provider's configured paths, and that ends the export as failed.
            exportedUri = FileProvider.getUriForFile(this, "com.galsanex.srt.fileprovider", exportedFile);
        }
        catch (Exception e)
        {
            if (importExportFileEventListener != null)
                importExportFileEventListener.onExportFileCompleted(false);
            return;
        }

        // Cleared only after the URI is built, so a failed attempt keeps the path for a permission
        // retry.
        this.pendingExportFileRequest = null;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, exportedUri);
        shareIntent.setType("*/*");

        // Eventually show chooser
        Intent chooserIntent = Intent.createChooser(shareIntent, null);

        // Allow receiving apps to read and write the uri
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // The share intent sets no grant flags, so each activity able to handle it is granted read
        // and write access to the URI here.
        for (ResolveInfo resolveInfo : resInfoList)
        {
            String pkgName = resolveInfo.activityInfo.packageName;
            grantUriPermission(pkgName, exportedUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Completion arrives in onActivityResult under the SRT export code, whichever target the
        // user picks.
        startActivityForResult(chooserIntent, MainActivity.EXPORT_SRT_FILE_REQUEST_CODE);
    }

    public void startFileImport()
    {
        this.pendingImportRequest = true;

        // start import
        execFileImport();
    }

    private void execFileImport()
    {
        // Cleared first, so a later permission result does not open the picker again.
        this.pendingImportRequest = false;

        Intent getFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getFileIntent.setType("*/*");
        startActivityForResult(Intent.createChooser(getFileIntent, null), MainActivity.IMPORT_SRT_FILE_REQUEST_CODE);
    }

    private String resolveURI(Uri uri)
    {
        if(uri == null)
            return null;
        
        InputStream is = null;
        OutputStream os = null;
        File outputFile = null;
        try
        {
            is = getContentResolver().openInputStream(uri);
            // A random UUID name keeps each copy distinct in the cache directory.
            String fileName = UUID.randomUUID().toString();
            outputFile = new File(getCacheDir(), fileName);
            os = new FileOutputStream(outputFile);

            byte[] buffer = new byte[4096];
            int length = -1;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((length = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, length);
            }
            // The finally block still runs after this return and closes both streams.
            return outputFile.getPath();
        }
        catch (Exception e)
        {
            // A partial copy is removed.
            if (outputFile != null)
                outputFile.delete();

            // The user sees the failure. The error goes to the plugin log once the plugin is
            // initialized, and is otherwise kept in failedImports.
            this.showNativeAlertDialog("Import Error", "Unable to resolve the URI: " + e.getLocalizedMessage());

            SrtPlugin plugin = this.getSrtPlugin();
            if (plugin != null && plugin.isInitialized())
                plugin.logError(e.getLocalizedMessage(), Log.getStackTraceString(e));
            else
                this.failedImports.add(new Pair<>(e.getLocalizedMessage(), Log.getStackTraceString(e)));
        }
        finally
        {
            try
            {
                if(is != null)
                    is.close();
                if(os != null)
                    os.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        // Reached only through the catch, so null here means the copy failed.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == MainActivity.EXPORT_SRT_FILE_REQUEST_CODE || requestCode == MainActivity.EXPORT_CSV_FILE_REQUEST_CODE)
        {
            // Any result other than RESULT_OK, including backing out of the chooser, counts as a
            // failed export.
            if (importExportFileEventListener != null)
                importExportFileEventListener.onExportFileCompleted(resultCode == Activity.RESULT_OK);
        }
        else if(requestCode == MainActivity.IMPORT_SRT_FILE_REQUEST_CODE)
        {
            String internalUri = null;
            if(resultCode == Activity.RESULT_OK)
                internalUri = resolveURI(data.getData());

            importExportFileEventListener.onImportFileCompleted(internalUri);
        }
    }

    public static class SrtFileProvider extends FileProvider { }
}
