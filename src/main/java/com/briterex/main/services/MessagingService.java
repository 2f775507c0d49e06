/*
 * Runs as a sticky background service that keeps one XMPP connection open, sends stored outgoing
 * messages and receipts, stores incoming messages, and serves bound clients through the
 * MessagingServiceAPI binder stub. A connectivity broadcast starts or tears down the connection.
 * runnableCheck re-posts itself every 2 seconds and reconnects whenever the static xmppConnection
 * is null or not connected. After login, the connector thread loads the roster, registers
 * extension parsers and listeners, resends what was stored while offline, and joins every stored
 * group room. Incoming message stanzas are handled on new threads in processPacket, which writes
 * rows through DBProvider URIs and reports to mCallback, a client callback that may be null at any
 * moment.
 */
package com.briterex.main.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.activities.ActivityChat;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.helpers.AutoSyncContacts;
import com.briterex.main.helpers.AutoSyncHelper;
import com.briterex.main.helpers.Common;
import com.briterex.main.helpers.DateHelper;
import com.briterex.main.helpers.HelperFile;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.helpers.NetworkHelper;
import com.briterex.main.helpers.QiveConfig;
import com.briterex.main.helpers.SessionManager;
import com.briterex.main.helpers.xmpp.ExtensionFile;
import com.briterex.main.helpers.xmpp.ExtensionGroupImage;
import com.briterex.main.helpers.xmpp.ExtensionGroupInvitation;
import com.briterex.main.helpers.xmpp.ExtensionLocation;
import com.briterex.main.helpers.xmpp.ExtensionMessageStatus;
import com.briterex.main.helpers.xmpp.ExtensionNameCard;
import com.briterex.main.helpers.xmpp.ExtensionProfileUpdate;
import com.briterex.main.helpers.xmpp.ExtensionTimestamp;
import com.briterex.main.helpers.xmpp.ExtensionTyping;
import com.briterex.main.helpers.xmpp.ProviderExtensionFile;
import com.briterex.main.helpers.xmpp.ProviderExtensionGroupImage;
import com.briterex.main.helpers.xmpp.ProviderExtensionLocation;
import com.briterex.main.helpers.xmpp.ProviderExtensionMessageStatus;
import com.briterex.main.helpers.xmpp.ProviderExtensionNamecard;
import com.briterex.main.helpers.xmpp.ProviderExtensionProfileUpdate;
import com.briterex.main.helpers.xmpp.ProviderExtensionTimestamp;
import com.briterex.main.helpers.xmpp.ProviderExtensionTyping;
import com.briterex.main.helpers.xmpp.ProviderGroupInvitation;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same instance is registered three ways: as the stanza listener for Message stanzas, as the
 * connection listener that restarts the reconnect loop, and as the roster listener whose
 * presenceChanged keeps the online-user list.
 */
public class MessagingService extends Service implements StanzaListener, ConnectionListener, RosterListener {


    /**
     * Static, so it outlives a single service instance. Null means no connection attempt exists,
     * and the network receiver and getLoadVcard test for null to decide whether to start the
     * reconnect loop. Every connector run replaces it with a new object.
     */
    private static AbstractXMPPConnection xmppConnection;
    /**
     * Group-chat manager bound to the current connection. It is assigned only after a successful
     * login, so group methods reached before that see null; most of them catch the resulting
     * NullPointerException.
     */
    private static MultiUserChatManager manager;

    /**
     * Assigned lazily in the network receiver and in getLoadVcard before they read or write the
     * contact-sync preference.
     */
    private SessionManager sessionManager;
    /**
     * Filled by getRosters after login. runnablePresenceSet checks it for null before it looks up
     * the user's own presence.
     */
    private Roster roster = null;

    /**
     * The single client callback, replaced by each registerCallback and cleared by
     * unregisterCallback. Calls into it are wrapped to catch NullPointerException, so progress and
     * status updates are dropped quietly when no client is registered.
     */
    private MessagingServiceAPI mCallback = null;

    /**
     * Server host for both the XMPP connection and the HTTP upload, download and group endpoints.
     */
    public static final String HOST = QiveConfig.HOST;
    /**
     * XMPP domain. Phone numbers become JIDs by appending '@' and this value, e.g.
     * '15551234567@SERVICE', and stored user keys add '/Smack' after that.
     */
    public static final String SERVICE = "qive";
    /**
     * The standard XMPP client port.
     */
    public static final int PORT = 5222;
    public static final String PASSWORD = "XMPP_PASSWORD_PLACEHOLDER";

    /**
     * Own JID, read from the 'sp_my_jid' preference on each start command and null until then. It
     * is used as the login name, as the nickname in every group room, and to filter out the user's
     * own reflected group messages.
     */
    public static String USERNAME;

    /**
     * JID of the chat currently on screen, set by chatOnWith and cleared by chatOffWith.
     * processPacket skips the notification for messages from this JID.
     */
    private String chatIsOnWith = null;

    /**
     * Set by addXMPPListeners and cleared by removeXMPPListeners, so it tracks whether the
     * connection listener is attached.
     */
    private boolean listenersAdded = false;

    /**
     * Captured in onStartCommand and used for content-resolver writes from the worker threads.
     */
    private Context appContext = null;

    /**
     * Full JIDs with resource whose last presence status was 'online'. presenceChanged maintains
     * it, getOnlineUsers returns this same list, and sendTypingMessage only sends typing notices
     * to members.
     */
    private List<String> listOnlineUsers = new ArrayList<>();

    /**
     * True while a client wants online presence. It decides whether the connector sends presence
     * after login and whether runnablePresenceSet keeps re-posting itself.
     */
    private boolean appOpened = false;

    /**
     * Supplies the device contact ids added since the last sync. getLoadVcard reads them and
     * clears them only after a run that completes.
     */
    private AutoSyncHelper autoSyncHelper = new AutoSyncHelper();

    /**
     * Snapshot of the new contact ids for the current getLoadVcard run. An empty list selects the
     * full contact scan instead.
     */
    private List<String> newContacts = new ArrayList<>();

    /**
     * Observer on the device contacts. It is re-created on every connectivity broadcast, and the
     * previous one is unregistered first so only one stays registered. onDestroy unregisters it.
     */
    private AutoSyncContacts contactsObserver = null;

    /**
     * The connector thread. connectXMPPServer starts a new one only when none is alive, so the
     * reconnect loop, which fires every 2 s, never runs two connection attempts at once.
     */
    private Thread conn = null;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("MessagingService", "onCreate");
    }

    /**
     * Each start command registers the connectivity receiver, registers the extension parsers and
     * reloads USERNAME. START_STICKY asks the system to recreate the service after it has been
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appContext = getApplicationContext();

        // Connecting and disconnecting are driven by this broadcast; see networkStateReceiver.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkStateReceiver, filter);

        addProviders();
        USERNAME = getSharedPreferences("QIVE_SP", MODE_PRIVATE).getString("sp_my_jid", null);

        Log.d("MessagingService", "onStartCommand");

        return START_STICKY;
    }

    /**
     * Bound clients get the stub, whose methods run inside this service and share its connection
     * and fields.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return apiMessagingService;
    }

    /**
     * Undoes what onStartCommand and the receiver registered. The connection itself is left as it
     * is.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (contactsObserver != null)
            getContentResolver().unregisterContentObserver(contactsObserver);

        Log.i("Service-onDestroy", "Service destroyed");

        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, for example when the service is destroyed before any start command. That
        // case is caught and logged.
        try {
            unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("Service-onDestroy", e.toString());
        }
    }

    /**
     * When the app's task is swiped away, this schedules a one-shot alarm that restarts the
     * service about 1000 ms later on the elapsed-realtime clock. ELAPSED_REALTIME does not wake a
     * sleeping device, so the restart may wait until the device wakes.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        // Request code 1 and FLAG_ONE_SHOT make the pending intent usable once; a later
        // onTaskRemoved creates a new one.
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePI);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Registers parsers that turn custom child elements of a message into extension objects, keyed
     * by element name and namespace. processPacket's getExtension calls and every sender use the
     * same pairs, so a name changed here must change in all of them. Runs on each start command
     * and again after each login.
     */
    private void addProviders() {
        ProviderManager.addExtensionProvider(ExtensionTimestamp.ELEMENT, ExtensionTimestamp.NAMESPACE, new ProviderExtensionTimestamp());
        ProviderManager.addExtensionProvider("message_status", "message_status:namespace", new ProviderExtensionMessageStatus());
        ProviderManager.addExtensionProvider("file", "file:namespace", new ProviderExtensionFile());
        ProviderManager.addExtensionProvider("namecard", "namecard:namespace", new ProviderExtensionNamecard());
        ProviderManager.addExtensionProvider("location", "location:namespace", new ProviderExtensionLocation());
        ProviderManager.addExtensionProvider("profile_update", "profile_update:namespace", new ProviderExtensionProfileUpdate());
        ProviderManager.addExtensionProvider("typing", "typing:namespace", new ProviderExtensionTyping());
        ProviderManager.addExtensionProvider("group_invitation", "group_invitation:namespace", new ProviderGroupInvitation());
        ProviderManager.addExtensionProvider("group_image", "group_image:namespace", new ProviderExtensionGroupImage());
    }

    /**
     * Runs on every connectivity change. It re-arms the contacts observer, starts the reconnect
     * loop or drops the connection depending on the network, and resets the contact-sync flag.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("Service", "BroadcastReceiver");

            // Unregistering before registering a new observer keeps exactly one registered no
            // matter how often the network changes.
            if (contactsObserver != null)
                getContentResolver().unregisterContentObserver(contactsObserver);
            contactsObserver = new AutoSyncContacts(new Handler(), context);
            getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);

            // With a network and no connection object, this starts the 2-second reconnect loop. A
            // non-null connection is left to the loop that is already running. On network loss,
            // listeners are removed, the connection is closed and nulled so the next connected
            // broadcast starts again, and the pending check is cancelled.
            if (isNetworkOn()) {
                if (xmppConnection == null)
                    runnableCheck.run();
            } else if (!isNetworkOn() && xmppConnection != null) {
                removeXMPPListeners();
                xmppConnection.disconnect();
                xmppConnection = null;
                handlerConnect.removeCallbacks(runnableCheck);
            }

            sessionManager = SessionManager.getSessionManager(appContext);
            // A null value or '1' is reset to '0'. Any other value is left as it is.
            String syncInProgress = sessionManager.getPreference("contact_sync_in_progress");
            System.out.println("syncInProgress:: "+syncInProgress);
            if(syncInProgress == null){
                sessionManager.setPreference("contact_sync_in_progress", "0");
            }else if(syncInProgress.equals("1")){
                sessionManager.setPreference("contact_sync_in_progress", "0");
            }
        }
    };

    /**
     * Synchronized, and together with the conn liveness check it allows at most one connector
     * thread. The runnable does the whole blocking connect, login and setup sequence off the
     * caller's thread.
     */
    private synchronized void connectXMPPServer() {

        Runnable connector = new Runnable() {
            public void run() {
                // The network is re-checked inside the thread because the call may come from the
                // 2-second loop long after the network was lost.
                if (isNetworkOn()) {

                    // Plain TCP to HOST:PORT with SecurityMode.disabled and the Smack debugger on.
                    // The service name becomes the domain of every JID.
                    XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                            .setServiceName(SERVICE)
                            .setHost(HOST)
                            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                            .setDebuggerEnabled(true)
                            .setPort(PORT)
                            .build();

                    // The new object is stored before connect(), so while the connection is being
                    // made runnableCheck sees a non-null, unconnected connection and calls
                    // connectXMPPServer again. The conn liveness check turns those calls into
                    // no-ops.
                    xmppConnection = new XMPPTCPConnection(config);
                    try {
                        xmppConnection.connect();
                        Log.d("MessagingService", "Connected to " + xmppConnection.getHost());

                        // The login name is USERNAME, read from preferences in onStartCommand.
                        xmppConnection.login(USERNAME, PASSWORD);

                        // Loads the roster first, because the presence loop started just below
                        // checks the roster for the user's own presence.
                        getRosters();

                        // Online presence is sent only when a client has asked for it through
                        // setPresenceOnline.
                        if(appOpened){
                            System.out.println("starting presence");
                            runnablePresenceSet.run();
                        }

                        // The parsers are registered again right after login, before the listeners
                        // start receiving stanzas.
                        addProviders();

                        // The connection listener lets connectionClosedOnError restart the loop.
                        // The two checks then resend rows and receipts stored while offline, each
                        // on its own thread.
                        addXMPPListeners();
                        checkUnsentMessages();
                        checkUnsentReceipts();

                        /* Initialising incoming packet filter */
                        StanzaTypeFilter filter = new StanzaTypeFilter(Message.class);
                        // Only Message stanzas reach processPacket. Presence changes arrive
                        // through the roster listener instead.
                        xmppConnection.addAsyncStanzaListener(MessagingService.this, filter);

                        // The manager must be bound to this connection before connectToGroup joins
                        // the stored rooms.
                        manager = MultiUserChatManager.getInstanceFor(xmppConnection);
                        connectToGroup();
                    } catch (SmackException e) {
                        Log.e("Connnection-connect", e.toString());
                    } catch (IOException e) {
                        Log.e("Connnection-connect", e.toString());
                    } catch (XMPPException e) {
                        Log.e("Connnection-connect", e.toString());
                    }

                }
            }
        };
        // A connector that is still running, for example one blocked in connect(), keeps new ones
        // from starting.
        if (conn == null || !conn.isAlive()) {
            conn = new Thread(connector);
            conn.start();
        }
    }

    @Override
    public void connected(XMPPConnection connection) {
        System.out.println("connectXMPPServer : connected");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        System.out.println("connectXMPPServer : authenticated " + resumed);
    }

    @Override
    public void connectionClosed() {
        System.out.println("connectXMPPServer : connectionClosed");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        System.out.println("connectXMPPServer : connectionClosedOnError " + e.toString());
        runnableCheck.run();
    }

    @Override
    public void reconnectionSuccessful() {
        System.out.println("connectXMPPServer : reconnectionSuccessful");
    }

    @Override
    public void reconnectingIn(int seconds) {
        System.out.println("connectXMPPServer : reconnectingIn " + seconds);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        System.out.println("connectXMPPServer : reconnectionFailed " + e.toString());
    }

    /**
     * Guarded against null because it may run after the receiver has cleared the connection.
     */
    private void addXMPPListeners() {
        if (xmppConnection != null) {
            xmppConnection.addConnectionListener(MessagingService.this);

                    /* Initialising incoming packet filter */
            StanzaTypeFilter filter = new StanzaTypeFilter(Message.class);
            xmppConnection.addAsyncStanzaListener(MessagingService.this, filter);

            listenersAdded = true;
        }
    }

    /**
     * Only the connection listener is removed. Callers disconnect and discard the connection right
     * after this.
     */
    private void removeXMPPListeners() {
        xmppConnection.removeConnectionListener(MessagingService.this);
        listenersAdded = false;
    }

    //---check network connection---
    private boolean isNetworkOn() {
        // True only when an active network exists and reports connected. A null active network,
        // for example with no network at all, gives false.
        boolean connected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            connected = true;
        } else {
            connected = false;
        }

        return connected;
    }

    //---handler for the periodic connection check---
    private Handler handlerConnect = new Handler();

    /**
     * Once started, it reschedules itself every 2000 ms until the receiver cancels it on network
     * loss. Calling removeCallbacks before postDelayed keeps at most one pending copy, even though
     * run() is also invoked directly from the receiver, connectionClosedOnError and getLoadVcard.
     * handlerConnect was created with the service object, so the delayed runs happen on the main
     * thread.
     */
    private Runnable runnableCheck = new Runnable() {
        @Override
        public void run() {

            if (xmppConnection == null || (xmppConnection != null && !xmppConnection.isConnected())) {
                Log.d("MessagingService", "performing con check");
                connectXMPPServer();
            }

            handlerConnect.removeCallbacks(runnableCheck);
            handlerConnect.postDelayed(runnableCheck, 2000);
        }
    };

    //---check unsent messages after network connection---
    private void checkUnsentMessages() {
        // One background thread walks every row getUnsentMsg returns, whose column 0 is the
        // message id, and sends each through sendMessage. A failure on one row is printed and the
        // loop continues; sendMessage decides whether a row becomes SENT.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MessageLocalStoreDB mls = new MessageLocalStoreDB(getApplicationContext());
                mls.openDB();
                Cursor c = mls.getUnsentMsg();
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        try {
                            System.out.println("Msg id = " + c.getLong(0));
                            sendMessage(c.getLong(0));
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
                c.close();
                mls.closeDB();
            }
        });
        thread.start();
    }

    /**
     * Each entry in 'receipt_sp' has the form 'status;stanzaId;jid', as written by
     * sendReadReceiptRequest. For example 'S;abc123;15551234567@SERVICE' splits into the three
     * sendMessageStatus arguments. sendMessageStatus removes the entry only after sendStanza
     * returns, so a failed receipt stays stored for the next login.
     */
    private void checkUnsentReceipts() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = getSharedPreferences("receipt_sp", MODE_PRIVATE);
                Map<String, ?> keys = sp.getAll();

                for (Map.Entry<String, ?> entry : keys.entrySet()) {
                    String[] value = entry.getValue().toString().split(";");
                    try {
                        sendMessageStatus(value[0], value[1], value[2]);
                    } catch (SmackException.NotConnectedException e) {
                        Log.e("checkUnsentReceipts", e.toString());
                    } catch (NullPointerException e) {
                        Log.e("checkUnsentReceipts", e.toString());
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Sends one stored outgoing row by id. It builds a chat or groupchat Message from the row's
     * recipient, text and original timestamp, and records the new stanza id on the row. Then it
     * sends according to the row type: TEXT, CONTACT and LOCATION are sent at once and marked
     * SENT, FILE goes through sendFile, and other types are not sent. Finally the client is told
     * to refresh statuses for that chat. Callers catch NotConnectedException and
     * NullPointerException.
     */
    private void sendMessage(long msgID) throws SmackException.NotConnectedException, NullPointerException {

        MessageLocalStoreDB mls = new MessageLocalStoreDB(getApplicationContext());
        mls.openDB();
        Cursor c = mls.getMessage(msgID);
        // The id is expected to match exactly one row; the column reads below use that first row.
        c.moveToFirst();

        String chatWith;
        String text;
        String type;
        //media
        String path;
        String size;
        String thumb;
        String duration;

        //name card
        String nameBitmap;
        String phone;
        String email;
        String address;
        String organization;
        String website;
        String event;

        //location
        String bitmap;
        String latitude;
        String longitude;

        String timestampRaw;
        long dbID = 0;

        dbID = c.getLong(c.getColumnIndex("_id"));
        chatWith = c.getString(c.getColumnIndex("chat_with"));
        text = c.getString(c.getColumnIndex("text"));
        type = c.getString(c.getColumnIndex("type"));
        timestampRaw = c.getString(c.getColumnIndex("timestamp"));

        path = c.getString(c.getColumnIndex("path"));
        size = c.getString(c.getColumnIndex("size"));
        thumb = c.getString(c.getColumnIndex("thumb"));
        duration = c.getString(c.getColumnIndex("duration"));

        nameBitmap = c.getString(c.getColumnIndex("name_bitmap"));
        phone = c.getString(c.getColumnIndex("phone"));
        email = c.getString(c.getColumnIndex("email"));
        address = c.getString(c.getColumnIndex("address"));
        organization = c.getString(c.getColumnIndex("organization"));
        website = c.getString(c.getColumnIndex("website"));
        event = c.getString(c.getColumnIndex("event"));

        bitmap = c.getString(c.getColumnIndex("bitmap"));
        latitude = c.getString(c.getColumnIndex("latitude"));
        longitude = c.getString(c.getColumnIndex("longitude"));

        Message message;
        if(chatWith.contains("@conference")){
            message = new Message(chatWith, Message.Type.groupchat);
        }else{
            message = new Message(chatWith, Message.Type.chat);
        }
        message.setBody(text);

        // Smack assigns the stanza id when the Message is built. Writing it to the row before
        // sending lets the SENT update below and incoming receipts, both matched on chat_with and
        // stanza_id, find this row. Each resend builds a new Message, so the stored id is
        // overwritten every time.
        String stanzaID = message.getStanzaId();
        ContentValues cv = new ContentValues();
        cv.put("stanza_id", stanzaID);
        appContext.getContentResolver().update(DBProvider.URI_UPDATE_STANZA_ID, cv, "_id=?", new String[]{String.valueOf(msgID)});

        // Carries the row's stored timestamp string, not the send time, so a message resent after
        // reconnecting keeps its original time.
        ExtensionTimestamp extTimestamp = new ExtensionTimestamp();
        extTimestamp.setTimestamp(timestampRaw);
        message.addExtension(extTimestamp);

        // The status becomes SENT only after sendStanza returns. On NotConnectedException the row
        // keeps its previous status.
        if (type.equals("TEXT")) {
            try {
                xmppConnection.sendStanza(message);
                ContentValues values = new ContentValues();
                values.put("status", "SENT");
                appContext.getContentResolver().update(DBProvider.URI_UPDATE_MESSAGE_STATUS, values, "chat_with=? AND stanza_id=?", new String[]{chatWith, stanzaID});
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        } else if (type.equals("FILE")) {
            // File rows may need an upload first. sendFile adds the file extension and marks the
            // row SENT itself, so this branch does no status update here.
            sendFile(thumb, path, size, dbID, message, chatWith, duration);
        } else if (type.equals("CONTACT")) {
            // Each name-card field is copied from the row as it is, nulls included.
            ExtensionNameCard extNameCard = new ExtensionNameCard();
            if (nameBitmap != null) extNameCard.setNameBitmap(nameBitmap);
            else extNameCard.setNameBitmap(null);
            if (phone != null) extNameCard.setPhone(phone);
            else extNameCard.setPhone(null);
            if (email != null) extNameCard.setEmail(email);
            else extNameCard.setEmail(null);
            if (address != null) extNameCard.setAddress(address);
            else extNameCard.setAddress(null);
            if (organization != null) extNameCard.setOrganization(organization);
            else extNameCard.setOrganization(null);
            if (website != null) extNameCard.setWebsite(website);
            else extNameCard.setWebsite(null);
            if (event != null) extNameCard.setEvent(event);
            else extNameCard.setEvent(null);
            message.addExtension(extNameCard);

            try {
                xmppConnection.sendStanza(message);
                ContentValues values = new ContentValues();
                values.put("status", "SENT");
                appContext.getContentResolver().update(DBProvider.URI_UPDATE_MESSAGE_STATUS, values, "chat_with=? AND stanza_id=?", new String[]{chatWith, stanzaID});
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        } else if (type.equals("LOCATION")) {
            // Location fields are set only when the row has them; missing ones are left unset on
            // the extension.
            ExtensionLocation extLocation = new ExtensionLocation();
            if (bitmap != null) extLocation.setBitmap(bitmap);
            if (latitude != null) extLocation.setLatitude(latitude);
            if (longitude != null) extLocation.setLongitude(longitude);
            message.addExtension(extLocation);

            try {
                xmppConnection.sendStanza(message);
                ContentValues values = new ContentValues();
                values.put("status", "SENT");
                appContext.getContentResolver().update(DBProvider.URI_UPDATE_MESSAGE_STATUS, values, "chat_with=? AND stanza_id=?", new String[]{chatWith, stanzaID});
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

        }

        // Runs after every type branch, including FILE, whose upload has already finished here
        // because SyncHttpClient blocks. A missing client is caught as NullPointerException.
        try {
            mCallback.updateMessageStatus(chatWith);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        c.close();
        if (mls != null) {
            mls.closeDB();
        }
    }

    /**
     * Checks whether the file is already on the server and uploads it when it is not, then sends
     * the message carrying its URL. For USERNAME '15551234567@SERVICE' and path
     * '/sdcard/x/pic.jpg', uploadPath is 'uploads/15551234567/uploaded_files/' and URL_uploadPath
     * is 'uploads/15551234567/uploaded_files/pic.jpg'. Existence is judged by that name only. Any
     * reply other than the two expected strings sends nothing.
     */
    private void sendFile(final String thumb, final String path, final String size, final long msgID, final Message m, final String chatWith, final String duration) {
        final File file = new File(path);
        final String uploadPath = "uploads/" + USERNAME.substring(0, USERNAME.indexOf("@")) + "/uploaded_files/";
        final String URL_uploadPath = uploadPath + file.getName();

        Map<String, String> reqData = new HashMap<>();
        reqData.put("file_path", URL_uploadPath);
        // The reply is trimmed before it is compared with the two exact strings below.
        String response = NetworkHelper.doConnection("http://" + QiveConfig.HOST + "/qive/FileExistenceCheck.php", reqData).trim();
        if (response.equals("File not exists")) {
            // SyncHttpClient runs the request and its callbacks on the calling thread, so
            // sendFile, and sendMessage above it, return only after the upload has finished.
            AsyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();
            try {
                params.put("path", uploadPath);
                params.put("file", file);
            } catch (FileNotFoundException e) {
                Log.e("RequestParams:", e.toString());
            }
            client.post("http://" + QiveConfig.HOST + "/qive/UploadFile.php", params, new TextHttpResponseHandler() {

                // flag is the threshold the next progress value must beat. Progress 37 sends an
                // update and sets flag to 39, so 38 and 39 are skipped and 40 is sent next. A
                // one-digit value sets flag to 9, so 10 comes next, and 100 also sets 9. The
                // client therefore gets about one update per ten percent.
                short flag = 0;

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    int progress = (int) (bytesWritten * 100 / totalSize);
                    try {
                        if (progress > flag) {
                            mCallback.showProgressBar(msgID, progress);
                            String progStr = String.valueOf(progress);
                            if (progStr.length() == 2)
                                flag = Short.parseShort(progStr.charAt(0) + "9");
                            else
                                flag = 9;
                        }
                    } catch (RemoteException e) {
                        Log.e("sendFile:", e.toString());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    System.out.println("Server response:" + response + " statusCode : " + statusCode);
                    flag = 0;
                    if (response.equals("Success")) {
                        sendFileMessage(thumb, URL_uploadPath, size, m, chatWith, duration);
                        try {
                            mCallback.showProgressBar(msgID, 101);
                        } catch (RemoteException e) {
                            Log.e("sendFile-asynctask:", e.toString());
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // This callback runs on the worker thread, so the toast is posted to the
                        // main looper, where Toast must be shown.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Sorry. The file can't be uploaded !!!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                // A failed upload only resets the throttle. The row status is not changed and the
                // client gets no marker.
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    System.out.println("Failure : " + response);
                    flag = 0;
                }
            });
        } else if (response.equals("File exists")) {
            // An already uploaded file of the same name is reused without uploading again.
            sendFileMessage(thumb, URL_uploadPath, size, m, chatWith, duration);
        }
    }

    private void sendFileMessage(String thumb, String path, String size, Message m, String chatWith, String duration) {
        ExtensionFile extFile = new ExtensionFile();
        if (thumb != null) extFile.setThumbString(thumb);
        else extFile.setThumbString(null);
        extFile.setFileURL("http://" + QiveConfig.HOST + "/qive/" + path);
        extFile.setFileSize(size);
        if (duration != null) {
            extFile.setMediaDuration(duration);
        }

        m.addExtension(extFile);
        try {
            xmppConnection.sendStanza(m);
            Log.i("sendMessage-xml:", String.valueOf(m.toXML()));
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        values.put("status", "SENT");
        // m.getStanzaId() is the id that sendMessage stored on the row, so this update reaches the
        // same row.
        appContext.getContentResolver().update(DBProvider.URI_UPDATE_MESSAGE_STATUS, values, "chat_with=? AND stanza_id=?", new String[]{chatWith, m.getStanzaId()});
    }

    /**
     * Downloads a received file, saves it to external storage, points the row's path at the local
     * copy and reports completion. It blocks the calling thread, which is downloadMedia's worker.
     */
    private void downloadInsertMedia(final String fileSrc, final long fileID) {

        SyncHttpClient client = new SyncHttpClient();

        String subStr = fileSrc.substring(fileSrc.lastIndexOf("/") + 1, fileSrc.length()).replace(" ", "%20");
        String subStr2 = fileSrc.substring(0, fileSrc.lastIndexOf("/") + 1);
        subStr2 = subStr2 + subStr;
        System.out.println("MessagingService : " + subStr2);
        // The same ten-percent throttle as the upload applies, through the flag field below.
        client.post(subStr2, new AsyncHttpResponseHandler() {
            short flag = 0;

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);

                int progress = (int) (bytesWritten * 100 / totalSize);
                System.out.println("Service progress : " + progress + " " + bytesWritten + " " + totalSize);
                if (progress > flag) {
                    try {
                        mCallback.showProgressBar(fileID, progress);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    String progStr = String.valueOf(progress);
                    if (progStr.length() == 2)
                        flag = Short.parseShort(progStr.charAt(0) + "9");
                    else
                        flag = 9;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                // The local file name is the raw last segment of the source URL, without the %20
                // encoding.
                String fileName = fileSrc.substring(fileSrc.lastIndexOf("/") + 1);

                File f = null;
                String fileType = HelperFile.getFileType(fileSrc);
                System.out.println("File type : " + fileType);
                // The folder is chosen by the MIME family HelperFile reports for the URL; a null
                // or unmatched type goes to the general files folder. mkdirs creates any missing
                // parent folders.
                if (fileType != null && fileType.contains("image")) {
                    f = new File(Environment.getExternalStorageDirectory() + "/Qive/Media/Qive Images");
                } else if (fileType != null && fileType.contains("video")) {
                    f = new File(Environment.getExternalStorageDirectory() + "/Qive/Media/Qive Videos");
                } else if (fileType != null && fileType.contains("audio")) {
                    f = new File(Environment.getExternalStorageDirectory() + "/Qive/Media/Qive Audios");
                } else {
                    f = new File(Environment.getExternalStorageDirectory() + "/Qive/Files");
                }
                if (!f.exists()) {
                    f.mkdirs();
                }
                File file = new File(f.getAbsolutePath(), fileName);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        Log.e("MessagingService", e.toString());
                    }
                }
                // FileOutputStream replaces the contents of an existing file that has the same
                // name.
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    fos.write(binaryData);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The database path is updated only after the bytes are written, and 101 is then
                // reported. On failure onFailure reports 102 and leaves the row unchanged.
                MessageLocalStoreDB dbHelper = new MessageLocalStoreDB(getApplicationContext());
                dbHelper.openDB();

                dbHelper.updateFilePath(fileID, file.getAbsolutePath());
                dbHelper.closeDB();

                try {
                    mCallback.showProgressBar(fileID, 101);
                } catch (RemoteException e) {
                    Log.e("downloadMedia:", e.toString());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                System.out.println("Download failure : " + statusCode);
                try {
                    mCallback.showProgressBar(fileID, 102);
                } catch (RemoteException e) {
                    Log.e("downloadMedia:", e.toString());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void processPacket(final Stanza packet) throws SmackException.NotConnectedException {

        // Smack calls this for each Message stanza; the work moves to a new thread so the listener
        // returns at once. Error messages are dropped. Group messages are split into room and
        // sender, subject changes are stored, and the user's own reflected messages are dropped.
        // Profile-update, status and typing extensions are handled as side notices. An invitation
        // joins the room and stops. Otherwise a message with a timestamp and no status extension
        // becomes a stored incoming row.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = (Message) packet;

                String fromWHO = message.getFrom();

                if (message.getType().equals(Message.Type.error)) {
                    Log.i("ERRORED MESSAGE", "");
                    return;
                }

                String type = "1";

                String uName = "0";
                if (message.getType().equals(Message.Type.groupchat)) {
                    if (fromWHO.contains("/")) {
                        StringTokenizer parser = new StringTokenizer(fromWHO);
                        fromWHO = parser.nextToken("/");
                        uName = parser.nextToken("/");
                        // A groupchat message with a subject is stored as the group's new subject
                        // rather than as a chat line.
                        if (message.getSubject() != null) {
                            MessageLocalStoreDB db = new MessageLocalStoreDB(getApplicationContext());
                            db.openDB();
                            db.updateGroupSubject(fromWHO, message.getSubject());
                            db.closeDB();
                            return;
                        }
                        // ignore own messages reflected by the room
                        if (uName.equals(USERNAME)) {
                            return;
                        }
                        // Also dropped when the room JID itself ends with USERNAME.
                        if (fromWHO.endsWith(USERNAME)) {
                            Log.i("Called", "self receiver");
                            return;
                        }
                    } else return;
                }

                // fromWHO is reassigned above, so this final copy is what the receipt thread below
                // captures.
                final String chatFrom = fromWHO;

                ExtensionProfileUpdate extProfileUpdate = (ExtensionProfileUpdate) message
                        .getExtension("profile_update",
                                "profile_update:namespace");
                // Another user changed their profile. Their vCard is reloaded on a separate
                // thread, and processing of this stanza continues.
                if (extProfileUpdate != null) {
                    String userJID = extProfileUpdate.getjId();
                    try {
                        //update the name for received message
                        apiMessagingService.getUserVcard(userJID);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                final String stanzaID = packet.getStanzaId();

                ExtensionTimestamp extTimestamp = (ExtensionTimestamp) message
                        .getExtension(ExtensionTimestamp.ELEMENT,
                                ExtensionTimestamp.NAMESPACE);

                ExtensionMessageStatus extMessageStatus = (ExtensionMessageStatus) message.getExtension("message_status", "message_status:namespace");
                // A receipt names the stanza id of one of this user's outgoing messages. The row
                // matching the sender's JID and that id gets the reported status, e.g. DELIVERED.
                if (extMessageStatus != null) {
                    ContentValues values = new ContentValues();
                    values.put("status", extMessageStatus.getStatus());
                    appContext.getContentResolver().update(DBProvider.URI_UPDATE_MESSAGE_STATUS, values, "chat_with=? AND stanza_id=?", new String[]{fromWHO, extMessageStatus.getStanzaId()});
                    try {
                        mCallback.updateMessageStatus(fromWHO);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                // The client receives the full sender JID, resource included, for the typing
                // indicator.
                ExtensionTyping extTyping = (ExtensionTyping) message
                        .getExtension("typing", "typing:namespace");
                if (extTyping != null) {
                    String tMessage = message.getFrom();
                    try {
                        mCallback.updateUserTyping(tMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }


                ExtensionGroupInvitation extGroupInvitation = (ExtensionGroupInvitation) message
                        .getExtension("group_invitation", "group_invitation:namespace");

                // Invitations built by groupRequestUser always carry a timestamp, which is used as
                // the group's creation time. The return keeps the invitation from being stored as
                // a chat line.
                if (extGroupInvitation != null) {
                    System.out.println("ExtensionGroupInvitation");
                    String groupJID = extGroupInvitation.getGroupJid();
                    String groupSubject = extGroupInvitation.getGroupSubject();
                    String timestamp = extTimestamp.getTimestamp();
                    groupRequestReceived(groupJID, groupSubject, fromWHO, Long.valueOf(timestamp));
                    return;
                }

                // Receipts carry a timestamp as well and are excluded by the status check. Typing
                // and profile-update notices carry none, so they are not stored either.
                if (extTimestamp != null && extMessageStatus == null && extGroupInvitation == null) {

                    // The timestamp is the sender's epoch-millisecond string, stored as a number
                    // so rows sort by it.
                    long timestamp = Long.parseLong(extTimestamp.getTimestamp());

                    ContentValues values = new ContentValues();
                    values.put("chat_with", fromWHO);
                    values.put("direction", "IN");
                    values.put("stanza_id", stanzaID);

                    ExtensionFile extFile = (ExtensionFile) message
                            .getExtension("file",
                                    "file:namespace");

                    ExtensionNameCard extNameCard = (ExtensionNameCard) message.getExtension("namecard", "namecard:namespace");

                    ExtensionLocation extLocation = (ExtensionLocation) message
                            .getExtension("location",
                                    "location:namespace");

                    ExtensionGroupImage extGroupImage = (ExtensionGroupImage) message
                            .getExtension("group_image",
                                    "group_image:namespace");

                    // The first extension found sets the row type, checked in this order: file,
                    // contact, location, group image. A message with none of them is TEXT.
                    if (extFile != null) {
                        values.put("type", "FILE");
                    } else if (extNameCard != null) {
                        values.put("type", "CONTACT");
                    } else if (extLocation != null) {
                        values.put("type", "LOCATION");
                    } else if (extGroupImage != null) {
                        type = "CHANGE_GRP_ICON";
                        System.out.println("GROUP ICON CHANGED =" + extGroupImage.getGroupId());
                        String imageEncoded = extGroupImage.getBitmap();
                        String userId = extGroupImage.getUserId();
                        System.out.println("IMAGE ENCODED =" + userId);
                        MessageLocalStoreDB db = new MessageLocalStoreDB(getApplicationContext());
                        db.openDB();
                        db.updateGroupPic(fromWHO,imageEncoded);
                        db.closeDB();
                        // a new group icon is stored as the group's photo, not as a chat message
                        return;
                    } else {
                        values.put("type", "TEXT");
                    }

                    // Control-only messages send the literal body 'null', but only messages that
                    // passed the checks above reach this point.
                    values.put("text", message.getBody());

                    values.put("status", "UNREAD");
                    values.put("sender", uName);
                    values.put("timestamp", timestamp);

                    // For a given message usually only one of these three blocks finds its
                    // extension. The others throw on the null extension and are caught, so their
                    // columns stay out of the row.
                    try {
                        values.put("path", extFile.getFileURL());
                        values.put("size", extFile.getFileSize());
                        values.put("thumb", extFile.getThumbString());
                        values.put("duration", extFile.getMediaDuration());
                    } catch (NullPointerException e) {
                        Log.e("MessagingService", e.toString());
                    }

                    try {
                        values.put("name_bitmap", extNameCard.getNameBitmap());
                        values.put("phone", extNameCard.getPhone());
                        values.put("email", extNameCard.getEmail());
                        values.put("address", extNameCard.getAddress());
                        values.put("organization", extNameCard.getOrganization());
                        values.put("website", extNameCard.getWebsite());
                        values.put("event", extNameCard.getEvent());
                    } catch (NullPointerException e) {
                        Log.e("MessagingService", e.toString());
                    }

                    try {
                        values.put("bitmap", extLocation.getBitmap());
                        values.put("latitude", extLocation.getLatitude());
                        values.put("longitude", extLocation.getLongitude());
                    } catch (NullPointerException e) {
                        Log.e("MessagingService", e.toString());
                    }

                    System.out.println("Inserting message in db");
                    // Inserting through the provider URI, rather than the helper class, lets
                    // content observers on that URI see the new row.
                    appContext.getContentResolver().insert(DBProvider.URI_INSERT_MESSAGE, values);

                    // No notification while the chat with this sender is open on screen.
                    if (fromWHO != null && !fromWHO.equals(chatIsOnWith)) {
                        showMessageNotification();
                    }

                    // Delivery receipts go only to one-to-one senders. They reuse the incoming
                    // stanza id, which matches the id the sender stored on its own row in
                    // sendMessage.
                    if (!fromWHO.contains("@conference")) {
                        //---send message receipt---
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sendMessageStatus("DELIVERED", stanzaID, chatFrom);
                                } catch (SmackException.NotConnectedException e) {
                                    Log.e("precessPacket", e.toString());
                                } catch (NullPointerException e) {
                                    Log.e("precessPacket", e.toString());
                                }
                            }
                        });
                        thread.start();
                    }

                    // Unlike the other callback uses, this one checks for null first.
                    try {
                        if (mCallback != null) {
                            mCallback.updateMessageReceived(fromWHO);
                        }
                    } catch (RemoteException e) {
                        Log.e("Service_updateUI-remote", e.toString());
                    } catch (NullPointerException e) {
                        Log.e("Service_updateUI-null", e.toString());
                    }
                }
            }
        });

        if (thread.getState() == Thread.State.NEW) {
            thread.start();
        }
    }

    private void showMessageNotification() {
        Context context = getApplicationContext();
        MessageLocalStoreDB db = new MessageLocalStoreDB(context);
        db.openDB();
        // getUnreadContacts counts chats with unread rows. At zero nothing is posted, and an
        // existing notification is left as it is.
        int unReadContacts = db.getUnreadContacts();
        if (unReadContacts > 0) {
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
            notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notification.setAutoCancel(true);
            android.support.v4.app.NotificationCompat.InboxStyle style = new android.support.v4.app.NotificationCompat.InboxStyle();

            Cursor cursor = db.selectUnreadData();
            int totalUnreadCount = cursor.getCount();
            Intent notificationIntent = null;
            PendingIntent contentIntent = null;

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            notification.setContentTitle(getApplicationContext().getString(R.string.app_name));
            // For example '5 new messages from 2 chats'.
            notification.setContentText(totalUnreadCount + " new messages from " + unReadContacts + " chats");

            // With one unread chat, the inbox lines are that chat's messages, its photo is the
            // large icon, and a tap opens ActivityChat for it. With several chats, each line is
            // prefixed with the chat name and a tap opens the main screen.
            if (unReadContacts == 1) {//single chat
                String chatWith = null;
                String name = null;
                String photo = null;
                // The first row supplies the chat name, the JID and the photo. Every row adds one
                // inbox line.
                while (cursor.moveToNext()) {
                    if (name == null) {
                        name = cursor.getString(cursor.getColumnIndex("name"));
                        notification.setNumber(totalUnreadCount);
                        style.setBigContentTitle(name);
                        chatWith = cursor.getString(cursor.getColumnIndex("chat_with"));
                    }
                    if (photo == null) {
                        photo = cursor.getString(cursor.getColumnIndex("photo"));
                        if (photo != null) {
                            // Stored photos are Base64 JPEG strings. Without one, the default
                            // avatar drawable is used; either image is cropped to a circle.
                            byte[] bytePhoto = Base64.decode(photo, Base64.DEFAULT);
                            Bitmap notificationBitmap = BitmapFactory.decodeByteArray(bytePhoto, 0, bytePhoto.length);
                            Bitmap circularBitmap = HelperImage.getCircleBitmap(notificationBitmap);
                            notification.setLargeIcon(circularBitmap);
                        } else {
                            Bitmap notificationBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rs_cont_avatar);
                            Bitmap circularBitmap = HelperImage.getCircleBitmap(notificationBitmap);
                            notification.setLargeIcon(circularBitmap);
                        }
                    }
                    String text = cursor.getString(cursor.getColumnIndex("text"));
                    String msgType = cursor.getString(cursor.getColumnIndex("type"));

                    // sender holds the nick stored by processPacket; '/Smack' is added to match
                    // user keys, e.g. '15551234567@SERVICE/Smack'. Without a stored name, the
                    // replace strips the domain part and leaves the number, e.g. '15551234567'.
                    if (chatWith.contains("@conference")) {
                        String groupSender = cursor.getString(cursor.getColumnIndex("sender"))+"/Smack";
                        if (db.getUserName(groupSender) != null) {
                            groupSender = db.getUserName(groupSender);
                            text = groupSender + " : " + text;
                        } else {
                            groupSender = groupSender.replace("@qive/Smack", "");
                            text = groupSender + " : " + text;
                        }
                    }

                    // Non-text rows show only their kind. Files are labelled from the MIME family
                    // of their path.
                    if (msgType.equals("TEXT")) {
                        style.addLine(text);
                    } else if (msgType.equals("CONTACT")) {
                        style.addLine("Contact");
                    } else if (msgType.equals("LOCATION")) {
                        style.addLine("Location");
                    } else if (msgType.equals("FILE")) {
                        String path = cursor.getString(cursor.getColumnIndex("path"));
                        String type = HelperFile.getFileType(path);
                        if (type.contains("image"))
                            style.addLine("Image");
                        else if (type.contains("video"))
                            style.addLine("Video");
                        else
                            style.addLine("File");
                    }
                }

                // The extras identify the chat and its unread count for ActivityChat. The back
                // stack puts the main screen behind it.
                notificationIntent = new Intent(context, ActivityChat.class);
                notificationIntent.putExtra("userJid", chatWith);
                notificationIntent.putExtra("unreadCount", totalUnreadCount);
                notificationIntent.putExtra("lastMessageUnread", true);
                notificationIntent.putExtra("intent_started_from", "service");

                stackBuilder.addNextIntent(notificationIntent);
                stackBuilder.addParentStack(ActivityMainScreen.class);

                // A time-based request code and FLAG_CANCEL_CURRENT make the extras from this call
                // replace those of any earlier pending intent.
                contentIntent = stackBuilder.getPendingIntent((int)System.currentTimeMillis(), PendingIntent.FLAG_CANCEL_CURRENT);
            } else {//multi chat

                String chatWith = null;
                String name = null;
                // In the multi-chat case the badge number is the count of chats, not of messages.
                notification.setNumber(unReadContacts);
                style.setBigContentTitle(getApplicationContext().getString(R.string.app_name));

                while (cursor.moveToNext()) {
                    String msg = null;
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    msg = name + " : " + cursor.getString(cursor.getColumnIndex("text"));
                    String msgType = cursor.getString(cursor.getColumnIndex("type"));
                    chatWith = cursor.getString(cursor.getColumnIndex("chat_with"));

                    //for group
                    if (chatWith.contains("@conference")) {
                        // Group lines read 'sender @ group : text', e.g. 'Ann @ Team : Image'.
                        // Sender names are resolved the same way as in the single-chat branch.
                        String groupSender = cursor.getString(cursor.getColumnIndex("sender"))+"/Smack";
                        if (db.getUserName(groupSender) != null) {
                            groupSender = db.getUserName(groupSender);
                            msg = groupSender + " @ " + name + " : " + cursor.getString(cursor.getColumnIndex("text"));
                        } else {
                            groupSender = groupSender.replace("@qive/Smack", "");
                            msg = groupSender + " @ " + name + " : " + cursor.getString(cursor.getColumnIndex("text"));
                        }
                        // This rebuild, based on the row type, overrides the text-only line
                        // composed just above.
                        if (msgType.equals("TEXT")) {
                            msg = groupSender + " @ " + name + " : " + cursor.getString(cursor.getColumnIndex("text"));
                        } else if (msgType.equals("CONTACT")) {
                            msg = groupSender + " @ " + name + " : Contact";
                        } else if (msgType.equals("LOCATION")) {
                            msg = groupSender + " @ " + name + " : Location ";
                        } else if (msgType.equals("FILE")) {
                            String path = cursor.getString(cursor.getColumnIndex("path"));
                            String type = HelperFile.getFileType(path);
                            if (type.contains("image"))
                                msg = groupSender + " @ " + name + " : Image";
                            else if (type.contains("video"))
                                msg = groupSender + " @ " + name + " : Video";
                            else
                                msg = groupSender + " @ " + name + " : File";
                        } else {
                            msg = null;
                        }
                    } else {
                        // One-to-one lines use ' @ ' before text but ' : ' before a kind label,
                        // e.g. 'Ann @ hello' and 'Ann : Contact'.
                        if (msgType.equals("TEXT")) {
                            msg = name + " @ " + cursor.getString(cursor.getColumnIndex("text"));
                        } else if (msgType.equals("CONTACT")) {
                            msg = name + " : Contact";
                        } else if (msgType.equals("LOCATION")) {
                            msg = name + " : Location ";
                        } else if (msgType.equals("FILE")) {
                            String path = cursor.getString(cursor.getColumnIndex("path"));
                            String type = HelperFile.getFileType(path);
                            if (type.contains("image"))
                                msg = name + " : Image";
                            else if (type.contains("video"))
                                msg = name + " : Video";
                            else
                                msg = name + " : File";
                        }
                    }

                    style.addLine(msg);
                }

                notificationIntent = new Intent(context, ActivityMainScreen.class);
                contentIntent = PendingIntent.getActivity(getApplicationContext(), (int)System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            cursor.close();
            db.closeDB();

            // The same counts appear in the expanded view's summary.
            style.setSummaryText(totalUnreadCount + " new messages from " + unReadContacts + " chat");

            notification.setSmallIcon(R.drawable.notify_qive_msg)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setStyle(style)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.qive_action_bar_chat))
                    .setContentIntent(contentIntent)
                    .setDefaults(android.app.Notification.DEFAULT_SOUND)
                    .setAutoCancel(true);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each call replace the previous notification instead of stacking
            // a new one.
            manager.notify(0, notification.build());
        }
    }

    public void connectToGroup() {
        final MessageLocalStoreDB db = new MessageLocalStoreDB(this);
        db.openDB();
        Cursor c = db.getAllGroups();
        List<String> list = new ArrayList<>();
        // The group ids are read first and the database closed before any join thread starts.
        while (c.moveToNext()) {
            list.add(c.getString(c.getColumnIndex("group_id")));
        }
        c.close();
        db.closeDB();

        // Joins each stored room on its own thread. History is limited to messages after the
        // group's latest stored one, so the room replays only what arrived while the user was
        // offline. Finally 'last_time' in QIVE_SP is set to the current time.
        for (final String m : list) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // A null manager is caught here and again when join is called on the null
                    // room.
                    MultiUserChat muc = null;
                    try {
                        muc = manager
                                .getMultiUserChat(m);
                    } catch (NullPointerException e) {
                        Log.e("MessagingService", e.toString());
                    }

                    // history is requested since the latest stored message of the group
                    db.openDB();

                    // Stays 0 when the group has no stored message or the lookup throws. A
                    // DiscussionHistory with no limit set then asks for the room's default
                    // history.
                    long timestamp = 0;
                    try {
                        timestamp = db.getLastMsgTimestamp(m);
                    } catch (CursorIndexOutOfBoundsException e) {
                        Log.e("MessagingService", e.toString());
                    } catch (NumberFormatException e) {
                        Log.e("MessagingService", e.toString());
                    } catch (IllegalStateException e) {
                        Log.e("MessagingService", e.toString());
                    } catch (NullPointerException e) {
                        Log.e("MessagingService", e.toString());
                    }

                    db.closeDB();

                    DiscussionHistory history = new DiscussionHistory();
                    // The stored timestamp is in epoch milliseconds, which is what Date expects.
                    if(timestamp != 0){
                        Date d = new Date(timestamp);
                        history.setSince(d);
                    }

                    try {
                        // The nickname is USERNAME, which processPacket compares against to drop
                        // the user's own reflected messages.
                        muc.join(USERNAME, null, history, SmackConfiguration.getDefaultPacketReplyTimeout());
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        Log.e("MessagingService", e.toString());
                    }
                }
            });
            thread.start();
        }

        // remember when the groups were last joined
        SharedPreferences sp = getSharedPreferences("QIVE_SP", MODE_PRIVATE);
        // commit() writes synchronously on the calling connector thread.
        sp.edit().putLong("last_time", System.currentTimeMillis()).commit();
    }

    public void changeGroupSubjectMethod(String room, String subject) throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        MultiUserChat muc = manager
                .getMultiUserChat(room);
        // The user joins the room before changing the subject. Failures are thrown to the binder
        // method, which catches them.
        muc.join(USERNAME);
        muc.changeSubject(subject);
        Log.i("called from service", room + " = " + subject);
    }


    private void sendMessageStatus(String status, String stanzaID, String jid) throws SmackException.NotConnectedException, NullPointerException {

        // A receipt is a one-to-one chat message carrying the status and the referenced stanza id.
        // processPacket on the other side matches it to its row.
        ExtensionMessageStatus ext = new ExtensionMessageStatus();
        ext.setStanzaId(stanzaID);
        ext.setStatus(status);
        Message message = new Message(jid, Message.Type.chat);
        message.addExtension(ext);

        ExtensionTimestamp extTimestamp = new ExtensionTimestamp();
        extTimestamp.setTimestamp(String.valueOf(System.currentTimeMillis()));
        message.addExtension(extTimestamp);

        // The literal body 'null' is shared by all control-only messages: receipts, typing,
        // invitations and profile updates.
        message.setBody("null");
        xmppConnection.sendStanza(message);
        // The stored copy is removed only after sendStanza returns. For receipts that were never
        // stored, such as the DELIVERED ones from processPacket, the remove has nothing to remove.
        getSharedPreferences("receipt_sp", MODE_PRIVATE).edit().remove(stanzaID).commit();
    }

    private void sendTypingMessage(String jid) throws SmackException.NotConnectedException {
        // Typing notices go only to JIDs in listOnlineUsers, which holds full JIDs with resource,
        // so jid must be given in that form to match.
        if (listOnlineUsers != null && listOnlineUsers.contains(jid)) {
            ExtensionTyping ext = new ExtensionTyping();

            Message message = new Message(jid, Message.Type.chat);
            message.addExtension(ext);
            message.setBody("null");
            xmppConnection.sendStanza(message);
            Log.d("Typing send", String.valueOf(message.toXML()));
        }
    }

    /**
     * Binder entry points for clients. Most send or load work on new threads. addNewGrp,
     * changeGroupSubject, changeGroupAvatar, getLoadVcard and getLastSeen make their XMPP calls
     * directly on the calling binder thread, so the caller waits for them.
     */
    private MessagingServiceAPI.Stub apiMessagingService = new MessagingServiceAPI.Stub() {

        // Only one client callback is kept; a second registration replaces the first.
        @Override
        public void registerCallback(MessagingServiceAPI callback) {
            mCallback = callback;
            System.out.println("Call back registered in service");

        }

        @Override
        public void unregisterCallback() {
            mCallback = null;
        }

        @Override
        public void sendMessageRequest(final long msgID) throws RemoteException {
            // The send blocks, for file uploads especially, so it runs on a new thread and the
            // binder call returns at once.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        sendMessage(msgID);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }

        @Override
        public void sendGrpMessage(String grpName) throws RemoteException {
        }

        // Resends every unsent row, not only images.
        @Override
        public void sendImageRequest() throws RemoteException {
            checkUnsentMessages();
        }

        @Override
        public void sendReadReceiptRequest(final String status, final String stanzaID, final String jid) throws RemoteException {
            // The receipt is persisted before the send attempt, so a receipt that fails now is
            // resent by checkUnsentReceipts after the next login.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //save the receipt until it is sent; unsent ones are sent again after reconnecting
                    getSharedPreferences("receipt_sp", MODE_PRIVATE)
                            .edit().putString(stanzaID, status + ";" + stanzaID + ";" + jid).commit();
                    try {
                        sendMessageStatus(status, stanzaID, jid);
                    } catch (SmackException.NotConnectedException e) {
                        Log.e("sendReadReceiptRequest", e.toString());
                    } catch (NullPointerException e) {
                        Log.e("sendReadReceiptRequest", e.toString());
                    }
                }
            });
            thread.start();
        }

        @Override
        public void chatOnWith(String chatWith) throws RemoteException {
            // Besides suppressing notifications for this chat, it asks for a presence subscription
            // to the peer so their presence changes arrive through presenceChanged.
            chatIsOnWith = chatWith;
            subscribeForRoster(chatWith);
        }

        @Override
        public void chatOffWith() throws RemoteException {
            chatIsOnWith = null;
        }

        @Override
        public void downloadMedia(final String fileSrc, final long fileID) {

            // Runs on its own thread because downloadInsertMedia blocks until the transfer ends.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadInsertMedia(fileSrc, fileID);
                }
            });
            thread.start();

        }

        @Override
        public void addNewGrp(String groupName, String newGroupName, String touch) {
            try {
                Log.i("", "Called add new grp..!!!" + newGroupName);
                // The room JID is newGroupName plus '@conference.SERVICE'. Joining a room that
                // does not exist creates it, after which the subject and the configuration from
                // Common are applied with the user's own JID as the initial member.
                MultiUserChat muc = MultiUserChatManager.getInstanceFor(xmppConnection).getMultiUserChat(newGroupName + "@conference.qive");
                muc.join(USERNAME);
                List<String> uName = new ArrayList<>();
                uName.add(USERNAME);
                muc.changeSubject(groupName);
                Common common = new Common(MessagingService.this);
                common.setConfig(muc, uName);


            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void groupRequestUser(final String groupJID, final String groupSubject, String normalUserJID, final String usersMobileWithPrefix) throws RemoteException {
            // Sends a group invitation as a one-to-one message to usersMobileWithPrefix. The
            // timestamp extension is required because the receiver's processPacket reads it as the
            // group's creation time.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ExtensionGroupInvitation extGroupInvitation = new ExtensionGroupInvitation();
                    extGroupInvitation.setGroupJid(groupJID);
                    extGroupInvitation.setGroupSubject(groupSubject);
                    extGroupInvitation.setGroupInvitationFrom(USERNAME);

                    Message message = new Message(usersMobileWithPrefix,
                            Message.Type.chat);
                    message.addExtension(extGroupInvitation);

                    ExtensionTimestamp extTimestamp = new ExtensionTimestamp();
                    extTimestamp.setTimestamp(String
                            .valueOf(System.currentTimeMillis()));
                    message.addExtension(extTimestamp);

                    message.setBody("null");

                    try {
                        xmppConnection.sendStanza(message);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }

        @Override
        public void changeGroupSubject(String groupJID, String newGroupSubject) {
            // Each of the three failures is printed and the call returns normally.
            try {
                changeGroupSubjectMethod(groupJID, newGroupSubject);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void changeGroupAvatar(final String groupJID) {
            System.out.println("Inside change " + groupJID);
            // Joins the room first, so the groupchat message below is sent as an occupant.
            MultiUserChat muc = manager
                    .getMultiUserChat(groupJID);
            try {
                muc.join(USERNAME);
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            File file = new File(Environment.getExternalStorageDirectory(), "/Qive/group/" + groupJID.substring(0, groupJID.indexOf("@")) + ".jpg");
            System.out.println(file.getPath());
            if (file.exists()) {
                // The image is decoded at about 80x80, compressed to JPEG quality 90 and
                // Base64-encoded. Receivers store that string as the group photo in processPacket.
                Bitmap drawable = HelperImage.decodeSampledBitmapFromResource(file.getPath(), 80, 80);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Bitmap b = Bitmap.createScaledBitmap(drawable, 80, 80, false);
                drawable.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byte[] finalImage = baos.toByteArray();
                String encodedImage = Base64.encodeToString(finalImage, Base64.DEFAULT);

                Message message = new Message(groupJID, Message.Type.groupchat);
                ExtensionGroupImage extGroupImage = new ExtensionGroupImage();
                extGroupImage.setBitmap(encodedImage);
                extGroupImage.setImageUrl("");
                extGroupImage.setGroupId(groupJID);
                extGroupImage.setUserId(USERNAME);
                message.addExtension(extGroupImage);
                ExtensionTimestamp extTimestamp = new ExtensionTimestamp();
                extTimestamp.setTimestamp(String.valueOf(System.currentTimeMillis()));
                message.addExtension(extTimestamp);
                try {
                    xmppConnection.sendStanza(message);
                    System.out.println("Send Pic " + String
                            .valueOf(message.toXML()));
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("Image not found" + file.getPath());
            }

        }


        /**
         * Syncs the phone contacts with their vCards from the server.
         * @return false if loading a vCard failed, true otherwise
         * @throws RemoteException
         */
        @Override
        public boolean getLoadVcard() throws RemoteException {

            // First pass: for every stored user that is not a group, the local part of the JID is
            // looked up in the device contacts, and the stored name is cleared when no match
            // exists. Second pass: with no new contact ids, every device contact with a phone
            // number is checked; otherwise only the new ids are. A number whose vCard has a
            // nickname becomes a stored user. Any Smack failure returns false.
            String userJID;
            String name;
            String phoneNumber = null;
            String nickName = null;
            String status = null;
            Vector<String> contacts = new Vector<>();

            MessageLocalStoreDB db = new MessageLocalStoreDB(getApplicationContext());
            db.openDB();
            // When no connection object exists, this starts the reconnect loop, but it does not
            // wait for it. vCard loads below may then fail and return false.
            if(isNetworkOn() && xmppConnection == null){
                runnableCheck.run();
            }
            System.out.println("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW ");
            Cursor c = db.selectAllUsers();
            if(c.getCount() != 0){
                while(c.moveToNext()){
                    userJID = c.getString(c.getColumnIndex("user_jid"));
                    if (userJID.contains("@conference"))
                        continue;
                    System.out.println(">>>>>>>>>>>>>>>> "+ userJID);
                    // '15551234567@SERVICE/Smack' split on '@' gives '15551234567' as the lookup
                    // number.
                    String s[] = userJID.split("@");
                    String ss = s[0];
                    System.out.println(">>>>>>>>>> "+ss);
                    Uri name1 = Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(ss));
                    Cursor cur = MessagingService.this.getContentResolver().query(name1, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
                    try {
                        if (cur != null && cur.getCount() > 0) {
                            cur.moveToNext();
                            String display_Name = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            System.out.println(">>>>>>>>>> "+display_Name);
                        } else {
                            System.out.println("No name ");
                            db.updateUser(userJID, null);
                        }
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                }
            }
            System.out.println("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW ");
            sessionManager =  SessionManager.getSessionManager(appContext);
            // Decides between the full scan and the incremental scan below.
            newContacts = autoSyncHelper.getNewAddedContacts();
            System.out.println("NNNNNnnnnnnnnnNNNNNNNNNNNNNNNNNNNNNNNN New users added : "+newContacts.size());
            if(newContacts.size() == 0) {
                try {


                    ContentResolver cr = getContentResolver();
                    Cursor cur1 = cr.query(
                            ContactsContract.Contacts.CONTENT_URI, null, null,
                            null, null);

                    if (cur1.getCount() > 0) {
                        while (cur1.moveToNext()) {

                            String id = cur1
                                    .getString(cur1
                                            .getColumnIndex(ContactsContract.Contacts._ID));
                            String name1 = cur1
                                    .getString(cur1
                                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            String rawID = cur1
                                    .getString(cur1
                                            .getColumnIndex(ContactsContract.Contacts.NAME_RAW_CONTACT_ID));
                            // HAS_PHONE_NUMBER is read as a string and parsed. Contacts without a
                            // number are skipped.
                            if (Integer
                                    .parseInt(cur1
                                            .getString(cur1
                                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                Cursor pCur = cr
                                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                null,
                                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                        + " = ?", new String[]{id},
                                                null);

                                try {
                                    while (pCur.moveToNext()) {
                                        String phoneNo = pCur
                                                .getString(pCur
                                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                        String display_Name = pCur.getString(pCur
                                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));


                                        if (display_Name == null) {
                                            display_Name = "";
                                        }


                                        // '+1 (555) 123-4567' becomes '15551234567'. A number
                                        // without '+' keeps only its digits and gets the
                                        // 'temp_country' preference prefixed, e.g. '44' plus
                                        // '0555123' gives '440555123'. Only '+' numbers are added
                                        // to contacts, whose size is only printed.
                                        if (phoneNo.startsWith("+")) {
                                            phoneNo = phoneNo.replaceAll("[^0-9]", "");
                                            contacts.add(phoneNo);
                                        } else {
                                            phoneNo = phoneNo.replaceAll("[^0-9]", "");
                                            phoneNo = sessionManager.getPreference("temp_country") + phoneNo;
                                        }

                                        System.out.println("Number : " + phoneNo + "Name :" + display_Name);
                                        try {
                                            VCard card = new VCard();

                                            // A vCard with a nickname marks a registered user;
                                            // others are skipped. Any Smack failure aborts the
                                            // whole sync with false, which skips
                                            // clearSyncedContacts; the finally block still closes
                                            // the database and resets the sync flag.
                                            card.load(xmppConnection, phoneNo + "@" + SERVICE);
                                            nickName = card.getNickName();
                                            status = card.getField("status");
                                            // Avatars are re-encoded as JPEG quality 100, then
                                            // Base64.
                                            if (nickName != null) {
                                                byte[] bytes = card.getAvatar();
                                                String encodedImage = null;
                                                if (bytes != null) {
                                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                                    byte[] b = baos.toByteArray();
                                                    encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                                                }
                                                ContentValues values = new ContentValues();
                                                values.put("user_jid", phoneNo + "@" + SERVICE + "/Smack");
                                                values.put("user_name", display_Name);
                                                values.put("user_photo", encodedImage);
                                                values.put("user_status", status);
                                                values.put("user_nickname", nickName);
                                                // When the number is already stored under a
                                                // different name, the name is updated first. The
                                                // insert then goes through the provider, which
                                                // decides how an existing key is handled.
                                                Cursor cursor1 = db.selectUser(phoneNo + "@" + SERVICE + "/Smack");
                                                if (cursor1.moveToNext()) {
                                                    String dbUserName = cursor1.getString(cursor1
                                                            .getColumnIndex("name"));
                                                    if (dbUserName == null) {
                                                        dbUserName = "";
                                                    }
                                                    if (!dbUserName.equals(display_Name)) {
                                                        db.updateUser(phoneNo + "@" + SERVICE + "/Smack", display_Name);
                                                    }
                                                    cursor1.close();
                                                }
                                                appContext.getContentResolver().insert(DBProvider.URI_INSERT_USER, values);
                                            }

                                        } catch (SmackException.NoResponseException e) {
                                            e.printStackTrace();
                                            return false;
                                        } catch (XMPPException.XMPPErrorException e) {
                                            e.printStackTrace();
                                            return false;
                                        } catch (SmackException.NotConnectedException e) {
                                            e.printStackTrace();
                                            return false;
                                        }
                                    }
                                    pCur.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                        }
                    }
                    System.out.println("Size contact : " + contacts.size());
                    System.out.println("Start loading vCard");
                    System.out.println("FINISHED : ");

                } catch (Exception ex) {
                    System.out.println("FINISHED ");
                    Log.e("Loading vCard:", ex.toString());
                } finally {
                    db.closeDB();
                    System.out.println("FINALLY ");
                    // A '1' or missing flag is reset to '0', the same rule the network receiver
                    // applies.
                    String syncInProgress = sessionManager.getPreference("contact_sync_in_progress");

                    if (syncInProgress != null) {
                        if (syncInProgress.equals("1"))
                            sessionManager.setPreference("contact_sync_in_progress", "0");
                    } else {
                        sessionManager.setPreference("contact_sync_in_progress", "0");
                    }

                }
            }else{
                // Only the new contact ids are processed. For a contact with several numbers, the
                // loop keeps overwriting phoneNumber and name, so only the last row is used.
                for(int i = 0;i<newContacts.size();i++){
                    name = null;
                    phoneNumber = null;
                    String newContactId = newContacts.get(i);
                    Cursor cc = MessagingService.this.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{newContactId}, null);
                    System.out.println("Cursor " + cc.getCount());
                    if (cc.getCount() > 0) {
                        while (cc.moveToNext()) {
                            phoneNumber = cc.getString(cc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            name = cc.getString(cc.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            System.out.println("ddddddddddddddddddNUmber " + phoneNumber + "current Name " + name);
                        }
                        cc.close();
                    }
                    // Contacts without a number are only logged. The number is normalized exactly
                    // as in the full scan.
                    if (phoneNumber != null) {
                        if (phoneNumber.startsWith("+")) {
                            phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
                        } else {
                            phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
                            phoneNumber = sessionManager.getPreference("temp_country") + phoneNumber;
                        }
                        System.out.println("Number : " + phoneNumber);
                        try {
                            VCard card = new VCard();

                            card.load(xmppConnection, phoneNumber + "@" + SERVICE);
                            nickName = card.getNickName();
                            status = card.getField("status");
                            if (nickName != null) {
                                byte[] bytes = card.getAvatar();
                                String encodedImage = null;
                                if (bytes != null) {

                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                    byte[] b = baos.toByteArray();
                                    encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                                }

                                ContentValues values = new ContentValues();
                                values.put("user_jid", phoneNumber + "@" + SERVICE + "/Smack");
                                values.put("user_name", name);
                                values.put("user_photo", encodedImage);
                                values.put("user_status", status);
                                values.put("user_nickname", nickName);
                                Cursor cursor1 = db.selectUser(phoneNumber + "@" + SERVICE + "/Smack");
                                if (cursor1.moveToNext()) {
                                    String dbUserName = cursor1.getString(cursor1
                                            .getColumnIndex("name"));
                                    if (dbUserName == null) {
                                        dbUserName = "";
                                    }
                                    if (!dbUserName.equals(phoneNumber)) {
                                        db.updateUser(phoneNumber + "@" + SERVICE + "/Smack", name);
                                    }
                                    cursor1.close();
                                }
                                appContext.getContentResolver().insert(DBProvider.URI_INSERT_USER,values);
                            }

                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                            return false;
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                            return false;
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        System.out.println("Contact number null");
                    }
                }
            }

            // Reached only when no vCard load failed, so new contact ids from a failed run stay
            // for the next sync.
            autoSyncHelper.clearSyncedContacts();
            return true;
        }

        @Override
        public boolean getUserVcard(final String USER_JID) throws RemoteException {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("getUserVcard : " + USER_JID);
                    String _USER_JID;
                    // '15551234567@SERVICE/Smack' becomes '15551234567@SERVICE'; a bare
                    // '15551234567' becomes '15551234567@' plus the domain. It returns true at
                    // once, while the load runs on the new thread.
                    if (USER_JID.contains("@"))
                        _USER_JID = USER_JID.replace("/Smack", "");
                    else
                        _USER_JID = USER_JID + "@qive";
                    System.out.println("Service getUserVcard: " + _USER_JID);

                    if (xmppConnection == null) Log.i("null", _USER_JID);
                    VCard vCard = new VCard();
                    try {
                        vCard.load(xmppConnection, _USER_JID.trim());
                        String nickName = vCard.getNickName();
                        String status = vCard.getField("status");
                        byte[] bytes = vCard.getAvatar();
                        String encodedImage = null;
                        MessageLocalStoreDB db = new MessageLocalStoreDB(getApplicationContext());
                        db.openDB();
                        // The avatar is stored as Base64 JPEG at quality 80, together with
                        // nickname and status, under the '/Smack' user key.
                        if (bytes != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                            byte[] b = baos.toByteArray();
                            encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                        }
                        db.updateUserProfile(_USER_JID + "/Smack", nickName, status, encodedImage);
                        db.closeDB();

                        try {
                            // Tells the client which stored user changed so it can redraw that
                            // user's picture.
                            mCallback.updateProfilePicChanged(_USER_JID + "/Smack");
                        } catch (RemoteException e) {
                            Log.e("getUserVcard", e.toString());
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();

            return true;
        }

        @Override
        public void changeNameAndStatus(final String nickName, final String myStatus) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Saves the user's own vCard with nickname, status and the profile image if
                    // present, then notifies every contact.
                    VCard vCard = new VCard();
                    vCard.setNickName(nickName);
                    vCard.setField("status", myStatus);

                    // USERNAME '15551234567@SERVICE' gives 'profile/15551234567.jpg' under the
                    // app's folder in external storage. A missing file leaves the vCard without an
                    // avatar.
                    File file = new File(Environment.getExternalStorageDirectory(), "/Qive/profile/" + USERNAME.replace("@qive", "") + ".jpg");
                    if (file.exists()) {
                        Bitmap drawable = BitmapFactory.decodeFile(file.getPath());
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        Bitmap b = Bitmap.createScaledBitmap(drawable, 80, 80, false);
                        drawable.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        byte[] finalImage = baos.toByteArray();
                        vCard.setAvatar(finalImage, "avatar");
                    }

                    try {
                        vCard.save(xmppConnection);
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }

                    //Broadcast the vCard change to all contacts
                    MessageLocalStoreDB db = new MessageLocalStoreDB(getApplicationContext());
                    db.openDB();
                    // Each contact gets a profile_update notice. Its processPacket then reloads
                    // this user's vCard through getUserVcard.
                    Cursor c = db.getAllContacts();
                    while (c.moveToNext()) {
                        String s = c.getString(c.getColumnIndex("user_jid"));
                        try {
                            broadCastForVCard(USERNAME, s);
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    }
                    db.closeDB();
                }
            });
            thread.start();
        }

        @Override
        public void changeMyAvatar() throws RemoteException {
        }

        @Override
        public void sendTyping(final String chatWith) throws RemoteException {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Typing is sent only on a live connection; otherwise the call does nothing.
                    if (xmppConnection != null) {
                        if (xmppConnection.isConnected()) {
                            try {
                                sendTypingMessage(chatWith);
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            thread.start();
        }

        @Override
        public List<String> getOnlineUsers() throws RemoteException {
            // Returns the same list that presenceChanged updates.
            return listOnlineUsers;
        }

        @Override
        public String getLastSeen(String jid) throws RemoteException {

            LastActivity activity=null;
            try {
                // The resource is stripped because last activity is asked for the bare JID. Null
                // is returned when the query fails.
                activity = LastActivityManager.getInstanceFor(xmppConnection).getLastActivity(jid.replace("/Smack",""));
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            if (activity == null)
                return null;
            Log.d("LAST ACTIVITY", "" + activity.lastActivity);
            return DateHelper.getDate(activity.lastActivity);
        }

        @Override
        public void setPresenceOnline() throws RemoteException {
            // Sets appOpened before running the loop, so runnablePresenceSet keeps re-posting
            // until the user's own presence is seen.
            appOpened = true;
            runnablePresenceSet.run();
        }

        @Override
        public void setPresenceOffline() throws RemoteException {
            System.out.println("setPresenceOffline");
            // Offline is signalled as an available presence with status 'null', which peers'
            // presenceChanged treats as leaving the online list. appOpened is cleared only when
            // connected, so the presence loop can keep running while disconnected.
            if (xmppConnection != null && xmppConnection.isConnected()) {
                appOpened = false;
                Presence available = new Presence(Presence.Type.available);
                available.setStatus("null");
                try {
                    xmppConnection.sendStanza(available);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }

            }
        }

        // The interface is shared with the client side. These callback methods have no role in the
        // service's own stub and are left empty.
        @Override
        public void showProgressBar(long msgID, int progress) {
        }

        @Override
        public void updateMessageReceived(String jid) throws RemoteException {
        }

        @Override
        public void updateMessageStatus(String jid) throws RemoteException {
        }

        @Override
        public void updateProfilePicChanged(String jid) throws RemoteException {
        }

        @Override
        public void updateUserOnline(String jid) throws RemoteException {
        }

        @Override
        public void updateUserTyping(String jid) throws RemoteException {
        }

    };

    public void getRosters() {

        // reloadAndWait blocks the connector thread until the roster arrives. Its failures are
        // printed, and the listener is still added.
        roster = Roster.getInstanceFor(xmppConnection);
        if (!roster.isLoaded())
            try {
                roster.reloadAndWait();
            } catch (SmackException.NotLoggedInException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        roster.addRosterListener(this);
        System.out.println("Roster listener added");
    }

    public void subscribeForRoster(String jid) {
        // A subscribe presence asks the peer to share presence, which feeds presenceChanged.
        Presence presence = new Presence(Presence.Type.subscribe);
        presence.setTo(jid);
        try {
            xmppConnection.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void entriesAdded(Collection<String> addresses) {
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
    }

    /**
     * Created with the service object, so its delayed runs happen on the main thread.
     */
    private Handler handlerPresenceSet = new Handler();
    /**
     * Sends 'online' presence and, while appOpened, repeats every 2000 ms until the roster shows
     * the user's own presence from USERNAME plus '/Smack'. presenceChanged also cancels it when
     * that presence arrives.
     */
    private Runnable runnablePresenceSet = new Runnable() {

        @Override
        public void run() {
            if (xmppConnection != null && xmppConnection.isConnected()) {
                Presence available = new Presence(Presence.Type.available);
                available.setStatus("online");
                try {
                    xmppConnection.sendStanza(available);
                    System.out.println("Online presence sent");
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }

            //stop repeating once the own presence is reflected by the roster
            if (roster != null && roster.getPresence(USERNAME).getFrom().equals(USERNAME + "/Smack")) {
                // Own presence was reflected back, so the repeat stops. When appOpened is false
                // nothing more is posted.
                handlerPresenceSet.removeCallbacks(runnablePresenceSet);
            } else {
                if(appOpened)
                    handlerPresenceSet.postDelayed(runnablePresenceSet, 2000);
            }
        }
    };

    @Override
    public void presenceChanged(Presence presence) {
        // Own presence cancels the resend loop. Status 'online' adds the full JID, e.g.
        // '15551234567@SERVICE/Smack', and notifies the client. Status 'null', sent by
        // setPresenceOffline, removes it, and so does an unavailable presence without a status.
        // Other statuses change nothing.
        String USER_JID = presence.getFrom();
        String presenceStatus = presence.getStatus();
        String presenceTyp = String.valueOf(presence.getType());
        //own presence arrived, stop re-sending it
        if (USER_JID.equals(USERNAME + "/Smack")) {
            if (handlerPresenceSet != null)
                handlerPresenceSet.removeCallbacks(runnablePresenceSet);
        }
        // The contains checks prevent duplicates and notify the client only on a real change.
        if (presenceStatus != null) {
            if (presenceStatus.equals("online")) {
                if (!listOnlineUsers.contains(USER_JID)) {
                    listOnlineUsers.add(USER_JID);
                    try {
                        mCallback.updateUserOnline(USER_JID);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            } else if (presenceStatus.equals("null")) {
                if (listOnlineUsers.contains(USER_JID)) {
                    listOnlineUsers.remove(USER_JID);
                    try {
                        mCallback.updateUserOnline(USER_JID);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (presenceTyp.equals("unavailable")) {
                if (listOnlineUsers.contains(USER_JID)) {
                    listOnlineUsers.remove(USER_JID);
                    try {
                        mCallback.updateUserOnline(USER_JID);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void groupRequestReceived(final String groupJID, final String groupSubject, final String ownerJID, final long createdTimestamp) {
        // Joins the invited room, inserts the group row, then registers the user as a member on
        // the server and copies the member list into the database. Join failures are printed, and
        // the group is stored anyway.
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(xmppConnection).getMultiUserChat(groupJID);

        try {
            muc.join(USERNAME);
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        ContentValues values = new ContentValues();
        values.put("group_jid", groupJID);
        values.put("group_subject", groupSubject);
        values.put("group_created_by", ownerJID);
        values.put("group_created_timestamp", createdTimestamp);

        getContentResolver().insert(DBProvider.URI_INSERT_GROUP, values);
        // Posting to the main looper starts the AsyncTask from the main thread, as older platform
        // versions require. executeOnExecutor puts it on the shared thread pool.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {


                        JSONObject joinJSONObj = new JSONObject();

                        JSONArray joinJSONArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("grp", groupJID);
                            jsonObject.put("uid", USERNAME);
                            jsonObject.put("role", "0");
                            joinJSONArray.put(jsonObject);
                            joinJSONObj.put("udet", joinJSONArray);

                            String usrDet = joinJSONObj.toString();
                            System.out.println("Join request: " + usrDet);
                            Map<String, String> params1 = new HashMap<>();
                            params1.put("usrDet", usrDet);
                            String response1 = NetworkHelper.doConnection("http://" + QiveConfig.HOST + "/qive/grpregself.php", params1);

                            params1.clear();
                            params1.put("grpid", groupJID);
                            // Each entry of 'res' in the reply supplies a username and role. A
                            // non-JSON reply throws JSONException, which is printed and ends the
                            // task.
                            String response = NetworkHelper.doConnection("http://" + QiveConfig.HOST + "/qive/getgrpinfo.php", params1);
                            JSONObject jsonObj1 = new JSONObject(response);
                            JSONArray jsonArray = jsonObj1.getJSONArray("res");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject json = jsonArray.getJSONObject(j);
                                ContentValues values = new ContentValues();
                                // Members are stored with the same '/Smack' key as other users and
                                // with empty profile fields, plus a member row with their role.
                                values.put("user_jid", json.getString("username") + "/Smack");
                                values.put("user_name", json.getString("username"));
                                values.put("user_photo", "");
                                values.put("user_status", "");
                                values.put("user_nickname", "");
                                MessagingService.this.getContentResolver().insert(DBProvider.URI_INSERT_USER, values);
                                values = new ContentValues();
                                values.put("group_id", groupJID);
                                values.put("user_jid", json.getString("username") + "/Smack");
                                values.put("role", json.getString("role"));
                                MessagingService.this.getContentResolver().insert(DBProvider.URI_INSERT_GROUP_MEMBER, values);
                                System.out.println(groupJID + " " + json.getString("username") + "=" + json.getString("role"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }
                };

                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });


    }

    public boolean broadCastForVCard(String userJID, String chatWith) throws SmackException.NotConnectedException {

        // A profile_update notice carrying userJID. The receiver reloads that user's vCard.
        ExtensionProfileUpdate ext = new ExtensionProfileUpdate();
        ext.setjId(userJID);

        Message message = new Message(chatWith,
                Message.Type.chat);
        message.addExtension(ext);
        message.setBody("null");

        xmppConnection.sendStanza(message);

        // Returns true whenever sendStanza does not throw. NotConnectedException reaches the
        // caller.
        return true;

    }
}
