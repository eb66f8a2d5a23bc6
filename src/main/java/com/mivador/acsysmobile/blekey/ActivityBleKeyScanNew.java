/*
 * onResume starts one scan for the names in KEY_NAMES. The ScannerBleKey listener updates the
 * status text and adds a row for each detected device. Tapping a row calls onKeyChosen, which
 * stops the scan, stores the address and finishes with RESULT_OK. onDestroy stops a scan still
 * running when the screen closes without a choice.
 */
package com.mivador.acsysmobile.blekey;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.blelck.ScannerBleKey;
import com.mivador.acsysmobile.blelck.ScannerBleLock2;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.Logger;

/**
 * Lists the BLE keys a scan finds. Tapping one stores its address in
 * "com.mivador.BluetoothAddress", where the register-key screen reads it back, and finishes.
 */
public class ActivityBleKeyScanNew extends AActivityBase {

    /** A BLE key advertises a name starting with this. */
    public static final String[] KEY_NAMES = { "AKBLE" };

    ScannerBleKey scannerBleKey = null;
    ViewGroup layoutKeyList = null;
    TextView txtScanStatus = null;
    boolean isScanStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_blekey_scan);
        setTitle(getString(R.string.title_ble_key));
        layoutKeyList = findViewById(R.id.layoutKeyList);
        txtScanStatus = findViewById(R.id.txtScanStatus);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scan runs once; coming back to the screen keeps the list it found.
        if (!isScanStarted) {
            isScanStarted = true;
            startScan();
        }
    }

    @Override
    public void onDestroy() {
        // Null when the screen closes before onResume started a scan.
        if (scannerBleKey != null) {
            scannerBleKey.stopScanning();
        }
        super.onDestroy();
    }

    void startScan() {
        scannerBleKey = new ScannerBleKey(this, BluetoothUtils.getBleAdapter(this),
                new ScannerBleLock2.ScannerBleListener() {

                    @Override
                    public void onDeviceDetected(BluetoothDevice bleDevice) {
                        // Each detection switches the status to the choose prompt, replacing the
                        // scanning text.
                        txtScanStatus.setText(R.string.str_choose_key);
                        addKey(bleDevice.getName(), bleDevice.getAddress());
                    }

                    @Override
                    public void onDeviceScanStart() {
                        txtScanStatus.setText(R.string.str_scanning_key);
                    }

                    @Override
                    public void onDeviceScanEnd(boolean isDetected) {
                        Logger.writeToSDFile("onDeviceScanEnd:" + isDetected);
                        // With at least one key found, the status stays on the choose prompt after
                        // the scan ends.
                        if (!isDetected) {
                            txtScanStatus.setText(R.string.str_no_key_found);
                        }
                    }
                }, new Handler());
        scannerBleKey.findDeviceByNames(KEY_NAMES);
    }

    /**
     * Each call adds one row; the address is final so the click listener keeps this row's value.
     */
    void addKey(String name, final String address) {
        View item = View.inflate(this, R.layout.view_blekey_item, null);
        ((TextView) item.findViewById(R.id.txtKeyName)).setText(name);
        ((TextView) item.findViewById(R.id.txtKeyAddress)).setText(address);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKeyChosen(address);
            }
        });
        // Rows are appended in the order the scanner reports keys.
        layoutKeyList.addView(item);
    }

    void onKeyChosen(String address) {
        // Null only if no scan started; stopping first keeps further detections from adding rows
        // to a closing screen.
        if (scannerBleKey != null) {
            scannerBleKey.stopScanning();
        }
        // The register-key screen reads this key back; RESULT_OK tells the caller a key was
        // picked, while leaving by Back returns RESULT_CANCELED.
        setAppData("com.mivador.BluetoothAddress", address);
        setResult(RESULT_OK);
        finish();
    }
}
