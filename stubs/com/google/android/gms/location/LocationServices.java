/*
 * Stand-in for LocationServices of Google Play services (com.google.android.gms.location).
 * Why: the real library only talks to the Google Play services app, which no machine here has.
 * API can be connected when the device has a location provider enabled; FusedLocationApi answers
 * getLastLocation with the newest last-known fix of the device's enabled providers
 * (android.location.LocationManager). Callers must hold a location permission, as with the original.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API") {
        @Override
        public String unavailableReason(Context context) {
            for (String provider : locationManager(context).getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    return null;
                }
            }
            return "no location provider is enabled on this device";
        }
    };

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client.getContext());
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }
    };

    private LocationServices() {
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
