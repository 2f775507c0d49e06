/*
 * Adds group-chat entries to the context menu that AdapterMainScreen builds and hands their clicks
 * to FragmentGroupChats.
 */
package com.briterex.main.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.briterex.main.fragments.FragmentGroupChats;

public class AdapterGroups extends AdapterMainScreen implements MenuItem.OnMenuItemClickListener 
{
	private FragmentGroupChats fragmentGroupChats = null;
	
	public AdapterGroups(Context context, Cursor cursor, Fragment fragment) 
	{
		super(context, cursor);
		// The fragment must be a FragmentGroupChats, otherwise this cast throws.
		this.fragmentGroupChats = (FragmentGroupChats)fragment;
	}

	@Override
	public void addContextMenuItems(ContextMenu menu, String userJid, String userName) 
	{
		MenuItem menuItemAddToFav 	= menu.add("Add to favourites");
		MenuItem menuItemClearChat 	= menu.add("Clear chat");
		menuItemAddToFav.setOnMenuItemClickListener(this);
		menuItemClearChat.setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) 
	{
		this.fragmentGroupChats.contextItemSelected(item);
		// Returning false leaves the click unconsumed, so the menu's normal item handling still
		// runs after the fragment has seen it.
		return false;
	}
	
}
