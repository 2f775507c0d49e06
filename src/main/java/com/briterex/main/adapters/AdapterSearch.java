/*
 * Turns a cursor of contacts, each joined with its latest message, into chat-list rows and
 * highlights the search text wherever it appears in a contact's name. newView inflates a row and
 * stores its child views in a ViewHolder tag. bindView reads the columns and fills the avatar,
 * name, time and message line with status and type icons. It also wires a click that opens
 * ActivityChat for that contact. Column indexes sit in static fields that are resolved on the
 * first bind, so all instances and later cursors read with those indexes. searchedText only
 * affects rows bound after it is called.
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
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityChat;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.helpers.DateHelper;
import com.briterex.main.helpers.HelperFile;
import com.briterex.main.views.EmoticonTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Row binding uses a cursor whose columns include user_jid, name, photo, text, timestamp, status,
 * type, path and duration.
 */
public class AdapterSearch extends CursorAdapter {
    private LayoutInflater inflater = null;
    private String searchedText = null;

    private SimpleDateFormat dateFormat = null;
    private SimpleDateFormat timeFormat = null;
    private MessageLocalStoreDB messageLocalStoreDB = null;
    private Typeface tfRobotoLight = null;
    /**
     * Circular default avatar built once and shared by every row that has no photo.
     */
    private RoundedBitmapDrawable roundedAviator = null;

    int resIcUnsent;
    int resIcSent;
    int resIcDelivered;
    int resIcRead;
    int resIcPhoto;
    int resIcVideo;
    int resIcFile;
    int resIcContact;
    int resIcLocation;
    int resColorUnread;
    int resColorSubtext;
    int resColorTyping;

    /**
     * -1 means the indexes are not resolved yet. The first bindView sets all nine. Nothing resets
     * them, because they are static.
     */
    private static int indexUserJid = -1;
    private static int indexUserName;
    private static int indexUserPhoto;
    private static int indexLastMsg;
    private static int indexLastMsgTimestamp;
    private static int indexLastMsgStatus;
    private static int indexLastMsgType;
    private static int indexLastMsgFilePath;
    private static int indexLastMsgMediaDuration;

    /**
     * Prepares what bindView reuses on every row: the formatters, the database helper, the
     * typeface, the rounded default avatar, and the drawable ids and colours it has already
     * resolved.
     */
    public AdapterSearch(Context context, Cursor c, int flags) {
        super(context, c, flags);

        inflater = LayoutInflater.from(context);

        // dateFormat prints day/month/year for older messages. timeFormat prints a 12-hour time
        // with an AM/PM marker for today's messages.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        messageLocalStoreDB = new MessageLocalStoreDB(context);

        tfRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");

        final Resources resources = context.getResources();
        Bitmap avatarBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_rs_cont_avatar);
        roundedAviator = RoundedBitmapDrawableFactory.create(resources, avatarBitmap);
        // The radius is half the larger side, so a square bitmap comes out as a circle. For
        // example, 96x96 gives a radius of 48.
        roundedAviator.setCornerRadius(Math.max(avatarBitmap.getWidth(), avatarBitmap.getHeight()) / 2.0f);

        resIcUnsent = R.drawable.ic_rs_msg_waiting;
        resIcSent = R.drawable.ic_rs_msg_server;
        resIcDelivered = R.drawable.ic_rs_msg_user_received;
        resIcRead = R.drawable.ic_rs_msg_user_seen;
        resIcPhoto = R.drawable.ic_rs_msg_photo;
        resIcVideo = R.drawable.ic_rs_msg_video;
        resIcFile = R.drawable.ic_rs_msg_file;
        resIcContact = R.drawable.ic_rs_msg_contact;
        resIcLocation = R.drawable.ic_rs_msg_location;

        // Colours are resolved once. resColorUnread also serves as the highlight colour for search
        // matches.
        resColorUnread = ContextCompat.getColor(context, R.color.qive_unread_color);
        resColorSubtext = ContextCompat.getColor(context, R.color.font_color_subtext);
        resColorTyping = ContextCompat.getColor(context, R.color.font_color_typing);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The row is inflated without attaching it, so the parent list can add it itself.
        View v = inflater.inflate(R.layout.adapter_contact_chat, parent, false);

        ViewHolder vh = new ViewHolder();
        vh.ivUserPhoto = (ImageView) v.findViewById(R.id.ivUserPhoto);
        vh.tvUserName = (TextView) v.findViewById(R.id.tvUserName);
        vh.tvLastConversationTime = (TextView) v.findViewById(R.id.tvLastConversationTIme);
        vh.llLastMsg = (LinearLayout) v.findViewById(R.id.llLastMsg);
        vh.tvLastMsg = (EmoticonTextView) v.findViewById(R.id.tvLastMsg);
        vh.tvUnreadNum = (TextView) v.findViewById(R.id.tvUnreadNum);

        // bindView reads the holder back from this tag and never looks views up again.
        v.setTag(vh);

        return v;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // Indexes are looked up once, from whichever cursor reaches this point first.
        if (indexUserJid == -1) {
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

        // Every column is read as a string. The timestamp is parsed to a long further down.
        final String userJid = cursor.getString(indexUserJid);
        String pictureBase64String = cursor.getString(indexUserPhoto);
        String nameText = cursor.getString(indexUserName);
        final String lastMsgStatus = cursor.getString(indexLastMsgStatus);
        String lastMsg = cursor.getString(indexLastMsg);
        String lastMsgTimestamp = cursor.getString(indexLastMsgTimestamp);
        final String lastMsgType = cursor.getString(indexLastMsgType);
        String lastMsgMedPath = cursor.getString(indexLastMsgFilePath);
        String lastMsgMedDuration = cursor.getString(indexLastMsgMediaDuration);
        SpannableString nameMatch = null;
        int unreadCount = 0;

        final ViewHolder vh = (ViewHolder) view.getTag();

        // Highlighting happens only for non-empty search text. Each case-insensitive match gets
        // its own colour span. For example, "an" in "Anand" colours characters 0–2 and 2–4. A
        // NullPointerException here is logged and binding goes on.
        if (searchedText != null && !searchedText.isEmpty()) {
            try {
                nameMatch = new SpannableString(nameText);
                // The searched text is matched literally, not as a regular expression
                Matcher nameMatcher = Pattern.compile(Pattern.quote(searchedText), Pattern.CASE_INSENSITIVE).matcher(nameText);
                while (nameMatcher.find()) {
                    nameMatch.setSpan(new ForegroundColorSpan(resColorUnread), nameMatcher.start(), nameMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (NullPointerException ne) {
                Log.e("AdapterSearch", ne.toString());
            }
        }

        // The photo column holds a base64 image. It is decoded and rounded the same way as the
        // default avatar.
        if (pictureBase64String != null) {
            byte[] decodedString = Base64.decode(pictureBase64String, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(null, decodedByte);
            roundedDrawable.setCornerRadius(Math.max(decodedByte.getWidth(), decodedByte.getHeight()) / 2.0f);
            vh.ivUserPhoto.setImageDrawable(roundedDrawable);
        } else {
            vh.ivUserPhoto.setImageDrawable(roundedAviator);
        }

        if (nameMatch != null) {
            vh.tvUserName.setText(nameMatch);
        } else {
            vh.tvUserName.setText(nameText);
        }
        vh.tvUserName.setTypeface(tfRobotoLight);

        // A contact with a last message shows the time, message line and badge. One without hides
        // all three, which also clears what a recycled row showed before.
        if (lastMsg != null) {
            vh.tvUnreadNum.setVisibility(View.VISIBLE);
            vh.tvLastConversationTime.setVisibility(View.VISIBLE);
            vh.llLastMsg.setVisibility(View.VISIBLE);

            // The timestamp is epoch milliseconds. A DateHelper.diff result of 0 shows the time,
            // -1 shows "Yesterday", and any other value shows the date.
            Date date = new Date(Long.parseLong(lastMsgTimestamp));
            String dateStr = dateFormat.format(date);

            vh.tvLastConversationTime.setTypeface(tfRobotoLight);
            vh.tvLastConversationTime.setTextColor(resColorSubtext);
            byte diff = DateHelper.diff(Long.parseLong(lastMsgTimestamp));
            if (diff == 0) {
                String timeStr = timeFormat.format(date);
                vh.tvLastConversationTime.setText(timeStr);
            } else if (diff == -1) {
                vh.tvLastConversationTime.setText("Yesterday");
            } else {
                vh.tvLastConversationTime.setText(dateStr);
            }

            int imageRes = 0;
            int typeRes = 0;

            // The badge stays hidden unless the status is UNREAD. Statuses outside the switch
            // leave imageRes at 0, so they show no status icon, and unreadCount stays 0.
            vh.tvUnreadNum.setVisibility(View.GONE);
            vh.tvLastMsg.setTypeface(tfRobotoLight);
            switch (lastMsgStatus) {
                case "UNSENT":
                    imageRes = resIcUnsent;
                    break;
                case "SENT":
                    imageRes = resIcSent;
                    break;
                case "DELIVERED":
                    imageRes = resIcDelivered;
                    break;
                case "READ_OUT":
                    imageRes = resIcRead;
                    break;
                case "UNREAD":
                    vh.tvUnreadNum.setVisibility(View.VISIBLE);
                    // The database is opened and closed around each lookup. The row's click handler
                    // passes on the count of its own contact.
                    messageLocalStoreDB.openDB();
                    unreadCount = messageLocalStoreDB.getUnreadCountForUser(userJid);
                    messageLocalStoreDB.closeDB();
                    vh.tvUnreadNum.setText(String.valueOf(unreadCount));
                    vh.tvLastConversationTime.setTextColor(resColorUnread);
                    break;
            }

            // For files, the MIME type found from the path picks the icon and replaces the text
            // with a label. For example, a video with duration "0:42" reads "Video 0:42". Message
            // types other than FILE, CONTACT and LOCATION keep their own text and get no type
            // icon.
            if (lastMsgType.equals("FILE")) {
                String mimeType = HelperFile.getFileType(lastMsgMedPath);
                if (mimeType.contains("image")) {
                    typeRes = resIcPhoto;
                    lastMsg = "Image";
                } else if (mimeType.contains("video")) {
                    typeRes = resIcVideo;
                    lastMsg = "Video " + lastMsgMedDuration;
                } else {
                    typeRes = resIcFile;
                    lastMsg = "File";
                }
            } else if (lastMsgType.equals("CONTACT")) {
                typeRes = resIcContact;
                lastMsg = "Contact";
            } else if (lastMsgType.equals("LOCATION")) {
                typeRes = resIcLocation;
                lastMsg = "Location";
            }

            // Each setCompoundDrawablesWithIntrinsicBounds call replaces all four drawables. The
            // first clears the icons a recycled row kept, and the third block runs last, so a row
            // with both icons shows both.
            vh.tvLastMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (imageRes != 0) {
                vh.tvLastMsg.setCompoundDrawablesWithIntrinsicBounds(imageRes, 0, 0, 0);
            }

            if (typeRes != 0) {
                vh.tvLastMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, typeRes, 0);
            }

            if (imageRes != 0 && typeRes != 0) {
                vh.tvLastMsg.setCompoundDrawablesWithIntrinsicBounds(imageRes, 0, typeRes, 0);
            }

            vh.tvLastMsg.setText(lastMsg, TextView.BufferType.SPANNABLE);
        } else {
            vh.tvUnreadNum.setVisibility(View.GONE);
            vh.tvLastConversationTime.setVisibility(View.GONE);
            vh.llLastMsg.setVisibility(View.GONE);
        }

        // This is an effectively final copy that the listener can capture. It holds the count from
        // this bind until the row is bound again.
        final int rowUnreadCount = unreadCount;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivityChat.class);
                intent.putExtra("userJid", userJid);
                intent.putExtra("unreadCount", rowUnreadCount);
                // lastMessageUnread is true only when the last message's status is UNREAD.
                if (lastMsgStatus != null && lastMsgStatus.equals("UNREAD")) {
                    intent.putExtra("lastMessageUnread", true);
                } else {
                    intent.putExtra("lastMessageUnread", false);
                }
                intent.putExtra("intent_started_from", "main_screen");
                context.startActivity(intent);
            }
        });
    }

    /**
     * Stores the text to highlight. Rows already on screen keep their old highlighting until they
     * are bound again.
     */
    public void searchedText (String searchedText) {
        this.searchedText = searchedText;
    }

    /**
     * Caches the row's child views, which newView finds once per inflated row.
     */
    private static final class ViewHolder {
        ImageView ivUserPhoto;
        TextView tvUserName;
        TextView tvLastConversationTime;
        LinearLayout llLastMsg;
        EmoticonTextView tvLastMsg;
        TextView tvUnreadNum;
    }
}
