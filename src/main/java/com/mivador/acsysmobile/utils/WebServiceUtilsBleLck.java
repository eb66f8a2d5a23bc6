package com.mivador.acsysmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.BuildConfig;
import com.mivador.acsysmobile.GlobalContext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Client of the customer's access server. A request is an HTTP POST of one JSON object, holding
 * the values the app has stored, to the stored server address followed by the service name. It
 * runs on its own thread; when it ends, the handler given to the constructor gets one message.
 */
public class WebServiceUtilsBleLck {

    public static final String POST_REQUEST = "POST";

    /**
     * Stored values sent with every request, under the name that follows "com.mivador.".
     */
    static final String[] STORED_KEYS = {"IMEI", "UserId", "UserType", "SiteId", "SiteId1", "SiteId2",
            "TicketId", "Pin", "LockId", "LockId1", "LockId2", "AssetName", "AssetName1", "AssetName2",
            "LockType", "Operation", "Status", "UserId2", "UserId.Enable", "KeySerialNumber",
            "BluetoothAddress", "KeyType", "OTP", "EmailId", "Cloud", "Rand1", "GPSLocation"};

    protected final Context mContext;
    final Handler mHandler;
    int mTimeOut = 30000;
    long mSleepTime = 0;
    String mResponseString = "";
    public JSONObject jsonResponse = null;
    public Map<String, Object> mapResponse = null;

    public WebServiceUtilsBleLck(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void setTimeOut(int timeOutMillis) {
        mTimeOut = timeOutMillis;
    }

    /** A pause before the request is sent. */
    public void setSleepTime(long sleepMillis) {
        mSleepTime = sleepMillis;
    }

    public void requestWinService(String serviceName) {
        requestWinService(serviceName, null);
    }

    public void requestWinService(String serviceName, String data) {
        JSONObject body = createRequest();
        try {
            if (data != null) {
                body.put("Data", data);
            }
        } catch (Exception e) {
            Logger.writeToSDFile(e.toString());
        }
        requestWebService(getServerUrl() + serviceName, body.toString(), POST_REQUEST, mTimeOut);
    }

    /**
     * The stored server address, URL-decoded, as "http://host:port/".
     */
    String getServerUrl() {
        String server = getPreferences().getString("com.mivador.ServerId", "");
        try {
            server = URLDecoder.decode(server, "UTF-8").trim();
        } catch (Exception e) {
            Logger.writeToSDFile(e.toString());
        }
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            server = "http://" + server;
        }
        return server.endsWith("/") ? server : server + "/";
    }

    SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(), 0);
    }

    /**
     * The request body: the stored values, the reference of an authorisation, the device token,
     * the app and its version, and the phone's time zone.
     */
    protected JSONObject createRequest() {
        JSONObject body = new JSONObject();
        Map<String, ?> stored = getPreferences().getAll();
        try {
            for (String key : STORED_KEYS) {
                Object value = stored.get("com.mivador." + key);
                if (value != null) {
                    body.put(key, value);
                }
            }
            body.put("ReferenceId", stored.get("key@referenceid"));
            body.put("DeviceToken", stored.get("key@device@token"));
            body.put("AppId", mContext.getPackageName());
            body.put("AppVersion", BuildConfig.VERSION_NAME);
            body.put("AppType", AActivityBase.currentAppVer);
            body.put("TimeZone", TimeZone.getDefault().getID());
        } catch (Exception e) {
            Logger.writeToSDFile(e.toString());
        }
        return body;
    }

    /**
     * Sends the body to the address on a new thread. The answer, or empty text when the request
     * fails, is kept for requestResponseString and the handler is told.
     */
    public void requestWebService(final String address, final String body, final String method, final int timeOut) {
        Logger.writeToSDFile("Request:::" + address);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = "";
                try {
                    if (mSleepTime > 0) {
                        Thread.sleep(mSleepTime);
                    }
                    response = send(address, body, method, timeOut);
                } catch (Exception e) {
                    Logger.writeToSDFile("Request failed:::" + e);
                }
                mResponseString = response;
                parse(response);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    static String send(String address, String body, String method, int timeOut) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public String requestResponseString() {
        return mResponseString == null ? "" : mResponseString;
    }

    public String getResponseString() {
        return requestResponseString();
    }

    public JSONObject getJSONResponse() {
        return jsonResponse;
    }

    public Map<String, Object> getMapResponse() {
        return mapResponse;
    }

    /**
     * Parses the answer into jsonResponse and mapResponse and returns its Result (-1 when missing
     * or unparsable). With showError, a code other than 1 shows its message.
     */
    public int isSuccess(String response, boolean showError) {
        int result = parse(response) ? jsonResponse.optInt("Result", -1) : -1;
        if (showError && result != 1) {
            String message = GlobalContext.getResponeString(mContext, String.valueOf(result));
            if (mContext instanceof AActivityBase) {
                ((AActivityBase) mContext).showMessageActivity(message);
            } else {
                ViewUtils.showLongToastMessage(mContext, message);
            }
        }
        return result;
    }

    /**
     * Keeps the answer in jsonResponse and mapResponse (null and empty when it is not a JSON
     * object); returns whether it was one.
     */
    boolean parse(String response) {
        jsonResponse = null;
        mapResponse = new HashMap<>();
        try {
            jsonResponse = new JSONObject(response);
            mapResponse = getMap(jsonResponse);
            return true;
        } catch (Exception e) {
            Logger.writeToSDFile("Response:::" + response);
            return false;
        }
    }

    public Object getJSONParam(String key, Object defValue) {
        if (jsonResponse != null && key != null && jsonResponse.has(key) && !jsonResponse.isNull(key)) {
            return jsonResponse.opt(key);
        }
        return defValue;
    }

    /** Every top-level field of the object. */
    public static Map<String, Object> getMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.opt(key));
        }
        return map;
    }

    /**
     * The array under the key, also when it was sent as JSON text; null when there is none.
     */
    public static JSONArray getJSONArray(JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null) {
            return null;
        }
        Object value = jsonObject.opt(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String) {
            return WebServiceUtils.normalizeJsonArray((String) value);
        }
        return null;
    }

    /**
     * The lock with the given id in the AssetList of a site answer, or null.
     */
    public static JSONObject getLockInfo(JSONObject siteResponse, String lockId) {
        JSONArray assets = getJSONArray(siteResponse, "AssetList");
        for (int i = 0; assets != null && lockId != null && i < assets.length(); i++) {
            JSONArray locks = getJSONArray(assets.optJSONObject(i), "LockList");
            for (int j = 0; locks != null && j < locks.length(); j++) {
                JSONObject lock = locks.optJSONObject(j);
                if (lock != null && lockId.equalsIgnoreCase(EncryptDecrypt.decryptText(lock.optString("LockId", "")))) {
                    return lock;
                }
            }
        }
        return null;
    }
}
