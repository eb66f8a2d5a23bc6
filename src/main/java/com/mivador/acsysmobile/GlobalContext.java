/*
 * Application subclass whose onCreate loads the app type, keeps itself as a static instance and
 * marks the session alive. It also starts a repeating timer that samples whether this package is
 * in front, and sets up Firebase messaging. The session flag lives in package-named
 * SharedPreferences under key@session. checkSession writes "false" there once the app has been
 * behind another package for over 30 s, unless the current activity is a login screen. Response
 * texts come through one lazily created, shared GetResponseMessage.
 */
package com.mivador.acsysmobile;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mivador.acsysmobile.activitybase.ActivityBaseLogin;
import com.mivador.acsysmobile.utils.GetResponseMessage;
import com.mivador.acsysmobile.utils.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

public class GlobalContext extends Application {

    private static final String TAG = "GlobalContext";
    static GlobalContext mContext;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    public static GlobalContext getInstance() {
        return mContext;
    }

    static GetResponseMessage mGetResponseManager = null;
    public static boolean isImageProcessing = true;

    @Override
    public void onCreate() {
        super.onCreate();
        AActivityBase.loadAppType(this.getApplicationContext());
        Logger.writeToSDFile("acsysmobileble : 2019071618");
        mContext = this;
        // Installs an empty VM policy, so no VM violations are detected or penalized.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // Each new process starts with the session marked alive.
        setSession("true");
        initSessionChecker();
        initializeFirebase();
    }

    public void initializeFirebase() {
        // From Android O notifications need a channel. It is created at low importance before
        // Firebase is set up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = getString(R.string.default_fcm_channel);
            String channelName = getString(R.string.default_fcm_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }
        FirebaseApp.initializeApp(this);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure nothing is stored and the topic subscription is skipped.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        String deviceToken = task.getResult().getToken();
                        Logger.writeToSDFile("FCM_ID:::" + deviceToken);
                        // The token is stored even when null, and putString with null removes the
                        // key. Only a non-null token leads to the topic subscription.
                        setAppData("key@device@token", deviceToken);
                        if (deviceToken != null) {
                            subscribeToGlobal();
                        }
                    }
                });
    }

    void subscribeToGlobal() {
        FirebaseMessaging.getInstance().subscribeToTopic("global")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Logger.writeToSDFile("Subscribed to global successfully");
                        }
                    }
                });
    }

    public void setAppData(String key, String value) {
        if (key == null) {
            return;
        }
        // commit writes synchronously. A null key is ignored.
        getSharedPreferences(this.getPackageName(), 0).edit()
                .putString(key, value).commit();
    }

    @Override
    public void onTerminate() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onTerminate();
    }

    public static GetResponseMessage getResponeHandler(Context context) {
        // Created once from the first non-null context, then shared. If no manager exists yet and
        // the context is null, the result is null.
        if (mGetResponseManager == null) {
            if (context != null) {
                mGetResponseManager = new GetResponseMessage(context);
            }
        }
        return mGetResponseManager;
    }

    public static String getResponeString(Context context, String key) {

        try {

            // A null context falls back to the application instance.
            if (context == null) {
                context = GlobalContext.mContext;
            }
            if (context != null) {
                if (mGetResponseManager == null) {
                    mGetResponseManager = GlobalContext.getResponeHandler(context);
                }
                // The fallback text is returned only when no manager could be created. Any
                // exception, or a missing context, yields null.
                String message = context.getString(R.string.error_invalid_feedback_1);
                if (mGetResponseManager != null) {
                    message = mGetResponseManager.getResponseMessage(key);
                }
                Logger.writeToSDFile("Response:::" + message);
                return message;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /******************************************
     ***************SessionManager ************
     ******************************************/

    long lastBackgroundTime = 0;
    long lastForegroundTime = 0;

    /**
     * Setting both times equal makes the background gap zero. The session then survives until 30 s
     * of background sampling has passed.
     */
    public void initLogin() {
        lastBackgroundTime = System.currentTimeMillis();
        lastForegroundTime = System.currentTimeMillis();
    }

    CountDownTimer mTimer = null;

    public void initSessionChecker() {
        if (mTimer == null) {
            // A 10 s countdown ticking every 2.5 s, restarted in onFinish. checkSession therefore
            // runs about every 2.5 s for the life of the process. The null guard stops a second
            // timer from being started.
            mTimer = new CountDownTimer(10000L, 2500L) {
                public void onTick(long millisUntilFinished) {
                    checkSession();
                }

                public void onFinish() {
                    start();
                }
            }.start();
        }
    }

    int isApplicationAtTop = 0;

    /**
     * lastForegroundTime moves while this app is on top and lastBackgroundTime moves while it is
     * not. The difference is therefore the time spent in the background since the last foreground
     * sample.
     */
    public void checkSession() {
        isApplicationAtTop = 0;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The first in the list of RunningTasks is always the foreground task.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        // With an empty task list neither time moves, and isApplicationAtTop stays 0. The gap test
        // then runs on the previous samples.
        if (taskInfo != null && taskInfo.size() > 0) {
            ActivityManager.RunningTaskInfo topTask = taskInfo.get(0);
            if (!topTask.topActivity.getPackageName().equals(this.getPackageName())) {
                isApplicationAtTop = 0;
                lastBackgroundTime = System.currentTimeMillis();
            } else {
                isApplicationAtTop = 1;
                lastForegroundTime = System.currentTimeMillis();
            }
        }

        if (isApplicationAtTop == 0) {

            // For example, with the last foreground sample at t, background samples keep moving
            // lastBackgroundTime. The first one taken more than 30000 ms after t closes the
            // session.
            if ((lastBackgroundTime - lastForegroundTime) > 30000L) {
                Logger.log("Session Closed");
                if (AActivityBase.currActivity != null) {
                    // A login screen keeps the session flag untouched. Without a current activity,
                    // the flag is not written either.
                    if (AActivityBase.currActivity instanceof ActivityBaseLogin) {
                        Logger.log("Session Alive");
                        return;
                    }
                    setSession("false");
                }

            } else {
                Logger.log("Session Alive");
            }
        }
    }

    public void setSession(String isAlive) {
        Logger.log("SetSession:::" + isAlive);
        getSharedPreferences(this.getPackageName(), 0).edit()
                .putString("key@session", isAlive).commit();
    }

    public boolean getSession() {
        String isAlive = getSharedPreferences(this.getPackageName(), 0)
                .getString("key@session", "false");
        Logger.log("getSession:::" + isAlive);
        // Any stored value other than "false" counts as alive. A missing key reads as "false".
        return (!isAlive.equals("false"));
    }

    public void updateSession() {

        Logger.log("updateSession");
        lastForegroundTime = System.currentTimeMillis();
        // Same reset as initLogin: the background gap drops to zero, so the 30 s count starts
        // over.
        lastBackgroundTime = lastForegroundTime;
    }

    /******************************************
     ***************SessionManager ************
     ******************************************/
}
