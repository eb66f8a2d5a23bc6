/*
 * Stand-in for a BLE key, a device that can't be had here, on Robolectric's Bluetooth shadows: in
 * range it advertises its name to the phone's LE scans and takes GATT connections at its address,
 * offers the key's service (Constant's UUIDs) and answers each frame the app writes from its own
 * state: its running clock and the last code it was handed. Frames are 16 bytes, AES with the
 * shared key: command, 0x01, length, data; the key answers command, 0x02, 1, status (0 taken).
 */
package standin.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.mivador.acsysmobile.blelck.Constant;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BleKeyStandIn {

    static final int CMD_CLOCK = 0x07, CMD_CODE = 0x08;

    public final String name;
    public final String address;
    /** How far the key's clock is from the host's; a new key's clock has drifted a day behind. */
    Duration clockDrift = Duration.ofDays(-1);
    String code = null;
    /** Out of range (false), the key takes no connection: the phone waits in vain. */
    public boolean inRange = true;

    BleKeyStandIn(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** A key switched on within reach of the phone: scans find it and it takes connections. */
    public static BleKeyStandIn inRange(String name, String address) {
        BleKeyStandIn key = new BleKeyStandIn(name, address);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(key::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, System.nanoTime()));
        return key;
    }

    /** The key's clock now. */
    public LocalDateTime clock() {
        return LocalDateTime.now().plus(clockDrift);
    }

    /** The last code the key was handed, or null. */
    public String code() {
        return code;
    }

    /** A phone connected: the key offers its service and answers the phone's writes. */
    void connected(BluetoothGatt gatt) {
        if (!inRange) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback phone = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(Constant.LBS_UUID_SERVICE_OK,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(Constant.LBS_UUID_WRITE_OK,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setGattCallback(new BluetoothGattCallback() {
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
                phone.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                byte[] frame = written.getValue();
                phone.onCharacteristicWrite(gatt, written, status);
                written.setValue(answer(frame));
                phone.onCharacteristicChanged(gatt, written);
            }
        });
        gatt.connect();
    }

    /** The key's encrypted answer to an encrypted frame. */
    byte[] answer(byte[] encrypted) {
        byte[] frame = aes(Cipher.DECRYPT_MODE, encrypted);
        int status = 1;
        if (frame[1] == 0x01 && frame[0] == CMD_CLOCK && frame[2] == 6) {
            LocalDateTime time = LocalDateTime.of(2000 + frame[3], frame[4], frame[5], frame[6], frame[7], frame[8]);
            clockDrift = Duration.between(LocalDateTime.now(), time);
            status = 0;
        } else if (frame[1] == 0x01 && frame[0] == CMD_CODE && frame[2] > 0 && frame[2] <= 13) {
            code = new String(frame, 3, frame[2], StandardCharsets.US_ASCII);
            status = 0;
        }
        byte[] reply = new byte[16];
        reply[0] = frame[0];
        reply[1] = 0x02;
        reply[2] = 1;
        reply[3] = (byte) status;
        return aes(Cipher.ENCRYPT_MODE, reply);
    }

    static byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Constant.AESKEY, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
