package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

/**
 * Static helpers for the one processing dialog the app shows at a time, toasts and snack bars.
 */
public class ViewUtils {

    static ProgressDialog mProgressDialog = null;

    /**
     * Replaces any processing dialog still showing with a new one holding the message.
     */
    public static void createProcessingDialog(Activity activity, String message) {
        dismissDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * As above, and the dialog goes away by itself after timeoutMillis.
     */
    public static void createProcessingDialog(Activity activity, String message, long timeoutMillis) {
        createProcessingDialog(activity, message);
        dismissDialog(new Handler(), timeoutMillis);
    }

    public static void updateProcessingDialog(String message) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
        }
    }

    public static void dismissDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.writeToSDFile(e.toString());
        }
        mProgressDialog = null;
    }

    /**
     * Dismisses, after delayMillis, the dialog showing now; one shown in the meantime (the asset
     * list's "Waiting for authorisation") stays.
     */
    public static void dismissDialog(Handler handler, long delayMillis) {
        final ProgressDialog dialog = mProgressDialog;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog == mProgressDialog) {
                    dismissDialog();
                }
            }
        }, delayMillis);
    }

    public static void showToastMessage(Context context, String message) {
        if (context != null && message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLongToastMessage(Context context, String message) {
        if (context != null && message != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showMessageInSnackBar(Activity activity, String message) {
        View view = activity.findViewById(android.R.id.content);
        if (view != null && message != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        }
    }
}
