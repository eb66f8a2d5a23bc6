package com.mivador.acsysmobile;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.AccessServer;

/** A test of the app against a fresh access server stand-in on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected AccessServer server;

    @Before
    public void startServer() throws Exception {
        server = AccessServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
