package com.mivador.acsysmobile.blelck;

import android.content.Context;

/**
 * The 10-digit code of a BLE lock: the lock's 9-digit password, each digit shifted by the same
 * digit of the account id (nine digits, zero-padded), followed by a check digit, the sum of the
 * nine shifted digits modulo 10.
 */
public class CGSEncodeDecode {

    /** Whether the last code passwordDecoding took was well formed. */
    public static boolean isValidCGS = false;

    /**
     * The lock password the code carries for the stored account; a code of the wrong length or
     * with a wrong check digit sets isValidCGS false and comes back unchanged.
     */
    public static String passwordDecoding(Context context, String code) {
        isValidCGS = false;
        if (code == null || !code.matches("[0-9]{10}")) {
            return code;
        }
        int account = context.getSharedPreferences(context.getPackageName(), 0).getInt("com.mivador.Account", 1);
        String accountDigits = String.format("%09d", account % 1000000000);
        StringBuilder password = new StringBuilder();
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            int digit = code.charAt(i) - '0';
            sum += digit;
            password.append((digit - (accountDigits.charAt(i) - '0') + 10) % 10);
        }
        if (sum % 10 != code.charAt(9) - '0') {
            return code;
        }
        isValidCGS = true;
        return password.toString();
    }
}
