/*
 * Logs in on a phone registered before each test, by password, by fingerprint and through the
 * reset. Each wrong password up to the configured repeat count gets the mismatch error. After that
 * even the right password is refused with the exceeded error and opens nothing until the
 * configured timeout has passed. A successful fingerprint leads straight to the landing screen.
 * The reset clears the registration and the stored IMEI only when two taps come close together,
 * then opens the main screen.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import com.mivador.acsysmobile.activitybase.ActivityBaseLogin;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Logging in with the app password, the lockout, the fingerprint, and the reset. */
public class LoginTest extends ServerTest {

    @Before
    public void registeredPhone() {
        register(server, FIELD_IMEI);
    }

    static void enterPassword(ActivityBaseLogin login, String password) {
        type(login, R.id.l_et_password, password);
        click(login, R.id.l_ll_login1);
    }

    @Test
    public void wrongPasswordsLockTheScreenUntilTheTimeoutPasses() {
        ActivityBaseLogin login = open(ActivityBaseLogin.class, null);
        EditText field = login.findViewById(R.id.l_et_password);
        // Each wrong try within the limit reports a mismatch.
        for (int i = 0; i < AppSettings.getWrongPasswordRepeatCount(); i++) {
            enterPassword(login, "Wrong,99");
            assertEquals(login.getString(R.string.hint_input_not_match), String.valueOf(field.getError()));
        }
        // Once the limit is reached, the right password gets the exceeded error and no screen
        // opens.
        enterPassword(login, PASSWORD);
        assertEquals(login.getString(R.string.hint_input_exceed), String.valueOf(field.getError()));
        assertEquals(null, nextIntent(login));
        // A second past the timeout, the right password is accepted again.
        idle(AppSettings.getWrongPasswordTimeout() + 1000);
        login(login);
    }

    @Test
    public void fingerprintLogsIn() {
        ShadowFingerprintManager fingerprints = Shadow.extract(app().getSystemService(Context.FINGERPRINT_SERVICE));
        // The hardware and an enrolled fingerprint must be set before the screen opens.
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        ActivityBaseLogin login = open(ActivityBaseLogin.class, null);
        fingerprints.authenticationSucceeds();
        next(login, ActivityBLELanding.class);
    }

    @Test
    public void twoTapsOnResetLeadBackToRegistration() {
        ActivityBaseLogin login = open(ActivityBaseLogin.class, null);
        click(login, R.id.l_ll_reset1);
        // After this pause the next tap still leaves the phone registered; only the tap right
        // after it resets.
        idle(2500);
        click(login, R.id.l_ll_reset1);
        assertEquals("true", pref("user_registered"));
        click(login, R.id.l_ll_reset1);
        assertEquals("false", pref("user_registered"));
        assertEquals(null, pref("com.mivador.IMEI"));
        next(login, ActivityMain.class);
    }
}
