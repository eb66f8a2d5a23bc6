/*
 * Acts as an entry screen that polls runtime permissions until none are missing, then opens the
 * landing screen and finishes itself. Each resume logs the package name and the APK's file time,
 * then queues a delayed permission check on one shared Handler. checkPermissions requests each
 * missing permission again and re-queues itself every DELAY ms until none are missing. It then
 * queues WHAT_MOVE_TO_NEXT, which opens the landing activity, clears every pending message and
 * queues WHAT_KILL_ACTIVITY to finish this screen.
 */
package com.mivador.acsysmobile;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.Menu;

import com.mivador.acsysmobile.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;

public class ActivityMain extends AActivityBase {
    /**
     * Request code sent with every permission request this screen makes.
     */
    public static final int REQUEST_ACCESS_1 = 999;
    /**
     * The three what codes are all delivered to the single Handler below, so their values must
     * stay distinct.
     */
    public static final int WHAT_MOVE_TO_NEXT = -1;
    public static final int WHAT_KILL_ACTIVITY = -2;
    public static final int WHAT_HAS_PERMISSION = -3;
    public static final int DELAY = 1000;
    Handler mHandler = null;
    /**
     * Missing-permission tally from the latest check. Only whether it is zero is ever tested: zero
     * means navigate, anything else means poll again.
     */
    int noPermissionCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AActivityBase.loadAppType(this);

        // Writes "false" under key@session, the same key GlobalContext uses for its session flag.
        setAppData("key@session", "false");

        setContentView(R.layout.layout_main_new);
        Logger.writeToSDFile("ActivityMain");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.writeToSDFile("Mivador:" + getPackageName());
        Logger.writeToSDFile("Mivador:" + String.valueOf(30));
        writeBuildDateInLog();
        this.initHandler();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHandler != null) {
            mHandler.removeMessages(WHAT_HAS_PERMISSION);
            mHandler.removeMessages(WHAT_MOVE_TO_NEXT);
        }
    }

    /**
     * Logs the last-modified time of the installed APK file as the build time. If anything in the
     * lookup throws, dateTime stays empty and only "Build:" is logged.
     */
    public void writeBuildDateInLog() {
        long time = 0;
        String dateTime = "";
        try {
            PackageManager pm = this.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(this.getPackageName(), 0);
            time = new File(appInfo.sourceDir).lastModified();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            dateTime = sdf.format(time);
        } catch (Exception e) {
        }
        Logger.writeToSDFile("Build:" + dateTime);
    }

    public void initHandler() {
        // The handler is created once and reused. Each onResume queues one WHAT_HAS_PERMISSION
        // check; onPause drops the pending one.
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == WHAT_MOVE_TO_NEXT) {
                        moveToNextScreen();
                    } else if (msg.what == WHAT_KILL_ACTIVITY) {
                        killActivity();
                    } else if (msg.what == WHAT_HAS_PERMISSION) {
                        checkPermissions();
                    }
                }
            };
        }
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(WHAT_HAS_PERMISSION, DELAY);
        }
    }

    private boolean isFPSensorAvailable() {
        // For this app type the fingerprint permission is never demanded, because the sensor is
        // reported as absent.
        if (AActivityBase.currentAppType == MIVADOR_MOBILE_BLELCK) {
            return false;
        }

        // From M the framework manager is used, and a null service counts as no sensor. Older
        // releases go through the support-library compat class.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        } else {
            FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(this);
            return fingerprintManagerCompat.isHardwareDetected();
        }
    }

    public void checkPermissions() {

        // The tally is rebuilt from scratch on every poll. A permission granted since the last
        // check therefore stops counting.
        noPermissionCount = 0;
        if (isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {

        } else {
            noPermissionCount++;
        }
        if (isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {

        } else {
            noPermissionCount++;
        }

        if (isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        } else {
            noPermissionCount++;
        }

        if (isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {

        } else {
            noPermissionCount++;
        }

        // USE_FINGERPRINT is only required when a sensor is present. Without one, five permissions
        // are checked instead of six.
        if (isFPSensorAvailable()) {
            if (isPermissionGranted(Manifest.permission.USE_FINGERPRINT)) {
            } else {
                noPermissionCount++;
            }

        }


        if (isPermissionGranted(Manifest.permission.CAMERA)) {

        } else {
            noPermissionCount++;
        }

        // For example, with only CAMERA denied the tally is non-zero. Another check is then queued
        // in 1000 ms and CAMERA is requested again on that pass.
        if (noPermissionCount == 0) {
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(WHAT_MOVE_TO_NEXT, DELAY);
            }
        } else {
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(WHAT_HAS_PERMISSION, DELAY);
            }
        }
    }

    boolean isPermissionGranted(String permission) {
        boolean isPermissionAvail = true;
        // Below M permissions are granted at install, so the method returns true. A null
        // permission also returns true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permission != null) {
                if (ActivityCompat.checkSelfPermission(this,
                        permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // App doesn't have this permission yet, so request it
                    isPermissionAvail = false;
                    // Besides returning false, this bumps the caller's tally directly and fires
                    // the request. Each poll therefore re-prompts for every permission still
                    // missing.
                    noPermissionCount++;
                    ActivityCompat.requestPermissions(this,
                            new String[]{permission},
                            REQUEST_ACCESS_1);
                }
            }

        }
        return isPermissionAvail;
    }

    public void moveToNextScreen() {
        // Re-tests the tally at delivery time, so a move message is ignored if a later check found
        // a missing permission.
        if (noPermissionCount == 0) {
            openActivityByRegistration();
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(WHAT_KILL_ACTIVITY, DELAY);
            }
        }

    }

    public void killActivity() {
        try {
            // Any exception from finish is swallowed.
            this.finish();
        } catch (Exception e) {
        }
    }

    private void openActivityByRegistration() {
        if (mHandler != null) {
            // Clears all pending messages, including queued permission checks, before navigating.
            // The kill message is queued only after this clear, so it survives.
            mHandler.removeCallbacksAndMessages(null);
        }
        openLandingActivity(this, false);
    }

}
