/*
 * Checks the landing screen's routing for an admin and for a field user against the test server.
 * The admin's four management tiles open the manage-site screen in register or delete mode, then
 * the swap-lock and user-list screens, and the two access tiles open their own screens. The menu
 * then shows and hides, and logout opens the login screen and finishes the landing screen. A field
 * user tapping the same four tiles gets the admin-only message each time instead.
 */
package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivador.acsysmobile.activitybase.ActivityBaseLogin;
import com.mivador.acsysmobile.activitybase.ActivityBaseSiteAccessFootprintAccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckAccess;
import com.mivador.acsysmobile.blelck.ActivityBleLckManageSite;
import com.mivador.acsysmobile.blelck.ActivityBleLckSwapLock;
import com.mivador.acsysmobile.blelck.ActivityBleLckUserList;

import org.junit.Test;

/** The landing screen's tiles, admin-only entries, menu and logout. */
public class LandingTest extends ServerTest {

    @Test
    public void adminOpensTheManagersTilesAndLogsOut() {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        click(landing, R.id.txtRegisterLock);
        // Register and delete share the manage-site screen, and the key@activity extra tells the
        // two modes apart.
        assertEquals(ActivityBleLckManageSite.ACTIVTY_FOR_REGISTERLCK, next(landing, ActivityBleLckManageSite.class).getIntent().getIntExtra("key@activity", 0));
        click(landing, R.id.txtDeleteLock);
        assertEquals(ActivityBleLckManageSite.ACTIVTY_FOR_DELETELCK, next(landing, ActivityBleLckManageSite.class).getIntent().getIntExtra("key@activity", 0));
        click(landing, R.id.txtSwapLock);
        assertEquals(ActivityBleLckSwapLock.class.getName(), nextIntent(landing).getComponent().getClassName());
        click(landing, R.id.txtEnableUser);
        assertEquals(ActivityBleLckUserList.class.getName(), nextIntent(landing).getComponent().getClassName());
        click(landing, R.id.imgSmartLock);
        assertEquals(ActivityBleLckAccess.class.getName(), nextIntent(landing).getComponent().getClassName());
        click(landing, R.id.imgSmartKey);
        assertEquals(ActivityBaseSiteAccessFootprintAccess.class.getName(), nextIntent(landing).getComponent().getClassName());

        click(landing, R.id.imgMenu);
        assertTrue(landing.findViewById(R.id.layBleLckMenu).isShown());
        // Tapping the menu layout closes it again.
        click(landing, R.id.layBleLckMenu);
        assertFalse(landing.findViewById(R.id.layBleLckMenu).isShown());
        click(landing, R.id.txtLogout);
        next(landing, ActivityBaseLogin.class);
        // Lets the app's pending work run before checking that the landing screen is finishing.
        idle(1000);
        assertTrue(landing.isFinishing());
    }

    @Test
    public void fieldUserIsRefusedTheAdminEntries() {
        ActivityBLELanding landing = landing(server, FIELD_IMEI);
        for (int entry : new int[]{R.id.txtRegisterLock, R.id.txtDeleteLock, R.id.txtSwapLock, R.id.txtEnableUser}) {
            click(landing, entry);
            // Every admin entry opens the message screen with the same refusal text.
            assertEquals("Only admin can process this action",
                    messageOpened(landing));
        }
    }
}
