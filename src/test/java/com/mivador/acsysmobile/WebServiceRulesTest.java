/*
 * Checks how WebServiceUtilsBleLck reads server answers, how EncryptDecrypt treats encrypted and
 * plain fields, and that a registered app's remote config request leaves an empty response and no
 * stored value.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mivador.acsysmobile.blelck.ActivityBleLckMessage;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.WebServiceUtilsBleLck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Codec;

/** The rules the server's answers go through: result codes, encrypted fields, key data. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceRulesTest {

    @Test
    public void isSuccessReadsTheResultAndShowsTheMessageOfAFailure() {
        ActivityBleLckMessage screen = open(ActivityBleLckMessage.class, null);
        // The helper is tied to an open message screen, so any failure message it shows can be
        // read as a started intent.
        WebServiceUtilsBleLck ws = new WebServiceUtilsBleLck(screen, null);
        // isSuccess returns the Result value and keeps the parsed fields for getJSONParam and
        // getMapResponse; a key that is absent falls back to the default passed in.
        assertEquals(1, ws.isSuccess("{\"Result\":1,\"Operation\":2}", true));
        assertEquals(2, ws.getJSONParam("Operation", 0));
        assertEquals(2, ws.getMapResponse().get("Operation"));
        assertEquals("def", ws.getJSONParam("SiteId", "def"));
        assertNull("a success shows nothing", nextIntent(screen));
        // A body without Result, or an empty one, gives -1; the empty body also leaves no parsed
        // response behind.
        assertEquals(-1, ws.isSuccess("{\"Operation\":2}", false));
        assertEquals(-1, ws.isSuccess("", false));
        assertNull(ws.getJSONResponse());
        // With the show flag on, Result 100 opens a message screen carrying the wrong-PIN text
        // under key@msg.
        assertEquals(100, ws.isSuccess("{\"Result\":100}", true));
        assertEquals(screen.getString(R.string.error_wrong_pincode),
                nextIntent(screen).getStringExtra("key@msg"));
    }

    @Test
    public void encryptedFieldsAreDecryptedAndPlainOnesKept() {
        assertEquals("North Tower", EncryptDecrypt.decryptText(Codec.encrypt("North Tower")));
        // Text that Codec did not produce, whether plain or Base64-shaped, comes back unchanged.
        assertEquals("S1001", EncryptDecrypt.decryptText("S1001"));
        assertEquals("QUJDREVGR0hJSktMTU5PUA==", EncryptDecrypt.decryptText("QUJDREVGR0hJSktMTU5PUA=="));
    }

    /** The remote config's address stays hidden, so its request reaches no server. */
    @Test
    public void remoteConfigRequestGoesNowhere() throws Exception {
        ActivityBleLckMessage screen = open(ActivityBleLckMessage.class, null);
        screen.setAppData("user_registered", "true");
        screen.getRemoteConfig();
        // Real time, unlike the looper's virtual clock, so any work off the main thread gets a
        // chance to end before the checks.
        Thread.sleep(300);
        idle(100);
        assertEquals("", ((AActivityBase) screen).mWebServiceConfig.requestResponseString());
        assertEquals(-1, screen.getAppIntData("key@remoteconfig"));
    }
}
