/*
 * Feeds data pushes straight into MyFirebaseMessagingService, then checks what the app stored in
 * shared preferences and what it posted through Robolectric's shadow NotificationManager.
 * description encodes a Description the way the server sends it. push wraps that Description with
 * an id and a code into a RemoteMessage data map, hands it to a freshly built service and lets
 * queued work run. posted reads a notification back by its id. The tests cover configuration
 * pushes, access requests, authorisation outcomes, access notices, site handover, the test code, a
 * push carried as a JSON body, and each operation code.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.mivador.acsysmobile.service.MyFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import standin.server.Codec;

/** The pushes FCM delivers, stored and posted; the rules of their Description and texts. */
public class PushTest extends ServerTest {

    /** A Description as the server sends it: encrypted, Values encrypted but User and Operation. */
    static String description(String... pairs) throws Exception {
        // pairs is read as key, value, key, value, and each pair becomes one {Key, Value} record
        // in the array.
        JSONArray array = new JSONArray();
        for (int i = 0; i < pairs.length; i += 2) {
            boolean plain = pairs[i].equals("User") || pairs[i].equals("Operation");
            array.put(new JSONObject().put("Key", pairs[i]).put("Value", plain ? pairs[i + 1] : Codec.encrypt(pairs[i + 1])));
        }
        return Codec.encrypt(array.toString());
    }

    /** FCM's part: hands the service a data push. */
    static void push(int code, int id, String... pairs) throws Exception {
        // FCM data values are strings, so the id and code are stored as their decimal text; for
        // example, code 204 becomes "204".
        Map<String, String> data = new HashMap<>();
        data.put("NotificationId", String.valueOf(id));
        data.put("NotificationCode", String.valueOf(code));
        data.put("Description", description(pairs));
        // A new service instance is built for every push, so no instance field carries over
        // between pushes. What the tests compare is read back from preferences and the
        // notification shadow.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("server", "m" + id, data, null));
        // Gives work that the service queued a chance to run before the caller asserts.
        idle(10);
    }

    /** The field user's request for Cabinet B's lock, as an admin's phone is told of it. */
    static void requestPush(int code, int referenceId, String operation) throws Exception {
        // Only the code, the reference id and the operation vary between calls. The site, asset,
        // lock and DateTime stay fixed, and the DateTime reappears in the 211 notice's title
        // "Access Notification 20240501103000".
        push(code, referenceId, "User", "Frank Field", "SiteId", "S1001", "AssetName", "Cabinet B",
                "LockId", "JKLM2468", "Operation", operation, "DateTime", "20240501103000");
    }

    static ShadowNotificationManager notifications() {
        // The shadow records each posted notification under its id, and the test reads
        // notifications back from it by that id.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The title and text of the posted notification. */
    static String posted(int id) {
        Notification notification = notifications().getNotification(id);
        // Title and text are joined with "|" so a single string comparison checks both of them.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "|" + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void pushesAreStoredAndPosted() throws Exception {
        // The admin phone reaches the landing screen before any push arrives.
        landing(server, ADMIN_IMEI);
        push(203, 1, "smsgateway", "+15550199", "serverid", server.address(), "relayid", "Relay.Example.invalid");
        assertEquals("+15550199", pref("com.mivador.Gateway"));
        assertEquals(server.address(), pref("com.mivador.ServerId"));
        assertEquals("http://relay.example.invalid/", pref("com.mivador.Cloud"));
        assertEquals(0, notifications().size());

        // Code 204 stores one codeAuthorisation row holding the quoted user name. It posts the
        // request with operation "0" shown as "Open", the lock, the asset uppercased and the site.
        requestPush(204, 5001, "0");
        Map<String, ?> rows = app().getSharedPreferences("com.mivador.dbTable.codeAuthorisation", 0).getAll();
        assertEquals(1, rows.size());
        assertTrue(rows.values().iterator().next().toString().contains("\"Frank Field\""));
        // The notification is found under id 204, its code, not under NotificationId 5001.
        assertEquals("Frank Field need access to Open| JKLM2468 at CABINET B of site S1001", posted(204));

        // Code 209 stores the code, the reference id and the message in preferences and posts
        // nothing. Codes 206 and 207 post fixed texts under their codes, whatever message they
        // carry.
        push(209, 5001, "message", "authorised");
        assertEquals(209, app().getSharedPreferences(app().getPackageName(), 0).getInt("key@pnotification@code", 0));
        assertEquals("5001", pref("key@referenceid"));
        assertEquals("authorised", pref("key@push@notify@msg"));
        assertNull(posted(209));
        push(206, 5002, "message", "denied");
        assertEquals("ACSys Mobile|Access authorisation declined", posted(206));
        push(207, 5003, "message", "expired");
        assertEquals("ACSys Mobile|Access authorisation not authorised", posted(207));

        // The id of the 211 access notice is not checked, so every posted notification is searched
        // for its text and for a title built from DateTime.
        requestPush(211, 5004, "0");
        assertTrue(notifications().getAllNotifications().stream().anyMatch(n ->
                "Frank Field has opened CABINET B (S1001)".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                        && "Access Notification 20240501103000".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));

        // Code 202 for the same site posts its own text, removes the 201 notification and sets
        // key@dismiss@alert to true.
        push(201, 7, "message", "S1001");
        assertEquals("ACSys Mobile|Site handover requested: S1001", posted(201));
        push(202, 8, "message", "S1001");
        assertEquals("ACSys Mobile|Site taken over: S1001", posted(202));
        assertNull("202 cancels 201", posted(201));
        assertTrue(app().getSharedPreferences(app().getPackageName(), 0).getBoolean("key@dismiss@alert", false));
        // With no pairs the Description is an encrypted empty array, and code -1 posts "Testing"
        // under id -1.
        push(-1, 9);
        assertEquals("ACSys Mobile|Testing", posted(-1));
    }

    @Test
    public void descriptionIsParsedFromANotificationBody() throws Exception {
        // The records mix encrypted values, one plain value and a record with no Key. The keyless
        // record must not stop parsing: the Operation and message that follow it still take
        // effect. The plain "s1001" comes out uppercased as "S1001".
        JSONArray records = new JSONArray()
                .put(new JSONObject().put("Key", "User").put("Value", Codec.encrypt("Frank Field")))
                .put(new JSONObject().put("Value", "a record without a key"))
                .put(new JSONObject().put("Key", "Operation").put("Value", Codec.encrypt("1")))
                .put(new JSONObject().put("Key", "SiteId").put("Value", "s1001"))
                .put(new JSONObject().put("Key", "message").put("Value", Codec.encrypt("asked")));
        // The fields travel in the message body with a null data map. The code " 204 " still
        // selects 204 and posts under that id.
        String body = new JSONObject().put("NotificationId", "5001").put("NotificationCode", " 204 ")
                .put("Description", Codec.encrypt(records.toString())).toString();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("server", "m1", null, body));
        // With no asset and no lock, both gaps stay as spaces, giving "|  site S1001".
        assertEquals("Frank Field need access to Close|  site S1001", posted(204));
        // The stored Description is the array text with only the outer encryption removed; the
        // inner values stay as they were sent.
        assertEquals(records.toString(), pref("key@pnotification@desc"));
        assertEquals("asked", pref("key@push@notify@msg"));
        // a Description that is no array leaves nothing of the last one
        Map<String, String> data = new HashMap<>();
        data.put("NotificationId", "5001");
        data.put("NotificationCode", "209");
        // "[{" does not parse as an array. Afterwards key@push@notify@msg is null, so the "asked"
        // from the earlier push is cleared.
        data.put("Description", "[{");
        service.onMessageReceived(new RemoteMessage("server", "m2", data, null));
        assertNull(pref("key@push@notify@msg"));
    }

    @Test
    public void aRequestWithoutItsSiteIsStillPosted() throws Exception {
        // No SiteId and no LockId: the text ends in "of site " and has no lock part.
        push(204, 5001, "User", "Frank Field", "AssetName", "Cabinet B", "Operation", "0");
        assertEquals("Frank Field need access to Open| CABINET B of site ", posted(204));
    }

    @Test
    public void accessTextOfEachOperationCode() throws Exception {
        // The three arrays line up by index: operation i is asked as asked[i] in a 204 and
        // reported as done[i] in a 211. Codes "4" and "-1" give an empty request word and
        // "accessed " with a trailing space, so their 211 text has two spaces before "CABINET B".
        String[] operations = {"0", "1", "2", "3", "4", "-1"};
        String[] asked = {"Open", "Close", "Check-In", "Check-Out", "", ""};
        String[] done = {"opened", "closed", "checkedin", "checkedout", "accessed ", "accessed "};
        for (int i = 0; i < operations.length; i++) {
            requestPush(204, 5001, operations[i]);
            assertEquals("Frank Field need access to " + asked[i] + "| JKLM2468 at CABINET B of site S1001", posted(204));
            // The 211 notice uses reference 5002, and it is searched for by text because its id is
            // not known here.
            requestPush(211, 5002, operations[i]);
            String text = "Frank Field has " + done[i] + " CABINET B (S1001)";
            assertTrue(text, notifications().getAllNotifications().stream().anyMatch(n ->
                    text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        }
    }
}
