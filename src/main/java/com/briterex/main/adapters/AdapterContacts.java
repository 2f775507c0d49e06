/*
 * Adapts the shared main-screen chat list for the contact chats tab. It supplies the long-press
 * menu and passes each chosen item to FragmentContactChats. The fragment given to the constructor
 * must be a FragmentContactChats, since it is cast to that type.
 */
package com.briterex.main.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.briterex.main.fragments.FragmentContactChats;

public class AdapterContacts extends AdapterMainScreen implements MenuItem.OnMenuItemClickListener {

    private FragmentContactChats fragmentContactChats;

    public AdapterContacts(Context context, Cursor cursor, Fragment fragment) {
        super(context, cursor);
        this.fragmentContactChats = (FragmentContactChats) fragment;
    }

    @Override
    public void addContextMenuItems(ContextMenu menu, String userJid, String userName) {
        // "Add to contacts" is offered only for a chat partner without a name in the phone book.
        if (userName == null) {
            //Add "Add to contacts"
            MenuItem itemAddToContacts = menu.add("Add to contacts");
            //Add listener to "Add to contacts"
            itemAddToContacts.setOnMenuItemClickListener(this);
        }
        // These three items appear for every chat, after the optional "Add to contacts".
        MenuItem itemAddToFavourites = menu.add("Add to favourites");
        MenuItem itemClearChat = menu.add("Clear chat");
        MenuItem itemDeleteChat = menu.add("Delete chat");
        itemAddToFavourites.setOnMenuItemClickListener(this);
        itemClearChat.setOnMenuItemClickListener(this);
        itemDeleteChat.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The fragment decides what to do from the item itself; returning false leaves the click
        // unconsumed by this listener.
        fragmentContactChats.contextItemSelected(item);
        return false;
    }
}
