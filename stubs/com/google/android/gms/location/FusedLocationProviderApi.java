/*
 * Stand-in for FusedLocationProviderApi of Google Play services (com.google.android.gms.location),
 * the type of LocationServices.FusedLocationApi. Why: the real library only talks to the Google
 * Play services app, which no machine here has; the stand-in answers from the device's
 * LocationManager (see LocationServices).
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * The most recent location the device knows, or null if it knows none.
     */
    Location getLastLocation(GoogleApiClient client);
}
