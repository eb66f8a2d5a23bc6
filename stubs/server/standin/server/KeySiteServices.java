/*
 * Services of the access server stand-in (see AccessServer): the site access of a BLE key user,
 * that is a user's site status, check-in and check-out, and the open and close codes that are
 * handed to the key.
 *
 * State, shared with SiteServices: a site is open while its check-in lock is (SiteServices.isOpen)
 * and keeps the users on it in "CheckIns", {"UserId": id, "Operation": op} each, op 0 for the user
 * who holds the site open (opened it or had it handed over) and 2 for one who checked in (also
 * when op is missing: a check-in through GetSiteAccess). A user on no site keeps "LastSiteId" and
 * "LastOperation" (1 closed the site, 3 checked out).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

class KeySiteServices {

    static final Random RANDOM = new Random();

    static void register(AccessServer server) {
        server.add("GetSiteStatus", request -> siteStatus(server, request));
        server.add("RequestCGSCode", request -> requestCode(server, request));
    }

    /**
     * The user's site and last operation there (0 opened, 1 closed, 2 checked in, 3 checked out),
     * and how many users are checked in at it.
     */
    static JSONObject siteStatus(AccessServer server, JSONObject request) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) {
            return AccessServer.result("RequestResult", 161);
        }
        JSONObject site = null, checkIn = null;
        JSONArray sites = server.state.getJSONArray("sites");
        for (int i = 0; i < sites.length() && checkIn == null; i++) {
            site = sites.getJSONObject(i);
            checkIn = AccessServer.find(site.getJSONArray("CheckIns"), "UserId", user.get("UserId"));
        }
        if (checkIn == null) {
            site = server.site(user.optString("LastSiteId"));
        }
        return AccessServer.result("RequestResult", 1)
                .put("Operation", checkIn != null ? checkIn.optInt("Operation", 2) : user.optInt("LastOperation", 1))
                .put("SiteId", Codec.encrypt(site == null ? "" : site.getString("SiteId")))
                .put("CheckInCount", site == null ? 0 : site.getJSONArray("CheckIns").length());
    }

    /**
     * Operation CI or CO checks the user in or out of the site (or the ticket's site) with its PIN:
     * 502 checked in, 513 checked out, 501 the site is not open, 503 it is open but nobody opened it
     * here, 512 the last user must close it, 120 it is closed already, 118 the user is not on it.
     * CGSCode holds the site's id. Operation O or C gives the open or close code (Result 1, the code
     * in CGSCode): O opens the site and puts the user on it as its holder, C takes the user off and
     * closes the site unless others stay on it, one of whom then holds it.
     */
    static JSONObject requestCode(AccessServer server, JSONObject request) throws Exception {
        JSONObject user = server.user(request);
        String entered = request.optString("SiteId").trim();
        JSONObject ticket = AccessServer.find(server.state.getJSONArray("tickets"), "TicketId", entered.toUpperCase());
        JSONObject site = server.site(ticket != null ? ticket.getString("SiteId") : entered);
        String operation = request.optString("Operation");
        if (user == null || site == null || !site.getString("Pin").equals(request.optString("Pin"))) {
            int result = user == null ? 161 : site == null ? 116 : 100;
            return answer(result, "Rejected", "");
        }
        String siteId = site.getString("SiteId");
        JSONArray checkIns = site.getJSONArray("CheckIns");
        JSONObject checkIn = AccessServer.find(checkIns, "UserId", user.get("UserId"));
        boolean open = SiteServices.isOpen(site);
        if (operation.equals("CI")) {
            if (!open) {
                return answer(501, "Site not open", Codec.encrypt(siteId));
            }
            if (checkIns.length() == 0) {
                return answer(503, "Site opened elsewhere", Codec.encrypt(siteId));
            }
            if (checkIn == null) {
                checkIns.put(new JSONObject().put("UserId", user.get("UserId")).put("Operation", 2));
            }
            return answer(502, "Checked in", Codec.encrypt(siteId));
        }
        if (operation.equals("CO")) {
            if (!open) {
                return answer(120, "Site already closed", Codec.encrypt(siteId));
            }
            if (checkIn == null) {
                return answer(118, "Not checked in", Codec.encrypt(siteId));
            }
            if (checkIns.length() == 1) {
                return answer(512, "Request a close code", Codec.encrypt(siteId));
            }
            leave(site, user, 3);
            return answer(513, "Checked out", Codec.encrypt(siteId));
        }
        if (operation.equals("C") && (!open || (checkIn == null && checkIns.length() > 0))) {
            return answer(open ? 118 : 120, "No close code", "");
        }
        if (operation.equals("O")) {
            SiteServices.setOperation(SiteServices.primeLock(site), "O", user.getInt("UserId"));
            if (checkIn == null) {
                checkIns.put(checkIn = new JSONObject().put("UserId", user.get("UserId")));
            }
            checkIn.put("Operation", 0);
        } else if (operation.equals("C")) {
            leave(site, user, 1);
            if (checkIns.length() == 0) {
                SiteServices.setOperation(SiteServices.primeLock(site), "C", 0);
            }
        } else {
            return answer(99, "Unknown operation", "");
        }
        String code = Codec.cgsCode(String.format("%09d", RANDOM.nextInt(1000000000)), user.getInt("AccountId"));
        site.put("LastCode", new JSONObject().put("UserId", user.get("UserId")).put("Operation", operation)
                .put("CGSCode", code));
        return answer(1, operation.equals("O") ? "Open code" : "Close code", code);
    }

    /** Takes the user off the site; when the holder leaves, the first user still on it holds it. */
    static void leave(JSONObject site, JSONObject user, int lastOperation) throws Exception {
        JSONArray checkIns = site.getJSONArray("CheckIns");
        boolean held = false;
        for (int i = checkIns.length() - 1; i >= 0; i--) {
            if (checkIns.getJSONObject(i).get("UserId").equals(user.get("UserId"))) {
                checkIns.remove(i);
            } else {
                held |= checkIns.getJSONObject(i).optInt("Operation", 2) == 0;
            }
        }
        if (!held && checkIns.length() > 0) {
            checkIns.getJSONObject(0).put("Operation", 0);
        }
        user.put("LastSiteId", site.getString("SiteId")).put("LastOperation", lastOperation);
    }

    static JSONObject answer(int result, String description, String cgsCode) throws Exception {
        return AccessServer.result("RequestResult", result)
                .put("Description", Codec.encrypt(description))
                .put("CGSCode", cgsCode);
    }
}
