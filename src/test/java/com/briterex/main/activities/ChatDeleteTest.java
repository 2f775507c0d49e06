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

/** J35: selected messages are deleted after the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ChatDeleteTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    @Test
    public void selectedMessagesAreDeletedAfterTheConfirmation() throws Exception {
        ChatRun run = new ChatRun();
        run.start("keep me");
        ActivityChat chat = run.openFromRecentChats(run.peerJid);
        run.text("delete me");
        run.text("and me");
        assertTrue(ChatRun.until(() -> chat.adapter.getCount() == 3));

        ChatRun.select(chat, 1, 2);
        ChatRun.action(chat, R.id.deleteChatRow);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("keep me|delete me|and me", ChatRun.column(run.peerJid, "text"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ChatRun.until(() -> chat.adapter.getCount() == 1));
        assertEquals("keep me", ChatRun.column(run.peerJid, "text"));
        run.close();
    }
}
