/*
 * Stand-in for Verification of the SendOtp verification SDK (com.lanvemex.sendotp.library).
 * Why: the SDK is not in the tree (only its R.java is) and no registry serves it. This plain
 * stand-in makes a fresh random code on initiate()/resend(), logs it (tag "SendOtp") and keeps it
 * for SendOtpVerification.lastCode(number); verify() accepts exactly that code. Listener calls
 * come on the main thread.
 */
package com.lanvemex.sendotp.library;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.regex.Pattern;

/**
 * One phone-number verification: send a code (by SMS, or by call on resend("voice")), then check
 * the code the user typed.
 */
public class Verification {

    private static final String LOG_TAG = "SendOtp";
    private static final int CODE_LENGTH = 4;
    private static final Pattern NUMBER = Pattern.compile("\\+?\\d+");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SendOtpVerification.Config config;
    private final VerificationListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Verification(SendOtpVerification.Config config, VerificationListener listener) {
        this.config = config;
        this.listener = listener;
    }

    /**
     * Sends a new code by SMS.
     */
    public void initiate() {
        send("sms");
    }

    /**
     * Sends a new code again; {@code channel} "voice" asks for a call reading the code out,
     * anything else for an SMS.
     */
    public void resend(String channel) {
        send("voice".equals(channel) ? "voice" : "sms");
    }

    /**
     * Checks {@code code} against the last code sent to this number.
     */
    public void verify(String code) {
        final String expected = SendOtpVerification.lastCode(config.number);
        if (expected == null) {
            failVerification(new IllegalStateException("No code was sent to " + config.number));
        } else if (!expected.equals(code)) {
            failVerification(new IllegalArgumentException("Wrong code for " + config.number));
        } else {
            final String response = response("verified", null);
            Log.i(LOG_TAG, "Code verified for " + config.number);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVerified(response);
                }
            });
        }
    }

    private void send(final String channel) {
        if (config.number == null || !NUMBER.matcher(config.number).matches()) {
            final Exception e = new IllegalArgumentException("Not a phone number: " + config.number);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitiationFailed(e);
                }
            });
            return;
        }
        final String code = newCode();
        SendOtpVerification.storeCode(config.number, code);
        Log.i(LOG_TAG, ("voice".equals(channel) ? "Call" : "SMS") + " to " + config.number + ": verification code " + code);
        final String response = response("sent", channel);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitiated(response);
                if (config.autoVerification) {
                    verify(code);
                }
            }
        });
    }

    private void failVerification(final Exception e) {
        Log.i(LOG_TAG, e.getMessage());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVerificationFailed(e);
            }
        });
    }

    private static String newCode() {
        StringBuilder code = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    /**
     * {"response":{"code":<status>[, "channel":<channel>]}}
     */
    private static String response(String status, String channel) {
        try {
            JSONObject inner = new JSONObject();
            inner.put("code", status);
            if (channel != null) {
                inner.put("channel", channel);
            }
            return new JSONObject().put("response", inner).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
