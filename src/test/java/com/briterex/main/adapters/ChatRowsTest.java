/*
 * Seeds five chats whose statuses and ages are chosen to hit each time format and each row marker,
 * builds the home screen, and compares each row of the first tab with a list of expected texts.
 * The expected list and the messages both use the field now, so both sides work from the same
 * instant.
 */
package com.briterex.main.adapters;

import android.view.View;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.*;

import static com.briterex.main.host.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A chat's row in the home lists: time, "Yesterday" or date, and the status icon or unread badge. */
@RunWith(RobolectricTestRunner.class)
public class ChatRowsTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final long now = System.currentTimeMillis();

    private List<String> chats() { // newest first
        clock();
        message("4917011@qive/Smack", "OUT", "SENT", "", "a", now);
        // One millisecond more than a day before now, which the expected list reads as Yesterday.
        message("4917022@qive/Smack", "OUT", "DELIVERED", "", "b", now - DAY - 1);
        message("4917033@qive/Smack", "OUT", "READ_OUT", "", "c", now - 5 * DAY);
        message("4917044@qive/Smack", "OUT", "UNSENT", "", "d", now - 6 * DAY);
        // Two received messages for one contact give that row an unread badge of 2, shown with the
        // date of the newer message, seven days back.
        received("4917055@qive/Smack", "0", "one", now - 8 * DAY);
        received("4917055@qive/Smack", "0", "two", now - 7 * DAY);
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // Today's row shows its time as hh:mm a and the others a dd/MM/yyyy date. The word after
        // each is the icon name without ic_rs_msg_ (server, user_received, user_seen, waiting for
        // SENT, DELIVERED, READ_OUT, UNSENT) or the badge count.
        return Arrays.asList(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(now)) + " server",
                "Yesterday user_received", date.format(new Date(now - 5 * DAY)) + " user_seen",
                date.format(new Date(now - 6 * DAY)) + " waiting", date.format(new Date(now - 7 * DAY)) + " 2");
    }

    @Test
    public void rowsShowTimeYesterdayOrDateAndTheStatusIconOrUnreadCount() {
        List<String> expected = chats();
        ActivityMainScreen home = Robolectric.buildActivity(ActivityMainScreen.class).setup().get();
        AppHost.idle();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) shown.add(describe(row(home, 0, i)));
        assertEquals(expected, shown);
    }

    private static String describe(View row) {
        String time = ((TextView) row.findViewById(R.id.tvLastConversationTIme)).getText().toString();
        TextView badge = (TextView) row.findViewById(R.id.tvUnreadNum);
        if (badge.getVisibility() == View.VISIBLE) return time + " " + badge.getText();
        // The status icon is the left compound drawable of the last-message view. Its resource
        // entry name without the ic_rs_msg_ prefix gives, for example, server for SENT.
        int icon = shadowOf(((TextView) row.findViewById(R.id.tvLastMsg)).getCompoundDrawables()[0]).getCreatedFromResId();
        return time + " " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(icon).replace("ic_rs_msg_", "");
    }
}
