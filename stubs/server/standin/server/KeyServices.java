/*
 * Services of the access server stand-in (see AccessServer): a user's key, registered with its
 * serial and Bluetooth address, unregistered, or blocked (blacklisted for good).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

class KeyServices {

    static void register(AccessServer server) {
        server.add("RegisterUserKey", request -> registerUserKey(server, request));
        server.add("UnregisterUserKey", request -> removeUserKey(server, request, false));
        server.add("BlockUserKey", request -> removeUserKey(server, request, true));
    }

    /**
     * Records the key for the phone's user and answers the key system data masked with the
     * phone's Rand1 and a new Rand2: an unknown phone 161, a wrong PIN 100, a blocked key 103.
     */
    static JSONObject registerUserKey(AccessServer server, JSONObject request) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) {
            return AccessServer.result("Result", 161);
        }
        if (!UserServices.hasAccountPin(server, request)) {
            return AccessServer.result("Result", 100);
        }
        String serial = request.optString("KeySerialNumber");
        JSONArray blocked = blockedKeys(server);
        for (int i = 0; i < blocked.length(); i++) {
            if (blocked.getString(i).equals(serial)) {
                return AccessServer.result("Result", 103);
            }
        }
        user.put("KeySerialNumber", serial).put("BluetoothAddress", request.optString("BluetoothAddress"));
        return UserServices.keyData(AccessServer.result("Result", 1), request, user,
                serial.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Takes the key off its user; blocking also bars its serial from registering again. An unknown
     * phone 161, a wrong PIN 100, a serial that is not the user's key 109.
     */
    static JSONObject removeUserKey(AccessServer server, JSONObject request, boolean block) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) {
            return AccessServer.result("Result", 161);
        }
        if (!UserServices.hasAccountPin(server, request)) {
            return AccessServer.result("Result", 100);
        }
        String serial = request.optString("KeySerialNumber");
        if (serial.isEmpty() || !serial.equals(user.optString("KeySerialNumber"))) {
            return AccessServer.result("Result", 109);
        }
        user.remove("KeySerialNumber");
        user.remove("BluetoothAddress");
        if (block) {
            blockedKeys(server).put(serial);
        }
        return AccessServer.result("Result", 1);
    }

    static JSONArray blockedKeys(AccessServer server) throws Exception {
        if (!server.state.has("BlockedKeys")) {
            server.state.put("BlockedKeys", new JSONArray());
        }
        return server.state.getJSONArray("BlockedKeys");
    }
}
