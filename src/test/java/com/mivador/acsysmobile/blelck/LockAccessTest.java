/*
 * Exercises the lock access home: what it sends when first opened, its menu under different
 * permissions, the PIN and site checks on check-in, ticket mode, the map of a site's location, and
 * location updates following the screen's lifecycle. Most tests reach the screen through
 * lockAccess, which logs in on the landing and waits for GetLastSiteAccess; checkIn and menu read
 * back the field error and the visible menu entries. One test instead swaps the server's
 * GetSiteAccess answer case by case.
 */
package com.mivador.acsysmobile.blelck;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.ActivityBLELanding;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.ServerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import standin.server.AccessServer;

/** The lock access home, its check-in and its menu; a site's location on the map. */
public class LockAccessTest extends ServerTest {

    /** A new user, logged in, taps Smart Lock: the lock access home once it has asked the server. */
    ActivityBleLckAccess lockAccess(String imei) {
        ActivityBLELanding landing = landing(server, imei);
        click(landing, R.id.imgSmartLock);
        ActivityBleLckAccess access = next(landing, ActivityBleLckAccess.class);
        // Returns only once the server has logged GetLastSiteAccess, so each test starts from a
        // loaded home.
        await("last site access", () -> server.lastRequest("GetLastSiteAccess") != null);
        return access;
    }

    /** Types the site and PIN, taps Check In and gives the field's error, if any. */
    static CharSequence checkIn(ActivityBleLckAccess access, String siteId, String pin) {
        type(access, R.id.rm_et_siteid, siteId);
        type(access, R.id.rm_et_pincode, pin);
        click(access, R.id.btn01);
        // The PIN field's error, or null when the local checks pass.
        return ((EditText) access.findViewById(R.id.rm_et_pincode)).getError();
    }

    @Test
    public void fieldUserChecksInBySiteOrTicket() throws Exception {
        ActivityBleLckAccess access = lockAccess(FIELD_IMEI);
        // Opening the home also sends SendAppInformation, and the app stores "1" under
        // com.mivador.AppInfoStatus.
        assertEquals("AM_BLE", server.lastRequest("SendAppInformation").getJSONObject("AppInformation").get("AppVersion"));
        assertEquals("1", pref("com.mivador.AppInfoStatus"));

        // The field user's permissions leave out Offline Access; Enable / Disable Users is for admins.
        assertEquals("Register Lock\nDelete Lock\nSwap Lock\nUnregister Key\nBlacklist Key\nLog Out\n", menu(access));

        // An empty PIN, or one that is not four digits, is refused on the field itself.
        assertEquals("Please enter your PIN", checkIn(access, "S1001", "").toString());
        assertEquals("The PIN must be 4 digits", checkIn(access, "S1001", "12a").toString());
        // A well-formed but wrong PIN and an unknown site get the server's messages.
        checkIn(access, "S1001", "4321");
        assertEquals("The PIN does not match.", messageOpened(access));
        checkIn(access, "S9999", "1234");
        assertEquals("The site does not exist.", messageOpened(access));

        // Ticket mode adds a ticket id, which the GetSiteAccess request then carries.
        click(access, R.id.chkTicketAccess);
        type(access, R.id.rm_et_ticketid, "P1001");
        checkIn(access, "S1001", "1234");
        ActivityBleLckAssetList list = next(access, ActivityBleLckAssetList.class);
        assertEquals("P1001", server.lastRequest("GetSiteAccess").getString("TicketId"));
        assertEquals("North Tower ( S1001 )", text(list, R.id.txtSiteName));
        assertEquals("Site S1001 is closed. Please request an open code.", messageOpened(list));

        // Coming back, the site still checked in opens its asset list again.
        ActivityBleLckAccess again = open(ActivityBleLckAccess.class, null);
        // A new home finds the checked-in site and opens its asset list at once, showing the site
        // and disabling the site field.
        next(again, ActivityBleLckAssetList.class);
        assertEquals("Last accessed site:  S1001", text(again, R.id.txt_last_lock));
        assertFalse(again.findViewById(R.id.rm_et_siteid).isEnabled());
    }

    @Test
    public void siteLocationOpensTheMapOrTellsThereIsNone() {
        ActivityBleLckAccess access = lockAccess(ADMIN_IMEI);
        type(access, R.id.rm_et_siteid, "S1001");
        click(access, R.id.pm_nav_tv);
        // S1001 has coordinates on the server; they are loaded into the web view as a map query at
        // zoom 15.
        await("the map", () -> access.findViewById(R.id.layoutMapView).isShown());
        WebView map = access.findViewById(R.id.webView);
        assertEquals("https://www.google.com/maps?q=51.5074,-0.1278&zoom=15", shadowOf(map).getLastLoadedUrl());

        click(access, R.id.imgBack);
        type(access, R.id.rm_et_siteid, "S2002");
        click(access, R.id.pm_nav_tv);
        // S2002 has no location, so a message opens instead of the map.
        assertEquals("The location of this site is not available.", messageOpened(access));
    }

    @Test
    public void refusedCheckInShowsTheMessageOfItsCodeAndAccessMode() {
        // A one-element array lets the lambda read the code each case sets; a negative code gets
        // an answer with no Result at all.
        int[] code = {0};
        server.add("GetSiteAccess", request -> code[0] < 0 ? new JSONObject() : AccessServer.result("Result", code[0]));
        // The server address is stored before the screen opens so its requests reach this handler.
        app().getSharedPreferences(app().getPackageName(), 0).edit().putString("com.mivador.ServerId", server.address()).commit();
        ActivityBleLckAccess access = open(ActivityBleLckAccess.class, null);
        type(access, R.id.rm_et_ticketid, "P1001");
        Object[][] cases = { // ticket mode, the server's code, the message shown (-1: none, a snack bar)
                {false, 116, "The site does not exist."}, {true, 116, "Invalid ticket."},
                {true, 134, "Invalid ticket."}, {true, 132, "This ticket is not valid for this site."},
                {true, 408, GlobalContext.getResponeString(access, "4081")}, {true, -1, null}};
        // Code 116 means a missing site in site mode and an invalid ticket in ticket mode; 408
        // shows the response text kept under 4081.
        for (Object[] c : cases) {
            // accessIndex 1 is ticket mode; the checkbox is clicked only when the case asks for
            // the other mode.
            if (!c[0].equals(access.accessIndex == 1)) {
                click(access, R.id.chkTicketAccess);
            }
            code[0] = (Integer) c[1];
            checkIn(access, "S1001", "1234");
            // No Result gives no message screen, so the test waits for the parsed answer and then
            // checks that nothing was started.
            if ((Integer) c[1] < 0) {
                await("the answer", () -> access.wbHandlerLck.jsonResponse != null);
                assertNull(nextIntent(access));
            } else {
                assertEquals(c[2], messageOpened(access));
            }
        }
    }

    @Test
    public void eachPermissionHidesItsEntries() {
        ActivityBleLckAccess access = open(ActivityBleLckAccess.class, null);
        // Values set through this screen are read by the next one opened: with blelock off and
        // offline mode on, only Offline Access and Log Out show.
        access.setAppData("com.mivador.KeyType", "BK");
        access.setAppIntData("com.mivador.KeySerialNumber.Registered", 1);
        access.setAppObject("key@action@blelock", 0);
        access.setAppObject("key@action@offline@mode", 1);
        access.setAppObject("key@action@keyregistration", 0);
        assertEquals("Offline Access\nLog Out\n", menu(open(ActivityBleLckAccess.class, null)));

        // With the values swapped, the lock entries and Sync Key Clock show and Offline Access is
        // hidden.
        access.setAppObject("key@action@blelock", 1);
        access.setAppObject("key@action@offline@mode", 0);
        access.setAppObject("key@action@keyregistration", 1);
        assertEquals("Register Lock\nDelete Lock\nSwap Lock\nUnregister Key\nBlacklist Key\nSync Key Clock\nLog Out\n",
                menu(open(ActivityBleLckAccess.class, null)));
    }

    @Test
    public void locationUpdatesStopWhileTheHomeIsLeft() {
        // UseGps must be on for the home to ask for location updates.
        app().getSharedPreferences(app().getPackageName(), 0).edit().putBoolean("com.mivador.UseGps", true).commit();
        ActivityController<ActivityBleLckAccess> home = Robolectric.buildActivity(ActivityBleLckAccess.class).setup();
        ShadowLocationManager gps = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        // One listener while resumed, none after pause, one again after resume.
        assertEquals(1, gps.getLocationUpdateListeners().size());
        home.pause();
        assertEquals(0, gps.getLocationUpdateListeners().size());
        home.resume();
        assertEquals(1, gps.getLocationUpdateListeners().size());
    }

    static String menu(ActivityBleLckAccess access) {
        click(access, R.id.imgMenu);
        StringBuilder texts = new StringBuilder();
        // The menu entries are txtLogout's siblings; only those shown are listed, in layout order,
        // each followed by a newline.
        ViewGroup entries = (ViewGroup) access.findViewById(R.id.txtLogout).getParent();
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (entries.getChildAt(i).isShown()) {
                texts.append(((TextView) entries.getChildAt(i)).getText()).append('\n');
            }
        }
        return texts.toString();
    }

    /**
     * The result is in metres and must be within 1 km of the expected distance.
     */
    @Test
    public void distanceIsTheHaversineOfItsParameters() {
        // London to Paris, about 343.6 km.
        assertEquals(343.6e3, ActivityBleLckAccess.distance(51.5074, -0.1278, 48.8566, 2.3522), 1e3);
    }
}
