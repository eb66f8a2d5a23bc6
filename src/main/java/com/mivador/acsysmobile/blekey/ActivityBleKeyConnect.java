/*
 * onResume starts a single exchange: with no stored address it ends at once, and a code transfer
 * first gets its code through loadCode, then requestCode if needed. connect arms a 12-second
 * timeout and binds BluetoothLeServiceOk, whose GATT events reach mGattStateCallback on the main
 * thread. Service discovery finds the write characteristic, switches on its notifications and
 * sends the frame 300 ms later; the notification that comes back is judged by receiveData. The
 * timeout, a disconnect and a failed write also end in endCommunication, which isEnded lets run
 * only once. Without the requestCodeTransfer extra the exchange sets the key's clock.
 */
package com.mivador.acsysmobile.blekey;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.blelck.BluetoothLeServiceOk;
import com.mivador.acsysmobile.blelck.Constant;
import com.mivador.acsysmobile.service.bluetooth.GattStateCallback;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.WebServiceUtils;
import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * Runs one BLE exchange with the key at the stored "com.mivador.BluetoothAddress": with the extra
 * requestRTCTimeSync it sets the key's clock to the phone's time; with requestCodeTransfer it hands
 * the key a code, the CGSCode of "com.mivador.CGSCODE.JSON" when the caller left one there, else
 * the code the server gives for the stored operation. The frame (PrepareKeyCmd, encrypted with
 * Constant.AESKEY) goes through BluetoothLeServiceOk and the key's reply decides the outcome, which
 * is stored in "com.mivador.CGSCODE.COMM.RESULT" and shown; closing the message finishes.
 */
public class ActivityBleKeyConnect extends AActivityBase {

    /**
     * Milliseconds from connect until the exchange is given up; it covers binding, connecting,
     * discovery, the write and the reply.
     */
    final int MAX_WAIT_INTERVAL = 12000;

    boolean isCodeTransfer = false;
    boolean isStarted = false;
    /**
     * Set by the first endCommunication; later events and the delayed send check it and do
     * nothing.
     */
    boolean isEnded = false;
    String mDeviceAddress = null;
    /**
     * The code for a transfer, from the caller's JSON or the server; it stays null for a clock
     * sync.
     */
    String mCode = null;
    Handler mHandler = null;
    /**
     * Passed to showMessage and kept apart from mHandler, whose pending callbacks endCommunication
     * removes.
     */
    Handler mMsgHandler = null;
    ServiceConnection mServiceConnection = null;
    BluetoothLeServiceOk mBluetoothLeServiceOk = null;
    BluetoothGattCharacteristic mWriteCharacteristic = null;
    WebServiceUtils mWSCGSCode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_blekey_communication);
        mHandler = new Handler();
        mMsgHandler = new Handler();
        isCodeTransfer = getIntent().getBooleanExtra("requestCodeTransfer", false);
        // Null or empty here makes onResume end the exchange with the register-key hint instead of
        // connecting.
        mDeviceAddress = getAppData("com.mivador.BluetoothAddress");
    }

    @Override
    public void onResume() {
        super.onResume();
        // One exchange per screen: returning to it does not start another.
        if (!isStarted) {
            isStarted = true;
            if (TextUtils.isEmpty(mDeviceAddress)) {
                endCommunication(false, getString(R.string.hint_register_akble));
            } else if (isCodeTransfer) {
                loadCode();
            } else {
                connect();
            }
        }
    }

    @Override
    public void onDestroy() {
        closeConnection();
        super.onDestroy();
    }

    /**
     * Back is ignored, so the screen closes only through its message, after the outcome is stored.
     */
    @Override
    public void onBackPressed() {
    }

    /** The caller's code is used once: it is cleared so that a later transfer does not reuse it. */
    void loadCode() {
        String json = getAppData("com.mivador.CGSCODE.JSON");
        if (json != null) {
            setAppData("com.mivador.CGSCODE.JSON", null);
            // Unparseable JSON or a missing "CGSCode" leaves mCode null, so the empty check below
            // falls through to asking the server.
            try {
                mCode = new JSONObject(json).optString("CGSCode", null);
            } catch (Exception e) {
                Logger.writeToSDFile(e.toString());
            }
        }
        if (mCode != null && mCode.length() > 0) {
            connect();
        } else {
            requestCode();
        }
    }

    void requestCode() {
        mWSCGSCode = new WebServiceUtils(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The Handler is created on the main thread, from the onResume path, so the
                // response is handled there.
                onResponseOfCodeRequest(mWSCGSCode.requestResponseString().toString());
            }
        });
        mWSCGSCode.requestCGSCode(getAppData("com.mivador.Operation"));
    }

    public void onResponseOfCodeRequest(String response) {
        // result stays "0" on unparseable JSON; a "1" without "CGSCode" ends with the message
        // GlobalContext gives for "1".
        String result = "0";
        try {
            JSONObject jsonObject = new JSONObject(response);
            result = jsonObject.optString("RequestResult", "0");
            if (result.equals("1") && jsonObject.has("CGSCode")) {
                // Example: a reply with RequestResult "1" and an encrypted CGSCode is decrypted
                // into mCode and the key connection starts; nothing is shown yet.
                mCode = EncryptDecrypt.decryptText(jsonObject.getString("CGSCode"));
                connect();
                return;
            }
        } catch (Exception e) {
            Logger.writeToSDFile(e.toString());
        }
        endCommunication(false, GlobalContext.getResponeString(getApplicationContext(), result));
    }

    /** Binds the GATT service and connects to the key; no reply in time ends the exchange. */
    void connect() {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                mBluetoothLeServiceOk = ((BluetoothLeServiceOk.LocalBinder) service).getService();
                if (!mBluetoothLeServiceOk.initialize()) {
                    endCommunication(false, getString(R.string.str_key_failed));
                    return;
                }
                mBluetoothLeServiceOk.setGattCallback(mGattStateCallback);
                mBluetoothLeServiceOk.connect(mDeviceAddress);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mBluetoothLeServiceOk = null;
            }
        };
        // The timeout is armed before binding, so a service that never connects also ends the
        // exchange; endCommunication cancels it on any earlier outcome.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.writeToSDFile("BLE Key: no response");
                endCommunication(false, getString(R.string.str_key_failed));
            }
        }, MAX_WAIT_INTERVAL);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then checks the
        // adapter, registers the callback and opens GATT.
        bindService(new Intent(this, BluetoothLeServiceOk.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    final GattStateCallback mGattStateCallback = new GattStateCallback() {
        @Override
        public void deviceConnect() {
            Logger.writeToSDFile("BLE Key: connected");
        }

        @Override
        public void deviceDisconnect() {
            // A disconnect at any stage ends as failed, unless an outcome is already stored, in
            // which case isEnded makes this do nothing.
            endCommunication(false, getString(R.string.str_key_failed));
        }

        @Override
        public void successfulRead(BluetoothGattCharacteristic charact) {
        }

        @Override
        public void failedRead() {
        }

        @Override
        public void successfulWrite() {
        }

        @Override
        public void failedWrite() {
            endCommunication(false, getString(R.string.str_key_failed));
        }

        @Override
        public void discoveredService() {
            // The service may be unbound already or the outcome stored; a discovery arriving late
            // is then ignored.
            if (isEnded || mBluetoothLeServiceOk == null) {
                return;
            }
            // If more than one service matches, the last one wins; with none, mWriteCharacteristic
            // stays null and the exchange fails.
            for (BluetoothGattService gattService : mBluetoothLeServiceOk.getSupportedGattServices()) {
                if (gattService.getUuid().equals(Constant.LBS_UUID_SERVICE_OK)) {
                    mWriteCharacteristic = gattService.getCharacteristic(Constant.LBS_UUID_WRITE_OK);
                }
            }
            if (mWriteCharacteristic == null) {
                endCommunication(false, getString(R.string.str_key_failed));
                return;
            }
            // The key's reply comes as a notification on this same characteristic, so
            // notifications must be on before the frame is sent.
            mBluetoothLeServiceOk.setCharacteristicNotification(mWriteCharacteristic, true);
            // The frame follows once the notification is switched on.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendData();
                }
            }, 300);
        }

        @Override
        public void characteristicChanged(BluetoothGattCharacteristic charact) {
            receiveData(charact.getValue());
        }
    };

    void sendData() {
        // Runs from the 300 ms delay, so it rechecks that the exchange is still open and the
        // service still bound.
        if (isEnded || mBluetoothLeServiceOk == null) {
            return;
        }
        // The clock frame takes the phone's time at the moment of sending, not when the screen
        // started.
        byte[] inputData = isCodeTransfer ? PrepareKeyCmd.getCodeCommand(mCode)
                : PrepareKeyCmd.getClockCommand(Calendar.getInstance());
        // getCodeCommand returns null for a code longer than one frame allows, which ends the
        // exchange as failed.
        if (inputData == null) {
            endCommunication(false, getString(R.string.str_key_failed));
            return;
        }
        // The log shows the plain frame; the bytes written are its AES-encrypted form.
        Logger.writeToSDFile("INPUT[RAW]:" + UtilsHelper.bytesToHexString(inputData));
        mBluetoothLeServiceOk.writeCharacteristic(mWriteCharacteristic,
                UtilsHelper.aesEncrypt(inputData, Constant.AESKEY));
    }

    void receiveData(byte[] value) {
        // The first notification decides: any reply that is not the key's acceptance of this
        // command ends as failed, with no retry.
        byte[] outputData = UtilsHelper.aesDecrypt(value, Constant.AESKEY);
        Logger.writeToSDFile("OUTPUT[DEC]:" + UtilsHelper.bytesToHexString(outputData));
        if (isCodeTransfer) {
            boolean accepted = PrepareKeyCmd.isAccepted(outputData, PrepareKeyCmd.CMD_CODE);
            endCommunication(accepted, getString(accepted ? R.string.str_key_code_sent : R.string.str_key_failed));
        } else {
            boolean accepted = PrepareKeyCmd.isAccepted(outputData, PrepareKeyCmd.CMD_CLOCK);
            endCommunication(accepted, getString(accepted ? R.string.str_key_clock_synced : R.string.str_key_failed));
        }
    }

    /** Stores and shows the outcome once; closing the message finishes the screen. */
    void endCommunication(boolean success, String message) {
        if (isEnded) {
            return;
        }
        isEnded = true;
        // Clears the timeout and any pending send, so neither runs after the outcome.
        mHandler.removeCallbacksAndMessages(null);
        closeConnection();
        // Stored before the message shows, so the caller finds the outcome once the screen closes.
        setAppBoolData("com.mivador.CGSCODE.COMM.RESULT", success);
        showMessage(mMsgHandler, message, true);
    }

    void closeConnection() {
        if (mServiceConnection != null) {
            try {
                // Unbinding the last client lets the service close its GATT in onUnbind; a throw
                // here is logged, and the field is cleared either way so onDestroy does not unbind
                // twice.
                unbindService(mServiceConnection);
            } catch (Exception e) {
                Logger.writeToSDFile(e.toString());
            }
            mServiceConnection = null;
        }
    }
}
