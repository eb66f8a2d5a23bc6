/*
 * Follows a lock request that the server holds for an admin's authorisation. askForJKLM2468 taps
 * the lock and checks that the progress dialog stays up while the server stores a Pending
 * reference. push then delivers the server's verdict as a Firebase message straight into
 * MyFirebaseMessagingService. An authorised verdict leads to a repeat request carrying the
 * reference and the Bluetooth hint; a denial shows its message; a missing answer, or a wait that
 * runs out, shows the no-response message.
 */
package com.mivador.acsysmobile.blelck;

import static com.mivador.acsysmobile.AppDriver.*;
import static com.mivador.acsysmobile.blelck.AssetListTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.mivador.acsysmobile.ActivityBLELanding;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.ServerTest;
import com.mivador.acsysmobile.service.MyFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import standin.server.Codec;

/** A lock that needs an admin's authorisation; the asset list waits for the answer. */
public class AuthorisedAccessTest extends ServerTest {

    /** The field user, from the landing's Smart Lock tile, checked in to S1001: its asset list. */
    ActivityBleLckAssetList checkIn() {
        ActivityBLELanding landing = landing(server, FIELD_IMEI);
        click(landing, R.id.imgSmartLock);
        ActivityBleLckAccess access = next(landing, ActivityBleLckAccess.class);
        // Waits for the server to log GetLastSiteAccess rather than for a dialog to close.
        await("last site access", () -> server.lastRequest("GetLastSiteAccess") != null);
        type(access, R.id.rm_et_siteid, "S1001");
        type(access, R.id.rm_et_pincode, "1234");
        click(access, R.id.btn01);
        ActivityBleLckAssetList list = next(access, ActivityBleLckAssetList.class);
        messageOpened(list);
        return list;
    }

    /** Taps Cabinet B's lock; the server asks for authorisation: the pending reference. */
    JSONObject askForJKLM2468(ActivityBleLckAssetList list) throws Exception {
        tap(list, "JKLM2468");
        // Only a ProgressDialog that is showing with exactly this message ends the await.
        await("the wait", () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown instanceof ProgressDialog && shown.isShowing()
                    && "Waiting for authorisation".equals(String.valueOf(shadowOf((ProgressDialog) shown).getMessage()));
        });
        // Six seconds on, it is still open, so the wait ends only on an answer or its own timeout.
        idle(6000);
        assertTrue("still waiting", ShadowDialog.getLatestDialog().isShowing());
        JSONArray references = server.state.getJSONArray("references");
        // The newest reference is the one this tap created, and the app keeps the same id under
        // key@referenceid to match the push against.
        JSONObject reference = references.getJSONObject(references.length() - 1);
        assertEquals("Pending", reference.getString("Status"));
        assertEquals(reference.getString("ReferenceId"), pref("key@referenceid"));
        return reference;
    }

    /** FCM's part: the server's answer pushed to the requester, NotificationId its ReferenceId. */
    static void push(int code, JSONObject reference, String message) throws Exception {
        Map<String, String> data = new HashMap<>();
        // The app matches the push to its wait through NotificationId, so this must be the pending
        // ReferenceId.
        data.put("NotificationId", reference.getString("ReferenceId"));
        data.put("NotificationCode", String.valueOf(code));
        // Description is an encrypted JSON array holding one Key/Value pair whose Value is
        // encrypted again, so the text is wrapped twice.
        data.put("Description", Codec.encrypt(new JSONArray().put(new JSONObject().put("Key", "message")
                .put("Value", Codec.encrypt(message))).toString()));
        // A newly created service receives the message directly, without Firebase delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("server", "m", data, null));
    }

    @Test
    public void authorisedRequestIsAskedAgainWithItsReferenceAndGetsTheCode() throws Exception {
        ActivityBleLckAssetList list = checkIn();
        JSONObject reference = askForJKLM2468(list);
        // Authorised on the server first, under its lock, so the app's repeat request with the
        // reference is answered with the code.
        synchronized (server) {
            reference.put("Status", "Authorised"); // the admin's answer (AuthoriseTest)
        }
        push(209, reference, "authorised");
        await("the Bluetooth hint", () -> list.findViewById(R.id.layoutUserHint).isShown());
        assertEquals(reference.getString("ReferenceId"), server.lastRequest("GetLockAccessRequest").getString("ReferenceId"));
        // Cabinet B's authorised code is stored decoded as the lock password.
        assertEquals("412345678", pref("key@password"));
        assertEquals("Turn on Bluetooth and touch the lock to wake it up, then tap OK.", text(list, R.id.txtMessage));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deniedRequestGetsTheDeniedMessage() throws Exception {
        ActivityBleLckAssetList list = checkIn();
        push(206, askForJKLM2468(list), "denied");
        assertEquals("Your access request was denied.", messageOpened(list));
        // The wait is over: no no-response message follows, and a new wait reads its own answer.
        idle(300000);
        assertNull(nextIntent(list));
        JSONObject reference = askForJKLM2468(list);
        synchronized (server) {
            reference.put("Status", "Authorised");
        }
        push(209, reference, "authorised");
        await("the Bluetooth hint", () -> list.findViewById(R.id.layoutUserHint).isShown());
    }

    @Test
    public void unansweredRequestsGetTheNoResponseMessage() throws Exception {
        ActivityBleLckAssetList list = checkIn();
        // A 207 push brings the same message as a wait that timed out.
        push(207, askForJKLM2468(list), "not authorised");
        assertEquals("Your request was not authorised in time. Please try again.", messageOpened(list));
        // Asked again, and no answer comes within the wait.
        askForJKLM2468(list);
        // No push this time; within 300 s of virtual time the wait times out by itself.
        idle(300000);
        assertEquals("Your request was not authorised in time. Please try again.", messageOpened(list));
    }
}
