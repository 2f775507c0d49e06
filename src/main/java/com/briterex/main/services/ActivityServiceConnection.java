/*
 * Receives the binder from a bindService call for MessagingService. It turns the binder into the
 * service's interface and passes it to the ServiceConnectable target.
 */
package com.briterex.main.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.interfaces.ServiceConnectable;

/**
 * Connection to MessagingService that hands the service's API to the screen (or observer) that
 * bound it.
 */
public class ActivityServiceConnection implements ServiceConnection {

    private static final String TAG = "ActivityServiceConn";

    private final ServiceConnectable target;

    public ActivityServiceConnection(ServiceConnectable target) {
        this.target = target;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface gives the service object itself when it runs in this process, or a proxy
        // across processes.
        target.takeServiceReference(MessagingServiceAPI.Stub.asInterface(service));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs; the target is not called here.
        Log.i(TAG, "Disconnected from " + name);
    }
}
