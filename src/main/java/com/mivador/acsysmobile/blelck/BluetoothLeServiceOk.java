/*
 * A client binds, gets the instance through LocalBinder, calls initialize, then setGattCallback
 * and connect. The GATT callback posts each event to the main thread and starts service discovery
 * on connect. The client then enables notifications and writes, and replies arrive as
 * characteristicChanged. mBluetoothGatt is shared by every call and is closed when a new connect
 * starts or the last client unbinds.
 */
package com.mivador.acsysmobile.blelck;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mivador.acsysmobile.service.bluetooth.GattStateCallback;
import com.mivador.acsysmobile.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to one BLE device and reports its events to the
 * GattStateCallback on the main thread.
 */
@SuppressWarnings("deprecation")
public class BluetoothLeServiceOk extends Service {

    /**
     * The standard Client Characteristic Configuration descriptor; writing it is what makes the
     * device send notifications.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final IBinder mBinder = new LocalBinder();
    /**
     * GATT callbacks arrive on a Bluetooth binder thread; posting through this Handler lets
     * clients touch views.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothGatt mBluetoothGatt = null;
    GattStateCallback mGattStateCallback = null;

    public class LocalBinder extends Binder {
        public BluetoothLeServiceOk getService() {
            return BluetoothLeServiceOk.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind once every client has unbound, so the connection ends with its
        // last client.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no Bluetooth service or adapter; connect then returns false.
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public void setGattCallback(GattStateCallback callback) {
        mGattStateCallback = callback;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Any earlier connection is closed first, so the service holds at most one.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false makes a direct attempt rather than waiting for the device to appear;
        // the result comes in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Logger.writeToSDFile("connectGatt:" + address);
        return mBluetoothGatt != null;
    }

    void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Empty rather than null before connecting, so callers can loop over it without a check.
        return mBluetoothGatt == null ? new ArrayList<BluetoothGattService>() : mBluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null || characteristic == null) {
            return;
        }
        // The local flag only routes notifications to this client; the descriptor write tells the
        // device to send them, and a characteristic without the descriptor gets only the local
        // flag.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /** Writes the value and asks the device to acknowledge the write. */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        return write(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /** Writes the value without asking for an acknowledgement. */
    public boolean writeCharacteristicNoReply(BluetoothGattCharacteristic characteristic, byte[] value) {
        return write(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    boolean write(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (mBluetoothGatt == null || characteristic == null || value == null) {
            return false;
        }
        // The write type is set on each write because the same characteristic object serves both
        // write methods.
        characteristic.setWriteType(writeType);
        characteristic.setValue(value);
        // False when the write cannot start; the outcome of a started write arrives in
        // onCharacteristicWrite.
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    void report(Runnable event) {
        // With no callback set, events are dropped; the Runnable reads mGattStateCallback when it
        // runs on the main thread.
        if (mGattStateCallback != null) {
            mMainHandler.post(event);
        }
    }

    final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                report(new Runnable() {
                    public void run() {
                        mGattStateCallback.deviceConnect();
                    }
                });
                // Discovery starts right after connecting; its result reaches the client as
                // discoveredService.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                report(new Runnable() {
                    public void run() {
                        mGattStateCallback.deviceDisconnect();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery reports nothing to the client.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                report(new Runnable() {
                    public void run() {
                        mGattStateCallback.discoveredService();
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            report(new Runnable() {
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mGattStateCallback.successfulRead(characteristic);
                    } else {
                        mGattStateCallback.failedRead();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            report(new Runnable() {
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mGattStateCallback.successfulWrite();
                    } else {
                        mGattStateCallback.failedWrite();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The value is copied now because the next notification can overwrite the shared
            // characteristic before the posted Runnable runs; setValue restores this
            // notification's bytes.
            final byte[] value = characteristic.getValue();
            report(new Runnable() {
                public void run() {
                    characteristic.setValue(value);
                    mGattStateCallback.characteristicChanged(characteristic);
                }
            });
        }
    };
}
