package com.mivador.acsysmobile.utils.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

/**
 * What FingerPrintAuthHelper reports to the screen that asked for a fingerprint.
 */
public interface FingerPrintAuthCallback {

    void onNoFingerPrintHardwareFound();

    void onNoFingerPrintRegistered();

    void onBelowMarshmallow();

    void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject);

    void onAuthFailed(int errorCode, String errorMessage);
}
