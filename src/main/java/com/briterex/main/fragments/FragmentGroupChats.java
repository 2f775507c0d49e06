/*
 * Lists the user's group chats from the content provider in a RecyclerView and offers context
 * actions on them. onCreateView builds the list and adapter and starts cursor loader 15. Each
 * finished load either swaps in the whole cursor or, depending on adapterUpdateTag, swaps it
 * silently and refreshes one row. notifyMessageReceived resets the tag and restarts the loader.
 * contextItemSelected writes favourites or deletes chats through the ContentResolver, then asks
 * the host ActivityMainScreen to refresh all fragments and the unread count.
 */
package com.briterex.main.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.adapters.AdapterGroups;
import com.briterex.main.data.DBProvider;
import com.briterex.main.interfaces.UIUpdatable;
import com.briterex.main.views.RecyclerViewDivider;

public class FragmentGroupChats extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, UIUpdatable {

	/**
	 * Set in onAttach, which runs before onCreateView, so the adapter is built with a non-null
	 * context.
	 */
	private Context context = null;
	private AdapterGroups adapterGroups = null;
    private ImageView imgWelcome = null;
    private LinearLayout ll_guid = null;
	private RecyclerView lvRecentChat = null;
	private LoaderManager loaderManager = null;
	private ContentResolver contentResolver = null;
	/**
	 * Chooses how onLoadFinished applies the next cursor; "DEFAULT" and "MESSAGE_RECEIVED" both
	 * mean a full swap.
	 */
	private String adapterUpdateTag = "DEFAULT";
	/**
	 * Row passed to notifyItemChanged when a load is applied without a full redraw.
	 */
	private int updateItemPosition = -1;

    static final String ARG_SECTION_NUMBER = "section_number";

	public static FragmentGroupChats newInstance(int sectionNumber) {
		FragmentGroupChats fragment = new FragmentGroupChats();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentGroupChats() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contact_chats,
				container, false);
        ll_guid = (LinearLayout)rootView.findViewById(R.id.ll_guid_groups);;


		lvRecentChat = (RecyclerView) rootView.findViewById(R.id.lvContactChat);
		lvRecentChat.setLayoutManager(new LinearLayoutManager(getActivity()));
		lvRecentChat.addItemDecoration(new RecyclerViewDivider(getActivity()));
		System.out.println("Fragment Group");
		adapterGroups = new AdapterGroups(context, null, this);
		lvRecentChat.setAdapter(adapterGroups);
		
		contentResolver = getContext().getContentResolver();
		loaderManager = getLoaderManager();
		// Loader id 15 is shared with onCreateLoader, refreshGroupList and notifyMessageReceived.
		loaderManager.initLoader(15, null, this);
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case 15:
			return new CursorLoader(getContext(),
					(DBProvider.URI_SELECT_GROUPS), null, null, null, null);
		default:
			break;
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		// The list shows once there are groups. On an empty result the guide shows and the adapter
		// takes the empty cursor, as the loader closes the previous one.
		lvRecentChat.setVisibility(View.VISIBLE);
		ll_guid.setVisibility(View.GONE);
		if(cursor.getCount()==0){
			lvRecentChat.setVisibility(View.GONE);
            ll_guid.setVisibility(View.VISIBLE);
			adapterGroups.swapCursor(cursor);
		}else if (adapterUpdateTag.equals("DEFAULT")) {
			adapterGroups.swapCursor(cursor);
		} else if(adapterUpdateTag.equals("MESSAGE_RECEIVED")){
			adapterGroups.swapCursor(cursor);
		}else {
			// Any other tag keeps the current rows drawn and only redraws the row at
			// updateItemPosition.
			adapterGroups.swapCursorWithoutRedraw(cursor);
			adapterGroups.notifyItemChanged(updateItemPosition);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// After a reset the adapter holds no cursor until the next load.
		adapterGroups.swapCursor(null);
	}

	public boolean contextItemSelected(MenuItem item) {
		// The jid and name come from the adapter and drive both actions below.
		final String userJid = adapterGroups.getContextSelectionJid();
		final String name = adapterGroups.getContextSelectionName();
		System.out.println("name "+ " "+name);

		System.out.println("userJid "+ " "+userJid);
		if (item.getTitle() == "Add to favourites") {
			ContentValues contentValues = new ContentValues();
			// Adding a favourite stores the current time in in_favourite for the selected jid.
			contentValues.put("in_favourite", System.currentTimeMillis());
			contentResolver.update(DBProvider.URI_UPDATE_FAVOURITE_CONTACT,contentValues, "user_jid=?", new String[] { userJid });
			((ActivityMainScreen) getActivity()).updateAllFragments();
			((ActivityMainScreen) getActivity()).updateUnreadCount();
			Toast.makeText(getActivity(), name+ " has been added to favourite",Toast.LENGTH_SHORT).show();

		} else if (item.getTitle() == "Clear chat") {
			// Clearing asks for confirmation first; the delete runs only when Yes is pressed, and
			// dismissing the dialog leaves the chat intact.
			new AlertDialog.Builder(getActivity())
					.setMessage("Delete chat" + " with " + name + " ?")
					.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
							contentResolver.delete(DBProvider.URI_DELETE_CHAT,null,new String[] { userJid });
							((ActivityMainScreen) getActivity()).updateAllFragments();
							((ActivityMainScreen) getActivity()).updateUnreadCount();
							Toast.makeText(getActivity(),"Chat for " + name+ " has been deleted",Toast.LENGTH_SHORT).show();
						}
					}).show();
		}
		((ActivityMainScreen) getActivity()).updateAllFragments();
		((ActivityMainScreen) getActivity()).updateUnreadCount();
		// This is reached for any item, so the activity refresh just above runs even while the
		// dialog is still open; the casts need the host to be ActivityMainScreen, and true reports
		// the item as consumed.
		return true;
	}

	public void refreshGroupList() {
		// Restarting reloads the group query; it needs onCreateView to have run so that
		// loaderManager is set.
		loaderManager.restartLoader(15, null, this);

	}

	@Override
	public void notifyMessageReceived(String fromUser) {
		// A null adapter means the view is not built yet, so there is nothing to reload.
		if (adapterGroups == null)
			return;
			System.out.println("notifyMessageReceived : groups");
		// Resetting the tag makes the next load a full cursor swap; fromUser is not used.
		adapterUpdateTag = "DEFAULT";
		adapterGroups.setTag(adapterUpdateTag);
		loaderManager.restartLoader(15, null, this);
	}

	/**
	 * The remaining UIUpdatable events do not affect the group list.
	 */
	@Override
	public void notifyMessageStatus(String packetId) {
		
	}

	@Override
	public void notifyFileProgress(long id, int progress) {

	}

	@Override
	public void notifyProfilePicChanged(String fromUser) {
		
	}

	@Override
	public void notifyUserTyping(String fromUser) {
		
	}

	@Override
	public void notifyUserOnline(String fromUser) {
		
	}

}
