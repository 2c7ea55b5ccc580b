/*
 * Encrypts and decrypts strings with a hybrid scheme: AES.encrypt seals the data, and the AES key
 * is then wrapped with an RSA key pair stored under an alias built from the package name. The
 * output is a JSON string whose key field holds the wrapped key. decrypt expects a value object in
 * it with ct, iv and adata. The key pair is created in onResume, but only on a device with a
 * screen lock; otherwise the user is asked once to set one. encrypt and decrypt log any failure
 * and return null.
 */
package com.galsanex.srt.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.galsanex.srt.R;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class Cryptography
{
    private static final String TAG = "Cryptography";

    /**
     * Limits the screen-lock prompt to at most one per instance; later calls only log.
     */
    private boolean unlockCredentialsAlreadyAsked = false;
    private Activity context;

    public Cryptography(Activity context)
    {
        this.context = context;
    }

    // Return the alias of the app's RSA key pair
    private String getAlias()
    {
        // For example, package com.galsanex.srt gives the alias com.galsanex.srt.Cryptography.
        return context.getPackageName() + "." + TAG;
    }

    public boolean onResume()
    {
        // verify if device secure is activated otherwize alert user
        if (!isDeviceSecure())
        {
            Log.i(TAG, "Device is not secure; try to unlock credentials.");
            this.unlockCredentials();
            // Returns without touching the key pair, and the next resume checks the lock again.
            return false;
        }

        try
        {
            // Create the RSA key pair if it doesn't exist yet
            String alias = this.getAlias();
            // The key pair is created only when absent, so an existing pair is never replaced
            // here.
            if (!RSA.isEntryAvailable(alias))
            {
                RSA.createKeyPair(this.context, alias);
            }
        }
        catch (Exception e)
        {
            // A key creation failure is only logged; the method still returns true.
            Log.e(TAG, "Init failed :", e);
        }

        return true;
    }

    // Detect if a screen lock has been set on the device
    public boolean isDeviceSecure()
    {
        KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
        try
        {
            // KeyguardManager.isDeviceSecure is looked up by reflection. When that lookup or call
            // fails, isKeyguardSecure is used instead.
            Method m = keyguardManager.getClass().getMethod("isDeviceSecure");
            return (Boolean) m.invoke(keyguardManager);
        }
        catch (Exception e)
        {
            return keyguardManager.isKeyguardSecure();
        }
    }

    public String encrypt(String data)
    {
        if (data == null)
            return null;

        try
        {
            String password = "@FIXME";

            // Encrypt field with AES key
            JSONObject jsonEnc = AES.encrypt(data.getBytes(), password.getBytes());

            // Update AES key into JSON and encrypt it with RSA
            byte[] bytesAESKey = Base64.decode(jsonEnc.getString("key"), Base64.DEFAULT);
            // Only the short AES key goes through RSA, because RSA cannot encrypt data of
            // arbitrary length; AES carries the payload.
            byte[] bytesRSAKey = RSA.encrypt(bytesAESKey, this.getAlias());
            // The plain AES key is overwritten, so the returned JSON holds only the wrapped key.
            jsonEnc.put("key", Base64.encodeToString(bytesRSAKey, Base64.DEFAULT));
            return jsonEnc.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Encrypt (RSA/AES) failed :", e);
        }
        return null;
    }

    public String decrypt(String data)
    {
        if (data == null)
            return null;

        try
        {
            // Throws, and so returns null, when data is not JSON or lacks any of key, value, ct,
            // iv or adata.
            JSONObject jsonEnc = new JSONObject(data);

            // Decrypt AES key with RSA
            byte[] bytesRSAKey = Base64.decode(jsonEnc.getString("key"), Base64.DEFAULT);

            // Get Value envelop (ct,iv,adata)
            JSONObject jsonEnvelop = jsonEnc.getJSONObject("value");

            byte[] bytesEnc = Base64.decode(jsonEnvelop.getString("ct"), Base64.DEFAULT);
            byte[] bytesIV = Base64.decode(jsonEnvelop.getString("iv"), Base64.DEFAULT);
            byte[] bytesAdata = Base64.decode(jsonEnvelop.getString("adata"), Base64.DEFAULT);

            // Unwrapping uses the private key under the same alias whose pair wrapped the key in
            // encrypt.
            byte[] bytesAESKey = RSA.decrypt(bytesRSAKey, this.getAlias());
            return AES.decrypt(bytesEnc, bytesAESKey, bytesIV, bytesAdata);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Decrypt (RSA/AES) failed :", e);
        }
        return null;
    }

    private void unlockCredentials()
    {
        if (this.unlockCredentialsAlreadyAsked)
        {
            Log.e(TAG, "Device is not secure and the user doesn't want to unlock credentials; SecureStorage can't work");
            return;
        }

        this.unlockCredentialsAlreadyAsked = true;
        // The dialog is posted to the main looper, so unlockCredentials works when called from any
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        final Runnable alertUIRunnable = new Runnable()
        {
            public void run()
            {
                new AlertDialog.Builder(context)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.screen_lock_dialog_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Define unlock credentials Intent action
                            Intent intent = new Intent(android.app.admin.DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                            try
                            {
                                Cryptography.this.context.startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                Log.e("", e.toString());
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            }
        };

        mainHandler.post(alertUIRunnable);
    }
}
