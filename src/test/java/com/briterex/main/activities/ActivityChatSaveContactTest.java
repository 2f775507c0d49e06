package com.briterex.main.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.ListView;

import com.briterex.main.R;
import com.briterex.main.helpers.xmpp.ExtensionNameCard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32: a received contact card is viewed, its rows dial, mail, map or browse, and "Add" saves it to the phone book. */
public class ActivityChatSaveContactTest extends ChatJob {

    @Test
    public void aReceivedCardIsViewedAndAddedToThePhoneBook() throws Exception {
        ChatRun run = ChatRun.open();
        PhoneBook phoneBook = PhoneBook.install();
        ExtensionNameCard card = new ExtensionNameCard();
        card.setNameBitmap("Grace Hopper~null");
        card.setPhone(";+1 202 555 0100~2");
        card.setEmail(";grace@example.org~1");
        card.setAddress(";1 Navy Way, Arlington~2");
        card.setOrganization("");
        card.setWebsite(";example.org/grace~1");
        card.setEvent("");
        run.peerSends("", card);
        assertTrue(run.rowsReach(2));

        run.listRow(1).findViewById(R.id.llContactAction).performClick();
        Activity details = Robolectric.buildActivity(ActivityContactDetailsSelection.class,
                shadowOf(run.chat).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) details.findViewById(R.id.lvContactDetail);
        ActivityChatContactCardTest.layOut(rows);
        assertEquals(5, rows.getChildCount());
        String[] opened = new String[4];
        for (int i = 1; i <= 4; i++) {
            rows.getChildAt(i).performClick();
            Intent intent = shadowOf(details).getNextStartedActivity();
            opened[i - 1] = intent.getAction() + " " + intent.getDataString();
        }
        assertEquals(Intent.ACTION_DIAL + " tel:+1 202 555 0100", opened[0]);
        assertEquals(Intent.ACTION_SENDTO + " mailto:grace@example.org", opened[1]);
        assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?q=1 Navy Way, Arlington", opened[2]);
        assertEquals(Intent.ACTION_VIEW + " http://example.org/grace", opened[3]);

        ChatRun.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        details.findViewById(R.id.btnAdd).performClick();
        assertEquals("Contact added successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        Cursor saved = phoneBook.newestContactData();
        StringBuilder rowsSaved = new StringBuilder();
        while (saved.moveToNext()) rowsSaved.append(saved.getString(0)).append('=').append(saved.getString(1)).append(';');
        saved.close();
        assertEquals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "=Grace Hopper;"
                + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "=+1 202 555 0100;"
                + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "=grace@example.org;"
                + CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "=1 Navy Way, Arlington;"
                + CommonDataKinds.Website.CONTENT_ITEM_TYPE + "=example.org/grace;", rowsSaved.toString());
        run.close();
    }
}
