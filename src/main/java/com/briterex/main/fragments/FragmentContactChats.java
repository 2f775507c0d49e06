/*
 * Shows recent contacts in a RecyclerView fed by CursorLoader id 8, and shows a guide layout
 * instead when the query returns no rows. onAttach stores the context that onCreateView and the
 * menu actions use, and onCreateView builds the list and starts the loader. Most UIUpdatable
 * callbacks restart the loader to requery the whole list. Typing events redraw one row and post a
 * Runnable that reverts it a second later. contextItemSelected maps context-menu titles to
 * favourite, clear, delete and add-to-contacts actions on the selected jid, then asks
 * ActivityMainScreen to refresh all fragments and the unread count.
 */
package com.briterex.main.fragments;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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
import com.briterex.main.adapters.AdapterContacts;
import com.briterex.main.data.DBProvider;
import com.briterex.main.interfaces.UIUpdatable;
import com.briterex.main.views.RecyclerViewDivider;

public class FragmentContactChats extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, UIUpdatable {

    static final String ARG_SECTION_NUMBER = "section_number";
    private Context context = null;
    private AdapterContacts adapterContacts = null;
    private LoaderManager loaderManager = null;
    private ContentResolver contentResolver = null;
    private RecyclerView rvRecentChat = null;
    private LinearLayoutManager rvLayoutManager = null;
    /**
     * Chooses between a full cursor swap and a single-row redraw in onLoadFinished; every method
     * in this class sets it to "DEFAULT".
     */
    private String adapterUpdateTag = "DEFAULT";
    /**
     * Row index that onLoadFinished redraws when the tag is neither "DEFAULT" nor
     * "MESSAGE_RECEIVED".
     */
    private int updateItemPosition = -1;
    /**
     * The no-argument constructor binds it to the Looper of the thread that builds the fragment;
     * it only carries runnableTypingStopped.
     */
    private Handler handlerTyping = new Handler();
    /**
     * runnableTypingStopped reads this when it runs, so it redraws whichever row was set last.
     */
    private int itemPositionTyping = -1;
    private LinearLayout ll_chats;

    /**
     * Keeps the section number in the arguments Bundle, which the framework restores when it
     * re-creates the fragment.
     */
    public static FragmentContactChats newInstance(int sectionNumber) {
        FragmentContactChats fragment = new FragmentContactChats();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View fragment_view = inflater.inflate(R.layout.fragment_contact_chats,container,false);
        rvRecentChat = (RecyclerView) fragment_view.findViewById(R.id.lvContactChat);
        imgWelcome = (ImageView) fragment_view.findViewById(R.id.img_Welcome_contacts);
        rvLayoutManager = new LinearLayoutManager(getActivity());
        rvRecentChat.setLayoutManager(rvLayoutManager);
        rvRecentChat.addItemDecoration(new RecyclerViewDivider(getActivity()));
        // With no item animator, notifyItemChanged redraws a row in place without a change
        // animation.
        rvRecentChat.setItemAnimator(null);
        ll_chats = (LinearLayout) fragment_view.findViewById(R.id.ll_guid_chats);
        // context was stored by onAttach, which the framework calls before onCreateView; the
        // adapter has no cursor until loader 8 delivers.
        adapterContacts = new AdapterContacts(context,null,this);
        rvRecentChat.setAdapter(adapterContacts);
        contentResolver = getContext().getContentResolver();
        loaderManager = getLoaderManager();
        // initLoader reuses an existing loader with id 8 if there is one; otherwise it calls
        // onCreateLoader.
        loaderManager.initLoader(8, null, this);

        return fragment_view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id){
            case 8 :
                return new CursorLoader(getContext(), DBProvider.URI_SELECT_RECENT_CONTACTS, null, null, null, null);
            default:
                return null;
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 8 :
                // The empty cursor is still swapped in so the adapter drops rows from an earlier
                // load.
                if(cursor.getCount()==0){
                    rvRecentChat.setVisibility(View.GONE);
                    ll_chats.setVisibility(View.VISIBLE);
                    adapterContacts.swapCursor(cursor);
                }
                else {
                    rvRecentChat.setVisibility(View.VISIBLE);
                    ll_chats.setVisibility(View.GONE);
                    // "DEFAULT" and "MESSAGE_RECEIVED" both replace the whole cursor; any other
                    // tag swaps without a redraw and refreshes only updateItemPosition.
                    if(adapterUpdateTag.equals("DEFAULT")){
                        adapterContacts.swapCursor(cursor);
                    }else {
                        if(adapterUpdateTag.equals("MESSAGE_RECEIVED")){
                            adapterContacts.swapCursor(cursor);
                        }else {
                            adapterContacts.swapCursorWithoutRedraw(cursor);
                            adapterContacts.notifyItemChanged(updateItemPosition);
                        }
                    }
                }
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's hold on the cursor the loader is about to close.
        adapterContacts.swapCursor(null);
    }

    public boolean contextItemSelected(MenuItem item) {

        // The adapter recorded the row the context menu was opened on.
        String userJid = adapterContacts.getContextSelectionJid();
        String name = adapterContacts.getContextSelectionName();
        // For example, "xx5551234@host" falls back to "5551234"; the jid needs an "@" at index 2
        // or later, or substring throws.
        if(name==null){
            // fall back to the number part of the jid
            name=userJid.substring(2,userJid.indexOf("@"));
        }
        System.out.println("name  "+name);
        System.out.println("userJid  "+userJid);

        // An item whose title matches none of these does nothing, and the method still reports it
        // as handled.
        if(item.getTitle()=="Add to favourites"){
            ContentValues cvFav = new ContentValues();
            // The current time marks the contact as a favourite, and the jid is the only selection
            // argument.
            cvFav.put("in_favourite",System.currentTimeMillis());
            // The casts that follow require the host to be ActivityMainScreen, which then
            // refreshes every fragment and the unread count.
            contentResolver.update(DBProvider.URI_UPDATE_FAVOURITE_CONTACT,cvFav,null,new String[]{userJid});
            ((ActivityMainScreen)context).updateAllFragments();
            ((ActivityMainScreen)context).updateUnreadCount();
            Toast.makeText(context,name+" has been added to favourite",Toast.LENGTH_SHORT).show();
        }else if(item.getTitle()=="Clear chat"){
            // A final copy lets the anonymous listener use the name.
            final String finalName = name;
            new AlertDialog.Builder(context,R.style.MyAlertDialogStyle)
                    .setMessage("Clear chat with "+name+" ?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // Runs only on "Yes"; unlike "Delete chat", it also updates the
                        // recent-contact row and clears the favourite flag.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //delete chat
                            contentResolver.delete(DBProvider.URI_DELETE_CHAT,null,new String[]{userJid});
                            //update clear date
                            contentResolver.update(DBProvider.URI_UPDATE_SPECIFIC_RECENT_CONTACTS,null,null,new String[]{userJid});
                            // remove from favourite
                            ContentValues cvFav = new ContentValues();
                            cvFav.putNull("in_favourite");
                            contentResolver.update(DBProvider.URI_UPDATE_FAVOURITE_CONTACT,cvFav,null,new String[]{userJid});
                            ((ActivityMainScreen)context).updateAllFragments();
                            ((ActivityMainScreen)context).updateUnreadCount();
                            Toast.makeText(context,"Chat for "+ finalName +" has been Cleared.",Toast.LENGTH_SHORT).show();
                        }
                    })
                    .show();
        }else if(item.getTitle()=="Delete chat"){
            final String finalName1 = name;
            new AlertDialog.Builder(context,R.style.MyAlertDialogStyle)
                    .setMessage("Delete chat with "+name+" ?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes only the messages; the favourite flag and the recent-contact
                            // row stay as they are.
                            contentResolver.delete(DBProvider.URI_DELETE_CHAT,null,new String[]{userJid});
                            ((ActivityMainScreen)context).updateAllFragments();
                            ((ActivityMainScreen)context).updateUnreadCount();
                            Toast.makeText(context,"Chat for "+finalName1+" has been deleted",Toast.LENGTH_SHORT).show();
                        }
                    })
                    .show();
        }else if(item.getTitle()=="Add to contacts"){
            // Asks for a new contact with the jid's number part as the "phone" extra, using the
            // same substring as the name fallback.
            Intent i = new Intent("android.intent.action.INSERT");
            i.setType("vnd.android.cursor.dir/contact");
            i.putExtra(
                    "phone", userJid.substring(2,userJid.indexOf("@")));
            context.startActivity(i);
        }

        return true;
    }

    // for refreshing the contact list after contacts is updated
    public void refreshContactList() {
        // Makes the next onLoadFinished swap the whole cursor.
        adapterUpdateTag = "DEFAULT";
        // restartLoader drops the old loader and runs onCreateLoader again, so the list is
        // requeried.
        loaderManager.restartLoader(8, null, this);

    }

    @Override
    public void notifyMessageReceived(String jid) {
        // Drops any pending typing-stop before the full requery that restartLoader starts.
        adapterUpdateTag = "DEFAULT";
        adapterContacts.setTag(adapterUpdateTag);
        handlerTyping.removeCallbacks(runnableTypingStopped);
        loaderManager.restartLoader(8, null, this);
    }

    @Override
    public void notifyUserTyping(String jid) {
        // Each call posts another revert 1000 ms later and removes none, so a burst of events
        // gives several reverts.
        itemPositionTyping  = adapterContacts.getDataPosition(jid);
        adapterContacts.typingUser("TYPING");
        adapterContacts.notifyItemChanged(itemPositionTyping);
        handlerTyping.postDelayed(runnableTypingStopped,1000);
    }

    ImageView  imgWelcome=null;
    Runnable runnableTypingStopped = new Runnable() {
        // Takes the adapter out of typing mode and redraws the row in itemPositionTyping.
        @Override
        public void run() {
            adapterContacts.typingUser("TYPING_STOPPED");
            adapterContacts.notifyItemChanged(itemPositionTyping);
        }
    };

    @Override
    public void notifyProfilePicChanged(String jid){
        // Same refresh as notifyMessageReceived: full swap, pending typing-stop dropped, loader
        // restarted.
        adapterUpdateTag = "DEFAULT";
        adapterContacts.setTag(adapterUpdateTag);
        handlerTyping.removeCallbacks(runnableTypingStopped);
        loaderManager.restartLoader(8, null, this);
    }

    @Override
    public void notifyMessageStatus(String jid) {
        // Status changes also requery the whole list rather than one row.
        adapterUpdateTag = "DEFAULT";
        adapterContacts.setTag(adapterUpdateTag);
        handlerTyping.removeCallbacks(runnableTypingStopped);
        loaderManager.restartLoader(8, null, this);
    }

    @Override
    public void notifyFileProgress(long id, int progress) {

    }

    @Override
    public void notifyUserOnline(String jid) {

    }



}
