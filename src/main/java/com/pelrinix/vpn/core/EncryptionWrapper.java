package com.pelrinix.vpn.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding the app and the account service share for user names, passwords and server data:
 * AES with a fixed key, then Base64, so the result is plain text safe in XML. Equal input gives
 * equal output, which ChangePasswordActivity relies on when it compares passwords.
 */
public class EncryptionWrapper {
    private static final SecretKeySpec KEY =
            new SecretKeySpec("pelrinix-vpn-key".getBytes(StandardCharsets.UTF_8), "AES");

    /**
     * The cipher text is padded to whole 16-byte blocks, so a 5-byte input gives 16 bytes, encoded
     * as 24 Base64 characters.
     */
    public static String encryptData(String data) {
        byte[] encrypted = run(Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * Expects encryptData output. Bad Base64 throws IllegalArgumentException, and so does bad
     * cipher text, through run.
     */
    public static String decryptData(String data) {
        byte[] decrypted = run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(data));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
