/*
 * Covers the number screen and code screen reached from the launcher: the confirmation dialog, the
 * two-minute countdown, resend, call-me, editing the number, the order of the number checks, the
 * notice dialog's callback, a slow backend, and how a stored registration record decides the
 * countdown. Each test starts at a fresh number screen and moves on with the SignupHost helpers,
 * which idle the app and follow the activities it starts. advance() lets device time pass. The SMS
 * and voice requests are counted from the log lines tagged SendOtp.
 */
package com.briterex.main.modules.signup;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.briterex.main.R;
import com.lanvemex.sendotp.library.SendOtpVerification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

/** J3, J4, J5, J7 from the launcher; the phone-number checks and the reading of a registration record. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberSignUpTest extends SignupHost {

    @Test
    public void aConfirmedNumberGetsACodeAndItsCountdownRecord() throws Exception {
        final String mobile = newMobile();
        Activity numbers = numberScreen();
        submit(numbers, mobile);
        // The first dialog shows the number as "+49 "; the resend and call-me dialogs show "49 "
        // without the plus.
        assertEquals("We will send a verification code to +49 " + mobile + ". Is this number correct?", dialogText());
        tapDialog(BUTTON_POSITIVE);

        Activity code = followTo(ActivityMobileNumberVerification.class, 120);
        assertEquals("Enter the verification code sent to +49 " + mobile, text(code, R.id.tv_activation_msg));
        assertNotNull(SendOtpVerification.lastCode(DE + mobile));
        assertEquals("3", pref("app_state"));
        JSONObject record = awaitRecord(DE + mobile, "0");
        // The record spans two minutes from start_date to end_date, which is the 120 seconds the
        // countdown starts from.
        assertEquals(2, minutes(record));
        assertEquals("0", record.getString("send_code_attempt"));
    }

    @Test
    public void resendSendsANewCodeAndTheCountdownRunsOnScreen() throws Exception {
        String mobile = newMobile();
        Activity code = toCodeScreen(numberScreen(), mobile);
        TextView timer = (TextView) code.findViewById(R.id.tvTimer);
        View resend = code.findViewById(R.id.tvCodeResend);
        advance(30);
        // After 30 seconds, 120 − 30 = 90 seconds are left, shown as 01:30.
        assertEquals(" ( 01:30 )", timer.getText().toString());
        assertFalse(resend.isEnabled());
        advance(90);
        assertEquals(View.GONE, timer.getVisibility());
        assertTrue(resend.isEnabled());

        resend.performClick();
        assertEquals("We will send a verification code to 49 " + mobile + ". Is this number correct?", dialogText());
        tapDialog(BUTTON_POSITIVE);
        advance(5);
        // The count includes both the first SMS and the resent one.
        assertEquals(2, sent("SMS to " + DE + mobile));
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The resend restarts the countdown at 120 seconds, so 5 seconds later it shows 01:55.
        assertEquals(" ( 01:55 )", timer.getText().toString());
        assertFalse(resend.isEnabled());
    }

    @Test
    public void callMeAsksForACodeByVoice() throws Exception {
        String mobile = newMobile();
        Activity code = toCodeScreen(numberScreen(), mobile);
        View callMe = code.findViewById(R.id.tvCallMe);
        advance(1);
        assertEquals(View.VISIBLE, callMe.getVisibility());
        assertTrue(callMe.isEnabled());

        callMe.performClick();
        assertEquals("We will call 49 " + mobile + " and read out your verification code. Continue?", dialogText());
        tapDialog(BUTTON_POSITIVE);
        advance(1);
        assertEquals(1, sent("Call to " + DE + mobile + ": verification code " + SendOtpVerification.lastCode(DE + mobile)));
        assertFalse(callMe.isEnabled());
    }

    @Test
    public void editPhoneNumberGoesBackAndStopsTheCountdown() throws Exception {
        String mobile = newMobile();
        Activity code = toCodeScreen(numberScreen(), mobile);
        advance(5);
        // temp_counter holds the seconds left: 120 − 5 = 115.
        assertEquals("115", pref("temp_counter"));

        code.findViewById(R.id.tvtEditPhone).performClick();
        Activity numbers = follow();
        assertTrue(numbers instanceof ActivityNewRegistration);
        assertEquals(mobile, text(numbers, R.id.editContact));
        // countingDown() is false once SignupHost has destroyed CountDownService after its stop
        // request.
        assertFalse(countingDown());
        advance(10);
        assertEquals("0", pref("temp_counter"));
        assertEquals("2", pref("app_state"));
    }

    @Test
    public void theNumberChecksStopAtTheFirstFault() throws Exception {
        Activity numbers = numberScreen();
        // Each row holds an input and the dialog text it must produce; c[0] serves as the
        // assertion message. Together the rows show that emptiness, length, digits and the country
        // rule are checked in that order.
        String[][] cases = {
                {"", "Please enter your phone number."},
                {"123", "Please enter a valid phone number."},
                {"abcdefg", "Please provide valid phone number."},
                {"1234567", "Number 1234567 is not valid for country code 49"},
        };
        for (String[] c : cases) {
            submit(numbers, c[0]);
            assertEquals(c[0], c[1], dialogText());
            // The neutral button dismisses each notice, so the next submit's dialog is the latest
            // one.
            tapDialog(BUTTON_NEUTRAL);
        }
        offline();
        submit(numbers, newMobile());
        assertEquals("Please check internet connection and try again.", dialogText());
        // With no network, a notice is shown and no activity is started, so the same number screen
        // stays on top.
        assertSame(numbers, follow());
    }

    @Test
    public void okOnANoticeIsItsSingleSuccess() {
        final List<String> calls = new ArrayList<>();
        // The dialog is built directly with a notice text, so the test checks only its callbacks:
        // tapping the neutral button must call onSingleSuccess and nothing else.
        new DialogConfirmationImpl(numberScreen(), new DialogConfirmation() {
            @Override
            public void onSuccess() {
                calls.add("success");
            }

            @Override
            public void onSingleSuccess() {
                calls.add("single success");
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        }, "Please enter your phone number.").show();
        tapDialog(BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("single success"), calls);
    }

    @Test
    public void onASlowNetworkTheScreenAnswersWhileTheNumberIsChecked() throws Exception {
        Activity numbers = numberScreen();
        String mobile = newMobile();
        // Each request to the backend starts two seconds late.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable request) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            // An interrupted delay thread returns without running the request.
                            return;
                        }
                        request.run();
                    }
                }).start();
            }
        });
        submit(numbers, mobile);
        long tapped = System.currentTimeMillis();
        tapDialog(BUTTON_POSITIVE);
        assertTrue(System.currentTimeMillis() - tapped < 1000);
        Activity code = followTo(ActivityMobileNumberVerification.class, 120);

        // The same number again: it is not asked to confirm.
        numbers = edit(code);
        tapped = System.currentTimeMillis();
        // The same number submitted again skips the confirmation dialog, so no dialog is tapped. A
        // new code screen instance must still open.
        submit(numbers, mobile);
        assertTrue(System.currentTimeMillis() - tapped < 1000);
        assertNotSame(code, followTo(ActivityMobileNumberVerification.class, 120));
    }

    @Test
    public void theRegistrationRecordDecidesWhereTheCountdownGoesOn() throws Exception {
        Activity numbers = numberScreen();

        // In a waiting period: the wait goes on with what is left of it, and no code is sent.
        String waiting = newMobile();
        // The putRecord arguments are minutes, waiting_timer_attempt, send_code_attempt and
        // waiting_timer_on. Here a 30-minute wait starts now, so after 1 second the field shows
        // 29:5x, or 30:00 if the seconds are not yet counted. A temp_counter above 1780 means more
        // than 29:40 are left.
        putRecord(DE + waiting, "30", "1", "3", "1");
        Activity code = toCodeScreen(numbers, waiting);
        advance(1);
        assertTrue(text(code, R.id.inputOtp), text(code, R.id.inputOtp).matches("Please try again in (29:5\\d|30:00)"));
        assertFalse(code.findViewById(R.id.inputOtp).isEnabled());
        assertFalse(code.findViewById(R.id.tvCodeResend).isEnabled());
        assertTrue(Integer.parseInt(pref("temp_counter")) > 1780);
        assertEquals("1", pref("waiting_timer_attempts"));
        assertNull(SendOtpVerification.lastCode(DE + waiting));

        // A code's countdown still running: it goes on, and no new code is sent.
        numbers = edit(code);
        String running = newMobile();
        // A 2-minute code timer on its first send: after 1 second the timer reads 01:5x and the
        // attempt count stays "1".
        putRecord(DE + running, "2", "0", "1", "0");
        code = toCodeScreen(numbers, running);
        advance(1);
        assertTrue(text(code, R.id.tvTimer).startsWith(" ( 01:5"));
        assertEquals("1", pref("otp_timer_attempt"));
        assertNull(SendOtpVerification.lastCode(DE + running));

        // A code's countdown over: the next code is counted after it, but never past the third.
        String[][] over = {{"1", "2"}, {"2", "2"}};
        for (String[] c : over) {
            numbers = edit(code);
            String expired = newMobile();
            putRecord(DE + expired, "0", "0", c[0], "0");
            code = toCodeScreen(numbers, expired);
            assertEquals(c[1], pref("otp_timer_attempt"));
            assertNotNull(SendOtpVerification.lastCode(DE + expired));
        }

        // A waiting period over: the codes count from zero, and the waiting round is counted.
        numbers = edit(code);
        String waited = newMobile();
        // A zero-minute waiting timer with waiting_timer_on "1" is a wait that is over. The flag
        // and the code count go back to "0", and the waiting attempts go from 1 to 2.
        putRecord(DE + waited, "0", "1", "3", "1");
        code = toCodeScreen(numbers, waited);
        assertEquals("0", pref("waiting_timer_on"));
        assertEquals("0", pref("otp_timer_attempt"));
        assertEquals("2", pref("waiting_timer_attempts"));
        assertNotNull(SendOtpVerification.lastCode(DE + waited));
    }

    /**
     * Taps Edit phone on the code screen and returns whatever screen follow() lands on.
     */
    private static Activity edit(Activity code) {
        code.findViewById(R.id.tvtEditPhone).performClick();
        return follow();
    }

    /**
     * Counts the SendOtp log lines that start with the prefix; for example, "SMS to 49…" is
     * counted once per SMS sent to that number.
     */
    private static int sent(String prefix) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SendOtp")) {
            if (item.msg.startsWith(prefix)) n++;
        }
        return n;
    }
}
