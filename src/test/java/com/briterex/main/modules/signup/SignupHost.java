/*
 * Static helpers share three pieces of state: the controller of the activity on screen, the
 * CountDownService controller, and the application that controller belongs to. After any user
 * action, follow() or services() must run so that the activities and services the app asked to
 * start are taken from the shadow queues and brought up. Tests usually call numberScreen, submit,
 * tapDialog and followTo (or toCodeScreen) in that order, then use advance for time and pref,
 * text, dialogText or record for their checks. Backend records are read and written by posting
 * form fields to PHP scripts on QiveConfig.HOST.
 */
package com.briterex.main.modules.signup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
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
import com.briterex.main.host.ServerTest;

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

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a sign-up run, as Android does it: it follows the activities the app starts (pausing,
 * stopping and, when finished, destroying the one it leaves), grants the permissions asked, creates
 * CountDownService when started and destroys it when stopped (listing it among the running services), hands
 * MessagingService to AppHost, and lets the device's clock run. Also the user's taps and the backend's records.
 */
public abstract class SignupHost extends ServerTest {

    /**
     * Used both to find "(+49)" in the country picker and, prefixed to a national number, as the
     * key of its backend record.
     */
    static final String DE = "49";
    private static final Random RANDOM = new Random();
    /**
     * Replaced by follow() whenever the app starts another activity.
     */
    private static ActivityController<? extends Activity> current;
    /**
     * null while CountDownService is not running.
     */
    private static ServiceController<CountDownService> countDown;
    /**
     * When services() sees a different application than last time, it drops the old countdown
     * controller, because that controller belonged to the earlier application.
     */
    private static Application hostedApp;

    static Activity launch(Class<? extends Activity> first) {
        services();
        AppHost.serviceBindable();
        // setup() takes the first activity through create, start and resume; follow() then handles
        // anything it started.
        current = Robolectric.buildActivity(first).setup();
        return follow();
    }

    /** Runs what is due, hosts the services, moves on to each activity started; returns the screen shown. */
    @SuppressWarnings("unchecked")
    static Activity follow() {
        Application app = RuntimeEnvironment.getApplication();
        // Each round idles the app and hosts services first, so activities started from background
        // work or services are seen too. The loop ends when no started activity is left.
        for (Intent next; ; ) {
            AppHost.idle();
            services();
            if ((next = shadowOf(app).getNextStartedActivity()) == null) return current.get();
            // A permission request is granted in place and does not count as a change of screen.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                shadowOf(app).grantPermissions(next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
                continue;
            }
            // The old activity is paused before the new one is built and stopped after it, and
            // destroyed only if it is finishing, in Android's order. The new activity gets the
            // started intent, so extras such as MYJID reach it.
            ActivityController<? extends Activity> left = current.pause();
            try {
                current = Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            left.stop();
            if (left.get().isFinishing()) left.destroy();
        }
    }

    /** Follows the app until it shows a screen of the given class, at most the given seconds. */
    static <T extends Activity> T followTo(final Class<T> screen, long seconds) throws Exception {
        // The result of idleUntil is not checked here; if the screen never appears, the cast below
        // throws ClassCastException.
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
        // Time moves in steps of at most 10 seconds (25 → 10, 10, 5), with services hosted before
        // and after each step so a stop or start requested mid-step is handled before the next.
        // Broadcasts sent during a step are cleared.
        for (long left = seconds; left > 0; left -= 10) {
            services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Math.min(10, left)));
            services();
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        }
        follow();
    }

    static boolean countingDown() {
        return countDown != null;
    }

    static void services() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != hostedApp) {
            hostedApp = app;
            countDown = null;
        }
        ShadowApplication shadowApp = shadowOf(app);
        // Passes repeat, idling AppHost between them, until one changes nothing, because creating
        // or destroying a service can queue further starts or stops.
        for (boolean changed = true; changed; AppHost.idle()) {
            changed = false;
            for (Intent stopped; (stopped = shadowApp.getNextStoppedService()) != null; ) {
                // The field is cleared and the running list emptied before destroy, so anything
                // the service's teardown checks already sees it as gone.
                if (isCountDown(stopped) && countDown != null) {
                    ServiceController<CountDownService> leaving = countDown;
                    countDown = null;
                    running(false);
                    leaving.destroy();
                    changed = true;
                }
            }
            for (Intent started; (started = shadowApp.peekNextStartedService()) != null; changed = true) {
                // MessagingService intents are only peeked here and handed on to
                // AppHost.hostServices, not taken from the queue.
                if (MessagingService.class.getName().equals(started.getComponent().getClassName())) {
                    AppHost.hostServices();
                    continue;
                }
                // Every other started intent is taken off the queue; those not for
                // CountDownService are dropped.
                shadowApp.getNextStartedService();
                if (!isCountDown(started)) continue;
                // The first start builds and creates the service; every start, including the
                // first, is delivered through onStartCommand with startId 1.
                if (countDown == null) {
                    countDown = Robolectric.buildService(CountDownService.class, started);
                    running(true);
                    countDown.create();
                }
                countDown.get().onStartCommand(started, 0, 1);
            }
        }
    }

    private static boolean isCountDown(Intent intent) {
        return CountDownService.class.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * Sets the ActivityManager running-services list to just CountDownService or to nothing, so
     * app code that checks running services matches the hosted state.
     */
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

    // ---- the user ----

    /** A fresh German mobile number, national form. */
    static String newMobile() {
        // "151" followed by eight zero-padded digits; for example, nextInt returning 42 gives
        // "15100000042".
        return String.format("151%08d", RANDOM.nextInt(100000000));
    }

    /** From the launcher: Agree and continue, to the phone number screen. */
    static ActivityNewRegistration numberScreen() {
        launch(ActivityAgreeAndContinue.class).findViewById(R.id.tvAgreeAndContinue).performClick();
        return (ActivityNewRegistration) follow();
    }

    /** Picks Germany in the country picker, types the number and taps Next. */
    static void submit(Activity numberScreen, String number) {
        Spinner picker = (Spinner) numberScreen.findViewById(R.id.editSelectCountry);
        // Every entry ending in "(+49)" is selected in turn, so if there are several, the last one
        // wins.
        for (int i = 0; i < picker.getCount(); i++) {
            if (picker.getItemAtPosition(i).toString().endsWith("(+" + DE + ")")) picker.setSelection(i);
        }
        ((EditText) numberScreen.findViewById(R.id.editContact)).setText(number);
        numberScreen.findViewById(R.id.tvProceed).performClick();
        // Idling after Next lets the resulting dialog or screen change happen before the caller
        // checks it.
        AppHost.idle();
    }

    /** Submits the number, confirms it, and follows the app to the code screen. */
    static ActivityMobileNumberVerification toCodeScreen(Activity numberScreen, String number) throws Exception {
        submit(numberScreen, number);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        return followTo(ActivityMobileNumberVerification.class, 120);
    }

    /** The device loses its network. */
    static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String pref(String key) {
        return SessionManager.getSessionManager(RuntimeEnvironment.getApplication()).getPreference(key);
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or the latest one is already closed.
        if (dialog == null || !dialog.isShowing()) return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void tapDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both the framework and the support AlertDialog; any other dialog type fails the
        // cast.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        AppHost.idle();
    }

    // ---- the backend's registration records ----

    static JSONObject record(String number) throws Exception {
        String answer = backend("get_user_registration_data.php", "contact_no", number);
        // The backend answers with the text "null" when it has no record for the number.
        return answer.equals("null") ? null : new JSONObject(answer);
    }

    /** Waits for the record of the number with the given waiting_timer_on. */
    static JSONObject awaitRecord(final String number, final String waitingOn) throws Exception {
        // The one-element array lets the Callable hand out the last record it read. The assertion
        // fails if no matching record shows up within 120 seconds.
        final JSONObject[] found = new JSONObject[1];
        assertTrue(AppHost.idleUntil(120, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                found[0] = record(number);
                return found[0] != null && found[0].getString("waiting_timer_on").equals(waitingOn);
            }
        }));
        return found[0];
    }

    /** A record as the app stores it: a timer of the given minutes, starting now. */
    static void putRecord(String number, String minutes, String waitingAttempt, String sendAttempt, String waitingOn) {
        // All values are sent as strings; the backend starts the timer at the moment of the call.
        backend("update_user_registration_data.php", "contact_no", number, "timer_time", minutes,
                "waiting_timer_attempt", waitingAttempt, "send_code_attempt", sendAttempt, "waiting_timer_on", waitingOn);
    }

    static long minutes(JSONObject record) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Whole minutes between start_date and end_date, rounded down; for example, 10:00:00 to
        // 10:02:30 gives 150000 / 60000 = 2.
        return (format.parse(record.getString("end_date")).getTime() - format.parse(record.getString("start_date")).getTime()) / 60000;
    }

    private static String backend(String script, String... params) {
        Map<String, String> form = new HashMap<>();
        // params alternate key and value; an odd count throws ArrayIndexOutOfBoundsException, and
        // a repeated key keeps its last value.
        for (int i = 0; i < params.length; i += 2) form.put(params[i], params[i + 1]);
        return NetworkHelper.doConnection("http://" + QiveConfig.HOST + "/qive/" + script, form);
    }
}
