/*
 * Receives push messages and turns either the data map or a JSON notification body into one
 * key/value map for handleData. handleData decrypts the "Description" field into a JSON array of
 * Key/Value pairs held in notifyData, records the code, description and message in the app's
 * SharedPreferences, then branches on the notification code. One code only stores gateway, server
 * and cloud settings; the others build a title and text from notifyData and post a system
 * notification through sendNotification. mContext is set at the start of onMessageReceived, and
 * setAppData, sendNotification and the process methods all read it, so they depend on a message
 * having arrived first.
 */
package com.mivador.acsysmobile.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mivador.acsysmobile.ActivityMain;
import com.mivador.acsysmobile.K;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.activitybase.ActivityBaseLogin;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.SharedPrefDB;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements K {
    private static final String TAG = "Mivador";
    /**
     * Assigned to this service on each onMessageReceived; every preference write and notification
     * build goes through it.
     */
    public Context mContext = null;
    JSONObject jsonData = null;
    /**
     * Decrypted pairs from the latest Description, filled by setData and read by getData; when a
     * message has no Description, setData is not called and the previous message's pairs stay in
     * place.
     */
    HashMap<String, String> notifyData = null;
    /**
     * Indexed by the numeric "Operation" value, e.g. Operation "2" gives "Check-In"; accessedType
     * uses the same indexes for past-tense wording.
     */
    public static final String[] accessType = new String[]{"Open", "Close", "Check-In", "Check-Out"};
    public static final String[] accessedType = new String[]{"Opened", "Closed", "CheckedIn", "CheckedOut"};

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        mContext = this;

        Log.d("Mivador", "From: " + remoteMessage.getFrom());
        Log.d("Mivador", "Time: " + remoteMessage.getSentTime());
        Log.d("Mivador", "MsgId: " + remoteMessage.getMessageId());
        Log.d("Mivador", "MsgType: " + remoteMessage.getMessageType());

        boolean isMessageData = false;
        // A non-empty data payload takes precedence, and the notification body is only parsed when
        // the data map is empty.
        if (remoteMessage.getData().size() > 0) {
            isMessageData = true;
            Log.d("Mivador", "Message data payload: " + remoteMessage.getData());
            Logger.writeToSDFile("DATA");

            handleData(remoteMessage.getData());
        }

        if (isMessageData == false) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                Logger.writeToSDFile("NOTIFICATION");
                Logger.writeToSDFile(remoteMessage.getNotification().getBody());
                String body = notification.getBody();
                try {

                    // The body must be a JSON object holding all three keys; getString throws when
                    // any is missing, and the empty catch then drops the whole message.
                    JSONObject jo = new JSONObject(body);
                    Logger.writeToSDFile(jo.toString());

                    HashMap<String, String> map = new HashMap<>();
                    map.put("NotificationId", jo.getString("NotificationId"));
                    map.put("NotificationCode", jo.getString("NotificationCode"));
                    map.put("Description", jo.getString("Description"));

                    handleData(map);
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
    }


    /**
     * Builds a tap action that opens ActivityMain in a fresh task; with request code 0 and
     * FLAG_UPDATE_CURRENT, a later call reuses the same PendingIntent and replaces its extras.
     */
    PendingIntent getPendingIntent() {
        Intent notificationIntent = new Intent(this, ActivityMain.class);
        // Set the Activity to start in a new, empty task
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = null;
        pendingIntent = PendingIntent.getActivity(this,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if(pendingIntent == null) {
            Logger.writeToSDFile("Intent is empty");
        }

        return pendingIntent;
    }

    /**
     * Only the site-handover and authentication-request codes get a tap action (ActivityBaseLogin
     * with its parent stack); other notifications are posted with no content intent. The
     * notification id is also the replace key, so posting the same id again replaces the earlier
     * notification.
     */
    private void sendNotification(int notificationId, String notificationTitle, String notificationText, String dataKey, String dataValue) {
        PendingIntent pendingIntent = null;

        if(notificationId == NCODE_SITEHANDOVER || notificationId == NCODE_AUTHENTICATION_REQ) {
            Intent notifyIntent = new Intent(this, ActivityBaseLogin.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(notifyIntent);
            pendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

        }

        if(pendingIntent == null) {
            Logger.writeToSDFile("PendingIntent is empty");
        }

        // The dataKey/dataValue pair is saved before the notification is posted, so the stored
        // value is already in place when the user opens the app.
        setAppData(dataKey, dataValue);

        String channelId = mContext.getString(R.string.default_fcm_channel);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setAutoCancel(false);
                if(pendingIntent != null) {
                    notificationBuilder.setContentIntent(pendingIntent);
                }

        try {
            // The default notification sound is played directly here, separately from the
            // channel's own sound; any failure is only printed.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext.getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification is not shown without a channel; re-creating a
            // channel with an existing id and unchanged values has no effect, so calling this on
            // every message is harmless.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The dismiss code cancels the earlier site-handover notification by its fixed id and sets
        // a flag in preferences; it then still posts its own notification below.
        if(notificationId == NCODE_SITEHANDOVER_DISMISS) {
            // auto dismiss site notification alert
            try {
                setAppBoolData("key@dismiss@alert", true);
                notificationManager.cancel(NCODE_SITEHANDOVER);
            } catch(Exception ex) {}
        }

        // Most callers pass the notification code as the id, so a new message with the same code
        // replaces the old one; processAccessNotification passes a time-derived id instead.
        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

    public void setJsonData(JSONObject json) {
        jsonData = json;
    }

    /**
     * Returns "" rather than null when there is no JSON set or the key is absent.
     */
    public Object getJsonData(String key) {
        if(key != null && jsonData != null) {
            try {
                if(jsonData.has(key) == true) {
                    return  jsonData.get(key);
                }
            } catch (Exception ex) {
            }
        }

        return "";
    }

    /**
     * Expects a JSON array like [{"Key":"User","Value":<encrypted>}], and each Value is decrypted
     * before storing. Entries missing Key or Value are skipped one by one. Because the map is
     * cleared before parsing, an unparsable array leaves it empty.
     */
    void setData(String json) {
        if(json != null) {
            try {
                if(notifyData == null) {
                    notifyData = new HashMap<>();
                }

                notifyData.clear();
                JSONArray jSonArray = new JSONArray(json);
                for(int i= 0 ; i < jSonArray.length() ; i++) {
                    JSONObject jo = jSonArray.getJSONObject(i);

                    try {
                        String key = jo.getString("Key");
                        String value = jo.getString("Value");

                        value = EncryptDecrypt.decryptText(value);

                        notifyData.put(key, value);

                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns null both for a missing key and for a map that was never filled.
     */
    String getData(String key) {
        if(notifyData == null || key == null) {
            return null;
        }
        if(notifyData.containsKey(key) == true) {
            return notifyData.get(key);
        }
        return null;
    }

    /**
     * Same lookup as getData(String), but returns defValue where that one returns null.
     */
    String getData(String key, String defValue) {
        if(notifyData == null || key == null) {
            return defValue;
        }

        if(notifyData.containsKey(key) == true) {
            return notifyData.get(key);
        }
        return defValue;
    }

    /**
     * Turns one message map into stored preferences plus at most one notification, with the branch
     * chosen by NotificationCode.
     */
    public void handleData(Map<String, String> hMap) {
        // Both stay -1 when their key is missing or does not parse, and a code of -1 selects the
        // test branch below.
        int notificationId = -1;
        int notificationCode = -1;
        String notificationDesc = null;
        String notificationMsg = "";

        if(hMap != null) {
            Logger.writeToSDFile(hMap.toString());

            if(hMap.containsKey("NotificationId") == true) {
                try {
                    // The id is parsed without trimming, unlike the code, so surrounding spaces
                    // leave it at -1.
                    notificationId = Integer.parseInt(hMap.get("NotificationId"));
                } catch (Exception ex) {}
            }

            if (hMap.containsKey("Description") == true) {
                notificationDesc = hMap.get("Description");
                // Description is decrypted here as a whole and then each Value inside it is
                // decrypted again in setData.
                notificationDesc = EncryptDecrypt.decryptText(notificationDesc);
                setData(notificationDesc);
            }

            if(hMap.containsKey("NotificationCode") == true) {
                try {
                    notificationCode = Integer.parseInt(hMap.get("NotificationCode").trim());
                } catch (Exception ex) {}
            }

            try {
                // getData returns null when the payload has no "message" pair; SharedPreferences
                // treats putString with null as removing the key.
                notificationMsg = getData("message");
            } catch (Exception ex) {}

            String key = "key@push@notify"  + "@code";
            // These three entries are written for every message, before the code-specific
            // handling.
            setAppData(key, String.valueOf(notificationCode));

            key = "key@push@notify"  + "@desc";
            setAppData(key, notificationDesc);

            key = "key@push@notify"  + "@msg";
            setAppData(key, notificationMsg);

            if(notificationCode == NCODE_UPDATE_INFO) {
                // server notification
                // get gateway info
                try {
                    // These values come from the pairs that setData decrypted, and a missing pair
                    // leaves its stored setting unchanged.
                    String gatewayHandler             = getData("smsgateway");
                    String serverId             = getData("serverid");
                    String cloudHandler         = getData("relayid");
                    String cloudAddress          = "";
                    if(gatewayHandler != null) {
                        setAppData("com.mivador.Gateway", gatewayHandler);
                    }
                    if(serverId != null) {
                        setAppData("com.mivador.ServerId", serverId);
                    }
                    if(cloudHandler != null) {
                        cloudAddress = cloudHandler.trim().toLowerCase();
                        if(cloudAddress.startsWith("http") == false) {
                            cloudAddress = "http://" + cloudAddress + "/";
                        }
                        if(cloudAddress.endsWith("/") == false) {
                            cloudAddress = cloudAddress + "/";
                        }

                        setAppData("com.mivador.Cloud", cloudAddress);
                    }
                } catch (Exception ex) {}

                // This code only updates settings and shows no notification.
                return;
            } else if(notificationCode == -1) {
                // A missing or unparsable code posts a fixed "Testing" notification with id -1.
                sendNotification(notificationCode, mContext.getString(R.string.app_name), "Testing", "key@push@notify", String.valueOf(notificationCode));
                return;
            } else if (notificationCode == NCODE_AUTHENTICATION_REQ || notificationCode == NCODE_AUTHENTICATION_CODE || notificationCode == NCODE_AUTHENTICATION_DECLINED || notificationCode == NCODE_AUTHENTICATION_NOTAUTH || notificationCode == NCODE_ACCESS_NOTIFICATION) {
                // keep the last notification in preferences
                setIntAppData("key@pnotification@id", notificationId);
                // The id is stored twice, as an int and as a string reference id, and the matching
                // code and description are stored beside it, so the last message of these kinds
                // can be read back.
                setAppData("key@referenceid", String.valueOf(notificationId));
                setIntAppData("key@pnotification@code", notificationCode);
                setAppData("key@pnotification@desc", notificationDesc);
            }

            if(notificationCode == NCODE_SITEHANDOVER) {
                // The "#KEY#" placeholder in the string resource is replaced with the decrypted
                // "message" value.
                String notificationBody = mContext.getString(R.string.notification_sitehandover).replace("#KEY#", notificationMsg);
                sendNotification(notificationCode, mContext.getString(R.string.app_name), notificationBody, "key@push@notify", String.valueOf(notificationCode));
            } else if(notificationCode == NCODE_SITEHANDOVER_DISMISS) {
                String notificationBody = mContext.getString(R.string.notification_sitetakeover).replace("#KEY#", notificationMsg);
                sendNotification(notificationCode, mContext.getString(R.string.app_name), notificationBody, "key@push@notify", String.valueOf(notificationCode));
            } else if(notificationCode == NCODE_AUTHENTICATION_REQ) {

                // update sharedPref
                SharedPrefDB db = new SharedPrefDB(this, "com.mivador.dbTable.codeAuthorisation");
                // The row is keyed by the notification id and holds the decrypted description
                // JSON, and it is written before the notification is shown.
                db.updateRow(String.valueOf(notificationId), notificationDesc);

                // authorisation notification
                processAccessAuthorisation();
            } else if(notificationCode == NCODE_AUTHENTICATION_DECLINED) {
                // authorisation declined notification
                String notificationBody = "Access authorisation declined";
                sendNotification(notificationCode, mContext.getString(R.string.app_name), notificationBody, "key@push@notify", String.valueOf(notificationCode));
            } else if(notificationCode == NCODE_AUTHENTICATION_NOTAUTH) {
                // authorisation not authorised notification
                String notificationBody = "Access authorisation not authorised";
                sendNotification(notificationCode, mContext.getString(R.string.app_name), notificationBody, "key@push@notify", String.valueOf(notificationCode));
            } else if(notificationCode == NCODE_ACCESS_NOTIFICATION) {
                // access notification
                processAccessNotification();
            }
        }
    }

    /**
     * Title is "<User> need access to <type>" and text comes from lock, asset and site, e.g.
     * Operation "0", User "u1", LockId "l1", AssetName "gate", SiteId "s9" gives "u1 need access
     * to Open" and " L1 at GATE of site S9".
     */
    public void processAccessAuthorisation() {

        int accessOp = -1;
        try {
            // A missing or non-numeric Operation makes parseInt throw, leaving -1 so that no
            // access type is appended.
            accessOp = Integer.parseInt(getData("Operation"));
        } catch (Exception ex) {}
        String msgPrefix = getData("User") + " need access to ";

        if(accessOp != -1 && accessOp < accessType.length) {
            msgPrefix += accessType[accessOp];
        }

        // SiteId defaults to "" so toUpperCase is always callable, while LockId and AssetName
        // default to null to select the branch below.
        String siteId = getData("SiteId", "");
        String lockId = getData("LockId", null);
        String assetName = getData("AssetName", null);

        String msgSiteInfo = "";

        if(lockId != null && assetName != null) {
            msgSiteInfo = " " + lockId.toUpperCase() + " at " + assetName.toUpperCase() + " of site " + siteId.toUpperCase();
        } else if(assetName != null) {
            msgSiteInfo = " " +assetName.toUpperCase() + " of site " + siteId.toUpperCase();
        } else  {
            // With no asset name the text is only the site, e.g. "  site S9".
            msgSiteInfo += "  site " + siteId.toUpperCase();
        }

        sendNotification(NCODE_AUTHENTICATION_REQ, msgPrefix, msgSiteInfo, "key@push@notify", String.valueOf(NCODE_AUTHENTICATION_REQ));
    }

    /**
     * Builds text like "u1 has closed DOOR (S2)" for Operation "1", User "u1", AssetName "door",
     * SiteId "s2", and a title carrying the payload's DateTime.
     */
    public void processAccessNotification() {

        int accessOp = -1;
        try {
            accessOp = Integer.parseInt(getData("Operation"));
        } catch (Exception ex) {}

        String username = getData("User");
        String  msgPrefix        = username + " has ";

        if(accessOp != -1 && accessOp < accessedType.length) {
            msgPrefix += accessedType[accessOp].toLowerCase();
        } else {
            msgPrefix += "accessed ";
        }

        // Unlike in processAccessAuthorisation, SiteId has no default here, and a null value drops
        // the site part entirely.
        String siteId = getData("SiteId");
        String lockId = getData("LockId", null);
        String assetName = getData("AssetName", null);

        if(assetName != null && siteId != null) {
            msgPrefix += " " + assetName.toUpperCase() + " (" + siteId.toUpperCase() + ")";
        } else if(siteId != null) {
            msgPrefix += " " + siteId.toUpperCase();
        }

        String date = getData("DateTime");

        // The id is the last five digits of the current millisecond time, so it is in 0..99999
        // (e.g. a time ending 12345 gives 12345), and successive access notifications usually
        // stack rather than replace each other.
        int notificationId = (int) (System.currentTimeMillis() % 100000L);
        String  notificationTitle = "Access Notification " + date;
        sendNotification(notificationId, notificationTitle, msgPrefix, "key@push@notify", String.valueOf(NCODE_ACCESS_NOTIFICATION));

    }

    /**
     * Writes to the preferences file named after the package, with commit so the write finishes
     * before returning; a null key is ignored.
     */
    public void setAppData(String key, String data) {

        if(key != null) {
            Logger.log(key + ":::" + data);
            SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            prefs.edit().putString(key, data).commit();
        }
    }

    /**
     * Same file and null-key rule as setAppData, storing an int.
     */
    public void setIntAppData(String key, int data) {

        if(key != null) {
            Logger.log(key + ":::" + data);
            SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            prefs.edit().putInt(key, data).commit();
        }
    }

    /**
     * Same file and null-key rule as setAppData, without logging.
     */
    public void setAppBoolData(String key, boolean data) {

        if(key != null) {
            SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            prefs.edit().putBoolean(key, data).commit();
        }
    }


    /**
     * A WorkManager worker that only logs and reports success; as an inner class it holds a
     * reference to the enclosing service.
     */
    class MyWorker extends Worker  {
        public MyWorker(@NonNull Context appContext,@NonNull WorkerParameters workerParams) {
            super(appContext, workerParams);

            if(appContext != null) {
                Logger.writeToSDFile("MyWorker:::" + appContext.getPackageName());
            }
        }

        @Override
        @NonNull
        public Result doWork() {
            Logger.writeToSDFile("Performing long running task in scheduled job");

            return Result.success();
        }
    }
}
