/*
 * Stand-in for FirebaseInstanceId (Firebase Cloud Messaging cannot run here). The token is made
 * on this device once and kept in its preferences, as a registration token stays with the install.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "stand-in.firebase.iid";

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).commit();
            }
            final String token = context.getPackageName() + ":" + id;
            final String instanceId = id;
            return Task.forResult(new InstanceIdResult() {
                public String getId() {
                    return instanceId;
                }

                public String getToken() {
                    return token;
                }
            });
        } catch (Exception e) {
            return Task.forException(e);
        }
    }
}
