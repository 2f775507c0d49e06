/*
 * Checks the emoticon popup and typed emoji in the chat field. A smiley picked from the popup's
 * grid and one typed as text both become image spans, and the sent body carries them. Their names
 * land in the sp_emoticons preferences, which fill the popup's recent page when a chat opens
 * again. Helpers open the popup, switch its tabs and find the grid of the page shown.
 */
package com.briterex.main.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.briterex.main.R;
import com.briterex.main.helpers.EmoticonHelper;
import com.briterex.main.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: an emoticon from the popup and a typed emoji become images and are sent as text; the recent tab keeps them. */
public class ChatEmoticonsTest extends ChatJob {

    @Test
    public void emoticonsFromThePopupAndTypedOnesAreImagesAndTheRecentTabKeepsThem() throws Exception {
        // Sign-up measured the soft keyboard, whose height the emoticon popup takes.
        prefs("soft_keyboard_height").edit().putInt("height", 400).putInt("height_horizontal", 300).commit();
        start("hi");
        ActivityChat chat = openFromRecentChats(peerJid);
        // pp1 and pp14 are keys of the helper's map; their values are the strings that the field
        // and the message hold.
        String smile = EmoticonHelper.mapEmoticonsNames.get("pp1");
        String cool = EmoticonHelper.mapEmoticonsNames.get("pp14");

        View popup = openPopup(chat);
        assertEquals(6, ((TabLayout) popup.findViewById(R.id.tabs)).getTabCount());
        // Tab 1 is the smileys page, and its first item puts the pp1 emoticon into the field.
        GridView smileys = page(popup, 1);
        smileys.getAdapter().getView(0, null, smileys).findViewById(R.id.item).performClick();
        type(chat, " and ");
        type(chat, cool);
        assertEquals(smile + " and " + cool, ((EditText) chat.findViewById(R.id.chatET)).getText().toString());
        // Each emoticon takes two characters: the smile spans 0 to 2, the five characters of " and
        // " run on to 7, and the cool one spans 7 to 9.
        assertEquals("{0=2, 7=9}", spans(chat));

        chat.findViewById(R.id.sendBtn).performClick();
        // The body sent has a space after each emoticon, one more than the field held.
        assertEquals(smile + "  and " + cool + " ", nextFromApp(20).getBody());
        assertEquals(new HashSet<>(Arrays.asList("pp1", "pp14")), prefs("sp_emoticons").getStringSet("set_emos", null));

        // Back closes the chat, so the next open builds a new screen whose popup reads the saved
        // set.
        back(chat);
        GridView recent = page(openPopup(openFromRecentChats(peerJid)), 0);
        assertEquals(new HashSet<>(Arrays.asList("pp1", "pp14")),
                new HashSet<>(Arrays.asList(recent.getAdapter().getItem(0), recent.getAdapter().getItem(1))));
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static View openPopup(ActivityChat chat) {
        chat.findViewById(R.id.emoBtn).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps a tab of the popup and returns the grid its page shows. */
    private static GridView page(View popup, int tab) {
        TabLayout tabs = (TabLayout) popup.findViewById(R.id.tabs);
        // Selects another tab first, so that selecting the asked one is a change even when it is
        // already shown.
        tabs.getTabAt(tab == 0 ? 1 : 0).select();
        tabs.getTabAt(tab).select();
        AppHost.idle();
        ViewPager pager = (ViewPager) popup.findViewById(R.id.emoticons_pager);
        assertEquals(tab, pager.getCurrentItem());
        // The pager keeps more than one page as children, so the right grid is told apart by its
        // item count: 2 on the recent page after two emoticons, 206 on the smileys page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i).findViewById(R.id.emoticons_grid);
            if (grid.getAdapter() != null && grid.getAdapter().getCount() == (tab == 0 ? 2 : 206)) return grid;
        }
        throw new AssertionError("no page " + tab);
    }
}
