package com.briterex.main.modules.signup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.helpers.NetworkHelper;
import com.briterex.main.helpers.QiveConfig;
import com.briterex.main.helpers.SessionManager;
import com.briterex.main.host.AppHost;
import com.briterex.main.services.MessagingService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a sign-up run, as Android does it: it follows the activities the app starts (pausing,
 * stopping and, when finished, destroying the one it leaves), creates CountDownService when the app starts it,
 * destroys it when stopped, lists it among the running services, hands MessagingService to AppHost, and lets
 * the device's clock run.
 */
final class SignupHost {

    private static ActivityController<? extends Activity> current;
    private static ServiceController<CountDownService> countDown;
    private static Application hostedApp;

    private SignupHost() {
    }

    static Activity launch(Class<? extends Activity> first) {
        services();
        AppHost.serviceBindable();
        current = Robolectric.buildActivity(first).setup();
        return follow();
    }

    /** Runs what is due, hosts the services and moves on to each activity the app started; returns the screen shown. */
    @SuppressWarnings("unchecked")
    static Activity follow() {
        for (;;) {
            AppHost.idle();
            services();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                return current.get();
            }
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // The user allows what the app asks.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                        next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
                continue;
            }
            ActivityController<? extends Activity> left = current;
            try {
                left.pause();
                current = Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
                left.stop();
                if (left.get().isFinishing()) left.destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Follows the app until it shows a screen of the given class, at most the given seconds of real time. */
    static <T extends Activity> T followTo(final Class<T> screen, long seconds) throws Exception {
        AppHost.idleUntil(seconds, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isInstance(follow());
            }
        });
        return screen.cast(follow());
    }

    /** Lets the given seconds of device time pass, hosting the services as they stop and start. */
    static void advance(long seconds) {
        for (long left = seconds; left > 0; left -= 10) {
            services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Math.min(10, left)));
            services();
            // Each second of a countdown is a broadcast; the host keeps no record of them.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        }
        follow();
    }

    static CountDownService countDownService() {
        return countDown == null ? null : countDown.get();
    }

    static void services() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != hostedApp) {
            // A new test: a new application with nothing running yet.
            hostedApp = app;
            countDown = null;
        }
        ShadowApplication shadowApp = shadowOf(app);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Intent stopped; (stopped = shadowApp.getNextStoppedService()) != null; ) {
                if (isCountDown(stopped) && countDown != null) {
                    ServiceController<CountDownService> leaving = countDown;
                    countDown = null;
                    running(false);
                    leaving.destroy();
                    changed = true;
                }
            }
            for (Intent started; (started = shadowApp.peekNextStartedService()) != null; ) {
                if (isCountDown(started)) {
                    shadowApp.getNextStartedService();
                    if (countDown == null) {
                        countDown = Robolectric.buildService(CountDownService.class, started);
                        running(true);
                        countDown.create();
                    }
                    countDown.get().onStartCommand(started, 0, 1);
                } else if (MessagingService.class.getName().equals(started.getComponent().getClassName())) {
                    AppHost.hostServices();
                } else {
                    shadowApp.getNextStartedService();
                }
                changed = true;
            }
            AppHost.idle();
        }
    }

    private static boolean isCountDown(Intent intent) {
        return intent.getComponent() != null && CountDownService.class.getName().equals(intent.getComponent().getClassName());
    }

    private static void running(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        if (on) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, CountDownService.class);
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    // ---- what the user sees and does ----

    static final String DE = "49";
    private static final Random RANDOM = new Random();

    /** A German mobile number (national form) nobody has used. */
    static String newMobile() {
        return String.format("151%08d", RANDOM.nextInt(100000000));
    }

    /** From the launcher: Agree and continue, to the phone number screen. */
    static ActivityNewRegistration numberScreen() {
        launch(ActivityAgreeAndContinue.class).findViewById(R.id.tvAgreeAndContinue).performClick();
        return (ActivityNewRegistration) follow();
    }

    /** Picks the country, types the number and taps Next. */
    static void submit(Activity numberScreen, String callingCode, String number) {
        pickCountry((Spinner) numberScreen.findViewById(R.id.editSelectCountry), callingCode);
        ((EditText) numberScreen.findViewById(R.id.editContact)).setText(number);
        numberScreen.findViewById(R.id.tvProceed).performClick();
        AppHost.idle();
    }

    /** Submits a German number, confirms it, and follows the app to the code screen. */
    static ActivityMobileNumberVerification toCodeScreen(Activity numberScreen, String number) throws Exception {
        submit(numberScreen, DE, number);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        return followTo(ActivityMobileNumberVerification.class, 120);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String pref(String key) {
        return SessionManager.getSessionManager(RuntimeEnvironment.getApplication()).getPreference(key);
    }

    /** The backend's registration record of the number, or null when it has none. */
    static JSONObject record(String number) throws Exception {
        String answer = backend("get_user_registration_data.php", "contact_no", number);
        return answer.equals("null") ? null : new JSONObject(answer);
    }

    /** Stores a record on the backend as the app does: a timer of the given minutes starting now. */
    static void putRecord(String number, String minutes, String waitingAttempt, String sendAttempt, String waitingOn) {
        backend("update_user_registration_data.php", "contact_no", number, "timer_time", minutes,
                "waiting_timer_attempt", waitingAttempt, "send_code_attempt", sendAttempt, "waiting_timer_on", waitingOn);
    }

    /** Minutes between the start and the end of a record's timer. */
    static long minutes(JSONObject record) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return (format.parse(record.getString("end_date")).getTime() - format.parse(record.getString("start_date")).getTime()) / 60000;
    }

    private static String backend(String script, String... params) {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) form.put(params[i], params[i + 1]);
        return NetworkHelper.doConnection("http://" + QiveConfig.HOST + "/qive/" + script, form);
    }

    /** The message of the dialog on top. */
    static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Taps the given button (AlertDialog.BUTTON_POSITIVE / BUTTON_NEGATIVE) of the dialog on top. */
    static void tapDialog(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        AppHost.idle();
    }

    /** Picks the country with the given calling code in the country picker. */
    static void pickCountry(Spinner picker, String callingCode) {
        for (int i = 0; i < picker.getCount(); i++) {
            if (picker.getItemAtPosition(i).toString().endsWith("(+" + callingCode + ")")) {
                picker.setSelection(i);
                return;
            }
        }
        throw new IllegalArgumentException("no country with code " + callingCode);
    }
}
