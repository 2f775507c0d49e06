/*
 * Checks that SessionManager reads and writes the same "QIVE_SP" preferences file that other
 * components access directly. Each test takes the application context and crosses between the
 * manager and direct SharedPreferences access. The file's string values must read the same both
 * ways.
 */
package com.briterex.main.helpers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these rules do not depend on the app's start-up or tear-down.
@Config(sdk = 35, application = Application.class)
public class SessionManagerTest {

    private Context context;

    @Before
    public void setUp() {
        // Runs before each test; Robolectric gives each test a fresh application, so no values
        // carry over.
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void readsTheJidThatSignUpWritesStraightIntoQiveSp() {
        // The way ActivityVerification stores the own JID.
        SharedPreferences.Editor edit = context.getSharedPreferences("QIVE_SP", Context.MODE_PRIVATE).edit();
        edit.putString("sp_my_jid", "4915112345678@qive");
        // commit writes synchronously, so the manager's read right after sees the value.
        edit.commit();

        // Reading through the manager proves it uses the same file name and key as the direct
        // write.
        assertEquals("4915112345678@qive", SessionManager.getSessionManager(context).getPreference("sp_my_jid"));
    }

    @Test
    public void storesIntoQiveSpSoDirectReadersSeeIt() {
        SessionManager.getSessionManager(context).setPreference("app_state", "3");

        // The direct read with a null default would give null if the manager wrote to another
        // file.
        assertEquals("3", context.getSharedPreferences("QIVE_SP", Context.MODE_PRIVATE).getString("app_state", null));
    }

    @Test
    public void missingKeyIsNullAndOtherTypedValuesInTheFileDoNotDisturb() {
        // MessagingService keeps a long "last_time" in the same file.
        context.getSharedPreferences("QIVE_SP", Context.MODE_PRIVATE).edit().putLong("last_time", 42L).commit();
        SessionManager sessionManager = SessionManager.getSessionManager(context);
        sessionManager.setPreference("temp_counter", "0");

        // An unset key reads as null, not an empty string.
        assertNull(sessionManager.getPreference("waiting_timer_on"));
        // The long value under another key in the same file does not break reading this string.
        assertEquals("0", sessionManager.getPreference("temp_counter"));
    }
}
