/*
 * Encrypts bytes under a freshly generated 256-bit AES key in GCM mode and turns the result back
 * into UTF-8 text. encrypt hands back the key in clear Base64 next to the ciphertext, IV and
 * adata, so the caller has to protect that key separately. decrypt takes the decoded parts and
 * needs the same adata, or doFinal throws because the tag no longer matches.
 */
package com.galsanex.srt.crypto;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM with a new key for every encryption, authenticated with adata.
 */
class AES
{
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_SIZE = 256;
    /**
     * Twelve bytes is the IV length GCM uses directly; encrypt draws a new random IV on every
     * call.
     */
    private static final int IV_SIZE = 12;
    /**
     * Tag length is in bits. GCM appends the 16-byte tag to the output, so ct is 16 bytes longer
     * than data.
     */
    private static final int TAG_SIZE = 128;

    /**
     * Returns {"key": the new key, "value": {"ct", "iv", "adata"}}, each Base64, "key" first.
     */
    static JSONObject encrypt(byte[] data, byte[] adata) throws Exception
    {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(KEY_SIZE);
        SecretKey key = keyGenerator.generateKey();

        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_SIZE, iv));
        // AAD must be given before doFinal. It is authenticated but not encrypted, which is why it
        // is also stored in plain Base64.
        cipher.updateAAD(adata);
        byte[] ct = cipher.doFinal(data);

        JSONObject value = new JSONObject();
        value.put("ct", Base64.encodeToString(ct, Base64.NO_WRAP));
        value.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        value.put("adata", Base64.encodeToString(adata, Base64.NO_WRAP));

        JSONObject json = new JSONObject();
        json.put("key", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
        json.put("value", value);
        return json;
    }

    static String decrypt(byte[] ct, byte[] key, byte[] iv, byte[] adata) throws Exception
    {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_SIZE, iv));
        cipher.updateAAD(adata);
        // Throws if ct, key, iv or adata differ from what encrypt produced.
        return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
    }
}
