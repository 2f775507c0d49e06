package com.briterex.main.adapters;

import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.activities.SearchActivity;
import com.briterex.main.data.DBProvider;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The row of a chat in the home lists and the search: its time, "Yesterday" or date, and the status icon or unread badge. */
@RunWith(RobolectricTestRunner.class)
public class ChatRowsTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private final long now = System.currentTimeMillis();

    private void chats() {
        HomeScreen.clock();
        message("4917011@qive/Smack", "SENT", now);
        message("4917022@qive/Smack", "DELIVERED", now - DAY - 1);
        message("4917033@qive/Smack", "READ_OUT", now - 5 * DAY - 2);
        message("4917044@qive/Smack", "UNSENT", now - 6 * DAY - 3);
        HomeScreen.received("4917055@qive/Smack", "0", "one", now - 7 * DAY - 4);
        HomeScreen.received("4917055@qive/Smack", "0", "two", now - 7 * DAY - 3);
    }

    private String[] expected() {
        String date5 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(now - 5 * DAY - 2));
        String date7 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(now - 7 * DAY - 3));
        return new String[]{new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(now)) + " server",
                "Yesterday user_received", date5 + " user_seen",
                new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(now - 6 * DAY - 3)) + " waiting",
                date7 + " 2"};
    }

    @Test
    public void homeRowsShowTimeYesterdayOrDateAndTheStatusIconOrUnreadCount() {
        chats();
        ActivityMainScreen home = Robolectric.buildActivity(ActivityMainScreen.class).setup().get();
        AppHost.idle();
        String[] shown = new String[5];
        for (int i = 0; i < 5; i++) shown[i] = describe(HomeScreen.row(home, 0, i));
        assertEquals(Arrays.asList(expected()), Arrays.asList(shown));
    }

    @Test
    public void searchRowsShowTimeYesterdayOrDateAndTheStatusIconOrUnreadCount() {
        chats();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AppHost.idle();
        ListView list = (ListView) search.findViewById(R.id.lvSearchList);
        shadowOf(list).populateItems();
        String[] shown = new String[5];
        for (int i = 0; i < 5; i++) shown[i] = describe(list.getChildAt(i));
        assertEquals(Arrays.asList(expected()), Arrays.asList(shown));
    }

    private static String describe(View row) {
        String time = ((TextView) row.findViewById(R.id.tvLastConversationTIme)).getText().toString();
        TextView badge = (TextView) row.findViewById(R.id.tvUnreadNum);
        if (badge.getVisibility() == View.VISIBLE) return time + " " + badge.getText();
        Drawable icon = ((TextView) row.findViewById(R.id.tvLastMsg)).getCompoundDrawables()[0];
        int id = shadowOf(icon).getCreatedFromResId();
        return time + " " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id).replace("ic_rs_msg_", "");
    }

    private static void message(String chatWith, String status, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("chat_with", chatWith);
        values.put("direction", "OUT");
        values.put("type", "TEXT");
        values.put("text", status);
        values.put("status", status);
        values.put("sender", chatWith);
        values.put("timestamp", timestamp);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.URI_INSERT_MESSAGE, values);
    }
}
