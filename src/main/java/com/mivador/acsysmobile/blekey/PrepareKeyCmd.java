package com.mivador.acsysmobile.blekey;

import com.mivador.acsysmobile.blelck.PrepareCmd;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Builds the 16-byte frames sent to a BLE key (before encryption) with the lock's PrepareCmd.frame:
 * byte 0 the command, byte 1 the sub-command (0x01 from the phone, 0x02 the key's reply), byte 2
 * the length of the data that follows; unused bytes are zero. The key answers a
 * frame with the same command, sub-command 0x02 and its status at byte 3 (0 when it took it).
 */
public class PrepareKeyCmd {

    public static final int CMD_CLOCK = 0x07;
    public static final int CMD_CODE = 0x08;

    static byte[] frame(int command, byte[] data) {
        return PrepareCmd.frame(command, 0x01, data, null);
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
        if (data.length > PrepareCmd.FRAME_LENGTH - 3) {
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
