/*
 * findDeviceByNames resets the scan state, posts a timeout on the handler and starts the scan.
 * Results pass through onDeviceFound, which reports the first matching device; later ones are
 * ignored. The scan ends through stopScanning, on the timeout, on a failed start or when a caller
 * invokes it. isScanning guards both ends, so onDeviceScanEnd fires once per scan. Subclasses
 * change only startScan, stopScan or onDeviceFound.
 */
package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import com.mivador.acsysmobile.utils.Logger;

/**
 * Scans with the LE scanner for a device whose name starts with one of the given names, for at
 * most SCAN_PERIOD, and reports to its listener.
 */
public class ScannerBleLock2 {

    /**
     * Milliseconds, as passed to postDelayed: a scan lasts at most 10 seconds.
     */
    public static final long SCAN_PERIOD = 10000;

    public interface ScannerBleListener {
        void onDeviceDetected(BluetoothDevice bleDevice);

        void onDeviceScanStart();

        void onDeviceScanEnd(boolean isDetected);
    }

    final Context mContext;
    final BluetoothAdapter mBluetoothAdapter;
    final ScannerBleListener mListener;
    final Handler mHandler;
    /**
     * State of the current scan, shared with subclasses and reset by each findDeviceByNames call.
     */
    String[] mNames = null;
    boolean isScanning = false;
    boolean isDetected = false;

    public ScannerBleLock2(Context context, BluetoothAdapter adapter, ScannerBleListener listener, Handler handler) {
        mContext = context;
        mBluetoothAdapter = adapter;
        mListener = listener;
        mHandler = handler;
    }

    final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceFound(result.getDevice());
        }
    };

    /**
     * Kept as a field so stopScanning can cancel this exact runnable with removeCallbacks.
     */
    final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScanning();
        }
    };

    /**
     * Prefix match: with names {"LCK"}, a device named "LCK-01" matches and "MyLCK" does not. A
     * null name list or an unnamed device never matches.
     */
    static boolean matches(String[] names, String deviceName) {
        if (names != null && deviceName != null) {
            for (String name : names) {
                if (deviceName.startsWith(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void findDeviceByNames(String[] names) {
        mNames = names;
        isDetected = false;
        // Without an adapter the listener gets only onDeviceScanEnd(false), never
        // onDeviceScanStart.
        if (mBluetoothAdapter == null) {
            mListener.onDeviceScanEnd(false);
            return;
        }
        // Set before startScan, so results that arrive at once, and the stopScanning call after a
        // failed start, both see an active scan.
        isScanning = true;
        mListener.onDeviceScanStart();
        mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
        if (!startScan()) {
            stopScanning();
        }
    }

    /** Ends the scan and tells the listener, once. */
    public void stopScanning() {
        // Makes a second call, such as the timeout firing after a manual stop, do nothing.
        if (!isScanning) {
            return;
        }
        isScanning = false;
        mHandler.removeCallbacks(mScanTimeout);
        stopScan();
        mListener.onDeviceScanEnd(isDetected);
    }

    /** A device the scan found: the first one with a wanted name goes to the listener. */
    void onDeviceFound(BluetoothDevice device) {
        if (isScanning && !isDetected && matches(mNames, device.getName())) {
            isDetected = true;
            Logger.writeToSDFile("Detected:" + device.getName() + ":" + device.getAddress());
            mListener.onDeviceDetected(device);
        }
    }

    boolean startScan() {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off; false then ends the scan at
        // once.
        if (scanner == null) {
            return false;
        }
        scanner.startScan(mScanCallback);
        return true;
    }

    void stopScan() {
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }
}
