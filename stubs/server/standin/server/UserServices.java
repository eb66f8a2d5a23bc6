/* Services of the access server stand-in (see AccessServer): registering a phone. */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Random;

class UserServices {

    /** The app's Rand1 when it has none stored. */
    static final int DEFAULT_RAND1 = 2086416814;

    static void register(AccessServer server) {
        server.add("ValidateUser", request -> validateUser(server, request));
        server.add("ValidateOTP", request -> validateOtp(server, request));
    }

    /**
     * A known, active phone with the account PIN gets its user data (162 first when it needs an
     * OTP); an unknown phone 161, a disabled user 111, a wrong PIN 100.
     */
    static JSONObject validateUser(AccessServer server, JSONObject request) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) {
            return AccessServer.result("Result", 161);
        }
        if (user.getInt("UserStatus") != 1) {
            return AccessServer.result("Result", 111);
        }
        if (!hasAccountPin(server, request)) {
            return AccessServer.result("Result", 100);
        }
        return userData(server, user, request).put("Result", user.has("OTP") ? 162 : 1);
    }

    /** 1 when the OTP is the one the phone's user was given, 0 otherwise. */
    static JSONObject validateOtp(AccessServer server, JSONObject request) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) {
            return AccessServer.result("Result", 161);
        }
        return AccessServer.result("Result", user.optString("OTP").equals(request.optString("OTP")) ? 1 : 0);
    }

    /** What a registration stores: the user, the permission matrix and the key system data. */
    static JSONObject userData(AccessServer server, JSONObject user, JSONObject request) throws Exception {
        JSONObject answer = new JSONObject()
                .put("UserId", user.getInt("UserId"))
                .put("UserType", user.getInt("UserType"))
                .put("UserStatus", user.getInt("UserStatus"))
                .put("CheckGPS", false)
                .put("CodeType", 5)
                .put("TimeZone", 0.0)
                .put("AccountId", user.getInt("AccountId"))
                .put("smsgateway", server.state.getString("SMSGateway"))
                .put("KeyType", user.getString("KeyType"))
                .put("KeySerialNumber", Codec.encrypt(user.optString("KeySerialNumber", "")));
        JSONArray permission = new JSONArray();
        JSONObject granted = user.getJSONObject("Permission");
        for (Iterator<String> keys = granted.keys(); keys.hasNext(); ) {
            String key = keys.next();
            permission.put(new JSONObject().put("Key", key).put("Value", granted.getInt(key)));
        }
        answer.put("Permission", permission);
        String system = "SYS" + user.getInt("AccountId");
        return keyData(answer, request, user, (system + "-ID").getBytes(StandardCharsets.US_ASCII));
    }

    /** Whether the request carries the account's PIN. */
    static boolean hasAccountPin(AccessServer server, JSONObject request) {
        return request.optString("Pin").equals(server.state.optString("AccountPin", "1234"));
    }

    /**
     * The key system data of the user's account (KeySysId as given), masked with the phone's
     * Rand1 and a new Rand2, put into the answer.
     */
    static JSONObject keyData(JSONObject answer, JSONObject request, JSONObject user, byte[] keySysId) throws Exception {
        int rand1 = request.optInt("Rand1", DEFAULT_RAND1);
        int rand2 = new Random().nextInt();
        String system = "SYS" + user.getInt("AccountId");
        return answer.put("Rand2", rand2)
                .put("KeySysId", Codec.mask(rand1, rand2, keySysId))
                .put("KeySysPassword", Codec.mask(rand1, rand2, (system + "-KEY").getBytes(StandardCharsets.US_ASCII)))
                .put("SysPassword", Codec.mask(rand1, rand2, (system + "-PWD").getBytes(StandardCharsets.US_ASCII)));
    }
}
