/*
 * isConnected reads the active network from ConnectivityManager. showAlertDialog builds the alert
 * and keeps it in a static field shared by all callers, and dismiss closes and clears it. Each new
 * alert closes the previous one first, so at most one is held.
 */
package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.mivador.acsysmobile.DialogMivadorAlert;
import com.mivador.acsysmobile.R;

/**
 * Checks the network connection and shows the one "no internet" alert the app keeps at a time.
 */
public class InternetUtils {

    /**
     * Null whenever no alert is held.
     */
    static DialogMivadorAlert mAlert = null;

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showAlertDialog(Activity activity) {
        // Closing the old alert first keeps alerts from stacking up.
        dismiss();
        mAlert = new DialogMivadorAlert(activity, R.layout.dialog_alert);
        mAlert.setTitle("No internet connection");
        mAlert.setMessage("Turn on mobile data or Wi-Fi and try again.");
        mAlert.setPositive("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mAlert.showDialog();
    }

    /**
     * Acts only on an alert that is already held, so it must be called after showAlertDialog.
     */
    public static void setNegativeListener(String text, View.OnClickListener listener) {
        if (mAlert != null) {
            mAlert.setNegative(text, listener);
        }
    }

    public static boolean isShowing() {
        return mAlert != null && mAlert.isShowing();
    }

    public static void dismiss() {
        if (mAlert != null) {
            mAlert.dismissDialog();
            // Clearing the field makes isShowing false and keeps a later dismiss from touching a
            // closed dialog.
            mAlert = null;
        }
    }
}
