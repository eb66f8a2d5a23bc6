/*
 * Pins down the byte frames PrepareCmd builds, how ActivityBleLckConnect turns a decimal lock code
 * into password bytes followed by the account, and the step list it builds for each activity code.
 */
package com.mivador.acsysmobile.blelck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the BLE lock jobs rest on: the frames, the lock password's bytes, the action lists. */
@RunWith(RobolectricTestRunner.class)
public class BleLockRulesTest {

    /**
     * Four distinct bytes, so the token's place in each frame is easy to see.
     */
    static final byte[] TOKEN = {0x11, 0x22, 0x33, 0x44};

    static String hex(byte[] frame) {
        return UtilsHelper.bytesToHexString(frame);
    }

    /** The lock screen as created for account 7. */
    static ActivityBleLckConnect connect() {
        // The account is stored before the screen is created; passwordDecoding appends it to the
        // password bytes.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0)
                .edit().putInt("com.mivador.Account", 7).commit();
        return Robolectric.buildActivity(ActivityBleLckConnect.class).create().get();
    }

    @Test
    public void framesHoldCommandLengthDataThenToken() {
        // Every expected frame is 16 bytes; where a token is passed, 11223344 follows the data and
        // zeros fill the rest.
        assertEquals("06010101000000000000000000000000", hex(PrepareCmd.getTokenCmd()));
        assertEquals("02010101112233440000000000000000", hex(PrepareCmd.getBatteryCommand(TOKEN)));
        assertEquals("05010612345678000711223344000000",
                hex(PrepareCmd.getSetUnlockCommand(new byte[]{0x12, 0x34, 0x56, 0x78, 0, 7}, TOKEN)));
        // Each digit of "000000" goes out as its ASCII byte, 0x30.
        assertEquals("05040630303030303011223344000000", hex(PrepareCmd.setPasswordCommand((byte) 4, "000000", TOKEN)));
        assertEquals("050E0101112233440000000000000000", hex(PrepareCmd.getSetLockState(TOKEN)));
    }

    @Test
    public void lockPasswordIsItsFourHexBytesThenTheAccount() {
        ActivityBleLckConnect connect = connect();
        // Spaces are ignored: 305419896 is 0x12345678, which gives four bytes, followed by account
        // 7 as the two bytes 0 and 7.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78, 0, 7}, connect.passwordDecoding(" 305 419 896"));
        // fewer than four bytes, or not a number: no password
        assertNull(connect.passwordDecoding("16777215"));
        assertNull(connect.passwordDecoding("S1001"));
        // An odd-length string gets a leading zero and is upper-cased before it is split into
        // pairs.
        assertArrayEquals(new String[]{"0A", "BC"}, ActivityBleLckConnect.splitHexStr("abc"));
        assertArrayEquals(new String[]{"12", "34"}, ActivityBleLckConnect.splitHexStr("1234"));
        assertNull(ActivityBleLckConnect.splitHexStr(null));
    }

    @Test
    public void eachActivityRunsTokenBatteryThenItsOperation() {
        ActivityBleLckConnect connect = connect();
        int[][] lists = {{100, 400}, {200, 400}, {300, 200}, {400, 500}};
        for (int[] list : lists) {
            connect.currActivity = list[0];
            connect.buildActionList();
            // Whatever the activity code, the list begins with the same two steps and ends with
            // the one mapped to that code.
            assertArrayEquals(new int[]{100, 300, list[1]}, connect.actionList);
        }
    }
}
