/*
 * Decrypts hex text whose cipher text is padded with zero bytes, under a key fixed at
 * construction. Only the key spec is kept, so one instance can decrypt any number of messages.
 */
package com.obreza.premium;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The outer layer of the API's answer, in mcrypt's form: hex of a 16-byte IV followed by
 * AES/CBC cipher text of the message padded with zero bytes, under the MD5 of the key.
 */
public class McryptData {
    private final SecretKeySpec keySpec;

    public McryptData(String key) {
        try {
            // MD5 yields 16 bytes, so the cipher is AES-128. A null key or a missing digest is
            // rethrown unchecked, so no instance exists without a key.
            keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the plain text without its zero padding, or null for text that it cannot decrypt. */
    public String decrypt(String hex) {
        try {
            // Each byte takes two hex digits. An odd trailing digit is dropped by the division,
            // and a non-hex pair such as "NA" throws, which gives null.
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(Arrays.copyOf(data, 16)));
            // NoPadding accepts only a multiple of 16 bytes after the IV; any other length throws
            // and gives null.
            byte[] plain = cipher.doFinal(data, 16, data.length - 16);
            int end = plain.length;
            // Every trailing zero byte counts as padding; for example, a 32-byte block holding 20
            // message bytes ends at 20.
            while (end > 0 && plain[end - 1] == 0) {
                end--;
            }
            return new String(plain, 0, end, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
