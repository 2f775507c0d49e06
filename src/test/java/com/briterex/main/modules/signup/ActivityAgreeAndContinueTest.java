package com.briterex.main.modules.signup;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityAgreeAndContinueTest {

    @Test
    public void freshInstallShowsTheTermsAndAgreeOpensRegistration() {
        ActivityAgreeAndContinue launcher = Robolectric.buildActivity(ActivityAgreeAndContinue.class).setup().get();

        TextView agree = (TextView) launcher.findViewById(R.id.tvAgreeAndContinue);
        assertEquals("Agree and continue", agree.getText().toString());
        assertTrue(((TextView) launcher.findViewById(R.id.tvAgree1)).getText().toString().contains("Terms of Service"));

        agree.performClick();
        assertEquals(ActivityNewRegistration.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredUserGoesToTheMainScreenWithItsThreeTabs() {
        RuntimeEnvironment.getApplication().getSharedPreferences("QIVE_SP", Context.MODE_PRIVATE)
                .edit().putString("sp_my_jid", "4915112345678@qive").commit();

        ActivityAgreeAndContinue launcher = Robolectric.buildActivity(ActivityAgreeAndContinue.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityMainScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        ActivityMainScreen main = Robolectric.buildActivity(ActivityMainScreen.class, next).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("CHATS", tabs.getTabAt(0).getText().toString());
        assertEquals("GROUPS", tabs.getTabAt(2).getText().toString());
    }
}
