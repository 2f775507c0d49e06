/*
 * Stand-in for ConnectionResult of Google Play services (com.google.android.gms.common).
 * Why: the real library only talks to the Google Play services app, which no machine here has;
 * this stand-in goes with the GoogleApiClient stand-in that answers from the device's
 * LocationManager. It carries why a connection failed.
 */
package com.google.android.gms.common;

/**
 * Outcome of a failed GoogleApiClient.connect().
 */
public class ConnectionResult {

    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
