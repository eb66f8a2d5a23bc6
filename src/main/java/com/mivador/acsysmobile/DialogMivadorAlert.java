/*
 * Wraps an AlertDialog built from a layout supplied by the caller, finding the title, message and
 * two buttons by fixed ids. Buttons start hidden and become visible only when a setter gets both a
 * label and a listener. The AlertDialog is created lazily on the first showDialog and reused
 * afterwards. Because of this, setNonCancellable does nothing until showDialog has run once. The
 * views are shared with the built dialog, so setters called after showing still change what is on
 * screen.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogMivadorAlert {
    private AlertDialog mAlertDialog = null;
    private AlertDialog.Builder builder = null;
    private View mView = null;
    private TextView txtTitle, txtMessage;
    private Button btPositive, btNegative;
    /**
     * Visibility used for unused buttons. GONE hides them and also frees their space.
     */
    int mRemoveMode = View.GONE;
    View.OnClickListener mPositiveListener = null;
    View.OnClickListener mNegativeListener = null;

    public DialogMivadorAlert(Activity mActivity, int layout) {
        builder = new AlertDialog.Builder(mActivity);
        mView = mActivity.getLayoutInflater().inflate(layout, null);
        builder.setView(mView);
        txtTitle = mView.findViewById(R.id.txtTitle);
        txtMessage = mView.findViewById(R.id.txtMessage);
        btPositive = mView.findViewById(R.id.btPostive);
        btNegative = mView.findViewById(R.id.btNegative);
        // If the layout lacks a button id, the lookup gives null. The matching setter then returns
        // without doing anything.
        if (btPositive != null) {
            btPositive.setVisibility(mRemoveMode);
        }
        if (btNegative != null) {
            btNegative.setVisibility(mRemoveMode);
        }
    }

    public void setTitle(String title) {
        // A null title leaves the current text untouched.
        if (title != null) {
            txtTitle.setText(title);
        }
    }

    public void setMessage(String message) {
        if (message != null) {
            txtMessage.setText(message);
        }
    }

    public void setPositive(String mText, View.OnClickListener listener) {

        if (btPositive == null) {
            return;
        }

        // Both a label and a listener are needed to show the button. Passing null for either one
        // hides it again.
        if (mText != null && listener != null) {
            this.mPositiveListener = listener;
            btPositive.setText(mText);
            btPositive.setOnClickListener(this.mPositiveListener);
            btPositive.setVisibility(View.VISIBLE);
        } else {
            btPositive.setVisibility(mRemoveMode);
        }
    }

    public void setNegative(String mText, View.OnClickListener listener) {
        if (btNegative == null) {
            return;
        }

        if (mText != null && listener != null) {
            this.mNegativeListener = listener;
            btNegative.setText(mText);
            btNegative.setOnClickListener(this.mNegativeListener);
            btNegative.setVisibility(View.VISIBLE);
        } else {
            btNegative.setVisibility(mRemoveMode);
        }
    }

    public void dismissDialog() {
        try {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    public void showDialog() {

        // The first call creates the dialog from the builder. Later calls re-show that same
        // instance, keeping its cancel settings.
        if (this.mAlertDialog == null) {
            this.mAlertDialog = builder.create();
        }
        if (mAlertDialog != null) {
            this.mAlertDialog.show();
        }

    }

    public boolean isShowing() {
        if (mAlertDialog != null) {
            return this.mAlertDialog.isShowing();
        }
        return false;
    }

    public void setNonCancellable() {
        // Before the first showDialog there is no dialog yet, so this call has no effect.
        if (mAlertDialog != null) {
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.setCancelable(false);
        }
    }
}
