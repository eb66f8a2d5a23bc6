/*
 * Gets the adapter through the system BluetoothManager and switches it on directly, logging
 * whether the request was accepted.
 */
package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Finds the phone's Bluetooth adapter and switches it on.
 */
public class BluetoothUtils {

    public static BluetoothAdapter getBleAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device offers no Bluetooth service; callers must check.
        return manager == null ? null : manager.getAdapter();
    }

    @SuppressWarnings("deprecation")
    public static void startBluetooth(BluetoothAdapter adapter, Activity activity) {
        if (adapter != null && !adapter.isEnabled()) {
            // enable() only starts switching on, so the adapter may not be ready when this
            // returns.
            Logger.writeToSDFile("Bluetooth enable:" + adapter.enable());
        }
    }
}
