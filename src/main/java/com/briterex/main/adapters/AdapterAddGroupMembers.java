/*
 * Shows a cursor of contacts as selectable rows for adding members to a group, with each row bound
 * from the "user_jid", "name" and "photo" columns. The hosting AddGroupMembers activity owns the
 * selection. Rows ask it whether a jid is already chosen, and a tap adds or removes the jid there,
 * then calls notifyDataSetChanged so every row rebinds with the new state. A search term set
 * through searchedContact colours each match inside the names on the next bind. Chosen rows show a
 * round check icon in place of the contact photo.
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
import com.briterex.main.activities.AddGroupMembers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdapterAddGroupMembers extends CursorAdapter {

    /**
     * The column indexes are static, and -1 means they have not been looked up yet. They are read
     * from the first cursor bound and then reused by every instance of this adapter.
     */
    private static int indexUserJid = -1;
    private static int indexUserName;
    private static int indexUserPhoto;
    private LayoutInflater inflater = null;
    private AddGroupMembers addGroupMembers = null;
    private Typeface tfRobotoLight = null;
    private RoundedBitmapDrawable roundedAviator = null;
    private RoundedBitmapDrawable roundedChecked = null;
    private String searchedContactName = null;

    /**
     * The context must be the AddGroupMembers activity, since it is cast to that type. The default
     * avatar and the check icon are decoded once here and rounded with a radius of half their
     * larger side, which turns a square bitmap into a circle.
     */
    public AdapterAddGroupMembers(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.inflater = LayoutInflater.from(context);
        addGroupMembers = (AddGroupMembers) context;
        tfRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        Resources res = context.getResources();
        Bitmap src = BitmapFactory.decodeResource(res, R.drawable.ic_rs_cont_avatar);
        roundedAviator = RoundedBitmapDrawableFactory.create(res, src);
        roundedAviator.setCornerRadius(Math.max(src.getWidth(), src.getHeight()) / 2.0f);
        Bitmap bitmapChecked = BitmapFactory.decodeResource(res, R.drawable.ic_rs_select_recip);
        roundedChecked = RoundedBitmapDrawableFactory.create(res, bitmapChecked);
        roundedChecked.setCornerRadius(Math.max(bitmapChecked.getWidth(), bitmapChecked.getHeight()) / 2.0f);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates a row and caches its three views in a ViewHolder tag, so bindView can reuse
        // them without searching the view tree again.
        final View view = inflater.inflate(R.layout.adapter_forward_message_contacts, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.llForwardMessageContact = (LinearLayout) view.findViewById(R.id.llForwardMessageContact);
        holder.ivUserPhoto = (ImageView) view.findViewById(R.id.ivUserPhoto);
        holder.tvUserName = (TextView) view.findViewById(R.id.tvUserName);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        if (indexUserJid == -1) {
            indexUserJid = cursor.getColumnIndex("user_jid");
            indexUserName = cursor.getColumnIndex("name");
            indexUserPhoto = cursor.getColumnIndex("photo");
        }

        final String userJid = cursor.getString(indexUserJid);
        final String photo = cursor.getString(indexUserPhoto);
        final String name = cursor.getString(indexUserName);
        ViewHolder holder = (ViewHolder) view.getTag();
        SpannableString ssName = null;
        if (searchedContactName != null && !searchedContactName.isEmpty()) {
            ssName = new SpannableString(name);
            // Pattern.quote makes the search text match literally, so characters such as "." or
            // "+" are not regex operators. With case folding, "an" in "Joanna Ann" colours
            // characters 2–4 and 7–9.
            Pattern searchPattern = Pattern.compile(Pattern.quote(this.searchedContactName), Pattern.CASE_INSENSITIVE);
            Matcher matcher = searchPattern.matcher(name);
            while (matcher.find()) {
                ssName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.qive_unread_color)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (ssName != null) holder.tvUserName.setText(ssName);
        else holder.tvUserName.setText(name);
        holder.tvUserName.setTypeface(tfRobotoLight);
        // The selection list lives in the activity, so the check icon reflects choices made before
        // this row was created or recycled.
        if (addGroupMembers.getListUserJids().contains(userJid)) {
            holder.ivUserPhoto.setImageDrawable(roundedChecked);
        } else {
            holder.llForwardMessageContact.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            try {
                // A null photo makes Base64.decode throw. Bytes that are not an image make
                // decodeByteArray return null, so bm.getWidth throws. Either NullPointerException
                // falls back to the default avatar.
                byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
                Bitmap bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(null, bm);
                roundedBitmap.setCornerRadius(Math.max(bm.getWidth(), bm.getHeight()) / 2.0f);
                holder.ivUserPhoto.setImageDrawable(roundedBitmap);
            } catch (NullPointerException npe) {
                holder.ivUserPhoto.setImageDrawable(roundedAviator);
            }
        }

        // A fresh listener is set on each bind so it captures this row's jid and name, not those
        // of the row the view last showed.
        holder.llForwardMessageContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addGroupMembers.getListUserJids().contains(userJid)) {
                    addGroupMembers.removeUserJid(userJid);
                } else {
                    addGroupMembers.addUserJid(userJid, name);
                }
                // Rebinding every visible row swaps the photo for the check icon, or back again,
                // on the tapped row.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Takes effect only on rows bound afterwards; a null or empty term turns highlighting off.
     */
    public void searchedContact(String searchedContactName) {
        this.searchedContactName = searchedContactName;
    }

    private static final class ViewHolder {
        protected LinearLayout llForwardMessageContact;
        protected ImageView ivUserPhoto;
        protected TextView tvUserName;
    }
}
