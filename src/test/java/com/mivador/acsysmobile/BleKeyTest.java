/*
 * Drives the app's BLE key flows through Robolectric against the AccessServer held in `server`,
 * with BleKeyStandIn keys put in range: registering and unregistering, scanning, clock sync,
 * handing an asset-list code to the key, blacklisting, input checks, and the key-data and
 * reply-frame helpers. The static helpers chain screens. lockAccess opens the lock access screen,
 * keyScreen opens one of its menu entries, and chooseScannedKey runs the scan screen and feeds its
 * result back. registeredKey combines them into the registered key most tests start from.
 * transferCode stores the code it hands over in `handed`, so a test can compare it with what the
 * key holds afterwards.
 */
package com.mivador.acsysmobile;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static com.mivador.acsysmobile.AppDriver.*;
import static com.mivador.acsysmobile.blelck.AssetListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivador.acsysmobile.blekey.ActivityBleKeyConnect;
import com.mivador.acsysmobile.blekey.ActivityBleKeyScanNew;
import com.mivador.acsysmobile.blekey.PrepareKeyCmd;
import com.mivador.acsysmobile.blelck.ActivityBleLckAccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckAssetList;
import com.mivador.acsysmobile.blelck.ActivityBleLckMessage;
import com.mivador.acsysmobile.blelck.ActivityBleLckURegister;
import com.mivador.acsysmobile.blelck.ActivityBleLckURegisterKey;
import com.mivador.acsysmobile.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;

import standin.devices.BleKeyStandIn;
import standin.server.AccessServer;
import standin.server.Codec;

/** A BLE key registered, found by scanning, its clock set and a code handed to it. */
public class BleKeyTest extends ServerTest {

    /**
     * Address of the key the tests register; registration checks that the server stored it as
     * BluetoothAddress, and the scan test looks for it on a listed row.
     */
    static final String KEY_ADDRESS = "C4:7F:51:00:12:34";
    /** The code the asset list last handed to the key screen. */
    String handed;

    @Before
    public void phone() {
        // Runs in @Before, so every test, including the one that opens ActivityBleKeyConnect
        // directly, starts with the GATT service bound.
        bindGattService();
    }

    /** The lock access screen of a new user, from the landing's Smart Lock tile. */
    static ActivityBleLckAccess lockAccess(ActivityBLELanding landing) {
        click(landing, R.id.imgSmartLock);
        return next(landing, ActivityBleLckAccess.class);
    }

    /** The key screen the lock access menu's entry opens. */
    static ActivityBleLckURegisterKey keyScreen(ActivityBLELanding landing, int entry) {
        ActivityBleLckAccess access = lockAccess(landing);
        click(access, R.id.imgMenu);
        // The entry must be displayed once the menu is open, so a menu that hides it fails here
        // rather than at the tap.
        assertTrue(access.findViewById(entry).isShown());
        click(access, entry);
        return next(access, ActivityBleLckURegisterKey.class);
    }

    /** Taps the listed key with the address on the scan screen. */
    static void choose(ActivityBleKeyScanNew scan, String address) {
        ViewGroup list = scan.findViewById(R.id.layoutKeyList);
        // Taps every row whose address matches and does not stop at the first one; if no row
        // matches, the scan screen never finishes and the assertion below fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (rowText(list.getChildAt(i), R.id.txtKeyAddress).equals(address)) {
                list.getChildAt(i).performClick();
            }
        }
        assertTrue(scan.isFinishing());
    }

    /** Chooses the key on the scan screen the address field opens; the result comes back. */
    static void chooseScannedKey(ActivityBleLckURegisterKey register, String address) {
        click(register, R.id.etkeyaddress);
        // The for-result intent is peeked before the scan screen is taken, because receiveResult
        // needs it to route RESULT_OK back to the register screen. The result carries null data,
        // so the address the register screen shows afterwards comes from the row choose() tapped.
        Intent scanIntent = shadowOf(register).peekNextStartedActivityForResult().intent;
        choose(next(register, ActivityBleKeyScanNew.class), address);
        shadowOf(register).receiveResult(scanIntent, Activity.RESULT_OK, null);
    }

    static String rowText(View row, int id) {
        // Throws ClassCastException if the view with this id in the row is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Registers the key in range on the admin's phone through the lock access menu. */
    static ActivityBLELanding registeredKey(AccessServer server, BleKeyStandIn key) {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        ActivityBleLckURegisterKey register = keyScreen(landing, R.id.txtRegisterKey);
        // Lower case on purpose: the malformed-input test shows the screen turns it into ABC1234,
        // and the server stores that form.
        type(register, R.id.etkeyserial, "abc1234");
        type(register, R.id.etpincode, "1234");
        chooseScannedKey(register, key.address);
        assertEquals(key.address, text(register, R.id.etkeyaddress));
        click(register, R.id.rm_tv_register);
        // Polls the app int flag, which reads -1 while absent, until the registration stores 1.
        await("registered", () -> register.getAppIntData("com.mivador.KeySerialNumber.Registered", -1) == 1);
        // Gives the looper 200 ms before the screen's texts are searched for the success hint.
        idle(200);
        assertTrue(shownTexts(register).contains(app().getString(R.string.hint_regist_successfully)));
        click(register, R.id.btCloseMsg);
        // Closing the message finishes the register screen, so the landing returned is the screen
        // in front again.
        assertTrue(register.isFinishing());
        return landing;
    }

    /** Taps the lock on the asset list, which hands its code over: the key screen, in front of the list. */
    ActivityBleKeyConnect transferCode(ActivityBleLckAssetList list, String lockId) throws Exception {
        tap(list, lockId);
        // A one-element array lets the lambda below keep the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        await("the key screen", () -> (started[0] = nextIntent(list)) != null);
        // The key screen must be asked for a code transfer, not a clock sync.
        assertTrue(started[0].getBooleanExtra("requestCodeTransfer", false));
        // Read before the key screen runs, because a successful send removes this preference.
        handed = new JSONObject(pref("com.mivador.CGSCODE.JSON")).getString("CGSCode");
        // Pauses the list as the key screen covering it would; the tests later resume it by hand
        // to see how it reacts to the outcome.
        getInstrumentation().callActivityOnPause(list);
        return open(ActivityBleKeyConnect.class, started[0]);
    }

    boolean outcome() {
        // The send result is a boolean in the shared preferences named after the package; it reads
        // false when it was never written.
        return app().getSharedPreferences(app().getPackageName(), 0).getBoolean("com.mivador.CGSCODE.COMM.RESULT", false);
    }

    @Test
    public void registerKeyFromLockMenuThenUnregisterIt() throws Exception {
        BleKeyStandIn key = BleKeyStandIn.inRange("AKBLE-ABC1234", KEY_ADDRESS);
        ActivityBLELanding landing = registeredKey(server, key);
        JSONObject user = AccessServer.find(server.state.getJSONArray("users"), "IMEI", ADMIN_IMEI);
        assertEquals("ABC1234", user.getString("KeySerialNumber"));
        assertEquals(KEY_ADDRESS, user.getString("BluetoothAddress"));
        // The app keeps the serial upper-cased, as the server does.
        assertEquals("ABC1234", pref("com.mivador.KeySerialNumber"));
        // KeySysId is the key's serial masked with Rand1 and Rand2; the app keeps its first 5 bytes.
        assertEquals("[65,66,67,49,50]", pref("com.mivador.KeySysId"));

        ActivityBleLckURegisterKey unregister = keyScreen(landing, R.id.txtUnRegisterKey);
        assertEquals("ABC1234", text(unregister, R.id.etkeyserial));
        // On the unregister screen the serial is filled in from the stored key and cannot be
        // edited.
        assertFalse(unregister.findViewById(R.id.etkeyserial).isEnabled());
        type(unregister, R.id.etpincode, "1234");
        click(unregister, R.id.rm_tv_register);
        ActivityBleLckMessage message = next(unregister, ActivityBleLckMessage.class);
        assertEquals(app().getString(R.string.str_unregistered_key), text(message, R.id.txtMessage));
        // The user object fetched before the unregister no longer has the field, so the server
        // edits that object in place.
        assertFalse(user.has("KeySerialNumber"));
        assertNull(pref("com.mivador.KeySerialNumber"));
        assertNull(pref("com.mivador.BluetoothAddress"));
        // The default of 0 shows the flag was written back as -1 rather than merely removed.
        assertEquals(-1, unregister.getAppIntData("com.mivador.KeySerialNumber.Registered", 0));
    }

    @Test
    public void scanListsTheKeysInRangeAndReturnsTheChosenAddress() {
        BleKeyStandIn.inRange("AKBLE-ABC1234", KEY_ADDRESS);
        // A device not named AKBLE-…; the scan must leave it off the list.
        BleKeyStandIn.inRange("MIVADOR-LOCK", "C4:7F:51:00:99:99");
        BleKeyStandIn other = BleKeyStandIn.inRange("AKBLE-XYZ9876", "C4:7F:51:00:56:78");
        ActivityBleLckURegisterKey register = keyScreen(landing(server, ADMIN_IMEI), R.id.txtRegisterKey);
        click(register, R.id.etkeyaddress);
        Intent scanIntent = shadowOf(register).peekNextStartedActivityForResult().intent;
        ActivityBleKeyScanNew scan = next(register, ActivityBleKeyScanNew.class);
        String shown = shownTexts(scan);
        // Each row shows the key's name, a line break, then its address.
        assertTrue(shown, shown.contains("AKBLE-ABC1234\n" + KEY_ADDRESS) && shown.contains("AKBLE-XYZ9876"));
        assertFalse(shown.contains("MIVADOR"));
        // Choosing the second key shows that the chosen row, not the first one listed, decides the
        // returned address.
        choose(scan, other.address);
        shadowOf(register).receiveResult(scanIntent, Activity.RESULT_OK, null);
        assertEquals(other.address, text(register, R.id.etkeyaddress));
    }

    @Test
    public void syncKeyFromLockMenuSetsTheKeyClock() {
        BleKeyStandIn key = BleKeyStandIn.inRange("AKBLE-ABC1234", KEY_ADDRESS);
        ActivityBLELanding landing = registeredKey(server, key);
        // Before the sync, the key's clock is at least 23 hours behind the phone's.
        assertTrue(Duration.between(key.clock(), LocalDateTime.now()).toHours() >= 23);
        ActivityBleLckAccess access = lockAccess(landing);
        click(access, R.id.imgMenu);
        click(access, R.id.txtSyncKey);
        ActivityBleKeyConnect sync = next(access, ActivityBleKeyConnect.class);
        await("clock set", () -> shownTexts(sync).contains(app().getString(R.string.str_key_clock_synced)));
        // After the sync, the key's clock is within 5 seconds of the phone's, in either direction.
        assertTrue(Duration.between(key.clock(), LocalDateTime.now()).abs().getSeconds() < 5);
        click(sync, R.id.btCloseMsg);
        assertTrue(sync.isFinishing());
    }

    @Test
    public void assetListCodeGoesToTheKeyOrFailsOutOfRange() throws Exception {
        BleKeyStandIn key = BleKeyStandIn.inRange("AKBLE-ABC1234", KEY_ADDRESS);
        ActivityBleLckAssetList list = checkIn(registeredKey(server, key), "S1001", "1234");
        messageOpened(list);
        ActivityBleKeyConnect transfer = transferCode(list, "EFGH5678");
        await("code sent", () -> shownTexts(transfer).contains(app().getString(R.string.str_key_code_sent)));
        String sent = handed;
        // The key received exactly the code the asset list handed over.
        assertEquals(sent, key.code());
        assertTrue(outcome());
        // A successful send clears the stored code JSON.
        assertNull(pref("com.mivador.CGSCODE.JSON"));
        getInstrumentation().callActivityOnResume(list);
        // After a successful send, the lock's button offers "Close Code" and the code panel stays
        // hidden.
        await("the list again", () -> "Close Code".equals(((TextView) lockButton(list, "EFGH5678")).getText().toString()));
        assertFalse(list.findViewById(R.id.layoutCGSCode).isShown());

        key.inRange = false;
        ActivityBleKeyConnect outOfRange = transferCode(list, "EFGH5678");
        // With the key out of range, 13 seconds of idle time let the connection attempt give up.
        idle(13000);
        assertTrue(shownTexts(outOfRange).contains(app().getString(R.string.str_key_failed)));
        assertFalse(outcome());
        // The failed attempt leaves the key holding the code of the first send.
        assertEquals(sent, key.code());
        getInstrumentation().callActivityOnResume(list);
        assertTrue(list.findViewById(R.id.layoutCGSCode).isShown());
        // On failure the list shows the handed code itself; spaces are stripped because the panel
        // shows the code with spaces in it.
        assertEquals(handed, text(list, R.id.cgscode).replace(" ", ""));
    }

    @Test
    public void blacklistedKeyIsClearedAndRefusedAfterwards() throws Exception {
        BleKeyStandIn key = BleKeyStandIn.inRange("AKBLE-ABC1234", KEY_ADDRESS);
        ActivityBLELanding landing = registeredKey(server, key);
        ActivityBleLckURegisterKey blacklist = keyScreen(landing, R.id.txtBlackListKey);
        assertEquals(app().getString(R.string.blacklist_key), text(blacklist, R.id.l_tv_login));
        type(blacklist, R.id.etpincode, "1234");
        click(blacklist, R.id.rm_tv_register);
        ActivityBleLckMessage message = next(blacklist, ActivityBleLckMessage.class);
        assertEquals(app().getString(R.string.str_blacklist_key), text(message, R.id.txtMessage));
        assertNull(pref("com.mivador.KeySerialNumber"));
        // The server records the blacklisted serial as the only entry of BlockedKeys.
        assertEquals("[\"ABC1234\"]", server.state.getJSONArray("BlockedKeys").toString());

        ActivityBleLckURegisterKey register = keyScreen(landing, R.id.txtRegisterKey);
        // The same serial, typed upper-case this time, is now refused by the server.
        type(register, R.id.etkeyserial, "ABC1234");
        type(register, R.id.etpincode, "1234");
        chooseScannedKey(register, key.address);
        click(register, R.id.rm_tv_register);
        await("refused", () -> shownTexts(register).contains(app().getString(R.string.error_blacklisted_key)));
        assertEquals(-1, register.getAppIntData("com.mivador.KeySerialNumber.Registered", -1));
        // The refusal keeps the register screen open with its error on screen.
        assertFalse(register.isFinishing());
    }

    @Test
    public void registerScreenRefusesMalformedSerialOrPinAndAMissingAddress() {
        ActivityBleLckURegisterKey register = keyScreen(landing(server, ADMIN_IMEI), R.id.txtRegisterKey);
        // This serial is refused, while abc1234 below is accepted.
        type(register, R.id.etkeyserial, "AB12345");
        type(register, R.id.etpincode, "1234");
        click(register, R.id.rm_tv_register);
        assertEquals(app().getString(R.string.error_invalid_keyserial), error(register, R.id.etkeyserial));
        type(register, R.id.etkeyserial, "abc1234");
        type(register, R.id.etpincode, "12a4");
        click(register, R.id.rm_tv_register);
        // Fixing the serial passes its check, and the field now shows it upper-cased; only the PIN
        // with a letter is flagged.
        assertEquals("ABC1234", text(register, R.id.etkeyserial));
        assertEquals(app().getString(R.string.error_invalid_pincode), error(register, R.id.etpincode));
        // A BK key cannot be registered before a scan found its address.
        type(register, R.id.etpincode, "1234");
        click(register, R.id.rm_tv_register);
        assertTrue(shownTexts(register).contains(app().getString(R.string.toast_akble)));
        // No RegisterUserKey request reached the server for any of the three refusals.
        assertNull(server.lastRequest("RegisterUserKey"));
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // Null when the field has no error set.
        return error == null ? null : error.toString();
    }

    @Test
    public void keyDataDecodesWithBothRandomNumbers() throws Exception {
        byte[] data = {0x41, (byte) 0xF0, 0x31, 0x32, 0x33, 0x34, 0x35};
        // Masks the seven bytes with the two random numbers, as the server does when it sends key
        // data.
        JSONArray masked = Codec.mask(2086416814, 12345, data);
        // loadKeySysIdFromJson keeps the first five unmasked bytes, while
        // loadKeySysPasswordFromJson below keeps all seven.
        assertEquals("[65,-16,49,50,51]", ActivityBleLckURegister.convertKeySysToJson(
                ActivityBleLckURegister.loadKeySysIdFromJson(2086416814, 12345, masked)));
        assertEquals("[65,-16,49,50,51,52,53]", ActivityBleLckURegister.convertKeySysToJson(
                ActivityBleLckURegister.loadKeySysPasswordFromJson(2086416814, 12345, masked)));
        // Unmasking with a different second number does not give the data back, so both numbers
        // are needed.
        assertFalse(Arrays.equals(data, CommonUtils.decryptData(2086416814, 54321, masked)));
    }

    @Test
    public void keyOutcomeIsTrueOnlyWhenTheKeyTookTheFrame() {
        // This four-byte reply is accepted for CMD_CODE; each case below changes its last, first
        // or second byte, or passes null, and each is refused.
        assertTrue(PrepareKeyCmd.isAccepted(new byte[]{0x08, 0x02, 1, 0}, PrepareKeyCmd.CMD_CODE));
        assertFalse(PrepareKeyCmd.isAccepted(new byte[]{0x08, 0x02, 1, 1}, PrepareKeyCmd.CMD_CODE));
        assertFalse(PrepareKeyCmd.isAccepted(new byte[]{0x07, 0x02, 1, 0}, PrepareKeyCmd.CMD_CODE));
        assertFalse(PrepareKeyCmd.isAccepted(new byte[]{0x08, 0x01, 1, 0}, PrepareKeyCmd.CMD_CODE));
        assertFalse(PrepareKeyCmd.isAccepted(null, PrepareKeyCmd.CMD_CODE));
        // getCodeCommand builds no command from this 14-digit code.
        assertNull(PrepareKeyCmd.getCodeCommand("12345678901234"));
        // Without a stored key nothing is sent: the outcome is false and the message says why.
        ActivityBleKeyConnect sync = open(ActivityBleKeyConnect.class,
                new Intent(app(), ActivityBleKeyConnect.class).putExtra("requestRTCTimeSync", true));
        assertTrue(shownTexts(sync).contains(app().getString(R.string.hint_register_akble)));
        assertFalse(outcome());
    }
}
