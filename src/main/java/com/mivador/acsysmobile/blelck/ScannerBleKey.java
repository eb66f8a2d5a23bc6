package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.mivador.acsysmobile.utils.Logger;

import java.util.HashSet;

/**
 * ScannerBleLock2 that keeps scanning for its whole period and reports every device with a wanted
 * name, once per address, so that all the keys in range can be listed.
 */
public class ScannerBleKey extends ScannerBleLock2 {

    final HashSet<String> mAddresses = new HashSet<String>();

    public ScannerBleKey(Context context, BluetoothAdapter adapter, ScannerBleListener listener, Handler handler) {
        super(context, adapter, listener, handler);
    }

    @Override
    public void findDeviceByNames(String[] names) {
        mAddresses.clear();
        super.findDeviceByNames(names);
    }

    @Override
    void onDeviceFound(BluetoothDevice device) {
        if (isScanning && matches(mNames, device.getName()) && mAddresses.add(device.getAddress())) {
            isDetected = true;
            Logger.writeToSDFile("Detected:" + device.getName() + ":" + device.getAddress());
            mListener.onDeviceDetected(device);
        }
    }
}
