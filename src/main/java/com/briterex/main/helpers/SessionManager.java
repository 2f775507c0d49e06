package com.briterex.main.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's session values (sign-up step, OTP timers, own JID ...) as Strings in the
 * SharedPreferences file "QIVE_SP", the same file that other code reads and writes directly.
 * One instance per application.
 */
public class SessionManager {

    private static SessionManager sessionManager;

    private final Context appContext;
    private final SharedPreferences preferences;

    private SessionManager(Context appContext) {
        this.appContext = appContext;
        this.preferences = appContext.getSharedPreferences(Common.SHRED_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Returns the application's SessionManager, creating it on first use.
     */
    public static synchronized SessionManager getSessionManager(Context context) {
        Context appContext = context.getApplicationContext();
        if (sessionManager == null || sessionManager.appContext != appContext) {
            sessionManager = new SessionManager(appContext);
        }
        return sessionManager;
    }

    /**
     * @return the String stored under key, or null when nothing is stored.
     */
    public String getPreference(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Stores value under key. Written with commit() so that a read right after sees it.
     */
    public void setPreference(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
