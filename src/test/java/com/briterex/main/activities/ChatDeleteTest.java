/*
 * Checks deleting selected rows: of three rows, positions 1 and 2 are selected. The delete item
 * only asks for confirmation, and the positive button removes the rows from both the list and the
 * database.
 */
package com.briterex.main.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.briterex.main.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J35: selected messages are deleted after the confirmation. */
public class ChatDeleteTest extends ChatJob {

    @Test
    public void selectedMessagesAreDeletedAfterTheConfirmation() throws Exception {
        start("keep me");
        ActivityChat chat = openFromRecentChats(peerJid);
        text("delete me");
        assertTrue(until(() -> chat.adapter.getCount() == 2));
        text("and me");
        assertTrue(until(() -> chat.adapter.getCount() == 3));

        select(chat, 1, 2);
        action(chat, R.id.deleteChatRow);
        // The rows stay stored until the dialog's positive button is tapped.
        assertEquals("keep me|delete me|and me", column(peerJid, "text"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> chat.adapter.getCount() == 1));
        assertEquals("keep me", column(peerJid, "text"));
    }
}
