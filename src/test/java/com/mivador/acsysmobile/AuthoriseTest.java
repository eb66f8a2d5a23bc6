/*
 * Tests the admin's answer to a field user's code request and the store of requests kept on the
 * phone. asked seeds a pending reference in server.state, and PushTest.requestPush delivers the
 * push for it. The screen in front, or the next one opened, then starts
 * ActivityBleLckAlertMessage, and the server records its Yes or No answer by changing the
 * reference's Status. The last test calls the AActivityBase store methods directly and checks what
 * they persist in the shared preferences.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static com.mivador.acsysmobile.PushTest.requestPush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivador.acsysmobile.activitybase.ActivityBaseSiteAccessFootprintAccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckAccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckAlertListLayout;
import com.mivador.acsysmobile.blelck.ActivityBleLckAlertMessage;
import com.mivador.acsysmobile.blelck.ActivityBleLckAssetList;
import com.mivador.acsysmobile.blelck.ActivityBleLckMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** An admin authorises or denies a request for a code; the store of requests waiting for it. */
public class AuthoriseTest extends ServerTest {

    /** The field user's pending request for Cabinet B's lock, as GetLockAccessRequest records it. */
    JSONObject asked(String referenceId, int secondsAgo) throws Exception {
        // Created on the first call so each later call appends to the same array.
        if (!server.state.has("references")) {
            server.state.put("references", new JSONArray());
        }
        // The timestamp is local time now minus secondsAgo, in yyyyMMddHHmmss form; the denied and
        // expired test uses 301 seconds to get the expired answer and 0 for a fresh one.
        JSONObject reference = new JSONObject().put("ReferenceId", referenceId)
                .put("ReferenceDateTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(new Date().getTime() - secondsAgo * 1000L)))
                .put("UserId", 102).put("SiteId", "S1001").put("AssetName", "Cabinet B")
                .put("LockId", "JKLM2468").put("LockType", 7).put("Operation", "O").put("Status", "Pending");
        server.state.getJSONArray("references").put(reference);
        return reference;
    }

    /**
     * Reads the same key@msg extra that AppDriver.messageOpened reads from a started intent.
     */
    static String message(ActivityBleLckMessage shown) {
        return shown.getIntent().getStringExtra("key@msg");
    }

    @Test
    public void adminAuthorisesARequestFromTheLockAccessScreen() throws Exception {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        click(landing, R.id.imgSmartLock);
        ActivityBleLckAccess access = next(landing, ActivityBleLckAccess.class);
        JSONObject reference = asked("5001", 0);
        // The push reaches the lock access screen while it is in front, so that screen starts the
        // alert.
        requestPush(204, 5001, "0");
        ActivityBleLckAlertMessage alert = next(access, ActivityBleLckAlertMessage.class);
        // Labels and values sit in two text views, one line each; user 102 is shown by name, and
        // the push value 0 gives Open.
        assertEquals("USER\nSITE\nASSETNAME\nLOCKID\nACCESS", text(alert, R.id.txtMessage));
        assertEquals("Frank Field\nS1001\nCabinet B\nJKLM2468\nOpen", text(alert, R.id.txtMessage1));
        click(alert, R.id.btYes);
        assertEquals("Code authorised.", message(next(alert, ActivityBleLckMessage.class)));
        assertEquals("Authorised", reference.getString("Status"));
        JSONObject sent = server.lastRequest("CodeAuthoriseResponse");
        assertEquals("5001", sent.getString("ReferenceId"));
        // The Yes button sends Status 1 for reference 5001.
        assertEquals(1, sent.getInt("Status"));
    }

    @Test
    public void aRequestPushedWhileTheLockAccessScreenIsLeftOpensItsAlertOnReturn() throws Exception {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        click(landing, R.id.imgSmartLock);
        // Built through a controller rather than next so the screen can be paused, stopped and
        // later resumed.
        ActivityController<ActivityBleLckAccess> access =
                Robolectric.buildActivity(ActivityBleLckAccess.class, nextIntent(landing)).setup();
        access.pause().stop();
        asked("5001", 0);
        requestPush(204, 5001, "0");
        idle(6000);
        // Six seconds while stopped start nothing; the alert only opens after the screen resumes.
        assertNull(nextIntent(access.get()));
        access.restart().start().resume();
        next(access.get(), ActivityBleLckAlertMessage.class);
    }

    @Test
    public void deniedAndExpiredRequestsGetTheirMessages() throws Exception {
        landing(server, ADMIN_IMEI);
        JSONObject old = asked("5001", 301);
        JSONObject fresh = asked("5002", 0);
        requestPush(204, 5001, "0");
        // Opened with no intent, the alert takes the stored request of the first push, 5001, whose
        // age makes the server answer expired.
        ActivityBleLckAlertMessage alert = open(ActivityBleLckAlertMessage.class, null);
        click(alert, R.id.btYes);
        assertEquals("This authorisation request has expired.", message(next(alert, ActivityBleLckMessage.class)));
        assertEquals("Expired", old.getString("Status"));
        requestPush(204, 5002, "1");
        // The asset list, opened fresh, starts the alert for the second push; push value 1 shows
        // as Close.
        alert = next(open(ActivityBleLckAssetList.class, null), ActivityBleLckAlertMessage.class);
        assertEquals("Frank Field\nS1001\nCabinet B\nJKLM2468\nClose", text(alert, R.id.txtMessage1));
        click(alert, R.id.btNo);
        assertEquals("Code denied.", message(next(alert, ActivityBleLckMessage.class)));
        assertEquals("Denied", fresh.getString("Status"));
    }

    @Test
    public void answerPushShowsTheRequestAndAsksForTheCodeAgain() throws Exception {
        ActivityBLELanding landing = landing(server, FIELD_IMEI);
        // what the asset list keeps of a request the server answered with 204
        landing.updateAuthoriseJson(new JSONObject().put("ReferenceId", "5001").put("SiteId", "S1001")
                .put("AssetName", "Cabinet B").put("LockId", "JKLM2468").put("LockType", 7));
        // A 209 push with the message authorised for 5001 makes the alert offer a new request for
        // the kept lock.
        PushTest.push(209, 5001, "message", "authorised");
        ActivityBleLckAlertMessage alert = open(ActivityBleLckAlertMessage.class, null);
        assertEquals("SITE\nASSETNAME\nLOCKID", text(alert, R.id.txtMessage));
        assertEquals("S1001\nCabinet B\nJKLM2468", text(alert, R.id.txtMessage1));
        assertEquals("Request Code", text(alert, R.id.btYes));
        click(alert, R.id.btYes);
        await("the code request", () -> server.lastRequest("GetLockAccessRequest") != null);
        // The new request goes out with an empty ReferenceId rather than 5001's.
        assertEquals("", server.lastRequest("GetLockAccessRequest").getString("ReferenceId"));
    }

    @Test
    public void listShowsOneRowPerStoredRequest() throws Exception {
        landing(server, ADMIN_IMEI);
        // No references are seeded here, yet each of the three pushes still leaves one row.
        requestPush(204, 5001, "0");
        requestPush(204, 5002, "3");
        requestPush(204, 5003, "7");
        ActivityBleLckAlertListLayout list = open(ActivityBleLckAlertListLayout.class, null);
        ViewGroup rows = list.findViewById(R.id.layoutCodeAuthList);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.txtMessage)).getText().toString());
        }
        // Sorted because row order is not asserted; one of the three rows has empty text.
        Collections.sort(texts);
        assertEquals(Arrays.asList("",
                "Frank Field has request to Check-Out the access point JKLM2468 at the asset point S1001",
                "Frank Field has request to Open the access point JKLM2468 at the asset point S1001"), texts);
    }

    @Test
    public void siteAccessScreenAnswersTheRequestItIsPushed() throws Exception {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        JSONObject first = asked("5001", 0);
        JSONObject second = asked("5002", 0);
        requestPush(204, 5001, "0");
        click(landing, R.id.imgSmartKey);
        ActivityController<ActivityBaseSiteAccessFootprintAccess> screen =
                Robolectric.buildActivity(ActivityBaseSiteAccessFootprintAccess.class, nextIntent(landing)).setup();
        // Gives the screen time to show the Code Authorisation dialog for the pushed request.
        idle(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Code Authorisation", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        dialog.findViewById(R.id.btPostive).performClick();
        // Waits until the answer is done and the dialog has closed.
        await("the answer", () -> !dialog.isShowing());
        assertEquals("Authorised", first.getString("Status"));
        View shown = screen.get().findViewById(R.id.layoutMessage);
        assertEquals("The code request has been authorised.", ((TextView) shown.findViewById(R.id.txtMessage)).getText().toString());
        // This screen answers with a CodeAuthentication request carrying Authorise true.
        assertEquals(true, server.lastRequest("CodeAuthentication").getBoolean("Authorise"));

        requestPush(204, 5002, "0");
        // Pausing and resuming makes the screen pick up the second push and show the same dialog
        // object again.
        screen.pause().resume();
        idle(500);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btNegative).performClick();
        await("the answer", () -> !dialog.isShowing());
        assertEquals("Denied", second.getString("Status"));
        assertEquals("The code request has been denied.", ((TextView) shown.findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void authoriseJsonStoreKeepsOneEntryPerReference() throws Exception {
        AActivityBase screen = Robolectric.buildActivity(ActivityBleLckMessage.class).setup().get();
        screen.updateAuthoriseJson(new JSONObject().put("ReferenceId", "5001").put("LockId", "JKLM2468"));
        // A second entry for 5001 does not replace the first, as the JKLM2468 check below shows.
        screen.updateAuthoriseJson(new JSONObject().put("ReferenceId", "5001").put("LockId", "NPQR1357"));
        screen.updateAuthoriseJson(new JSONObject().put("ReferenceId", "5002").put("LockId", "ABCD1234"));
        assertEquals("JKLM2468", screen.getAuthoriseJson("5001").getString("LockId"));
        assertNull(screen.getAuthoriseJson("5003"));
        screen.removeAuthoriseJson("5001");
        // Removing 5003, which was never stored, leaves the store as it is.
        screen.removeAuthoriseJson("5003");
        assertNull(screen.getAuthoriseJson("5001"));
        assertEquals("ABCD1234", screen.getAuthoriseJson("5002").getString("LockId"));
        // The store is a JSON array in shared preferences, left with only 5002's entry.
        assertEquals(1, new JSONArray(pref("key@authorise@jsonarr")).length());
    }
}
