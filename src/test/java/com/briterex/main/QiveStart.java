package com.briterex.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briterex.main.host.AppHost;
import com.briterex.main.modules.signup.ActivityAgreeAndContinue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: Robolectric creates the application; this starts the launcher
 * activity, follows each activity the app starts, does what Android does for MessagingService
 * (AppHost), and prints what the screen shows.
 * Run with: mvn test -Dtest=QiveStart (the servers: stubs/servers.sh start).
 */
@RunWith(RobolectricTestRunner.class)
public class QiveStart {

    @Test
    public void start() {
        Activity screen = AppHost.launch(ActivityAgreeAndContinue.class);
        AppHost.networkUp();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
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
