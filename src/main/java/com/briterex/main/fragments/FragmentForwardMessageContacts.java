/*
 * Lists contacts to forward a message to, loaded by CursorLoader id 21 with the current search
 * text as its only selection argument. searchContact stores the query, restarts the loader so that
 * onCreateLoader reads it, and passes the query to the adapter. onLoadFinished swaps in the rows
 * and shows a no-results text when there are none.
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

public class FragmentForwardMessageContacts extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_SECTION_NUMBER = "section_number";
    private ListView lvContacts = null;
    private TextView tvNoResults = null;
    /**
     * Read by onCreateLoader; it starts empty, so the first load runs with "" as its argument.
     */
    private String searchName = "";
    private AdapterForwardMessage adapterForwardMessage = null;
    private LoaderManager loaderManager = null;

    public static FragmentForwardMessageContacts newInstance(int sectionNumber) {
        FragmentForwardMessageContacts fragment = new FragmentForwardMessageContacts();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment_view = inflater.inflate(R.layout.fragment_forward_message_contatcs, container, false);
        lvContacts = (ListView) fragment_view.findViewById(R.id.lvContacts);
        tvNoResults = (TextView) fragment_view.findViewById(R.id.tvNoResults);
        adapterForwardMessage = new AdapterForwardMessage(getActivity(), null, 1);
        lvContacts.setAdapter(adapterForwardMessage);
        loaderManager = getLoaderManager();
        loaderManager.initLoader(21, null, this);
        return fragment_view;
    }

    public void searchContact(String query) {
        // Must be set before the restart, since onCreateLoader reads searchName when it builds the
        // new loader.
        searchName = query;
        refreshContactList();
        adapterForwardMessage.searchedContact(query);
    }

    public void refreshContactList() {
        // Drops loader 21 and builds a new one with the current searchName.
        loaderManager.restartLoader(21, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id){
            case 21 :
                // The selection is null, so the provider gets searchName only through
                // selectionArgs.
                return new CursorLoader(getContext(), DBProvider.URI_SELECT_CONTACTS_MESSAGE_FORWARD, null, null, new String[]{searchName}, null);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor is swapped before the visibility check, so an empty result also clears the
        // previous rows.
        adapterForwardMessage.swapCursor(cursor);

        if(cursor.getCount()==0){
            lvContacts.setVisibility(View.GONE);
            tvNoResults.setVisibility(View.VISIBLE);
        }
        else {
            lvContacts.setVisibility(View.VISIBLE);
            tvNoResults.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor the loader is about to close.
        adapterForwardMessage.swapCursor(null);
    }
}
