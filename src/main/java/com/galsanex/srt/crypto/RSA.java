/*
 * Keeps an RSA key pair in the Android keystore and uses it to encrypt and decrypt small byte
 * arrays. A pair must be created for an alias with createKeyPair before encrypt or decrypt can
 * run, and isEntryAvailable lets callers check for it first. Each call reopens the keystore.
 * Encryption takes the public key from the alias's certificate, and decryption takes the private
 * key entry.
 */
package com.galsanex.srt.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * RSA key pair kept under an alias in the Android keystore. It wraps the AES keys of Cryptography.
 */
class RSA
{
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static KeyStore getKeyStore() throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        // The Android keystore has no file or password, so it is loaded with null.
        keyStore.load(null);
        return keyStore;
    }

    static boolean isEntryAvailable(String alias) throws Exception
    {
        return getKeyStore().containsAlias(alias);
    }

    static void createKeyPair(Context context, String alias) throws Exception
    {
        // The padding allowed here must match CIPHER_TRANSFORMATION, or initializing the cipher
        // with these keys fails.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(2048)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        generator.initialize(spec);
        // The provider stores the pair under alias itself, so the returned pair is not kept.
        generator.generateKeyPair();
    }

    static byte[] encrypt(byte[] data, String alias) throws Exception
    {
        PublicKey publicKey = getKeyStore().getCertificate(alias).getPublicKey();
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With a 2048-bit key and PKCS#1 v1.5 padding, input is limited to 245 bytes. That leaves
        // room for a 32-byte AES key.
        return cipher.doFinal(data);
    }

    static byte[] decrypt(byte[] data, String alias) throws Exception
    {
        PrivateKey privateKey = (PrivateKey) getKeyStore().getKey(alias, null);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }
}
