/*
 * Binds each row of a chat-message cursor to one recycled row layout. The row shows text, a date
 * header, an unread banner, an image, GIF, video, audio player, file card, contact card or
 * location preview, chosen by the row's type, direction and status. bindView first hides every
 * part, then shows what fits the row and wires click handlers that call the messaging service,
 * start activities or drive one static MediaPlayer. Images and GIFs decode off the UI thread in
 * BitmapWorkerTask, whose results are cached by message id. Transfer progress arrives through
 * showProgressBarAdapter, which triggers a requery so the matching row redraws its progress ring.
 */
package com.briterex.main.adapters;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.webkit.URLUtil;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.activities.ActivityChat;
import com.briterex.main.activities.ActivityContactDetailsSelection;
import com.briterex.main.activities.ActivityImageViewFullScreen;
import com.briterex.main.data.DBProvider;
import com.briterex.main.helpers.AudioHelper;
import com.briterex.main.helpers.HelperFile;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.helpers.NetworkHelper;
import com.briterex.main.interfaces.InterfaceAdapterUIUpdate;
import com.briterex.main.views.EmoticonTextView;
import com.briterex.main.views.GifView;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every row comes from the same layout whatever its view type, so the date header, status icon and
 * media parts are toggled per row inside bindView rather than by choosing a layout.
 */
public class AdapterChat extends CursorAdapter implements InterfaceAdapterUIUpdate {

    /**
     * Static column positions looked up once, on the first bind in the process; -1 marks "not yet
     * looked up". They are shared by every adapter instance, so each cursor given to this adapter
     * is assumed to have the same column layout as the first one.
     */
    private static int indexRowID = -1, indexMessageFrom, indexMessageDir, indexMessageTimestamp, indexMessageSender, indexPacketID, indexMessageType, indexMessage, indexMessageStatus;
    private static int indexFileID, indexFilePath, indexFileSize, indexThumb, indexDuration;
    private static int indexContactNameBitmap, indexContactPhone, indexContactEmail, indexContactAddress, indexContactOrganization, indexContactWebsite, indexContactEvent;
    private static int indexLocationBitmap, indexLocationLatitude, indexLocationLongitude;
    /**
     * Values returned by getItemViewType; bindView shows the date header only when a row reports
     * VIEW_TYPE_DATE.
     */
    private final static int VIEW_TYPE_DATE = 0, VIEW_TYPE_TEXT = 1;
    /**
     * loadMoreFlag is the message id whose row shows the "load more" label; minId is compared
     * against the same id and hides the label when equal. Both are set from outside through their
     * setters.
     */
    private int loadMoreFlag = 0, minId = 0;
    /**
     * rowID holds the file id of the row whose transfer is in progress (0 when none), and
     * prevMsgId the highest incoming unread id already marked read, so each such id is updated
     * only once per adapter.
     */
    private long rowID = 0, prevMsgId;
    /**
     * progress is the latest transfer percent from the service; prevProgress is where the ring
     * animation starts, so each update animates from the last value shown.
     */
    private int progress = 0, prevProgress = 0;
    /**
     * isAudioPaused describes the single shared player, not any one row; it starts true so the
     * first tap on a play button takes the start branch.
     */
    private boolean showNewMessageTag, isAudioPaused = true;
    /**
     * Shown in the incoming "N unread" banner, fixed at construction.
     */
    private int unreadCount;
    private LayoutInflater inflater = null;
    private String textForSearch = null;
    /**
     * Static so the static nested AsyncDrawable can reach resources; each new adapter overwrites
     * it, so the most recently built adapter's context is the one every instance uses.
     */
    private static Context context;
    private MessagingServiceAPI mCallback = null;
    SearchTextFilter filter;
    /**
     * Keys are list positions, not message ids; only positions currently selected are stored.
     */
    private SparseBooleanArray selectedIDs;
    private SimpleDateFormat sdfDate = null, sdfTime = null;
    /**
     * One player for the whole process, shared by all rows and adapters; it is released and
     * recreated whenever a different row's play button is tapped.
     */
    public static MediaPlayer mediaPlayer;

    /**
     * rowId_media_play is the message id whose file the player currently holds (0 before any
     * playback); prevRowId_media_play keeps the one before it.
     */
    private long rowId_media_play = 0, prevRowId_media_play = 0;
    private Typeface tfRobotoLight = null, tfRobotoMedium = null;
    /**
     * Status icons for outgoing rows, loaded once in the constructor and reused across binds.
     */
    private Drawable drawableUnsent = null, drawableSent = null, drawableDelivered = null, drawableRead = null;
    private Drawable drawableNoVideo = null, drawablePlay = null, drawablePause = null;
    private RoundedBitmapDrawable roundedDrawableAvatar = null;
    /**
     * Resource ids of the outgoing and incoming bubble backgrounds applied to llMain.
     */
    private int resBalloonOut = 0, resBalloonIn = 0;

    /**
     * loadBitmap reads and writes only cache, keyed by message id; the two typed caches are keyed
     * by file path through their own add and get helpers.
     */
    private LruCache<String, Bitmap> imgMemoryCache;
    private LruCache<String, Movie> gifMovieCache;
    private LruCache<String, Object> cache;

    /**
     * Set from outside; when true, the next play tap makes a fresh player for that row and clears
     * the flag.
     */
    public static boolean isAppResume;

    /**
     * Holds the row's child views, found once in newView and stored as the view's tag, so bindView
     * never searches the view tree.
     */
    private static final class ViewHolder {
        LinearLayout llParent = null, llDate = null;
        LinearLayout llMain = null;
        TextView tvDate = null, tvTime = null;
        LinearLayout llContact = null, llContactAction = null, llLocation = null;
        RelativeLayout llFile = null, rlProgressBar = null;
        LinearLayout llAudioPlayer = null;
        FrameLayout flImg = null;
        SeekBar seekBar = null;
        GifView gifView = null;
        TextView tvMsg = null, tvNewMessages = null, tvUserName = null, tvLoadMore = null;
        TextView tvFileName = null, tvFileSize = null, tvAudioSize = null, tvAudioDuration = null, tvImgDownload, tvImgUpload, tvMediaDuration, tvFileExtension;
        TextView tvContactName = null;
        ImageView ivVidPlay = null, ivImg = null, ivFileDownload = null, ivFileOpen = null, ivFileUpload = null, ivFileMissing = null, ivStatus = null, ivContact = null, ivLocation = null;
        ImageView ivPlayPause = null, ivUpload = null, ivDownload = null;
        RingProgressBar pbImg = null, pbAudio = null, pbFile;
    }


    /**
     * Placeholder drawable put on an ImageView while its decode runs. The weak reference lets
     * getBitmapWorkerTask find which task the view is waiting on without keeping the task alive;
     * the imagePath argument is not stored.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(String imagePath, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            // Reads the static context, so an adapter must have been constructed before any
            // AsyncDrawable is made.
            super(context.getResources(), bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        /**
         * Returns null once the task has been garbage-collected, which cancelPotentialWork treats
         * as no task.
         */
        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Loads fonts, drawables and date formats once, sizes the caches from the heap limit, and
     * records whether to show the unread banner and how many unread messages to report.
     */
    public AdapterChat(Context context, Cursor c, int flags, boolean showNewMessages, int unreadCount) {
        super(context, c, flags);

        AdapterChat.context = context;
        this.inflater = LayoutInflater.from(context);

        this.tfRobotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        this.tfRobotoMedium = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");

        System.out.println("Prev msg id : " + prevMsgId);

        //////////////////////////////////// CALCULATE MEMORY AVAILABLE FOR BITMAP CACHE /////////////////////////////////////////////////////

        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Budget in kilobytes: an eighth of the maximum heap. With a 256 MB heap limit, maxMemory
        // is 262144 KB and cacheSize is 32768 KB.
        final int cacheSize = maxMemory / 8;

        // sizeOf reports kilobytes so it matches the kilobyte budget; a 225x225 ARGB bitmap has
        // 900 bytes per row, giving 900 * 225 / 1024 = 197 KB.
        imgMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        // A Movie's size is estimated from its pixel count rather than bytes: a 400x300 GIF counts
        // as 120000 / 1024 = 117 units.
        gifMovieCache = new LruCache<String, Movie>(cacheSize) {
            @Override
            protected int sizeOf(String key, Movie movie) {
                // The cache size will be measured in kilobytes rather than number of items.
                return (movie.width() * movie.height()) / 1024;
            }
        };

        int cacheSizeAllItems = 1024 * 1024;
        int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        cacheSizeAllItems = cacheSizeAllItems * memClass / 8;
        // Without a sizeOf override an LruCache counts each entry as 1, so this cache holds up to
        // cacheSize entries (32768 in the example above) regardless of bitmap size.
        cache = new LruCache<String, Object>(cacheSize);

        selectedIDs = new SparseBooleanArray();

        // Date headers use the full month name and time labels use 12-hour clock time, both in the
        // device locale and time zone.
        sdfDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        sdfTime = new SimpleDateFormat("hh:mm a", Locale.getDefault());

        // Forces "AM"/"PM" markers so the time label reads the same whatever the locale's own
        // markers are.
        DateFormatSymbols symbols = new DateFormatSymbols();
        symbols.setAmPmStrings(new String[]{"AM", "PM"});
        sdfTime.setDateFormatSymbols(symbols);

        if (showNewMessages) showNewMessageTag = true;
        else showNewMessageTag = false;

        this.unreadCount = unreadCount;

        this.resBalloonOut = R.drawable.ic_cs_balloon_out;
        this.resBalloonIn = R.drawable.ic_cs_balloon_in;

        drawableUnsent = ContextCompat.getDrawable(context, R.drawable.ic_cs_msg_waiting);
        drawableSent = ContextCompat.getDrawable(context, R.drawable.ic_cs_msg_server);
        drawableDelivered = ContextCompat.getDrawable(context, R.drawable.ic_cs_msg_user_received);
        drawableRead = ContextCompat.getDrawable(context, R.drawable.ic_cs_msg_user_seen);

        drawableNoVideo = ContextCompat.getDrawable(context, R.drawable.no_video_img);
        drawablePlay = ContextCompat.getDrawable(context, R.drawable.ic_action_play);
        drawablePause = ContextCompat.getDrawable(context, R.drawable.ic_action_pause);

        // The default contact avatar is drawn as a circle: corner radius is half the larger side,
        // so a 96x96 bitmap gets radius 48.
        Bitmap bitmapRoundedDrawableAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rs_cont_avatar);
        roundedDrawableAvatar = RoundedBitmapDrawableFactory.create(context.getResources(), bitmapRoundedDrawableAvatar);
        roundedDrawableAvatar.setCornerRadius(Math.max(bitmapRoundedDrawableAvatar.getWidth(), bitmapRoundedDrawableAvatar.getHeight()) / 2.0f);
    }

    /**
     * Returns true when the caller should start a new decode. If the view already waits on a task
     * for another path, or one whose path is not yet set, that task is cancelled and true is
     * returned. If it waits on the same path, false is returned so the work is not repeated.
     * Example: the view waits on "a.jpg"; asking for "b.jpg" cancels it and returns true, while
     * asking for "a.jpg" returns false.
     */
    public static boolean cancelPotentialWork(String imagePath, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.imagePath;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(imagePath)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }


    /**
     * Finds the pending task through the view's AsyncDrawable; any other drawable, such as a
     * bitmap already set from the cache, yields null.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Position 0 is always a date row; any other row is a date row when its calendar day differs
     * from the previous row's.
     */
    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return VIEW_TYPE_DATE;
        }

        Cursor cursor = getCursor();
        // Moves the adapter's shared cursor; isNewDate moves it back to this position, which
        // bindView relies on because it calls this with the cursor's own position.
        cursor.moveToPosition(position);

        if (isNewDate(cursor, position))
            return VIEW_TYPE_DATE;
        else
            return VIEW_TYPE_TEXT;
    }


    /**
     * The timestamp column holds epoch milliseconds as text. Both rows are formatted as "MMMM dd,
     * yyyy" in the default time zone and the strings are compared, so 23:59 on one day and 00:01
     * the next give different strings and a new date. A non-numeric timestamp makes Long.parseLong
     * throw.
     */
    private boolean isNewDate(Cursor cursor, int position) {

        if (position == 0) return true;

        //Get position row date
        String timestamp = cursor.getString(indexMessageTimestamp);
        SimpleDateFormat sdfDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        String thisdate = sdfDate.format(new Date(Long.parseLong(timestamp)));

        //Get previous row date
        cursor.moveToPosition(position - 1);
        timestamp = cursor.getString(indexMessageTimestamp);
        String predate = sdfDate.format(new Date(Long.parseLong(timestamp)));

        //Set original position for cursor
        cursor.moveToPosition(position);

        if (!thisdate.equals(predate))
            return true;
        else
            return false;
    }

    /**
     * True only for the first UNREAD row of a run: position 0 when it is UNREAD, or a later UNREAD
     * row whose previous row is not. With statuses READ_IN, UNREAD, UNREAD only position 1
     * qualifies. It uses the cursor's current position, so it must run while the cursor sits on
     * the row being bound, and it restores that position afterwards.
     */
    private boolean isNewMessage() {

        Cursor cursor = getCursor();
        int position = cursor.getPosition();
        String thisStatus = cursor.getString(indexMessageStatus);

        if (position == 0 && thisStatus.equals("UNREAD"))
            return true;
        else if (position != 0) {
            //Get previous row status
            cursor.moveToPosition(position - 1);
            String preStatus = cursor.getString(indexMessageStatus);

            //Set original position for cursor
            cursor.moveToPosition(position);

            if (thisStatus.equals("UNREAD") && !preStatus.equals("UNREAD"))
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * Builds the one row layout used for every row and caches its children in a ViewHolder tag;
     * the content is filled in later by bindView.
     */
    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {

        View view = inflater.inflate(R.layout.adapter_chat, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.llParent = (LinearLayout) view.findViewById(R.id.llParent);
        viewHolder.llDate = (LinearLayout) view.findViewById(R.id.llDate);
        viewHolder.tvDate = (TextView) view.findViewById(R.id.tvDate);
        viewHolder.tvNewMessages = (TextView) view.findViewById(R.id.tvNewMessages);

        viewHolder.llMain = (LinearLayout) view.findViewById(R.id.llMain);

        viewHolder.flImg = (FrameLayout) view.findViewById(R.id.flImg);
        viewHolder.ivImg = (ImageView) view.findViewById(R.id.ivImg);
        viewHolder.ivVidPlay = (ImageView) view.findViewById(R.id.ivVidPlay);

        viewHolder.gifView = (GifView) view.findViewById(R.id.gifView);

        viewHolder.tvImgDownload = (TextView) view.findViewById(R.id.tvImgDownload);
        viewHolder.tvImgUpload = (TextView) view.findViewById(R.id.tvImgUpload);
        viewHolder.pbImg = (RingProgressBar) view.findViewById(R.id.pbImg);
        viewHolder.tvMediaDuration = (TextView) view.findViewById(R.id.tvMediaDuration);

        viewHolder.rlProgressBar = (RelativeLayout) view.findViewById(R.id.rlProgressBar);

        viewHolder.llFile = (RelativeLayout) view.findViewById(R.id.llFile);
        viewHolder.ivFileDownload = (ImageView) view.findViewById(R.id.ivFileDownload);
        viewHolder.ivFileUpload = (ImageView) view.findViewById(R.id.ivFileUpload);
        viewHolder.ivFileOpen = (ImageView) view.findViewById(R.id.ivFileOpen);
        viewHolder.ivFileMissing = (ImageView) view.findViewById(R.id.ivFileMissing);
        viewHolder.pbFile = (RingProgressBar) view.findViewById(R.id.pbFile);

        viewHolder.tvFileName = (TextView) view.findViewById(R.id.tvFileName);
        viewHolder.tvFileSize = (TextView) view.findViewById(R.id.tvFileSize);
        viewHolder.tvFileExtension = (TextView) view.findViewById(R.id.tvFileExtension);
        // The message view is an EmoticonTextView, held through its TextView type.
        viewHolder.tvMsg = (EmoticonTextView) view.findViewById(R.id.tvMsg);

        viewHolder.llContact = (LinearLayout) view.findViewById(R.id.llContact);
        viewHolder.llContactAction = (LinearLayout) view.findViewById(R.id.llContactAction);
        viewHolder.ivContact = (ImageView) view.findViewById(R.id.ivContact);
        viewHolder.tvContactName = (TextView) view.findViewById(R.id.tvContactName);

        viewHolder.llLocation = (LinearLayout) view.findViewById(R.id.llLocation);
        viewHolder.ivLocation = (ImageView) view.findViewById(R.id.ivLocation);

        viewHolder.llAudioPlayer = (LinearLayout) view.findViewById(R.id.llAudioPlayer);
        viewHolder.ivPlayPause = (ImageView) view.findViewById(R.id.ivPlayPause);
        viewHolder.tvAudioSize = (TextView) view.findViewById(R.id.tvAudioSize);
        viewHolder.seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        viewHolder.tvAudioDuration = (TextView) view.findViewById(R.id.tvAudioDuration);
        viewHolder.pbAudio = (RingProgressBar) view.findViewById(R.id.pbAudio);

        viewHolder.ivUpload = (ImageView) view.findViewById(R.id.ivUpload);
        viewHolder.ivDownload = (ImageView) view.findViewById(R.id.ivDownload);

        viewHolder.ivStatus = (ImageView) view.findViewById(R.id.ivStatus);
        viewHolder.tvTime = (TextView) view.findViewById(R.id.tvTime);
        viewHolder.tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        viewHolder.tvLoadMore = (TextView) view.findViewById(R.id.tvLoadMore);

        // bindView reads the holder back from this tag, so every view this adapter binds must come
        // from this method.
        view.setTag(viewHolder);

        return view;
    }

    /**
     * Order matters here: column indexes first, then a reset of every optional part to GONE, then
     * the direction, date, text and type-specific parts, and finally the click handlers that
     * capture this row's values.
     */
    @Override
    public void bindView(View view, Context context, final Cursor cursor) {

        //Cache column indexes on first bind

        if (indexRowID == -1) {
            // The file id at 393 reads the same "_id" column, so file ids and message ids are the
            // same value here, and rowID comparisons against fileID match by message row id.
            indexRowID = cursor.getColumnIndex("_id");
            indexMessageFrom = cursor.getColumnIndex("chat_with");
            indexMessageDir = cursor.getColumnIndex("direction");
            indexPacketID = cursor.getColumnIndex("stanza_id");
            indexMessageType = cursor.getColumnIndex("type");
            indexMessage = cursor.getColumnIndex("text");
            indexMessageStatus = cursor.getColumnIndex("status");
            indexMessageSender = cursor.getColumnIndex("sender");
            indexMessageTimestamp = cursor.getColumnIndex("timestamp");

            indexFileID = cursor.getColumnIndex("_id");
            indexFilePath = cursor.getColumnIndex("path");
            indexFileSize = cursor.getColumnIndex("size");
            indexThumb = cursor.getColumnIndex("thumb");
            indexDuration = cursor.getColumnIndex("duration");

            // name_bitmap holds the contact name and its Base64 picture joined by "~"; the contact
            // branch and the contact-detail handler both split it.
            indexContactNameBitmap = cursor.getColumnIndex("name_bitmap");

            indexContactPhone = cursor.getColumnIndex("phone");
            indexContactEmail = cursor.getColumnIndex("email");
            indexContactAddress = cursor.getColumnIndex("address");
            indexContactOrganization = cursor.getColumnIndex("organization");
            indexContactWebsite = cursor.getColumnIndex("website");
            indexContactEvent = cursor.getColumnIndex("event");

            // The location "bitmap" column is passed to loadBitmap, whose task decodes it as a
            // file path when that file exists and as Base64 data otherwise.
            indexLocationBitmap = cursor.getColumnIndex("bitmap");
            indexLocationLatitude = cursor.getColumnIndex("latitude");
            indexLocationLongitude = cursor.getColumnIndex("longitude");
        }

        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The font is applied on each bind because the holder's views are recycled between rows.
        viewHolder.tvMsg.setTypeface(tfRobotoLight);

        // Values captured as final here are used by the click handlers below, which therefore act
        // on the row as it was when bound.
        final long msgID = cursor.getLong(indexRowID);
        String messageFrom = cursor.getString(indexMessageFrom);
        String messageDir = cursor.getString(indexMessageDir);
        String packetID = cursor.getString(indexPacketID);
        String messageType = cursor.getString(indexMessageType);
        String message = cursor.getString(indexMessage);
        String messageStatus = cursor.getString(indexMessageStatus);
        String messageTimestamp = cursor.getString(indexMessageTimestamp);

        final String filePath = cursor.getString(indexFilePath);
        final long fileID = cursor.getLong(indexFileID);

        final String contactBitmapName = cursor.getString(indexContactNameBitmap);
        final String contactPhone = cursor.getString(indexContactPhone);
        final String contactEmail = cursor.getString(indexContactEmail);
        final String contactAddress = cursor.getString(indexContactAddress);
        final String contactOrganization = cursor.getString(indexContactOrganization);
        final String contactWebsite = cursor.getString(indexContactWebsite);
        final String contactEvent = cursor.getString(indexContactEvent);

        System.out.println("msgID  " + msgID);
        System.out.println("messageDir  " + messageDir);
        System.out.println("packetID  " + packetID);
        System.out.println("messageType  " + messageType);
        System.out.println("message  " + message);
        System.out.println("messageStatus  " + messageStatus);
        System.out.println("messageTimestamp  " + messageTimestamp);
        System.out.println("filePath1  " + filePath);
        System.out.println("fileID  " + fileID);

        // Row views are recycled, so every optional part is hidden first; otherwise a row would
        // keep images, buttons or labels left over from the message it showed before.
        viewHolder.tvLoadMore.setVisibility(View.GONE);
        viewHolder.tvNewMessages.setVisibility(View.GONE);

        viewHolder.pbImg.setVisibility(View.GONE);
        viewHolder.pbAudio.setVisibility(View.GONE);

        viewHolder.ivStatus.setVisibility(View.GONE);
        viewHolder.tvUserName.setVisibility(View.GONE);

        viewHolder.llDate.setVisibility(View.GONE);
        viewHolder.tvDate.setVisibility(View.GONE);
        viewHolder.tvMsg.setVisibility(View.GONE);
        viewHolder.flImg.setVisibility(View.GONE);
        viewHolder.llFile.setVisibility(View.GONE);

        viewHolder.llContact.setVisibility(View.GONE);
        viewHolder.llLocation.setVisibility(View.GONE);
        viewHolder.llAudioPlayer.setVisibility(View.GONE);

        viewHolder.tvImgUpload.setVisibility(View.GONE);
        viewHolder.tvImgDownload.setVisibility(View.GONE);
        viewHolder.ivVidPlay.setVisibility(View.GONE);
        viewHolder.tvMediaDuration.setVisibility(View.GONE);
        viewHolder.ivImg.setVisibility(View.GONE);
        viewHolder.gifView.setVisibility(View.GONE);

        viewHolder.ivPlayPause.setVisibility(View.GONE);
        viewHolder.ivUpload.setVisibility(View.GONE);
        viewHolder.ivDownload.setVisibility(View.GONE);
        viewHolder.pbAudio.setVisibility(View.GONE);

        viewHolder.pbFile.setVisibility(View.GONE);
        viewHolder.ivFileUpload.setVisibility(View.GONE);
        viewHolder.ivFileDownload.setVisibility(View.GONE);
        viewHolder.ivFileOpen.setVisibility(View.GONE);
        viewHolder.ivFileMissing.setVisibility(View.GONE);

        // The label needs at least 50 rows, this row's id equal to loadMoreFlag, and that id
        // differing from minId. With loadMoreFlag 120, minId 1 and 60 rows, only the row with id
        // 120 shows it; when 120 is also the minimum id, no label appears.
        if (getCount() > 49 && msgID == loadMoreFlag && msgID != minId)
            viewHolder.tvLoadMore.setVisibility(View.VISIBLE);

        // Also decides the date header below; the cursor's position is restored by getItemViewType
        // before the remaining reads.
        int viewType = getItemViewType(cursor.getPosition());

        // Created on the binding (UI) thread so the audio progress ticks scheduled on it update
        // views on that thread.
        final Handler audioHandler = new Handler();

        // One-element arrays let the anonymous listeners below change values that Java requires to
        // be effectively final.
        final int[] audioProgress = {0};
        final int[] duration = {0};

        SpannableString spannableString = null;
        // Highlights the search text in the message. A transparent base span covers the whole
        // text, then a white background span marks each case-insensitive match. Pattern.quote
        // makes characters like "." match literally. Searching "hi" in "Hi there, hi" marks 0-2
        // and 10-12.
        if (textForSearch != null && !textForSearch.isEmpty() && message != null) {

            spannableString = new SpannableString(message);
            Pattern pattern = Pattern.compile(Pattern.quote(textForSearch), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(message);

            spannableString.setSpan(new BackgroundColorSpan(0), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            while (matcher.find())
                spannableString.setSpan(new BackgroundColorSpan(Color.WHITE), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Outgoing rows are right-aligned with the outgoing bubble and a status icon; everything
        // else is treated as incoming.
        if (messageDir.equals("OUT")) {

            viewHolder.llParent.setGravity(Gravity.RIGHT);
            viewHolder.llMain.setBackgroundResource(resBalloonOut);

            viewHolder.llDate.setGravity(Gravity.RIGHT);
            viewHolder.tvDate.setGravity(Gravity.RIGHT);
            viewHolder.tvTime.setGravity(Gravity.RIGHT);

            viewHolder.ivStatus.setVisibility(View.VISIBLE);

            // Maps the delivery state to its icon: UNSENT waiting, SENT on server, DELIVERED
            // received, READ_OUT seen.
            switch (messageStatus) {
                case "UNSENT":
                    viewHolder.ivStatus.setImageDrawable(drawableUnsent);
                    break;
                case "SENT":
                    viewHolder.ivStatus.setImageDrawable(drawableSent);
                    break;
                case "DELIVERED":
                    viewHolder.ivStatus.setImageDrawable(drawableDelivered);
                    break;
                case "READ_OUT":
                    viewHolder.ivStatus.setImageDrawable(drawableRead);
                    break;
            }

        } else {

            // The banner appears only on the first unread row of a run, and only while
            // showNewMessageTag is on.
            if (isNewMessage() && showNewMessageTag) {
                viewHolder.tvNewMessages.setVisibility(View.VISIBLE);
                viewHolder.tvNewMessages.setText(unreadCount + " unread");
                viewHolder.tvNewMessages.setTypeface(tfRobotoLight);
            }

            // Marks the row read once: prevMsgId only grows, so an unread row is updated only when
            // its id exceeds every id handled before. Rows bound in ascending id order each get
            // exactly one update, and the same row bound again is skipped.
            if (messageStatus.equals("UNREAD") && msgID > prevMsgId) {

                System.out.println("unread " + msgID + " " + prevMsgId);

                prevMsgId = msgID;

                ContentValues cv = new ContentValues();
                cv.put("status", "READ_IN");

                // Updates the stored status to READ_IN through the provider, matching the row by
                // chat partner and stanza id.
                context.getContentResolver().update(DBProvider.URI_UPDATE_MESSAGE_STATUS, cv, "chat_with=? AND stanza_id=?", new String[]{messageFrom, packetID});

                // Group chats, whose address contains "@conference", get the local status change
                // but no read receipt.
                if (!messageFrom.contains("@conference")) {
                    try {
                        // mCallback is null until registerServiceCallback runs; the
                        // NullPointerException catch below logs that case instead of failing the
                        // bind.
                        mCallback.sendReadReceiptRequest("READ_OUT", packetID, messageFrom);
                    } catch (RemoteException rEx) {
                        Log.e("AdapterChat", rEx.toString());
                    } catch (NullPointerException npEx) {
                        Log.e("AdapterChat", npEx.toString());
                    }
                }
            }

            viewHolder.llParent.setGravity(Gravity.LEFT);
            viewHolder.llMain.setBackgroundResource(resBalloonIn);

            viewHolder.llDate.setGravity(Gravity.LEFT);
            viewHolder.tvDate.setGravity(Gravity.LEFT);
            viewHolder.tvTime.setGravity(Gravity.LEFT);

        }

        // In incoming group messages the sender's name is the part of the sender address before
        // "@", so "alice@host" shows "alice".
        if (messageDir.equals("IN") && messageFrom.contains("@conference")) {

            viewHolder.tvUserName.setVisibility(View.VISIBLE);

            String senderJID = cursor.getString(indexMessageSender);
            int indexOfAt = senderJID.indexOf("@");
            String senderName = senderJID.substring(0, indexOfAt);

            viewHolder.tvUserName.setText(senderName);
        }

        // Only date rows show the header, formatted with the adapter's shared "MMMM dd, yyyy"
        // formatter.
        if (viewType == VIEW_TYPE_DATE) {
            Date messageDate = new Date(Long.parseLong(messageTimestamp));
            String date = sdfDate.format(messageDate);// message date in format MMMM dd, yyyy
            viewHolder.tvDate.setText(date);
            viewHolder.tvDate.setTypeface(tfRobotoLight);

            viewHolder.llDate.setVisibility(View.VISIBLE);
            viewHolder.tvDate.setVisibility(View.VISIBLE);
        }

        // DateFormat.format accepts a Long and treats it as epoch milliseconds, so no Date object
        // is needed here.
        String time = sdfTime.format(Long.parseLong(messageTimestamp));// message time in format hh:mm a
        viewHolder.tvTime.setText(time);

        // A null or empty text leaves the bubble text hidden, so media rows without a caption show
        // only their media.
        if (message != null && !message.equals("")) {
            viewHolder.tvMsg.setVisibility(View.VISIBLE);
            viewHolder.tvMsg.setText(spannableString != null ? spannableString : message);
        }

        // File rows choose among image, video, audio and generic file layouts by the type that
        // HelperFile reports for the path.
        if (messageType.equals("FILE")) {
            Bitmap bitmapThumb = null;

            String thumb = cursor.getString(indexThumb);
            String durationText = cursor.getString(indexDuration);

            // The thumbnail is stored Base64-encoded in the row; it is used when the full file is
            // not on the device.
            if (thumb != null) {
                byte[] imageAsBytes = Base64.decode(thumb, Base64.DEFAULT);
                bitmapThumb = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            }

            String fileName = null, fileSize = null, fileExtension = null;

            // The name is everything after the last "/" and the extension everything after the
            // last ".": "/sdcard/x/report.pdf" gives "report.pdf" and "pdf", and a name with no
            // dot yields the whole name as its extension.
            if (filePath != null) {
                fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                fileSize = cursor.getString(indexFileSize);
                fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
            }

            String fileType = HelperFile.getFileType(filePath);

            // Images and videos share the size label: an outgoing UNSENT file shows it as an
            // upload prompt, and an incoming file not yet on disk shows it as a download prompt.
            if (fileType.contains("image") || fileType.contains("video")) {
                if (messageDir.equals("OUT")) {
                    if (messageStatus.equals("UNSENT")) {
                        viewHolder.tvImgUpload.setVisibility(View.VISIBLE);
                        viewHolder.tvImgUpload.setText(fileSize);
                    }
                } else {
                    if (!new File(filePath).exists()) {
                        viewHolder.tvImgDownload.setVisibility(View.VISIBLE);
                        viewHolder.tvImgDownload.setText(fileSize);
                    }
                }
            }

            if (fileType.contains("image")) {

                viewHolder.flImg.setVisibility(View.VISIBLE);

                // GIFs go to the GifView: if the file is present it is decoded as a Movie,
                // otherwise the static thumbnail is shown.
                if (fileType.contains("/gif")) {
                    viewHolder.gifView.setVisibility(View.VISIBLE);

                    if (new File(filePath).exists()) {
                        loadBitmap(msgID, filePath, viewHolder.gifView, null);
                    } else {
                        // Clears any Movie left from a previous binding before showing the still
                        // thumbnail.
                        viewHolder.gifView.setDecodedMovie(null, "adapter");
                        viewHolder.gifView.setImageBitmap(bitmapThumb);
                    }

                } else {
                    viewHolder.ivImg.setVisibility(View.VISIBLE);
                    if (new File(filePath).exists()) {
                        // The thumbnail is passed as the placeholder, so it stays visible until
                        // the full image finishes decoding.
                        loadBitmap(msgID, filePath, viewHolder.ivImg, bitmapThumb);
                    } else {
                        viewHolder.ivImg.setImageBitmap(bitmapThumb);
                    }
                }

                // This row's file is the one being transferred, so the upload label gives way to
                // the progress ring.
                if (fileID == rowID) {
                    viewHolder.tvImgUpload.setVisibility(View.GONE);
                    viewHolder.pbImg.setVisibility(View.VISIBLE);

                    showMediaProgress(viewHolder.pbImg);
                }

            } else if (fileType.contains("video")) {

                viewHolder.flImg.setVisibility(View.VISIBLE);
                viewHolder.ivImg.setVisibility(View.VISIBLE);
                viewHolder.ivVidPlay.setVisibility(View.VISIBLE);
                viewHolder.tvMediaDuration.setVisibility(View.VISIBLE);

                // Clears a tint that a previous binding of this recycled view may have set.
                viewHolder.ivImg.clearColorFilter();

                if (bitmapThumb != null)
                    viewHolder.ivImg.setImageBitmap(bitmapThumb);
                else
                    viewHolder.ivImg.setImageDrawable(drawableNoVideo);

                if (messageDir.equals("OUT")) {
                    if (messageStatus.equals("UNSENT")) {
                        viewHolder.tvImgUpload.setVisibility(View.VISIBLE);
                        viewHolder.tvImgUpload.setText(fileSize);

                        viewHolder.ivVidPlay.setVisibility(View.GONE);
                        // An unsent video is darkened and its play icon hidden until the upload
                        // finishes.
                        viewHolder.ivImg.setColorFilter(ContextCompat.getColor(context, R.color.videoBlackTint));
                    }
                } else {
                    if (!new File(filePath).exists()) {
                        viewHolder.tvImgDownload.setVisibility(View.VISIBLE);
                        viewHolder.tvImgDownload.setText(fileSize);

                        viewHolder.ivVidPlay.setVisibility(View.GONE);
                        viewHolder.ivImg.setColorFilter(ContextCompat.getColor(context, R.color.videoBlackTint));
                        // An incoming video not yet downloaded shows its thumbnail blurred with
                        // radius 5 under the dark tint.
                        viewHolder.ivImg.setImageBitmap(new HelperImage().createBlurredBitmap(context, bitmapThumb, 5.0f));
                    }
                }

                viewHolder.tvMediaDuration.setText(durationText);

                if (fileID == rowID) {
                    viewHolder.tvImgUpload.setVisibility(View.GONE);
                    viewHolder.pbImg.setVisibility(View.VISIBLE);

                    showMediaProgress(viewHolder.pbImg);
                }

            } else if (fileType.contains("audio")) {

                // AudioHelper keeps saved playback positions as two parallel lists, row ids as
                // strings and positions, matched by index.
                AudioHelper audioHelper = new AudioHelper();

                viewHolder.llAudioPlayer.setVisibility(View.VISIBLE);

                viewHolder.tvAudioSize.setText(fileSize);
                viewHolder.tvAudioDuration.setText(durationText);

                // Outgoing: UNSENT shows upload; sent with the file present shows play; sent with
                // the file gone shows upload. Incoming: file present shows play, otherwise
                // download.
                if (messageDir.equals("OUT")) {
                    if (messageStatus.equals("UNSENT")) {
                        viewHolder.ivUpload.setVisibility(View.VISIBLE);
                    } else {
                        if (new File(filePath).exists()) {
                            viewHolder.ivPlayPause.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.ivUpload.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (messageDir.equals("IN")) {
                    if (new File(filePath).exists()) {
                        viewHolder.ivPlayPause.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.ivDownload.setVisibility(View.VISIBLE);
                    }
                }

                // A saved position for this row restores the seek bar; otherwise the bar is reset
                // and the play icon shown.
                if (audioHelper.getRowIdArray().contains(String.valueOf(msgID))) {
                    int position = audioHelper.getRowIdArray().indexOf(String.valueOf(msgID));
                    int savedPosition = (Integer) audioHelper.getCurrentPositionArray().get(position);

                    viewHolder.seekBar.setProgress(savedPosition);
                } else {
                    viewHolder.seekBar.setProgress(0);
                    viewHolder.ivPlayPause.setImageDrawable(drawablePlay);
                }

                // During this row's transfer the upload button is replaced by the audio progress
                // ring.
                if (fileID == rowID) {
                    viewHolder.ivUpload.setVisibility(View.GONE);
                    viewHolder.pbAudio.setVisibility(View.VISIBLE);

                    showMediaProgress(viewHolder.pbAudio);
                }

            } else {

                // Any other file type gets the generic card with name, size and upper-cased
                // extension.
                viewHolder.llFile.setVisibility(View.VISIBLE);

                viewHolder.tvFileName.setText(fileName);
                viewHolder.tvFileName.setTypeface(tfRobotoMedium);
                viewHolder.tvFileSize.setText(fileSize);
                viewHolder.tvFileExtension.setText(fileExtension.toUpperCase());

                // An active transfer shows only the ring; otherwise exactly one of upload, open,
                // download or missing is shown from direction, status and file presence.
                if (fileID == rowID) {
                    showMediaProgress(viewHolder.pbFile);
                } else if (messageDir.equals("OUT")) {
                    if (new File(filePath).exists()) {
                        if (messageStatus.equals("UNSENT")) {
                            viewHolder.ivFileUpload.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.ivFileOpen.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.ivFileMissing.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (new File(filePath).exists()) {
                        viewHolder.ivFileOpen.setVisibility(View.VISIBLE);
                    } else {
                        // An incoming path that is still an http URL can be downloaded; any other
                        // absent path is reported missing.
                        if (URLUtil.isHttpUrl(filePath))
                            viewHolder.ivFileDownload.setVisibility(View.VISIBLE);
                        else {
                            viewHolder.ivFileMissing.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        } else if (messageType.equals("CONTACT")) {

            // A contact row shows the name and picture taken from name_bitmap; the other contact
            // columns are read only when its action is tapped.
            viewHolder.llContact.setVisibility(View.VISIBLE);

            String contactBitmap = null;

            if (contactBitmapName != null) {

                // name_bitmap is split as "name~Base64 picture", so it must contain '~' or [1]
                // throws. A picture part of "null" or empty means the default avatar is shown.
                final String[] bitmapNameArray = contactBitmapName.split("~", -1);

                String contactName = bitmapNameArray[0];
                contactBitmap = bitmapNameArray[1];

                viewHolder.tvContactName.setText(contactName);
                viewHolder.tvContactName.setTypeface(tfRobotoMedium);
            }

            if (contactBitmap != null && !contactBitmap.equals("null") && !contactBitmap.isEmpty()) {
                final String finalContactBitmap = contactBitmap;
                // The decode is posted to run after bindView returns, on the same thread. A failed
                // decode yields a null bitmap, whose NullPointerException is caught and leaves the
                // image as it was.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            byte[] imageAsBytes = Base64.decode(finalContactBitmap, Base64.DEFAULT);
                            Bitmap bitmapThumb = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(null, bitmapThumb);
                            roundedBitmapDrawable.setCornerRadius(Math.max(bitmapThumb.getWidth(), bitmapThumb.getHeight()) / 2.0f);

                            viewHolder.ivContact.setImageDrawable(roundedBitmapDrawable);

                        } catch (NullPointerException npEx) {
                        }
                    }
                });
            } else
                viewHolder.ivContact.setImageDrawable(roundedDrawableAvatar);

        } else if (messageType.equals("LOCATION")) {

            // The location preview decodes through the same cache and worker task as images, keyed
            // by message id.
            final String locationBitmapName = cursor.getString(indexLocationBitmap);

            viewHolder.llLocation.setVisibility(View.VISIBLE);

            loadBitmap(msgID, locationBitmapName, viewHolder.ivLocation, null);
        }

        // These handlers are set on every row whatever its type; parts hidden as GONE cannot be
        // tapped.
        final String latitude = cursor.getString(indexLocationLatitude);
        final String longitude = cursor.getString(indexLocationLongitude);
        viewHolder.llLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens a maps query on this row's latitude and longitude at zoom 15 with a blue
                // marker; "%7C" is the encoded "|" separating marker style from position.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + latitude + "," + longitude + "&zoom=15&markers=color:blue%7C" + latitude + "," + longitude));
                AdapterChat.context.startActivity(intent);
            }
        });

        // Download and open share one handler, which downloads when the path is an http URL and
        // opens the local file otherwise.
        viewHolder.ivFileDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadOpenMedia(filePath, fileID);
            }
        });

        viewHolder.ivFileOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadOpenMedia(filePath, fileID);
            }
        });

        // Retrying an upload needs the file on disk and a network; the service is then asked to
        // send the message by its id.
        viewHolder.ivFileUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (new File(filePath).exists()) {
                    if (NetworkHelper.isNetworkOn(context)) {
                        try {
                            mCallback.sendMessageRequest(msgID);
                        } catch (RemoteException rEx) {
                            Log.e("AdapterChat", rEx.toString());
                        } catch (NullPointerException npEx) {
                            Log.e("AdapterChat", npEx.toString());
                        }
                    } else {
                        Toast.makeText(context, "Network unavailable.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "File not available.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        viewHolder.ivFileMissing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "File is missing.", Toast.LENGTH_SHORT).show();
            }
        });

        viewHolder.llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("clicked");
            }
        });

        // Play/pause for the single shared player. Tapping a row other than the active one saves
        // the old row's position, releases the old player and creates one for this file, then
        // marks it paused so the start branch below runs. Tapping the active row toggles between
        // pause and play.
        viewHolder.ivPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.e("Audio", "Clicked " + msgID);

                if (msgID != rowId_media_play)//create new media player
                {
                    Log.e("Audio", "Another player " + msgID);
                    Log.e("Audio", "Another player " + rowId_media_play);

                    AudioHelper audioHelper = new AudioHelper();

                    //update previous audio details
                    if (rowId_media_play != 0) {
                        // Saves where the previous row stopped so returning to it resumes from
                        // that point.
                        audioHelper.setAudioDetails(String.valueOf(rowId_media_play), mediaPlayer.getCurrentPosition());

                        Log.e("Audio", "Paused image setnnnnnnn " + mediaPlayer.getCurrentPosition());
                    }

                    // The new row becomes the active one before the old player is released, so
                    // ticks still queued for the old row stop at their row-id check.
                    prevRowId_media_play = rowId_media_play;
                    isAudioPaused = true;
                    rowId_media_play = msgID;

                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }

                    mediaPlayer = MediaPlayer.create(context, Uri.parse(filePath));
                }

                // Start branch: switch the icon to pause, size the seek bar, resume from a saved
                // position if one exists, start the player and begin the tick loop.
                if (isAudioPaused)//previously paused
                {
                    Log.e("Audio", "previously paused");

                    isAudioPaused = false;
                    AudioHelper audioHelper = new AudioHelper();

                    viewHolder.ivPlayPause.setImageDrawable(drawablePause);

                    Log.e("Audio", "Paused image setxxxxxxxxx " + audioHelper.getRowIdArray().size());

                    if (!(audioHelper.getRowIdArray().size() == 0)) {
                        for (int i = 0; i < audioHelper.getRowIdArray().size(); i++)
                            Log.e("Audio", "Paused image setyyyyyyy " + audioHelper.getRowIdArray().get(i));
                    }

                    // Resuming a row played before seeks the player and the seek bar to its saved
                    // position.
                    if (audioHelper.getRowIdArray().contains(String.valueOf(msgID))) {
                        int position = audioHelper.getRowIdArray().indexOf(String.valueOf(msgID));
                        int savedPosition = (Integer) audioHelper.getCurrentPositionArray().get(position);

                        Log.e("Audio", "Paused image setmmmmmm " + savedPosition);

                        // The seek bar's maximum is the duration in milliseconds, so its progress
                        // values are player positions in milliseconds.
                        duration[0] = mediaPlayer.getDuration();
                        viewHolder.seekBar.setMax(duration[0]);

                        audioProgress[0] = savedPosition;
                        viewHolder.seekBar.setProgress(audioProgress[0]);

                        mediaPlayer.seekTo(savedPosition);
                        mediaPlayer.start();
                        audioHandler.post(UpdateAudioTime);
                    } else {
                        duration[0] = mediaPlayer.getDuration();
                        viewHolder.seekBar.setMax(duration[0]);

                        audioProgress[0] = mediaPlayer.getCurrentPosition();
                        viewHolder.seekBar.setProgress(audioProgress[0]);

                        mediaPlayer.start();
                        audioHandler.post(UpdateAudioTime);
                    }
                } else// previously playing
                {
                    // Pause branch: the player keeps its position, so the next tap on this row
                    // resumes from there.
                    isAudioPaused = true;

                    mediaPlayer.pause();

                    viewHolder.ivPlayPause.setImageDrawable(drawablePlay);
                }

                // When isAppResume is set, the player is released, a fresh one is made for this
                // file and started, and the flag is cleared, so the next tap follows the normal
                // toggle.
                if (isAppResume)//for background on off
                {
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(context, Uri.parse(filePath));

                    isAudioPaused = false;
                    isAppResume = false;

                    viewHolder.ivPlayPause.setImageDrawable(drawablePause);

                    Log.e("Audio", "Paused image set  " + msgID);

                    mediaPlayer.start();

                    duration[0] = mediaPlayer.getDuration();
                    viewHolder.seekBar.setMax(duration[0]);

                    audioProgress[0] = mediaPlayer.getCurrentPosition();
                    viewHolder.seekBar.setProgress(audioProgress[0]);
                    audioHandler.post(UpdateAudioTime);
                }
            }

            // Ticks once a second while the player runs and this row is still the active one. Each
            // tick updates the time label and seek bar and reschedules itself; when playback
            // pauses or another row takes over, it stops rescheduling. Time is shown as
            // minutes:seconds, hours dropped: 75500 ms gives 1 and 15, "1:15".
            public Runnable UpdateAudioTime = new Runnable() {
                @Override
                public void run() {

                    if (mediaPlayer.isPlaying() && msgID == rowId_media_play) {
                        audioProgress[0] = mediaPlayer.getCurrentPosition();
                        long minutes = (audioProgress[0] % (1000 * 60 * 60) / (1000 * 60));
                        long seconds = ((audioProgress[0] % (1000 * 60 * 60)) % (1000 * 60) / 1000);
                        String mns = minutes + ":";
                        String sec = seconds < 10 ? "0" + seconds : "" + seconds;
                        String finalTimerString = mns + sec;

                        viewHolder.tvAudioDuration.setText(finalTimerString);
                        viewHolder.seekBar.setProgress(audioProgress[0]);
                        audioHandler.postDelayed(this, 1000);
                        System.out.println("progress1  " + audioProgress[0]);
                        System.out.println("finalTimerString  " + finalTimerString);
                        System.out.println("duration  " + mediaPlayer.getDuration());

                        // The completion listener is set again on each tick; when playback ends it
                        // resets this row's bar, icon and label to the start.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                viewHolder.seekBar.setProgress(0);
                                viewHolder.ivPlayPause.setImageDrawable(drawablePlay);
                                viewHolder.tvAudioDuration.setText("0:00");
                            }
                        });
                    }
                }
            };
        });

        // Only drags by the user on the row that owns the player seek it; programmatic progress
        // updates and other rows' bars are ignored.
        viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (mediaPlayer != null && fromUser) {
                    if (msgID == rowId_media_play) {
                        System.out.println(msgID + " " + rowId_media_play);
                        mediaPlayer.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Same retry rule as the file upload button: the file must exist and the network be on
        // before the service is asked to send this message.
        viewHolder.ivUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (new File(filePath).exists()) {
                    if (NetworkHelper.isNetworkOn(context)) {
                        try {
                            mCallback.sendMessageRequest(msgID);
                        } catch (RemoteException rEx) {
                            Log.e("AdapterChat", rEx.toString());
                        } catch (NullPointerException npEx) {
                            Log.e("AdapterChat", npEx.toString());
                        }
                    } else
                        Toast.makeText(context, "Network unavailable.", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(context, "File not available.", Toast.LENGTH_SHORT).show();
                }
            }
        });


        viewHolder.ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadOpenMedia(filePath, fileID);
            }
        });

        // Tapping an image or video frame downloads it when the path is still a URL, or opens it
        // when the file is local.
        viewHolder.flImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadOpenMedia(filePath, fileID);
            }
        });

        viewHolder.tvImgUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After the file and network checks, the activity requeries before the send
                // request so the list redraws.
                if (new File(filePath).exists()) {
                    if (NetworkHelper.isNetworkOn(context)) {
                        try {
                            ((ActivityChat) context).refreshCursor();
                            mCallback.sendMessageRequest(msgID);
                        } catch (RemoteException rEx) {
                            Log.e("AdapterChat", rEx.toString());
                        } catch (NullPointerException npEx) {
                            Log.e("AdapterChat", npEx.toString());
                        }
                    } else {
                        Toast.makeText(context, "Network unavailable.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, "File not available.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Builds the list for the contact-detail screen. name_bitmap becomes one
        // "Bitmap~...`~Name~..." entry. Each of phone, email, address, organization, website and
        // event is a ";"-separated list of "value~type" pairs. "555~Mobile;777~Work" becomes
        // "Phone~555~Type~Mobile" and "Phone~777~Type~Work". Empty pieces are skipped. Each
        // non-empty piece must contain "~", and each column must be non-null, or this handler
        // throws.
        viewHolder.llContactAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String[] detailArray;
                String detailList;

                ArrayList<String> contactDetailsList = new ArrayList<>();

                if (contactBitmapName != null) {
                    String[] bitmapNameArray = contactBitmapName.split("~", -1);

                    String contactName = bitmapNameArray[0];
                    detailList = "Bitmap~" + bitmapNameArray[1] + "`~Name~" + contactName;

                    contactDetailsList.add(detailList);
                }

                detailArray = contactPhone.split(";");

                for (String detail : detailArray) {
                    if (!detail.equals("")) {
                        String[] phoneNumberArray = detail.split("~");

                        detailList = "Phone~" + phoneNumberArray[0] + "~Type~" + phoneNumberArray[1];
                        contactDetailsList.add(detailList);
                    }
                }

                detailArray = contactEmail.split(";");

                for (String detail : detailArray) {
                    if (!detail.equals("")) {
                        String[] emailArray = detail.split("~");

                        detailList = "Email~" + emailArray[0] + "~Type~" + emailArray[1];
                        contactDetailsList.add(detailList);
                    }
                }

                detailArray = contactAddress.split(";");

                for (String detail : detailArray) {
                    if (!detail.equals("")) {
                        String[] addressArray = detail.split("~");

                        detailList = "Address~" + addressArray[0] + "~Type~" + addressArray[1];
                        contactDetailsList.add(detailList);
                    }
                }

                detailArray = contactOrganization.split(";");

                for (String detail : detailArray) {
                    if (!detail.equals("")) {
                        String[] organizationArray = detail.split("~");

                        detailList = "Organization~" + organizationArray[0] + "~Type~" + organizationArray[1];
                        contactDetailsList.add(detailList);
                    }
                }

                detailArray = contactWebsite.split(";");

                for (String detail : detailArray) {
                    if (!detail.equals("")) {
                        String[] websiteArray = detail.split("~");

                        detailList = "Website~" + websiteArray[0] + "~Type~" + websiteArray[1];
                        contactDetailsList.add(detailList);
                    }
                }

                detailArray = contactEvent.split(";");

                for (String detail : detailArray) {
                    if (!detail.equals("")) {
                        String[] eventArray = detail.split("~");

                        detailList = "Event~" + eventArray[0] + "~Type~" + eventArray[1];
                        contactDetailsList.add(detailList);
                    }
                }

                // The detail screen receives the list plus this row's direction and status in one
                // bundle under "DetailsBundle".
                final Intent intent = new Intent(AdapterChat.context, ActivityContactDetailsSelection.class);
                final Bundle bundle = new Bundle();
                bundle.putStringArrayList("ContactDetails", contactDetailsList);
                bundle.putString("message_direction", messageDir);
                bundle.putString("message_status", messageStatus);
                intent.putExtra("DetailsBundle", bundle);

                AdapterChat.context.startActivity(intent);
            }
        });

        // Asks the hosting ActivityChat to load older messages; the context must be that activity
        // for the cast to succeed.
        viewHolder.tvLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityChat) context).loadMoreMessages();
            }
        });
    }

    /**
     * First-wins: an existing entry for the path is kept and the new bitmap ignored.
     */
    public void addBitmapToMemoryCache(String imgFilePath, Bitmap bitmap) {
        if (getBitmapFromMemCache(imgFilePath) == null) {
            imgMemoryCache.put(imgFilePath, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String imgFilePath) {
        return imgMemoryCache.get(imgFilePath);
    }

    /**
     * Same first-wins rule for decoded GIF movies, keyed by file path.
     */
    public void addMovieToCache(String imgFilePath, Movie movie) {
        if (getMovieFromCache(imgFilePath) == null) {
            gifMovieCache.put(imgFilePath, movie);
        }
    }

    public Movie getMovieFromCache(String imgFilePath) {
        return gifMovieCache.get(imgFilePath);
    }

    /**
     * Same first-wins rule as the image cache: an existing entry is never replaced. A failed
     * decode (null) is not cached.
     */
    public void addObjectToCache(String key, Object object) {
        if (object != null && getObjectFromCache(key) == null) {
            cache.put(key, object);
        }
    }

    public Object getObjectFromCache(String key) {
        return cache.get(key);
    }


    /**
     * Shows the image for a message id. A cache hit is applied at once, as a Movie for a GifView
     * and as a Bitmap otherwise, so the cached type must match the view. On a miss, unless the
     * same path is already being decoded for this view, a new task is attached through an
     * AsyncDrawable showing bmp as placeholder and started with the path and key.
     */
    public void loadBitmap(long _id, String imgFilePath, ImageView imageView, Bitmap bmp) {

        final String imageKey = String.valueOf(_id);
        final Object cachedObject = getObjectFromCache(imageKey);

        if (cachedObject != null) {
            if (imageView instanceof GifView)
                ((GifView) imageView).setDecodedMovie((Movie) cachedObject, "adapter");
            else
                imageView.setImageBitmap((Bitmap) cachedObject);// Load image from cache.
        } else if (cancelPotentialWork(imgFilePath, imageView)) {
            // Built before the AsyncDrawable so the drawable can point back to it; a GifView's old
            // movie is cleared in the task's constructor.
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(imgFilePath, bmp, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(imgFilePath, imageKey);
        }
    }

    /**
     * Inner class so it can store results through the adapter's addObjectToCache.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Object> {
        private WeakReference<ImageView> imageViewReference = null;
        /**
         * Set only when doInBackground begins, so until the task starts, cancelPotentialWork sees
         * null and cancels it in favour of a new request.
         */
        private String imagePath = null;

        private ImageView imageView = null;

        public BitmapWorkerTask(ImageView imageView) {

            // Dropping the previous Movie keeps the GifView from drawing an old animation while
            // the new one decodes.
            if (imageView instanceof GifView) {
                ((GifView) imageView).setDecodedMovie(null, null);// to release resources of previous gif
            }

            this.imageView = imageView;
        }

        // Decode image in background.
        @Override
        protected Object doInBackground(String... params) {

            imagePath = params[0];
            String imageKey = params[1];

            // A path containing ".gif" anywhere is decoded as an animated Movie; everything else
            // as a Bitmap.
            if (imagePath.contains(".gif")) {
                final Movie movie;
                InputStream inputStream = null;
                try {
                    // Buffered with a 16 KB mark so the decoder can reset to the start of the
                    // stream while reading.
                    inputStream = new BufferedInputStream(new FileInputStream(new File(imagePath)), 16384);
                    inputStream.mark(16384);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                movie = Movie.decodeStream(inputStream);
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Cached under the message id, not the path, so later binds of the same row hit
                // the cache in loadBitmap.
                addObjectToCache(imageKey, movie);
                return movie;
            } else {
                final Bitmap bitmap;
                // An existing file is decoded down-sampled toward 225x225 to limit memory; any
                // other value goes to the Base64 path below.
                if (new File(imagePath).exists())
                    bitmap = HelperImage.decodeSampledBitmapFromResource(imagePath, 225, 225);

                else {
                    // Not a file path: treat the value as Base64-encoded image data
                    byte[] imageAsBytes = Base64.decode(imagePath, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                }

                // addObjectToCache ignores null, so a failed decode is retried on the next bind.
                addObjectToCache(imageKey, bitmap);

                return bitmap;
            }
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Object imgObj) {

            // A cancelled task's result is discarded, so nothing is set on the view.
            if (isCancelled()) {
                imgObj = null;
            }

            imageViewReference = new WeakReference<ImageView>(imageView);

            if (imageViewReference != null) {

                final ImageView imageView = imageViewReference.get();
                // Applies the result only while the view's current drawable still points to this
                // task; a later bind that started another task or set a cached bitmap breaks that
                // link and the result is dropped.
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                // Change bitmap only if this process is still associated with it
                if (this == bitmapWorkerTask && imageView != null) {

                    if (imageView instanceof GifView) {

                        Movie movieImg = (Movie) imgObj;
                        GifView gifView = (GifView) imageView;

                        if (movieImg != null) {
                            gifView.setDecodedMovie(movieImg, "adapter");
                        } else {
                            // A null movie clears the GifView rather than leaving the previous
                            // animation.
                            gifView.setDecodedMovie(null, null);
                        }
                    } else {
                        Bitmap bitmapImg = (Bitmap) imgObj;

                        // A null bitmap leaves the placeholder or thumbnail in place.
                        if (bitmapImg != null) {
                            imageView.setImageBitmap(bitmapImg);
                        }
                    }
                }
            }
        }
    }

    /**
     * An http URL is handed to the service to download when the network is on. A local file opens
     * images in the full-screen viewer and any other type through a view intent carrying the file
     * URI and its MIME type. An absent file or unknown type shows a toast.
     */
    private void downloadOpenMedia(final String filePath, final long fileID) {

        if (URLUtil.isHttpUrl(filePath)) {
            try {
                if (NetworkHelper.isNetworkOn(context)) {
                    mCallback.downloadMedia(filePath, fileID);
                } else {
                    Toast.makeText(context, "Network unavailable !!!", Toast.LENGTH_SHORT).show();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException npEx) {
                Log.e("AdapterChat", npEx.toString());
            }

        } else {
            String fileType = HelperFile.getFileType(filePath);

            if (fileType != null && new File(filePath).exists()) {
                if (fileType.contains("image")) {
                    final Intent intent = new Intent(context, ActivityImageViewFullScreen.class);
                    intent.putExtra("image_path", filePath);
                    context.startActivity(intent);
                } else {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(filePath));
                        intent.setDataAndType(Uri.parse("file:///" + filePath), fileType);
                        // NO_HISTORY keeps the viewer out of the back stack once the user leaves
                        // it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(context, "No application found to open this file !!!", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(context, "Couldn't found file !!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called by the service side with a file id and percent; the values are stored and the
     * activity requeries, so the row whose fileID equals rowID redraws its ring through
     * showMediaProgress. The context must be an ActivityChat for the cast.
     */
    @Override
    public void showProgressBarAdapter(final long fileID, int progress) {

        this.rowID = fileID;
        this.progress = progress;

        ((ActivityChat) context).refreshCursor();
    }

    /**
     * Below 100 the ring is shown and animated from the last value to the new one over 100 ms:
     * updates 30 then 55 animate 30 to 55 and store 55. At 100 or more the ring is hidden and
     * progress, prevProgress and rowID are reset to 0, so other rows stop matching; a value of
     * exactly 102 first shows the error toast.
     */
    private void showMediaProgress(RingProgressBar progressBar) {

        if (progressBar != null) {

            if (progress >= 100) {
                if (progress == 102) {

                    Toast.makeText(context, "Error in operation !!!", Toast.LENGTH_SHORT).show();

                    rowID = 0;
                }

                progressBar.setVisibility(View.GONE);

                progress = 0;
                prevProgress = 0;

                rowID = 0;

            } else {
                progressBar.setVisibility(View.VISIBLE);

                ObjectAnimator anim = ObjectAnimator.ofInt(progressBar, "progress", prevProgress, progress);
                anim.setDuration(100);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.start();

                prevProgress = progress;
            }
        }
    }

    /**
     * Filtering does not narrow the list; it only stores the search text that bindView highlights.
     */
    private class SearchTextFilter extends Filter {

        /**
         * Runs on the filter's worker thread and passes the text through unchanged; count is its
         * length.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            filterResults.values = constraint;
            filterResults.count = constraint.length();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if (results.values != null) {
                textForSearch = results.values.toString();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Created lazily, then reused, so all filtering goes through one filter.
     */
    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new SearchTextFilter();

        return filter;
    }

    /**
     * Until this runs, every service call in the handlers meets a null callback and logs it.
     */
    @Override
    public void registerServiceCallback(MessagingServiceAPI callback) {
        mCallback = callback;
    }

    /**
     * Flips the selection of one list position and redraws.
     */
    public void toggleSelection(int position) {

        selectView(position, !selectedIDs.get(position));
    }

    /**
     * Deselecting deletes the key instead of storing false, so the array holds only selected
     * positions.
     */
    private void selectView(int position, boolean value) {

        if (value)
            selectedIDs.put(position, value);
        else
            selectedIDs.delete(position);

        notifyDataSetChanged();
    }

    /**
     * Replaces the array without notifying the list, so rows redraw only on the next data change.
     */
    public void removeSelection() {

        selectedIDs = new SparseBooleanArray();
    }

    /**
     * Returns the live array, which toggleSelection keeps changing until removeSelection replaces
     * it.
     */
    public SparseBooleanArray getSelectedIDs() {

        return selectedIDs;
    }

    public void setLoadMoreFlag(int loadMoreFlag) {
        this.loadMoreFlag = loadMoreFlag;
    }

    public void setShowNewMessageTag(boolean showNewMessageTag) {
        this.showNewMessageTag = showNewMessageTag;
    }

    public void setMinId(int minId) {
        this.minId = minId;
    }

    /**
     * Stops the shared player without releasing it or clearing rowId_media_play.
     */
    public void stopMediaPlayer() {
        if (mediaPlayer != null)
            mediaPlayer.stop();
    }

    public static void mediaPlayerResume() {
    }
}
