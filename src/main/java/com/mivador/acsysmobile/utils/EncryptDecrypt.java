package com.mivador.acsysmobile.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fields the access server sends encrypted: AES with the app's key, as Base64 text.
 */
public class EncryptDecrypt {

    static final byte[] KEY = "AcsysMobileKey25".getBytes();

    /**
     * The plain text of an encrypted field; text that is not ciphertext comes back unchanged.
     */
    public static String decryptText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
