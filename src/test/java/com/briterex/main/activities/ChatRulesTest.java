package com.briterex.main.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.widget.EditText;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the chat jobs rest on: how incoming message_status reports move an outgoing row, how
 * often typing notices go out, and where typed emoji become images and sent text gets its spaces.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private static final String PEER = "4930111222@qive/Smack";

    @Test
    public void statusReportsMoveOnlyTheMatchingRowOfTheirSenderAndAreNotStoredAsMessages() throws Exception {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        long mine = new MessageInsert(RuntimeEnvironment.getApplication())
                .insertMessage(PEER, "TEXT", "hello", null, null, null, null, null, null, null, null);
        ContentValues sent = new ContentValues();
        sent.put("stanza_id", "s1");
        sent.put("status", "SENT");
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(DBProvider.URI_UPDATE_STANZA_ID, sent, "_id=?", new String[]{String.valueOf(mine)});

        receive(service, PEER, "null", status("DELIVERED", "s1"), timestamp("1"));
        assertTrue(ChatRun.until(() -> "DELIVERED".equals(ChatRun.column(PEER, "status"))));
        receive(service, "4930999888@qive/Smack", "null", status("READ_OUT", "s1"), timestamp("2"));
        receive(service, PEER, "null", status("READ_OUT", "other"), timestamp("3"));
        receive(service, PEER, "null", status("READ_OUT", "s1"), timestamp("4"));
        assertTrue(ChatRun.until(() -> "READ_OUT".equals(ChatRun.column(PEER, "status"))));
        assertEquals("hello", ChatRun.column(PEER, "text"));

        receive(service, PEER, "no timestamp, not stored");
        receive(service, PEER, "stored", timestamp("1700000000000"));
        assertTrue(ChatRun.until(() -> "hello|stored".equals(ChatRun.column(PEER, "text"))));
        assertEquals("READ_OUT|UNREAD", ChatRun.column(PEER, "status"));
        assertEquals("OUT|IN", ChatRun.column(PEER, "direction"));
        assertEquals(PEER + "|0", ChatRun.column(PEER, "sender"));
        assertEquals("1700000000000", ChatRun.column(PEER, "timestamp").split("\\|")[1]);
        assertEquals("", ChatRun.column("4930999888@qive/Smack", "text"));
    }

    @Test
    public void typingNoticesGoOutOnInsertionAtMostOncePerSecond() throws Exception {
        ActivityChat chat = openChat();
        final int[] notices = {0};
        chat.takeServiceReference(new ActivityStub(chat) {
            @Override
            public void sendTyping(String jid) {
                assertEquals(PEER, jid);
                notices[0]++;
            }
        });
        ChatRun.type(chat, "h");
        ChatRun.type(chat, "e");
        assertEquals(1, notices[0]);
        Thread.sleep(1100);
        EditText field = (EditText) chat.findViewById(R.id.chatET);
        field.getText().delete(1, 2);
        assertEquals(1, notices[0]);
        ChatRun.type(chat, "y");
        ChatRun.type(chat, EmoticonHelper.mapEmoticonsNames.get("pp1"));
        assertEquals(2, notices[0]);
        Thread.sleep(1100);
        ChatRun.type(chat, EmoticonHelper.mapEmoticonsNames.get("pp2"));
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

        ChatRun.type(chat, "ab");
        ChatRun.type(chat, smile);
        ChatRun.type(chat, "c");
        field.setSelection(0);
        ChatRun.type(chat, cool);
        assertEquals(cool + "ab" + smile + "c", text.toString());
        assertEquals(Arrays.asList(0, 2, 4, 6), spans(text));

        ChatRun.type(chat, "\u00a9");
        field.setSelection(text.length());
        ChatRun.type(chat, "x" + smile);
        assertEquals(cool + "\u00a9ab" + smile + "cx" + smile, text.toString());
        assertEquals(Arrays.asList(0, 2, 5, 7), spans(text));

        chat.findViewById(R.id.sendBtn).performClick();
        assertEquals("earlier|" + cool + " \u00a9ab" + smile + " cx" + smile, ChatRun.column(PEER, "text"));
        assertEquals(new HashSet<>(Arrays.asList("pp1", "pp14")), RuntimeEnvironment.getApplication()
                .getSharedPreferences("sp_emoticons", 0).getStringSet("set_emos", null));

        ChatRun.type(chat, "  hi ");
        ChatRun.type(chat, smile);
        ChatRun.type(chat, " ");
        chat.findViewById(R.id.sendBtn).performClick();
        assertTrue(ChatRun.column(PEER, "text").endsWith("|hi " + smile + " "));
    }

    /** A chat with a partner the user wrote to before, opened as the recent chats list opens it. */
    private static ActivityChat openChat() {
        ChatRun.write(PEER, "earlier");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChat.class)
                .putExtra("userJid", PEER).putExtra("intent_started_from", "main_screen");
        ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, intent).setup().get();
        AppHost.idle();
        chat.findViewById(R.id.chatET).requestFocus();
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.chatET));
        return chat;
    }

    /** Start and end of each image span, in text order. */
    private static java.util.List<Integer> spans(Editable text) {
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        java.util.List<Integer> bounds = new java.util.ArrayList<>();
        for (ImageSpan span : spans) bounds.add(text.getSpanStart(span));
        java.util.Collections.sort(bounds);
        java.util.List<Integer> result = new java.util.ArrayList<>();
        for (int start : bounds) {
            for (ImageSpan span : spans) {
                if (text.getSpanStart(span) == start) {
                    result.add(start);
                    result.add(text.getSpanEnd(span));
                }
            }
        }
        return result;
    }

    private static void receive(MessagingService service, String from, String body, ExtensionElement... extensions) throws Exception {
        Message message = new Message(MessagingService.SERVICE, Message.Type.chat);
        message.setFrom(from);
        message.setBody(body);
        for (ExtensionElement e : extensions) message.addExtension(e);
        service.processPacket(message);
    }

    private static ExtensionElement status(String status, String stanzaId) {
        ExtensionMessageStatus ext = new ExtensionMessageStatus();
        ext.setStatus(status);
        ext.setStanzaId(stanzaId);
        return ext;
    }

    private static ExtensionElement timestamp(String millis) {
        ExtensionTimestamp ext = new ExtensionTimestamp();
        ext.setTimestamp(millis);
        return ext;
    }
}
