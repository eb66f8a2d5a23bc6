/* Services of the access server stand-in (see AccessServer): an admin's users and lock swaps. */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

class AdminServices {

    static void register(AccessServer server) {
        server.add("GetUserList", request -> userList(server, request));
        server.add("EnableUser", request -> enableUser(server, request));
        server.add("SwapBLELocks", request -> swapLocks(server, request));
    }

    /** The admin, or null when the phone's user is not one. */
    static JSONObject admin(AccessServer server, JSONObject request) throws Exception {
        JSONObject user = server.user(request);
        return user != null && user.getInt("UserType") == 1 ? user : null;
    }

    /** The users of the admin's account with their status; 119 for anyone else. */
    static JSONObject userList(AccessServer server, JSONObject request) throws Exception {
        JSONObject admin = admin(server, request);
        if (admin == null) {
            return AccessServer.result("Result", 119);
        }
        JSONArray list = new JSONArray();
        JSONArray users = server.state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getInt("AccountId") == admin.getInt("AccountId")) {
                list.put(new JSONObject().put("UserId", user.getInt("UserId"))
                        .put("UserName", Codec.encrypt(user.getString("Name")))
                        .put("UserStatus", user.getInt("UserStatus")));
            }
        }
        return AccessServer.result("Result", 1).put("UserList", list);
    }

    /** Sets the status (UserId.Enable) of the user UserId2 of the admin's account. */
    static JSONObject enableUser(AccessServer server, JSONObject request) throws Exception {
        JSONObject admin = admin(server, request);
        if (admin == null) {
            return AccessServer.result("Result", 119);
        }
        JSONObject user = AccessServer.find(server.state.getJSONArray("users"), "UserId", request.opt("UserId2"));
        if (user == null || user.getInt("AccountId") != admin.getInt("AccountId")) {
            return AccessServer.result("Result", 404);
        }
        user.put("UserStatus", request.getInt("UserId.Enable") == 1 ? 1 : 0);
        return AccessServer.result("Result", 1);
    }

    /** The asset of the site with the name, or null. */
    static JSONObject asset(JSONObject site, String assetName) throws Exception {
        return site == null ? null : AccessServer.find(site.getJSONArray("assets"), "AssetName", assetName);
    }

    /**
     * Moves the closed lock LockId1 from asset AssetName1 of site SiteId1 to asset AssetName2 of
     * site SiteId2: 125 when the lock or an asset is not there, 122 when the lock is open.
     */
    static JSONObject swapLocks(AccessServer server, JSONObject request) throws Exception {
        if (admin(server, request) == null) {
            return AccessServer.result("Result", 119);
        }
        JSONObject from = asset(server.site(request.optString("SiteId1")), request.optString("AssetName1"));
        JSONObject to = asset(server.site(request.optString("SiteId2")), request.optString("AssetName2"));
        JSONObject lock = from == null ? null : AccessServer.find(from.getJSONArray("locks"), "LockId", request.optString("LockId1"));
        if (lock == null || to == null) {
            return AccessServer.result("Result", 125);
        }
        if (lock.optInt("Operation", 1) == 0) {
            return AccessServer.result("Result", 122);
        }
        LockServices.remove(from.getJSONArray("locks"), lock);
        to.getJSONArray("locks").put(lock);
        return AccessServer.result("Result", 1);
    }
}
