package com.galsanex.srt;

import android.content.SharedPreferences;

import com.galsanex.srt.crypto.Cryptography;

import java.util.regex.Pattern;

/**
 * Encrypted string-based key-value store, when the device allows it
 */
public class KeyValueStore {
    /**
     * preferences must be set before any call. crypto may stay null, and values are then stored in
     * plain text.
     */
    public static SharedPreferences preferences;
    public static Cryptography crypto;

    /**
     * Check if the device has encryption capabilities
     * @return True if a crypto is set and the device is secure
     */
    public static boolean isSecure() {
        return crypto != null && crypto.isDeviceSecure();
    }

    /**
     * Set a value with a key. Will encrypt the value if possible
     * @param key The key identification
     * @param value The value to store
     */
    public static void set(String key, String value) {
        // Encryption is decided per write by isSecure(), so the same store can hold both plain and
        // encrypted values.
        if (isSecure())
            value = crypto.encrypt(value);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply() makes the change visible in memory immediately and writes it to disk in the
        // background.
        editor.apply();
    }

    /**
     * Retrieve a string given a key
     * @param key The key to retrieve
     * @param defaultValue Default value returned if the key is not found
     * @return Retrieved value, defaulValue if decryption fails
     */
    public static String get(String key, String defaultValue) {
        if (!exists(key))
            return defaultValue;

        // defaultValue is never used here, because exists() was checked above.
        String encryptedValue = preferences.getString(key, defaultValue);
        String decryptedValue;

        // A stored value shaped like {"key":...,"value":... is encrypted. Any other value was saved
        // in plain text, also before the device had a screen lock, and is returned as it is. Without
        // encryption, an encrypted value is treated as unreadable and yields defaultValue instead.
        // TODO: Make better regex
        boolean encrypted = Pattern.compile("^\\{\"key\":.*,\"value\":.*$").matcher(encryptedValue).matches();
        if (isSecure() && encrypted) {
            decryptedValue = crypto.decrypt(encryptedValue);

            // If decryption failed then return defaultValue, it seems data was corrupted
            if (decryptedValue == null) {
                // A null from decrypt() is treated as unreadable data and yields defaultValue.
                return defaultValue;
            }

        } else {
            if (encrypted)
                return defaultValue;

            // Without encryption, the value is the same as encryptedValue
            decryptedValue = encryptedValue;
        }

        return decryptedValue;
    }

    /**
     * Check if a key exists
     * @param key The key to check
     * @return True if key exists
     */
    public static boolean exists(String key) {
        return preferences.contains(key);
    }

    /**
     * Remove the value associated to the key
     * @param key The key to remove
     * @return True if the key existed
     */
    public static boolean remove(String key) {
        if (!exists(key))
            return false;

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
        return true;
    }
}
