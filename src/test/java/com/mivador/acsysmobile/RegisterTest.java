package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivador.acsysmobile.blelck.ActivityBleLckResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.AccessServer;

/** J2, J3: registering the phone and setting the app password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    AccessServer server;

    @Before
    public void startServer() throws Exception {
        server = AccessServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newUserRegistersAndReachesLanding() {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        assertEquals("true", pref("user_registered"));
        assertEquals(PASSWORD, pref("app_password"));
        assertTrue(landing.findViewById(R.id.imgSmartLock).isShown());
    }
}
