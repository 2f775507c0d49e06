/*
 * Drives the code screen with three entries in turn: the first three characters of the code sent,
 * a four-digit code that differs from it, and then the code itself. For each entry it checks the
 * toast and which screen follows. It then waits for the backend's registration record of the
 * number to be removed and follows the app on to the main screen.
 */
package com.briterex.main.modules.signup;

import android.app.Activity;
import android.widget.EditText;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.host.DeviceContacts;
import com.lanvemex.sendotp.library.SendOtpVerification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;

/** J6: the code typed on the code screen. */
@RunWith(RobolectricTestRunner.class)
public class OtpVerificationTest extends SignupHost {

    @Test
    public void onlyTheCodeSentOpensTheAccountStepAndRemovesTheRecord() throws Exception {
        DeviceContacts.install();
        final String mobile = newMobile();
        Activity code = toCodeScreen(numberScreen(), mobile);
        // Waiting for the record with waiting_timer_on "0" makes sure the code has been sent
        // before lastCode is read.
        awaitRecord(DE + mobile, "0");
        EditText input = (EditText) code.findViewById(R.id.inputOtp);
        String sent = SendOtpVerification.lastCode(DE + mobile);

        input.setText(sent.substring(0, 3));
        code.findViewById(R.id.tvProceed).performClick();
        assertEquals("Enter valid OTP!", ShadowToast.getTextOfLatestToast());

        // Adding one modulo 10000 and padding to four digits always gives a code other than the
        // one sent; for example, "1234" becomes "1235" and "9999" becomes "0000".
        input.setText(String.format("%04d", (Integer.parseInt(sent) + 1) % 10000));
        code.findViewById(R.id.tvProceed).performClick();
        assertTrue(follow() instanceof ActivityMobileNumberVerification);
        assertEquals("OTP verification failed.", ShadowToast.getTextOfLatestToast());

        input.setText(sent);
        code.findViewById(R.id.tvProceed).performClick();
        Activity next = follow();
        assertTrue(next instanceof ActivityVerification);
        assertEquals(DE + mobile, next.getIntent().getStringExtra("MYJID"));
        assertEquals("OTP verfied.", ShadowToast.getTextOfLatestToast());
        // Polls for up to 120 seconds until the backend reports no record for the number.
        assertTrue(com.briterex.main.host.AppHost.idleUntil(120, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return record(DE + mobile) == null;
            }
        }));
        // The account step goes on to the main screen (J8).
        followTo(ActivityMainScreen.class, 120);
    }
}
