/*
 * Checks copying selected text rows to the clipboard. The shared chat steps start the app with one
 * queued line and receive a second; the test then checks list positions and taps the copy item of
 * the selection bar.
 */
package com.briterex.main.activities;

import android.content.ClipboardManager;
import android.content.Context;

import com.briterex.main.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J34: selected text messages are copied to the clipboard. */
public class ChatCopyTest extends ChatJob {

    @Test
    public void selectedMessagesAreCopied() throws Exception {
        start("first line");
        ActivityChat chat = openFromRecentChats(peerJid);
        text("second line");
        assertTrue(until(() -> chat.adapter.getCount() == 2));

        select(chat, 0, 1);
        action(chat, R.id.copyChatMessage);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // Selected rows are joined with a newline, in list order.
        assertEquals("first line\nsecond line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message copied...", ShadowToast.getTextOfLatestToast());

        // A new selection copies only what it selects.
        select(chat, 1);
        action(chat, R.id.copyChatMessage);
        assertEquals("second line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Rows are copied in their order, also past the tenth.
        for (int i = 2; i <= 10; i++) write(peerJid, "line " + i);
        chat.refreshCursor();
        assertTrue(until(() -> chat.adapter.getCount() == 11));
        select(chat, 9, 10);
        action(chat, R.id.copyChatMessage);
        assertEquals("line 9\nline 10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
