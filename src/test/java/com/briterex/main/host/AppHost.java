package com.briterex.main.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import com.briterex.main.services.MessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, as Android does it: it creates MessagingService when the app starts it,
 * hands its real binder to those bound to it, and tells the app's receivers that the network is up.
 */
public final class AppHost {

    private static MessagingService service;

    private AppHost() {
    }

    /** Creates each MessagingService the app has started and connects its binder to those bound to it. */
    public static MessagingService hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
            if (!MessagingService.class.getName().equals(started.getComponent().getClassName())) continue;
            if (service == null || service.getApplication() != app) {
                service = Robolectric.buildService(MessagingService.class, started).create().get();
            }
            service.onStartCommand(started, 0, 1);
            IBinder binder = service.onBind(started);
            ComponentName name = new ComponentName(app, MessagingService.class);
            shadowApp.setComponentNameAndServiceForBindService(name, binder);
            for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
                connection.onServiceConnected(name, binder);
            }
        }
        return service;
    }

    /**
     * Makes the binder of MessagingService the one handed to whoever binds it from now on: Android creates the
     * service for a bind and never hands a connection a null binder, as Robolectric does when none is set.
     */
    public static void serviceBindable() {
        Application app = RuntimeEnvironment.getApplication();
        if (service == null || service.getApplication() != app) {
            service = Robolectric.buildService(MessagingService.class).create().get();
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessagingService.class),
                service.onBind(new Intent(app, MessagingService.class)));
    }

    /**
     * The sticky broadcast Android sends when the device's network comes up. Send it once the app's
     * receivers are registered: Robolectric hands a sticky broadcast to a new receiver at once, inside
     * registerReceiver, where Android posts it for later.
     */
    public static void networkUp() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** The device's network goes down, so the service drops its connection (a static field) before the next test's app. */
    public static void offline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        networkUp();
    }

    /** A user who signed up earlier: what ActivityVerification stores. */
    public static void registered(String user) {
        RuntimeEnvironment.getApplication().getSharedPreferences("QIVE_SP", Context.MODE_PRIVATE)
                .edit().putString("sp_my_jid", user + "@" + MessagingService.SERVICE).commit();
    }

    /** Starts the given activity and follows the activities it starts in turn; returns the last one. */
    public static Activity launch(Class<? extends Activity> first) {
        Activity screen = Robolectric.buildActivity(first).setup().get();
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            hostServices();
            screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        hostServices();
        idle();
        return screen;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most the given seconds. */
    public static boolean idleUntil(long seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
