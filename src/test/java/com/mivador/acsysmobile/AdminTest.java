package com.mivador.acsysmobile;

import static com.mivador.acsysmobile.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivador.acsysmobile.blelck.ActivityBleLckMessage;
import com.mivador.acsysmobile.blelck.ActivityBleLckUserList;

import org.junit.Test;

/** J16, J17: an admin swaps locks and enables or disables users. */
public class AdminTest extends ServerTest {

    /** The row of the user list that names the user. */
    static View userRow(ActivityBleLckUserList list, String name) {
        ViewGroup rows = list.findViewById(R.id.viewUserList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.txtUserId)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    static String status(ActivityBleLckUserList list, String name) {
        return ((TextView) userRow(list, name).findViewById(R.id.txtUserStatusDesc)).getText().toString();
    }

    @Test
    public void adminTogglesUsers() throws Exception {
        ActivityBLELanding landing = landing(server, ADMIN_IMEI);
        click(landing, R.id.txtEnableUser);
        ActivityBleLckUserList list = next(landing, ActivityBleLckUserList.class);
        await("the user list", () -> userRow(list, "Dan Disabled") != null);
        assertEquals("Not active", status(list, "Dan Disabled"));
        assertEquals("Active", status(list, "Frank Field"));

        userRow(list, "Dan Disabled").findViewById(R.id.btAction).performClick();
        assertEquals(list.getString(R.string.str_userenable_success),
                next(list, ActivityBleLckMessage.class).getIntent().getStringExtra("key@msg"));
        await("Dan enabled", () -> "Active".equals(status(list, "Dan Disabled")));

        userRow(list, "Frank Field").findViewById(R.id.btAction).performClick();
        assertEquals(list.getString(R.string.str_userdisable_success),
                next(list, ActivityBleLckMessage.class).getIntent().getStringExtra("key@msg"));
        await("Frank disabled", () -> "Not active".equals(status(list, "Frank Field")));
        assertEquals(0, server.state.getJSONArray("users").getJSONObject(1).getInt("UserStatus"));
    }
}
