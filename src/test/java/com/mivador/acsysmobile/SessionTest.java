/*
 * Checks session expiry by moving the site access screen into the background while time passes
 * through idle. Which app is on top is faked by replacing the task list that the ActivityManager
 * shadow reports. After 20 s away the session is kept; after 35 s it is stored as "false".
 * Resuming the screen then opens ActivityBaseLogin with the "session" extra, and entering the
 * password restores the session. A second test checks that a destroyed activity is dropped from
 * AActivityBase's currActivityList and currActivity.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.mivador.acsysmobile.activitybase.ActivityBaseLogin;
import com.mivador.acsysmobile.activitybase.ActivityBaseSiteAccessFootprintAccess;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** Over 30 s in the background expires the session; the main screen then asks to log in. */
public class SessionTest extends ServerTest {

    /** The task the phone shows on top: this app's or another's. */
    static void onTop(String packageName) {
        // setTasks replaces the whole list, so this single task is the one on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @Test
    public void backgroundOverThirtySecondsAsksForThePasswordAgain() {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        click(landing, R.id.imgSmartKey);
        Intent siteAccess = nextIntent(landing);
        ActivityController<ActivityBaseSiteAccessFootprintAccess> screen =
                Robolectric.buildActivity(ActivityBaseSiteAccessFootprintAccess.class, siteAccess).setup();
        onTop(app().getPackageName());
        // The screen first stays in the foreground for 5 s, with this app on top.
        idle(5000);
        screen.pause().stop();
        // The launcher is put on top while the screen is stopped, so the app counts as being in
        // the background.
        onTop("com.android.launcher");
        idle(20000);
        assertTrue("20 s away keeps the session", ((GlobalContext) app()).getSession());
        // 20 s plus 15 s makes 35 s away, past the 30 s limit, so the session is now stored as
        // "false".
        idle(15000);
        assertEquals("false", pref("key@session"));
        // The app is back on top before the screen restarts, so the resume counts as a return to
        // the app.
        onTop(app().getPackageName());
        screen.restart().start().resume();
        ActivityBaseLogin login = next(screen.get(), ActivityBaseLogin.class);
        assertTrue(login.getIntent().getBooleanExtra("session", false));
        type(login, R.id.l_et_password, PASSWORD);
        // After the password, the login screen finishes itself to reveal the main screen again
        // instead of starting a new one.
        click(login, R.id.l_ll_login1);
        assertTrue("the login returns to the main screen", login.isFinishing());
        assertEquals("true", pref("key@session"));
    }

    /** A screen that is closed is no longer kept as a running one. */
    @Test
    public void aClosedScreenIsLetGo() {
        ActivityController<ActivityBaseLogin> login = Robolectric.buildActivity(ActivityBaseLogin.class).setup();
        // Runs the whole lifecycle down to destroy before checking that the activity is no longer
        // referenced.
        login.pause().stop().destroy();
        assertFalse(AActivityBase.currActivityList.contains(login.get()));
        assertNotSame(login.get(), AActivityBase.currActivity);
    }
}
