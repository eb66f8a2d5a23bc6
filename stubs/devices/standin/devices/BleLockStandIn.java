/*
 * Stand-in for a BLE lock, a device that can't be had here. Built on Robolectric's Bluetooth
 * shadows: while awake it advertises its name to the phone's LE scans (both the LE scanner and the
 * adapter's legacy scan), takes GATT connections, offers the lock service
 * (Constant.LBS_UUID_SERVICE_OK) with its write and notify characteristics, and answers each frame
 * written to it (AES with Constant.AESKEY) by a notification, from its own state: a fresh token
 * per connection (a frame with another token is refused), its battery level, its 6-byte password
 * ("000000" when new) and whether it is locked.
 */
package standin.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mivador.acsysmobile.blelck.Constant;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BleLockStandIn {

    /** The notify characteristic the lock answers on. */
    public static final UUID NOTIFY_UUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Time between two advertisements, and from a write or a connection request to its answer. */
    static final long ADVERTISING_INTERVAL = 200, LATENCY = 30;
    static int deviceCount = 0;

    public final BluetoothDevice device;
    public final int battery;
    /** The password an unlock and a password change must carry: "000000" until one is set. */
    public byte[] password = "000000".getBytes(StandardCharsets.US_ASCII);
    public boolean locked = true;
    boolean awake = false;
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final Handler radio = new Handler(Looper.getMainLooper());
    final SecureRandom random = new SecureRandom();

    public BleLockStandIn(String name, int battery) {
        this.battery = battery;
        deviceCount++;
        device = adapter.getRemoteDevice(String.format("C8:FD:19:00:00:%02X", deviceCount));
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connectionRequested);
    }

    /** Someone touched the lock: it advertises from now on, and so is in range. */
    public BleLockStandIn wake() {
        if (!awake) {
            awake = true;
            radio.post(this::advertise);
        }
        return this;
    }

    /** One advertisement, heard by every LE scan the phone is running. */
    void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
            ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(shadow.getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        radio.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    /** The phone asked for a connection: an awake lock accepts it, unless the phone gave up first. */
    void connectionRequested(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        shadow.addDiscoverableService(link.service);
        shadow.allowCharacteristicNotification(link.notify);
        radio.postDelayed(() -> {
            if (awake && !shadow.isClosed()) {
                gatt.connect();
            }
        }, LATENCY);
    }

    /** One connection: the phone's GATT callback, the lock's service as offered to it, the token. */
    class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback phone;
        final BluetoothGattService service = new BluetoothGattService(Constant.LBS_UUID_SERVICE_OK,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Constant.LBS_UUID_WRITE_OK,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        final byte[] token = new byte[4];
        boolean notifying = false;
        /** Whether the last 0x03 frame carried the current password, for the 0x04 frame after it. */
        boolean passwordChecked = false;

        Link(BluetoothGatt gatt, BluetoothGattCallback phone) {
            this.gatt = gatt;
            this.phone = phone;
            random.nextBytes(token);
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic() == notify && CLIENT_CONFIG.equals(descriptor.getUuid())) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic == write ? characteristic.getValue().clone() : null;
            phone.onCharacteristicWrite(gatt, characteristic, status);
            byte[] reply = written == null ? null : answer(aes(Cipher.DECRYPT_MODE, written));
            if (reply != null && notifying) {
                byte[] value = aes(Cipher.ENCRYPT_MODE, reply);
                ShadowBluetoothGatt shadow = Shadow.extract(gatt);
                radio.postDelayed(() -> {
                    if (!shadow.isClosed()) {
                        notify.setValue(value);
                        phone.onCharacteristicChanged(gatt, notify, value);
                    }
                }, LATENCY);
            }
        }

        /**
         * The reply to a frame (byte 0 command, 1 sub-command, 2 data length, the data, then the
         * token), or null for none: a token request gets the token; any other frame must carry
         * it. A 0x03 password frame is checked and kept for the 0x04 frame, which is the one
         * answered.
         */
        byte[] answer(byte[] frame) {
            if (frame == null || frame.length != 16 || (frame[2] & 0xFF) > 9) {
                return null;
            }
            int command = frame[0], sub = frame[1], length = frame[2];
            byte[] data = Arrays.copyOfRange(frame, 3, 3 + length);
            if (command == 0x06 && sub == 0x01) {
                return reply(0x06, 0x02, token);
            }
            if (!Arrays.equals(Arrays.copyOfRange(frame, 3 + length, 7 + length), token)) {
                return null;
            }
            if (command == 0x02 && sub == 0x01) {
                return reply(0x02, 0x02, new byte[]{(byte) battery});
            }
            if (command == 0x05 && sub == 0x01) {
                boolean right = Arrays.equals(data, password);
                if (right) {
                    locked = false;
                }
                return reply(0x05, 0x02, new byte[]{(byte) (right ? 0 : 1)});
            }
            if (command == 0x05 && sub == 0x03) {
                passwordChecked = Arrays.equals(data, password);
                return null;
            }
            if (command == 0x05 && sub == 0x04) {
                boolean taken = passwordChecked && length == 6;
                if (taken) {
                    password = data;
                }
                passwordChecked = false;
                return reply(0x05, 0x05, new byte[]{(byte) (taken ? 0 : 1)});
            }
            if (command == 0x05 && sub == 0x0E) {
                return reply(0x05, 0x0F, new byte[]{(byte) (locked ? 1 : 0)});
            }
            return null;
        }
    }

    static byte[] reply(int command, int sub, byte[] data) {
        byte[] frame = new byte[16];
        frame[0] = (byte) command;
        frame[1] = (byte) sub;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        return frame;
    }

    static byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Constant.AESKEY, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
