package com.briterex.main;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briterex.main.modules.signup.ActivityAgreeAndContinue;
import com.briterex.main.services.MessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: Robolectric creates the application, this starts the launcher
 * activity, follows each activity the app starts, creates MessagingService when the app starts it
 * and hands its real binder to whoever binds it, and prints what the screen shows.
 * Run with: mvn test -Dtest=QiveStart (the servers: stubs/servers.sh start).
 */
@RunWith(RobolectricTestRunner.class)
public class QiveStart {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(ActivityAgreeAndContinue.class).setup().get();
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            hostServices();
            screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        hostServices();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /** What Android does for a started service: create it, and connect its binder to those bound to it. */
    static void hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
            if (!MessagingService.class.getName().equals(started.getComponent().getClassName())) continue;
            MessagingService service = Robolectric.buildService(MessagingService.class, started).create().startCommand(0, 1).get();
            IBinder binder = service.onBind(started);
            ComponentName name = new ComponentName(app, MessagingService.class);
            shadowApp.setComponentNameAndServiceForBindService(name, binder);
            for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
                connection.onServiceConnected(name, binder);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
