/*
 * Tests the site access screen reached from the Smart Key tile, against the test server.
 * openScreen taps the tile and builds the started screen, and every tap is followed by settle,
 * which waits until the processing dialog is gone. message reads the hint panel. site and
 * checkInLock edit the server's site record, setting who is checked in and whether the check-in
 * lock is open. The tests cover check-in and check-out, input messages, ticket check-in, open and
 * close codes handed to ActivityBleKeyConnect, server result codes, the status recheck, GPS
 * listeners, key sync, the menu and the map.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.activitybase.ActivityBaseLogin;
import com.mivador.acsysmobile.activitybase.ActivityBaseMapView;
import com.mivador.acsysmobile.activitybase.ActivityBaseSiteAccessFootprintAccess;
import com.mivador.acsysmobile.blekey.ActivityBleKeyConnect;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;

import standin.devices.BleKeyStandIn;

/** Site access with the BLE key, from the Smart Key tile, against the server stand-in. */
public class SiteAccessKeyTest extends ServerTest {

    /**
     * openScreen sets both fields. The controller drives the lifecycle (pause and resume) of the
     * same instance that screen points to.
     */
    ActivityController<ActivityBaseSiteAccessFootprintAccess> controller;
    ActivityBaseSiteAccessFootprintAccess screen;

    /** A new user logs in and taps the Smart Key tile: the site screen, its status shown. */
    void openScreen(String imei) {
        openScreen(landing(server, imei));
    }

    /**
     * Takes a landing screen so a test can change app data before the tile is tapped.
     */
    void openScreen(ActivityBLELanding landing) {
        click(landing, R.id.imgSmartKey);
        Intent[] started = new Intent[1];
        // The lambda cannot assign a local variable, so it writes into the one-slot array. It
        // repeats until the landing has started an intent.
        await("site screen", () -> (started[0] = nextIntent(landing)) != null);
        assertEquals(ActivityBaseSiteAccessFootprintAccess.class.getName(), started[0].getComponent().getClassName());
        controller = Robolectric.buildActivity(ActivityBaseSiteAccessFootprintAccess.class, started[0]).setup();
        screen = controller.get();
        // Waits for the status request the screen sends when it opens.
        settle();
    }

    /** The user leaves the screen and comes back to it: the status is asked again. */
    void comeBack() {
        // Pausing and resuming the same instance makes the screen ask for the status again.
        controller.pause().resume();
        settle();
    }

    /** Waits until the screen's requests are answered: its processing dialog is gone. */
    void settle() {
        // Done when no dialog was ever shown or when the newest dialog is hidden. Only the newest
        // dialog is checked.
        await("answer", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null || !dialog.isShowing();
        });
    }

    void tap(int id) {
        click(screen, id);
        settle();
    }

    void enter(String site, String pin) {
        type(screen, R.id.rm_et_siteid, site);
        type(screen, R.id.sp_et_password, pin);
    }

    /** The message of the screen's hint panel, or null when it is not shown. */
    String message() {
        View panel = screen.findViewById(R.id.layoutUserHint);
        // Returns null while the panel is hidden; otherwise returns the text of its txtMessage.
        return panel.isShown() ? ((TextView) panel.findViewById(R.id.txtMessage)).getText().toString() : null;
    }

    boolean shown(int id) {
        return screen.findViewById(id).isShown();
    }

    EditText siteField() {
        return screen.findViewById(R.id.rm_et_siteid);
    }

    /** Sets a site open (with the users on it, the first holding it) or, with no users, as given. */
    void site(String siteId, int operation, int... userIds) throws Exception {
        // The check-ins and the lock are changed together while holding the server object's lock.
        synchronized (server) {
            JSONArray checkIns = new JSONArray();
            // The first id checks in with Operation 0 and the rest with 2. For example,
            // site("S1001", 0, 102, 101) gives 102 Operation 0 and 101 Operation 2, and the lock
            // gets Operation 0 with UserId 102. With no ids, or any operation other than 0, the
            // lock's UserId is 0.
            for (int i = 0; i < userIds.length; i++) {
                checkIns.put(new JSONObject().put("UserId", userIds[i]).put("Operation", i == 0 ? 0 : 2));
            }
            server.site(siteId).put("CheckIns", checkIns);
            checkInLock(siteId).put("Operation", operation).put("UserId", operation == 0 && userIds.length > 0 ? userIds[0] : 0);
        }
    }

    /** The site's check-in lock (the first lock of its first asset in the seed): open while the site is. */
    JSONObject checkInLock(String siteId) throws Exception {
        // Follows the seed down through site, first asset and first lock; a missing level throws
        // JSONException.
        return server.site(siteId).getJSONArray("assets").getJSONObject(0).getJSONArray("locks").getJSONObject(0);
    }

    /** The key screen the site screen started to hand over the code of the stored operation. */
    Intent assertCodeToKey(String operation) {
        // nextIntent gives the intent the screen started. The operation is stored as "O" for an
        // open code and "C" for a close code.
        Intent intent = nextIntent(screen);
        assertEquals(ActivityBleKeyConnect.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("requestCodeTransfer", false));
        assertEquals(operation, pref("com.mivador.Operation"));
        assertEquals("S1001", pref("com.mivador.SiteId"));
        return intent;
    }

    @Test
    public void checkInAndOutOfASiteAnotherUserOpened() throws Exception {
        // User 101 holds S1001 open. The field user's check-in raises the check-ins to 2, and the
        // check-out brings them back to 1. The last accessed site is then shown, and tapping it
        // fills the empty field again.
        site("S1001", 0, 101);
        openScreen(FIELD_IMEI);
        assertTrue(shown(R.id.btCheckIn));
        assertFalse(shown(R.id.btCheckOut));
        enter("S1001", "1234");
        tap(R.id.btCheckIn);
        assertEquals("Checked in to site S1001 successfully.", message());
        tap(R.id.btOk);
        assertTrue(shown(R.id.btCheckOut));
        assertFalse(shown(R.id.btCheckIn));
        assertEquals("S1001", siteField().getText().toString());
        assertFalse(siteField().isEnabled());
        assertEquals(2, server.site("S1001").getJSONArray("CheckIns").length());

        // Check Out also needs the PIN, so it is typed before the tap.
        type(screen, R.id.sp_et_password, "1234");
        tap(R.id.btCheckOut);
        assertEquals("Checked out of site S1001 successfully.", message());
        tap(R.id.btOk);
        assertTrue(shown(R.id.btCheckIn));
        assertEquals(1, server.site("S1001").getJSONArray("CheckIns").length());
        assertEquals("Last accessed site: S1001", text(screen, R.id.txt_last_accessed_site));
        assertEquals("", siteField().getText().toString());
        tap(R.id.txt_last_accessed_site);
        assertEquals("S1001", siteField().getText().toString());
    }

    @Test
    public void emptySiteMalformedPinAndWrongPinGiveTheirMessages() {
        openScreen(FIELD_IMEI);
        // The first two cases fail before any code request: no site gives a field error, and "12"
        // gives a PIN error. A wrong PIN "9999" and the unknown ticket "P9999" get messages from
        // the server.
        enter("", "1234");
        tap(R.id.btCheckIn);
        assertEquals("Please enter the site ID", siteField().getError().toString());
        enter("S1001", "12");
        tap(R.id.btCheckIn);
        assertEquals("The PIN must be 4 digits",
                ((EditText) screen.findViewById(R.id.sp_et_password)).getError().toString());
        assertNull(server.lastRequest("RequestCGSCode"));
        enter("S1001", "9999");
        tap(R.id.btCheckIn);
        assertEquals("The PIN does not match.", message());
        tap(R.id.btOk);
        enter("P9999", "1234");
        tap(R.id.btCheckIn);
        assertEquals("Invalid ticket.", message());
    }

    @Test
    public void ticketCheckInTakesTheServersSite() throws Exception {
        site("S2002", 0, 101);
        openScreen(FIELD_IMEI);
        // The "Ticket No." hint shows ticket entry is on before any settings change.
        // syncKeyAndTheMenu turns it off and gets "Site ID".
        assertEquals("Ticket No.", siteField().getHint().toString());
        // The ticket P2002 is resolved by the server to S2002, which fills the field and the
        // stored SiteId.
        enter("P2002", "5678");
        tap(R.id.btCheckIn);
        assertEquals("Checked in to site S2002 successfully.", message());
        assertEquals("S2002", siteField().getText().toString());
        assertEquals("S2002", pref("com.mivador.SiteId"));
    }

    @Test
    public void aClosedSiteAsksForTheOpenCodeWhichGoesToTheKey() throws Exception {
        BleKeyStandIn key = BleKeyStandIn.inRange("AKBLE-ABC1234", BleKeyTest.KEY_ADDRESS);
        // registeredKey returns a landing screen for a user whose key is the one in range at
        // KEY_ADDRESS.
        openScreen(BleKeyTest.registeredKey(server, key));
        // Binds the GATT service before any step reaches the key.
        bindGattService();
        enter("S1001", "1234");
        tap(R.id.btCheckIn);
        // After OK, the button reads "Open Code", the site field is locked and Sync Key is hidden.
        // The second tap requests the code, sets the lock's Operation to 1, and starts the key
        // screen, which then receives the server's last CGSCode.
        assertEquals("Site S1001 is closed. Please request an open code.", message());
        tap(R.id.btOk);
        assertEquals("Open Code", text(screen, R.id.txtCheckIn));
        assertFalse(siteField().isEnabled());
        assertFalse(shown(R.id.layoutSyncKey));
        tap(R.id.btCheckIn);
        Intent toKey = assertCodeToKey("O");
        assertEquals(1, checkInLock("S1001").getInt("Operation"));
        open(ActivityBleKeyConnect.class, toKey);
        await("the code", () -> key.code() != null);
        assertEquals(server.site("S1001").getJSONObject("LastCode").getString("CGSCode"), key.code());
    }

    @Test
    public void theHolderOfASiteWithOthersOnItHandsItOverWithTheCloseCode() throws Exception {
        // User 102 holds the site and 101 is also on it; the field user is shown as checked in to
        // S1001.
        site("S1001", 0, 102, 101);
        openScreen(FIELD_IMEI);
        assertTrue(shown(R.id.btCheckOut));
        assertEquals("S1001", siteField().getText().toString());
        type(screen, R.id.sp_et_password, "1234");
        tap(R.id.btCheckOut);
        // The handover message, title and button label are shown before any code is requested.
        // Only after OK does Close Code appear, and its tap sends "C" to the key.
        assertEquals("Another user is also checked in at this site. Tap OK to hand the site over.", message());
        assertEquals("Site Handover", text(screen, R.id.txtTitlebar));
        assertEquals("Hand Over Site", text(screen, R.id.txtCheckOut));
        assertNull(server.lastRequest("RequestCGSCode"));
        tap(R.id.btOk);
        assertEquals("Close Code", text(screen, R.id.txtCheckOut));
        tap(R.id.btCheckOut);
        assertCodeToKey("C");
    }

    /** onResponseOfCheckInOut's other outcomes and the status check before a check-in or out. */
    @Test
    public void resultCodesRedirectToTheOpenOrCloseCode() throws Exception {
        // 503: open, but nobody opened it here: the close code, after the message
        site("S1001", 0);
        // The site is open with no check-ins, so the check-in is answered with the close code.
        openScreen(FIELD_IMEI);
        enter("S1001", "1234");
        tap(R.id.btCheckIn);
        assertEquals("Site S1001 is already open. You can request a close code.", message());
        tap(R.id.btOk);
        assertTrue(shown(R.id.btCheckOut));
        assertEquals("Close Code", text(screen, R.id.txtCheckOut));

        // 512: the last user on the site must close it: the close code, no message
        site("S1001", 0, 102);
        // comeBack refreshes the status, so the button reads "Check Out" again.
        comeBack();
        assertEquals("Check Out", text(screen, R.id.txtCheckOut));
        type(screen, R.id.sp_et_password, "1234");
        tap(R.id.btCheckOut);
        assertNull(message());
        assertEquals("Close Code", text(screen, R.id.txtCheckOut));

        // 120: the site was closed elsewhere before Check Out: the open code
        comeBack();
        // The site is closed after the refresh, so the screen still offers Check Out while the
        // server reports it closed.
        site("S1001", 1);
        type(screen, R.id.sp_et_password, "1234");
        tap(R.id.btCheckOut);
        assertEquals("Site S1001 is closed. Please request an open code.", message());
        tap(R.id.btOk);
        assertEquals("Open Code", text(screen, R.id.txtCheckIn));

        // the user opened the site elsewhere since the screen showed it closed: no request
        server.user(new JSONObject().put("IMEI", FIELD_IMEI)).put("LastSiteId", "S1001");
        // The user's LastSiteId and the site change after the refresh. The tap makes exactly one
        // request, GetSiteStatus, and the message goes into the started intent's "key@msg" extra
        // instead of the panel.
        comeBack();
        int requests = server.requests.size();
        site("S1001", 0, 102);
        enter("S1001", "1234");
        tap(R.id.btCheckIn);
        assertEquals("GetSiteStatus", server.requests.get(server.requests.size() - 1).getString("Service"));
        assertEquals(requests + 1, server.requests.size());
        assertEquals("Site S1001 is already open. You can request a close code.",
                nextIntent(screen).getStringExtra("key@msg"));
    }

    /** The user was checked out elsewhere since the screen showed the site: Check In is offered. */
    @Test
    public void checkedOutElsewhereTheStatusCheckOffersCheckIn() throws Exception {
        // The field user is on the site when the screen opens, then is removed on the server, with
        // LastOperation 3, before the tap. The status check behind Check Out switches the screen
        // to Check In.
        site("S1001", 0, 101, 102);
        openScreen(FIELD_IMEI);
        assertTrue(shown(R.id.btCheckOut));
        site("S1001", 0, 101);
        server.user(new JSONObject().put("IMEI", FIELD_IMEI)).put("LastSiteId", "S1001").put("LastOperation", 3);
        type(screen, R.id.sp_et_password, "1234");
        tap(R.id.btCheckOut);
        assertTrue(shown(R.id.btCheckIn));
        assertFalse(shown(R.id.btCheckOut));
    }

    /** The status asked when the screen opened got no answer: Check In still reaches the server. */
    @Test
    public void checkInAfterTheScreensStatusGotNoAnswer() {
        ActivityBLELanding landing = landing(server, FIELD_IMEI);
        String address = pref("com.mivador.ServerId");
        landing.setAppData("com.mivador.ServerId", "http://127.0.0.1:1/");
        openScreen(landing);
        landing.setAppData("com.mivador.ServerId", address);
        enter("S1001", "1234");
        tap(R.id.btCheckIn);
        assertEquals("Site S1001 is closed. Please request an open code.", message());
    }

    /** A user the server asks for GPS: the location is followed while the screen is shown. */
    @Test
    public void theLocationIsFollowedWhileTheScreenIsShown() {
        ActivityBLELanding landing = landing(server, FIELD_IMEI);
        // GPS use and the fine-location permission are set before the screen opens. The screen
        // registers one listener, removes it on pause and registers exactly one again on resume.
        landing.setAppDataByType("com.mivador.UseGps", true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openScreen(landing);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        controller.pause();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
        comeBack();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void syncKeyAndTheMenu() {
        BleKeyStandIn key = BleKeyStandIn.inRange("AKBLE-ABC1234", BleKeyTest.KEY_ADDRESS);
        openScreen(BleKeyTest.registeredKey(server, key));
        bindGattService();
        // Sync Key starts the key screen with requestRTCTimeSync. Opening it sets the key's clock
        // to within 5 s of now.
        tap(R.id.layoutSyncKey);
        Intent sync = nextIntent(screen);
        assertEquals(ActivityBleKeyConnect.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("requestRTCTimeSync", false));
        open(ActivityBleKeyConnect.class, sync);
        await("clock set", () -> Duration.between(key.clock(), LocalDateTime.now()).abs().getSeconds() < 5);

        tap(R.id.imgMenu);
        tap(R.id.txtSetting);
        ActivitySetting setting = next(screen, ActivitySetting.class);
        // The ticket check-in box starts checked. Unchecking it stores false under
        // KEY_SETTING_PARN, and after comeBack the field hint becomes "Site ID".
        CheckBox ticket = setting.findViewById(R.id.chkTicketCheckIn);
        assertTrue(ticket.isChecked());
        ticket.performClick();
        assertFalse(app().getSharedPreferences(app().getPackageName(), 0)
                .getBoolean(ActivitySetting.KEY_SETTING_PARN, true));
        comeBack();
        assertEquals("Site ID", siteField().getHint().toString());

        tap(R.id.imgMenu);
        tap(R.id.txtHelp);
        assertTrue(shownTexts(next(screen, ActivityHelp.class)).contains("Smart Key site access"));

        tap(R.id.imgMenu);
        tap(R.id.txtLogout);
        // Logout starts the login screen, and the site screen is finishing after the 600 ms idle.
        assertEquals(ActivityBaseLogin.class.getName(), nextIntent(screen).getComponent().getClassName());
        idle(600);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mapOpensOnTheSiteWhenAMapsAppIsInstalled() throws Exception {
        openScreen(FIELD_IMEI);
        // A maps activity is registered with a geo ACTION_VIEW filter, so the map path is taken.
        // S2002 has no location and gets a toast. S1001 opens ActivityBaseMapView, which loads a
        // Google Maps URL with the site's coordinates.
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        packages.addIntentFilterForActivity(maps, geo);
        enter("S2002", "");
        tap(R.id.pm_nav_tv);
        assertEquals("The location of this site is not available.", ShadowToast.getTextOfLatestToast());
        enter("S1001", "");
        tap(R.id.pm_nav_tv);
        WebView map = next(screen, ActivityBaseMapView.class).findViewById(R.id.webView);
        assertEquals("https://www.google.com/maps?q=51.5074,-0.1278", shadowOf(map).getLastLoadedUrl());
    }
}
