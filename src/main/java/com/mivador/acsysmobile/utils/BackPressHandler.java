package com.mivador.acsysmobile.utils;

import android.app.Activity;

/**
 * Back closes the screen only when pressed twice within two seconds; the first press says so.
 */
public class BackPressHandler {

    static final long INTERVAL = 2000;
    final Activity mActivity;
    long lastPressed = 0;

    public BackPressHandler(Activity activity) {
        mActivity = activity;
    }

    public boolean onBackPress() {
        long now = System.currentTimeMillis();
        if (now - lastPressed < INTERVAL) {
            mActivity.finish();
            return true;
        }
        lastPressed = now;
        ViewUtils.showToastMessage(mActivity, "Press back again to exit");
        return false;
    }
}
