/*
 * Services of the access server stand-in (see AccessServer): registering a BLE lock to an asset
 * and deleting it, and the code of a BLE lock's password for a user.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;

class LockServices {

    static final SecureRandom RANDOM = new SecureRandom();

    static void register(AccessServer server) {
        server.add("RegisterLock", request -> registerLock(server, request));
        server.add("UpdateLockStatus", request -> updateLockStatus(server, request));
        server.add("PreDeleteLock", request -> preDeleteLock(server, request));
        server.add("DeleteLock", request -> deleteLock(server, request));
    }

    /**
     * An admin adds the lock id to the site's asset as a BLE lock not yet registered (LockStatus
     * 1), with a new 9-digit password, which the answer carries encrypted. An id already
     * registered anywhere answers 404; an unregistered entry of the id is replaced.
     */
    static JSONObject registerLock(AccessServer server, JSONObject request) throws Exception {
        if (!isAdmin(server, request)) {
            return AccessServer.result("Result", 403);
        }
        JSONObject site = server.site(request.optString("SiteId"));
        JSONObject asset = site == null ? null
                : AccessServer.find(site.getJSONArray("assets"), "AssetName", request.optString("AssetName"));
        if (asset == null) {
            return AccessServer.result("Result", 125);
        }
        String lockId = request.optString("LockId").trim().toUpperCase();
        JSONObject[] found = lock(server, lockId);
        if (found != null && found[1].getInt("LockStatus") != 1) {
            return AccessServer.result("Result", 404);
        }
        if (found != null) {
            remove(found[0].getJSONArray("locks"), found[1]);
        }
        String password = String.valueOf(100000000 + RANDOM.nextInt(900000000));
        asset.getJSONArray("locks").put(new JSONObject().put("LockId", lockId).put("LockType", 7)
                .put("LockStatus", 1).put("Password", password).put("Operation", 1).put("UserId", 0));
        return AccessServer.result("Result", 1).put("LockPassword", Codec.encrypt(password));
    }

    /** The lock took its password (Status 1): the pending lock becomes registered (LockStatus 2). */
    static JSONObject updateLockStatus(AccessServer server, JSONObject request) throws Exception {
        if (!isAdmin(server, request)) {
            return AccessServer.result("Result", 403);
        }
        JSONObject[] found = lock(server, request.optString("LockId"));
        if (found == null || found[1].getInt("LockStatus") != 1 || request.optInt("Status") != 1) {
            return AccessServer.result("Result", 404);
        }
        found[1].put("LockStatus", 2);
        return AccessServer.result("Result", 1);
    }

    /** The password of a registered, closed BLE lock, encrypted, for putting it back to default. */
    static JSONObject preDeleteLock(AccessServer server, JSONObject request) throws Exception {
        if (!isAdmin(server, request)) {
            return AccessServer.result("Result", 403);
        }
        JSONObject[] found = lock(server, request.optString("LockId"));
        if (found == null || found[1].getInt("LockType") != 7 || found[1].getInt("LockStatus") == 1) {
            return AccessServer.result("Result", 404);
        }
        if (found[1].optInt("Operation", 1) == 0) {
            return AccessServer.result("Result", 122);
        }
        return AccessServer.result("Result", 1).put("LockPassword", Codec.encrypt(found[1].getString("Password")));
    }

    /** The lock is back on its default password (Status 1): it leaves its asset. */
    static JSONObject deleteLock(AccessServer server, JSONObject request) throws Exception {
        if (!isAdmin(server, request)) {
            return AccessServer.result("Result", 403);
        }
        JSONObject[] found = lock(server, request.optString("LockId"));
        if (found == null || found[1].getInt("LockStatus") == 1) {
            return AccessServer.result("Result", 404);
        }
        if (request.optInt("Status") != 1) {
            return AccessServer.result("Result", 0);
        }
        remove(found[0].getJSONArray("locks"), found[1]);
        return AccessServer.result("Result", 1);
    }

    /** Locks are managed by admins (UserType 1) only. */
    static boolean isAdmin(AccessServer server, JSONObject request) throws Exception {
        return AdminServices.admin(server, request) != null;
    }

    /** The asset and the lock with the id, any case, on any site, or null. */
    static JSONObject[] lock(AccessServer server, String lockId) throws Exception {
        JSONArray sites = server.state.getJSONArray("sites");
        for (int i = 0; i < sites.length(); i++) {
            JSONArray assets = sites.getJSONObject(i).getJSONArray("assets");
            for (int j = 0; j < assets.length(); j++) {
                JSONArray locks = assets.getJSONObject(j).getJSONArray("locks");
                for (int k = 0; k < locks.length(); k++) {
                    if (locks.getJSONObject(k).getString("LockId").equalsIgnoreCase(lockId.trim())) {
                        return new JSONObject[]{assets.getJSONObject(j), locks.getJSONObject(k)};
                    }
                }
            }
        }
        return null;
    }

    static void remove(JSONArray array, JSONObject item) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.opt(i) == item) {
                array.remove(i);
            }
        }
    }
}
