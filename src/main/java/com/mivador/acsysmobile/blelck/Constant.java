package com.mivador.acsysmobile.blelck;

import java.util.UUID;

/**
 * The BLE lock's GATT service, its write characteristic, and the AES key of its frames.
 */
public class Constant {

    public static final byte[] AESKEY = {0x3A, 0x60, 0x43, 0x2A, 0x5C, 0x01, 0x21, 0x1F,
            0x29, 0x1E, 0x0F, 0x4E, 0x0C, 0x13, 0x28, 0x25};

    public static final UUID LBS_UUID_SERVICE_OK = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID LBS_UUID_WRITE_OK = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
}
