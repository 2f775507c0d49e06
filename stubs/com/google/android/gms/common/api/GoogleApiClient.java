/*
 * Stand-in for GoogleApiClient of Google Play services (com.google.android.gms.common.api).
 * Why: the real library only talks to the Google Play services app, which no machine here has.
 * This client "connects" by asking each added Api whether the device can serve it (for
 * LocationServices.API: is any location provider enabled) and reports onConnected or
 * onConnectionFailed on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection to device services, built with {@link Builder}.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionCallbacks, failedListeners, apis);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Api> apis;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks,
                            List<OnConnectionFailedListener> failedListeners, List<Api> apis) {
        this.context = context;
        this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
        this.apis = new ArrayList<>(apis);
    }

    /**
     * The context the client was built with; the services answer through it.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Connects on the main thread: onConnected for every callback if each Api can be served,
     * otherwise onConnectionFailed for every listener with the reason.
     */
    public void connect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Api api : apis) {
                    String reason = api.unavailableReason(context);
                    if (reason != null) {
                        ConnectionResult result = new ConnectionResult(api.getName() + ": " + reason);
                        for (OnConnectionFailedListener listener : failedListeners) {
                            listener.onConnectionFailed(result);
                        }
                        return;
                    }
                }
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /**
     * Drops a connection that has not been reported yet; nothing is held open between calls.
     */
    public void disconnect() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
