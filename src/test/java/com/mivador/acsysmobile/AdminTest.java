/*
 * Drives the app as the admin phone from a fresh install to the landing screen, then through the
 * user list and the lock swap screens. It checks both what the screens show and what the test
 * server recorded in server.state and server.requests. userRow, status and mark find rows by their
 * visible text, and swapLock fills the first swap screen. The tests wait with await because the
 * lists load from server requests.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivador.acsysmobile.blelck.ActivityBleLckSwapLock;
import com.mivador.acsysmobile.blelck.ActivityBleLckSwapLock2;
import com.mivador.acsysmobile.blelck.ActivityBleLckUserList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** An admin swaps locks and enables or disables users. */
public class AdminTest extends ServerTest {

    /** The row of the user list that names the user. */
    static View userRow(ActivityBleLckUserList list, String name) {
        // Returns null until a row with that exact text exists, which await uses as the sign that
        // the list has loaded; status relies on the row already being there.
        ViewGroup rows = list.findViewById(R.id.viewUserList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.txtUserId)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    static String status(ActivityBleLckUserList list, String name) {
        return ((TextView) userRow(list, name).findViewById(R.id.txtUserStatusDesc)).getText().toString();
    }

    @Test
    public void adminTogglesUsers() throws Exception {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        click(landing, R.id.txtEnableUser);
        ActivityBleLckUserList list = next(landing, ActivityBleLckUserList.class);
        await("the user list", () -> userRow(list, "Dan Disabled") != null);
        assertEquals("Not active", status(list, "Dan Disabled"));
        assertEquals("Active", status(list, "Frank Field"));

        // Dan's row starts Not active, so its action button enables him: the success message opens
        // first, then the row changes once the list reloads.
        userRow(list, "Dan Disabled").findViewById(R.id.btAction).performClick();
        assertEquals(list.getString(R.string.str_userenable_success),
                messageOpened(list));
        await("Dan enabled", () -> "Active".equals(status(list, "Dan Disabled")));

        userRow(list, "Frank Field").findViewById(R.id.btAction).performClick();
        assertEquals(list.getString(R.string.str_userdisable_success),
                messageOpened(list));
        await("Frank disabled", () -> "Not active".equals(status(list, "Frank Field")));
        // On the server, the second users entry has UserStatus 0 after the disable, matching the
        // Not active row.
        assertEquals(0, server.state.getJSONArray("users").getJSONObject(1).getInt("UserStatus"));
    }

    /** The swap lock screen of the admin, from the landing, with the sites and the PIN typed. */
    ActivityBleLckSwapLock swapLock(String siteId, String siteId2) {
        // The PIN is always 1234; an empty siteId2 lets the screen fill in the first site.
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        click(landing, R.id.txtSwapLock);
        ActivityBleLckSwapLock sites = next(landing, ActivityBleLckSwapLock.class);
        type(sites, R.id.etsiteid, siteId);
        type(sites, R.id.etsiteid2, siteId2);
        type(sites, R.id.etpincode, "1234");
        return sites;
    }

    /** The tick mark of the lock's row in the swap list. */
    static View mark(ActivityBleLckSwapLock2 swap, String lockId) {
        ViewGroup assets = swap.findViewById(R.id.viewAssetList);
        for (int i = 0; i < assets.getChildCount(); i++) {
            // Walks two levels, asset rows and then the lock rows inside each; rows without a
            // txtLockId view are skipped, and null means the lock is not listed.
            ViewGroup locks = assets.getChildAt(i).findViewById(R.id.viewLockList);
            for (int j = 0; j < locks.getChildCount(); j++) {
                TextView lock = locks.getChildAt(j).findViewById(R.id.txtLockId);
                if (lock != null && lockId.equals(lock.getText().toString())) {
                    return locks.getChildAt(j).findViewById(R.id.btMark);
                }
            }
        }
        return null;
    }

    @Test
    public void adminMovesALockToAnotherAssetOfTheSite() throws Exception {
        ActivityBleLckSwapLock sites = swapLock("S1001", "");
        click(sites, R.id.btSwapLock);
        ActivityBleLckSwapLock2 swap = next(sites, ActivityBleLckSwapLock2.class);
        // the blank second site takes the first, whose list is asked for once
        assertEquals("S1001", text(sites, R.id.etsiteid2));
        // Exactly one GetSiteAccess request across the whole run shows that the second site was
        // not fetched separately.
        assertEquals(1, server.requests.stream().filter(r -> "GetSiteAccess".equals(r.optString("Service"))).count());
        assertEquals("North Tower ( S1001 )", text(swap, R.id.txtSiteName));
        // shownTexts lists visible texts in view-tree order, so this pins each asset name followed
        // by its own locks.
        assertTrue(shownTexts(swap).contains("Gate A\nABCD1234\nEFGH5678\nCabinet B\nJKLM2468\nNPQR1357\n"));

        mark(swap, "ABCD1234").performClick();
        // Picks the target asset in the chooser dialog that the tick mark opens.
        RegisterTest.choose("Cabinet B");
        assertEquals("[ S1001 > Gate A > ABCD1234 ]  => [ S1001 > Cabinet B ]", text(swap, R.id.txtSwapText));
        assertEquals("Lock swapped successfully", messageOpened(swap));
        // After the reload ABCD1234 is listed last under Cabinet B, and Gate A keeps only
        // EFGH5678.
        await("the reloaded list", () -> shownTexts(swap).contains("Gate A\nEFGH5678\nCabinet B\nJKLM2468\nNPQR1357\nABCD1234\n"));
    }

    @Test
    public void aSecondLockMovesToTheAssetTheFirstWentTo() {
        ActivityBleLckSwapLock sites = swapLock("S1001", "");
        click(sites, R.id.btSwapLock);
        ActivityBleLckSwapLock2 swap = next(sites, ActivityBleLckSwapLock2.class);
        mark(swap, "ABCD1234").performClick();
        RegisterTest.choose("Cabinet B");
        assertEquals("Lock swapped successfully", messageOpened(swap));
        await("the reloaded list", () -> shownTexts(swap).contains("Cabinet B\nJKLM2468\nNPQR1357\nABCD1234\n"));
        mark(swap, "EFGH5678").performClick();
        RegisterTest.choose("Cabinet B");
        assertEquals("Lock swapped successfully", messageOpened(swap));
        // The second moved lock comes after the first, so the list order follows the order of the
        // moves.
        await("the reloaded list", () -> shownTexts(swap).contains("Cabinet B\nJKLM2468\nNPQR1357\nABCD1234\nEFGH5678\n"));
    }

    @Test
    public void theSecondSiteOpenRefusesAndOnceClosedTakesTheLock() throws Exception {
        // Alice is on S2002 (so its PIN is not asked) and has its lock open.
        server.site("S2002").getJSONArray("CheckIns").put(new JSONObject().put("UserId", 101));
        JSONObject open = server.site("S2002").getJSONArray("assets").getJSONObject(0).getJSONArray("locks")
                .getJSONObject(0).put("Operation", 0).put("UserId", 101);
        ActivityBleLckSwapLock sites = swapLock("S1001", "S2002");
        click(sites, R.id.btSwapLock);
        // While S2002 has a lock with Operation 0 held by user 101, the swap is refused before any
        // swap screen opens.
        assertEquals("Site S2002 is open. Please close the site before swapping locks.",
                messageOpened(sites));

        open.put("Operation", 1).put("UserId", 0);
        // Same screen and typed sites; only the server's lock record changed, to Operation 1 with
        // no user.
        click(sites, R.id.btSwapLock);
        ActivityBleLckSwapLock2 swap = next(sites, ActivityBleLckSwapLock2.class);
        mark(swap, "EFGH5678").performClick();
        // The target asset list comes from the second site, which is named in the dialog title.
        assertEquals("Assets of Site S2002", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTitle)).getText().toString());
        RegisterTest.choose("Door D");
        assertEquals("[ S1001 > Gate A > EFGH5678 ]  => [ S2002 > Door D ]", text(swap, R.id.txtSwapText));
        assertEquals("Lock swapped successfully", messageOpened(swap));
        await("the reloaded list", () -> shownTexts(swap).contains("Gate A\nABCD1234\nCabinet B\n"));
        // Door D is S2002's second asset, and the moved lock is now its first lock on the server.
        assertEquals("EFGH5678", server.site("S2002").getJSONArray("assets").getJSONObject(1).getJSONArray("locks")
                .getJSONObject(0).getString("LockId"));
    }
}
