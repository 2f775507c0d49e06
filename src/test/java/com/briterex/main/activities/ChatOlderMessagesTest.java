package com.briterex.main.activities;

import android.view.View;
import android.widget.EditText;

import com.briterex.main.R;
import com.briterex.main.host.TestServers;
import com.briterex.main.host.XmppPeer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J39: "Load more" shows older messages once there are more than 50; a draft is kept for each chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatOlderMessagesTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        TestServers.stop();
    }

    @Test
    public void olderMessagesLoadOnRequestAndEachChatKeepsItsDraft() throws Exception {
        ChatRun run = new ChatRun();
        XmppPeer other = new XmppPeer(XmppPeer.newNumber());
        String[] texts = new String[55];
        for (int i = 0; i < texts.length; i++) texts[i] = "message " + (i + 1);
        ChatRun.write(other.jid + "/Smack", "to someone else");
        run.start(texts);
        ActivityChat chat = run.openFromRecentChats(run.peerJid);
        assertEquals(50, chat.adapter.getCount());
        assertEquals("message 6", ((android.database.Cursor) chat.adapter.getItem(0)).getString(5));

        chat.listview.setSelection(0);
        chat.listview.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chat.listview.layout(0, 0, 480, 800);
        View loadMore = chat.listview.getChildAt(0).findViewById(R.id.tvLoadMore);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        assertTrue(ChatRun.until(() -> chat.adapter.getCount() == 55));

        ChatRun.type(chat, "half a thought");
        ChatRun.back(chat);
        ActivityChat elsewhere = run.openFromRecentChats(other.jid + "/Smack");
        assertEquals("", ((EditText) elsewhere.findViewById(R.id.chatET)).getText().toString());
        ChatRun.back(elsewhere);
        ActivityChat again = run.openFromRecentChats(run.peerJid);
        assertEquals("half a thought", ((EditText) again.findViewById(R.id.chatET)).getText().toString());
        other.close();
        run.close();
    }
}
