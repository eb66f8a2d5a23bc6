/*
 * Drives the registration screen, OTP entry, failure screen, choosers and password screen against
 * the test server, using the AppDriver helpers. Each test checks the stored preferences and the
 * screen started next. registerWithKey replaces the server's ValidateUser answer so that the key
 * type and serial can be varied. choose taps a row of the newest dialog's list, found by its
 * label.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mivador.acsysmobile.blelck.ActivityBleLckResult;
import com.mivador.acsysmobile.blelck.ActivityBleLckSetPassword;
import com.mivador.acsysmobile.blelck.ActivityBleLckURegister;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.server.Codec;

/** Registering the phone and setting the app password. */
public class RegisterTest extends ServerTest {

    @Test
    public void newUserRegistersAndReachesLanding() {
        // Registration and the password are completed all the way to the landing screen, so
        // registration, password and key data should all be stored.
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        assertEquals("true", pref("user_registered"));
        assertEquals(PASSWORD, pref("app_password"));
        // the key system id, unmasked with Rand1 and the server's Rand2: its first five bytes
        assertEquals("[83,89,83,55,45]", pref("com.mivador.KeySysId"));
        // The user type and the image-processing action are read through the landing activity's
        // own accessors and expected to be 1.
        assertEquals(1, landing.getAppIntData("com.mivador.UserType"));
        assertEquals(1, landing.getAppObject("key@action@imageprocessing"));
        assertTrue(landing.findViewById(R.id.imgSmartLock).isShown());
    }

    @Test
    public void phoneThatNeedsAnOtpEntersIt() {
        ActivityBleLckURegister register = registrationScreen(server, OTP_IMEI);
        // The first code, "111111", is refused with "Incorrect OTP". Tapping Register again
        // reopens the box, and "482913" is accepted and leads on to the password screen.
        click(register, R.id.rm_tv_register);
        await("the OTP box", () -> register.findViewById(R.id.layoutInputBox).isShown());
        type(register, R.id.txtInputText, "111111");
        click(register, R.id.btYes);
        assertEquals("Incorrect OTP", messageOpened(register));
        click(register, R.id.rm_tv_register);
        await("the OTP box", () -> register.findViewById(R.id.layoutInputBox).isShown());
        type(register, R.id.txtInputText, "482913");
        click(register, R.id.btYes);
        next(register, ActivityBleLckSetPassword.class);
    }

    @Test
    public void unknownPhoneGetsTheFailureScreen() {
        ActivityBleLckURegister register = registrationScreen(server, "350000000000000");
        // An empty server field is rejected with the input-address hint before anything is sent.
        // With the real address, the server does not know this IMEI, and the failure screen shows
        // error_not_appuser.
        type(register, R.id.rm_et_server, "");
        click(register, R.id.rm_tv_register);
        assertEquals(register.getString(R.string.hint_input_address),
                String.valueOf(((EditText) register.findViewById(R.id.rm_et_server)).getError()));
        type(register, R.id.rm_et_server, server.address());
        click(register, R.id.rm_tv_register);
        ActivityBleLckResult failed = next(register, ActivityBleLckResult.class);
        assertEquals(register.getString(R.string.error_not_appuser), text(failed, R.id.txtSubMessage));
    }

    /** Frank's phone registers, ValidateUser answering the key type and serial given (null: left out). */
    void registerWithKey(String keyType, String serial) {
        // The answer carries Result 1, UserId 102, the key type and the encrypted serial. Rand2 is
        // 5, and KeySysId is masked with the request's Rand1, or with 2086416814 when the request
        // has none. A null key type or serial removes its field, since org.json's put with a null
        // value removes the key.
        server.add("ValidateUser", request -> new JSONObject().put("Result", 1).put("UserId", 102)
                .put("KeyType", keyType).put("KeySerialNumber", serial == null ? null : Codec.encrypt(serial))
                .put("Rand2", 5).put("KeySysPassword", new JSONArray())
                .put("KeySysId", Codec.mask(request.optInt("Rand1", 2086416814), 5, "SYS7-ID".getBytes())));
        // Removing KeySysId first means the later asserts see a value written by this
        // registration, not one left by the previous call.
        app().getSharedPreferences(app().getPackageName(), 0).edit().remove("com.mivador.KeySysId").commit();
        ActivityBleLckURegister register = registrationScreen(server, FIELD_IMEI);
        click(register, R.id.rm_tv_register);
        // Reaching the password screen is taken as a completed registration.
        next(register, ActivityBleLckSetPassword.class);
    }

    @Test
    public void keyDataIsStoredWhateverKeyFieldsTheAnswerLacksOrChanges() {
        // With no key type, the serial "k-0001" is still stored, uppercased to "K-0001". With no
        // serial, KeySysId is still stored.
        registerWithKey(null, "k-0001");
        assertEquals("[83,89,83,55,45]", pref("com.mivador.KeySysId"));
        assertEquals("K-0001", pref("com.mivador.KeySerialNumber"));
        registerWithKey("CK", null);
        assertEquals("[83,89,83,55,45]", pref("com.mivador.KeySysId"));
        // a CK key registered, then the user is given a new BK key
        registerWithKey("CK", "k-0001");
        // Registering CK and then BK leaves the BK type and serial, so the later answer replaces
        // the earlier key data.
        registerWithKey("BK", "k-0002");
        assertEquals("BK", pref("com.mivador.KeyType"));
        assertEquals("K-0002", pref("com.mivador.KeySerialNumber"));
    }

    /** Taps the chooser's row with the label. */
    static void choose(String label) {
        // The newest dialog is the chooser opened by the click made just before this call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup rows = dialog.findViewById(R.id.listview);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row's text view is looked up by an id equal to its index i in the list.
            View row = rows.getChildAt(i).findViewById(i);
            if (label.equals(((android.widget.TextView) row).getText().toString())) {
                row.performClick();
                // The idle lets the choice take effect before the caller checks it.
                idle(200);
                return;
            }
        }
        // Fails with the missing label when no row's text matches.
        throw new AssertionError("no row " + label);
    }

    @Test
    public void choosersStoreCloudAndLanguage() {
        ActivityBleLckURegister register = registrationScreen(server, ADMIN_IMEI);
        // Picking "Custom server" shows the input box for an address.
        click(register, R.id.rm_et_cloud);
        choose("Custom server");
        assertTrue(register.findViewById(R.id.layoutInputBox).isShown());
        click(register, R.id.rm_et_lang);
        // Picking Portuguese stores "pt", finishes the screen and starts it again. The new
        // instance shows the language, keeps the server address and uses the "pt" locale, so the
        // button reads "Registar".
        choose("Português");
        assertEquals("pt", pref("com.mivador.Language"));
        assertTrue(register.isFinishing());
        Intent restart = nextIntent(register);
        assertEquals(ActivityBleLckURegister.class.getName(), restart.getComponent().getClassName());
        // The restart intent is opened as a new activity instance so that its recreated views can
        // be read.
        ActivityBleLckURegister again = open(ActivityBleLckURegister.class, restart);
        assertEquals("Português", text(again, R.id.rm_et_lang));
        assertEquals(server.address(), text(again, R.id.rm_et_server));
        assertEquals("pt", again.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Registar", text(again, R.id.rm_tv_register));
    }

    @Test
    public void passwordMustBeGivenTwiceAndMeetTheRules() {
        ActivityBleLckURegister register = registrationScreen(server, ADMIN_IMEI);
        click(register, R.id.rm_tv_register);
        ActivityBleLckSetPassword setPassword = next(register, ActivityBleLckSetPassword.class);
        EditText password = setPassword.findViewById(R.id.sp_et_password);
        // Four checks in order: an empty password gives hint_input_app_password; "abc" gives
        // password_format_hint and shows the policy; a mismatched repeat gives
        // hint_password_different; and no next screen starts and no password is stored.
        click(setPassword, R.id.sp_tv_next);
        assertEquals(setPassword.getString(R.string.hint_input_app_password), String.valueOf(password.getError()));
        type(setPassword, R.id.sp_et_password, "abc");
        type(setPassword, R.id.sp_et_password_again, "abc");
        click(setPassword, R.id.sp_tv_next);
        assertEquals(setPassword.getString(R.string.password_format_hint), String.valueOf(password.getError()));
        assertTrue("the rules are shown", setPassword.findViewById(R.id.passwordPolicy).isShown());
        type(setPassword, R.id.sp_et_password, PASSWORD);
        type(setPassword, R.id.sp_et_password_again, PASSWORD + "x");
        click(setPassword, R.id.sp_tv_next);
        assertEquals(setPassword.getString(R.string.hint_password_different), String.valueOf(password.getError()));
        assertEquals(null, nextIntent(setPassword));
        assertEquals(null, pref("app_password"));
    }
}
