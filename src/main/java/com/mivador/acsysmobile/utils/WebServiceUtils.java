package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * The access server's requests that have a fixed service name each; they answer RequestResult.
 * The transport is that of WebServiceUtilsBleLck.
 */
public class WebServiceUtils extends WebServiceUtilsBleLck {

    public WebServiceUtils(Context context, Handler handler) {
        super(context, handler);
    }

    void request(String serviceName, String key, Object value) {
        JSONObject body = createRequest();
        try {
            body.put(key, value);
        } catch (Exception e) {
            Logger.writeToSDFile(e.toString());
        }
        requestWebService(getServerUrl() + serviceName, body.toString(), POST_REQUEST, mTimeOut);
    }

    public void requestSiteLocation() {
        requestWinService("GetSiteLocation");
    }

    /** Operation, check-ins and assets of the stored site. */
    public void requestSiteStatus() {
        requestWinService("GetSiteStatus");
    }

    /** The site status of the stored ticket. */
    public void requestSiteStatusATC() {
        requestWinService("GetSiteStatusATC");
    }

    /**
     * The code for an operation of the stored site: check-in or check-out ("CI" or "CO"), or the
     * open or close code ("O" or "C") that is handed to the BLE key.
     */
    public void requestCGSCode(String operation) {
        request("RequestCGSCode", "Operation", operation);
    }

    /** An admin's answer to the stored reference: authorise or deny. */
    public void requestCodeAuthentication(boolean authorise) {
        request("CodeAuthentication", "Authorise", authorise);
    }

    /** The records of photos: before the upload, or with the photos after it. */
    public void requestImageUpload(boolean isPre, JSONArray images) {
        request(isPre ? "PreImageProcessing" : "PostImageProcessing", "Data", images.toString());
    }

    public void requestAppInformation(Activity activity, String appVersion, String appInfoStatus) {
        JSONObject info = new JSONObject();
        try {
            info.put("AppVersion", appVersion);
            info.put("AppInfoStatus", appInfoStatus);
            info.put("Model", android.os.Build.MODEL);
            info.put("OSVersion", android.os.Build.VERSION.RELEASE);
        } catch (Exception e) {
            Logger.writeToSDFile(e.toString());
        }
        request("SendAppInformation", "AppInformation", info);
    }

    public void sendAppInfo(String appId) {
        request("SendAppInfo", "AppId", appId);
    }

    /** The value under the key in the type of the default; the default when there is none. */
    public static Object getJson(JSONObject jsonObject, String key, Object defValue) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return defValue;
        }
        return convert(jsonObject.opt(key), defValue);
    }

    public static Object getMap(Map<String, Object> map, String key, Object defValue) {
        if (map == null || map.get(key) == null || map.get(key) == JSONObject.NULL) {
            return defValue;
        }
        return convert(map.get(key), defValue);
    }

    static Object convert(Object value, Object defValue) {
        try {
            if (defValue instanceof Integer) {
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            } else if (defValue instanceof Float) {
                return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
            } else if (defValue instanceof Boolean) {
                return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString().trim());
            } else if (defValue instanceof String) {
                return value.toString();
            }
        } catch (Exception e) {
            return defValue;
        }
        return value;
    }

    public static JSONObject cloneJSON(JSONObject jsonObject) {
        try {
            return new JSONObject(jsonObject.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The array a JSON text holds, or null. */
    public static JSONArray normalizeJsonArray(String text) {
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns its argument unchanged: the app decodes none of its hidden addresses.
     */
    public static String base64Decoding(String text) {
        return text;
    }
}
