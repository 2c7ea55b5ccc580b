/*
 * Checks how KeyValueStore writes to its preferences depending on whether the device has a secure
 * screen lock. It also checks how MainActivity's resume either creates the keystore entry under
 * ALIAS or shows a dialog. Each test first deletes that entry, then sets the keyguard's secure
 * flag through Robolectric before launching. On a secure device, stored values take the shape of
 * AES.encrypt's output; without a lock they stay plain.
 */
package com.galsanex.srt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyStore;
import java.security.PublicKey;

/** KeyValueStore and Cryptography as MainActivity sets them up. */
public class CryptoTest extends AppTest {
    static final String ALIAS = "com.galsanex.srt.Cryptography";

    KeyStore keyStore;

    @Before
    public void freshKeyStore() throws Exception {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removes any key pair left in the keystore, so the launch under test starts without one.
        keyStore.deleteEntry(ALIAS);
    }

    static void setScreenLock(boolean secure) {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceSecure(secure);
    }

    void launchWithScreenLock(boolean secure) throws Exception {
        setScreenLock(secure);
        launch(launcherIntent());
    }

    String stored(String key) {
        // Reads the raw stored string, without decryption.
        return KeyValueStore.preferences.getString(key, null);
    }

    @Test
    public void secureDeviceStoresValuesEncrypted() throws Exception {
        launchWithScreenLock(true);
        KeyValueStore.set("lap", "1:23.456");
        // The regex pins the field order key, value, then ct, iv, adata, which is the order
        // AES.encrypt writes them in. The plain text must not appear.
        assertTrue(stored("lap").matches("^\\{\"key\":\".*\",\"value\":\\{\"ct\":.*,\"iv\":.*,\"adata\":.*}}$"));
        assertFalse(stored("lap").contains("1:23.456"));
        assertEquals("1:23.456", KeyValueStore.get("lap", "none"));
        assertTrue(KeyValueStore.exists("lap"));
        assertTrue(KeyValueStore.remove("lap"));
        // remove reports whether anything was removed: true the first time, false once the key is
        // gone.
        assertFalse(KeyValueStore.remove("lap"));
        assertEquals("none", KeyValueStore.get("lap", "none"));

        // A well-formed envelope whose parts don't decrypt makes get return the default instead of
        // throwing.
        KeyValueStore.preferences.edit().putString("broken", "{\"key\":\"AA==\",\"value\":{\"ct\":\"AA==\",\"iv\":\"AA==\",\"adata\":\"AA==\"}}").commit();
        assertEquals("none", KeyValueStore.get("broken", "none"));
    }

    @Test
    public void deviceWithoutScreenLockStoresPlainValues() throws Exception {
        launchWithScreenLock(false);
        KeyValueStore.set("lap", "1:23.456");
        assertEquals("1:23.456", stored("lap"));
        assertEquals("1:23.456", KeyValueStore.get("lap", "none"));

        // Even without a lock, a stored value shaped like an envelope (here one with only ct)
        // makes get return the default.
        KeyValueStore.preferences.edit().putString("envelope", "{\"key\":\"AA==\",\"value\":{\"ct\":\"dGV4dA==\"}}").commit();
        assertEquals("none", KeyValueStore.get("envelope", "none"));

        // Turning the lock on later and resuming must still read the plain value written before.
        setScreenLock(true);
        controller.pause().resume();
        assertEquals("1:23.456", KeyValueStore.get("lap", "none"));
    }

    @Test
    public void resumeOnASecureDeviceCreatesTheKeyPairOnce() throws Exception {
        launchWithScreenLock(true);
        PublicKey first = keyStore.getCertificate(ALIAS).getPublicKey();
        // A second resume finds the alias and keeps the same public key. A secure device gets no
        // dialog.
        controller.pause().resume();
        assertEquals(first, keyStore.getCertificate(ALIAS).getPublicKey());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void resumeWithoutScreenLockShowsTheDialogOnce() throws Exception {
        launchWithScreenLock(false);
        // Without a lock, the first resume shows the screen-lock dialog. The later resume adds no
        // second dialog and creates no key pair.
        assertEquals(activity.getString(R.string.screen_lock_dialog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        controller.pause().resume();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(keyStore.containsAlias(ALIAS));
    }
}
