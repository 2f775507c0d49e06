package com.briterex.main.activities;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.briterex.main.R;
import com.briterex.main.helpers.EmoticonHelper;
import com.briterex.main.host.AppHost;
import com.briterex.main.host.TestServers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: an emoticon from the popup and a typed emoji become images, are sent as text, and the recent tab keeps them. */
@RunWith(RobolectricTestRunner.class)
public class ChatEmoticonsTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    @Test
    public void emoticonsFromThePopupAndTypedOnesAreImagesAndTheRecentTabKeepsThem() throws Exception {
        ChatRun run = new ChatRun();
        // Sign-up measured the soft keyboard, whose height the emoticon popup takes.
        RuntimeEnvironment.getApplication().getSharedPreferences("soft_keyboard_height", Context.MODE_PRIVATE)
                .edit().putInt("height", 400).putInt("height_horizontal", 300).commit();
        run.start("hi");
        ActivityChat chat = run.openFromRecentChats(run.peerJid);
        String smile = EmoticonHelper.mapEmoticonsNames.get("pp1");
        String cool = EmoticonHelper.mapEmoticonsNames.get("pp14");

        View popup = openPopup(chat);
        TabLayout tabs = (TabLayout) popup.findViewById(R.id.tabs);
        assertEquals(6, tabs.getTabCount());
        tabs.getTabAt(1).select();
        AppHost.idle();
        GridView smileys = grid((ViewPager) popup.findViewById(R.id.emoticons_pager), "pp1");
        smileys.getAdapter().getView(0, null, smileys).findViewById(R.id.item).performClick();
        ChatRun.type(chat, " and ");
        ChatRun.type(chat, cool);

        Editable text = ((EditText) chat.findViewById(R.id.chatET)).getText();
        assertEquals(smile + " and " + cool, text.toString());
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals(new HashSet<>(Arrays.asList(0, 7)), new HashSet<>(Arrays.asList(text.getSpanStart(spans[0]), text.getSpanStart(spans[1]))));
        assertEquals(new HashSet<>(Arrays.asList(2, 9)), new HashSet<>(Arrays.asList(text.getSpanEnd(spans[0]), text.getSpanEnd(spans[1]))));

        chat.findViewById(R.id.sendBtn).performClick();
        run.nextFromApp(5);
        assertEquals(smile + "  and " + cool + " ", ChatRun.column(run.peerJid, "text").split("\\|")[1]);
        assertEquals(new HashSet<>(Arrays.asList("pp1", "pp14")), RuntimeEnvironment.getApplication()
                .getSharedPreferences("sp_emoticons", Context.MODE_PRIVATE).getStringSet("set_emos", null));

        ChatRun.back(chat);
        ActivityChat again = run.openFromRecentChats(run.peerJid);
        View popupAgain = openPopup(again);
        ViewPager pager = (ViewPager) popupAgain.findViewById(R.id.emoticons_pager);
        assertEquals(0, pager.getCurrentItem());
        ((TabLayout) popupAgain.findViewById(R.id.tabs)).getTabAt(1).select();
        ((TabLayout) popupAgain.findViewById(R.id.tabs)).getTabAt(0).select();
        AppHost.idle();
        GridView recent = grid(pager, null);
        assertEquals(new HashSet<>(Arrays.asList("pp1", "pp14")),
                new HashSet<>(Arrays.asList(recent.getAdapter().getItem(0), recent.getAdapter().getItem(1))));
        run.close();
    }

    private static View openPopup(ActivityChat chat) {
        chat.findViewById(R.id.emoBtn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** The emoticon grid of the pager whose first item is the given name (any filled grid for null, if only one). */
    private static GridView grid(ViewPager pager, String first) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i).findViewById(R.id.emoticons_grid);
            if (grid.getAdapter() != null && grid.getAdapter().getCount() < 206 && first == null) return grid;
            if (grid.getAdapter() != null && grid.getAdapter().getItem(0).equals(first)) return grid;
        }
        throw new AssertionError("no grid starting with " + first);
    }
}
