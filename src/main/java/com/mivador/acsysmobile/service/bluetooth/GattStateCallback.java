package com.mivador.acsysmobile.service.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * What BluetoothLeServiceOk reports of its GATT connection, on the main thread.
 */
public interface GattStateCallback {

    void deviceConnect();

    void deviceDisconnect();

    void successfulRead(BluetoothGattCharacteristic charact);

    void failedRead();

    void successfulWrite();

    void failedWrite();

    void discoveredService();

    void characteristicChanged(BluetoothGattCharacteristic charact);
}
