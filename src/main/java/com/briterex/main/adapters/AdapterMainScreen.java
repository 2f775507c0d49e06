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
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityChat;
import com.briterex.main.data.DBProvider;
import com.briterex.main.helpers.DateHelper;
import com.briterex.main.helpers.HelperFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Rows of the three home lists (recent chats, favourites, groups), read from the loader's cursor
 * (columns user_jid, photo, name, text, timestamp, status, type, path, duration). A tap opens the
 * chat; a long press records the row and lets the subclass fill the context menu, whose items the
 * fragment handles through getContextSelectionJid/Name. One row at a time can show "typing…".
 */
public abstract class AdapterMainScreen extends RecyclerView.Adapter<AdapterMainScreen.ViewHolder> {

    private static final String TYPING = "TYPING";

    private Context context = null;
    private LayoutInflater inflater = null;
    private Cursor cursor = null;

    private SimpleDateFormat dateFormat = null;
    private SimpleDateFormat timeFormat = null;
    private Typeface tfRobotoLight = null;
    private RoundedBitmapDrawable roundedAviator = null;

    private int resColorUnread;
    private int resColorSubtext;
    private int resColorTyping;

    private int indexUserJid = -1;
    private int indexUserName;
    private int indexUserPhoto;
    private int indexLastMsg;
    private int indexLastMsgTimestamp;
    private int indexLastMsgStatus;
    private int indexLastMsgType;
    private int indexLastMsgFilePath;
    private int indexLastMsgMediaDuration;

    // "DEFAULT", "MESSAGE_RECEIVED", "PROFILE_PIC" or "MESSAGE_UPDATE", as last set by the fragment
    private String tag = "DEFAULT";
    // Row of the last long press, read by the fragment when a context item is chosen
    private String contextSelectionJid = null;
    private String contextSelectionName = null;
    // Jid of the last getDataPosition call; typingUser("TYPING") marks that row
    private String lastPositionJid = null;
    private String typingJid = null;

    public AdapterMainScreen(Context context, Cursor cursor) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        tfRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");

        final Resources resources = context.getResources();
        Bitmap avatarBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_rs_cont_avatar);
        roundedAviator = RoundedBitmapDrawableFactory.create(resources, avatarBitmap);
        roundedAviator.setCornerRadius(Math.max(avatarBitmap.getWidth(), avatarBitmap.getHeight()) / 2.0f);

        resColorUnread = ContextCompat.getColor(context, R.color.qive_unread_color);
        resColorSubtext = ContextCompat.getColor(context, R.color.font_color_subtext);
        resColorTyping = ContextCompat.getColor(context, R.color.font_color_typing);

        setCursor(cursor);
    }

    /**
     * Fills the long-press menu of a row. The first string is the row's jid; the second is its
     * name, which is null when the chat partner is not in the phone book.
     */
    public abstract void addContextMenuItems(ContextMenu menu, String userJid, String userName);

    /**
     * Shows the new cursor and redraws the whole list. The old cursor is returned, not closed:
     * it belongs to the CursorLoader.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = setCursor(newCursor);
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Takes the new cursor without redrawing; the caller redraws the one row that changed with
     * notifyItemChanged. The old cursor is returned, not closed.
     */
    public Cursor swapCursorWithoutRedraw(Cursor newCursor) {
        return setCursor(newCursor);
    }

    private Cursor setCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (cursor != null) {
            indexUserJid = cursor.getColumnIndex("user_jid");
            indexUserName = cursor.getColumnIndex("name");
            indexUserPhoto = cursor.getColumnIndex("photo");
            indexLastMsg = cursor.getColumnIndex("text");
            indexLastMsgTimestamp = cursor.getColumnIndex("timestamp");
            indexLastMsgStatus = cursor.getColumnIndex("status");
            indexLastMsgType = cursor.getColumnIndex("type");
            indexLastMsgFilePath = cursor.getColumnIndex("path");
            indexLastMsgMediaDuration = cursor.getColumnIndex("duration");
        }
        return oldCursor;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getContextSelectionJid() {
        return contextSelectionJid;
    }

    public String getContextSelectionName() {
        return contextSelectionName;
    }

    /**
     * Position of the row whose user_jid is jid in the current cursor, or -1. The jid is kept for
     * a following typingUser call. A cursor that its loader has closed holds no rows.
     */
    public int getDataPosition(String jid) {
        lastPositionJid = jid;
        if (cursor == null || cursor.isClosed() || jid == null)
            return -1;
        for (int position = 0; position < cursor.getCount(); position++) {
            if (cursor.moveToPosition(position) && jid.equals(cursor.getString(indexUserJid))) {
                return position;
            }
        }
        return -1;
    }

    /**
     * "TYPING" shows "typing…" on the row of the last getDataPosition call, "TYPING_STOPPED"
     * brings its last message back. The caller redraws the row.
     */
    public void typingUser(String state) {
        if (TYPING.equals(state)) {
            typingJid = lastPositionJid;
        } else {
            typingJid = null;
        }
    }

    @Override
    public int getItemCount() {
        if (cursor == null || cursor.isClosed())
            return 0;
        return cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_contact_chat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        if (!cursor.moveToPosition(position))
            return;

        final String userJid = cursor.getString(indexUserJid);
        String pictureBase64String = cursor.getString(indexUserPhoto);
        String nameText = cursor.getString(indexUserName);
        String lastMsgStatus = cursor.getString(indexLastMsgStatus);
        String lastMsg = cursor.getString(indexLastMsg);
        String lastMsgTimestamp = cursor.getString(indexLastMsgTimestamp);
        String lastMsgType = cursor.getString(indexLastMsgType);
        String lastMsgMedPath = cursor.getString(indexLastMsgFilePath);
        String lastMsgMedDuration = cursor.getString(indexLastMsgMediaDuration);

        vh.userJid = userJid;
        vh.userName = nameText;

        // Avatar: the Base64 photo column, else the shared round placeholder
        Bitmap photo = null;
        if (pictureBase64String != null && !pictureBase64String.isEmpty()) {
            byte[] decodedString = Base64.decode(pictureBase64String, Base64.DEFAULT);
            photo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        if (photo != null) {
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), photo);
            roundedDrawable.setCornerRadius(Math.max(photo.getWidth(), photo.getHeight()) / 2.0f);
            vh.ivUserPhoto.setImageDrawable(roundedDrawable);
        } else {
            vh.ivUserPhoto.setImageDrawable(roundedAviator);
        }

        // A partner who is not in the phone book has no name; the number is shown instead.
        if (nameText != null) {
            vh.tvUserName.setText(nameText);
        } else if (userJid != null && userJid.contains("@")) {
            vh.tvUserName.setText("+" + userJid.substring(0, userJid.indexOf("@")));
        } else {
            vh.tvUserName.setText(userJid);
        }
        vh.tvUserName.setTypeface(tfRobotoLight);

        vh.unreadCount = 0;
        vh.lastMessageUnread = false;
        vh.tvUnreadNum.setVisibility(View.GONE);

        if (lastMsg == null) {
            // A group without messages yet
            vh.tvLastConversationTime.setVisibility(View.GONE);
            vh.llLastMsg.setVisibility(View.GONE);
            return;
        }
        vh.tvLastConversationTime.setVisibility(View.VISIBLE);
        vh.llLastMsg.setVisibility(View.VISIBLE);

        // Time of the last message: clock time today, "Yesterday", otherwise the date
        long timestamp = Long.parseLong(lastMsgTimestamp);
        Date date = new Date(timestamp);
        vh.tvLastConversationTime.setTypeface(tfRobotoLight);
        vh.tvLastConversationTime.setTextColor(resColorSubtext);
        byte diff = DateHelper.diff(timestamp);
        if (diff == 0) {
            vh.tvLastConversationTime.setText(timeFormat.format(date));
        } else if (diff == -1) {
            vh.tvLastConversationTime.setText(R.string.main_row_yesterday);
        } else {
            vh.tvLastConversationTime.setText(dateFormat.format(date));
        }

        int imageRes = 0;
        int typeRes = 0;
        if (lastMsgStatus != null) {
            switch (lastMsgStatus) {
                case "UNSENT":
                    imageRes = R.drawable.ic_rs_msg_waiting;
                    break;
                case "SENT":
                    imageRes = R.drawable.ic_rs_msg_server;
                    break;
                case "DELIVERED":
                    imageRes = R.drawable.ic_rs_msg_user_received;
                    break;
                case "READ_OUT":
                    imageRes = R.drawable.ic_rs_msg_user_seen;
                    break;
                case "UNREAD":
                    vh.lastMessageUnread = true;
                    vh.unreadCount = getUnreadCount(userJid);
                    vh.tvUnreadNum.setText(String.valueOf(vh.unreadCount));
                    vh.tvUnreadNum.setVisibility(View.VISIBLE);
                    vh.tvLastConversationTime.setTextColor(resColorUnread);
                    break;
            }
        }

        // Media, contact and location messages show a label in place of their text
        if ("FILE".equals(lastMsgType)) {
            String mimeType = HelperFile.getFileType(lastMsgMedPath);
            if (mimeType != null && mimeType.contains("image")) {
                typeRes = R.drawable.ic_rs_msg_photo;
                lastMsg = context.getString(R.string.main_row_image);
            } else if (mimeType != null && mimeType.contains("video")) {
                typeRes = R.drawable.ic_rs_msg_video;
                lastMsg = context.getString(R.string.main_row_video) + (lastMsgMedDuration != null ? " " + lastMsgMedDuration : "");
            } else {
                typeRes = R.drawable.ic_rs_msg_file;
                lastMsg = context.getString(R.string.main_row_file);
            }
        } else if ("CONTACT".equals(lastMsgType)) {
            typeRes = R.drawable.ic_rs_msg_contact;
            lastMsg = context.getString(R.string.main_row_contact);
        } else if ("LOCATION".equals(lastMsgType)) {
            typeRes = R.drawable.ic_rs_msg_location;
            lastMsg = context.getString(R.string.main_row_location);
        }

        vh.tvLastMsg.setTypeface(tfRobotoLight);
        if (userJid != null && userJid.equals(typingJid)) {
            vh.tvLastMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            vh.tvLastMsg.setTextColor(resColorTyping);
            vh.tvLastMsg.setText(R.string.main_row_typing);
        } else {
            // Rows are recycled, so the drawables are always set (0 removes one).
            vh.tvLastMsg.setCompoundDrawablesWithIntrinsicBounds(imageRes, 0, typeRes, 0);
            vh.tvLastMsg.setTextColor(resColorSubtext);
            vh.tvLastMsg.setText(lastMsg, TextView.BufferType.SPANNABLE);
        }
    }

    private int getUnreadCount(String userJid) {
        int unread = 0;
        Cursor c = context.getContentResolver().query(DBProvider.URI_SELECT_UNREAD_COUNT_USER, null, null, new String[]{userJid}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                unread = c.getInt(0);
            }
            c.close();
        }
        return unread;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        ImageView ivUserPhoto;
        TextView tvUserName;
        TextView tvLastConversationTime;
        LinearLayout llLastMsg;
        TextView tvLastMsg;
        TextView tvUnreadNum;

        String userJid;
        String userName;
        int unreadCount;
        boolean lastMessageUnread;

        public ViewHolder(View itemView) {
            super(itemView);
            ivUserPhoto = (ImageView) itemView.findViewById(R.id.ivUserPhoto);
            tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
            tvLastConversationTime = (TextView) itemView.findViewById(R.id.tvLastConversationTIme);
            llLastMsg = (LinearLayout) itemView.findViewById(R.id.llLastMsg);
            tvLastMsg = (TextView) itemView.findViewById(R.id.tvLastMsg);
            tvUnreadNum = (TextView) itemView.findViewById(R.id.tvUnreadNum);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ActivityChat.class);
            intent.putExtra("userJid", userJid);
            intent.putExtra("unreadCount", unreadCount);
            intent.putExtra("lastMessageUnread", lastMessageUnread);
            intent.putExtra("intent_started_from", "main_screen");
            context.startActivity(intent);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextSelectionJid = userJid;
            contextSelectionName = userName;
            addContextMenuItems(menu, userJid, userName);
        }
    }
}
