/*
 * Drives the app's BLE lock flows through Robolectric against the AccessServer in `server`, with
 * BleLockStandIn locks: opening with an asset-list code, registering and deleting through the
 * manage screens, the server answering later than the lock waits, absent or wrong-password locks,
 * reading the lock state, an offline code requested by SMS, the five-tap blank-lock opening, the
 * success screen's timer and its access report. Helpers build a lock with a known password
 * (installed, bytes) and walk landing, site and lock screens (manageLocks, lockButton, enter).
 * hintOk turns Bluetooth on and confirms the hint to reach ActivityBleLckConnect. message and
 * accessResult wait for its result areas.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivador.acsysmobile.blelck.ActivityBleLckAccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckAccessOffline;
import com.mivador.acsysmobile.blelck.ActivityBleLckAssetList;
import com.mivador.acsysmobile.blelck.ActivityBleLckConnect;
import com.mivador.acsysmobile.blelck.ActivityBleLckManageLocks;
import com.mivador.acsysmobile.blelck.ActivityBleLckManageSite;
import com.mivador.acsysmobile.blelck.ActivityBleLckSuccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckURegister;
import com.mivador.acsysmobile.blelck.AssetListTest;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import standin.devices.BleLockStandIn;
import standin.server.AccessServer;
import standin.server.Codec;

/** A BLE lock opened, registered, deleted, read, opened offline and checked blank. */
public class BleLockTest extends ServerTest {

    @Before
    public void phone() {
        // Runs in @Before so every screen that connects finds the GATT service bound; the
        // delete-retry test checks the binding is released afterwards.
        bindGattService();
    }

    /** The user turns Bluetooth on and taps the hint's OK: the lock screen opens. */
    static ActivityBleLckConnect hintOk(Activity screen) {
        // Bluetooth is switched on before the OK tap, as the user would do after the hint; the
        // lock screen then starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen.findViewById(R.id.layoutUserHint).findViewById(R.id.btOk).performClick();
        return next(screen, ActivityBleLckConnect.class);
    }

    static String message(ActivityBleLckConnect connect) {
        // Registration, deletion and state reading report in this message area, while unlocking
        // reports in layAccessResult (accessResult below).
        await("the message", () -> connect.findViewById(R.id.layoutMessage).isShown());
        return text(connect, R.id.txtMessage);
    }

    /** A lock an installer registered with the password: its four bytes, then the account's two (7). */
    static BleLockStandIn installed(String password) {
        // The 87 reappears as "87%" on the success screen in bleLockCodeOpensTheLock.
        BleLockStandIn lock = new BleLockStandIn("OKGSS_LOCK", 87);
        lock.password = bytes(password);
        return lock.wake();
    }

    static byte[] bytes(String password) {
        // Six big-endian bytes: Integer.parseInt gives the first four, then the short 7 adds 0x00
        // 0x07. For example, "123456789" becomes 07 5B CD 15 00 07. A password above 2147483647
        // throws NumberFormatException.
        return ByteBuffer.allocate(6).putInt(Integer.parseInt(password)).putShort((short) 7).array();
    }

    static String accessResult(ActivityBleLckConnect connect) {
        await("the access result", () -> connect.findViewById(R.id.layAccessResult).isShown());
        return text(connect, R.id.txtAccessMessage);
    }

    /** Register Lock or Delete Lock on the landing, as the mode says, then site S1001 and its PIN. */
    ActivityBleLckManageLocks manageLocks(ActivityBLELanding landing, int mode) {
        // Any mode other than ACTIVTY_FOR_REGISTERLCK opens Delete Lock.
        click(landing, mode == ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK ? R.id.txtRegisterLock : R.id.txtDeleteLock);
        ActivityBleLckManageSite site = next(landing, ActivityBleLckManageSite.class);
        type(site, R.id.etsiteid, "S1001");
        type(site, R.id.etpincode, "1234");
        click(site, R.id.btManageLock);
        return next(site, ActivityBleLckManageLocks.class);
    }

    /** The action button of the listed lock. */
    static View lockButton(Activity screen, String lockId) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the id, ignoring case, and the
        // first match is used. If none matches, get(0) throws IndexOutOfBoundsException.
        screen.getWindow().getDecorView().findViewsWithText(found, lockId, View.FIND_VIEWS_WITH_TEXT);
        // The matching text sits two levels below the row that holds the lock's action button.
        return ((View) found.get(0).getParent().getParent()).findViewById(R.id.btAction);
    }

    /** A type-7 lock's code goes to the lock whatever the key type: the admin has a BK key. */
    @Test
    public void bleLockCodeOpensTheLock() throws Exception {
        BleLockStandIn lock = installed("305419896");
        ActivityBleLckAssetList list = AssetListTest.checkIn(landing(server, ADMIN_IMEI), "S1001", "1234");
        // The site message must be dismissed before the asset list can be tapped.
        assertEquals("Site S1001 is closed. Please request an open code.", messageOpened(list));
        AssetListTest.tap(list, "ABCD1234");
        await("the hint", () -> list.findViewById(R.id.layoutUserHint).isShown());
        ActivityBleLckConnect connect = hintOk(list);
        assertEquals("Unlocked successfully", accessResult(connect));
        assertFalse(lock.locked);
        // The server records Operation 0 for the unlocked lock, the same value the delete test
        // uses for an open lock.
        assertEquals(0, AccessServer.find(server.site("S1001").getJSONArray("assets").getJSONObject(0)
                .getJSONArray("locks"), "LockId", "ABCD1234").getInt("Operation"));
        click(connect, R.id.btSuccessOk);
        String shown = shownTexts(next(connect, ActivityBleLckSuccess.class));
        // The success screen lists the lock's 87 as "87%" and its state as "Opened".
        assertTrue(shown, shown.contains("87%\n") && shown.contains("Opened\n"));
    }

    /** The remaining time drops a second a second, also after a resume. */
    @Test
    public void successScreenCountsDownOnceASecondAfterAResume() {
        ActivityController<ActivityBleLckSuccess> success = Robolectric.buildActivity(ActivityBleLckSuccess.class).setup();
        // Pausing and resuming before any time passes checks that the resume does not start a
        // second countdown: one second later the 10:00 timer must read 09:59, where two running
        // countdowns would show 09:58.
        success.pause().resume();
        idle(1000);
        assertEquals("09:59", text(success.get(), R.id.txtTimer));
    }

    /** App types 30 and 31 report a BLE lock's access first: a refused report ends the loading. */
    @Test
    public void refusedAccessStatusEndsTheLoading() {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        // Lock type 7 and the lock id, set as app data, tell the success screen which lock's
        // access it reports.
        landing.setAppIntData("com.mivador.LockType", 7);
        landing.setAppData("com.mivador.LockId", "WXYZ2468");
        ActivityBleLckSuccess success = open(ActivityBleLckSuccess.class, null);
        // The report depends on the static app type, so it is switched to BLELCK for this click
        // and restored from the landing in finally; otherwise later tests would inherit it.
        AActivityBase.currentAppType = K.MIVADOR_MOBILE_BLELCK;
        try {
            success.findViewById(R.id.btn01).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // The refused report must close the loading dialog while leaving the success screen
            // open.
            await("the answer", () -> !loading.isShowing());
            assertFalse(success.isFinishing());
        } finally {
            AActivityBase.loadAppType(landing);
        }
    }

    /** Types the lock id into the add-lock box and taps its OK. */
    static void enter(Activity locks, String lockId) {
        type(locks, R.id.etMessage, lockId);
        locks.findViewById(R.id.layoutDialog).findViewById(R.id.btOk).performClick();
        // Lets the looper handle the check or server request the OK tap starts.
        idle(200);
    }

    @Test
    public void adminRegistersALockToAnAsset() throws Exception {
        // A lock in range under a new name, answering registration.
        BleLockStandIn lock = new BleLockStandIn("MIVADOR-L", 60).wake();
        ActivityBleLckManageLocks locks = manageLocks(landing(server, ADMIN_IMEI), ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK);
        View add = ((ViewGroup) locks.findViewById(R.id.viewAssetList)).getChildAt(0).findViewById(R.id.btAction);
        EditText lockId = locks.findViewById(R.id.etMessage);
        add.performClick();
        // An empty id is refused locally with the input hint.
        enter(locks, "");
        assertEquals(locks.getString(R.string.hint_input_lockid), String.valueOf(lockId.getError()));
        // Seven characters: refused locally as a malformed lock id.
        enter(locks, "ABC1234");
        assertEquals(locks.getString(R.string.error_lockid), String.valueOf(lockId.getError()));
        // A well-formed id that the server answers with the 404 message.
        enter(locks, "ABCD1234");
        assertEquals(locks.getString(R.string.result_404),
                messageOpened(locks));
        // The add box closed after the refusal, so it is opened again for the next id.
        add.performClick();
        enter(locks, "WXYZ2468");
        await("the hint", () -> locks.findViewById(R.id.layoutUserHint).isShown());
        ActivityBleLckConnect connect = hintOk(locks);
        assertEquals("BLE Lock (WXYZ2468), registered successfully", message(connect));
        JSONObject gateA = server.site("S1001").getJSONArray("assets").getJSONObject(0);
        JSONObject registered = AccessServer.find(gateA.getJSONArray("locks"), "LockId", "WXYZ2468");
        // The server marks the new lock with LockStatus 2 and keeps its password, which the lock
        // now holds in bytes() form.
        assertEquals(2, registered.getInt("LockStatus"));
        assertArrayEquals(bytes(registered.getString("Password")), lock.password);
    }

    /** The lock screen registering WXYZ2468, which the server has no pending entry of. */
    ActivityBleLckConnect registering() {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        // handed over as ActivityBleLckManageLocks does
        landing.setAppData("com.mivador.LockId", "WXYZ2468");
        landing.setAppData("key@lockid", "WXYZ2468");
        // The password written into the lock; the server has no pending entry for WXYZ2468, so it
        // refuses the confirmation.
        landing.setAppData("key@password", "123456789");
        ActivityBleLckConnect.startBLEConnectionActivity(landing, 100, 100);
        return next(landing, ActivityBleLckConnect.class);
    }

    @Test
    public void lockTakesBackAPasswordTheServerDidNotConfirm() {
        BleLockStandIn lock = new BleLockStandIn("OKGSS_NEW", 70).wake();
        ActivityBleLckConnect connect = registering();
        assertEquals("BLE Lock (WXYZ2468), failed to register", message(connect));
        // Right after the refusal the lock still holds the new password; the await then shows it
        // is set back to six '0' characters.
        assertArrayEquals(bytes("123456789"), lock.password);
        await("the password reversed", () -> "000000".equals(new String(lock.password)));
    }

    @Test
    public void serverAnswerLaterThanTheLockWaitStillTakesBackThePassword() {
        BleLockStandIn lock = new BleLockStandIn("OKGSS_NEW", 70).wake();
        // `asked` tells the test the handler was reached; `answer` holds the handler until the
        // test releases it.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        server.add("UpdateLockStatus", request -> {
            asked.countDown();
            answer.await();
            return AccessServer.result("Result", 404);
        });
        ActivityBleLckConnect connect = registering();
        await("the server asked", () -> asked.getCount() == 0);
        // Thirteen seconds pass before the server answers, and the late 404 must still lead to the
        // password being taken back.
        idle(13000);
        answer.countDown();
        assertEquals("BLE Lock (WXYZ2468), failed to register", message(connect));
        await("the password reversed", () -> "000000".equals(new String(lock.password)));
    }

    @Test
    public void absentLockOrWrongPasswordLeavesTheFailureScreen() {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        landing.setAppData("key@password", "305419896");
        // No lock is in range for this first attempt; 20.5 seconds of idle time end it with the
        // failure text.
        ActivityBleLckConnect.startBLEConnectionActivity(landing, 300, 100);
        ActivityBleLckConnect connect = next(landing, ActivityBleLckConnect.class);
        idle(20500);
        assertEquals("Failed to connect BLE Lock !", accessResult(connect));
        // The lock in range now holds 412345678, while the app sends 305419896, so the connection
        // fails and the lock stays locked.
        BleLockStandIn lock = installed("412345678");
        ActivityBleLckConnect.startBLEConnectionActivity(landing, 300, 100);
        assertEquals("Failed to connect BLE Lock !", accessResult(next(landing, ActivityBleLckConnect.class)));
        assertTrue(lock.locked);
    }

    @Test
    public void adminDeletesAClosedLock() throws Exception {
        BleLockStandIn lock = installed("305419896");
        // Operation 0 marks this lock of the second asset as open.
        AccessServer.find(server.site("S1001").getJSONArray("assets").getJSONObject(1).getJSONArray("locks"),
                "LockId", "JKLM2468").put("Operation", 0);
        ActivityBleLckManageLocks locks = manageLocks(landing(server, ADMIN_IMEI), ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK);
        // An open lock's delete button is disabled; performClick still runs its listener, which
        // answers "Lock is Open".
        assertFalse(lockButton(locks, "JKLM2468").isEnabled());
        lockButton(locks, "JKLM2468").performClick();
        assertEquals("Lock is Open", messageOpened(locks));
        lockButton(locks, "ABCD1234").performClick();
        await("the hint", () -> locks.findViewById(R.id.layoutUserHint).isShown());
        ActivityBleLckConnect connect = hintOk(locks);
        assertEquals("BLE Lock (ABCD1234), deleted successfully", message(connect));
        // Deleting sets the lock's password back to six '0' characters and removes the lock from
        // the server's asset.
        assertEquals("000000", new String(lock.password));
        assertEquals(null, AccessServer.find(server.site("S1001").getJSONArray("assets").getJSONObject(0)
                .getJSONArray("locks"), "LockId", "ABCD1234"));
    }

    @Test
    public void deleteRefusedByTheSiteClosesItsProcessingDialog() throws Exception {
        ActivityBleLckManageLocks locks = manageLocks(landing(server, ADMIN_IMEI), ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK);
        // The site's PIN changes after the manage screen was opened with 1234, so the delete
        // request is refused with the wrong-PIN message.
        server.site("S1001").put("Pin", "4321");
        lockButton(locks, "ABCD1234").performClick();
        assertEquals(locks.getString(R.string.error_wrong_pincode), messageOpened(locks));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A delete answer that cannot be read is asked again; the lock keeps its default password. */
    @Test
    public void deleteAskedAgainLeavesTheLockOnItsDefaultPassword() throws Exception {
        BleLockStandIn lock = installed("305419896");
        // A one-element array lets the handler count calls: the first DeleteLock throws, the
        // second answers Result 1.
        int[] asked = {0};
        server.add("DeleteLock", request -> {
            if (asked[0]++ == 0) {
                throw new IllegalStateException("no answer");
            }
            return AccessServer.result("Result", 1);
        });
        ActivityBleLckManageLocks locks = manageLocks(landing(server, ADMIN_IMEI), ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK);
        lockButton(locks, "ABCD1234").performClick();
        await("the hint", () -> locks.findViewById(R.id.layoutUserHint).isShown());
        ActivityBleLckConnect connect = hintOk(locks);
        assertEquals("BLE Lock (ABCD1234), deleted successfully", message(connect));
        // Two seconds let the screen and the GATT service finish releasing their connections.
        idle(2000);
        assertEquals("000000", new String(lock.password));
        // the GATT service is let go of, by the screen and by the service itself
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void registrationScreenReadsTheLockState() {
        // Not woken yet; the test wakes it only after the first scan has ended.
        BleLockStandIn lock = new BleLockStandIn("OKGSS_0001", 90);
        ActivityBleLckURegister register = registrationScreen(server, ADMIN_IMEI);
        click(register, R.id.btLockStatus);
        ActivityBleLckConnect connect = hintOk(register);
        // the lock is touched awake only after the first scan ended: the legacy scan finds it
        idle(10500);
        lock.wake();
        assertEquals("Lock State : LOCKED", message(connect));
    }

    @Test
    public void offlineCodeRequestedByMessageOpensTheLock() {
        BleLockStandIn lock = installed("305419896");
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        click(landing, R.id.imgSmartLock);
        ActivityBleLckAccess access = next(landing, ActivityBleLckAccess.class);
        click(access, R.id.txtOffline);
        ActivityBleLckAccessOffline offline = next(access, ActivityBleLckAccessOffline.class);
        type(offline, R.id.etSiteId, "S1001");
        type(offline, R.id.etLockId, "ABCD1234");
        type(offline, R.id.etPincode, "1234");
        // Requesting an OTP lists the ways to send the request; the first row opens an SMS send
        // intent.
        click(offline, R.id.btGetOTP);
        ((ViewGroup) offline.findViewById(R.id.layoutListView)).getChildAt(0).performClick();
        Intent share = nextIntent(offline);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("+15550100", share.getStringExtra("address"));
        // The SMS text is "O", then the site, lock and PIN, followed by 10M and APP.
        assertEquals("O,S1001,ABCD1234,1234,10M,APP", share.getStringExtra(Intent.EXTRA_TEXT));
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Mivador")) {
            // No log line under the "Mivador" tag may contain the lock id together with its PIN.
            assertFalse("the PIN is logged", log.msg.contains("ABCD1234,1234"));
        }
        // A code that does not match the lock is refused before any connection.
        type(offline, R.id.etOTP, "1234567890");
        click(offline, R.id.btUnlock);
        assertEquals(offline.getString(R.string.error_invalidcgs),
                messageOpened(offline));
        // The code Codec builds from the lock's password and type 7 opens the lock.
        type(offline, R.id.etOTP, Codec.cgsCode("305419896", 7));
        click(offline, R.id.btUnlock);
        assertEquals("Unlocked successfully", accessResult(hintOk(offline)));
        assertFalse(lock.locked);
    }

    @Test
    public void fiveTapsOnTheLockImageOpenABlankLock() {
        // A lock named JG-GS 01, in range before the taps.
        BleLockStandIn lock = new BleLockStandIn("JG-GS 01", 30).wake();
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        click(landing, R.id.imgSmartLock);
        ActivityBleLckAccess access = next(landing, ActivityBleLckAccess.class);
        // Five taps on the lock status image start the blank-lock opening, then the usual
        // Bluetooth hint appears.
        for (int tap = 0; tap < 5; tap++) {
            click(access, R.id.imgSmartLockStatus);
        }
        assertEquals("Unlocked successfully", accessResult(hintOk(access)));
        assertFalse(lock.locked);
    }
}
