/*
 * Shows favourite contacts in a RecyclerView fed by CursorLoader id 10, and shows a guide text
 * instead when there are none. UIUpdatable callbacks record a tag and the row position of the
 * affected jid, then restart the loader; onLoadFinished reads that tag to swap the whole cursor or
 * redraw only that row. Typing events redraw one row and post a Runnable that reverts it a second
 * later. contextItemSelected maps context-menu titles to unfavourite, clear, delete and
 * add-to-contacts actions, then asks ActivityMainScreen to refresh all fragments and the unread
 * count.
 */
package com.briterex.main.fragments;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.adapters.AdapterFavourites;
import com.briterex.main.data.DBProvider;
import com.briterex.main.interfaces.UIUpdatable;
import com.briterex.main.views.RecyclerViewDivider;

public class FragmentFavouriteChats extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,UIUpdatable {
static final String ARG_SECTION_NUMBER = "section_number";
private Context context = null;
private AdapterFavourites adapterFavourites = null;
private LoaderManager loaderManager = null;
private ContentResolver contentResolver = null;
private RecyclerView rvFavouriteChat = null;
private LinearLayoutManager rvLayoutManager = null;
/**
 * Starts as "DEFAULT"; the notify methods set other tags and only refreshFavouriteList resets it,
 * so until then every load after a notify takes the single-row path.
 */
private String adapterUpdateTag = "DEFAULT";
/**
 * Set from adapterFavourites.getDataPosition for the notified jid; this is the row the single-row
 * path redraws.
 */
private int updateItemPosition = -1;
private Handler handlerTyping = new Handler();
/**
 * Set by notifyUserTyping and read when runnableTypingStopped runs, so the revert hits the row
 * that was set last.
 */
private int itemPositionTyping = -1;
private ImageView  imgWelcome=null;
private TextView txt_guide_fav = null;

public static FragmentFavouriteChats newInstance(int sectionNumber) {
        FragmentFavouriteChats fragment = new FragmentFavouriteChats();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
        }

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Reuses the contact-chats layout; this fragment looks up its own welcome image and guide text
    // in it.
    View fragment_view = inflater.inflate(R.layout.fragment_contact_chats, container, false);
    imgWelcome = (ImageView) fragment_view.findViewById(R.id.img_Welcome_fav);
    txt_guide_fav = (TextView) fragment_view.findViewById(R.id.txt_guide_fav);
    rvFavouriteChat = (RecyclerView) fragment_view.findViewById(R.id.lvContactChat);
    rvLayoutManager = new LinearLayoutManager(getActivity());
    rvFavouriteChat.setLayoutManager(rvLayoutManager);
    rvFavouriteChat.addItemDecoration(new RecyclerViewDivider(getActivity()));
    rvFavouriteChat.setItemAnimator(null);
    // context comes from onAttach, which runs before onCreateView; the adapter has no cursor until
    // loader 10 delivers.
    adapterFavourites = new AdapterFavourites(context,null,this);
    rvFavouriteChat.setAdapter(adapterFavourites);
    contentResolver = getContext().getContentResolver();
    loaderManager = getLoaderManager();
    loaderManager.initLoader(10, null, this);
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
        case 10 :
            // Builds the loader from the attached context, with no projection, selection or sort
            // order.
            return new CursorLoader(context, DBProvider.URI_SELECT_FAVOURITE_CONTACTS, null, null, null, null);
        default:
            return null;
    }

}

@Override
public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    switch (loader.getId()) {
        case 10 :
            // Swapping in the empty cursor clears rows left from an earlier load.
            if(cursor.getCount()==0){
                rvFavouriteChat.setVisibility(View.GONE);
                txt_guide_fav.setVisibility(View.VISIBLE);
                adapterFavourites.swapCursor(cursor);
            }
            else {
                rvFavouriteChat.setVisibility(View.VISIBLE);
                txt_guide_fav.setVisibility(View.GONE);
                // "DEFAULT" swaps the whole cursor. Any other tag swaps through
                // swapCursorWithoutRedraw and redraws only the row recorded in updateItemPosition.
                if(adapterUpdateTag.equals("DEFAULT")){
                    adapterFavourites.swapCursor(cursor);
                }else {
                    adapterFavourites.swapCursorWithoutRedraw(cursor);
                    adapterFavourites.notifyItemChanged(updateItemPosition);

                }
            }
            break;
    }
}

@Override
public void onLoaderReset(Loader<Cursor> loader) {
    // Releases the cursor the loader is about to close.
    adapterFavourites.swapCursor(null);
}

public boolean contextItemSelected(MenuItem item) {


    // Jid and name come from the row the adapter recorded when the context menu opened.
    String userJid = adapterFavourites.getContextSelectionJid();
    String name = adapterFavourites.getContextSelectionName();
    // For example, "xx5551234@host" falls back to "5551234"; a jid with no "@" at index 2 or later
    // makes substring throw.
    if(name==null){
        // fall back to the number part of the jid
        name=userJid.substring(2,userJid.indexOf("@"));
    }
    // Titles are matched against fixed strings; any other item does nothing and still returns
    // true.
    if(item.getTitle()=="Remove from favourites"){
        ContentValues cvFav = new ContentValues();
        // Clears the timestamp that "Add to favourites" stores in in_favourite.
        cvFav.putNull("in_favourite");
        // The casts that follow need the host to be ActivityMainScreen, which refreshes all
        // fragments and the unread count.
        contentResolver.update(DBProvider.URI_UPDATE_FAVOURITE_CONTACT,cvFav,null,new String[]{userJid});
        ((ActivityMainScreen)context).updateAllFragments();
        ((ActivityMainScreen)context).updateUnreadCount();
        Toast.makeText(context,name+" has been removed from favourite",Toast.LENGTH_SHORT).show();
    }else if(item.getTitle()=="Clear chat"){
        // A final copy lets the anonymous listener use the name.
        final String finalName = name;
        new AlertDialog.Builder(context,R.style.MyAlertDialogStyle)
                .setMessage("Delete chat with "+name+" ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // Runs only on "Yes": it deletes the messages, updates the recent-contact row,
                    // then clears the favourite flag.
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
                        Toast.makeText(context,"Chat for "+ finalName +" has been deleted.",Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }else if(item.getTitle()=="Delete chat"){
        final String finalName1 = name;
        new AlertDialog.Builder(context,R.style.MyAlertDialogStyle)
                .setMessage("Delete chat with "+name+" ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // Makes the same three provider calls as "Clear chat"; only the toast text
                    // differs.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //chat delete
                        contentResolver.delete(DBProvider.URI_DELETE_CHAT,null,new String[]{userJid});
                        //update clear date
                        contentResolver.update(DBProvider.URI_UPDATE_SPECIFIC_RECENT_CONTACTS,null,null,new String[]{userJid});
                        //remove from favourite
                        ContentValues cvFav = new ContentValues();
                        cvFav.putNull("in_favourite");
                        contentResolver.update(DBProvider.URI_UPDATE_FAVOURITE_CONTACT,cvFav,null,new String[]{userJid});
                        ((ActivityMainScreen)context).updateAllFragments();
                        ((ActivityMainScreen)context).updateUnreadCount();
                        Toast.makeText(context,"Chat for "+finalName1+" has been deleted",Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }else if(item.getTitle()=="Add to contacts"){
        // Asks for a new contact with the jid's number part as the "phone" extra.
        Intent i = new Intent("android.intent.action.INSERT");
        i.setType("vnd.android.cursor.dir/contact");
        i.putExtra(
                "phone", userJid.substring(2,userJid.indexOf("@")));
        context.startActivity(i);
    }

    return true;
}

// for refreshing the contact list after contacts is updated
public void refreshFavouriteList() {
    // Resetting the tag makes the reload started by restartLoader swap the whole cursor.
    adapterUpdateTag = "DEFAULT";
    loaderManager.restartLoader(10, null, this);

}

@Override
public void notifyMessageReceived(String jid) {
    // Returns early while there is no adapter.
    if(adapterFavourites==null)
        return;
System.out.println("Fragment : notifyMessageReceived");
    // The non-"DEFAULT" tag and updateItemPosition send onLoadFinished down the single-row path
    // for this jid.
    adapterUpdateTag = "MESSAGE_RECEIVED";
    adapterFavourites.setTag(adapterUpdateTag);
    updateItemPosition = adapterFavourites.getDataPosition(jid);
    // Drops a pending typing-stop before the requery.
    handlerTyping.removeCallbacks(runnableTypingStopped);
    loaderManager.restartLoader(10, null, this);
}

@Override
public void notifyUserTyping(String jid) {
    // Each call posts another revert 1000 ms later and removes none of the earlier ones.
    itemPositionTyping  = adapterFavourites.getDataPosition(jid);
    adapterFavourites.typingUser("TYPING");
    adapterFavourites.notifyItemChanged(itemPositionTyping);
    handlerTyping.postDelayed(runnableTypingStopped,1000);
}

Runnable runnableTypingStopped = new Runnable() {
    @Override
    public void run() {
        // Takes the adapter out of typing mode and redraws the last typing row.
        adapterFavourites.typingUser("TYPING_STOPPED");
        adapterFavourites.notifyItemChanged(itemPositionTyping);
    }
};

@Override
public void notifyProfilePicChanged(String jid) {

    // Like a received message, this sets a non-"DEFAULT" tag, so only the jid's row is redrawn
    // after the requery.
    adapterUpdateTag = "PROFILE_PIC";
    adapterFavourites.setTag(adapterUpdateTag);
    updateItemPosition = adapterFavourites.getDataPosition(jid);
    handlerTyping.removeCallbacks(runnableTypingStopped);
    loaderManager.restartLoader(10, null, this);
}

@Override
public void notifyMessageStatus(String jid) {
    // "MESSAGE_UPDATE" also takes the single-row path and redraws the row of the jid whose message
    // status changed.
    adapterUpdateTag = "MESSAGE_UPDATE";
    adapterFavourites.setTag(adapterUpdateTag);
    updateItemPosition = adapterFavourites.getDataPosition(jid);
    handlerTyping.removeCallbacks(runnableTypingStopped);
    loaderManager.restartLoader(10, null, this);
}

@Override
public void notifyUserOnline(String jid) {

}

@Override
public void notifyFileProgress(long id, int progress) {

}

}
