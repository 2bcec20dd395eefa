/*
 * Converts text to and from the backend's wire form. Each call builds its own Cipher, so no cipher
 * state carries over between calls.
 */
package com.code.cardvpn.config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding of every request body and reply exchanged with the backend: AES (ECB, PKCS5
 * padding) under the app's key, then Base64. The stub API server uses it too.
 */
public class ConfigCodec {
    private static final String KEY = "cardvpn.api.key!";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * The key is the UTF-8 bytes of KEY, whose length must be one AES accepts (16, 24 or 32
     * bytes), or init throws.
     */
    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    /**
     * Returns null when the text cannot be encoded.
     */
    public String encode(String text) {
        // Every failure is caught and becomes null; HttpClient then sends an empty body instead.
        try {
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns "" when the text is not an encoded one, so parsing it gives null.
     */
    public String decode(String text) {
        try {
            // trim first removes surrounding whitespace such as a trailing newline. Bad Base64, a
            // wrong key or bad padding all end in the catch.
            byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text.trim()));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
