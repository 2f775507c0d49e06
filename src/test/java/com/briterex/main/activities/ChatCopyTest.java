package com.briterex.main.activities;

import android.content.ClipboardManager;
import android.content.Context;

import com.briterex.main.R;

import org.robolectric.shadows.ShadowToast;

import com.briterex.main.host.TestServers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J34: selected text messages are copied to the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class ChatCopyTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    @Test
    public void selectedMessagesAreCopied() throws Exception {
        ChatRun run = new ChatRun();
        run.start("first line");
        ActivityChat chat = run.openFromRecentChats(run.peerJid);
        run.text("second line");
        assertTrue(ChatRun.until(() -> chat.adapter.getCount() == 2));

        ChatRun.select(chat, 0, 1);
        assertTrue(ChatRun.actionMenu(chat).findItem(R.id.copyChatMessage).isVisible());
        ChatRun.action(chat, R.id.copyChatMessage);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first line\nsecond line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message copied...", ShadowToast.getTextOfLatestToast());
        run.close();
    }
}
