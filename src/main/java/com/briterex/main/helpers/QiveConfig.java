package com.briterex.main.helpers;

/**
 * Fixed settings of the app: the sign-up timers and the hosts of the servers it talks to.
 */
public class QiveConfig {

    /**
     * Host of the XMPP server (port 5222, service "qive") and of the HTTP backend (port 80, under /qive/).
     * Read once from the Java system property "qive.host"; runs and tests set it to 127.0.0.1.
     */
    public static final String HOST = System.getProperty("qive.host", "203.0.113.10");

    /**
     * Host of the static map images fetched for a shared location (/maps/api/staticmap).
     * Read once from the Java system property "qive.map.host".
     */
    public static final String MAP_HOST = System.getProperty("qive.map.host", "maps.google.com");

    /** Waiting periods after the third unanswered code, in seconds (the server is told 30, 60, 360 and 1440 minutes). */
    public static final int WAITING_30MIN = 30 * 60;
    public static final int WAITING_60MIN = 60 * 60;
    public static final int WAITING_6HOURS = 6 * 60 * 60;
    public static final int WAITING_24HOURS = 24 * 60 * 60;

    /** Time to enter the code once it is sent, in milliseconds (the server is told 2 minutes). */
    public static final int OTP_COUNTDOWN = 2 * 60 * 1000;

    /** One second of the countdown, in milliseconds. */
    public static final int OTP_COUNTDOWN_INTERVAL = 1000;
}
