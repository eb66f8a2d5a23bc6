package com.mivador.acsysmobile.blelck;

/**
 * Builds the 16-byte frames sent to a BLE lock (before encryption). Byte 0 is the command, byte 1
 * its sub-command, byte 2 the length of the data that follows; a frame after the token request
 * ends its data with the lock's token. Unused bytes are zero.
 */
public class PrepareCmd {

    public static final int FRAME_LENGTH = 16;

    public static byte[] frame(int command, int subCommand, byte[] data, byte[] token) {
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = (byte) command;
        frame[1] = (byte) subCommand;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        if (token != null) {
            System.arraycopy(token, 0, frame, 3 + data.length, token.length);
        }
        return frame;
    }

    /** Asks for the token of this connection; the reply holds it at bytes 3 to 6. */
    public static byte[] getTokenCmd() {
        return frame(0x06, 0x01, new byte[]{0x01}, null);
    }

    /** Asks for the battery level; the reply holds it at byte 3. */
    public static byte[] getBatteryCommand(byte[] token) {
        return frame(0x02, 0x01, new byte[]{0x01}, token);
    }

    /** Opens the lock with its 6-byte password; the reply is 0x05 0x02 with status 0 at byte 3. */
    public static byte[] getSetUnlockCommand(byte[] password, byte[] token) {
        return frame(0x05, 0x01, password, token);
    }

    /**
     * Sub-command 0x03 carries the current password, 0x04 the new one; the lock answers the 0x04
     * frame with status 0 at byte 3 when it took the change.
     */
    public static byte[] setPasswordCommand(byte subCommand, byte[] password, byte[] token) {
        return frame(0x05, subCommand, password, token);
    }

    public static byte[] setPasswordCommand(byte subCommand, String password, byte[] token) {
        return setPasswordCommand(subCommand, password.getBytes(), token);
    }

    /** Asks whether the lock is locked; the reply holds 1 (locked) or 0 (unlocked) at byte 3. */
    public static byte[] getSetLockState(byte[] token) {
        return frame(0x05, 0x0E, new byte[]{0x01}, token);
    }

    public static byte[] getBytes(byte[] data, int start, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(data, start, bytes, 0, length);
        return bytes;
    }
}
