package com.mivador.acsysmobile.blelck;

import android.content.Context;

/**
 * Decodes the 10-digit code of a BLE lock; its issue writes it.
 */
public class CGSEncodeDecode {

    public static boolean isValidCGS = false;

    public static String passwordDecoding(Context context, String code) {
        return code;
    }
}
