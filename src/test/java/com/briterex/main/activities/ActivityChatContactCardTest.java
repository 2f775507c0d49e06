package com.briterex.main.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionNameCard;
import com.briterex.main.host.AppHost;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J26: a phone-book contact's chosen details are sent as a namecard; fewer than two are refused. */
public class ActivityChatContactCardTest extends ChatJob {

    @Test
    public void chosenDetailsOfAContactAreSentAsANamecard() throws Exception {
        ChatRun run = ChatRun.open();
        ChatRun.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneBook phoneBook = PhoneBook.install();
        android.net.Uri ada = phoneBook.addContact("Ada Lovelace",
                new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+44 20 7946 0001", "2"},
                new String[]{CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ada@example.org", "1"},
                new String[]{CommonDataKinds.Website.CONTENT_ITEM_TYPE, "example.org/ada", "1"});

        run.attach(R.id.ivContact);
        ShadowActivity.IntentForResult picker = shadowOf(run.chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        shadowOf(run.chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(ada));

        ShadowActivity.IntentForResult selection = shadowOf(run.chat).getNextStartedActivityForResult();
        Activity details = org.robolectric.Robolectric.buildActivity(ActivityContactDetailsSelection.class, selection.intent).setup().get();
        ListView rows = (ListView) details.findViewById(R.id.lvContactDetail);
        layOut(rows);
        assertEquals(4, rows.getChildCount());

        // Only the name left: nothing to send.
        CheckBox phone = (CheckBox) rows.getChildAt(1).findViewById(R.id.cbSelection);
        phone.performClick();
        details.findViewById(R.id.btnSend).performClick();
        assertEquals("Nothing to send", ShadowToast.getTextOfLatestToast());

        phone.performClick();
        ((CheckBox) rows.getChildAt(2).findViewById(R.id.cbSelection)).performClick();
        details.findViewById(R.id.btnSend).performClick();
        shadowOf(run.chat).receiveResult(selection.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        AppHost.idle();

        Message m = run.peerReceives("namecard", "namecard:namespace", 30);
        assertNotNull(m);
        ExtensionNameCard card = (ExtensionNameCard) m.getExtension("namecard", "namecard:namespace");
        assertEquals("Ada Lovelace~null", card.getNameBitmap());
        assertEquals(";+44 20 7946 0001~2", card.getPhone());
        assertEquals(";ada@example.org~1", card.getEmail());
        assertEquals("", card.getWebsite());
        assertEquals("CONTACT", run.lastRow("type")[0]);
        run.close();
    }

    static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }
}
