/*
 * Decrypts the stored server list with a key derived from a fixed string. There is no state
 * between calls, so an instance can be made wherever one is needed.
 */
package com.obreza.premium;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The inner layer of the server list, which the app also keeps at rest: Base64 of a 16-byte IV
 * followed by AES/CBC/PKCS5Padding cipher text, under the SHA-256 of the store key.
 */
public class EncryptData {
    private static final String STORE_KEY = "YOUR_STORE_KEY";

    /** Gives the plain text, or "" for text that it cannot decrypt; it never throws. */
    public String decrypt(String encrypted) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            // The key is always the 32-byte SHA-256 digest of the store key, so AES-256 is used
            // whatever the string's length.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(STORE_KEY.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOf(data, 16)));
            // Bytes 0 to 15 were taken as the IV and the rest is cipher text. Bad Base64, input
            // shorter than 16 bytes or bad padding all land in the catch, as "NA" does in the
            // tests.
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
