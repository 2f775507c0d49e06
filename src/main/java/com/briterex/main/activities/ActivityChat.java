/*
 * Runs one conversation screen. It shows the stored messages for the peer in chatWith through two
 * cursor loaders and lets the user type text with emoji image spans. It sends text, voice clips,
 * files, photos, contacts and locations by inserting a row with MessageInsert and then passing
 * that row id to the bound messaging service. The service is bound in onCreate, and
 * takeServiceReference stores its API and registers a callback stub. Through that stub the notify
 * methods arrive, and they restart the message loader, change the status line or forward upload
 * progress to the adapter. Attachment actions wait in permissionGranted until their permission
 * codes are granted, start a picker, and get their results in onActivityResult.
 */
package com.briterex.main.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.adapters.AdapterChat;
import com.briterex.main.adapters.EmoticonsGridAdapter;
import com.briterex.main.adapters.EmoticonsPagerAdapter;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageInsert;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.helpers.EmoticonHelper;
import com.briterex.main.helpers.HelperFile;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.helpers.PermissionsCheck;
import com.briterex.main.helpers.QiveConfig;
import com.briterex.main.interfaces.EditTextBackInterface;
import com.briterex.main.interfaces.InterfaceAdapterUIUpdate;
import com.briterex.main.interfaces.PermissionCallback;
import com.briterex.main.interfaces.ServiceConnectable;
import com.briterex.main.interfaces.UIUpdatable;
import com.briterex.main.services.ActivityServiceConnection;
import com.briterex.main.services.ActivityStub;
import com.briterex.main.services.MessagingService;
import com.briterex.main.views.CeneteredImageSpan;
import com.briterex.main.views.EditTextCustom;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * One object is the target for clicks, long clicks, touches, scrolls, popup-menu items, emoji
 * keys, loaders, permissions and service callbacks. onClick, onTouch and onScroll therefore switch
 * on the view id to tell their sources apart, and a view id with no case there is simply ignored.
 */
public class ActivityChat extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, AbsListView.OnScrollListener, EditTextBackInterface, EmoticonsGridAdapter.KeyClickListener, LoaderManager.LoaderCallbacks<Cursor>, ActivityCompat.OnRequestPermissionsResultCallback, PermissionCallback, UIUpdatable, ServiceConnectable {

    /**
     * Request codes for startActivityForResult, which onActivityResult switches on.
     * RESULT_CONTACT_CHOOSEN is the second step, started after a contact has been picked under
     * RESULT_CHOOSE_CONTACT.
     */
    private static final int TAKE_PICTURE = 1;
    private static final int RESULT_FILE_CHOOSE = 3;
    private static final int RESULT_CHOOSE_CONTACT = 4;
    private static final int RESULT_CONTACT_CHOOSEN = 5;
    public static String chatWith;
    /**
     * The chat adapter seen through its update interface. takeServiceReference gives it the
     * service API, and notifyFileProgress forwards upload progress through it.
     */
    InterfaceAdapterUIUpdate uiUpdateListenerAdapter;
    private Typeface tfRobotoLight = null;
    private int lastVisibleItem = 0;
    /**
     * Height in pixels for the emoji panel, read from the saved keyboard height for the current
     * orientation.
     */
    private int emoLayoutSize = 0;
    /**
     * Written by onScroll through this.firstVisibleItem. Because it is static, every instance of
     * the screen shares it.
     */
    private static int firstVisibleItem;
    private static int currentLastVisibleItem, firstLastVisibleItem = -2, lastPos;
    /**
     * Number of messages the message loader (id 2) asks for. It starts at 50, or at the unread
     * count when that is larger. loadMoreMessages raises it by 50, and onCreateLoader raises it by
     * one for each message that arrives while the user reads older rows.
     */
    private int cursorLimit = 50;

    /**
     * The intent that started the screen, read again in onStart. onBackPressed checks it for
     * "intent_started_from".
     */
    private Intent startIntent = null;
    private Intent serviceIntent = null;
    /**
     * Row count of the last message cursor, stored at the end of each message load.
     */
    private int prevCursorCount = 0;
    private MessagingServiceAPI apiMessagingService = null;
    private ImageView ivUserPhotoChat = null;
    private TextView tvUserNameChat = null, tvUserStatus = null, tvAddToContacts = null;
    private EditTextCustom etMessage = null;
    public ListView listview = null;
    public AdapterChat adapter = null;
    /**
     * messageReceived is set by notifyMessageReceived and cleared after each message load, so
     * onCreateLoader and onLoadFinished can tell whether an incoming message caused the reload.
     * lastMessageUnread comes from the start intent and is used up by the first load, which then
     * scrolls to the first unread row.
     */
    private boolean messageReceived = false, lastMessageUnread = false;
    /**
     * Scroll state of the list, saved in onCreateLoader when a message arrives while the user
     * reads older rows. It is restored after the reload so the view does not jump.
     */
    private Parcelable listViewState = null;
    /**
     * Set by every upload progress notice. The next message load sees it, leaves the scroll
     * position alone and clears it.
     */
    private boolean fileUploadInProgress = false;

    private ContentResolver contentResolver = null;
    /**
     * Loader manager of this activity, used to restart the message loader with id 2 after each
     * send, delete or notice.
     */
    private LoaderManager loaderManager = null;

    private String imagePathCaptured = null;
    private File photo = null;
    private ArrayList<Integer> arrListCursorPositions = new ArrayList<Integer>();
    private String strToFind = null;

    private ActionBar actionBar = null;
    private View viewSearchET = null, viewMsgSendET = null;

    private PopupWindow popupWindowAttachment = null;
    /**
     * Toggle for the attach menu item. True means the next tap opens the attachment window; false
     * means it closes it.
     */
    private boolean showPopupWindowAttachment = true;

    private PopupWindow popupWindowEmo = null;
    private FrameLayout emoticonsCover = null;
    private View emoticonPopUpView = null;
    private EmoticonsPagerAdapter emoticonsPagerAdapter = null;

    /**
     * Selection start captured in beforeTextChanged, so onTextChanged can find the range the user
     * has just inserted.
     */
    private int prevCursorPos = 0;
    private ImageButton emoBtn = null;

    /**
     * Jump-to-top and jump-to-bottom buttons. onScroll shows them only when the user is away from
     * the newest rows.
     */
    private ImageView ivScrollTop = null, ivScrollBottom = null;

    /**
     * The running location task and its progress dialog. The task, LocationTaskCanceler and the
     * connection-failure listener all dismiss the dialog, so it is kept in a field.
     */
    private LocationSender locationSendTask = null;
    private ProgressDialog pdLocation = null;

    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * isPause records that onPause paused the adapter's shared player, so onResume starts it
     * again. position holds the playback position at the moment of the pause.
     */
    private Boolean isPause = false;
    private int position = 0;

    /**
     * requestingIntent names the attachment action that is waiting for permissions.
     * listPermissionsGrantedCodes collects granted codes until the set that action needs is
     * complete, and is then cleared.
     */
    private String requestingIntent = null;
    private List<Integer> listPermissionsGrantedCodes = new ArrayList<Integer>();

    /**
     * Played on the name in the toolbar when the peer goes online or offline.
     */
    private Animation animSlideUp = null;
    private Animation animSlideDown = null;

    /**
     * True until the first ordinary message load, which always scrolls to the newest row.
     */
    private boolean activityJustOpened = true;
    /**
     * handlerTyping is used by notifyUserTyping to reset the status line. prevTypingTime limits
     * how often textWatcher sends typing notices.
     */
    private Handler handlerTyping = new Handler();
    private long prevTypingTime = 0;

    /**
     * Connection object passed to bindService in onCreate and to unbindService in onDestroy.
     */
    private ActivityServiceConnection serviceConnection = null;

    /**
     * Watches the message field for two reasons: to turn typed emoji characters into image spans,
     * and to send typing notices. applyEmoticon removes this watcher and adds it back around its
     * own edit.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            prevCursorPos = etMessage.getSelectionStart();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only a grown selection means text was inserted; deletions and edits that leave the
            // cursor in place fall through. Example: with the cursor at 3, typing a two-character
            // emoji moves msel to 5, so the characters at 3 and 4 are examined.
            int msel = etMessage.getSelectionEnd();
            if (msel > prevCursorPos) {
                char charBefore = 0, charAfter = 0;
                if (msel > 0) {
                    charBefore = s.charAt(prevCursorPos);
                    charAfter = s.charAt(msel - 1);
                    // Typed text looks like an emoji: replace it with its image span
                    if ((charBefore > 8250 && charBefore < 56251) || charBefore == 0x00a9 || charBefore == 0x00ae || charAfter == 0x20e3 || charAfter == 0xfe0f) {
                        applyEmoticon(prevCursorPos, msel);
                    }
                }


                // Sends at most one typing notice per second. With keys at 0, 400 and 1100 ms,
                // notices go out at 0 and at 1100 only. A RemoteException is logged and typing
                // continues.
                if (System.currentTimeMillis() - prevTypingTime > 1000) {
                    prevTypingTime = System.currentTimeMillis();

                    try {
                        apiMessagingService.sendTyping(chatWith);
                    } catch (RemoteException e) {
                        Log.e("ActivityChat", e.toString());
                    } catch (NullPointerException e) {
                        // Not bound yet: no notice goes out.
                        Log.e("ActivityChat", e.toString());
                    }

                }

            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Called through the service callback stub, so the loader restart is moved to the UI thread.
     * The flag is set first so that onCreateLoader and onLoadFinished treat the reload as an
     * incoming message.
     */
    @Override
    public void notifyMessageReceived(String jid) {
        messageReceived = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loaderManager.restartLoader(2, null, ActivityChat.this);
            }
        });
    }

    @Override
    public void notifyUserTyping(String jid) {
        // Shows "typing..." at once and posts a runnable that sets the status back to "Online" one
        // second later.
        final Runnable typingRunnable = new Runnable() {
            @Override
            public void run() {
                tvUserStatus.setText("Online");
            }
        };

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handlerTyping.removeCallbacks(typingRunnable);
                tvUserStatus.setText("typing...");
                handlerTyping.postDelayed(typingRunnable, 1000);
            }
        });

    }

    @Override
    public void notifyMessageStatus(String jid) {
        messageReceived = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loaderManager.restartLoader(2, null, ActivityChat.this);
            }
        });
    }

    @Override
    public void notifyUserOnline(String jid) {
        // Reacts only to the open peer. The online list is fetched from the service on the UI
        // thread. If the peer is listed, the name slides up and the status shows "Online";
        // otherwise the name slides down and the status is cleared.
        if (jid.equals(chatWith)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<String> users = null;

                    try {
                        users = apiMessagingService.getOnlineUsers();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    if (users.contains(chatWith)) {
                        System.out.println("Slide up animation");
                        tvUserNameChat.startAnimation(animSlideUp);
                        tvUserStatus.setText("Online");
                    } else {
                        System.out.println("Slide down animation");
                        tvUserNameChat.startAnimation(animSlideDown);
                        tvUserStatus.setText("");
                    }
                }
            });

        }
    }

    /**
     * The flag makes the next message load keep the current scroll position. The progress value
     * goes to the adapter for the row with this id.
     */
    @Override
    public void notifyFileProgress(long row_id, int progress) {
        fileUploadInProgress = true;
        uiUpdateListenerAdapter.showProgressBarAdapter(row_id, progress);
    }

    @Override
    public void notifyProfilePicChanged(String jid) {

    }

    /**
     * Used by the file branch of onActivityResult to map a document URI to a media table it can
     * query.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Used by the same branch to map a document URI to the public downloads URI.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }


    /**
     * Order matters here. The views and emoLayoutSize must be set before enableEmoticonPopup,
     * which builds the popup at that height and an input connection on etMessage. The adapter must
     * exist before the loaders start, because onLoadFinished swaps cursors into it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setContentInsetStartWithNavigation(0);

        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.default_wallpaper));

        LinearLayout llToolbarBack = (LinearLayout) findViewById(R.id.llToolbarBack);

        // May be null when the extra is missing; onStart then falls back to the id saved in
        // onStop.
        chatWith = getIntent().getStringExtra("userJid");

        System.out.println("Chat with : " + chatWith);

        tfRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        ivUserPhotoChat = (ImageView) findViewById(R.id.ivUserPhotoChat);
        tvUserNameChat = (TextView) findViewById(R.id.tvUserNameChat);
        tvUserStatus = (TextView) findViewById(R.id.tvUserStatus);
        tvAddToContacts = (TextView) findViewById(R.id.tvAddToContacts);
        listview = (ListView) findViewById(R.id.listMessages);

        emoBtn = (ImageButton) findViewById(R.id.emoBtn);
        etMessage = (EditTextCustom) findViewById(R.id.chatET);
        ImageButton sendBtn = (ImageButton) findViewById(R.id.sendBtn);
        emoticonsCover = (FrameLayout) findViewById(R.id.footer_for_emoticons);
        // The emoji panel view is inflated once here and reused by the popup window that
        // enableEmoticonPopup builds.
        emoticonPopUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);

        ivScrollTop = (ImageView) findViewById(R.id.ivScrollTop);
        ivScrollBottom = (ImageView) findViewById(R.id.ivScrollBottom);

        animSlideUp = AnimationUtils.loadAnimation(this, R.anim.textview_slide_up);
        animSlideDown = AnimationUtils.loadAnimation(this, R.anim.textview_slide_down);

        etMessage.setTypeface(tfRobotoLight);

        // The keyboard height saved for each orientation under "soft_keyboard_height" becomes the
        // emoji panel height. With no saved value it is 0, and the panel opens with no height.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            emoLayoutSize = getSharedPreferences("soft_keyboard_height", MODE_PRIVATE).getInt("height_horizontal", 0);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            emoLayoutSize = getSharedPreferences("soft_keyboard_height", MODE_PRIVATE).getInt("height", 0);

        }

        enableEmoticonPopup();

        // Pressing Done hides the keyboard and always closes the emoji popup with its height set
        // to 0. emoBtn sets the height back from emoLayoutSize when it opens the popup again.
        etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                    if (popupWindowEmo.isShowing()) {
                        System.out.println("popup Window Showing");
                        popupWindowEmo.dismiss();
                        popupWindowEmo.setHeight(0);
                        System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz");
                    } else {
                        System.out.println("popup Window is not Showing");
                        popupWindowEmo.dismiss();
                        popupWindowEmo.setHeight(0);
                        System.out.println("ppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppppp");

                    }
                    return true;
                }

                return false;
            }
        });

        // Restores the draft that onDestroy saved for this peer and puts the cursor at its end. An
        // empty saved draft is skipped.
        String savedMsg = getSharedPreferences("unsent_message", Context.MODE_PRIVATE).getString(chatWith, null);
        if (savedMsg != null && !savedMsg.isEmpty()) {

            etMessage.setText(savedMsg);
            etMessage.setSelection(savedMsg.length());
        }


        listview.setTextFilterEnabled(true);

        startIntent = getIntent();
        lastMessageUnread = startIntent.getBooleanExtra("lastMessageUnread", false);

        // Makes sure every unread message is loaded. With 80 unread the limit rises from 50 to 80;
        // with 20 unread it stays at 50.
        int unreadCount = startIntent.getIntExtra("unreadCount", 0);
        if (unreadCount > cursorLimit) {
            cursorLimit = unreadCount;
        }

        // The adapter starts without a cursor; the message loader supplies one in onLoadFinished.
        adapter = new AdapterChat(this, null, 1, lastMessageUnread, unreadCount);
        uiUpdateListenerAdapter =   adapter;
        listview.setAdapter(adapter);

        listview.setSelection(adapter.getCount() - 1);
        contentResolver = getContentResolver();
        loaderManager = getSupportLoaderManager();
        // Loader 3 fetches the smallest stored message id for the peer, and loader 2 fetches up to
        // cursorLimit messages. onLoadFinished passes that minimum, and the _id of the first
        // loaded row, to the adapter.
        loaderManager.initLoader(3, null, ActivityChat.this);
        loaderManager.initLoader(2, null, ActivityChat.this);



        // A long press on a row starts the multi-select action mode handled by the listener set
        // below.
        listview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Binding creates the service if it is not running. Until takeServiceReference stores the
        // API, apiMessagingService is null and calls on it fail.
        serviceIntent = new Intent(this, MessagingService.class);

        serviceConnection = new ActivityServiceConnection(this);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        // All these views go to onClick, which tells them apart by id.
        toolbar.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        emoBtn.setOnClickListener(this);
        etMessage.setOnClickListener(this);
        ivScrollTop.setOnClickListener(this);
        ivScrollBottom.setOnClickListener(this);

        // The custom field reports the back key to onImeBack. The watcher handles emoji spans and
        // typing notices.
        etMessage.setEditTextBackInterface(this);
        etMessage.addTextChangedListener(textWatcher);
        sendBtn.setOnLongClickListener(this);
        listview.setOnScrollListener(this);
        listview.setOnTouchListener(this);
        // The listener keeps its own selection state for one action mode. mapMessage maps a list
        // position (as a string) to the row text for copying. listSelectedMsgIds holds message ids
        // for forwarding. nFile counts selected FILE rows so that copy can be hidden.
        listview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            HashMap<String, String> mapMessage = new HashMap<>();
            int nFile = 0;
            List<String> listSelectedMsgIds = new ArrayList<>();

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.chat_row_select, menu);
                listSelectedMsgIds.clear();
                mapMessage.clear();
                nFile = 0;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(ActivityChat.this, R.color.colorPrimaryDark));
                }

                return true;
            }


            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // Copy is offered only while no FILE row is selected. The title item shows how
                // many messages are selected.
                if (nFile != 0) {

                    menu.findItem(R.id.copyChatMessage).setVisible(false);
                } else {
                    menu.findItem(R.id.copyChatMessage).setVisible(true);
                }
                menu.findItem(R.id.selectionCount).setTitle(String.valueOf(listSelectedMsgIds.size()));
                return true;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Joins the selected texts with newlines in list order and puts them on the
                    // clipboard as plain text. The mode then ends, and onDestroyActionMode clears
                    // the adapter selection.
                    case R.id.copyChatMessage:
                        String msgToCopy = null;
                        // Keys are list positions stored as strings, ordered by their number:
                        // positions 9 and 10 are copied as "9" then "10".
                        TreeSet<String> sortedMapKeys = new TreeSet<>(new Comparator<String>() {
                            @Override
                            public int compare(String a, String b) {
                                return Integer.parseInt(a) - Integer.parseInt(b);
                            }
                        });
                        sortedMapKeys.addAll(mapMessage.keySet());

                        for (String key : sortedMapKeys) {

                            if (msgToCopy == null) {
                                msgToCopy = mapMessage.get(key);
                            } else {
                                msgToCopy = msgToCopy + "\n" + mapMessage.get(key);
                            }
                        }

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Message", msgToCopy);
                        clipboard.setPrimaryClip(clip);
                        mode.finish();
                        Toast.makeText(ActivityChat.this, "Message copied...", Toast.LENGTH_SHORT).show();
                        return true;

                    case R.id.deleteChatRow:
                        // After confirmation, walks the adapter's selected positions from the
                        // highest key down, reads each row's _id from the current cursor and
                        // deletes that row. The messages are reloaded only after the loop, so
                        // every position is still resolved against the same cursor.
                        new AlertDialog.Builder(ActivityChat.this).setMessage("Delete selected messages ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SparseBooleanArray sbArray = adapter.getSelectedIDs();
                                Cursor cursor = null;
                                String selMsgId;
                                int position;
                                for (int i = (sbArray.size() - 1); i >= 0; i--) {

                                    if (sbArray.valueAt(i)) {
                                        position = sbArray.keyAt(i);
                                        cursor = (Cursor) adapter.getItem(position);

                                        selMsgId = cursor.getString(cursor.getColumnIndex("_id"));

                                        contentResolver.delete(DBProvider.URI_DELETE_MESSAGE, "_id=?", new String[]{selMsgId});
                                    }
                                }
                                loaderManager.restartLoader(2, null, ActivityChat.this);

                                mode.finish();
                            }
                        }).show();

                        return true;
                    // Hands the selected message ids and the peer to the forward screen. The
                    // action mode stays open.
                    case R.id.forwardMessage:
                        Intent intent = new Intent(ActivityChat.this, ActivityForwardMessage.class);
                        intent.putStringArrayListExtra("msg_ids", (ArrayList<String>) listSelectedMsgIds);
                        intent.putExtra("user_id", chatWith);
                        startActivity(intent);
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Remove selection
                adapter.removeSelection();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                Cursor cursor = (Cursor) adapter.getItem(position);

                final String selMsgId = cursor.getString(cursor.getColumnIndex("_id"));
                final String selMsgType = cursor.getString(cursor.getColumnIndex("type"));
                final String selMsg = cursor.getString(cursor.getColumnIndex("text"));

                // Only FILE rows change the counter, so nFile is the number of selected file
                // messages.
                if (selMsgType.equals("FILE")) {
                    if (checked) {
                        nFile++;
                    } else {
                        nFile--;
                    }
                }

                if (checked) {
                    mapMessage.put(String.valueOf(position), selMsg);
                    listSelectedMsgIds.add(selMsgId);
                } else {
                    mapMessage.remove(String.valueOf(position));
                    listSelectedMsgIds.remove(selMsgId);
                }

                mode.invalidate();
                adapter.toggleSelection(position);
            }


        });

    }

    /**
     * On a configuration change, closes the emoji popup and the keyboard and collapses the bottom
     * cover to 0. It then reads the keyboard height for the new orientation into emoLayoutSize,
     * which is used the next time the popup opens.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        popupWindowEmo.dismiss();
        hideSoftKeyboard();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        emoticonsCover.setLayoutParams(rlp);
        emoBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cs_emoji));

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            emoLayoutSize = getSharedPreferences("soft_keyboard_height", MODE_PRIVATE).getInt("height_horizontal", 0);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            emoLayoutSize = getSharedPreferences("soft_keyboard_height", MODE_PRIVATE).getInt("height", 0);
        }

    }

    /**
     * Loads older history: the limit grows by 50, for example from 50 to 100, and the message
     * loader restarts with the new limit.
     */
    public void loadMoreMessages() {
        cursorLimit = cursorLimit + 50;
        loaderManager.restartLoader(2, null, ActivityChat.this);

    }

    /**
     * Runs each time the screen becomes visible. It restores chatWith if onDestroy cleared it,
     * then fills the toolbar with the peer's stored photo and name.
     */
    @Override
    public void onStart() {
        super.onStart();
        startIntent = getIntent();
        if (chatWith == null) {
            chatWith = getSharedPreferences("ChatWith", MODE_PRIVATE).getString("chatWith", null);
        }

        MessageLocalStoreDB  db = new MessageLocalStoreDB(this);
        db.openDB();
        RoundedBitmapDrawable drawable;
        try {
            Bitmap bitmap = db.getUserPhoto(chatWith);

           // A corner radius of half the larger side makes a square photo round; a 120 by 80
           // bitmap gets radius 60. A missing photo ends in the catch, which uses the default
           // avatar.
           drawable =  RoundedBitmapDrawableFactory.create(null,bitmap);
            drawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);

        } catch (NullPointerException | IllegalArgumentException e) {
            Resources res = getResources();
            Bitmap src = BitmapFactory.decodeResource(res, R.drawable.ic_rs_cont_avatar);
             drawable = RoundedBitmapDrawableFactory.create(res, src);
            drawable.setCornerRadius(Math.max(src.getWidth(), src.getHeight()) / 2.0f);

        }

        String name = db.getUserName(chatWith);
        db.closeDB();

        // A null name means the peer is not a stored contact. The default avatar is shown, the
        // title is the id from index 2 up to "@" (for "ab12345@host" that is "12345"), and the
        // add-to-contacts link is shown and wired to onClick.
        if (name != null) {

            ivUserPhotoChat.setImageDrawable(drawable);
            tvUserNameChat.setText(name);
            tvAddToContacts.setVisibility(View.GONE);
        } else {
            Resources res = getResources();
            Bitmap src = BitmapFactory.decodeResource(res, R.drawable.ic_rs_cont_avatar);
            drawable = RoundedBitmapDrawableFactory.create(res, src);
            drawable.setCornerRadius(Math.max(src.getWidth(), src.getHeight()) / 2.0f);
            ivUserPhotoChat.setImageDrawable(drawable);
            tvUserNameChat.setText(chatWith.substring(2, chatWith.indexOf("@")));
            tvAddToContacts.setVisibility(View.VISIBLE);
            tvAddToContacts.setOnClickListener(ActivityChat.this);
        }

    }

    /**
     * Stops any voice playback in the adapter. chatWith is saved with commit, so the write is
     * finished before the method returns and onStart can read it back.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.stopMediaPlayer();
        }
        getSharedPreferences("ChatWith", MODE_PRIVATE).edit().putString("chatWith", chatWith).commit();
        System.out.println("onStopCalled");
    }

    /**
     * Tells the service the chat is closed and unbinds. The typed text is stored as this peer's
     * draft, or an empty string so that onCreate restores nothing. chatWith is cleared last
     * because the draft key needs it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            apiMessagingService.chatOffWith();
        } catch (RemoteException e) {
            Log.e("ActivityChat", e.toString());
        } catch (NullPointerException e) {
            Log.e("ActivityChat", e.toString());
        }


        unbindService(serviceConnection);
        String currentChatMsg = etMessage.getText().toString();
        if (currentChatMsg != null && !currentChatMsg.isEmpty()) {

            getSharedPreferences("unsent_message", Context.MODE_PRIVATE).edit()
                    .putString(chatWith, currentChatMsg).apply();
        } else {
            getSharedPreferences("unsent_message", Context.MODE_PRIVATE).edit()
                    .putString(chatWith, "").apply();
        }

        chatWith = null;

    }

    /**
     * Pauses the adapter's shared player if it is playing and marks it for onResume, which
     * restarts it from the beginning. The saved position is only logged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (AdapterChat.mediaPlayer != null) {
            if (AdapterChat.mediaPlayer.isPlaying()) {
                AdapterChat.mediaPlayer.pause();
                isPause = true;
                position = AdapterChat.mediaPlayer.getCurrentPosition();
                System.out.println("Media Player is not null3 at position " + position);
            } else {
                System.out.println("Media Player is not playing");
            }
        } else
            System.out.println("Media Player is null3");
    }

    /**
     * Back was pressed while the keyboard was up. Collapses the emoji cover and resets the button
     * icon; returning false lets the back event continue.
     */
    @Override
    public boolean onImeBack() {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        emoticonsCover.setLayoutParams(rlp);
        emoBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cs_emoji));
        return false;
    }

    /**
     * Needs a focused view, because the window token comes from getCurrentFocus().
     */
    private void hideSoftKeyboard() {
        ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void showSoftKeyboard() {
        ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(getCurrentFocus(), 0);
    }

    /**
     * Builds the emoji pager. Names are a set prefix plus a number: pp1 to pp210, na1 to na136,
     * ob1 to ob298, pl1 to pl366 and sy1 to sy223, leaving out the numbers listed in
     * EmoticonHelper's skip sets. The list goes to EmoticonsPagerAdapter, which reports key
     * presses back through keyClickedIndex.
     */
    private void enableEmoticonPopup() {

        final ViewPager viewPager = (ViewPager) emoticonPopUpView.findViewById(R.id.emoticons_pager);
        // Keeps two pages on each side of the current one, so switching between nearby tabs does
        // not rebuild their grids.
        viewPager.setOffscreenPageLimit(2);

        List<String> emoticonsIndexList = new ArrayList<String>();

        int i, emoId;

        emoId = 1;
        for (i = 0; i <= 209; i++) {
            if (!EmoticonHelper.emoSetppSkip.contains(emoId)) {
                emoticonsIndexList.add("pp" + emoId);
            }
            emoId++;
        }

        for (int j = 1; j <= 136; j++) {
            emoticonsIndexList.add("na" + j);
        }
        emoId = 1;

        for (i = 0; i <= 297; i++) {
            if (!EmoticonHelper.emoSetobSkip.contains(emoId)) {
                emoticonsIndexList.add("ob" + emoId);
            }
            emoId++;
        }

        emoId = 1;

        for (i = 0; i <= 365; i++) {
            if (!EmoticonHelper.emoSetplSkip.contains(emoId)) {
                emoticonsIndexList.add("pl" + emoId);
            }
            emoId++;
        }

        emoId = 1;

        for (i = 0; i <= 222; i++) {
            if (!EmoticonHelper.emoSetsySkip.contains(emoId)) {
                emoticonsIndexList.add("sy" + emoId);
            }
            emoId++;
        }



        final EmoticonsPagerAdapter adapterEmoticons =
                new EmoticonsPagerAdapter(ActivityChat.this, emoticonsIndexList, ActivityChat.this);

        emoticonsPagerAdapter = adapterEmoticons;

        viewPager.setAdapter(adapterEmoticons);


        final TabLayout tabs = (TabLayout) emoticonPopUpView.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // Sets one icon on each of six tabs, so the pager adapter must report at least six pages
        // or getTabAt returns null.
        tabs.getTabAt(0).setIcon(ContextCompat.getDrawable(this, R.drawable.tab_recent));
        tabs.getTabAt(1).setIcon(ContextCompat.getDrawable(this, R.drawable.tab_smiley));
        tabs.getTabAt(2).setIcon(ContextCompat.getDrawable(this, R.drawable.tab_flower));
        tabs.getTabAt(3).setIcon(ContextCompat.getDrawable(this, R.drawable.tab_object));
        tabs.getTabAt(4).setIcon(ContextCompat.getDrawable(this, R.drawable.tab_places));
        tabs.getTabAt(5).setIcon(ContextCompat.getDrawable(this, R.drawable.tab_symbol));

        // The popup is not focusable, so the message field keeps receiving input while the emoji
        // panel is open. Its height is replaced by emoLayoutSize when emoBtn opens it.
        popupWindowEmo =
                new PopupWindow(emoticonPopUpView, ActionBar.LayoutParams.MATCH_PARENT, emoLayoutSize, false);

        popupWindowEmo.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // The delete button sends one DEL key press through this connection. That removes the
        // character before the cursor in etMessage, as a hardware backspace would.
        final BaseInputConnection baseInputConnection = new BaseInputConnection(etMessage, true);
        // The selected tab gets its highlighted icon and the pager moves to the same page; the
        // unselected tab gets its plain icon back.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        tabs.getTabAt(0).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_recent_selected));
                        viewPager.setCurrentItem(0);

                        break;
                    case 1:
                        tabs.getTabAt(1).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_smiley_selected));
                        viewPager.setCurrentItem(1);

                        break;
                    case 2:
                        tabs.getTabAt(2).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_flower_selected));
                        viewPager.setCurrentItem(2);

                        break;
                    case 3:
                        tabs.getTabAt(3).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_object_selected));
                        viewPager.setCurrentItem(3);

                        break;
                    case 4:
                        tabs.getTabAt(4).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_places_selected));
                        viewPager.setCurrentItem(4);

                        break;
                    case 5:
                        tabs.getTabAt(5).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_symbol_selected));
                        viewPager.setCurrentItem(5);

                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        tabs.getTabAt(0).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_recent));

                        break;
                    case 1:
                        tabs.getTabAt(1).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_smiley));

                        break;
                    case 2:
                        tabs.getTabAt(2).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_flower));

                        break;
                    case 3:
                        tabs.getTabAt(3).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_object));

                        break;
                    case 4:
                        tabs.getTabAt(4).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_places));

                        break;
                    case 5:
                        tabs.getTabAt(5).setIcon(ContextCompat.getDrawable(ActivityChat.this, R.drawable.tab_symbol));

                        break;
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        emoticonPopUpView.findViewById(R.id.imageButtonDelete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                baseInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        });
    }

    /**
     * Called when an emoji key is pressed. index is the drawable name, and mapEmoticonsNames gives
     * its text. That text is inserted at the cursor with a centred image span sized to the text
     * size plus 7 px, so 48 px text gives a 55 px square. A name missing from the map ends in a
     * NullPointerException that is only logged.
     */
    @Override
    public void keyClickedIndex(final String index) {
        SpannableString ss = null;
        Drawable d;

        try {
            ss = SpannableString.valueOf(EmoticonHelper.mapEmoticonsNames.get(index).toString());

            d = ContextCompat.getDrawable(
                    this, getResources().getIdentifier(
                            index, "drawable", getPackageName()));

            d.setBounds(0, 0, (int) etMessage.getTextSize() + 7, (int) etMessage.getTextSize() + 7);

            CeneteredImageSpan span = new CeneteredImageSpan(d);
            ss.setSpan(span, 0, 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int cursor = etMessage.getSelectionStart();
            etMessage.getText().insert(cursor, ss);
        } catch (NullPointerException e) {
            Log.e("keyClickedIndex", "Couldn't found map for : " + index);
        }
    }

    /**
     * Covers start to end of the field with a centred image for the emoji whose characters are
     * there. The watcher is detached for this edit and added back afterwards, also when the lookup
     * fails.
     */
    public void applyEmoticon(int start, int end) {
        etMessage.removeTextChangedListener(textWatcher);

        String emoName = etMessage.getText().toString().substring(start, end);

        try {
            // mapEmoticonsCodes turns the emoji text into a drawable name. If that chain ends in a
            // NullPointerException, the text stays plain and the error is logged.
            String emokey = EmoticonHelper.mapEmoticonsCodes.get(emoName);
            Drawable d = ContextCompat.getDrawable(
                    this, getResources().getIdentifier(
                            emokey, "drawable", getPackageName()));
            d.setBounds(0, 0, (int) etMessage.getTextSize() + 7, (int) etMessage.getTextSize() + 7);

            CeneteredImageSpan span = new CeneteredImageSpan(d);
            etMessage.getText().setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (NullPointerException e) {
            Log.e("ActivityChat", e.toString());

        }

        etMessage.addTextChangedListener(textWatcher);
    }

    /**
     * Keeps up to 40 recent emoji names in the "set_emos" string set. Names found in the sent text
     * are cut to 40, old entries are dropped to make room, then the new names are added. Example:
     * 30 stored plus 20 new makes 50, so the stored set is cut to 20 before the add, ending with
     * at most 40.
     */
    private void addEmoToRecent(String text) {
        SharedPreferences spEmoticons =
                getSharedPreferences("sp_emoticons", MODE_PRIVATE);
        SharedPreferences.Editor edit = spEmoticons.edit();
        Set<String> textToSet = getEmoticons(text);
        // When nothing is stored yet, the default returned is textToSet itself.
        Set<String> recentEmoSet = spEmoticons.getStringSet("set_emos", textToSet);
        int i;

        // Keep at most 40 recent emoticons
        if (textToSet.size() > 40) {
            for (Iterator<String> it = textToSet.iterator(); it.hasNext(); ) {
                it.next();
                if (textToSet.size() != 40) {
                    it.remove();
                } else
                    break;
            }
        }

        if (recentEmoSet != null) {
            // i is the combined size and pendingSpaceInSet is how far it goes past 40. The stored
            // set is cut down to iteratorSize entries in its iteration order.
            i = recentEmoSet.size() + textToSet.size();
            int pendingSpaceInSet = i - 40;
            if (i > 40) {
                int iteratorSize = recentEmoSet.size() - (pendingSpaceInSet);

                for (Iterator<String> it = recentEmoSet.iterator(); it.hasNext(); ) {
                    it.next();
                    if (recentEmoSet.size() != iteratorSize) {
                        it.remove();
                    } else {
                        break;
                    }
                }
            }

            recentEmoSet.addAll(textToSet);
            // clear makes "set_emos" the only key this commit leaves in "sp_emoticons".
            edit.clear();
            edit.putStringSet("set_emos", recentEmoSet);
            edit.commit();
        }
    }

    /**
     * Returns the drawable names of emoji runs in the text. A run starts at the first emoji
     * character and is looked up when a non-emoji character ends it; the key is the run plus that
     * ending character. For e1, e2, x at positions 0 to 2, the key is all three characters. A run
     * still open at the end of the text is not looked up, and keys missing from the map are
     * printed in escaped form.
     */
    public Set<String> getEmoticons(CharSequence charSequence) {
        Set<String> emojiList = new HashSet<String>(40);

        //One emoji can have more chars
        int seqStart = -1;

        for (int i = 0; i < charSequence.length(); i++) {
            if (EmoticonHelper.isEmoticon(charSequence.charAt(i))) {
                if (seqStart == -1) {
                    seqStart = i;
                }
            } else {
                if (seqStart != -1) {
                    try {
                        emojiList.add(EmoticonHelper.mapEmoticonsCodes.get(charSequence.toString().substring(seqStart, i + 1)).toString());
                    } catch (NullPointerException npe) {
                        System.out.println(StringEscapeUtils.escapeJava(charSequence.toString().substring(seqStart, i + 1)));

                    }
                }
                seqStart = -1;
            }
        }

        return emojiList;
    }

    /**
     * Restarts the message loader from any thread by posting the restart to the UI thread.
     */
    public void refreshCursor() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loaderManager.restartLoader(2, null, ActivityChat.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_contact_details_selection, menu);
        return true;
    }

    /**
     * The popup item opens the overflow menu, the attach item toggles the attachment window
     * through showPopupWindowAttachment, and home acts like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_popup) {
            showPopupMenu();
            return false;
        } else if (item.getItemId() == R.id.action_attach) {
            System.out.println("action_attach");
            View menuItemView = findViewById(R.id.action_attach);
            System.out.println("showPopupWindowAttachment : " + showPopupWindowAttachment);
            if (showPopupWindowAttachment) {
                showPopupWindowAttachment = false;
                showPopupAttachCustom(menuItemView);
            } else {
                showPopupWindowAttachment = true;
                popupWindowAttachment.dismiss();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new attachment window each time it opens, anchored below the attach item. Each of
     * the six icons goes to onClick, which dismisses the window first. The empty background
     * together with outside touch lets a tap outside close the window.
     */
    private void
    showPopupAttachCustom(View anchorView) {

        popupWindowAttachment = new PopupWindow(ActivityChat.this);

        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupViewAttachment = layoutInflater.inflate(R.layout.popup_attachments, null);

        popupWindowAttachment.setContentView(popupViewAttachment);
        popupWindowAttachment.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));


        ImageView ivImage = (ImageView) popupViewAttachment.findViewById(R.id.ivImage);
        ImageView ivVideo = (ImageView) popupViewAttachment.findViewById(R.id.ivVideo);
        ImageView ivPhoto = (ImageView) popupViewAttachment.findViewById(R.id.ivPhoto);
        ImageView ivLocation = (ImageView) popupViewAttachment.findViewById(R.id.ivLocation);
        ImageView ivContact = (ImageView) popupViewAttachment.findViewById(R.id.ivContact);
        ImageView ivFile = (ImageView) popupViewAttachment.findViewById(R.id.ivFile);

        ivImage.setOnClickListener(this);
        ivVideo.setOnClickListener(this);
        ivPhoto.setOnClickListener(this);
        ivLocation.setOnClickListener(this);
        ivContact.setOnClickListener(this);
        ivFile.setOnClickListener(this);

        popupWindowAttachment.setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowAttachment.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindowAttachment.setTouchable(true);
        popupWindowAttachment.setOutsideTouchable(true);

        popupWindowAttachment.showAsDropDown(anchorView);

    }

    private void showPopupMenu() {
        View menuItemView = findViewById(R.id.action_popup);
        PopupMenu popupMenu = new PopupMenu(this, menuItemView);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.getMenuInflater().inflate(R.menu.popup_items, popupMenu.getMenu());
        if (!chatWith.contains("@conference")) {
            popupMenu.getMenu().findItem(R.id.group_info).setVisible(false);

        }
        popupMenu.show();
    }

    /**
     * Shows a press-and-hold voice recorder in a 275 dp square dialog; at density 2.0 that is
     * 550.5, cut to 550 px. The recording goes to a new timestamped file under external storage.
     * Send stores it as a FILE row and passes the row id to the service.
     */
    private void showPopupVoiceRecord() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_voice_record, null);
        builder.setView(view);
        final AlertDialog voiceDialog = builder.create();
        voiceDialog.show();

        int sizeInPixels = (int) (275 * getResources().getDisplayMetrics().density + 0.5f);


        voiceDialog.getWindow().setLayout(sizeInPixels, sizeInPixels);

        final TextView tvDuration = (TextView) view.findViewById(R.id.tvDuration);
        final ImageView ivRecord = (ImageView) view.findViewById(R.id.ivRecord);
        final Button btnSend = (Button) view.findViewById(R.id.btnSend);


        // One-element arrays let the touch listener and the Send handler, both anonymous classes,
        // share the recorder and the file.
        final MediaRecorder[] mediaRecorder = {null};
        final File[] file = new File[1];
        ivRecord.setOnTouchListener(new View.OnTouchListener() {
            boolean started = false, autoStopped = false;
            long eventDuration = 0;
            Handler handler;
            Runnable runnable;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // On press, Send is disabled and a runnable starts ticking once a second, counting
                // from startTime.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnSend.setEnabled(false);

                    handler = new Handler();

                    final long startTime = System.currentTimeMillis();
                    runnable = new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // eventDuration is updated at the end of each tick, so each tick
                                // sees the value from the previous one. The ticks at about 0 and 1
                                // s see roughly 0. Recording starts on the first tick whose stored
                                // value is over 1000 ms, about two seconds after the press. A
                                // shorter press never records.
                                if (!started) {
                                    if (eventDuration > 1000) {
                                        // The folder is created when it is missing; createNewFile
                                        // then makes the empty target file for the recorder.
                                        File dir = new File(Environment.getExternalStorageDirectory() + "/Qive/Media/Qive Audios");
                                        if (!dir.exists()) {
                                            dir.mkdirs();
                                        }

                                        String fileName = "qive_audio_" + System.currentTimeMillis() + ".mp3";

                                        file[0] = new File(dir.getAbsolutePath(), fileName);
                                        file[0].createNewFile();

                                        String filePath = file[0].getAbsolutePath();
                                        mediaRecorder[0] = new MediaRecorder();
                                        mediaRecorder[0].setAudioSource(MediaRecorder.AudioSource.MIC);
                                        mediaRecorder[0].setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                                        mediaRecorder[0].setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                                        mediaRecorder[0].setOutputFile(filePath);

                                        mediaRecorder[0].prepare();
                                        mediaRecorder[0].start();
                                        started = true;
                                    }
                                }
                            } catch (IOException e) {
                                Log.e("ActivityChat", e.toString());
                            }


                            eventDuration = System.currentTimeMillis() - startTime;
                            // Minutes and seconds of the hold time. For example, 75 000 ms gives 1
                            // minute and 15 seconds, shown as "1:15".
                            int minutes = (int) ((eventDuration % (1000 * 60 * 60)) / (1000 * 60));
                            int seconds = (int) (((eventDuration % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

                            String timerString = minutes + ":" + (seconds < 10 ? ("0" + seconds) : (seconds + ""));


                            // The timer text changes only after the first second.
                            if (eventDuration > 1000)
                                tvDuration.setText(timerString);

                            // At three minutes the recorder is stopped and released, and the ticks
                            // end. autoStopped makes the release branch below skip a second stop
                            // on the released recorder.
                            if (minutes >= 3) {
                                mediaRecorder[0].stop();
                                mediaRecorder[0].release();
                                autoStopped = true;
                                handler.removeCallbacks(this);
                                btnSend.setEnabled(true);
                                Toast.makeText(ActivityChat.this, "Maximum 3 minutes message can be send", Toast.LENGTH_SHORT).show();
                            } else {
                                handler.postDelayed(this, 1000);
                            }
                        }
                    };
                    handler.post(runnable);
                }

                // On release, if recording never started or was stopped at three minutes, ticking
                // ends and a failure toast shows. Otherwise the recorder is stopped and released,
                // and Send is enabled.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (autoStopped || !started) {
                        handler.removeCallbacks(runnable);
                        eventDuration = 0;
                        Toast.makeText(ActivityChat.this, "Could not record audio !!!", Toast.LENGTH_SHORT).show();
                    } else {

                        mediaRecorder[0].stop();
                        mediaRecorder[0].release();
                        started = false;
                        handler.removeCallbacks(runnable);
                        eventDuration = 0;
                        btnSend.setEnabled(true);
                    }
                }


                return true;
            }
        });

        // Sends the last recorded file. Its size and duration come from HelperFile, and the new
        // row's id goes to the service.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String filePath = file[0].getAbsolutePath();
                String fileSize = HelperFile.getFileSize(filePath);
                String fileDuration = HelperFile.getMediaDuration(ActivityChat.this,filePath);
                voiceDialog.dismiss();

                MessageInsert messageInsert = new MessageInsert(ActivityChat.this);
                long id = messageInsert.insertMessage(chatWith, "FILE", "", filePath, fileSize, null, fileDuration, null, null, null, null);

                try {
                    apiMessagingService.sendMessageRequest(id);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Handles every click registered with this activity. Any click first closes the attachment
     * window, so the attachment icons need no dismiss of their own.
     */
    @Override
    public void onClick(View v) {

        if (popupWindowAttachment != null) {
            popupWindowAttachment.dismiss();
        }

        // Permission codes for the chosen attachment. PermissionsCheck requests them, and
        // permissionGranted collects the results.
        List<Integer> listPermissionCodes = new ArrayList<>();
        listPermissionCodes.clear();

        PermissionsCheck permissionsCheck = new PermissionsCheck(this);

        switch (v.getId()) {

            // Opens the peer's profile. For ids containing "@conference", and for a null id, it
            // opens the group profile.
            case R.id.toolbar:
                if (!(chatWith == null)) {
                    if (!chatWith.contains("@conference")) {
                        Intent intent = new Intent(ActivityChat.this, UserProfile.class);
                        intent.putExtra("user_id", chatWith);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ActivityChat.this, GroupProfile.class);
                        intent.putExtra("grp_id", chatWith);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(ActivityChat.this, GroupProfile.class);
                    intent.putExtra("grp_id", chatWith);
                    startActivity(intent);
                }

                break;
            case R.id.tvAddToContacts:
                // Prefills a new contact with "+" and the part of the id before "@"; "12345@host"
                // gives "+12345".
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+" + chatWith.substring(0, chatWith.indexOf("@")));
                startActivity(intent);

                break;
            case R.id.sendBtn:
                // Input that is blank or only whitespace sends nothing.
                String text = etMessage.getText().toString().trim();
                if (!text.equals("")) {
                    final Editable editableText = etMessage.getText();

                    ImageSpan[] images = editableText.getSpans(0, editableText.length(), ImageSpan.class);
                    // In text order, which getSpans does not promise.
                    Arrays.sort(images, new Comparator<ImageSpan>() {
                        @Override
                        public int compare(ImageSpan a, ImageSpan b) {
                            return editableText.getSpanStart(a) - editableText.getSpanStart(b);
                        }
                    });
                    if (images.length > 0) {
                        int position;
                        StringBuilder stringBuilder = new StringBuilder(text);
                        int numSpcs = 0;
                        for (ImageSpan image : images) {
                            // Inserts a space after each image span. Each insertion shifts the
                            // later ones by one: spans ending at 2 and 5 get spaces at 2 and 6.
                            // Positions count from the first char the trim kept.
                            position = editableText.getSpanEnd(image) + numSpcs - editableText.toString().indexOf(text);
                            stringBuilder.insert(position, " ");
                            numSpcs++;
                        }
                        text = stringBuilder.toString();
                    }

                    // The final text is scanned for emoji for the recent tab and stored as a TEXT
                    // row. The field is then cleared and the row id sent to the service;
                    // refreshCursor shows the new row.
                    addEmoToRecent(text);

                    MessageInsert messageInsert = new MessageInsert(this);
                    long id = messageInsert.insertMessage(chatWith, "TEXT", text, null, null, null, null, null, null, null, null);

                    messageReceived = false;
                    etMessage.setText("");

                    try {
                        apiMessagingService.sendMessageRequest(id);
                    } catch (RemoteException e) {
                        Log.e("Singlechat", e.toString());

                    } catch (NullPointerException e) {
                        Log.e("Singlechat", e.toString());
                    }
                    refreshCursor();
                }
                break;
            // Each attachment icon records its action and asks for its permission codes. The
            // action itself starts from permissionGranted once every code it needs has been
            // granted.
            case R.id.ivImage:
                requestingIntent = "IMAGE";
                listPermissionCodes.add(4);
                listPermissionCodes.add(3);
                permissionsCheck.getPermissions(listPermissionCodes);
                break;
            case R.id.ivVideo:
                requestingIntent = "VIDEO";
                listPermissionCodes.add(4);
                listPermissionCodes.add(3);
                permissionsCheck.getPermissions(listPermissionCodes);

                break;
            case R.id.ivPhoto:
                requestingIntent = "CAMERA";
                listPermissionCodes.add(5);
                listPermissionCodes.add(4);
                listPermissionCodes.add(3);
                permissionsCheck.getPermissions(listPermissionCodes);

                break;
            case R.id.ivLocation:
                requestingIntent = "LOCATION";
                listPermissionCodes.add(1);
                listPermissionCodes.add(9);
                listPermissionCodes.add(10);
                permissionsCheck.getPermissions(listPermissionCodes);
                break;
            case R.id.ivContact:
                requestingIntent = "CONTACT";
                listPermissionCodes.add(6);
                listPermissionCodes.add(7);
                permissionsCheck.getPermissions(listPermissionCodes);
                break;
            case R.id.ivFile:
                requestingIntent = "FILE";
                listPermissionCodes.add(4);
                listPermissionCodes.add(3);
                permissionsCheck.getPermissions(listPermissionCodes);

                break;
            // Tapping the field brings the keyboard back and closes the emoji panel, collapsing
            // the cover to 0 and resetting the icon.
            case R.id.chatET:
                showSoftKeyboard();
                if (popupWindowEmo != null) {
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    emoticonsCover.setLayoutParams(rlp);
                    popupWindowEmo.dismiss();
                    popupWindowEmo.setHeight(0);
                }
                emoBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cs_emoji));

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                emoticonsCover.setLayoutParams(rlp);
                popupWindowEmo.dismiss();
                popupWindowEmo.setHeight(0);
                break;
            // Toggles between the keyboard and the emoji panel. Opening sets both the popup and
            // the bottom cover to emoLayoutSize, so the cover takes the same height at the bottom
            // of the layout as the panel. Closing sets both back to 0.
            case R.id.emoBtn:

                if (popupWindowEmo != null) {
                    if (popupWindowEmo.isShowing()) {
                        showSoftKeyboard();
                        emoBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cs_emoji));
                        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                        rlp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        emoticonsCover.setLayoutParams(rlp1);
                        popupWindowEmo.dismiss();

                        popupWindowEmo.setHeight(0);
                    } else {

                        hideSoftKeyboard();
                        emoBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cs_keyboard));
                        popupWindowEmo.setHeight(emoLayoutSize);
                        popupWindowEmo.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, emoLayoutSize);
                        rlp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        emoticonsCover.setLayoutParams(rlp1);
                    }
                }
                break;

            // Both jumps are posted, so they run after the current click has been handled.
            case R.id.ivScrollTop:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listview.setSelectionAfterHeaderView();
                    }
                });

                break;

            case R.id.ivScrollBottom:
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listview.smoothScrollToPosition(adapter.getCount() - 1);

                    }
                });
                break;
        }
    }

    /**
     * A long press on Send opens the voice recorder. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.sendBtn) {
            showPopupVoiceRecord();
        }
        return false;
    }

    /**
     * Resumes voice playback only when onPause paused it, restarting from position 0, and then
     * reloads the messages.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (isPause) {
            AdapterChat.isAppResume = true;
            AdapterChat.mediaPlayer.seekTo(0);
            AdapterChat.mediaPlayer.start();

            isPause = false;
            System.out.println("Media Player at position " + position);

            this.refreshCursor();
        } else {
            System.out.println("Media Player not paused");
        }

        System.out.println("Media Player00000");

    }

    /**
     * A touch on the message list hides the keyboard and the emoji panel.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.listMessages:
                hideSoftKeyboard();
                if (popupWindowEmo != null) {
                    popupWindowEmo.dismiss();
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    emoticonsCover.setLayoutParams(rlp);
                    emoBtn.setImageResource(R.drawable.ic_cs_emoji);
                }
                break;
        }
        //Used to scroll scrollview
        return false;
    }

    /**
     * Tracks the last visible row for the loader logic and shows the scroll buttons away from the
     * bottom. With 30 rows, first row 10 and 8 visible, the last visible row is 17, which is below
     * 26, so both buttons show. The top button hides again whenever row 0 is visible.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        switch (view.getId()) {
            case R.id.listMessages:
                this.firstVisibleItem = firstVisibleItem;
                lastVisibleItem = firstVisibleItem + visibleItemCount - 1;

                if (adapter != null) {
                    if (lastVisibleItem < adapter.getCount() - 4) {
                        ivScrollTop.setVisibility(View.VISIBLE);
                        ivScrollBottom.setVisibility(View.VISIBLE);
                    } else {
                        ivScrollTop.setVisibility(View.GONE);
                        ivScrollBottom.setVisibility(View.GONE);
                    }
                    if (firstVisibleItem == 0) {
                        ivScrollTop.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Clear chat deletes every stored message for the peer after confirmation and reloads. Group
     * info opens a group profile for ids containing "_", otherwise the user profile.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.clear_chat:
                new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage("Clear all chat ?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        contentResolver.delete(DBProvider.URI_DELETE_CHAT, null, new String[]{chatWith});

                        loaderManager.restartLoader(2, null, ActivityChat.this);
                    }
                }).show();

                break;

            case R.id.group_info:
                Intent intent;
                if (chatWith.contains("_")) {
                    intent = new Intent(this, GroupProfile.class);
                    intent.putExtra("grp_id", chatWith);
                } else {
                    intent = new Intent(this, UserProfile.class);
                    intent.putExtra("user_id", chatWith);
                }

                startActivity(intent);
                break;
        }
        return false;
    }

    /**
     * Both choosers open the same screen, told apart by the MediaType extra. No result comes back
     * to this activity.
     */
    private void chooseMultiImages() {
        Intent intent = new Intent(ActivityChat.this, ActivityImageChooseAdd.class);
        intent.putExtra("MediaType", "image");
        startActivity(intent);
    }

    private void chooseMultiVideos() {
        Intent intent = new Intent(ActivityChat.this, ActivityImageChooseAdd.class);
        intent.putExtra("MediaType", "video");
        startActivity(intent);
    }

    /**
     * The camera writes the photo to a new file in the sent-images folder. imagePathCaptured keeps
     * its path for onActivityResult, which reads the file and rewrites it.
     */
    private void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photo = new File(Environment.getExternalStorageDirectory()
                + "/Qive/Media/Qive Images/Sent/", HelperImage.createPhotoName());
        imagePathCaptured = photo.getAbsolutePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        intent.putExtra("return-data", true);
        startActivityForResult(intent, TAKE_PICTURE);

    }

    private void chooseContact() {
        Intent cIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(cIntent, RESULT_CHOOSE_CONTACT);
    }

    /**
     * Sending a location needs an active network. The task starts, and a LocationTaskCanceler is
     * posted for 20 s later to stop it if it is still running.
     */
    private void location() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            Handler handler = new Handler();
            locationSendTask = new LocationSender();
            // On the pool, so that the wait for a fix holds up no other task (the chat's pictures).
            locationSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            handler.postDelayed(new LocationTaskCanceler(locationSendTask), 20000);
            Log.d("location", "task executed");
        } else {
            Toast.makeText(ActivityChat.this, "Please check internet connection...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the user pick a file of any type; the result comes back under RESULT_FILE_CHOOSE.
     */
    private void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, RESULT_FILE_CHOOSE);
    }

    /**
     * Handles the camera, file-picker, contact and contact-detail results. Each branch acts only
     * on RESULT_OK.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        switch (requestCode) {
            case TAKE_PICTURE:

                // The photo is decoded downsampled to the screen size and written back into the
                // same file as JPEG at quality 80. Only then is its size checked against
                // HelperFile's limit.
                if (resultCode == ActivityChat.RESULT_OK) {

                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                    manager.getDefaultDisplay().getMetrics(metrics);

                    int width = metrics.widthPixels;
                    int height = metrics.heightPixels;

                    Bitmap bitmap = HelperImage.decodeSampledBitmapFromResource(imagePathCaptured, width, height);

                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(photo);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

                    String fileSize = HelperFile.getFileSize(imagePathCaptured);

                    if (HelperFile.isSizeInLimit(fileSize))
                        showFileMessageDialog(imagePathCaptured, "captured");
                    else
                        Toast.makeText(ActivityChat.this, "Maximum 10 MB file can be sent", Toast.LENGTH_SHORT).show();
                }
                break;


            case RESULT_FILE_CHOOSE:
                if (resultCode == ActivityChat.RESULT_OK) {
                    // Turns the picked URI into a file path, then checks the size and opens the
                    // caption dialog.
                    final Uri uri = data.getData();
                    final String[] fileUri = {null};

                    try {
                        if (DocumentsContract.isDocumentUri(this, uri)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Uri mediaContentUri = null;
                                    String selectionArgs[];
                                    // A media document id has the form type:id. For example,
                                    // "image:42" selects the images table with the selection
                                    // argument "42". A type other than image, video or audio
                                    // leaves the table null.
                                    if (isMediaDocument(uri)) {
                                        String docId = DocumentsContract.getDocumentId(uri);
                                        String[] split = docId.split(":");
                                        String type = split[0];

                                        if ("image".equals(type)) {
                                            mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                        } else if ("video".equals(type)) {
                                            mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                        } else if ("audio".equals(type)) {
                                            mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                        }

                                        selectionArgs = new String[]{split[1]};

                                    } else if (isDownloadsDocument(uri)) {

                                        // A downloads id is appended to the public downloads URI
                                        // and is also used as the selection argument.
                                        String id = DocumentsContract.getDocumentId(uri);
                                        mediaContentUri = ContentUris.withAppendedId(
                                                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                                        selectionArgs = new String[]{id};
                                    } else {
                                        // Other document URIs get neither a table nor arguments.
                                        selectionArgs = null;
                                    }

                                    fileUri[0] = HelperImage.getMediaPath(mediaContentUri, "_id=?", selectionArgs, ActivityChat.this);

                                    String fileSize = HelperFile.getFileSize(fileUri[0]);
                                    if (HelperFile.isSizeInLimit(fileSize)) {

                                        showFileMessageDialog(fileUri[0], "selected");
                                    } else {
                                        Toast.makeText(ActivityChat.this, "Maximum 10 MB file can be sent", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A URI that is not a document is resolved directly. If that
                                    // throws, the URI's own path is used.
                                    try {
                                        fileUri[0] = HelperImage.getMediaPath(uri, null, null, ActivityChat.this);
                                    } catch (RuntimeException re) {
                                        fileUri[0] = uri.getPath();
                                    }

                                    String fileSize = HelperFile.getFileSize(fileUri[0]);
                                    if (HelperFile.isSizeInLimit(fileSize)) {

                                        showFileMessageDialog(fileUri[0], "selected");
                                    } else {
                                        Toast.makeText(ActivityChat.this, "Maximum 10 MB file can be sent", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                        }
                    } catch (NoClassDefFoundError ncdfe) {
                        // Reached where DocumentsContract is missing, which is the case below API
                        // 19. The URI is then resolved as in the branch for URIs that are not
                        // documents.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    fileUri[0] = HelperImage.getMediaPath(uri, null, null, ActivityChat.this);
                                } catch (RuntimeException re) {
                                    fileUri[0] = uri.getPath();
                                }

                                String fileSize = HelperFile.getFileSize(fileUri[0]);
                                if (HelperFile.isSizeInLimit(fileSize)) {

                                    showFileMessageDialog(fileUri[0], "selected");
                                } else {
                                    Toast.makeText(ActivityChat.this, "Maximum 10 MB file can be sent", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
                break;
            case RESULT_CHOOSE_CONTACT:
                // Reads the picked contact's id, name and photo, then queries each data kind by
                // contact id and MIME type. All entries go to the details selection screen, whose
                // result comes back under RESULT_CONTACT_CHOOSEN.
                if (resultCode == ActivityChat.RESULT_OK) {
                    Uri contactData = data.getData();
                    ContentResolver contentResolver = getContentResolver();
                    Cursor cursor =
                            contentResolver.query(contactData, null, null, null, null);

                    String name = "";
                    String phoneNo = "";
                    String typeNo = "";
                    String address = "";
                    String base64Bitmap = null;
                    String emailAddress = "";
                    String typeEmail = "";
                    String typeAddress = "";
                    String organization = "";
                    String website = "";
                    String webType = "";
                    String event = "";
                    String eventType = "";
                    String title = "";

                    List<String> allData = new ArrayList<String>();

                    cursor.moveToFirst();
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    if (photoUri != null) {
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                    contentResolver, Uri.parse(photoUri));
                            ByteArrayOutputStream baos = new
                                    ByteArrayOutputStream();
                            // The photo is encoded as JPEG at quality 100, then as Base64 text.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] b = baos.toByteArray();
                            base64Bitmap =
                                    Base64.encodeToString(b, Base64.DEFAULT);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Drops the photo when its Base64 text is 101 000 characters or more. 100 999
                    // gives 100 after integer division and is kept; 101 000 gives 101 and is
                    // dropped.
                    if ((base64Bitmap != null) && (base64Bitmap.length() / 1000 > 100))
                        base64Bitmap = null;

                    // Each entry is a string separated by "~". The first carries the photo and the
                    // name; the others follow "Kind~value~Type~type".
                    allData.add("Bitmap~" + base64Bitmap + "`~" + "Name~" + name);

                    List<String> phone = new ArrayList<String>();
                    // Each block runs the same Data query with the contact id and one MIME type,
                    // and adds one entry per matching row. The lists for each kind are built
                    // alongside, but only allData is passed on.
                    String[] whereNum = new String[]{contactId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
                    cursor = contentResolver.
                            query(ContactsContract.Data.CONTENT_URI, null,
                                    ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE +
                                            " = ?", whereNum, null);
                    while (cursor.moveToNext()) {
                        phoneNo = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                        typeNo = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.TYPE));

                        allData.add("Phone~" + phoneNo + "~" + "Type~" + typeNo);
                        phone.add(phoneNo + "~" + typeNo);
                    }
                    cursor.close();


                    List<String> email = new ArrayList<String>();
                    String[] whereMail = new String[]{contactId, CommonDataKinds.Email.CONTENT_ITEM_TYPE};
                    cursor = contentResolver.
                            query(ContactsContract.Data.CONTENT_URI, null,
                                    ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE +
                                            " = ?", whereMail, null);
                    while (cursor.moveToNext()) {
                        emailAddress = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DATA));
                        typeEmail = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.TYPE));
                        allData.add("Email~" + emailAddress + "~" + "Type~" + typeEmail);
                        email.add(emailAddress + "~" + typeEmail);
                    }
                    cursor.close();

                    List<String> addresses = new ArrayList<String>();
                    String[] whereAddress = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                    cursor = contentResolver.
                            query(ContactsContract.Data.CONTENT_URI, null,
                                    ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE +
                                            " = ?", whereAddress, null);
                    while (cursor.moveToNext()) {
                        address = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.DATA));
                        typeAddress = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
                        allData.add("Address~" + address + "~" + "Type~" + typeAddress);
                        addresses.add(address + "~" + typeAddress);
                    }
                    cursor.close();

                    List<String> organizations = new ArrayList<String>();
                    String[] whereOrg = new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
                    cursor = contentResolver.
                            query(ContactsContract.Data.CONTENT_URI, null,
                                    ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE +
                                            " = ?", whereOrg, null);
                    while (cursor.moveToNext()) {
                        organization = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.COMPANY));
                        title = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.TITLE));
                        allData.add("Organization~" + organization + "~" + "Title~" + title);
                        organizations.add(organization + "~" + title);
                    }
                    cursor.close();

                    List<String> websites = new ArrayList<String>();
                    String[] whereWes = new String[]{contactId, CommonDataKinds.Website.CONTENT_ITEM_TYPE};
                    cursor = contentResolver.
                            query(ContactsContract.Data.CONTENT_URI, null,
                                    ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE +
                                            " = ?", whereWes, null);
                    while (cursor.moveToNext()) {
                        website = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Website.DATA));
                        webType = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Website.TYPE));
                        allData.add("Website~" + website + "~" + "Type~" + webType);
                        websites.add(website + "~" + webType);
                    }
                    cursor.close();

                    List<String> events = new ArrayList<String>();
                    String[] whereEvent = new String[]{contactId, CommonDataKinds.Event.CONTENT_ITEM_TYPE};
                    cursor = contentResolver.
                            query(ContactsContract.Data.CONTENT_URI, null,
                                    ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE +
                                            " = ?", whereEvent, null);
                    while (cursor.moveToNext()) {
                        event = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Event.START_DATE));
                        eventType = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Event.TYPE));
                        allData.add("Event~" + event + "~" + "Type~" + eventType);
                        events.add(event + "~" + eventType);
                    }
                    cursor.close();

                    Intent intent = new Intent(this, ActivityContactDetailsSelection.class);

                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("ContactDetails", (ArrayList<String>) allData);
                    bundle.putString("MessageFrom", "send");
                    intent.putExtra("DetailsBundle", bundle);
                    startActivityForResult(intent, RESULT_CONTACT_CHOOSEN);
                }
                break;
            case RESULT_CONTACT_CHOOSEN:
                // Each chosen detail is split on "~" into kind, value and type at indexes 0, 1 and
                // 3, so an entry needs at least four parts. "Phone~555~Type~2" appends ";555~2" to
                // phone, and two phones give ";555~2;777~1".
                if (resultCode == ActivityChat.RESULT_OK) {
                    List<String> choosenDetails = data.getStringArrayListExtra("ChoosenDetails");
                    String name_bitmap = "", phone = "", email = "", address = "", organization = "", website = "",
                            event = "";

                    Map<String, String> main_map = new HashMap<>();
                    for (String singleDetail : choosenDetails) {
                        String[] arr = singleDetail.split("~");
                        String key = arr[0];
                        String value = arr[1];
                        String type = arr[3];
                        if (key.equals("Name"))
                            name_bitmap = value + "~" + type;

                        if (key.equals("Phone"))
                            phone = phone + (";" + value + "~" + type);
                        else if (key.equals("Email"))
                            email = email + (";" + value + "~" + type);
                        else if (key.equals("Address"))
                            address = address + (";" + value + "~" + type);
                        else if (key.equals("Organization"))
                            organization = organization + (";" + value + "~" + type);
                        else if (key.equals("Website"))
                            website = website + (";" + value + "~" + type);
                        else if (key.equals("Event"))
                            event = event + (";" + value + "~" + type);
                    }

                    // The seven fields go into one map stored with the CONTACT row. Kinds the user
                    // did not choose stay empty strings.
                    main_map.put("name_bitmap", name_bitmap);
                    main_map.put("phone", phone);
                    main_map.put("email", email);
                    main_map.put("address", address);
                    main_map.put("organization", organization);
                    main_map.put("website", website);
                    main_map.put("event", event);

                    MessageInsert messageInsert = new MessageInsert(this);
                    long id = messageInsert.insertMessage(chatWith, "CONTACT", "", null, null, null, null, main_map, null, null, null);

                    try {
                        apiMessagingService.sendMessageRequest(id);
                    } catch (RemoteException e) {

                        e.printStackTrace();
                    }

                }

                break;

        }
    }

    /**
     * Asks for an optional caption before a picked or captured file is sent. The positive button
     * sends; Cancel deletes a captured photo.
     */
    private void showFileMessageDialog(final String fileUri, final String originType) {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.layout_fileMessage);

        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_file_message, layout);


        final EditText et_fileMessage = (EditText) view.findViewById(R.id.et_fileMessage);
        et_fileMessage.setText("");

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setView(view);
        builder.setTitle("Message");
        builder.setPositiveButton("No Message", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                String fileMessage = et_fileMessage.getText().toString();
                String type = HelperFile.getFileType(fileUri);
                String finalFilePath = null;

                // Images: a selected GIF is sent as it is, other selected images are copied
                // compressed under a timestamped name into the sent folder, and captured photos
                // are already in place. A 20 by 20 thumbnail and the file size go into the FILE
                // row, and the typed caption is not stored for images.
                if (type != null && type.contains("image")) {
                    if (originType.equals("selected")) {
                        if (type.contains("gif")) {
                            finalFilePath = fileUri;
                        } else {
                            try {
                                String name = HelperFile.createTimestampFileName(fileUri.substring(fileUri.lastIndexOf("/") + 1));
                                finalFilePath = HelperImage.copyCompressImage(fileUri, Environment.getExternalStorageDirectory()
                                        + "/Qive/Media/Qive Images/Sent/", name, ActivityChat.this);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        finalFilePath = fileUri;
                    }

                    String base64Thumbnail = HelperImage.getStringEncodedThumbnail(finalFilePath, 20, 20);

                    String fileSize = HelperFile.getFileSize(finalFilePath);

                    MessageInsert messageInsert = new MessageInsert(ActivityChat.this);
                    long id = messageInsert.insertMessage(chatWith, "FILE", "", finalFilePath, fileSize, base64Thumbnail, null, null, null, null, null);

                    try {
                        apiMessagingService.sendMessageRequest(id);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Other files: a thumbnail is attempted, and MediaPlayer gives a duration
                    // caption for audio or video, so 125 000 ms becomes "02:05". For other files
                    // these calls fail, are logged and leave the values null. The typed caption is
                    // stored as the row text.
                    String mediaBase64Thumbnail = null, caption = null;

                    try {
                        mediaBase64Thumbnail = HelperImage.getStringEncodedThumbnail(fileUri, 0, 0);
                    } catch (NullPointerException npe) {
                        Log.e("ActivityChat", npe.toString());
                    }


                    try {

                        MediaPlayer mediaPlayer = MediaPlayer.create(ActivityChat.this, Uri.parse(fileUri));

                        long millis = mediaPlayer.getDuration();
                        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
                        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

                        String timerString = String.format("%02d:%02d", minutes, seconds);

                        mediaPlayer.reset();
                        mediaPlayer.release();

                        caption = timerString;
                    } catch (NullPointerException npe) {
                        Log.e("ActivityChat", npe.toString());
                    }

                    String fileSize = HelperFile.getFileSize(fileUri);

                    MessageInsert messageInsert = new MessageInsert(ActivityChat.this);
                    long id = messageInsert.insertMessage(chatWith, "FILE", fileMessage, fileUri, fileSize, mediaBase64Thumbnail, caption, null, null, null, null);
                    try {
                        apiMessagingService.sendMessageRequest(id);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }


            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling deletes a captured photo, since it was written only for this message.
                if (originType == "captured") {
                    new File(fileUri).delete();
                }
            }
        });

        final AlertDialog alertDialog_fileMessage = builder.create();
        alertDialog_fileMessage.show();

        // Relabels the positive button between "No message" and "Send" as the caption empties or
        // fills. Both labels run the same send.
        et_fileMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Button b = alertDialog_fileMessage.getButton(AlertDialog.BUTTON_POSITIVE);
                if (et_fileMessage.getText().toString().isEmpty()) {
                    b.setText("No message");
                } else {
                    b.setText("Send");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Back first closes the search field, then the emoji panel. A chat opened with
     * "intent_started_from" set to "service" goes to the main screen instead; otherwise the
     * default handling runs. The start intent must carry that extra for the third test to complete
     * its comparison.
     */
    @Override
    public void onBackPressed() {
        if (viewSearchET != null && viewSearchET.isShown()) {
            adapter.getFilter().filter("");
            viewSearchET.setVisibility(View.GONE);
            invalidateOptionsMenu();
            viewMsgSendET.setVisibility(View.VISIBLE);
        } else if (popupWindowEmo != null && popupWindowEmo.isShowing()) {
            popupWindowEmo.dismiss();
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            emoticonsCover.setLayoutParams(rlp);
        } else if (startIntent.getStringExtra("intent_started_from").equals("service")) {
            startActivity(new Intent(ActivityChat.this, ActivityMainScreen.class));
            finish();
        } else {
            super.onBackPressed();
        }


    }

    /**
     * Loader 2 reads up to cursorLimit messages for chatWith, and loader 3 reads the smallest
     * stored id. Both take their arguments as selection arguments.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 2:

                // When a message arrives while the user is not on the last row, the limit grows by
                // one so the reload holds one more row, and the scroll state is saved for
                // onLoadFinished. A limit of 50 becomes 51.
                if ((adapter != null) && (adapter.getCount() - 1 != lastVisibleItem) && (messageReceived)) {
                    cursorLimit++;
                    listViewState = listview.onSaveInstanceState();
                }

                return new CursorLoader(this, DBProvider.URI_SELECT_MESSAGE, null, null, new String[]{chatWith, String.valueOf(cursorLimit)}, null);
            case 3:
                return new CursorLoader(this, DBProvider.URI_SELECT_MIN_ID, null, null, new String[]{chatWith}, null);
            default:
                return null;
        }

    }

    /**
     * Loader 3 passes the first column of its first row to the adapter as the minimum id. Loader 2
     * swaps in the new cursor and then chooses the scroll position.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int minId;

        switch (loader.getId()) {
            case 3:
                cursor.moveToFirst();
                adapter.setMinId(cursor.getInt(0));
                System.out.println("r");
                break;

            case 2:
                System.out.println("CODE_SELECT_MESSAGE");
                adapter.swapCursor(cursor);
                minId = 0;

                // The first row's _id is kept for setLoadMoreFlag. An empty cursor throws, which
                // is logged and leaves the value 0. The cursor is then moved back to -1 for the
                // adapter.
                try {
                    cursor.moveToPosition(0);
                    minId = cursor.getInt(cursor.getColumnIndex("_id"));
                    cursor.moveToPosition(-1);
                } catch (CursorIndexOutOfBoundsException ciobe) {
                    Log.e("ActivityChat", ciobe.toString());
                }

                // First load after opening with unread messages. With more than three rows, the
                // loop walks back from the end to the newest row that is not UNREAD and selects
                // the row after it. With 10 rows whose last three are UNREAD, row 6 matches and
                // row 7 is shown. If every row is UNREAD nothing is selected; with three rows or
                // fewer the last row is selected.
                if (lastMessageUnread) {
                    System.out.println("a");

                    int newMessages = cursor.getCount() - 1;
                    if (newMessages > 2) {
                        System.out.println("b");

                        cursor.moveToLast();
                        int columnIndex = cursor.getColumnIndex("status");

                        // Scroll to just after the last message that is not unread
                        for (int j = cursor.getCount() - 1; j >= 0; j--) {
                            final String status = cursor.getString(columnIndex);
                            final int position = cursor.getPosition();
                            if (!status.equals("UNREAD")) {
                                System.out.println("c");

                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listview.setSelection(position + 1);
                                    }
                                });
                                break;
                            } else {
                                System.out.println("d");

                                cursor.moveToPrevious();
                            }
                        }
                    } else {
                        System.out.println("e");

                        listview.setSelection(cursor.getCount() - 1);
                    }

                    lastMessageUnread = false;
                } else if (fileUploadInProgress) {
                    System.out.println("f");
                    fileUploadInProgress = false;
                } else {
                    System.out.println("g");

                    adapter.setShowNewMessageTag(false);
                    // Jumps to the newest row on the first load, or when the user was at the
                    // bottom before the new row. Example: with 20 rows and row 19 visible, a new
                    // message makes 21 rows, and 20 equals 19 + 1.
                    if (adapter.getCount()-1 == lastVisibleItem +1 || activityJustOpened) {
                        System.out.println("h");

                        listview.setSelection(cursor.getCount() - 1);
                        activityJustOpened = false;
                    } else {
                        System.out.println("i");

                        // Otherwise an incoming message restores the saved scroll state and shows
                        // a toast. Any other reload selects row 0 now and the newest row in a
                        // posted step, so the list ends at the bottom.
                        if (messageReceived) {
                            System.out.println("k");

                            if (listViewState != null) {
                                System.out.println("l");
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        System.out.println("m");
                                        listview.onRestoreInstanceState(listViewState);
                                    }
                                });
                                Toast.makeText(this, "New message arrived...", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            System.out.println("n");

                            int count = adapter.getCount();
                            int prevCount = prevCursorCount;

                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    System.out.println("o");
                                    listview.setSelection(adapter.getCount() - 1);
                                }
                            });
                            System.out.println("p");

                            listview.setSelection(0);
                        }
                    }
                }
                System.out.println("q");

                // Passes the first row's id to the adapter, remembers the row count and ends the
                // incoming-message state.
                adapter.setLoadMoreFlag(minId);
                prevCursorCount = cursor.getCount();
                messageReceived = false;
                break;

            default:
                break;
        }


    }

    /**
     * After a reset the adapter and list fields are null; onScroll and onStop check the adapter
     * before using it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter = null;
        listview = null;
        listViewState = null;

    }

    /**
     * Collects each granted code and starts the pending action once all its codes are present. For
     * IMAGE, a grant of 3 alone waits; a later 4 opens the chooser and clears the list.
     * requestingIntent must be set first, because a switch on a null string throws.
     */
    @Override
    public void permissionGranted(int code) {

        listPermissionsGrantedCodes.add(code);

        switch (requestingIntent) {
            case "IMAGE":
                if (listPermissionsGrantedCodes.contains(4) && listPermissionsGrantedCodes.contains(3)) {
                    chooseMultiImages();
                    listPermissionsGrantedCodes.clear();
                }
                break;
            case "VIDEO":
                if (listPermissionsGrantedCodes.contains(4) && listPermissionsGrantedCodes.contains(3)) {
                    chooseMultiVideos();
                    listPermissionsGrantedCodes.clear();
                }
                break;
            case "CAMERA":
                if (listPermissionsGrantedCodes.contains(4) && listPermissionsGrantedCodes.contains(3) && listPermissionsGrantedCodes.contains(5)) {
                    captureImage();
                    listPermissionsGrantedCodes.clear();
                }
                break;
            case "LOCATION":
                if (listPermissionsGrantedCodes.contains(1) && listPermissionsGrantedCodes.contains(9) && listPermissionsGrantedCodes.contains(10)) {
                    location();
                    listPermissionsGrantedCodes.clear();
                }
                break;
            case "CONTACT":
                if (listPermissionsGrantedCodes.contains(6) && listPermissionsGrantedCodes.contains(7)) {
                    System.out.println("choosing contacts");
                    chooseContact();
                    listPermissionsGrantedCodes.clear();
                }
                break;
            case "FILE":
                if (listPermissionsGrantedCodes.contains(4) && listPermissionsGrantedCodes.contains(3)) {
                    chooseFile();
                    listPermissionsGrantedCodes.clear();
                }
                break;
        }

    }

    /**
     * For codes 1 to 12, forwards a grant only when exactly one result came back and it is
     * granted. A denial forwards nothing, so the pending action does not start. Other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(1);
                }
                break;
            case 2:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(2);
                }
                break;
            case 3:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(3);
                }
                break;
            case 4:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(4);
                }
                break;
            case 5:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(5);
                }
                break;
            case 6:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(6);
                }
                break;
            case 7:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(7);
                }
                break;
            case 8:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(8);
                }
                break;
            case 9:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(9);
                }
                break;
            case 10:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(10);
                }
                break;
            case 11:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(11);
                }
                break;
            case 12:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted(12);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Receives the bound service API, registers an ActivityStub for the notify callbacks and marks
     * this peer as the open chat. If the peer is online, the name slides up and "Online" appears
     * after 600 ms. The adapter then gets the API, and a start intent with "SendRequest" true
     * makes the service run sendImageRequest.
     */
    @Override
    public void takeServiceReference(MessagingServiceAPI apiMessagingService) {
        this.apiMessagingService = apiMessagingService;
        ActivityStub activityStub = new ActivityStub(this);
        List<String> list = null;
        try {
            this.apiMessagingService.registerCallback(activityStub);
            this.apiMessagingService.chatOnWith(chatWith);

            try {
                list =  this.apiMessagingService.getOnlineUsers();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if(list.contains(chatWith)) {
                tvUserNameChat.startAnimation(animSlideUp);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvUserStatus.setText("Online");
                    }
                }, 600);
            }
            Log.d("ActivityChat", "Service connected");
        } catch (RemoteException e) {
            Log.e("ActivityChat", e.toString());
        } catch (NullPointerException e) {
            Log.e("ActivityChat", e.toString());
        }

        // Runs even when the calls above failed, so the adapter always gets the API passed in.
        uiUpdateListenerAdapter.registerServiceCallback(this.apiMessagingService);
        if(getIntent().getBooleanExtra("SendRequest",false)){
            try {
                this.apiMessagingService.sendImageRequest();
            } catch (RemoteException e) {
                Log.e("ActivityChat", e.toString());
            }
        }



    }

    /**
     * Gets a location fix and a static map image off the UI thread and sends both as a LOCATION
     * message. LocationTaskCanceler can stop it after 20 s, and a failed connection stops it at
     * once.
     */
    private class LocationSender extends AsyncTask<Void, Void, Bitmap> {
        /**
         * latitude and longitude are set by connectionCallbacks and polled by doInBackground; a
         * latitude of 0.0 means no fix yet.
         */
        GoogleApiClient googleApiClient = null;
        private double latitude = 0.0;
        private double longitude = 0.0;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in the activity field so that the canceler and the failure
            // listener can dismiss it too.
            pdLocation = new ProgressDialog(ActivityChat.this);
            pdLocation.setMessage("Getting location details");
            pdLocation.setCanceledOnTouchOutside(false);
            pdLocation.show();

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Builds and connects a location client, then waits in 100 ms steps for the callback
            // to set a latitude. A real fix at exactly 0.0 latitude looks the same as no fix and
            // keeps the loop waiting.
            googleApiClient = new GoogleApiClient
                .Builder(ActivityChat.this)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(failedListener)
                    .addApi(LocationServices.API).build();
            googleApiClient.connect();

            // Wait until the connection callback has delivered a location
            while (true) {
                if (latitude != 0.0) {
                    break;
                }
                // A cancelled task (no fix within 20 s, or no connection) stops waiting.
                if (isCancelled()) {
                    return null;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return null;
                }
            }

            // Requests a 275 by 175 map at zoom 15, centred on the fix, with a blue marker at the
            // same point. %7C is the URL-encoded "|" that separates the marker style from its
            // position.
            String url = "http://" + QiveConfig.MAP_HOST + "/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=15&size=275x175&sensor=false&markers=color:blue%7C" + latitude + "," + longitude;

            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            HttpResponse response;
            try {

                // Decodes the response body straight into a bitmap. Any failure returns null, and
                // then no message is sent.
                response = httpclient.execute(httpget);
                InputStream content = response.getEntity().getContent();
                return BitmapFactory.decodeStream(content);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs only when the task was not cancelled; after a cancel, whoever cancelled dismisses
         * the dialog. The map becomes JPEG at quality 100 in Base64 and is stored with the
         * coordinates as strings in a LOCATION row, whose id goes to the service.
         */
        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);

            pdLocation.dismiss();
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] b = baos.toByteArray();
                String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

                MessageInsert messageInsert = new MessageInsert(ActivityChat.this);
                long id = messageInsert.insertMessage(chatWith, "LOCATION", "", null, null, null, null, null, encodedImage, String.valueOf(latitude), String.valueOf(longitude));

                try {
                    apiMessagingService.sendMessageRequest(id);
                } catch (RemoteException e) {
                    Log.e("Chat-LocationSender", e.toString());
                }

            }
            // The client is disconnected and the task field cleared whether or not a map was
            // fetched.
            googleApiClient.disconnect();
            locationSendTask = null;
        }

        /**
         * If neither fine nor coarse location is granted, nothing is set. Otherwise the last known
         * location becomes the fix. A null location shows a toast and leaves the wait running
         * until the 20 s canceler stops it.
         */
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                if (ActivityCompat.checkSelfPermission(ActivityChat.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ActivityChat.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    System.out.println("permissions not granted");
                    return;
                }

                System.out.println("getting last location");
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                } else {
                    Toast.makeText(ActivityChat.this, "Please check location services in settings", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onConnectionSuspended(int i) {


            }
        };
        /**
         * cancel(true) interrupts the worker, which ends its sleep and returns null. The dialog is
         * dismissed here because onPostExecute will not run.
         */
        GoogleApiClient.OnConnectionFailedListener failedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                System.out.println("failedListener onConnectionFailed : " + connectionResult.getErrorMessage());
                cancel(true);
                pdLocation.dismiss();
                Toast.makeText(ActivityChat.this, "Please try again...", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Runs 20 s after the task starts. A task still RUNNING is cancelled with interruption, its
     * dialog is dismissed and a retry toast shows. A task that already finished, for example at 5
     * s, is left alone.
     */
    private class LocationTaskCanceler implements Runnable {

        AsyncTask<Void, Void, Bitmap> task = null;

        public LocationTaskCanceler(AsyncTask<Void, Void, Bitmap> task) {
            this.task = task;
            Log.d("LocationTaskCanceler", "Got task");
        }

        @Override
        public void run() {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                Log.d("LocationTaskCanceler", "Cancelling running task");
                task.cancel(true);
                pdLocation.dismiss();
                Toast.makeText(ActivityChat.this, "Please try again...", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
