/*
 * Shows the groups a message can be forwarded to, filtered by a search term. onCreateView wires
 * the list to an adapter and starts cursor loader 20. onCreateLoader queries the provider with the
 * current searchName, and onLoadFinished hands the cursor to the adapter and switches between the
 * list and a no-results label. searchContact stores a new term and restarts the loader, so it
 * depends on onCreateView having run first.
 */
package com.briterex.main.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.adapters.AdapterForwardMessage;
import com.briterex.main.data.DBProvider;

public class FragmentForwardMessageGroups extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private ListView lvGroup = null;
	private String searchName = "";
	private LoaderManager loaderManager = null;
	private static final String ARG_SECTION_NUMBER = "section_number";
	private AdapterForwardMessage adapterForwardMessage = null;
	private TextView tvNoResults = null;
	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static FragmentForwardMessageGroups newInstance(int sectionNumber) {
		FragmentForwardMessageGroups fragment = new FragmentForwardMessageGroups();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	public FragmentForwardMessageGroups() {
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_forward_message_group, container, false);
		lvGroup = (ListView) rootView.findViewById(R.id.lvGroup);
		tvNoResults =(TextView) rootView.findViewById(R.id.tvNoResults);
		adapterForwardMessage = new AdapterForwardMessage(getContext(), null, 1);
		lvGroup.setAdapter(adapterForwardMessage);
		loaderManager = getLoaderManager();
		// Loader id 20 must match the case in onCreateLoader and the restart in refreshGroupsList.
		loaderManager.initLoader(20, null, this);
		return rootView;
	}
	public void searchContact(String str) {
		// searchName is stored before the restart because onCreateLoader reads it to build the
		// query arguments.
		searchName = str;
		refreshGroupsList();
		adapterForwardMessage.searchedContact(searchName);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case 20:
			// The search term is passed as the single selection argument, leaving the provider to
			// apply it.
			return new CursorLoader(getContext(), DBProvider.URI_SELECT_GROUPS_MESSAGE_FORWARD, null, null,new String[] { searchName },null);
		default:
			break;
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		adapterForwardMessage.swapCursor(data);
		
		// A search that matches no group yields a count of 0, which hides the list and shows the
		// no-results label instead.
		if (data.getCount() == 0) {
			lvGroup.setVisibility(View.GONE);
			tvNoResults.setVisibility(View.VISIBLE);
		} else {
			lvGroup.setVisibility(View.VISIBLE);
			tvNoResults.setVisibility(View.GONE);
		}
	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapterForwardMessage.swapCursor(null);
	}

	public void refreshGroupsList() {
		loaderManager.restartLoader(20, null, this);

	}


}
