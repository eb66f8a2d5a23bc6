package com.mivador.acsysmobile;

/**
 * App-wide settings: the wrong-password lockout, the password rule and ticket check-in.
 */
public class AppSettings {

    static boolean ticketCheckIn = true;

    /** Wrong passwords allowed before the login screen refuses for a while. */
    public static int getWrongPasswordRepeatCount() {
        return 3;
    }

    /** How long, in milliseconds, the login screen refuses after too many wrong passwords. */
    public static long getWrongPasswordTimeout() {
        return 5 * 60 * 1000L;
    }

    /** A new app password must meet ValidationUtils.isPasswordMeetRule. */
    public static boolean isValidPassword() {
        return true;
    }

    public static boolean hasTicketCheckIn() {
        return ticketCheckIn;
    }

    public static void setTicketCheckIn(boolean enabled) {
        ticketCheckIn = enabled;
    }
}
