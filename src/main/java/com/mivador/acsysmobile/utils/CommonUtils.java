package com.mivador.acsysmobile.utils;

import org.json.JSONArray;

import java.util.Random;

/**
 * Key system data (KeySysId, KeySysPassword, SysPassword) comes as an array of numbers masked with
 * a keystream that both random numbers of a registration seed.
 */
public class CommonUtils {

    public static byte[] decryptData(int rand1, int rand2, JSONArray jsonArray) {
        Random keystream = new Random(((long) rand1 << 32) | (rand2 & 0xffffffffL));
        byte[] bytes = new byte[jsonArray.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (jsonArray.optInt(i) ^ keystream.nextInt(256));
        }
        return bytes;
    }
}
