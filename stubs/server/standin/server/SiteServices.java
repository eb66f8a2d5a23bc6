/*
 * Services of the access server stand-in (see AccessServer): sites, check-ins and lock codes.
 *
 * The state they keep: each site's CheckIns (one {UserId, TicketId} per user on the site, oldest
 * first), each lock's Operation (0 open, 1 closed) and UserId (who opened it, 0 when closed), each
 * user's LastSiteId and LastTicketId, and "references", one per code given or asked for.
 * A site's check-in lock (the "prime" lock) is its first registered lock (LockStatus 2); it is
 * held by the user who has been on the site longest, whom its UserId shows while anyone is on it.
 * A site is open while its check-in lock is open.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class SiteServices {

    /** How long a code stays valid, in seconds. */
    static final int CODE_SECONDS = 300;

    static void register(AccessServer server) {
        server.add("SendAppInformation", request -> appInformation(server, request, "AppInformation"));
        server.add("SendAppInfo", request -> appInformation(server, request, "AppId"));
        server.add("GetLastSiteAccess", request -> lastSiteAccess(server, request));
        server.add("GetSiteAccess", request -> siteAccess(server, request));
        server.add("GetSiteLocation", request -> siteLocation(server, request));
        server.add("GetLockAccessRequest", request -> lockAccess(server, request));
        server.add("UpdateLockAccessStatus", request -> updateLockAccess(server, request));
    }

    /** Keeps what the phone tells of the app on its user: RequestResult 1, or 161 for an unknown phone. */
    static JSONObject appInformation(AccessServer server, JSONObject request, String field) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) {
            return AccessServer.result("RequestResult", 161);
        }
        user.put(field, request.opt(field));
        return AccessServer.result("RequestResult", 1);
    }

    /** The site the user last checked in to, as GetSiteAccess gives it, with its ticket; no site: SiteId "". */
    static JSONObject lastSiteAccess(AccessServer server, JSONObject request) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) {
            return AccessServer.result("Result", 161);
        }
        JSONObject site = server.site(user.optString("LastSiteId"));
        if (site == null) {
            return AccessServer.result("Result", 1).put("SiteId", "").put("TicketId", "").put("Operation", 1);
        }
        return siteAnswer(site, user).put("TicketId", user.optString("LastTicketId")).put("Result", 1);
    }

    /**
     * The site's state for the user. With Operation "CI" the user is checked in: a ticket must
     * exist (116) and be for the site (132), and the user may be on no other site (113). An
     * unknown site is 116; a user not on the site needs the site's PIN (100).
     */
    static JSONObject siteAccess(AccessServer server, JSONObject request) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) {
            return AccessServer.result("Result", 161);
        }
        boolean checkIn = "CI".equals(request.optString("Operation"));
        JSONObject site = server.site(request.optString("SiteId"));
        String ticketId = request.optString("TicketId").trim();
        if (checkIn && ticketId.length() > 0) {
            JSONObject ticket = AccessServer.find(server.state.getJSONArray("tickets"), "TicketId", ticketId);
            if (ticket == null) {
                return AccessServer.result("Result", 116);
            }
            if (site == null || !ticket.getString("SiteId").equals(site.getString("SiteId"))) {
                return AccessServer.result("Result", 132);
            }
        }
        if (site == null) {
            return AccessServer.result("Result", 116);
        }
        int userId = user.getInt("UserId");
        if (checkIn(site, userId) == null && !site.getString("Pin").equals(request.optString("Pin"))) {
            return AccessServer.result("Result", 100);
        }
        JSONObject other = server.site(user.optString("LastSiteId"));
        if (checkIn && other != null && other != site && checkIn(other, userId) != null) {
            return AccessServer.result("Result", 113);
        }
        if (checkIn) {
            if (checkIn(site, userId) == null) {
                site.getJSONArray("CheckIns").put(new JSONObject().put("UserId", userId).put("TicketId", ticketId));
            }
            user.put("LastSiteId", site.getString("SiteId")).put("LastTicketId", ticketId);
        }
        return siteAnswer(site, user).put("Result", 1);
    }

    /** The site's coordinates, encrypted, when it has them; 116 for an unknown site. */
    static JSONObject siteLocation(AccessServer server, JSONObject request) throws Exception {
        if (server.user(request) == null) {
            return AccessServer.result("Result", 161).put("RequestResult", 161);
        }
        JSONObject site = server.site(request.optString("SiteId"));
        if (site == null) {
            return AccessServer.result("Result", 116).put("RequestResult", 116);
        }
        JSONObject answer = AccessServer.result("Result", 1).put("RequestResult", 1);
        if (site.has("Lat") && site.has("Lon")) {
            answer.put("Latitude", Codec.encrypt(String.valueOf(site.getDouble("Lat"))))
                    .put("Longitude", Codec.encrypt(String.valueOf(site.getDouble("Lon"))));
        }
        return answer;
    }

    /**
     * A code for the request's Operation: "O" or "C" on a registered lock of the site the user is
     * on (119 when not on it, 125 for no such lock, 126 / 123 when it is open / closed already);
     * "CI": 502 when the site is open, 501 when it is closed; "CO": 513 when checked out, the
     * check-in lock's close code when its holder is the last on the site, 122 with another lock
     * still open. Opening a lock of an asset that needs an admin's authorisation is 204, unless the
     * request carries a reference the admin has authorised (AuthServices.isAuthorised).
     */
    static JSONObject lockAccess(AccessServer server, JSONObject request) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) {
            return AccessServer.result("Result", 161);
        }
        JSONObject site = server.site(request.optString("SiteId"));
        if (site == null) {
            return AccessServer.result("Result", 116);
        }
        int userId = user.getInt("UserId");
        JSONObject checkIn = checkIn(site, userId);
        JSONObject prime = primeLock(site);
        String operation = request.optString("Operation");
        if (checkIn == null) {
            return AccessServer.result("Result", "CO".equals(operation) ? 513 : 119);
        }
        if ("CI".equals(operation)) {
            return AccessServer.result("Result", isOpen(site) ? 502 : 501);
        }
        if ("CO".equals(operation)) {
            JSONArray checkIns = site.getJSONArray("CheckIns");
            boolean holdsPrime = prime != null && prime.getInt("Operation") == 0 && shownUser(site, prime) == userId;
            if (holdsPrime && checkIns.length() == 1) {
                return code(server, site, asset(site, prime), prime, user, "C");
            }
            for (JSONObject lock : locks(site)) {
                if (lock != prime && lock.getInt("Operation") == 0 && shownUser(site, lock) == userId) {
                    return AccessServer.result("Result", 122);
                }
            }
            for (int i = 0; i < checkIns.length(); i++) {
                if (checkIns.getJSONObject(i) == checkIn) {
                    checkIns.remove(i);
                    break;
                }
            }
            return AccessServer.result("Result", 513);
        }
        JSONObject lock = lock(site, request.optString("LockId"));
        if (lock == null || lock.getInt("LockStatus") != 2) {
            return AccessServer.result("Result", 125);
        }
        if ("O".equals(operation)) {
            if (lock.getInt("Operation") == 0) {
                return AccessServer.result("Result", 126);
            }
            if (asset(site, lock).optBoolean("NeedsAuthorisation") && !AuthServices.isAuthorised(server, request)) {
                JSONObject reference = reference(server, site, asset(site, lock), lock, user, "O", "Pending");
                return AccessServer.result("Result", 204)
                        .put("ReferenceId", Codec.encrypt(reference.getString("ReferenceId")))
                        .put("ReferenceDateTime", Codec.encrypt(reference.getString("ReferenceDateTime")));
            }
            return code(server, site, asset(site, lock), lock, user, "O");
        }
        if ("C".equals(operation)) {
            if (lock.getInt("Operation") != 0) {
                return AccessServer.result("Result", 123);
            }
            if (shownUser(site, lock) != userId) {
                return AccessServer.result("Result", 119);
            }
            return code(server, site, asset(site, lock), lock, user, "C");
        }
        return AccessServer.result("Result", 99);
    }

    /** What the lock did ("O" opened, "C" closed) is kept; the answer carries the access's reference. */
    static JSONObject updateLockAccess(AccessServer server, JSONObject request) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) {
            return AccessServer.result("Result", 161);
        }
        JSONObject site = server.site(request.optString("SiteId"));
        JSONObject lock = site == null ? null : lock(site, request.optString("LockId"));
        if (lock == null) {
            return AccessServer.result("Result", 125);
        }
        String operation = request.optString("Operation");
        if ("O".equals(operation) || "C".equals(operation)) {
            setOperation(lock, operation, user.getInt("UserId"));
        }
        JSONObject reference = reference(server, site, asset(site, lock), lock, user, operation, "Done");
        return AccessServer.result("Result", 1)
                .put("ReferenceId", Codec.encrypt(reference.getString("ReferenceId")))
                .put("ReferenceDateTime", Codec.encrypt(reference.getString("ReferenceDateTime")));
    }

    /**
     * The code of the lock for the operation, which the lock then takes: a BLE lock's (type 7) from
     * its password and the user's account, another's for the access's reference; valid
     * CODE_SECONDS.
     */
    static JSONObject code(AccessServer server, JSONObject site, JSONObject asset, JSONObject lock,
            JSONObject user, String operation) throws Exception {
        JSONObject reference = reference(server, site, asset, lock, user, operation, "Issued");
        String code;
        if (lock.getInt("LockType") == 7) {
            code = Codec.cgsCode(lock.getString("Password"), user.getInt("AccountId"));
        } else {
            long seed = (lock.getString("LockId") + operation + user.getString("KeyType")
                    + reference.getString("ReferenceId")).hashCode() * 2654435761L;
            code = String.format("%010d", Math.floorMod(seed, 10000000000L));
        }
        setOperation(lock, operation, user.getInt("UserId"));
        return AccessServer.result("Result", 1)
                .put("LockPassword", Codec.encrypt(code))
                .put("RemainingTime", Codec.encrypt(String.format("%02d:%02d:%02d",
                        CODE_SECONDS / 3600, CODE_SECONDS / 60 % 60, CODE_SECONDS % 60)))
                .put("ReferenceId", Codec.encrypt(reference.getString("ReferenceId")))
                .put("ReferenceDateTime", Codec.encrypt(reference.getString("ReferenceDateTime")));
    }

    static void setOperation(JSONObject lock, String operation, int userId) throws Exception {
        boolean open = "O".equals(operation);
        lock.put("Operation", open ? 0 : 1).put("UserId", open ? userId : 0);
    }

    /** A new reference in the state's "references": who asked what of which lock, and when. */
    static JSONObject reference(AccessServer server, JSONObject site, JSONObject asset, JSONObject lock,
            JSONObject user, String operation, String status) throws Exception {
        if (!server.state.has("references")) {
            server.state.put("references", new JSONArray());
        }
        JSONArray references = server.state.getJSONArray("references");
        JSONObject reference = new JSONObject()
                .put("ReferenceId", String.valueOf(5001 + references.length()))
                .put("ReferenceDateTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                .put("UserId", user.getInt("UserId"))
                .put("SiteId", site.getString("SiteId"))
                .put("AssetName", asset.getString("AssetName"))
                .put("LockId", lock.getString("LockId"))
                .put("LockType", lock.getInt("LockType"))
                .put("Operation", operation)
                .put("Status", status);
        references.put(reference);
        return reference;
    }

    /**
     * The site as the screens read it: SiteId plain, SiteName, AssetName, LockId and CheckInLockId
     * encrypted; Operation 0 when the user has a lock open here, 2 when on the site, 1 otherwise.
     */
    static JSONObject siteAnswer(JSONObject site, JSONObject user) throws Exception {
        int userId = user.getInt("UserId");
        int operation = 1;
        if (checkIn(site, userId) != null) {
            operation = 2;
            for (JSONObject lock : locks(site)) {
                if (lock.getInt("Operation") == 0 && shownUser(site, lock) == userId) {
                    operation = 0;
                }
            }
        }
        JSONObject answer = new JSONObject()
                .put("SiteId", site.getString("SiteId"))
                .put("SiteName", Codec.encrypt(site.getString("SiteName")))
                .put("Operation", operation)
                .put("CheckInCount", site.getJSONArray("CheckIns").length());
        JSONObject prime = primeLock(site);
        if (prime != null) {
            answer.put("CheckInLockId", Codec.encrypt(prime.getString("LockId")))
                    .put("CheckInLockType", prime.getInt("LockType"));
        }
        JSONArray assetList = new JSONArray();
        JSONArray assets = site.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            JSONArray lockList = new JSONArray();
            JSONArray locks = asset.getJSONArray("locks");
            for (int j = 0; j < locks.length(); j++) {
                JSONObject lock = locks.getJSONObject(j);
                lockList.put(new JSONObject()
                        .put("LockId", Codec.encrypt(lock.getString("LockId")))
                        .put("LockType", lock.getInt("LockType"))
                        .put("LockStatus", lock.getInt("LockStatus"))
                        .put("Operation", lock.getInt("Operation"))
                        .put("UserId", shownUser(site, lock)));
            }
            assetList.put(new JSONObject()
                    .put("AssetName", Codec.encrypt(asset.getString("AssetName")))
                    .put("LockList", lockList));
        }
        return answer.put("AssetList", assetList);
    }

    /** The user's check-in on the site, or null. */
    static JSONObject checkIn(JSONObject site, int userId) throws Exception {
        return AccessServer.find(site.getJSONArray("CheckIns"), "UserId", userId);
    }

    /** The site's check-in lock: its first registered lock, or null. */
    static JSONObject primeLock(JSONObject site) throws Exception {
        for (JSONObject lock : locks(site)) {
            if (lock.getInt("LockStatus") == 2) {
                return lock;
            }
        }
        return null;
    }

    /** Whether the site is open: its check-in lock is. */
    static boolean isOpen(JSONObject site) throws Exception {
        JSONObject prime = primeLock(site);
        return prime != null && prime.getInt("Operation") == 0;
    }

    /** The user a lock shows: the check-in lock's holder while anyone is on the site, else its opener. */
    static int shownUser(JSONObject site, JSONObject lock) throws Exception {
        JSONArray checkIns = site.getJSONArray("CheckIns");
        if (lock == primeLock(site) && checkIns.length() > 0) {
            return checkIns.getJSONObject(0).getInt("UserId");
        }
        return lock.getInt("UserId");
    }

    static List<JSONObject> locks(JSONObject site) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        JSONArray assets = site.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONArray locks = assets.getJSONObject(i).getJSONArray("locks");
            for (int j = 0; j < locks.length(); j++) {
                all.add(locks.getJSONObject(j));
            }
        }
        return all;
    }

    /** The lock of the site with the id, any case, or null. */
    static JSONObject lock(JSONObject site, String lockId) throws Exception {
        for (JSONObject lock : locks(site)) {
            if (lock.getString("LockId").equalsIgnoreCase(lockId.trim())) {
                return lock;
            }
        }
        return null;
    }

    /** The asset that holds the lock. */
    static JSONObject asset(JSONObject site, JSONObject lock) throws Exception {
        JSONArray assets = site.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONArray locks = assets.getJSONObject(i).getJSONArray("locks");
            for (int j = 0; j < locks.length(); j++) {
                if (locks.getJSONObject(j) == lock) {
                    return assets.getJSONObject(i);
                }
            }
        }
        return null;
    }
}
