/*
 * Binds a cursor of contacts to RecyclerView rows showing a round photo, the name and a status
 * line, taken from the "user_jid", "name", "photo" and "status" columns. Names are highlighted
 * where they contain the text last passed to searchedContact. Tapping a row opens ActivityChat for
 * that contact's jid, with "all_contacts" as the starting point. The context given to the
 * constructor is kept for inflating rows, resolving colours and starting that activity.
 */
package com.briterex.main.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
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
import com.briterex.main.activities.ActivityChat;
import com.briterex.main.views.RecyclerViewCursorAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdapterAllContacts extends RecyclerViewCursorAdapter<AdapterAllContacts.ChildViewHolder> {

    /**
     * These indexes are static and set to -1 until the first bind. All four are resolved once from
     * the first cursor seen and shared by every instance.
     */
    private static int indexUserJid = -1;
    private static int indexUserName;
    private static int indexUserPhoto;
    private static int indexUserStatus;
    private Context context = null;
    private Typeface tfRobotoLight = null;
    private String searchedContactName = null;
    private RoundedBitmapDrawable roundedAviator = null;

    /**
     * Decodes the default avatar once and rounds it with a radius of half its larger side, making
     * a square image circular.
     */
    public AdapterAllContacts(Context context, Cursor c) {
        super(context, c);
        this.context = context;
        Resources res = context.getResources();
        Bitmap src = BitmapFactory.decodeResource(res, R.drawable.ic_rs_cont_avatar);
        roundedAviator = RoundedBitmapDrawableFactory.create(res, src);
        roundedAviator.setCornerRadius(Math.max(src.getWidth(), src.getHeight()) / 2.0f);
        tfRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
    }

    @Override
    public void onBindViewHolder(ChildViewHolder holder, Cursor cursor, int position) {
        if (indexUserJid == -1) {
            indexUserJid = cursor.getColumnIndex("user_jid");
            indexUserName = cursor.getColumnIndex("name");
            indexUserPhoto = cursor.getColumnIndex("photo");
            indexUserStatus = cursor.getColumnIndex("status");
        }

        final String userJid = cursor.getString(indexUserJid);
        String photo = cursor.getString(indexUserPhoto);
        String name = cursor.getString(indexUserName);
        String status = cursor.getString(indexUserStatus);

        SpannableString ssName = null;
        if (searchedContactName != null && !searchedContactName.isEmpty()) {
            ssName = new SpannableString(name);
            // The search text is quoted so it matches literally and case-insensitively. Searching
            // "li" in "Lily Li" colours "Li" at 0–2 and "Li" at 5–7.
            Pattern searchPattern = Pattern.compile(Pattern.quote(this.searchedContactName), Pattern.CASE_INSENSITIVE);
            Matcher matcher = searchPattern.matcher(name);
            while (matcher.find()) {
                ssName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.qive_unread_color)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Setting the default first means a recycled holder never keeps the previous contact's
        // photo when this one has none.
        holder.ivUserPhoto.setImageDrawable(roundedAviator);
        //Check whether photo exists
        try {
            //Decode and show photo
            byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image. The following getWidth
            // call then throws the same NullPointerException that a null photo string causes in
            // Base64.decode, and the default avatar stays.
            Bitmap bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(null, bm);
            roundedBitmap.setCornerRadius(Math.max(bm.getWidth(), bm.getHeight()) / 2.0f);
            holder.ivUserPhoto.setImageDrawable(roundedBitmap);
        } catch (NullPointerException npe) {
            //Keep the default avatar
        }
        if (ssName != null) holder.tvUserName.setText(ssName);
        else holder.tvUserName.setText(name);
        holder.tvUserName.setTypeface(tfRobotoLight);

        holder.tvUserStatus.setText(status);
        holder.tvUserStatus.setTypeface(tfRobotoLight);
        // The listener is reset on every bind so it opens the chat for this row's jid, not for an
        // earlier one.
        holder.llContactChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentActivityChat = new Intent(context, ActivityChat.class);
                intentActivityChat.putExtra("userJid", userJid);
                intentActivityChat.putExtra("intent_started_from", "all_contacts");
                context.startActivity(intentActivityChat);
            }
        });
    }

    @Override
    public AdapterAllContacts.ChildViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the stored context and passes the parent only for its layout parameters,
        // without attaching.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_all_contacts, parent, false);
        return new ChildViewHolder(view);
    }

    /**
     * This is an inner class, so each holder is tied to an adapter instance. All four views are
     * looked up once, when the holder is created.
     */
    public class ChildViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llContactChat;
        ImageView ivUserPhoto;
        TextView tvUserName;
        TextView tvUserStatus;

        public ChildViewHolder(View v) {
            super(v);
            llContactChat = (LinearLayout) v.findViewById(R.id.llAllContacts);
            ivUserPhoto = (ImageView) v.findViewById(R.id.ivUserPhoto);
            tvUserName = (TextView) v.findViewById(R.id.tvUserName);
            tvUserStatus = (TextView) v.findViewById(R.id.tvUserStatus);
        }
    }

    /**
     * Applies to rows bound after the call; a null or empty term disables highlighting.
     */
    public void searchedContact(String searchedContactName) {
        this.searchedContactName = searchedContactName;
    }
}
