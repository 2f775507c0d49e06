/*
 * Stand-in for Api of Google Play services (com.google.android.gms.common.api), the type of
 * LocationServices.API. Why: the real library only talks to the Google Play services app, which
 * no machine here has; the stand-ins answer from the device instead. An Api names a service a
 * GoogleApiClient is built with and says whether the device can serve it.
 */
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * A service that a GoogleApiClient connects to.
 */
public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Why this service cannot be used on this device now, or null if it can. This base service
     * needs nothing from the device.
     */
    public String unavailableReason(Context context) {
        return null;
    }
}
