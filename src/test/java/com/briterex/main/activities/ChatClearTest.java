package com.briterex.main.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.briterex.main.R;

import org.robolectric.shadows.ShadowAlertDialog;

import com.briterex.main.host.TestServers;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J37: the conversation is cleared from the popup menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatClearTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    @Test
    public void theChatIsClearedFromThePopupMenu() throws Exception {
        ChatRun run = new ChatRun();
        run.start("one");
        ActivityChat chat = run.openFromRecentChats(run.peerJid);
        run.text("two");
        assertTrue(ChatRun.until(() -> chat.adapter.getCount() == 2));

        ChatRun.tap(ChatRun.popupMenu(chat), R.id.clear_chat);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ChatRun.until(() -> chat.adapter.getCount() == 0));
        assertEquals("", ChatRun.column(run.peerJid, "text"));
        run.close();
    }
}
