/*
 * Fills a chat with 55 messages and opens it, expecting a first page of the newest 50. It lays out
 * the list so that the top row's load-more view exists, then clicks it and expects all 55. It then
 * checks that a half-typed text is kept per chat: the text survives leaving and coming back, and
 * it does not show in another chat.
 */
package com.briterex.main.activities;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.briterex.main.R;
import com.briterex.main.host.XmppPeer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J39: "Load more" shows older messages once there are more than 50; a draft is kept for each chat. */
public class ChatOlderMessagesTest extends ChatJob {

    @Test
    public void olderMessagesLoadOnRequestAndEachChatKeepsItsDraft() throws Exception {
        // A second chat with one message, so there is another chat to open for the draft check.
        XmppPeer other = new XmppPeer(XmppPeer.newNumber());
        write(other.jid + "/Smack", "to someone else");
        // 55 texts, five more than one page.
        String[] texts = new String[55];
        for (int i = 0; i < texts.length; i++) texts[i] = "message " + (i + 1);
        start(texts);
        ActivityChat chat = openFromRecentChats(peerJid);
        assertEquals(50, chat.adapter.getCount());
        // 55 - 50 = 5 oldest messages are left out, so the top of the page is "message 6".
        assertEquals("message 6", ((Cursor) chat.adapter.getItem(0)).getString(5));

        // The list has no child views until it is measured and laid out. The 480×800 layout with
        // selection at the top puts the first row at child 0.
        chat.listview.setSelection(0);
        chat.listview.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chat.listview.layout(0, 0, 480, 800);
        View loadMore = chat.listview.getChildAt(0).findViewById(R.id.tvLoadMore);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        // The larger page arrives asynchronously, so the count is polled until it reaches all 55.
        assertTrue(until(() -> chat.adapter.getCount() == 55));

        type(chat, "half a thought");
        back(chat);
        ActivityChat elsewhere = openFromRecentChats(other.jid + "/Smack");
        // The other chat opens with an empty field, so the draft does not carry over between
        // chats.
        assertEquals("", ((EditText) elsewhere.findViewById(R.id.chatET)).getText().toString());
        back(elsewhere);
        ActivityChat again = openFromRecentChats(peerJid);
        assertEquals("half a thought", ((EditText) again.findViewById(R.id.chatET)).getText().toString());
        other.close();
    }
}
