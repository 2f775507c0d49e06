/*
 * Checks clearing a conversation: a queued text goes out at login and the other person answers.
 * The popup menu's clear item, once confirmed, empties both the screen's list and the stored rows.
 */
package com.briterex.main.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.briterex.main.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J37: the conversation is cleared from the popup menu. */
public class ChatClearTest extends ChatJob {

    @Test
    public void theChatIsClearedFromThePopupMenu() throws Exception {
        start("one");
        ActivityChat chat = openFromRecentChats(peerJid);
        text("two");
        assertTrue(until(() -> chat.adapter.getCount() == 2));

        tap(popupMenu(chat), R.id.clear_chat);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> chat.adapter.getCount() == 0));
        // With no rows left, column joins nothing and returns an empty string.
        assertEquals("", column(peerJid, "text"));
    }
}
