package com.mivador.acsysmobile.blekey;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Builds the 16-byte frames sent to a BLE key (before encryption), laid out as the lock's
 * (PrepareCmd): byte 0 the command, byte 1 the sub-command (0x01 from the phone, 0x02 the key's
 * reply), byte 2 the length of the data that follows; unused bytes are zero. The key answers a
 * frame with the same command, sub-command 0x02 and its status at byte 3 (0 when it took it).
 */
public class PrepareKeyCmd {

    static final int FRAME_LENGTH = 16;
    public static final int CMD_CLOCK = 0x07;
    public static final int CMD_CODE = 0x08;

    static byte[] frame(int command, byte[] data) {
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = (byte) command;
        frame[1] = 0x01;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        return frame;
    }

    /** Sets the key's clock to the time: year - 2000, month (1 to 12), day, hour, minute, second. */
    public static byte[] getClockCommand(Calendar time) {
        return frame(CMD_CLOCK, new byte[]{(byte) (time.get(Calendar.YEAR) - 2000),
                (byte) (time.get(Calendar.MONTH) + 1), (byte) time.get(Calendar.DAY_OF_MONTH),
                (byte) time.get(Calendar.HOUR_OF_DAY), (byte) time.get(Calendar.MINUTE),
                (byte) time.get(Calendar.SECOND)});
    }

    /** Hands the key a code as its characters; null when it does not fit in one frame. */
    public static byte[] getCodeCommand(String code) {
        byte[] data = code.getBytes(StandardCharsets.US_ASCII);
        if (data.length > FRAME_LENGTH - 3) {
            return null;
        }
        return frame(CMD_CODE, data);
    }

    /** Whether the (decrypted) reply is the key's acceptance of the command. */
    public static boolean isAccepted(byte[] reply, int command) {
        return reply != null && reply.length >= 4 && reply[0] == command && reply[1] == 0x02
                && reply[3] == 0;
    }
}
