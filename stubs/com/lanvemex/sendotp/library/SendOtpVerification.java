/*
 * Stand-in for SendOtpVerification of the SendOtp verification SDK (com.lanvemex.sendotp.library).
 * Why: the SDK is not in the tree (only its R.java is) and no registry serves it; nothing in the app
 * says which service it talks to. This plain stand-in makes the codes itself: each one is written to
 * the log (tag "SendOtp") and kept readable through lastCode(number), so a tester or a test can type it.
 */
package com.lanvemex.sendotp.library;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point: {@code createSmsVerification(config(number).context(ctx).autoVerification(b).build(), listener)}.
 */
public final class SendOtpVerification {

    /** Last code made for each number (country code + number, as given to config()). */
    private static final Map<String, String> LAST_CODES = new HashMap<>();

    private SendOtpVerification() {
    }

    public static ConfigBuilder config(String number) {
        return new ConfigBuilder(number);
    }

    public static Verification createSmsVerification(Config config, VerificationListener listener) {
        return new Verification(config, listener);
    }

    /**
     * The last code sent (by SMS or call) to {@code number}, or null if none was sent.
     */
    public static String lastCode(String number) {
        synchronized (LAST_CODES) {
            return LAST_CODES.get(number);
        }
    }

    static void storeCode(String number, String code) {
        synchronized (LAST_CODES) {
            LAST_CODES.put(number, code);
        }
    }

    /**
     * Settings of one verification.
     */
    public static final class Config {
        final String number;
        /** Kept as given; the stand-in sends nothing out, so it needs no context. */
        final Context context;
        final boolean autoVerification;

        Config(String number, Context context, boolean autoVerification) {
            this.number = number;
            this.context = context;
            this.autoVerification = autoVerification;
        }
    }

    public static final class ConfigBuilder {
        private final String number;
        private Context context;
        private boolean autoVerification;

        ConfigBuilder(String number) {
            this.number = number;
        }

        public ConfigBuilder context(Context context) {
            this.context = context;
            return this;
        }

        /**
         * true: the sent code is taken up and verified without the user typing it (as if the SMS
         * were read automatically); false: the user types it and the caller calls verify().
         */
        public ConfigBuilder autoVerification(boolean autoVerification) {
            this.autoVerification = autoVerification;
            return this;
        }

        public Config build() {
            return new Config(number, context, autoVerification);
        }
    }
}
