/*
 * Exercises sign-up's code countdown and lock-out through the code screen and CountDownService.
 * Three codes that run out unused lock the number for 30 minutes, three more for 60, and later
 * rounds for 6 or 24 hours. The backend record awaited for each lock holds its minutes and attempt
 * counts. Tests move time with advance, or seed the session preferences the service reads and
 * start and stop it directly. Further checks show that a stopped service leaves the counter alone
 * and that a lock-out reached offline sends the user back to the number screen.
 */
package com.briterex.main.modules.signup;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.briterex.main.R;
import com.briterex.main.helpers.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J6's lock-out: the codes a number may ask for, the waits after them and what the backend stores of each. */
@RunWith(RobolectricTestRunner.class)
public class CountDownServiceTest extends SignupHost {

    @Test
    public void threeUnusedCodesLockTheNumberOutFor30MinutesAndThreeMoreFor60() throws Exception {
        String mobile = newMobile();
        Activity code = toCodeScreen(numberScreen(), mobile);
        // firstToo is false because the code sent on reaching the screen is the first of the
        // three.
        threeCodesExpire(code, false);

        // The first lock lasts 30 minutes and records one waiting round after three sent codes.
        JSONObject record = awaitRecord(DE + mobile, "1");
        assertEquals(30, minutes(record));
        assertEquals("1", record.getString("waiting_timer_attempt"));
        assertEquals("3", record.getString("send_code_attempt"));
        advance(1);
        // One second into the lock the field reads 29:5x or 30:00; the pattern allows for when the
        // tick lands. The text is the assertion's message.
        assertTrue(text(code, R.id.inputOtp), text(code, R.id.inputOtp).matches("Please try again in (29:5\\d|30:00)"));
        assertFalse(code.findViewById(R.id.inputOtp).isEnabled());
        assertFalse(code.findViewById(R.id.tvCodeResend).isEnabled());
        assertFalse(code.findViewById(R.id.tvCallMe).isEnabled());

        // After the full 30 minutes, input and Resend are enabled again and the field is empty.
        advance(30 * 60);
        assertTrue(code.findViewById(R.id.tvCodeResend).isEnabled());
        assertTrue(code.findViewById(R.id.inputOtp).isEnabled());
        assertEquals("", text(code, R.id.inputOtp));

        // No code is pending after the lock, so all three codes of this round are sent with
        // Resend.
        threeCodesExpire(code, true);
        record = awaitRecord(DE + mobile, "1");
        assertEquals(60, minutes(record));
        assertEquals("2", record.getString("waiting_timer_attempt"));
    }

    @Test
    public void laterRoundsWait6HoursThen24Hours() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = SessionManager.getSessionManager(app);
        // Each pair gives the seeded waiting_timer_attempts and the lock in minutes: 3 gives 360,
        // 4 and 6 give 1440.
        int[][] rounds = {{3, 6 * 60}, {4, 24 * 60}, {6, 24 * 60}};
        for (int[] round : rounds) {
            // What CountDownService leaves when the third code of a round has run out, as it starts again.
            String mobile = newMobile();
            String[] prefs = {"temp_country", DE, "temp_contact", mobile, "temp_counter", "0", "otp_timer_attempt", "3",
                    "waiting_timer_attempts", String.valueOf(round[0]), "waiting_timer_on", "0"};
            // The array holds keys and values alternately.
            for (int i = 0; i < prefs.length; i += 2) session.setPreference(prefs[i], prefs[i + 1]);
            app.startService(new Intent(app, CountDownService.class));
            services();

            // secondsLeft holds the lock in seconds, e.g. 360 minutes gives 21600.
            assertEquals(round[1] * 60, CountDownService.secondsLeft);
            assertEquals("1", pref("waiting_timer_on"));
            JSONObject record = awaitRecord(DE + mobile, "1");
            assertEquals(round[1], minutes(record));
            assertEquals(String.valueOf(round[0]), record.getString("waiting_timer_attempt"));
            // Stopped so the next round's start begins a fresh countdown.
            app.stopService(new Intent(app, CountDownService.class));
            services();
        }
    }

    @Test
    public void aStoppedCountdownTicksNoMore() {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = SessionManager.getSessionManager(app);
        // A running code countdown with 100 left and no lock.
        String[] prefs = {"temp_counter", "100", "otp_timer_on", "1", "otp_timer_attempt", "0",
                "waiting_timer_attempts", "0", "waiting_timer_on", "0"};
        for (int i = 0; i < prefs.length; i += 2) session.setPreference(prefs[i], prefs[i + 1]);
        app.startService(new Intent(app, CountDownService.class));
        services();
        // Five seconds of main-looper time let the counter tick below 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Integer.parseInt(pref("temp_counter")) < 100);

        app.stopService(new Intent(app, CountDownService.class));
        services();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Stopping resets the counter to "0", and five more seconds leave it there.
        assertEquals("0", pref("temp_counter"));
    }

    @Test
    public void aLockOutWithoutNetworkSendsTheUserBackToTheNumber() throws Exception {
        String mobile = newMobile();
        Activity code = toCodeScreen(numberScreen(), mobile);
        // Each 120 seconds lets one code run out. The network goes down before the third of three
        // codes expires, so the lock-out happens offline.
        advance(120);
        resend(code);
        advance(120);
        resend(code);
        offline();
        advance(120);

        assertEquals("1", pref("no_network_connection"));
        assertEquals("Please check your Network Settings and try again.", dialogText());
        tapDialog(BUTTON_POSITIVE);
        assertTrue(follow() instanceof ActivityNewRegistration);
    }

    /** The code on screen and two more, each sent with Resend code, run out unused. */
    private static void threeCodesExpire(Activity code, boolean firstToo) {
        for (int i = 0; i < 3; i++) {
            // When firstToo is false, the first pass sends nothing and only waits out the code
            // already on screen.
            if (firstToo || i > 0) resend(code);
            // 120 seconds lets the current code run out.
            advance(120);
        }
    }

    private static void resend(Activity code) {
        View resend = code.findViewById(R.id.tvCodeResend);
        // Fails when Resend is disabled, as it is during a lock.
        assertTrue(resend.isEnabled());
        resend.performClick();
        // Confirms the resend in its dialog.
        tapDialog(BUTTON_POSITIVE);
        follow();
    }
}
