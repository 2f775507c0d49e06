/*
 * Drives the chat code directly, without a peer connection. Status reports and texts are handed
 * straight to the messaging service's processPacket, and the rows they produce are read back.
 * Typed text goes into a chat opened with recent-chats extras, with a stub standing in for the
 * service so typing notices can be counted. The tests also cover emoji spans in the field, spaces
 * added after emoji in sent text, and search highlighting in the list.
 */
package com.briterex.main.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageInsert;
import com.briterex.main.helpers.EmoticonHelper;
import com.briterex.main.helpers.xmpp.ExtensionMessageStatus;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.briterex.main.host.AppHost;
import com.briterex.main.services.ActivityStub;
import com.briterex.main.services.MessagingService;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static com.briterex.main.activities.ChatJob.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules under the chat jobs: message_status transitions, the typing throttle, emoji spans and sent spaces. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private static final String PEER = "4930111222@qive/Smack";

    @Test
    public void statusReportsMoveOnlyTheMatchingRowOfTheirSenderAndAreNotStoredAsMessages() throws Exception {
        // The service is created and given a start command before it processes packets.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        // An own outgoing row whose stanza_id is then set to "s1" through the stanza-id update,
        // keyed by its _id. Status reports find their row by that id.
        long mine = new MessageInsert(RuntimeEnvironment.getApplication())
                .insertMessage(PEER, "TEXT", "hello", null, null, null, null, null, null, null, null);
        ContentValues sent = new ContentValues();
        sent.put("stanza_id", "s1");
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(DBProvider.URI_UPDATE_STANZA_ID, sent, "_id=?", new String[]{String.valueOf(mine)});

        // Status reports carry the body "null", a status extension naming the stanza and a
        // timestamp extension.
        receive(service, PEER, "null", status("DELIVERED", "s1"), timestamp("1"));
        assertTrue(until(() -> "DELIVERED".equals(column(PEER, "status"))));
        // A READ_OUT for s1 from a different sender comes first, then one from PEER for another
        // stanza id. The matching report follows.
        receive(service, "4930999888@qive/Smack", "null", status("READ_OUT", "s1"), timestamp("2"));
        receive(service, PEER, "null", status("READ_OUT", "other"), timestamp("3"));
        receive(service, PEER, "null", status("READ_OUT", "s1"), timestamp("4"));
        assertTrue(until(() -> "READ_OUT".equals(column(PEER, "status"))));

        // A text without a timestamp extension is expected to leave no row. The one with a
        // timestamp is stored after "hello".
        receive(service, PEER, "no timestamp, not stored");
        receive(service, PEER, "stored", timestamp("1700000000000"));
        assertTrue(until(() -> "hello|stored".equals(column(PEER, "text"))));
        // The stored incoming row is UNREAD, next to the own row that reached READ_OUT.
        assertEquals("READ_OUT|UNREAD", column(PEER, "status"));
        // The second row's timestamp is the one from the extension.
        assertEquals("1700000000000", column(PEER, "timestamp").split("\\|")[1]);
        // No rows exist for the other sender, so its status report produced no message row. Column
        // reads return an empty string for a chat without rows.
        assertEquals("", column("4930999888@qive/Smack", "text"));
    }

    @Test
    public void typingNoticesGoOutOnInsertionAtMostOncePerSecond() throws Exception {
        // The stub replaces the service and counts each sendTyping call, checking that it names
        // PEER.
        ActivityChat chat = openChat();
        final int[] notices = {0};
        chat.takeServiceReference(new ActivityStub(chat) {
            @Override
            public void sendTyping(String jid) {
                assertEquals(PEER, jid);
                notices[0]++;
            }
        });
        type(chat, "h");
        type(chat, "e");
        // "h" and "e" arrive within one second, so only the first sends a notice.
        assertEquals(1, notices[0]);
        // Waiting 1.1 s lets the one-second window pass.
        Thread.sleep(1100);
        ((EditText) chat.findViewById(R.id.chatET)).getText().delete(1, 2);
        // A deletion sends no notice, even after the window.
        assertEquals(1, notices[0]);
        type(chat, "y");
        type(chat, EmoticonHelper.mapEmoticonsNames.get("pp1"));
        // "y" comes more than a second after the last notice and sends one. The emoji right after
        // it falls within the same second and sends none.
        assertEquals(2, notices[0]);
        Thread.sleep(1100);
        type(chat, EmoticonHelper.mapEmoticonsNames.get("pp2"));
        // After another 1.1 s, an emoji insertion counts like any other text and sends the third
        // notice.
        assertEquals(3, notices[0]);
    }

    @Test
    public void typedEmojiBecomeImagesOverExactlyTheirCharsAndSentTextGetsASpaceAfterEach() throws Exception {
        ActivityChat chat = openChat();
        chat.takeServiceReference(new ActivityStub(chat));
        String smile = EmoticonHelper.mapEmoticonsNames.get("pp1");
        String cool = EmoticonHelper.mapEmoticonsNames.get("pp14");
        EditText field = (EditText) chat.findViewById(R.id.chatET);
        Editable text = field.getText();

        type(chat, "ab");
        // An emoji inserted after "ab" sits at 2..4 until cool arrives.
        type(chat, smile);
        type(chat, "c");
        field.setSelection(0);
        // cool is inserted at position 0, which moves "ab" and smile up by two.
        type(chat, cool);
        assertEquals(cool + "ab" + smile + "c", text.toString());
        // Image spans as start=end. Each emoji is two chars: cool covers 0..2, and smile covers
        // 4..6 after "ab".
        assertEquals("{0=2, 4=6}", spans(chat));

        // The cursor sits after cool, so "©" goes in at 2. It gets no span and moves smile's span
        // to 5..7.
        type(chat, "\u00a9");
        field.setSelection(text.length());
        type(chat, "x" + smile);
        assertEquals(cool + "\u00a9ab" + smile + "cx" + smile, text.toString());
        assertEquals("{0=2, 5=7}", spans(chat));

        chat.findViewById(R.id.sendBtn).performClick();
        // In the stored text, a space follows cool and the first smile, the two emoji that hold
        // spans. "earlier" is the row openChat wrote.
        assertEquals("earlier|" + cool + " \u00a9ab" + smile + " cx" + smile, column(PEER, "text"));
        // Sending records the names of the emoji used in the "set_emos" set.
        assertEquals(new HashSet<>(Arrays.asList("pp1", "pp14")), RuntimeEnvironment.getApplication()
                .getSharedPreferences("sp_emoticons", 0).getStringSet("set_emos", null));

        type(chat, "  hi ");
        type(chat, smile);
        type(chat, " ");
        chat.findViewById(R.id.sendBtn).performClick();
        // Leading blanks are dropped. The text ends with "hi ", smile and a single space.
        assertTrue(column(PEER, "text").endsWith("|hi " + smile + " "));
    }

    @Test
    public void typingBeforeTheServiceIsBoundKeepsTheText() throws Exception {
        // No stub is handed over here, so typing happens before any service reference exists.
        ActivityChat chat = openChat();
        type(chat, "hi");
        assertEquals("hi", ((EditText) chat.findViewById(R.id.chatET)).getText().toString());
    }

    @Test
    public void searchedTextIsHighlightedAndARowWithoutTextStillShows() throws Exception {
        ActivityChat chat = openChat();
        // A CONTACT row with null text, added behind the open chat.
        new MessageInsert(RuntimeEnvironment.getApplication()).insertMessage(PEER, "CONTACT", null, null, null, null, null, null, null, null, null);
        chat.refreshCursor();
        // After the refresh, the null-text row counts in the adapter next to "earlier".
        assertTrue(until(() -> chat.adapter.getCount() == 2));
        // "EAR" matches the start of "earlier" regardless of case.
        chat.adapter.getFilter().filter("EAR");
        assertTrue(until(() -> {
            // Each poll lays out the list again, so child 0 exists and shows the filtered row.
            AttachmentJob.layOut(chat.listview);
            Spanned shown = (Spanned) ((TextView) chat.listview.getChildAt(0).findViewById(R.id.tvMsg)).getText();
            for (BackgroundColorSpan mark : shown.getSpans(0, shown.length(), BackgroundColorSpan.class))
                if (mark.getBackgroundColor() == Color.WHITE) return shown.getSpanStart(mark) == 0 && shown.getSpanEnd(mark) == 3;
            return false;
        }));
    }

    /** A chat opened with the extras the recent chats list gives. */
    private static ActivityChat openChat() {
        // Each chat opens with one earlier row from PEER.
        write(PEER, "earlier");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChat.class)
                .putExtra("userJid", PEER).putExtra("intent_started_from", "main_screen");
        ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, intent).setup().get();
        // Lets the work started by setup finish before the field is used.
        AppHost.idle();
        chat.findViewById(R.id.chatET).requestFocus();
        // Focus is requested on the text field and also recorded as the activity's current focus
        // on its shadow.
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.chatET));
        return chat;
    }

    /**
     * Builds a chat message to the service address from the given jid, with the given body and
     * extensions. It is handed straight to processPacket, with no connection in between.
     */
    private static void receive(MessagingService service, String from, String body, ExtensionElement... extensions) throws Exception {
        Message message = new Message(MessagingService.SERVICE, Message.Type.chat);
        message.setFrom(from);
        message.setBody(body);
        for (ExtensionElement e : extensions) message.addExtension(e);
        service.processPacket(message);
    }

    /**
     * A status extension naming the report and the stanza id it refers to.
     */
    private static ExtensionElement status(String status, String stanzaId) {
        ExtensionMessageStatus ext = new ExtensionMessageStatus();
        ext.setStatus(status);
        ext.setStanzaId(stanzaId);
        return ext;
    }

    /**
     * A timestamp extension holding milliseconds as a string.
     */
    private static ExtensionElement timestamp(String millis) {
        ExtensionTimestamp ext = new ExtensionTimestamp();
        ext.setTimestamp(millis);
        return ext;
    }
}
