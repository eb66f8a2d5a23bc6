/*
 * isLocationServiceOn asks LocationManager whether GPS or network positioning is enabled.
 * showAlertDialog shows an alert, held in one static field, whose button opens the system location
 * settings. Each alert closes the previous one first.
 */
package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.mivador.acsysmobile.DialogMivadorAlert;
import com.mivador.acsysmobile.R;

/**
 * Checks the location service and shows the one "location off" alert the app keeps at a time.
 */
public class LocationServiceUtils {

    static DialogMivadorAlert mAlert = null;

    public static boolean isLocationServiceOn(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough; with both off, or with no LocationManager, the answer is
        // false.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void showAlertDialog(final Activity activity) {
        // Closes any earlier alert so that only the newest is held.
        dismiss();
        mAlert = new DialogMivadorAlert(activity, R.layout.dialog_alert);
        mAlert.setTitle("Location service is off");
        mAlert.setMessage("Turn on the location service to use this app.");
        mAlert.setPositive("Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alert is closed before the settings screen opens, so the field is already
                // cleared when the user returns.
                dismiss();
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        mAlert.showDialog();
    }

    public static boolean isShowing() {
        // Reports false once dismiss has cleared the field.
        return mAlert != null && mAlert.isShowing();
    }

    public static void dismiss() {
        if (mAlert != null) {
            mAlert.dismissDialog();
            mAlert = null;
        }
    }
}
