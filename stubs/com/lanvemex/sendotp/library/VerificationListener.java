/*
 * Stand-in for VerificationListener of the SendOtp verification SDK (com.lanvemex.sendotp.library).
 * Why: the SDK is not in the tree (only its R.java is) and no registry serves it; written from the
 * callers (ActivityMobileNumberVerification implements it).
 */
package com.lanvemex.sendotp.library;

/**
 * Results of a {@link Verification}, delivered on the main thread.
 */
public interface VerificationListener {

    /**
     * A code was sent. {@code response} is JSON of the form {"response":{"code":..., "channel":...}}.
     */
    void onInitiated(String response);

    void onInitiationFailed(Exception exception);

    /**
     * The typed code matched the one sent. {@code response} is JSON of the same form.
     */
    void onVerified(String response);

    void onVerificationFailed(Exception exception);
}
