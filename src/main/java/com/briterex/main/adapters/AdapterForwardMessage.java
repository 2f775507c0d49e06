/*
 * Lists contacts from a cursor so the user can pick recipients for a forwarded message. newView
 * builds a ViewHolder that bindView reuses for each row. bindView reads the jid, name and Base64
 * photo columns and highlights matches of the text set through searchedContact. It draws a row as
 * selected when its jid is in the activity's list. Tapping a row adds or removes that jid in
 * ActivityForwardMessage and asks it to refresh all fragments, so selection state lives in the
 * activity, not in the adapter.
 */
package com.briterex.main.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityForwardMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdapterForwardMessage extends CursorAdapter 
{
	private LayoutInflater inflater = null;
	private ActivityForwardMessage activityForwardMessage = null;
	private Typeface tfRobotoLight = null;	
	private RoundedBitmapDrawable roundedAviator = null;
	private RoundedBitmapDrawable roundedChecked = null;
	/**
	 * Column indexes are static, so they are resolved once on the first bind and then shared by
	 * every instance; -1 marks them unresolved, and every later cursor is taken to have the same
	 * column order.
	 */
	private static int indexUserJid = -1;
	private static int indexUserName;
	private static int indexUserPhoto;
	/**
	 * Text to highlight in names; null or empty turns highlighting off, and a new value only shows
	 * on rows bound after it is set.
	 */
	private String searchedContactName = null;
	
	public AdapterForwardMessage(Context context, Cursor cursor, int flags) 
	{
		super(context, cursor, flags);
		inflater = LayoutInflater.from(context);		  
		// The context must be an ActivityForwardMessage, because it is cast here and later asked
		// for the selected jid list.
		activityForwardMessage = (ActivityForwardMessage)context;
		tfRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
		//Generating RoundedBitmapDrawable for unknown user
		Resources res = context.getResources();
		Bitmap srcAviator = BitmapFactory.decodeResource(res, R.drawable.ic_rs_cont_avatar);
		roundedAviator = RoundedBitmapDrawableFactory.create(res, srcAviator);
		// Half the larger side as corner radius draws the bitmap as a circle; a 96 by 96 icon gets
		// radius 48.
		roundedAviator.setCornerRadius(Math.max(srcAviator.getWidth(), srcAviator.getHeight()) / 2.0f);
		//Generating RoundedBitmapDrawable for checked box
		Bitmap srcChecked = BitmapFactory.decodeResource(res, R.drawable.ic_rs_select_recip);
		roundedChecked = RoundedBitmapDrawableFactory.create(res, srcChecked);
		roundedChecked.setCornerRadius(Math.max(srcChecked.getWidth(), srcChecked.getHeight()) / 2.0f);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view			= inflater.inflate(R.layout.adapter_forward_message_contacts, parent, false);
		ViewHolder holder	= new ViewHolder();
		holder.llForwardMessageContact	= (LinearLayout)view.findViewById(R.id.llForwardMessageContact);
		holder.ivUserPhoto				= (ImageView)view.findViewById(R.id.ivUserPhoto);
		holder.tvUserName				= (TextView)view.findViewById(R.id.tvUserName);
		// The holder is stored as the tag so bindView can fetch the child views without searching
		// the layout again.
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) 
	{
        if(indexUserJid == -1)
        {
            indexUserJid	= cursor.getColumnIndex("user_jid");
            indexUserName	= cursor.getColumnIndex("name");
            indexUserPhoto	= cursor.getColumnIndex("photo");
        }
        
        final String userJid = cursor.getString(indexUserJid);
        final String userPhoto = cursor.getString(indexUserPhoto);
        final String userName = cursor.getString(indexUserName);
        
        final ViewHolder holder = (ViewHolder)view.getTag();
        //Highlighting searched results
        SpannableString name = null;
        if(this.searchedContactName != null && !this.searchedContactName.isEmpty())
        {
        	name = new SpannableString(userName);
        	// Pattern.quote makes the search text match literally, and CASE_INSENSITIVE lets
        	// find() colour every occurrence: searching "an" in "Anand" colours "An" at 0 to 2 and
        	// "an" at 2 to 4.
        	Matcher m = Pattern.compile(Pattern.quote(this.searchedContactName), Pattern.CASE_INSENSITIVE).matcher(userName);
        	int colorGreen = ContextCompat.getColor(context, R.color.qive_unread_color);
        	while(m.find())
        		      name.setSpan(new ForegroundColorSpan(colorGreen), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);        	
        }
        //Setting name for contacts
        if(name != null)
            holder.tvUserName.setText(name);
        else
            holder.tvUserName.setText(userName);        	        
        holder.tvUserName.setTypeface(tfRobotoLight);
        //Checking with the selected user jids for checked user

        if(this.activityForwardMessage.getListUserJids().contains(userJid))
        {
            //activated1
            holder.llForwardMessageContact.setBackgroundColor(ContextCompat.getColor(context, R.color.qive_row_activated1));
            // A selected row shows the checked icon in place of the contact photo.
            holder.ivUserPhoto.setImageDrawable(roundedChecked);            
        }
        else
        {
            holder.llForwardMessageContact.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));              
            // A null photo makes Base64.decode throw NullPointerException, and bytes BitmapFactory
            // cannot decode give a null bitmap that throws at getWidth; both cases fall back to
            // the default avatar.
            try
            {
            	byte[] byteArray		= Base64.decode(userPhoto, Base64.DEFAULT);
            	Bitmap src 				= BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            	RoundedBitmapDrawable rbd 	= RoundedBitmapDrawableFactory.create(null, src);
                rbd.setCornerRadius(Math.max( src.getWidth(), src.getHeight() ) / 2.0f);
                holder.ivUserPhoto.setImageDrawable(rbd);
            }
            catch(NullPointerException npe)
            {
                holder.ivUserPhoto.setImageDrawable(roundedAviator);
            }
        }
        //Adding click event
        holder.llForwardMessageContact.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{										
				// The jid is looked up when the row is tapped, not when it was bound, so repeated
				// taps toggle it in and out; updateAllFragments then lets the other lists show the
				// change.
				if(activityForwardMessage.getListUserJids().contains(userJid))
					activityForwardMessage.removeUserJid(userJid);
				else
					activityForwardMessage.addUserJid(userJid);
				((ActivityForwardMessage)context).updateAllFragments();
			}
		});
	}
	
	/**
	 * Holds the row's container, name and photo views, found once in newView.
	 */
	private static final class ViewHolder 
	{
		protected LinearLayout 	llForwardMessageContact = null;
		protected TextView 		tvUserName				= null;
		protected ImageView 	ivUserPhoto				= null;
	}
	
	/**
	 * Sets the highlight text used by bindView; rows only change when they are bound again.
	 */
	public void searchedContact(String search)
	{
		this.searchedContactName = search;
	}
}
