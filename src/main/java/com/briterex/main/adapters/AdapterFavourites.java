/*
 * Supplies the long-press menu for the favourite chats list, built on the shared main-screen
 * adapter, and hands each picked item to FragmentFavouriteChats for handling. The constructor
 * casts the given fragment, so it must be a FragmentFavouriteChats.
 */
package com.briterex.main.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.briterex.main.fragments.FragmentFavouriteChats;

public class AdapterFavourites extends AdapterMainScreen implements MenuItem.OnMenuItemClickListener {

    private FragmentFavouriteChats fragmentFavouriteChats;

    public AdapterFavourites(Context context, Cursor cursor, Fragment fragment) {
        super(context, cursor);
        this.fragmentFavouriteChats = (FragmentFavouriteChats) fragment;
    }

    @Override
    public void addContextMenuItems(ContextMenu menu, String userJid, String userName) {
        // "Add to contacts" appears only when the chat partner has no name in the phone book.
        if (userName == null) {
            //Add "Add to contacts"
            MenuItem itemAddToContacts = menu.add("Add to contacts");
            //Add listener to "Add to contacts"
            itemAddToContacts.setOnMenuItemClickListener(this);
        }
        // Favourite chats offer removal in place of the "Add to favourites" item used in the
        // contacts tab, followed by the same two chat actions.
        MenuItem itemRemoveFromFavourites = menu.add("Remove from favourites");
        MenuItem itemClearChat = menu.add("Clear chat");
        MenuItem itemDeleteChat = menu.add("Delete chat");
        itemRemoveFromFavourites.setOnMenuItemClickListener(this);
        itemClearChat.setOnMenuItemClickListener(this);
        itemDeleteChat.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handling is left to the fragment, which reads the chosen item; returning false tells the
        // menu the click was not consumed here.
        fragmentFavouriteChats.contextItemSelected(item);
        return false;
    }
}
