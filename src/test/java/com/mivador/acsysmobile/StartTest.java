/*
 * Drives the launch screen under Robolectric's virtual clock: ActivityMain asks for permissions,
 * the test grants them, and the screen it opens next is read. nextScreenAfterStart is shared by
 * the first three tests, which differ only in the state set up beforehand: nothing, a stored
 * registration flag, or no fingerprint service. The last test drives the lifecycle by hand and
 * counts the permission requests started while the screen is away and after it returns.
 */
package com.mivador.acsysmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.mivador.acsysmobile.activitybase.ActivityBaseLogin;
import com.mivador.acsysmobile.blelck.ActivityBleLckURegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;

/** The app starts, asks for its permissions, then opens registration or login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The full set handed to the shadow application in one grant; the tests need it to be enough
     * for ActivityMain to move past its permission step.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.USE_FINGERPRINT,
            Manifest.permission.CAMERA};

    /** Starts ActivityMain, grants what it asked for, and returns the screen it opens next. */
    static Intent nextScreenAfterStart() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // 1.5 s of virtual time lets ActivityMain's delayed start-up work run before the started
        // intents are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue
        // and the intent read at the end is the first one started after the grant.
        for (Intent asked; (asked = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertEquals("only the permission requests open before the grant",
                    PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        }
        shadowOf(app).grantPermissions(PERMISSIONS);
        // 3 s of virtual time lets the app see the grant and start its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void firstStartOpensRegistration() {
        assertEquals(ActivityBleLckURegister.class.getName(), nextScreenAfterStart().getComponent().getClassName());
    }

    @Test
    public void registeredPhoneOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is in the package-named preferences before
        // ActivityMain reads them.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("user_registered", "true").commit();
        assertEquals(ActivityBaseLogin.class.getName(), nextScreenAfterStart().getComponent().getClassName());
    }

    @Test
    public void aPhoneWithoutAFingerprintSensorStarts() {
        // With the fingerprint service reported missing, start-up must still reach registration.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        assertEquals(ActivityBleLckURegister.class.getName(), nextScreenAfterStart().getComponent().getClassName());
    }

    static int permissionRequests(ActivityMain main) {
        int count = 0;
        // Drains the queue the same way nextScreenAfterStart does, but only counts, without
        // checking each intent's action.
        while (shadowOf(main).getNextStartedActivity() != null) {
            count++;
        }
        return count;
    }

    /** Away from the screen it asks for nothing; back on it, it asks again. */
    @Test
    public void permissionChecksStopWhileAwayAndRunAgainOnReturn() {
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Stopped before any virtual time passes, so nothing delayed from setup can fire while the
        // screen is visible.
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, permissionRequests(main.get()));
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(permissionRequests(main.get()) > 0);
    }
}
