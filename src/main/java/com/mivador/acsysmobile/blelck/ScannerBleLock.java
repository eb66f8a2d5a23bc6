/*
 * Only the two scan hooks are replaced, so the timeout, name matching and listener calls all stay
 * those of ScannerBleLock2. Each advertisement the legacy callback receives goes through
 * onDeviceFound.
 */
package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

/**
 * ScannerBleLock2 on the adapter's legacy LE scan instead of the LE scanner.
 */
@SuppressWarnings("deprecation")
public class ScannerBleLock extends ScannerBleLock2 {

    public ScannerBleLock(Context context, BluetoothAdapter adapter, ScannerBleListener listener, Handler handler) {
        super(context, adapter, listener, handler);
    }

    /**
     * A single callback object is kept because stopLeScan must be given the same instance that
     * startLeScan registered.
     */
    final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceFound(device);
        }
    };

    @Override
    boolean startScan() {
        // A false result makes findDeviceByNames end the scan at once through stopScanning.
        return mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    void stopScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }
}
