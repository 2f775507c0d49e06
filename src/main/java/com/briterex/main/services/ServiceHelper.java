package com.briterex.main.services;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Service helpers.
 */
public class ServiceHelper {

    /**
     * @return true when a service of class serviceClass is running in this app.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
