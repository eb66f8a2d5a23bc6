/*
 * Starts a fingerprint listen and turns its outcome into calls on one FingerPrintAuthCallback.
 * startAuth checks the API level, then the sensor, then enrolled fingers, and reports the first
 * check that fails and stops there; only when all pass does it listen. The shared
 * mCancellationSignal ties the two public methods together: startAuth cancels and replaces it, and
 * stopAuth cancels and clears it.
 */
package com.mivador.acsysmobile.utils.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Listens for a fingerprint through FingerprintManager and reports the outcome to its callback.
 */
@SuppressWarnings("deprecation")
public class FingerPrintAuthHelper {

    final Context mContext;
    final FingerPrintAuthCallback mCallback;
    /**
     * Signal of the listen now running, or null when none runs.
     */
    CancellationSignal mCancellationSignal = null;

    FingerPrintAuthHelper(Context context, FingerPrintAuthCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public static FingerPrintAuthHelper getHelper(Context context, FingerPrintAuthCallback callback) {
        return new FingerPrintAuthHelper(context, callback);
    }

    /**
     * Starts listening, after cancelling an earlier listen of this helper.
     */
    public void startAuth() {
        // FingerprintManager exists from API 23, so this check has to come before the service
        // lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mCallback.onBelowMarshmallow();
            return;
        }
        FingerprintManager manager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected()) {
            mCallback.onNoFingerPrintHardwareFound();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            mCallback.onNoFingerPrintRegistered();
            return;
        }
        // Cancelling first keeps a repeated startAuth from leaving an older listen running.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
        mCancellationSignal = new CancellationSignal();
        try {
            manager.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    mCallback.onAuthSuccess(result.getCryptoObject());
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    mCallback.onAuthFailed(errorCode, String.valueOf(errString));
                }

                @Override
                public void onAuthenticationFailed() {
                    // A finger that did not match; it is reported with code -1, the same code the
                    // SecurityException path uses.
                    mCallback.onAuthFailed(-1, "Fingerprint not recognised");
                }
            }, null);
        } catch (SecurityException e) {
            mCallback.onAuthFailed(-1, e.getMessage());
        }
    }

    /**
     * Stops listening; startAuth listens again.
     */
    public void stopAuth() {
        // Clearing the field makes a second stopAuth a no-op.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }
}
