/*
 * Drives the asset list against the server inherited from ServerTest. checkIn walks from the
 * landing's Smart Lock tile through the site access screen, lockButton finds a lock's action
 * button by its id label, and setLock changes a lock on the server behind the app's back so the
 * list goes stale. The tests tap locks and read the message screens, the code panel and the stored
 * password; the last two call the code decoding and the countdown directly.
 */
package com.mivador.acsysmobile.blelck;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivador.acsysmobile.ActivityBLELanding;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.ServerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.server.AccessServer;

/** The asset list of the checked-in site, and the codes its locks give. */
public class AssetListTest extends ServerTest {

    /** The user on the landing, from its Smart Lock tile, checked in to the site: its asset list. */
    public static ActivityBleLckAssetList checkIn(ActivityBLELanding landing, String siteId, String pin) {
        click(landing, R.id.imgSmartLock);
        ActivityBleLckAccess access = next(landing, ActivityBleLckAccess.class);
        // Typing waits until the latest dialog, shown while the last site access loads, has
        // closed.
        await("last site access", () -> !ShadowDialog.getLatestDialog().isShowing());
        type(access, R.id.rm_et_siteid, siteId);
        type(access, R.id.rm_et_pincode, pin);
        click(access, R.id.btn01);
        return next(access, ActivityBleLckAssetList.class);
    }

    /** The action button of the lock's row, or null when the list shows no such lock. */
    public static View lockButton(Activity list, String lockId) {
        return find(list.findViewById(R.id.viewAssetList), lockId);
    }

    static View find(View view, String lockId) {
        // A match is a lock id label whose text equals lockId exactly.
        if (view.getId() == R.id.txtLockId && lockId.equals(((TextView) view).getText().toString())) {
            // Walks up from the label to the first ancestor holding a btAction view, which is the
            // lock's row, so the button returned belongs to that lock and not to a neighbouring
            // row.
            for (View row = view; ; row = (View) row.getParent()) {
                if (row.findViewById(R.id.btAction) != null) {
                    return row.findViewById(R.id.btAction);
                }
            }
        }
        // Depth-first over the children in order; a view that is not a group has none, so the loop
        // does not run and null is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), lockId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The lock's state on the server, as another user's action leaves it. */
    void setLock(String siteId, String lockId, int operation, int userId) throws Exception {
        // Edits are made while holding the server's monitor, the same lock the tests take around
        // their other changes to its state.
        synchronized (server) {
            // Every asset of the site is searched, and each lock with a matching LockId is
            // updated.
            for (int i = 0; i < server.site(siteId).getJSONArray("assets").length(); i++) {
                JSONObject lock = AccessServer.find(server.site(siteId).getJSONArray("assets").getJSONObject(i)
                        .getJSONArray("locks"), "LockId", lockId);
                if (lock != null) {
                    // Going by the messages the tests expect, Operation 0 leaves the lock open and
                    // 1 leaves it closed; UserId records who acted.
                    lock.put("Operation", operation).put("UserId", userId);
                }
            }
        }
    }

    public static void tap(ActivityBleLckAssetList list, String lockId) {
        lockButton(list, lockId).performClick();
    }

    @Test
    public void fieldUserGetsTheCodeOfEachLock() throws Exception {
        ActivityBleLckAssetList list = checkIn(landing(server, FIELD_IMEI), "S1001", "1234");
        assertEquals("Site S1001 is closed. Please request an open code.", messageOpened(list));
        assertTrue(shownTexts(list).contains("North Tower ( S1001 )\nCheck-ins at this site:\n1\n"
                + "Gate A\nABCD1234\nBluetooth Lock\nOpen Code\nEFGH5678\n\nOpen Code\nCabinet B\nJKLM2468\n"));
        assertNull(lockButton(list, "NPQR1357"));

        // A CK user sees the code of a keypad lock, counting down from the time the server gives.
        int asked = server.requests.size();
        tap(list, "EFGH5678");
        await("the code", () -> list.findViewById(R.id.layoutCGSCode).isShown());
        assertEquals("GetSiteAccess", server.requests.get(asked).getString("Service"));
        // Ten digits, shown as two groups of five.
        assertTrue(text(list, R.id.cgscode).matches("[0-9]{5} [0-9]{5}"));
        assertEquals("Opened", text(list, R.id.txtCGSCodeStatus));
        idle(1000);
        assertEquals("04:59", text(list, R.id.txtTimer));
        // Two clicks on the code button return to the list, where this lock now offers Close Code.
        click(list, R.id.btCGSCode);
        click(list, R.id.btCGSCode);
        await("the list again", () -> !list.findViewById(R.id.layoutCGSCode).isShown()
                && "Close Code".equals(((TextView) lockButton(list, "EFGH5678")).getText().toString()));

        // The BLE lock's code is decoded to its password; then the phone's Bluetooth takes over.
        tap(list, "ABCD1234");
        await("the Bluetooth hint", () -> list.findViewById(R.id.layoutUserHint).isShown());
        // The BLE lock's code is stored already decoded under key@password.
        assertEquals("305419896", pref("key@password"));
        assertEquals("Turn on Bluetooth and touch the lock to wake it up, then tap OK.", text(list, R.id.txtMessage));
    }

    @Test
    public void aLockChangedSinceTheListWasDrawnIsRefused() throws Exception {
        ActivityBleLckAssetList list = checkIn(landing(server, FIELD_IMEI), "S1001", "1234");
        messageOpened(list);
        // User 101 opens Cabinet B's lock after the list was drawn, so the tap is refused and the
        // row is greyed out: not clickable, at half alpha.
        setLock("S1001", "JKLM2468", 0, 101);
        tap(list, "JKLM2468");
        assertEquals("This lock has already been opened.", messageOpened(list));
        View greyed = lockButton(list, "JKLM2468");
        assertFalse(greyed.isClickable());
        assertEquals(0.5f, greyed.getAlpha(), 0);

        setLock("S1001", "EFGH5678", 0, 102);
        // 20 s of virtual time lets the list refresh from the server; while EFGH5678 shows as
        // open, Check Out is disabled.
        idle(20000);
        await("the refreshed list", () -> "Close Code".equals(((TextView) lockButton(list, "EFGH5678")).getText().toString()));
        assertFalse(list.findViewById(R.id.btCheckOut).isEnabled());
        // The lock is closed on the server only, so the list still offers Close Code and the tap
        // is refused as already closed.
        setLock("S1001", "EFGH5678", 1, 0);
        tap(list, "EFGH5678");
        assertEquals("This lock has already been closed.", messageOpened(list));

        click(list, R.id.btCheckOut);
        assertEquals("Checked out successfully.", messageOpened(list));
        // Check-out empties the site's check-in list on the server.
        assertEquals(0, server.site("S1001").getJSONArray("CheckIns").length());
    }

    @Test
    public void automaticCheckInAndCheckOut() throws Exception {
        // Alice is on the site and has opened it.
        server.site("S2002").getJSONArray("CheckIns").put(new JSONObject().put("UserId", 101));
        // User 101 is already checked in and holds STUV9753 open, so this check-in is the site's
        // second.
        setLock("S2002", "STUV9753", 0, 101);
        ActivityBleLckAssetList list = checkIn(landing(server, FIELD_IMEI), "S2002", "5678");
        assertEquals("Checked in to site S2002 successfully.", messageOpened(list));
        assertEquals("2", text(list, R.id.txtCheckInCount));

        // She leaves; Frank holds the site. When she is back, his tap on its lock checks him out.
        setLock("S2002", "STUV9753", 1, 0);
        server.site("S2002").getJSONArray("CheckIns").remove(0);
        server.site("S2002").getJSONArray("CheckIns").put(new JSONObject().put("UserId", 101));
        // With the lock closed and another user still listed, tapping it sends a CO lock request
        // that checks this user out.
        tap(list, "STUV9753");
        assertEquals("Checked out successfully. Other users are still checked in at this site.", messageOpened(list));
        assertEquals("CO", server.lastRequest("GetLockAccessRequest").getString("Operation"));
    }

    @Test
    public void aSiteThatNamesNoCheckInLockGivesCodes() throws Exception {
        ActivityBleLckAssetList list = checkIn(landing(server, FIELD_IMEI), "S1001", "1234");
        messageOpened(list);
        // The list's last answer is read back from key@assetList and served again without
        // CheckInLockId on the next GetLastSiteAccess.
        JSONObject answer = new JSONObject(pref("key@assetList"));
        answer.remove("CheckInLockId");
        server.add("GetLastSiteAccess", request -> answer);
        idle(20000);
        // After the refresh the list holds no check-in lock id, yet a keypad lock still gives its
        // code.
        await("the refreshed list", () -> list.checkedInLockId == null);
        tap(list, "EFGH5678");
        await("the code", () -> list.findViewById(R.id.layoutCGSCode).isShown());
    }

    @Test
    public void checkOutOfASiteWithNoRegisteredLock() throws Exception {
        // The site's first lock gets LockStatus 1 before check-in; check-out must still succeed
        // and clear the server's check-ins.
        server.site("S2002").getJSONArray("assets").getJSONObject(0).getJSONArray("locks").getJSONObject(0).put("LockStatus", 1);
        ActivityBleLckAssetList list = checkIn(landing(server, FIELD_IMEI), "S2002", "5678");
        click(list, R.id.btCheckOut);
        assertEquals("Checked out successfully.", messageOpened(list));
        assertEquals(0, server.site("S2002").getJSONArray("CheckIns").length());
    }

    @Test
    public void aBadBleCodeAndAMissingKeyAreRefused() throws Exception {
        // On the admin phone, the keypad tap is refused until a key is registered.
        ActivityBleLckAssetList list = checkIn(landing(server, ADMIN_IMEI), "S1001", "1234");
        messageOpened(list);
        tap(list, "EFGH5678");
        assertEquals("Please register your key before requesting a code.", messageOpened(list));

        // 3054198932 is ABCD1234's code for account 7; its check digit is spoilt.
        server.add("GetLockAccessRequest", request -> AccessServer.result("Result", 1).put("LockPassword", "3054198931"));
        // The server's answer to GetLockAccessRequest is replaced, so this tap receives the spoilt
        // code.
        tap(list, "ABCD1234");
        assertEquals("Invalid code. Please check the code and try again.", messageOpened(list));
    }

    @Test
    public void codeCheckDigitAndDecoding() {
        // passwordDecoding reads the account from preferences, so account 7 is stored first.
        app().getSharedPreferences(app().getPackageName(), 0).edit().putInt("com.mivador.Account", 7).commit();
        // A valid code comes back decoded and sets the static isValidCGS flag that the next
        // assertion reads.
        assertEquals("305419896", CGSEncodeDecode.passwordDecoding(app(), "3054198932"));
        assertTrue(CGSEncodeDecode.isValidCGS);
        // A wrong check digit, one digit short, one digit too many and a letter: each is returned
        // unchanged with the flag cleared.
        for (String bad : new String[] {"3054198931", "305419893", "30541989322", "30541989a2"}) {
            assertEquals(bad, CGSEncodeDecode.passwordDecoding(app(), bad));
            assertFalse(bad, CGSEncodeDecode.isValidCGS);
        }
    }

    @Test
    public void countdownText() {
        ActivityBleLckAssetList list = open(ActivityBleLckAssetList.class, null);
        list.showCGSCode("EFGH5678", "1234567890");
        assertEquals("12345 67890", text(list, R.id.cgscode));
        // Each pair is a start value and the text one tick later: hours stay when given, 61
        // seconds roll over to 01:01, and null starts from 10:00.
        String[][] cases = {{"1:02:06", "1:02:05"}, {"00:00:61", "01:00"}, {"10:00", "09:59"}, {null, "09:59"}};
        for (String[] c : cases) {
            list.initTimer(c[0]);
            idle(1000);
            assertEquals(c[0], c[1], text(list, R.id.txtTimer));
            // The pending tick is removed after each case so the next case's timer runs alone.
            list.mHandler.removeCallbacks(list.postDelayOneSecond);
        }
        // A second code's countdown takes the place of the first's.
        list.initTimer("10:00");
        // Started twice, yet after one second the timer reads 09:59, not 09:58: the second call
        // replaces the first tick rather than adding another.
        list.initTimer("10:00");
        idle(1000);
        assertEquals("09:59", text(list, R.id.txtTimer));
    }
}
