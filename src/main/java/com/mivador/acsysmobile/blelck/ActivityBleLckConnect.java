/*
 * Runs one Bluetooth LE session with a lock: it scans for the lock, binds a GATT service, then
 * walks a short action list where each decrypted reply moves the session on to the next
 * AES-encrypted command. The list always starts with the token and battery commands and ends with
 * unlock, lock state or a password change. The task code stored by startBLEConnectionActivity
 * picks that list. For register and delete it also sends a web request after the password change,
 * and the change is reversed at the lock when that request does not succeed. The steps share state
 * through fields: action tells receiveData how to read the next reply, token is put into every
 * later command, and three handlers carry the delayed sends, the no-response timeouts and the
 * message display. endCommunication unbinds and stops the service and then shows the result
 * screen.
 */
package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.service.bluetooth.GattStateCallback;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;
import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class ActivityBleLckConnect extends AActivityBase implements
        BleComInterface {
    /**
     * Set only once the service connection has delivered the service and the GATT callback is
     * installed.
     */
    boolean isBinded = false;
    ServiceConnection mServiceConnection = null;
    /**
     * Read from app data in onCreate; passwordDecoding writes it into bytes 4 and 5 of a decoded
     * password.
     */
    int accountId = -1;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Carries the delayed first send, the server update and the teardown; endCommunication clears
     * every callback on it before posting its own.
     */
    Handler mHandler = null;
    /**
     * Carries both the delayed sends and the no-response timeouts; receiveData clears both
     * together when a reply arrives.
     */
    Handler mSendActionHandler = null;
    /**
     * Passed to showMessage so each message is shown 100 ms after it is requested.
     */
    Handler mMsgHandler = null;
    int retryCount = 0;
    final int MAX_RETRY = 3;
    /**
     * Intent extra read in onCreate (default 0); showSuccessScreen skips the success activity when
     * it is -100.
     */
    int extraIndex = 0;
    /**
     * Only the first onResume starts a scan, so coming back to this screen does not start a second
     * session.
     */
    int resumeCount = 0;
    /**
     * Task code copied from app data in onBleClicked; 300 means access, 400 means lock state, and
     * the register and delete codes come from ActivityBleLckManageSite.
     */
    int currActivity = 0;
    /**
     * The same intent extra as extraIndex, read again in onBleClicked with 100 as the fallback.
     */
    int extraActivity = 100;
    int isRestarted = 0;
    ScannerBleLock2 primaryScanner = null;
    ScannerBleLock fallbackScanner = null;
    /**
     * Moves from PASSWORD_CHANGE_INIT to CHANGED or REVERSE when the lock accepts a password
     * command, and to UPDATED_AT_SERVER after a successful web call; only the CHANGED state allows
     * a reversal.
     */
    int passwordChangeIndex = 0;
    /**
     * Used both as the no-response timeout after each BLE send (12 s) and as the web request
     * timeout.
     */
    int MAX_WAIT_INTERVAL = 12000;

    /**
     * Position in actionList of the command now in flight; receiveData moves it forward once per
     * accepted reply.
     */
    int actionListIndex = 0;
    int preActionListIndex = 0;
    int actionList[] = null;
    String mDeviceAddress = null;
    BluetoothDevice mBleDevice = null;
    Intent gattServiceIntent = null;
    boolean mConnected = true;
    /**
     * Built in discoveredService from the matching service only; every send looks up its write
     * characteristic here.
     */
    HashMap<UUID, BluetoothGattCharacteristic> mGattCharacteristics = null;
    boolean isPasswordSetSuccess = false;
    boolean isUnLockedSuccess = false;
    boolean isLockStateSuccess = false;
    /**
     * Signed state byte from the lock; -1 until a lock-state reply arrives.
     */
    int lockStateValue = -1;
    String[] lockStateNames = { "UNLOCKED", "LOCKED" };
    int endAction = -1;
    byte[] inputData = null;
    byte[] inputData2 = null;
    byte[] outputData = null;

    /**
     * Built lazily on the first sendDataHandler call, so printAction logs bare numbers before
     * then.
     */
    HashMap<Integer, String> mActionMap = null;

    Runnable pendingRunnable = null;
    BluetoothLeServiceOk mBluetoothLeServiceOk;
    /**
     * The command last scheduled or sent; receiveData decides how to read each reply from this
     * value.
     */
    int action;
    int changeIndex = 0;
    /**
     * Taken from the token reply and passed into every later command of the session.
     */
    byte[] token = null;
    /**
     * Error code stored by endCommunication(int) and read by updateToServer to choose its failure
     * text.
     */
    int communicationResult = -1;
    int ERR_INVALID_LOCK = 10001;
    int ERR_INVALID_PASSWORD = 10002;
    /**
     * Tells deviceDisconnect whether the session already finished, and tells endCommunication
     * whether to show failure.
     */
    boolean isCommunicationSuccess = false;
    static final int PASSWORD_CHANGED_AT_LOCK = 1, PASSWORD_REVERSE_AT_LOCK = -1, PASSWORD_UPDATED_AT_SERVER = 2,
            PASSWORD_CHANGE_INIT = 0;
    String mLockId = null;
    String mOperation = null;
    WebServiceUtilsBleLck wbHandler = null;
    String successMessage = null, failureMessage = null;
    int deleteLockRequestTry = 0;
    String messageText = null;
    boolean exitOnDismiss = false;

    /**
     * Command codes used both as action values and as keys in mActionMap; the numeric order has no
     * meaning for the sequence.
     */
    public static final int ACTION_TOKEN = 100;
    public static final int ACTION_UNLOCK = 200;
    public static final int ACTION_BATTERY = 300;
    public static final int ACTION_SETPASS = 400;
    public static final int ACTION_SETPASS2 = 401;
    public static final int ACTION_LOCKSTATE = 500;

    /**
     * The caller's task code goes into app data, where onBleClicked reads it as currActivity,
     * while lock_activity goes both into the intent extra and into the offline key. Any exception
     * while starting is swallowed.
     */
    public static void startBLEConnectionActivity(AActivityBase activity, int current_activity, int lock_activity) {
        try {
            Logger.writeToSDFile("startBLEConnectionActivity::" + current_activity);

            Intent intTransac = new Intent(activity, ActivityBleLckConnect.class);
            activity.setAppIntData("key@activity@lock", current_activity);
            intTransac.putExtra("key@activity@lock", lock_activity);

            activity.setAppIntData("key@activity@offline", lock_activity);
            Logger.writeToSDFile("Set : Extra_Activity_Connect:" + lock_activity);

            activity.startActivity(intTransac);
        } catch (Exception ex) {
        }
    }

    /**
     * Makes a fresh ServiceConnection for each device found. The callback is installed before
     * connect is called, so the discovery and reply events of this connection reach
     * initGattCallBack's handlers.
     */
    public void initBleService() {
        isBinded = false;
        mServiceConnection = null;
        // The callbacks fire only after bindService in initiateBleCommunicationFromScanner;
        // onServiceConnected then connects to mDeviceAddress, which is set before the bind.
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName,
                                           IBinder service) {
                mBluetoothLeServiceOk = ((BluetoothLeServiceOk.LocalBinder) service)
                        .getService();
                mBluetoothLeServiceOk.bindService(gattServiceIntent,
                        mServiceConnection, BIND_AUTO_CREATE);
                Logger.writeToSDFile("onServiceConnected_"
                        + mDeviceAddress);
                if (!mBluetoothLeServiceOk.initialize()) {
                    Logger.writeToSDFile("Unable to initialize Bluetooth");
                    finish();
                }
                initGattCallBack();
                isBinded = true;
                mBluetoothLeServiceOk.connect(mDeviceAddress);

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Logger.writeToSDFile("onServiceDisconnected_"
                        + mDeviceAddress);
                // The service reference is dropped, but mServiceConnection stays set, so onDestroy
                // still unbinds it.
                mBluetoothLeServiceOk = null;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_blelck_communication);
        extraIndex = getIntent().getIntExtra("key@activity@lock", 0);

        mBluetoothAdapter = BluetoothUtils.getBleAdapter(ActivityBleLckConnect.this);
        mHandler = new Handler();
        mSendActionHandler = new Handler();
        mMsgHandler = new Handler();
        // Reads the account id stored under type 1; passwordDecoding needs it.
        accountId = (Integer) getAppDataByType("com.mivador.Account", 1);

        // Status starts at 0 (failure) and is set to 1 only when an unlock, register or delete
        // succeeds.
        setAppIntData("com.mivador.Status", 0);
        retryCount = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // endCommunication sets mServiceConnection to null after it unbinds, so this block unbinds
        // only when the session did not end through it.
        if (mServiceConnection != null) {
            if (mBluetoothLeServiceOk != null) {
                mBluetoothLeServiceOk.unbindService(mServiceConnection);
            }
            unbindService(mServiceConnection);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeCount == 0) {
            ViewUtils.createProcessingDialog(
                    ActivityBleLckConnect.this,
                    getString(R.string.info_please_wait));
            onBleClicked();
        }
        resumeCount++;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Back is consumed with no action, so the user leaves only through the result and message
     * buttons.
     */
    @Override
    public void onBackPressed() {

    }

    void logCurrentActivity() {
        if (currActivity == ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK) {
            Logger.writeToSDFile("Register Lock");
        } else if (currActivity == ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK) {
            Logger.writeToSDFile("Delete Lock");
        } else if (currActivity == 300) {
            Logger.writeToSDFile("Access Lock");
        } else if (currActivity == 400) {
            Logger.writeToSDFile("Lock State");
        }
    }

    /**
     * Starts a new session: it reads the task code and the restart flag, clears the restart flag,
     * and drops any old scanner and device. Then it scans for the four listed names; if none is
     * found, the narrower fallback scan in onDeviceNotDetected runs.
     */
    public void onBleClicked() {

        Logger.writeToSDFile("onBleClicked");
        currActivity = getAppIntData("key@activity@lock");

        try {
            extraActivity = getIntent().getIntExtra("key@activity@lock", 100);
        } catch (Exception ex) {
            extraActivity = 100;
        }
        Logger.writeToSDFile("Get : Extra_Activity_Connect:" + extraActivity);

        logCurrentActivity();
        isRestarted = getAppIntData("key@restart");
        Logger.writeToSDFile("onBleClicked:" + isRestarted);
        setAppIntData("key@restart", 0);
        // Stopping the old scanner first keeps two scans from reporting devices into the same
        // session.
        if (primaryScanner != null) {
            primaryScanner.stopScanning();
        }
        // Clearing the device lets initiateBleCommunicationFromScanner accept the next detection.
        mBleDevice = null;
        primaryScanner = new ScannerBleLock2(ActivityBleLckConnect.this,
                mBluetoothAdapter,
                new ScannerBleLock2.ScannerBleListener() {

                    @Override
                    public void onDeviceDetected(BluetoothDevice bleDevice) {
                        if (primaryScanner != null) {
                            primaryScanner.stopScanning();
                        }
                        initiateBleCommunicationFromScanner(bleDevice);
                    }

                    @Override
                    public void onDeviceScanStart() {
                        Logger.writeToSDFile("onDeviceScanStart");
                    }

                    @Override
                    public void onDeviceScanEnd(boolean isDetected) {
                        if (!isDetected) {
                            onDeviceNotDetected();
                        }
                        Logger.writeToSDFile("onDeviceScanEnd");
                    }
                }, new Handler() {

        });
        primaryScanner.findDeviceByNames(new String[] { "OKGSS", "MIVADOR", "ONDLock", "JG-GS" });
    }

    /**
     * Second scan stage, looking for only the first two names; if it also finds nothing,
     * onDeviceNotDetectedFinal ends with the failure screen.
     */
    public void onDeviceNotDetected() {
        Logger.writeToSDFile("onDeviceNotDetected");
        if (fallbackScanner != null) {
            fallbackScanner.stopScanning();
        }
        fallbackScanner = new ScannerBleLock(ActivityBleLckConnect.this,
                mBluetoothAdapter,
                new ScannerBleLock.ScannerBleListener() {

                    @Override
                    public void onDeviceDetected(BluetoothDevice bleDevice) {
                        if (fallbackScanner != null) {
                            fallbackScanner.stopScanning();
                        }
                        initiateBleCommunicationFromScanner(bleDevice);
                    }

                    @Override
                    public void onDeviceScanStart() {
                        Logger.writeToSDFile("onDeviceScanStart");
                    }

                    @Override
                    public void onDeviceScanEnd(boolean isDetected) {
                        if (!isDetected) {
                            onDeviceNotDetectedFinal();
                        }
                        Logger.writeToSDFile("onDeviceScanEnd");
                    }
                }, new Handler() {

        });

        fallbackScanner.findDeviceByNames(new String[] { "OKGSS", "MIVADOR" });
    }

    public void onDeviceNotDetectedFinal() {
        Logger.writeToSDFile("onDeviceNotDetectedFinal");
        ViewUtils.dismissDialog();
        showFailedScreen("Failed to connect BLE Lock !");
    }

    /**
     * Every task uses the same first two steps: the token, which later commands need, and the
     * battery level. Only the last step depends on currActivity. For example, access (300) gives
     * TOKEN, BATTERY, UNLOCK. Any other code keeps the previous list.
     */
    public void buildActionList() {
        passwordChangeIndex = PASSWORD_CHANGE_INIT;
        if (currActivity == ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK) {

            actionList = new int[] { ACTION_TOKEN, ACTION_BATTERY, ACTION_SETPASS };

        } else if (currActivity == ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK) {

            actionList = new int[] { ACTION_TOKEN, ACTION_BATTERY, ACTION_SETPASS };

        } else if (currActivity == 300) {

            actionList = new int[] { ACTION_TOKEN, ACTION_BATTERY, ACTION_UNLOCK };

        } else if (currActivity == 400) {
            actionList = new int[] { ACTION_TOKEN, ACTION_BATTERY, ACTION_LOCKSTATE };
        }

        // Restarting at 0 means each new GATT discovery begins again from the token command.
        actionListIndex = 0;
    }

    /**
     * Takes only the first device reported; later detections from either scanner are ignored until
     * mBleDevice is cleared again by onBleClicked or endCommunication.
     */
    public void initiateBleCommunicationFromScanner(BluetoothDevice bDevice) {
        if (mBleDevice == null) {

            mBleDevice = bDevice;
            mDeviceAddress = mBleDevice.getAddress();
            if (primaryScanner != null) {
                primaryScanner.stopScanning();
            }
            Logger.writeToSDFile("initiateBleCommunicationFromScanner:" + mDeviceAddress);
            // A service left from an earlier device is stopped before a new connection is made and
            // bound.
            if (gattServiceIntent != null) {
                stopService(gattServiceIntent);
            }
            initBleService();

            gattServiceIntent = new Intent(this, BluetoothLeServiceOk.class);
            bindService(gattServiceIntent, mServiceConnection,
                    BIND_AUTO_CREATE);
        }
    }

    /**
     * Installs the handlers that drive the session. Service discovery builds the characteristic
     * map and posts the first command, and each notification goes to receiveData.
     */
    public void initGattCallBack() {
        mGattCharacteristics = null;
        if (mBluetoothLeServiceOk != null) {
            mBluetoothLeServiceOk.setGattCallback(new GattStateCallback() {

                @Override
                public void deviceConnect() {
                    Logger.writeToSDFile("deviceConnect");
                }

                @Override
                public void deviceDisconnect() {
                    Logger.writeToSDFile("deviceDisconnect");
                    // After a successful session a disconnect is expected, so only an unfinished
                    // session is torn down here; this keeps a register or delete waiting on the
                    // server from being cut off.
                    if (!isCommunicationSuccess) {
                        endCommunication();
                    }
                }

                @Override
                public void successfulRead(
                        BluetoothGattCharacteristic charact) {
                    Logger.writeToSDFile("successfulRead");

                }

                @Override
                public void failedRead() {
                    Logger.writeToSDFile("failedRead");
                }

                @Override
                public void successfulWrite() {
                    Logger.writeToSDFile("successfulWrite");

                }

                @Override
                public void failedWrite() {
                    Logger.writeToSDFile("failedWrite");
                }

                @Override
                public void discoveredService() {
                    Logger.writeToSDFile("discoveredService");
                    Logger.writeToSDFile("discoveredService");
                    List<BluetoothGattService> gattServices = mBluetoothLeServiceOk
                            .getSupportedGattServices();
                    boolean isService = false;
                    mGattCharacteristics = new HashMap<UUID, BluetoothGattCharacteristic>();
                    // Only the service matching LBS_UUID_SERVICE_OK is collected; the break skips
                    // the rest once it has been read.
                    for (BluetoothGattService gattService : gattServices) {
                        if (gattService.getUuid().equals(
                                Constant.LBS_UUID_SERVICE_OK)) {
                            isService = true;
                            mConnected = true;
                            Logger.writeToSDFile("service uuid:"
                                    + gattService.getUuid());
                            for (BluetoothGattCharacteristic gattCharacteristic : gattService
                                    .getCharacteristics()) {
                                Logger.writeToSDFile("characteristic uuid:"
                                        + gattCharacteristic.getUuid()
                                        + "property:"
                                        + gattCharacteristic.getProperties());
                                mGattCharacteristics.put(
                                        gattCharacteristic.getUuid(),
                                        gattCharacteristic);
                                // Turning on notification for notify-capable characteristics is
                                // what makes lock replies arrive in characteristicChanged.
                                if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    mBluetoothLeServiceOk
                                            .setCharacteristicNotification(
                                                    gattCharacteristic, true);
                                    Logger.writeToSDFile("characteristic uuid:"
                                            + gattCharacteristic.getUuid()
                                            + "notify true");
                                } else {
                                    Logger.writeToSDFile("characteristic uuid:"
                                            + gattCharacteristic.getUuid()
                                            + "notify false");
                                }
                                List<BluetoothGattDescriptor> descriptors = gattCharacteristic
                                        .getDescriptors();
                                for (BluetoothGattDescriptor descriptor : descriptors) {
                                    Logger.writeToSDFile("descriptors uuid:"
                                            + descriptor.getUuid());
                                }
                            }
                            break;
                        }
                    }
                    if (isService == true) {
                        Logger.writeToSDFile("Service UUID Matched");
                    } else {
                        Logger.writeToSDFile("Service UUID Not Matched");
                    }
                    int i = 1;
                    for (Iterator<BluetoothGattCharacteristic> iterator = mGattCharacteristics
                            .values().iterator(); iterator.hasNext(); i++) {
                        BluetoothGattCharacteristic outputCharacter = iterator
                                .next();
                        Logger.writeToSDFile(i
                                + "_Collected Characters:"
                                + outputCharacter.getUuid().toString());
                    }
                    // The success flags are reset so that results from an earlier connection
                    // cannot leak into this one.
                    isCommunicationSuccess = false;
                    isPasswordSetSuccess = false;
                    isUnLockedSuccess = false;
                    buildActionList();
                    // The first command goes out 300 ms after discovery, on mHandler, bypassing
                    // sendDataHandler.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            sendData(actionList[actionListIndex]);
                        }
                    }, 300);
                }

                @Override
                public void characteristicChanged(
                        BluetoothGattCharacteristic charact) {
                    Logger.writeToSDFile("characteristicChanged");
                    logCurrentActivity();
                    if (charact != null) {
                        receiveData(charact);
                    }
                }
            });
        }

    }

    /**
     * Handles one lock reply. It decrypts the value, reads the fields that belong to the current
     * action, clears the timeouts, and then sends the next listed command or finishes. A reply
     * shorter than 4 bytes, or a token reply shorter than 7 bytes, returns early. In that case the
     * timeout stays armed, so the session ends 12 s later through endCommunication.
     */
    public void receiveData(BluetoothGattCharacteristic charact) {
        printAction("ReceiveData", action);

        outputData = charact.getValue();
        Logger.writeToSDFile("OUTPUT[RAW]:"
                + UtilsHelper.bytesToHexString(outputData));

        // The raw value is fetched again and decrypted, replacing the raw bytes logged above.
        outputData = UtilsHelper.aesDecrypt(charact.getValue(), Constant.AESKEY);
        if (outputData == null || outputData.length < 4) {
            Logger.writeToSDFile("OUTPUT[DEC]:invalid length");
            return;
        }
        Logger.writeToSDFile("OUTPUT[DEC]:"
                + UtilsHelper.bytesToHexString(outputData));
        if (action == ACTION_TOKEN) {
            if (outputData.length < 7) {
                Logger.writeToSDFile("TOKEN:invalid length");
                return;
            }
            // The token is cut from index 3 onward, which is why at least 7 bytes are required.
            token = PrepareCmd.getBytes(outputData, 3, 4);
            Logger.writeToSDFile("TOKEN:" + UtilsHelper.bytesToHexString(token));
        } else if (action == ACTION_BATTERY) {
            Logger.writeToSDFile("BLE Battery : " + outputData[3]);
            // Byte 3 is stored as a signed value, so levels above 127 appear negative.
            setAppIntData("key@batterylevel", outputData[3]);
        } else if (action == ACTION_SETPASS) {
            // A zero status byte means the lock accepted the change; any other value leaves
            // isPasswordSetSuccess false, which updateToServer later reports.
            if (outputData[3] == 0) {
                passwordChangeIndex = PASSWORD_CHANGED_AT_LOCK;
                Logger.writeToSDFile("Password:Changed");
                isPasswordSetSuccess = true;
            }
        } else if (action == ACTION_SETPASS2) {
            if (outputData[3] == 0) {
                passwordChangeIndex = PASSWORD_REVERSE_AT_LOCK;
                Logger.writeToSDFile("Password:Reversed");
                isPasswordSetSuccess = true;
            }
        } else if (action == ACTION_UNLOCK) {
            // Byte 1 must be 2 and byte 3 must be 0. The session counts as finished either way, so
            // a refused unlock still reaches endCommunication and shows failure through
            // isUnLockedSuccess.
            if (outputData[1] == 2 && outputData[3] == 0) {
                isUnLockedSuccess = true;
            }
            isCommunicationSuccess = true;
            Logger.writeToSDFile("Unlocked:" + isUnLockedSuccess);
        } else if (action == ACTION_LOCKSTATE) {
            isLockStateSuccess = true;
            // Byte 3 is kept signed. endCommunication maps 0 and 1 through lockStateNames and shows any
            // other value as a number.
            lockStateValue = outputData[3];
        }
        // The reply ends the wait, so the no-response timeouts armed by the sends are dropped.
        mSendActionHandler.removeCallbacksAndMessages(null);
        // A reversal reply ends the session at once, with isPasswordSetSuccess forced false, so no
        // further server step runs.
        if (action == ACTION_SETPASS2) {
            isCommunicationSuccess = true;
            isPasswordSetSuccess = false;
            endCommunication();
            return;
        }
        preActionListIndex = actionListIndex;

        actionListIndex++;
        // The next command is posted after the timeouts are cleared, so that clearing does not
        // drop it. For example, index 1 of 3 sends BATTERY 500 ms later, while index 3 of 3 ends
        // the list.
        if (actionListIndex < actionList.length) {
            sendDataHandler(actionList[actionListIndex]);
        } else {
            isCommunicationSuccess = true;
            // Register and delete end on ACTION_SETPASS and go to the server first; the other
            // tasks tear down directly.
            if (action == ACTION_SETPASS) {
                updateToServer();
            } else {
                endCommunication();
            }
        }
    }

    /**
     * Sends the reversal 1 s later, and only after a password change that the lock accepted.
     */
    void processPasswordReverse() {
        if (passwordChangeIndex == PASSWORD_CHANGED_AT_LOCK) {
            sendDataHandler(ACTION_SETPASS2, 1000);
        }
    }

    /**
     * Sets action at once, before the delay, so a reply that arrives during the wait is read as
     * belonging to the new command. Only the newest runnable is kept in pendingRunnable.
     */
    public void sendDataHandler(final int action, int delay) {

        if(mActionMap == null) {
            mActionMap = new HashMap<Integer, String>();
            mActionMap.put(ACTION_TOKEN, "ACTION_TOKEN");
            mActionMap.put(ACTION_UNLOCK, "ACTION_UNLOCK");
            mActionMap.put(ACTION_BATTERY, "ACTION_BATTERY");
            mActionMap.put(ACTION_SETPASS, "ACTION_SETPASS");
            mActionMap.put(ACTION_SETPASS2, "ACTION_SETPASS2");
            mActionMap.put(ACTION_LOCKSTATE, "ACTION_LOCKSTATE");
        }

        this.action = action;

        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                sendData(action);
            }
        };
        mSendActionHandler.postDelayed(pendingRunnable, delay);
    }

    public void sendDataHandler(int action) {
        this.action = action;
        sendDataHandler(action, 500);
    }

    /**
     * Cancels only the most recently scheduled send; earlier runnables and timeouts stay posted.
     */
    public void removeDataHandler() {
        if ((null != mSendActionHandler) && (null != pendingRunnable)) {
            mSendActionHandler.removeCallbacks(pendingRunnable);
        }
    }

    /**
     * Logs the command name once mActionMap exists. The first token send comes from
     * discoveredService before the map is built, so it logs as "SendData:100".
     */
    void printAction(String strWhere, int action) {
        if (strWhere != null) {
            if ((mActionMap != null) && mActionMap.containsKey(action))
                Logger.writeToSDFile(strWhere + ":" + mActionMap.get(action));
            else
                Logger.writeToSDFile(strWhere + ":" + action);
        }
    }

    /**
     * Builds, encrypts and writes the command for action to the LBS_UUID_WRITE_OK characteristic
     * using the current token. Every path that reaches the end arms a no-response timeout, and a
     * missing service also arms one. The register path with an undecodable password returns
     * through endCommunication without arming a timeout.
     */
    public void sendData(final int action) {
        printAction("SendData", action);

        this.action = action;
        // Without a bound service nothing is written, and the timeout ends the session 12 s later.
        if (mBluetoothLeServiceOk == null) {
            setHandlerForNoResponse();
            return;
        }
        logCurrentActivity();
        if (action == ACTION_TOKEN) {
            inputData = PrepareCmd.getTokenCmd();
            Logger.writeToSDFile("INPUT[RAW]:"
                    + UtilsHelper.bytesToHexString(inputData));
            inputData = UtilsHelper.aesEncrypt(inputData, Constant.AESKEY);
            Logger.writeToSDFile("INPUT[ENC]:"
                    + UtilsHelper.bytesToHexString(inputData));

            mBluetoothLeServiceOk.writeCharacteristic(
                    mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK),
                    inputData);
        } else if (action == ACTION_UNLOCK) {
            String password = getAppData("key@password");

            byte[] passwordBytes = null;
            // The six-zero password is sent as its raw characters; any other stored value goes
            // through passwordDecoding.
            if (!password.equals("000000")) {
                passwordBytes = passwordDecoding(password);
            } else {
                passwordBytes = password.getBytes();
            }
            inputData = PrepareCmd.getSetUnlockCommand(passwordBytes, token);
            inputData = UtilsHelper.aesEncrypt(inputData, Constant.AESKEY);
            Logger.writeToSDFile("INPUT[ENC]:"
                    + UtilsHelper.bytesToHexString(inputData));
            mBluetoothLeServiceOk.writeCharacteristic(
                    mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK),
                    inputData);

        } else if (action == ACTION_SETPASS) {
            // Delete: stored password -> default; register: default -> stored password
            byte[] passwordBytes = null, newPasswordBytes = null;
            // Defaults used when currActivity is neither register nor delete are replaced with
            // nulls in the final else.
            String password = "000000", newPassword = "000000";
            // For delete, a stored password that cannot be decoded leaves passwordBytes null, so the
            // raw stored string is sent through the String overload. For register, an undecodable
            // password aborts with ERR_INVALID_PASSWORD before anything is written.
            if (currActivity == ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK) {
                password = getAppData("key@password");
                passwordBytes = passwordDecoding(password);
                newPassword = "000000";
                newPasswordBytes = null;
            } else if (currActivity == ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK) {
                newPassword = getAppData("key@password");
                newPasswordBytes = passwordDecoding(newPassword);
                if (newPasswordBytes == null) {
                    endCommunication(ERR_INVALID_PASSWORD);
                    return;
                }
                passwordBytes = null;
                password = "000000";

            } else {
                passwordBytes = null;
                password = null;
                newPassword = null;
            }
            if (passwordBytes == null) {
                inputData = PrepareCmd.setPasswordCommand(
                        (byte) 0x03, password, token);
            } else {
                inputData = PrepareCmd.setPasswordCommand(
                        (byte) 0x03, passwordBytes, token);
            }
            inputData = UtilsHelper.aesEncrypt(inputData, Constant.AESKEY);
            Logger.writeToSDFile("INPUT[ENC]:"
                    + UtilsHelper.bytesToHexString(inputData));
            if (newPasswordBytes == null) {
                inputData2 = PrepareCmd.setPasswordCommand(
                        (byte) 0x04, newPassword, token);
            } else {
                inputData2 = PrepareCmd.setPasswordCommand(
                        (byte) 0x04, newPasswordBytes, token);
            }
            inputData2 = UtilsHelper.aesEncrypt(inputData2, Constant.AESKEY);
            Logger.writeToSDFile("INPUT[ENC]:"
                    + UtilsHelper.bytesToHexString(inputData2));
            // The old-password command is written without waiting for a reply, and after 100 ms
            // the new-password command is written with a reply. receiveData reads that reply under
            // ACTION_SETPASS.
            mBluetoothLeServiceOk.writeCharacteristicNoReply(
                    mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK),
                    inputData);
            sleep(100);
            mBluetoothLeServiceOk.writeCharacteristic(
                    mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK),
                    inputData2);

        } else if (action == ACTION_SETPASS2) {
            // Reverses the change made by ACTION_SETPASS
            byte[] passwordBytes = null, newPasswordBytes = null;
            String password = "000000", newPassword = "000000";
            // The roles are swapped compared with ACTION_SETPASS: for register the stored password
            // is now the old one and the six-zero default is the new one, and for delete the
            // reverse holds.
            if (currActivity == ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK) {
                password = getAppData("key@password");
                passwordBytes = passwordDecoding(password);
                newPassword = "000000";
                newPasswordBytes = null;
            } else if (currActivity == ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK) {
                newPassword = getAppData("key@password");
                newPasswordBytes = passwordDecoding(newPassword);
                if (newPasswordBytes == null) {
                    endCommunication(ERR_INVALID_PASSWORD);
                    return;
                }
                passwordBytes = null;
                password = "000000";

            } else {
                passwordBytes = null;
                password = null;
                newPassword = null;
            }

            if (passwordBytes == null) {
                inputData = PrepareCmd.setPasswordCommand(
                        (byte) 0x03, password, token);
            } else {
                inputData = PrepareCmd.setPasswordCommand(
                        (byte) 0x03, passwordBytes, token);
            }
            inputData = UtilsHelper.aesEncrypt(inputData, Constant.AESKEY);
            Logger.writeToSDFile("INPUT[ENC]:"
                    + UtilsHelper.bytesToHexString(inputData));
            if (newPasswordBytes == null) {
                inputData2 = PrepareCmd.setPasswordCommand(
                        (byte) 0x04, newPassword, token);
            } else {
                inputData2 = PrepareCmd.setPasswordCommand(
                        (byte) 0x04, newPasswordBytes, token);
            }
            inputData2 = UtilsHelper.aesEncrypt(inputData2, Constant.AESKEY);
            Logger.writeToSDFile("INPUT[ENC]:"
                    + UtilsHelper.bytesToHexString(inputData2));
            mBluetoothLeServiceOk.writeCharacteristicNoReply(
                    mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK),
                    inputData);
            sleep(100);
            mBluetoothLeServiceOk.writeCharacteristic(
                    mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK),
                    inputData2);

        } else if (action == ACTION_LOCKSTATE) {
            inputData = PrepareCmd.getSetLockState(token);
            Logger.writeToSDFile("INPUT[RAW]:"
                    + UtilsHelper.bytesToHexString(inputData));
            inputData = UtilsHelper.aesEncrypt(inputData, Constant.AESKEY);
            Logger.writeToSDFile("INPUT[ENC]:"
                    + UtilsHelper.bytesToHexString(inputData));
            mBluetoothLeServiceOk.writeCharacteristic(
                    mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK),
                    inputData);
        } else if (action == ACTION_BATTERY) {
            inputData = PrepareCmd.getBatteryCommand(token);
            Logger.writeToSDFile("INPUT[RAW]:"
                    + UtilsHelper.bytesToHexString(inputData));
            inputData = UtilsHelper.aesEncrypt(inputData, Constant.AESKEY);
            Logger.writeToSDFile("INPUT[ENC]:"
                    + UtilsHelper.bytesToHexString(inputData));
            mBluetoothLeServiceOk.writeCharacteristic(
                    mGattCharacteristics.get(Constant.LBS_UUID_WRITE_OK),
                    inputData);
        }
        // Every send arms its own MAX_WAIT_INTERVAL (12 s) timeout on mSendActionHandler.
        // receiveData drops it when the reply comes.
        setHandlerForNoResponse();
    }

    /**
     * Returns the bytes of a fixed six-digit string for any non-null input, ignoring its value;
     * null input gives null.
     */
    public byte[] passwordDecoding1(String password) {
        if (password != null) {
            return "111111".getBytes();
        } else {
            return null;
        }
    }

    // Decimal password as hex bytes, with the account id in bytes 4 and 5
    public byte[] passwordDecoding(String password) {
        // Parses the decimal text, turns it into hex byte pairs and adds two slots for the account
        // id. For example, "16777216" gives hex "1000000", padded to "01000000", which gives bytes
        // 01 00 00 00 followed by the two account bytes. Values below 16777216 give fewer than
        // four bytes, so writing index 5 throws inside the try, and the catch returns null.
        if (password != null) {
            try {
                int iPassword = Integer.parseInt(password.trim().replace(" ",
                        ""));
                String hex = Integer.toHexString(iPassword);
                String[] arrayByte = splitHexStr(hex);
                int[] arrayInt = hexStringToIntArray(arrayByte);
                byte[] buff = new byte[arrayInt.length + 2];
                int index = 0;
                for (int i : arrayInt) {
                    buff[index++] = (byte) i;
                }
                byte[] accountByte = UtilsHelper.intToByteArrayLowToHigh(accountId);
                buff[4] = accountByte[1];
                buff[5] = accountByte[0];
                return buff;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Parses each two-character string in base 16, for example "E2" gives 226; a null array gives
     * null.
     */
    public static int[] hexStringToIntArray(String[] array) {
        int[] intArr = null;
        if (array != null) {
            intArr = new int[array.length];
            for (int i = 0; i < array.length; i++) {
                intArr[i] = Integer.parseInt(array[i], 16);
            }
        }
        return intArr;
    }

    /**
     * Upper-cases the string and pads it on the left to an even length, then cuts it into pairs:
     * "1e240" becomes "01E240", which gives "01", "E2" and "40". Null input gives null.
     */
    public static String[] splitHexStr(String str) {
        if (str != null) {
            str = str.toUpperCase();
            if (str.length() % 2 == 1) {
                str = "0" + str;
            }
        }
        String[] result = null;
        if (str != null) {
            result = new String[str.length() / 2];
            int j = 0;
            for (int i = 0; i < result.length; i++) {
                result[i] = String.valueOf(str.charAt(j)) + String.valueOf(str.charAt(j + 1));
                j = (i + 1) * 2;
            }
        }
        return result;
    }

    /**
     * Records the error code before the normal teardown; updateToServer checks it for
     * ERR_INVALID_PASSWORD.
     */
    public void endCommunication(int result) {
        communicationResult = result;
        endCommunication();
    }

    /**
     * Runs 500 ms after the final password reply. Register calls the server only if the lock
     * accepted the change, and otherwise shows an error and tears down. Delete always calls the
     * server, with status 1 or 0 depending on whether the lock accepted the change.
     */
    public void updateToServer() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (currActivity == ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK) {
                    if (isPasswordSetSuccess) {
                        setAppIntData("com.mivador.Status", 1);
                        onRegisterUpdateLockRequest();
                    } else {
                        mLockId = getAppData("key@lockid");
                        if (communicationResult == ERR_INVALID_PASSWORD) {
                            showMessage(mMsgHandler, "Invalid password type !",
                                    true);
                        } else {
                            showMessage(
                                    mMsgHandler,
                                    "Incorrect BLE Lock, Retry the register lock -"
                                            + mLockId, true);
                        }
                        endCommunication();
                    }
                } else if (currActivity == ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK) {
                    if (isPasswordSetSuccess) {
                        setAppIntData("com.mivador.Status", 1);
                        onDeleteLockRequestConfirmation();
                    } else {
                        setAppIntData("com.mivador.Status", 0);
                        mLockId = getAppData("key@lockid");
                        onDeleteLockRequestConfirmation();
                    }
                }

            }
        }, 500);
    }

    /**
     * Cancels everything pending on mHandler, including a queued first send or server update, then
     * tears down 1 s later. It unbinds both bindings, stops the service, drops the device and the
     * service, and shows the result for access and lock-state tasks. Register and delete show no
     * success screen here, because their web handlers show messages.
     */
    public void endCommunication() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != mServiceConnection) {
                        // Nulling mServiceConnection after unbinding keeps onDestroy from
                        // unbinding the same connection again, which Android rejects with an
                        // exception. The service's own binding of it goes too.
                        if (null != mBluetoothLeServiceOk) {
                            mBluetoothLeServiceOk.unbindService(mServiceConnection);
                        }
                        unbindService(mServiceConnection);
                        Logger.writeToSDFile("UnBind Service");
                        mServiceConnection = null;
                    }
                    // Each of the two teardown blocks has its own try, so a failing unbind still
                    // lets the device and service references be cleared.
                    if (stopService(gattServiceIntent)) {
                        Logger.writeToSDFile("Service Stopped");
                    }
                } catch (Exception e) {
                    Logger.writeToSDFile(e.toString());
                }
                try {
                    mBleDevice = null;
                    if (null != mBluetoothLeServiceOk) {
                        if (mBluetoothLeServiceOk.onUnbind(gattServiceIntent)) {
                            Logger.writeToSDFile("mBluetoothLeServiceOk:Service Stopped");
                        }
                    }
                    mBluetoothLeServiceOk = null;
                } catch (Exception e) {
                    Logger.writeToSDFile(e.toString());
                }


                // The access task keeps the dialog open until one of its own branches below
                // dismisses it.
                if (currActivity != 300) {
                    ViewUtils.dismissDialog();
                }
                String messageText = null;
                if (!isCommunicationSuccess) {
                    ViewUtils.dismissDialog();
                    showFailedScreen("Failed to connect BLE Lock !");
                } else {

                    if (currActivity == 300) {
                        if (isUnLockedSuccess) {
                            setAppIntData("com.mivador.Status", 1);
                            if (extraActivity == -100) {
                                ViewUtils.dismissDialog();
                                showSuccessScreen();
                            } else {
                                ViewUtils.dismissDialog();
                                showSuccessScreen();
                            }
                        } else {
                            ViewUtils.dismissDialog();
                            showFailedScreen("Failed to connect BLE Lock !");
                        }
                    } else if (currActivity == 400) {
                        if (isLockStateSuccess) {
                            // The bounds check keeps a negative or out-of-range state byte from
                            // indexing lockStateNames.
                            if (lockStateNames != null && lockStateValue < lockStateNames.length
                                    && lockStateValue >= 0) {
                                messageText = "Lock State : " + lockStateNames[lockStateValue];
                            } else {
                                messageText = "Lock State : " + lockStateValue;
                            }
                            showMessage(mMsgHandler, messageText, true);
                        } else {
                            showFailedScreen("Failed to connect BLE Lock !");
                        }
                    }
                }
            }
        }, 1000);
    }

    /**
     * Each call posts another timeout to mSendActionHandler, and only a reply's clear-all removes
     * them. Any timeout that fires ends the session, even one left from a stale send.
     */
    public void setHandlerForNoResponse() {
        if (mSendActionHandler != null) {
            mSendActionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    endCommunication();
                }
            }, MAX_WAIT_INTERVAL);
        }
    }

    /**
     * Blocks the calling thread; an interruption is swallowed and the sleep simply ends early.
     */
    @Override
    public void sleep(long duration) {
        try {
            Thread.sleep(duration);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the success panel. When it is pressed, the success activity opens unless extraIndex is
     * -100, and this activity finishes 1 s later either way.
     */
    public void showSuccessScreen() {
        View mainView = findViewById(R.id.layAccessResult);
        mainView.setVisibility(View.VISIBLE);
        setTitle(mainView, getString(R.string.title_ble_lock_access));
        mainView.findViewById(R.id.imgAccessResult).setVisibility(View.VISIBLE);
        ((TextView) mainView.findViewById(R.id.txtAccessMessage)).setText("Unlocked successfully");
        ((TextView) mainView.findViewById(R.id.txtAccessMessage)).setTextColor(getResources()
                .getColor(R.color.app_mivador_color));
        mainView.findViewById(R.id.btSuccessOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (extraIndex != -100) {
                    ActivityBleLckConnect.this.startActivity(new Intent(ActivityBleLckConnect.this,
                            ActivityBleLckSuccess.class));
                }
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ActivityBleLckConnect.this.finish();
                    }
                }, 1000);

            }
        });
    }

    /**
     * Replaces the default failure text with msg when msg is given; the button ends the process
     * through killProcess.
     */
    public void showFailedScreen(String msg) {
        View mainView = findViewById(R.id.layAccessResult);
        mainView.setVisibility(View.VISIBLE);
        setTitle(mainView, getString(R.string.title_ble_lock_access));
        mainView.findViewById(R.id.imgAccessResult).setVisibility(View.GONE);
        ((TextView) mainView.findViewById(R.id.txtAccessMessage)).setText("Unlock failed !!!");

        if (msg != null) {
            ((TextView) mainView.findViewById(R.id.txtAccessMessage)).setText(msg);
        }
        mainView.findViewById(R.id.btSuccessOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                killProcess(true);
            }
        });
    }

    /**
     * Reads the lock id and operation into fields, sets the failure text and shows the success
     * screen.
     */
    public void updateOperation() {
        mLockId = getAppData("key@lockid");
        mOperation = getAppData("key@coperation");

        failureMessage = "BLE Lock failed to unlock";
        showSuccessScreen();
    }

    /**
     * Builds both texts from the lock id, then sends "UpdateLockStatus" with a 12 s timeout. The
     * response handler passes the reply string to onRegisterLockUpdateResponse.
     */
    public void onRegisterUpdateLockRequest() {
        mLockId = getAppData("key@lockid");
        successMessage = "BLE Lock (" + mLockId + "), registered successfully";
        failureMessage = "BLE Lock (" + mLockId + "), failed to register";

        // Without a password change accepted by the lock, there is nothing to report to the
        // server, so only the failure text is shown.
        if (!isPasswordSetSuccess) {
            ViewUtils.dismissDialog();
            showMessage(mMsgHandler, failureMessage, true);
            return;
        }
        wbHandler = new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (wbHandler != null) {
                    onRegisterLockUpdateResponse(wbHandler
                            .requestResponseString().toString());
                }
            }

        });
        wbHandler.setTimeOut(MAX_WAIT_INTERVAL);
        wbHandler.requestWinService("UpdateLockStatus");

    }

    /**
     * A "Result" of 1 tears down, records the lock as registered and sets the task code to 300, so
     * the next onBleClicked treats the lock as an access session. A null reply, another value or a
     * parse error shows failure and reverses the password at the lock.
     */
    public void onRegisterLockUpdateResponse(String result) {
        mLockId = getAppData("key@lockid");
        if (result != null) {
            try {
                JSONObject jobj = new JSONObject(result);
                String resultText = jobj.get("Result").toString();
                if (Integer.parseInt(resultText) == 1) {
                    passwordChangeIndex = PASSWORD_UPDATED_AT_SERVER;
                    endCommunication();
                    setAppIntData("key@activity@lock", 300);
                    setAppData("key@lockid@registered", mLockId);
                    showMessage(mMsgHandler, successMessage, true);
                    return;
                } else {
                    showMessage(mMsgHandler, failureMessage, true);
                }
            } catch (Exception ex) {
                showMessage(mMsgHandler, failureMessage, true);
            }
        }
        if (isPasswordSetSuccess) {
            processPasswordReverse();
        }
    }

    /**
     * Sends "DeleteLock" with a 12 s timeout; the handler passes the reply string to
     * onDeleteLockRequestConfirmationResponse. A parse failure can bring the flow back here.
     */
    void onDeleteLockRequestConfirmation() {
        mLockId = getAppData("key@lockid");
        successMessage = "BLE Lock (" + mLockId + "), deleted successfully";
        failureMessage = "BLE Lock (" + mLockId + "), failed to delete";


        wbHandler = new WebServiceUtilsBleLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (wbHandler != null) {
                    onDeleteLockRequestConfirmationResponse(wbHandler
                            .requestResponseString().toString());
                }
            }

        });
        wbHandler.setTimeOut(MAX_WAIT_INTERVAL);
        wbHandler.requestWinService("DeleteLock");
    }

    void onDeleteLockRequestConfirmationResponse(String result) {
        // If the lock refused the change, no reversal is needed, so the flow stops with a retry
        // message before the reply is read.
        if (!isPasswordSetSuccess) {
            showMessage(mMsgHandler, "Incorrect BLE Lock, Retry the delete lock - " + mLockId,
                    true);
            return;
        }
        mLockId = getAppData("key@lockid");
        if (result != null) {
            try {
                JSONObject jobj = new JSONObject(result);
                String resultText = jobj.get("Result").toString();
                // A "Result" of 1 tears down and records the lock as deleted. A different value
                // shows failure and falls through to the reversal below.
                if (Integer.parseInt(resultText) == 1) {
                    passwordChangeIndex = PASSWORD_UPDATED_AT_SERVER;
                    endCommunication();
                    setAppData("key@lockid@deleted", mLockId);
                    showMessage(mMsgHandler, successMessage, true);
                    return;
                } else {
                    showMessage(mMsgHandler, failureMessage, true);
                }
            } catch (Exception ex) {
                // A response that cannot be parsed makes the request again. Because the counter is
                // checked against MAX_RETRY (3), at most three requests are made, and this class never
                // resets the counter.
                deleteLockRequestTry++;
                if (deleteLockRequestTry < MAX_RETRY) {
                    onDeleteLockRequestConfirmation();
                    return;
                } else {
                    showMessage(mMsgHandler, failureMessage, true);
                }
            }
        }
        if (isPasswordSetSuccess) {
            processPasswordReverse();
        }

    }

    /**
     * Uses mMsgHandler and exits on close, which is the same as the three-argument form with the
     * default handler.
     */
    @Override
    public void showMessage(String text) {
        showMessage(mMsgHandler, text, true);
    }

    /**
     * The text and the exit flag are stored in fields and read when the runnable runs 100 ms
     * later, so a second call within that window replaces what the first one shows. When
     * layoutMessage is absent a toast is shown, and with a null handler the toast appears
     * immediately.
     */
    @Override
    public void showMessage(Handler msgHandler, String text, boolean clickExit) {
        messageText = text;
        exitOnDismiss = clickExit;
        Runnable messageProc = new Runnable() {

            @Override
            public void run() {
                if (messageText != null) {
                    if (findViewById(R.id.layoutMessage) != null) {
                        findViewById(R.id.layoutMessage).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.txtMessage)).setText(messageText);
                        findViewById(R.id.btCloseMsg).setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        findViewById(R.id.layoutMessage).setVisibility(View.GONE);
                                        // The close button ends the process only when the caller
                                        // asked to exit on dismiss; otherwise it just hides the
                                        // panel.
                                        if (exitOnDismiss) {
                                            killProcess(true);
                                        }
                                    }
                                });
                        return;
                    } else {
                        Toast.makeText(ActivityBleLckConnect.this, messageText, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        };
        if (msgHandler != null) {
            msgHandler.postDelayed(messageProc, 100);
        } else if (messageText != null) {
            Toast.makeText(ActivityBleLckConnect.this, messageText, Toast.LENGTH_LONG)
                    .show();

        }
    }

}
