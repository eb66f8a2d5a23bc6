/*
 * Services of the access server stand-in (see AccessServer): the answer to a code request that
 * needs authorisation.
 *
 * The state they keep is the state's "references" (one per code given or asked for, as
 * GetLockAccessRequest records them: ReferenceId, ReferenceDateTime "yyyyMMddHHmmss", UserId,
 * SiteId, AssetName, LockId, Operation, Status). A "Pending" one, asked for a lock that needs
 * authorisation, becomes "Authorised" or "Denied" by the answer of the phone it was pushed to;
 * EXPIRY_SECONDS after it was asked for it has expired. The second GetLockAccessRequest, carrying
 * an authorised ReferenceId, gets the code (isAuthorised).
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;

class AuthServices {

    /** How long a request waits for its answer: the asset list's wait, 100 polls 3 s apart. */
    static final int EXPIRY_SECONDS = 300;

    static void register(AccessServer server) {
        // ActivityBleLckAlertMessage: Status 1 authorises, 0 denies; answers Result
        server.add("CodeAuthoriseResponse", request -> AccessServer.result("Result",
                answer(server, request, request.optInt("Status") == 1)));
        // the site access screen (WebServiceUtils.requestCodeAuthentication); answers RequestResult
        server.add("CodeAuthentication", request -> AccessServer.result("RequestResult",
                answer(server, request, request.optBoolean("Authorise"))));
    }

    /**
     * 1 once the pending reference is authorised or denied; 207 when it has expired; 404 for a
     * reference that is unknown or already answered; 161 for an unknown phone.
     */
    static int answer(AccessServer server, JSONObject request, boolean authorise) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) {
            return 161;
        }
        JSONObject reference = reference(server, request.optString("ReferenceId"));
        if (reference == null || !"Pending".equals(reference.optString("Status"))) {
            return 404;
        }
        if (expired(reference)) {
            reference.put("Status", "Expired");
            return 207;
        }
        reference.put("Status", authorise ? "Authorised" : "Denied").put("AnsweredBy", user.getInt("UserId"));
        return 1;
    }

    /**
     * Whether the request's ReferenceId names an authorised reference, not yet expired, that its
     * user asked for the request's lock: GetLockAccessRequest then gives the code.
     */
    static boolean isAuthorised(AccessServer server, JSONObject request) throws Exception {
        JSONObject user = server.user(request);
        JSONObject reference = reference(server, request.optString("ReferenceId"));
        return user != null && reference != null && "Authorised".equals(reference.optString("Status"))
                && !expired(reference) && reference.optInt("UserId") == user.getInt("UserId")
                && reference.optString("LockId").equalsIgnoreCase(request.optString("LockId"));
    }

    static JSONObject reference(AccessServer server, String referenceId) throws Exception {
        JSONArray references = server.state.optJSONArray("references");
        return AccessServer.find(references, "ReferenceId", referenceId.trim());
    }

    static boolean expired(JSONObject reference) throws Exception {
        long asked = new SimpleDateFormat("yyyyMMddHHmmss").parse(reference.getString("ReferenceDateTime")).getTime();
        return System.currentTimeMillis() - asked > EXPIRY_SECONDS * 1000L;
    }
}
