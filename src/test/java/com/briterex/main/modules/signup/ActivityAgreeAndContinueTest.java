/*
 * Checks the launcher's routing and text without the servers. A fresh install shows the terms and
 * Agree opens registration. A stored app_state resumes sign-up at the number or code screen. A
 * resumed code screen offers a call only after sending its own code. The terms link opens the
 * terms screen, and a stored JID forwards the user to the main screen with its tabs. Each test
 * sets the preferences the launcher reads before building it.
 */
package com.briterex.main.modules.signup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.helpers.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAgreeAndContinueTest {

    @Test
    public void freshInstallShowsTheTermsAndAgreeOpensRegistration() {
        // Built directly, so the activity it starts is only read from its shadow and not opened.
        ActivityAgreeAndContinue launcher = Robolectric.buildActivity(ActivityAgreeAndContinue.class).setup().get();

        TextView agree = (TextView) launcher.findViewById(R.id.tvAgreeAndContinue);
        assertEquals("Agree and continue", agree.getText().toString());
        assertTrue(((TextView) launcher.findViewById(R.id.tvAgree1)).getText().toString().contains("Terms of Service"));

        // The tap must start the registration screen, checked by class name.
        agree.performClick();
        assertEquals(ActivityNewRegistration.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnfinishedSignUpResumesAtTheStoredStep() {
        SessionManager session = SessionManager.getSessionManager(RuntimeEnvironment.getApplication());
        // State "2" resumes at the number screen.
        session.setPreference("app_state", "2");
        assertTrue(SignupHost.launch(ActivityAgreeAndContinue.class) instanceof ActivityNewRegistration);

        // State "3", with country and number stored, resumes at the code screen. Its message joins
        // them as "+49 15112345678".
        session.setPreference("app_state", "3");
        session.setPreference("temp_country", "49");
        session.setPreference("temp_contact", "15112345678");
        Activity otp = SignupHost.launch(ActivityAgreeAndContinue.class);
        assertTrue(otp instanceof ActivityMobileNumberVerification);
        assertEquals("Enter the verification code sent to +49 15112345678",
                ((TextView) otp.findViewById(R.id.tv_activation_msg)).getText().toString());
    }

    @Test
    public void aResumedCodeScreenSendsACodeAgainAndOffersACallOnlyForItsOwnCode() {
        SessionManager session = SessionManager.getSessionManager(RuntimeEnvironment.getApplication());
        session.setPreference("app_state", "3");
        session.setPreference("temp_country", "49");
        session.setPreference("temp_contact", "15112345678");
        Activity otp = SignupHost.launch(ActivityAgreeAndContinue.class);
        // Resend asks for confirmation; the positive button confirms, and the screen then sends a
        // new code.
        otp.findViewById(R.id.tvCodeResend).performClick();
        SignupHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        SignupHost.follow();
        // The new code's countdown runs, and this screen now has a code of its own, so calling is
        // enabled.
        assertTrue(SignupHost.countingDown());
        assertTrue(otp.findViewById(R.id.tvCallMe).isEnabled());

        // Opened again while that code's countdown runs: this screen sent no code, so it has none to call with.
        Activity again = SignupHost.launch(ActivityAgreeAndContinue.class);
        assertTrue(again instanceof ActivityMobileNumberVerification);
        assertFalse(again.findViewById(R.id.tvCallMe).isEnabled());
    }

    @Test
    public void theLinkInTheTermsTextOpensTheThreeTerms() {
        Activity launcher = SignupHost.launch(ActivityAgreeAndContinue.class);
        TextView text = (TextView) launcher.findViewById(R.id.tvAgree1);
        // The terms text must carry exactly one clickable span.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // The span must cover exactly the words of the link, no more and no less.
        assertEquals("Terms of Service and the Privacy Policies",
                text.getText().subSequence(((Spanned) text.getText()).getSpanStart(links[0]),
                        ((Spanned) text.getText()).getSpanEnd(links[0])).toString());

        // Calls the span's click as a tap on it would.
        links[0].onClick(text);
        Activity terms = SignupHost.follow();
        assertTrue(terms instanceof ActivityTermAndConditions);
        // Each of the three text views must start with its own heading.
        assertTrue(((TextView) terms.findViewById(R.id.term_and_conditions1)).getText().toString().startsWith("Terms of Service."));
        assertTrue(((TextView) terms.findViewById(R.id.term_and_conditions2)).getText().toString().startsWith("Privacy."));
        assertTrue(((TextView) terms.findViewById(R.id.term_and_conditions3)).getText().toString().startsWith("Use."));
    }

    @Test
    public void registeredUserGoesToTheMainScreenWithItsThreeTabs() {
        // commit writes at once, so the launcher built next already reads the JID.
        RuntimeEnvironment.getApplication().getSharedPreferences("QIVE_SP", Context.MODE_PRIVATE)
                .edit().putString("sp_my_jid", "4915112345678@qive").commit();

        ActivityAgreeAndContinue launcher = Robolectric.buildActivity(ActivityAgreeAndContinue.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityMainScreen.class.getName(), next.getComponent().getClassName());
        // The launcher finishes itself after forwarding.
        assertTrue(launcher.isFinishing());

        // The main screen is built from the forwarded intent.
        ActivityMainScreen main = Robolectric.buildActivity(ActivityMainScreen.class, next).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // Only the first and third tab titles are checked.
        assertEquals("CHATS", tabs.getTabAt(0).getText().toString());
        assertEquals("GROUPS", tabs.getTabAt(2).getText().toString());
    }
}
