/*
 * Holds static byte helpers for the lock frames: aes runs one AES/ECB/NoPadding pass for both the
 * encrypt and decrypt wrappers, and the other two turn bytes into upper-case hex and an int into
 * four little-endian bytes.
 */
package com.mivador.acsysmobile.utils.bluetooth;

import com.mivador.acsysmobile.utils.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte helpers of the BLE lock frames: AES/ECB without padding, hex text, little-endian ints.
 */
public class UtilsHelper {

    public static byte[] aesEncrypt(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] aesDecrypt(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * Returns null on null input and on any cipher error, which is logged: with NoPadding the data
     * length must be a multiple of 16, and the key must be 16, 24 or 32 bytes.
     */
    static byte[] aes(int mode, byte[] data, byte[] key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.writeToSDFile("AES:" + e);
            return null;
        }
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** The int's bytes, lowest first. */
    public static byte[] intToByteArrayLowToHigh(int value) {
        // For 0x12345678 this gives 78 56 34 12.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
