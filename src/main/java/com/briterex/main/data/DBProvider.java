/*
 * Exposes the app's local chat store (messages with their file, contact and location details,
 * users, groups and group members) through an Android ContentProvider addressed by fixed paths
 * rather than by table. Each path is registered in a static UriMatcher with an integer code, and
 * query, insert, update and delete each switch on that code to run a hand-written SQL statement or
 * table call against one writable SQLiteDatabase opened in onCreate. Callers pass arguments by
 * position in selectionArgs or by key in ContentValues, as each case expects. Most write cases
 * call notifyChange on the same URI afterwards so observers of it can reload. An unmatched URI
 * reaches no case: query returns null, update and delete return 0, and insert still returns a URI
 * ending in ~0.
 */
package com.briterex.main.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * The path strings and the addURI calls in the static block must stay in step; a URI built from a
 * path that is not registered matches NO_MATCH and falls through every switch without doing
 * anything.
 */
public class DBProvider extends ContentProvider {

    /**
     * Android routes resolver calls to a provider by authority, so this must equal the authority
     * declared for the provider in the manifest; it is also the host of every URI below and of
     * every matcher entry.
     */
    private static final String PROVIDER_NAME = "com.briterex.main.provider";


    private static final String INSERT_MESSAGE = "content://" + PROVIDER_NAME + "/insert_message";
    private static final String SELECT_MESSAGE = "content://" + PROVIDER_NAME + "/select_message";
    private static final String SELECT_MIN_ID = "content://" + PROVIDER_NAME + "/select_min_id";
    private static final String DELETE_CHAT = "content://" + PROVIDER_NAME + "/delete_chat";
    private static final String DELETE_MESSAGE = "content://" + PROVIDER_NAME + "/delete_message";
    private static final String UPDATE_MESSAGE_STATUS = "content://" + PROVIDER_NAME + "/update_message_status";
    private static final String SELECT_ALL_CONTACTS = "content://" + PROVIDER_NAME + "/select_all_contacts";
    private static final String SELECT_RECENT_CONTACTS = "content://" + PROVIDER_NAME + "/select_recent_contacts";
    /**
     * The path text is plural ("update_favourite_contacts") although the constant name is
     * singular; the matcher registers the plural path.
     */
    private static final String UPDATE_FAVOURITE_CONTACT = "content://" + PROVIDER_NAME + "/update_favourite_contacts";
    private static final String SELECT_FAVOURITE_CONTACTS = "content://" + PROVIDER_NAME + "/select_favourite_contacts";
    private static final String SELECT_UNREAD_COUNT_CONTACTS = "content://" + PROVIDER_NAME + "/select_unread_count_contacts";
    private static final String SELECT_UNREAD_COUNT_FAVOURITES = "content://" + PROVIDER_NAME + "/select_unread_count_favourites";
    private static final String SELECT_UNREAD_COUNT_GROUPS = "content://" + PROVIDER_NAME + "/select_unread_count_groups";
    private static final String SELECT_UNREAD_COUNT_USER = "content://" + PROVIDER_NAME + "/select_unread_count_user";
    private static final String SELECT_GROUPS = "content://" + PROVIDER_NAME + "/select_groups";
    private static final String DELETE_ALL_CHATS = "content://" + PROVIDER_NAME + "/delete_all_chats";
    private static final String UPDATE_ALL_RECENT_CONTACTS = "content://" + PROVIDER_NAME + "/update_all_recent_contacts";
    private static final String UPDATE_ALL_FAVOURITE_CONTACTS = "content://" + PROVIDER_NAME + "/update_all_favourite_contacts";
    private static final String UPDATE_STANZA_ID = "content://" + PROVIDER_NAME + "/update_stanza_id";
    private static final String SELECT_GROUPS_MESSAGE_FORWARD = "content://" + PROVIDER_NAME + "/select_groups_message_forward";
    private static final String SELECT_CONTACTS_MESSAGE_FORWARD = "content://" + PROVIDER_NAME + "/select_contacts_message_forward";
    private static final String SELECT_MESSAGES_BY_IDS = "content://" + PROVIDER_NAME + "/select_messages_by_ids";
    private static final String SELECT_SEARCH_LIST = "content://" + PROVIDER_NAME + "/select_search_list";
    private static final String INSERT_USER = "content://" + PROVIDER_NAME + "/insert_user";
    private static final String INSERT_GROUP_MEMBER = "content://" + PROVIDER_NAME + "/insert_group_member";
    private static final String INSERT_GROUP = "content://" + PROVIDER_NAME + "/insert_group";
    /**
     * The path is "delete_user_contacts", not the constant's name; the matcher entry uses the same
     * path text.
     */
    private static final String DELETE_ALL_USER_CONTACTS = "content://" + PROVIDER_NAME + "/delete_user_contacts";
    public static final String UPDATE_SPECIFIC_RECENT_CONTACTS = "content://" + PROVIDER_NAME + "/update_specific_recent_contacts";


    /* Messages uris */
    public static final Uri URI_INSERT_MESSAGE = Uri.parse(INSERT_MESSAGE);
    /**
     * Each Uri is parsed once at class load; callers hand these to ContentResolver methods, and
     * the last path segment alone selects the switch case.
     */
    public static final Uri URI_SELECT_MESSAGE = Uri.parse(SELECT_MESSAGE);
    public static final Uri URI_SELECT_MIN_ID = Uri.parse(SELECT_MIN_ID);
    public static final Uri URI_DELETE_CHAT = Uri.parse(DELETE_CHAT);
    public static final Uri URI_DELETE_MESSAGE = Uri.parse(DELETE_MESSAGE);
    public static final Uri URI_UPDATE_MESSAGE_STATUS = Uri.parse(UPDATE_MESSAGE_STATUS);

    public static final Uri URI_SELECT_ALL_CONTACTS = Uri.parse(SELECT_ALL_CONTACTS);
    public static final Uri URI_SELECT_RECENT_CONTACTS = Uri.parse(SELECT_RECENT_CONTACTS);
    public static final Uri URI_UPDATE_FAVOURITE_CONTACT = Uri.parse(UPDATE_FAVOURITE_CONTACT);
    public static final Uri URI_SELECT_FAVOURITE_CONTACTS = Uri.parse(SELECT_FAVOURITE_CONTACTS);
    public static final Uri URI_SELECT_UNREAD_COUNT_CONTACTS = Uri.parse(SELECT_UNREAD_COUNT_CONTACTS);
    public static final Uri URI_SELECT_UNREAD_COUNT_FAVOURITES = Uri.parse(SELECT_UNREAD_COUNT_FAVOURITES);
    public static final Uri URI_SELECT_UNREAD_COUNT_GROUPS = Uri.parse(SELECT_UNREAD_COUNT_GROUPS);
    public static final Uri URI_SELECT_UNREAD_COUNT_USER = Uri.parse(SELECT_UNREAD_COUNT_USER);
    public static final Uri URI_SELECT_GROUPS = Uri.parse(SELECT_GROUPS);
    public static final Uri URI_DELETE_ALL_CHATS = Uri.parse(DELETE_ALL_CHATS);
    public static final Uri URI_UPDATE_ALL_RECENT_CONTACTS = Uri.parse(UPDATE_ALL_RECENT_CONTACTS);
    public static final Uri URI_UPDATE_ALL_FAVOURITE_CONTACTS = Uri.parse(UPDATE_ALL_FAVOURITE_CONTACTS);
    public static final Uri URI_UPDATE_STANZA_ID = Uri.parse(UPDATE_STANZA_ID);
    public static final Uri URI_SELECT_GROUPS_MESSAGE_FORWARD = Uri.parse(SELECT_GROUPS_MESSAGE_FORWARD);
    public static final Uri URI_SELECT_CONTACTS_MESSAGE_FORWARD = Uri.parse(SELECT_CONTACTS_MESSAGE_FORWARD);
    public static final Uri URI_SELECT_MESSAGES_BY_IDS = Uri.parse(SELECT_MESSAGES_BY_IDS);
    public static final Uri URI_SELECT_SEARCH_LIST = Uri.parse(SELECT_SEARCH_LIST);
    public static final Uri URI_INSERT_USER = Uri.parse(INSERT_USER);
    public static final Uri URI_INSERT_GROUP_MEMBER = Uri.parse(INSERT_GROUP_MEMBER);
    public static final Uri URI_INSERT_GROUP = Uri.parse(INSERT_GROUP);
    public static final Uri URI_UPDATE_SPECIFIC_RECENT_CONTACTS = Uri.parse(UPDATE_SPECIFIC_RECENT_CONTACTS);
    public static final Uri URI_DELETE_ALL_USERS_CONTACTS = Uri.parse(DELETE_ALL_USER_CONTACTS);



    /**
     * These are the values uriMatcher.match returns; they must stay distinct from each other and
     * from UriMatcher.NO_MATCH, which no case handles.
     */
    public static final int CODE_INSERT_MESSAGE = 1;
    public static final int CODE_SELECT_MESSAGE = 2;
    public static final int CODE_SELECT_MIN_ID = 3;
    public static final int CODE_DELETE_CHAT = 4;
    public static final int CODE_DELETE_MESSAGE = 5;
    public static final int CODE_UPDATE_MESSAGE_STATUS = 6;
    public static final int CODE_SELECT_ALL_CONTACTS =7;
    public static final int CODE_SELECT_RECENT_CONTACTS =8;
    public static final int CODE_UPDATE_FAVOURITE_CONTACT = 9;
    public static final int CODE_SELECT_FAVOURITE_CONTACTS = 10;
    public static final int CODE_SELECT_UNREAD_COUNT_CONTACTS = 11;
    public static final int CODE_SELECT_UNREAD_COUNT_FAVOURITES = 12;
    public static final int CODE_SELECT_UNREAD_COUNT_GROUPS = 13;
    public static final int CODE_SELECT_UNREAD_COUNT_USER = 14;
    public static final int CODE_SELECT_GROUPS = 15;
    public static final int CODE_DELETE_ALL_CHATS = 16;
    public static final int CODE_UPDATE_ALL_RECENT_CONTACTS=17;
    public static final int CODE_UPDATE_ALL_FAVOURITE_CONTACTS=18;
    public static final int CODE_UPDATE_STANZA_ID = 19;
    public static final int CODE_SELECT_GROUPS_MESSAGE_FORWARD = 20;
    public static final int CODE_SELECT_CONTACTS_MESSAGE_FORWARD=21;
    public static final int CODE_SELECT_MESSAGES_BY_IDS=22;
    public static final int CODE_SELECT_SEARCH_LIST=23;
    public static final int CODE_INSERT_USER = 24;
    public static final int CODE_INSERT_GROUP_MEMBER = 25;
    public static final int CODE_INSERT_GROUP = 26;
    public static final int CODE_UPDATE_SPECIFIC_RECENT_CONTACTS=27;
    public static final int CODE_DELETE_ALL_USER_CONTACTS=28;

    private static UriMatcher uriMatcher;
    static{
        // Paths are registered without wildcards, so only the exact path matches; a URI with an
        // extra segment, such as one with an id appended, yields NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "insert_message", CODE_INSERT_MESSAGE);
        uriMatcher.addURI(PROVIDER_NAME, "select_message", CODE_SELECT_MESSAGE);
        uriMatcher.addURI(PROVIDER_NAME, "select_min_id", CODE_SELECT_MIN_ID);
        uriMatcher.addURI(PROVIDER_NAME, "delete_chat", CODE_DELETE_CHAT);
        uriMatcher.addURI(PROVIDER_NAME, "delete_message", CODE_DELETE_MESSAGE);
        uriMatcher.addURI(PROVIDER_NAME, "update_message_status", CODE_UPDATE_MESSAGE_STATUS);
        uriMatcher.addURI(PROVIDER_NAME, "select_all_contacts", CODE_SELECT_ALL_CONTACTS);
        uriMatcher.addURI(PROVIDER_NAME, "select_recent_contacts", CODE_SELECT_RECENT_CONTACTS);
        uriMatcher.addURI(PROVIDER_NAME, "update_favourite_contacts", CODE_UPDATE_FAVOURITE_CONTACT);
        uriMatcher.addURI(PROVIDER_NAME, "select_favourite_contacts", CODE_SELECT_FAVOURITE_CONTACTS);
        uriMatcher.addURI(PROVIDER_NAME, "select_unread_count_contacts", CODE_SELECT_UNREAD_COUNT_CONTACTS);
        uriMatcher.addURI(PROVIDER_NAME, "select_unread_count_favourites", CODE_SELECT_UNREAD_COUNT_FAVOURITES);
        uriMatcher.addURI(PROVIDER_NAME, "select_unread_count_groups", CODE_SELECT_UNREAD_COUNT_GROUPS);
        uriMatcher.addURI(PROVIDER_NAME, "select_unread_count_user", CODE_SELECT_UNREAD_COUNT_USER);
        uriMatcher.addURI(PROVIDER_NAME, "select_groups", CODE_SELECT_GROUPS);
        uriMatcher.addURI(PROVIDER_NAME, "delete_all_chats", CODE_DELETE_ALL_CHATS);
        uriMatcher.addURI(PROVIDER_NAME, "update_all_recent_contacts", CODE_UPDATE_ALL_RECENT_CONTACTS);
        uriMatcher.addURI(PROVIDER_NAME, "update_all_favourite_contacts", CODE_UPDATE_ALL_FAVOURITE_CONTACTS);
        uriMatcher.addURI(PROVIDER_NAME, "update_stanza_id", CODE_UPDATE_STANZA_ID);
        uriMatcher.addURI(PROVIDER_NAME, "select_groups_message_forward", CODE_SELECT_GROUPS_MESSAGE_FORWARD);
        uriMatcher.addURI(PROVIDER_NAME, "select_contacts_message_forward", CODE_SELECT_CONTACTS_MESSAGE_FORWARD);
        uriMatcher.addURI(PROVIDER_NAME, "select_messages_by_ids", CODE_SELECT_MESSAGES_BY_IDS);
        uriMatcher.addURI(PROVIDER_NAME, "select_search_list", CODE_SELECT_SEARCH_LIST);
        uriMatcher.addURI(PROVIDER_NAME, "insert_user", CODE_INSERT_USER);
        uriMatcher.addURI(PROVIDER_NAME, "insert_group_member", CODE_INSERT_GROUP_MEMBER);
        uriMatcher.addURI(PROVIDER_NAME, "insert_group", CODE_INSERT_GROUP);
        uriMatcher.addURI(PROVIDER_NAME, "update_specific_recent_contacts", CODE_UPDATE_SPECIFIC_RECENT_CONTACTS);
        uriMatcher.addURI(PROVIDER_NAME, "delete_user_contacts", CODE_DELETE_ALL_USER_CONTACTS);



    }



    /**
     * One database handle shared by every query, insert, update and delete; it is set only in
     * onCreate, so no call may run before that.
     */
    private SQLiteDatabase sqLiteDatabase = null;
    private Context context = null;

    @Override
    public boolean onCreate() {
        context = getContext();
        // Opened once through MessageLocalStoreDB and kept for the provider's lifetime; every case
        // below uses this handle.
        sqLiteDatabase = new MessageLocalStoreDB(context).getWritableDatabase();

        return sqLiteDatabase != null;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int uri_code = uriMatcher.match(uri);
        switch (uri_code) {
            case CODE_SELECT_MESSAGE:
                // selectionArgs[0] is the chat_with value and selectionArgs[1] the number of
                // messages to return.
                final String chat_with = selectionArgs[0];
                // The inner query takes the newest N messages by descending _id and the outer
                // query, aliased view1, re-sorts them ascending so the page reads oldest first.
                // With ids 1 to 10 and a limit of 3 the inner query picks 10, 9, 8 and the result
                // is 8, 9, 10. The limit is concatenated into the SQL text rather than bound, so
                // it must be numeric text. The LEFT JOINs keep messages without file, contact or
                // location rows, with those columns null.
                final String query = "SELECT * FROM (SELECT message._id,message.chat_with,message.direction,message.stanza_id,message.type,message.text," +
                        "message.status,message.sender,message.timestamp,file.file_id,file.path,file.size,thumb.thumb,duration.duration," +
                        "contact.contact_id,contact.name_bitmap,contact.phone,contact.email,contact.address,contact.organization," +
                        "contact.website,contact.event,location.bitmap,location.latitude,location.longitude FROM message " +
                        "LEFT JOIN contact ON message._id = contact._id LEFT JOIN file ON message._id = file._id " +
                        "LEFT JOIN thumb ON file.file_id = thumb.file_id LEFT JOIN duration ON file.file_id = duration.file_id " +
                        "LEFT JOIN location ON message._id = location._id WHERE message.chat_with=? ORDER BY message._id DESC LIMIT " + selectionArgs[1]+")" + "view1 ORDER BY _id ASC";
                cursor = sqLiteDatabase.rawQuery(query, new String[]{chat_with});
                break;
            case CODE_SELECT_MIN_ID:
                final String chatWith = selectionArgs[0];
                // Always returns one row; its value is null when the chat has no messages.
                cursor = sqLiteDatabase.rawQuery("SELECT MIN(_id) FROM message WHERE chat_with =?", new String[]{chatWith});
                break;
            case CODE_SELECT_ALL_CONTACTS:
                final String searchText = selectionArgs[0];
                final String query_all_contact="SELECT user._id,user.user_jid,user.photo,user.name,usr_extra_details.status FROM user INNER JOIN usr_extra_details ON user.user_jid = usr_extra_details.user_jid WHERE user.is_user=?" +
                        " AND (user.name LIKE ? OR user.user_jid LIKE ?) AND user.name IS NOT NULL";
                // The search text is wrapped in % on both sides so it matches anywhere in the name
                // or jid; an empty text gives "%%", which matches every row with a non-null name.
                // The INNER JOIN drops users that have no usr_extra_details row, which the
                // insert_user case writes together with the user row.
                cursor = sqLiteDatabase.rawQuery(query_all_contact, new String[]{"1", "%" + searchText + "%", "%" + searchText + "%"});
                break;
            case CODE_SELECT_RECENT_CONTACTS:
                // Starts from message and reaches user through user.msg_id, so each user appears
                // with the one message its msg_id points at. Because the WHERE tests user columns,
                // messages with no matching user are dropped. Only users with in_contact and
                // is_user both "1" appear, newest first.
                final String query_recent_contact="SELECT user._id,user.user_jid,user.photo,user.name,message.text,message.timestamp,message.status,message.type,file.path,duration.duration FROM message LEFT JOIN user ON user.msg_id = message._id LEFT JOIN file ON message._id = file._id LEFT JOIN duration ON file.file_id = duration.file_id WHERE user.in_contact =? AND user.is_user =? ORDER BY timestamp DESC";
                cursor=sqLiteDatabase.rawQuery(query_recent_contact, new String[]{"1","1"});
                break;
            case CODE_SELECT_FAVOURITE_CONTACTS:
                // Starts from user, so favourites without a message still appear with null message
                // columns. in_favourite is compared with the literal text 'NULL', quotes included,
                // which is the same marker the update_all_favourite_contacts case writes when
                // clearing favourites; rows are ordered by the in_favourite value ascending.
                final String query_fav_contact="SELECT user._id,user.user_jid,user.photo,user.name,message.text,message.timestamp,message.status,message.type,file.path,duration.duration FROM user LEFT JOIN message ON user.msg_id = message._id LEFT JOIN file ON message._id = file._id LEFT JOIN duration ON file.file_id = duration.file_id WHERE user.in_favourite !=? ORDER BY in_favourite ASC";
                cursor=sqLiteDatabase.rawQuery(query_fav_contact, new String[]{"'NULL'"});
                break;
            case CODE_SELECT_UNREAD_COUNT_CONTACTS:
                // Counts chats, not messages: five UNREAD messages spread over two contacts give
                // 2. Only chats whose user row has is_user "1" are counted.
                final String query_contact = "SELECT COUNT(DISTINCT chat_with) FROM message INNER JOIN user ON message.chat_with = user.user_jid WHERE message.status =? AND user.is_user =?";
                cursor = sqLiteDatabase.rawQuery(query_contact,new String[]{"UNREAD","1"});
                break;
            case CODE_SELECT_UNREAD_COUNT_FAVOURITES:
                // Same count as above, limited to users whose in_favourite is not the 'NULL'
                // marker.
                final String query_fav = "SELECT COUNT(DISTINCT chat_with) FROM message INNER JOIN user ON message.chat_with = user.user_jid WHERE message.status =? AND user.in_favourite !=?";
                cursor = sqLiteDatabase.rawQuery(query_fav,new String[]{"UNREAD","'NULL'"});
                break;
            case CODE_SELECT_UNREAD_COUNT_GROUPS:
                // Same count over rows with is_user "0", which is how the insert_group case stores
                // groups.
                final String query_groups_count = "SELECT COUNT(DISTINCT chat_with) FROM message INNER JOIN user ON message.chat_with = user.user_jid WHERE message.status =? AND user.is_user =?";
                cursor = sqLiteDatabase.rawQuery(query_groups_count,new String[]{"UNREAD","0"});
                break;
            case CODE_SELECT_UNREAD_COUNT_USER:
                final String chatWithUser = selectionArgs[0];
                // Counts individual UNREAD messages in one chat, unlike the distinct-chat counts
                // above.
                final String query_count_user="SELECT COUNT(message.status) FROM message WHERE message.chat_with =? AND message.status =?";
                cursor = sqLiteDatabase.rawQuery(query_count_user, new String[]{chatWithUser, "UNREAD"});
                break;
            case CODE_SELECT_GROUPS:
                // Groups are the user rows with is_user "0"; each comes with the message its
                // msg_id points at, or nulls if none, newest first.
                final String query_groups="SELECT user._id,user.user_jid,user.photo,user.name,message.text,message.timestamp,message.status,message.type,file.path,duration.duration FROM user LEFT JOIN message ON user.msg_id = message._id LEFT JOIN file ON message._id = file._id LEFT JOIN duration ON file.file_id = duration.file_id WHERE user.is_user =? ORDER BY timestamp DESC";
                cursor=sqLiteDatabase.rawQuery(query_groups, new String[]{"0"});
                break;
            case CODE_SELECT_GROUPS_MESSAGE_FORWARD:
                final String searchTextGroupForward = selectionArgs[0];
                // The message join contributes no selected column; it supplies the timestamp the
                // rows are ordered by, so groups whose msg_id matches no message have a null
                // timestamp and sort after the others in descending order.
                final String query_all_groups_forward="SELECT user._id,user.user_jid,user.photo,user.name FROM user LEFT JOIN message ON user.msg_id = message._id WHERE user.is_user =?" +
                        " AND (user.name LIKE ? OR user.user_jid LIKE ?) ORDER BY timestamp DESC";
                cursor = sqLiteDatabase.rawQuery(query_all_groups_forward, new String[]{"0", "%" + searchTextGroupForward + "%", "%" + searchTextGroupForward + "%"});
                break;
            case CODE_SELECT_CONTACTS_MESSAGE_FORWARD:
                final String searchTextContactForward = selectionArgs[0];
                // Same as the group search above but over rows with is_user "1".
                final String query_all_contact_forward="SELECT user._id,user.user_jid,user.photo,user.name FROM user LEFT JOIN message ON user.msg_id = message._id WHERE user.is_user =?" +
                        "AND (user.name LIKE ? OR user.user_jid LIKE ?) ORDER BY timestamp DESC";
                cursor = sqLiteDatabase.rawQuery(query_all_contact_forward, new String[]{"1", "%" + searchTextContactForward + "%", "%" + searchTextContactForward + "%"});
                break;
            case CODE_SELECT_MESSAGES_BY_IDS:
                // Every element of selectionArgs is a message _id; their count sets the number of
                // placeholders, and an empty array makes makePlaceholders throw before any query
                // runs.
                int args_length = selectionArgs.length;
                String ids_query="SELECT message._id,message.chat_with,message.direction,message.stanza_id,message.type,message.text," +
                        "message.status,message.sender,message.timestamp,file.file_id,file.path,file.size,thumb.thumb,duration.duration," +
                        "contact.contact_id,contact.name_bitmap,contact.phone,contact.email,contact.address,contact.organization," +
                        "contact.website,contact.event,location.bitmap,location.latitude,location.longitude FROM message " +
                        "LEFT JOIN contact ON message._id = contact._id LEFT JOIN file ON message._id = file._id " +
                        "LEFT JOIN thumb ON file.file_id = thumb.file_id LEFT JOIN duration ON file.file_id = duration.file_id " +
                        "LEFT JOIN location ON message._id = location._id WHERE message._id IN ("+makePlaceholders(args_length)+")";
                // Each id binds to its own placeholder: {"4","7","9"} produces IN (?,?,?). Rows
                // come back in whatever order SQLite returns them, not in argument order.
                cursor = sqLiteDatabase.rawQuery(ids_query,selectionArgs);
                break;
            case CODE_SELECT_SEARCH_LIST:
                final String searchTextInMessage = selectionArgs[0];
                // Searches users and groups alike, with no is_user filter, matching the text
                // anywhere in name or jid.
                final String query_search="SELECT user._id,user.user_jid,user.photo,user.name,message.text,message.timestamp,message.status,message.type,file.path,duration.duration FROM user LEFT JOIN message ON user.msg_id = message._id LEFT JOIN file ON message._id = file._id LEFT JOIN duration ON file.file_id = duration.file_id WHERE user.name LIKE ? OR user.user_jid LIKE ? ORDER BY timestamp DESC";
                cursor = sqLiteDatabase.rawQuery(query_search,new String[]{"%" + searchTextInMessage + "%", "%" + searchTextInMessage + "%"});
                break;
        }
        // Null when the URI matched none of the cases above.
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Nullable
    @Override
    public synchronized Uri insert(Uri uri, ContentValues contentValues) {
        int code = uriMatcher.match(uri);
        // Only the insert_message case assigns this, so every other case returns a URI ending in
        // ~0; SQLiteDatabase.insert returns -1 if the message row could not be inserted.
        long insertedRowId = 0;
        switch (code) {

            case CODE_INSERT_MESSAGE:
                // The transaction makes the message row and its detail rows commit together.
                sqLiteDatabase.beginTransaction();
                ContentValues values = new ContentValues();
                // Only the message columns are copied; keys such as path, thumb or phone are read
                // below for the detail tables. Each value is cast, so a value of another type
                // throws ClassCastException, and a missing timestamp throws on unboxing.
                values.put("chat_with", (String) contentValues.get("chat_with"));
                values.put("direction", (String) contentValues.get("direction"));
                values.put("stanza_id", (String) contentValues.get("stanza_id"));
                values.put("type", (String) contentValues.get("type"));
                values.put("text", (String) contentValues.get("text"));
                values.put("status", (String) contentValues.get("status"));
                values.put("sender", (String) contentValues.get("sender"));
                values.put("timestamp", (long) (Long) contentValues.get("timestamp"));
                // The new message rowid becomes the _id of the file, contact or location row,
                // which is the key the LEFT JOINs in query use.
                insertedRowId = sqLiteDatabase.insert("message", null, values);
                // type must be present or this throws. FILE, CONTACT and LOCATION each add detail
                // rows; any other type stores only the message row.
                if (contentValues.get("type").equals("FILE")) {
                    ContentValues contentValues1 = new ContentValues();
                    contentValues1.put("_id", insertedRowId);
                    contentValues1.put("path", (String) contentValues.get("path"));
                    contentValues1.put("size", (String) contentValues.get("size"));
                    // The file rowid becomes the file_id that links the thumb and duration rows.
                    long file_id = sqLiteDatabase.insert("file", null, contentValues1);

                    // Thumb and duration are optional; a missing key skips that table.
                    if (contentValues.get("thumb") != null) {
                        ContentValues contentValues2 = new ContentValues();
                        contentValues2.put("file_id", file_id);
                        contentValues2.put("thumb", (String) contentValues.get("thumb"));
                        sqLiteDatabase.insert("thumb", null, contentValues2);
                    }

                    if (contentValues.get("duration") != null) {
                        ContentValues contentValues3 = new ContentValues();
                        contentValues3.put("file_id", file_id);
                        contentValues3.put("duration", (String) contentValues.get("duration"));
                        sqLiteDatabase.insert("duration", null, contentValues3);
                    }
                }
                if (contentValues.get("type").equals("CONTACT")) {
                    ContentValues contentValues1 = new ContentValues();
                    contentValues1.put("_id", insertedRowId);
                    contentValues1.put("name_bitmap", (String) contentValues.get("name_bitmap"));
                    contentValues1.put("phone", (String) contentValues.get("phone"));
                    contentValues1.put("email", (String) contentValues.get("email"));
                    contentValues1.put("address", (String) contentValues.get("address"));
                    contentValues1.put("organization", (String) contentValues.get("organization"));
                    contentValues1.put("website", (String) contentValues.get("website"));
                    contentValues1.put("event", (String) contentValues.get("event"));
                    sqLiteDatabase.insert("contact", null, contentValues1);
                }
                if (contentValues.get("type").equals("LOCATION")) {
                    ContentValues contentValues1 = new ContentValues();
                    contentValues1.put("_id", insertedRowId);
                    contentValues1.put("bitmap", (String) contentValues.get("bitmap"));
                    contentValues1.put("latitude", (String) contentValues.get("latitude"));
                    contentValues1.put("longitude", (String) contentValues.get("longitude"));
                    sqLiteDatabase.insert("location", null, contentValues1);
                }
                // Marking success before endTransaction is what commits; endTransaction without it
                // rolls the whole message back.
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                context.getContentResolver().notifyChange(uri, null);
                break;
            case CODE_INSERT_USER:
                sqLiteDatabase.beginTransaction();
                ContentValues contentValues1 = new ContentValues();
                // Caller keys differ from column names: user_name goes to name and user_photo to
                // photo.
                contentValues1.put("user_jid", (String) contentValues.get("user_jid"));
                contentValues1.put("name", (String) contentValues.get("user_name"));
                contentValues1.put("photo", (String) contentValues.get("user_photo"));
                // With CONFLICT_IGNORE a row a constraint rejects is skipped instead of throwing,
                // so an existing user keeps its stored name and photo.
                sqLiteDatabase.insertWithOnConflict("user", null, contentValues1, SQLiteDatabase.CONFLICT_IGNORE);
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("user_jid", (String) contentValues.get("user_jid"));
                contentValues2.put("status", (String) contentValues.get("user_status"));
                contentValues2.put("nickname", (String) contentValues.get("user_nickname"));
                // This is the row the select_all_contacts query inner-joins on user_jid; without
                // it the user never shows in that list.
                sqLiteDatabase.insertWithOnConflict("usr_extra_details", null, contentValues2, SQLiteDatabase.CONFLICT_IGNORE);
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                context.getContentResolver().notifyChange(uri, null);
                break;
            case CODE_INSERT_GROUP_MEMBER:
                // Checks for an existing row with the same group_id and user_jid so the same
                // member is not stored twice.
                Cursor cursor=sqLiteDatabase.rawQuery("SELECT * FROM group_members WHERE group_members.group_id =? AND user_jid =?",new String[]{(String)contentValues.get("group_id"),(String)contentValues.get("user_jid")});
                if (cursor.getCount() <= 0){
                    // The caller's values are inserted unchanged, so their keys must already be
                    // group_members column names.
                    sqLiteDatabase.insert("group_members", null, contentValues);
                    // Observers are notified only when a row was actually added.
                    context.getContentResolver().notifyChange(uri, null);
                }
                break;
            case CODE_INSERT_GROUP:
                sqLiteDatabase.beginTransaction();
                ContentValues contentValues3 = new ContentValues();
                // A group is stored in the user table with its jid as user_jid and its subject as
                // name; is_user 0 is what select_groups and the group unread count filter on, and
                // in_contact 0 keeps it out of the recent contacts list.
                contentValues3.put("user_jid", (String) contentValues.get("group_jid"));
                contentValues3.put("name", (String) contentValues.get("group_subject"));
                contentValues3.put("in_contact", 0);
                contentValues3.put("is_user", 0);
                sqLiteDatabase.insertWithOnConflict("user", null, contentValues3, SQLiteDatabase.CONFLICT_IGNORE);
                ContentValues contentValues4 = new ContentValues();
                contentValues4.put("group_id", (String) contentValues.get("group_jid"));
                contentValues4.put("created_by", (String) contentValues.get("group_created_by"));
                // The creation timestamp must be a Long or the cast throws.
                contentValues4.put("creation_timestamp", (Long) contentValues.get("group_created_timestamp"));
                sqLiteDatabase.insertWithOnConflict("group_extra_details", null, contentValues4, SQLiteDatabase.CONFLICT_IGNORE);
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                context.getContentResolver().notifyChange(uri, null);
                break;
        }
        return Uri.parse(URI_INSERT_MESSAGE + "~" + insertedRowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = uriMatcher.match(uri);
        int deletedRows = 0;
        switch (code) {
            case CODE_DELETE_CHAT:
                final String chat_with = selectionArgs[0];
                // Removes every message row of one chat; only the message table is touched here.
                deletedRows = sqLiteDatabase.delete("message", "chat_with=?", new String[]{chat_with});
                context.getContentResolver().notifyChange(uri, null);
                break;
            case CODE_DELETE_MESSAGE:
                final String message_id = selectionArgs[0];
                deletedRows = sqLiteDatabase.delete("message", "_id=?", new String[]{message_id});
                context.getContentResolver().notifyChange(uri, null);
                break;
            case CODE_DELETE_ALL_CHATS:
                // A null where clause removes every message row.
                deletedRows = sqLiteDatabase.delete("message", null, null);
                context.getContentResolver().notifyChange(uri, null);
                break;
            case CODE_DELETE_ALL_USER_CONTACTS:
                // Clears user_all_contacts, a table separate from user.
                deletedRows = sqLiteDatabase.delete("user_all_contacts", null, null);
                context.getContentResolver().notifyChange(uri, null);
                break;
        }
        return deletedRows;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // Scratch values for the cases that set a column themselves instead of using the caller's
        // values.
        ContentValues values = new ContentValues();
        int code = uriMatcher.match(uri);
        int updatedRows = 0;
        switch (code) {
            case CODE_UPDATE_FAVOURITE_CONTACT:
                final String contact_id = selectionArgs[0];
                // Applies the caller's values, such as a new in_favourite, to the user row with
                // that jid.
                updatedRows = sqLiteDatabase.update("user", contentValues, "user_jid=?", new String[]{contact_id});
                context.getContentResolver().notifyChange(uri, null);
                break;
            case CODE_UPDATE_SPECIFIC_RECENT_CONTACTS:
                String user_jid=selectionArgs[0];
                // Writes the 'NULL' marker text into in_contact; select_recent_contacts requires
                // in_contact "1", so the user leaves the recent list. The row count is not kept,
                // so this case returns 0.
                values.put("in_contact","'NULL'");
                sqLiteDatabase.update("user",values, "user_jid=?", new String[]{user_jid});
                context.getContentResolver().notifyChange(uri, null);
                break;
            case CODE_UPDATE_MESSAGE_STATUS:
                // Selection and arguments are passed through unchanged, so the caller decides
                // which messages change.
                updatedRows = sqLiteDatabase.update("message", contentValues, selection, selectionArgs);
                context.getContentResolver().notifyChange(uri, null);
                break;
            case CODE_UPDATE_ALL_RECENT_CONTACTS:
                values.put("in_contact","'NULL'");
                // Marks every user not already marked; the row count is discarded, so this case
                // returns 0.
                sqLiteDatabase.update("user",values, "in_contact !=?", new String[]{"'NULL'"});
                context.getContentResolver().notifyChange(uri, null);
                break;
            case CODE_UPDATE_ALL_FAVOURITE_CONTACTS:
                values.put("in_favourite","'NULL'");
                // After this, no user passes the in_favourite != 'NULL' test used by the favourite
                // queries; the count of changed rows is returned.
                updatedRows =sqLiteDatabase.update("user",values, "in_favourite !=?", new String[]{"'NULL'"});
                context.getContentResolver().notifyChange(uri, null);
                break;
            case CODE_UPDATE_STANZA_ID:
                // Same pass-through as the status case, for the caller's stanza_id values.
                updatedRows = sqLiteDatabase.update("message", contentValues, selection, selectionArgs);
                context.getContentResolver().notifyChange(uri, null);
                break;
        }
        // 0 for an unmatched URI and for the two recent contacts cases, which do not record their
        // counts.
        return updatedRows;
    }

    /**
     * Builds len question marks separated by commas for an IN list: len 3 gives "?,?,?"; len below
     * 1 throws.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            // 2 * len - 1 is the exact result length: len 3 gives 5 characters, "?,?,?".
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            // Starts at 1 because the first placeholder was appended without a leading comma.
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
}
