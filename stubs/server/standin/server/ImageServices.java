/*
 * Services of the access server stand-in (see AccessServer): the records of the photos taken
 * before and after an access, and the photos themselves.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

class ImageServices {

    static void register(AccessServer server) {
        server.add("PreImageProcessing", request -> store(server, request, false));
        server.add("PostImageProcessing", request -> store(server, request, true));
    }

    /**
     * Keeps each record of the array sent under "Data" (JSON text) in the state's "images", one
     * entry per reference, action and capture time; the post step adds the photo. Both clients
     * read the answer: WebServiceUtilsBleLck's "Result", WebServiceUtils' "RequestResult". 1 when
     * every record was kept, 99 (wrong request format) when one has no ReferenceId or there is
     * no array.
     */
    static JSONObject store(AccessServer server, JSONObject request, boolean withPhoto) throws Exception {
        int code = 99;
        JSONArray records = array(request.opt("Data"));
        if (records != null && records.length() > 0) {
            code = 1;
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                if (record == null || record.optString("ReferenceId").trim().isEmpty()) {
                    code = 99;
                    continue;
                }
                JSONObject kept = entry(server, record);
                for (String field : new String[]{"ReferenceId", "ReferenceDateTime", "CaptureDateTime",
                        "UserId", "SiteId", "AssetId", "LockId", "Action", "Operation"}) {
                    if (record.has(field)) {
                        kept.put(field, record.get(field));
                    }
                }
                if (withPhoto && record.has("PhotoString")) {
                    kept.put("PhotoString", record.getString("PhotoString"));
                }
            }
        }
        return new JSONObject().put("Result", code).put("RequestResult", code);
    }

    /** The kept entry of the record's reference, action and capture time; a new one if none. */
    static JSONObject entry(AccessServer server, JSONObject record) throws Exception {
        JSONArray images = server.state.optJSONArray("images");
        if (images == null) {
            images = new JSONArray();
            server.state.put("images", images);
        }
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            if (image.optString("ReferenceId").equals(record.optString("ReferenceId"))
                    && image.optString("Action").equals(record.optString("Action"))
                    && image.optString("CaptureDateTime").equals(record.optString("CaptureDateTime"))) {
                return image;
            }
        }
        JSONObject image = new JSONObject();
        images.put(image);
        return image;
    }

    /** The array the field holds, also when it came as JSON text; null when it holds none. */
    static JSONArray array(Object value) {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        try {
            return value instanceof String ? new JSONArray((String) value) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
