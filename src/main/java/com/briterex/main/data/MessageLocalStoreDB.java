/*
 * Keeps the chat app's local SQLite store of messages, their attachments, users, groups and
 * address-book contacts, and answers the queries the rest of the app runs against it. The helper
 * creates the schema in onCreate, and onUpgrade rebuilds it from scratch. Triggers keep the
 * attachment tables and the user row of each chat in step with the message table. openDB must run
 * before any query or update, because every method works on the connection it stores in sqliteDB.
 * Most read methods hand back an open Cursor that the caller must close; the count and lookup
 * helpers close their own cursors.
 */
package com.briterex.main.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.briterex.main.helpers.GrpSearchModel;

public class MessageLocalStoreDB extends SQLiteOpenHelper {
	
	//Database Version
	private static final int DATABASE_VERSION = 45;
	
	//Database Name
	private static final String DATABASE_NAME = "qive.db";
	
	//Common db entry ID
	public static final String COL_ID = "_id";
	
	//Index only dropped on upgrade
	private static final String INDEX_ROW_ID = "index_row_id";
	
	//Text field indexed on the table user
    private static final String INDEX_USER_JID = "index_user_jid";
	
    //Triggers for table message. 
	private static final String TRIGGER_MESSAGE_INSERT = "message_insert";
	private static final String TRIGGER_MESSAGE_DELETE = "message_delete";
    private static final String TRIGGER_FILE_DELETE = "file_delete";
    
    //Trigger for tables message and user.
	private static final String TRIGGER_MESSAGE_INSERT_USER = "message_insert_user";
	
	//Table message
	public static final String TABLE_MESSAGE = "message";
	
	//Table message entries
    public static final String COL_MESSAGE_CHAT_WITH = "chat_with";
    public static final String COL_MESSAGE_DIRECTION = "direction";
    public static final String COL_MESSAGE_STANZA_ID = "stanza_id";
    public static final String COL_MESSAGE_TYPE = "type";
    public static final String COL_MESSAGE_TEXT = "text";
    /**
     * Queries in this class look for the literal status values "UNSENT" and "UNREAD" in this
     * column.
     */
    public static final String COL_MESSAGE_STATUS = "status";
    /**
     * Stored as INTEGER so that MAX() in getLastMsgTimestamp and the ORDER BY in selectUnreadData
     * compare numbers rather than strings.
     */
    public static final String COL_MESSAGE_TIMESTAMP = "timestamp";
    public static final String COL_MESSAGE_SENDER = "sender";
    
    //Relation table file for table message
    public static final String TABLE_FILE = "file";
    
    //Table file entries
    public static final String COL_FILE_ID = "file_id";
    public static final String COL_FILE_PATH = "path";
    public static final String COL_FILE_SIZE = "size";
    
    //Text field indexed on the table file
    private static final String INDEX_ROW_ID_FILE = "index_row_id_file";
    
    //Table for thumb 
    public static final String TABLE_THUMB = "thumb";
    
    //Table thumb entry
    public static final String COL_THUMB_ID = "thumb_id";
    public static final String COL_THUMB = "thumb";
    
    //Text field indexed on the table thumb
    private static final String INDEX_THUMB_ID = "index_thumb_id";
    private static final String INDEX_FILE_ID_THUMB = "index_file_id_thumb";
    
    //Table for media duration 
    public static final String TABLE_DURATION = "duration"; 
    
    //Table duration entries
    public static final String COL_MEDIA_DURATION_ID = "media_duration_id";
    public static final String COL_MEDIA_DURATION = "duration";
    
    //Text field indexed on the table duration
    private static final String INDEX_MEDIA_DURATION_ID = "index_media_duration_id";
    private static final String INDEX_FILE_ID_MEDIA_DURATION = "index_file_id_media_duration";
    
    //Relation table contact for table message
    public static final String TABLE_CONTACT = "contact";
    
    //Table contact card
    public static final String COL_CONTACT_ID = "contact_id";
    public static final String COL_CONTACT_NAME_BITMAP = "name_bitmap";
    public static final String COL_CONTACT_PHONE = "phone";
    public static final String COL_CONTACT_EMAIL = "email";
    public static final String COL_CONTACT_ADDRESS = "address";
    public static final String COL_CONTACT_ORGANIZATION = "organization";
    public static final String COL_CONTACT_WEBSITE = "website";
    public static final String COL_CONTACT_EVENT = "event";
    
    //Text field indexed on the table contact
    private static final String INDEX_ROW_ID_CONTACT = "index_row_id_contact";
    
    //Relation table location for table message
    public static final String TABLE_LOCATION = "location";
    
    //Table location entries
    public static final String COL_LOCATION_ID = "location_id";
    public static final String COL_LOCATION_BITMAP = "bitmap";
    public static final String COL_LOCATION_LATITUDE = "latitude";
    public static final String COL_LOCATION_LONGITUDE = "longitude";
    
    //Text field indexed on the table location
    private static final String INDEX_ROW_ID_LOCATION = "index_row_id_location";
    
    //Table user
    public static final String TABLE_USER = "user";
    
    //Table user entries
    public static final String COL_USER_JID = "user_jid";
    public static final String COL_USER_NAME = "name";
    public static final String COL_USER_PHOTO = "photo";
    /**
     * The message insert trigger sets this to 1 for each chat that receives a message;
     * insertGrpInfoInUser writes 0 for groups.
     */
    public static final String COL_USER_IN_CONTACT = "in_contact";
    public static final String COL_USER_IN_FAVOURITE = "in_favourite";
    /**
     * Defaults to 1, so a row created by the message insert trigger counts as a user;
     * insertGrpInfoInUser stores 0 to mark a group row.
     */
    public static final String COL_USER_IS_USER = "is_user";
    /**
     * Holds the _id of the newest message in the chat with this jid: the insert triggers set it
     * and the delete trigger recomputes it.
     */
    public static final String COL_USER_MESSAGE_ID = "msg_id";
    
    //Text fields indexed on the tables usr_extra_details and group_extra_details
    private static final String INDEX_USER_EXTRA_JID = "index_user_extra_jid";
    private static final String INDEX_GROUP_EXTRA_JID = "index_group_extra_jid";
    
    //Table user_extra_details
    public static final String TABLE_USER_EXTRA_DETAILS = "usr_extra_details";
    
    //Table user_extra_details entries
    public static final String COL_USER_EXTRA_USER_JID = "user_jid";
    public static final String COL_USER_EXTRA_USER_STATUS = "status";
    public static final String COL_USER_EXTRA_USER_NICKNAME = "nickname";
    
    //Table group_extra_details
    public static final String TABLE_GROUP_EXTRA_DETAILS = "group_extra_details";
    
    //Table group_extra_details entries
    public static final String COL_GROUP_EXTRA_USER_JID = "group_id";
    public static final String COL_GROUP_EXTRA_CREATED_BY = "created_by";
    public static final String COL_GROUP_EXTRA_CREATION_TIMESTAMP = "creation_timestamp";
    
    //Table group members
    public static final String TABLE_GROUP_MEMBERS = "group_members";
 	
    //Table group members entries
    public static final String COL_MEMBER_JID = "user_jid";
    public static final String COL_MEMBER_GROUP_ID = "group_id";
    public static final String COL_MEMBER_ROLE = "role";
    
    
    //Global Table user entries
    public static final String TABLE_USER_CONTACTS = "user_all_contacts";
    
 	//Table user contact entries
    public static final String COL_USER_CONTACT_ID = "user_contact_id";
    public static final String COL_USER_CONTACT_NAME = "user_contact_name";
    public static final String COL_USER_CONTACT_VERSION = "user_contact_version";
    public static final String COL_USER_CONTACT_NO = "user_contact_no";
    /**
     * Numeric id that selectMaxContactId reads the highest value of; it is written only by
     * insertUserContacts.
     */
    public static final String COL_USER_CONTACT_ID_MAIN = "user_contact_id_main";
    
    //Database handler semaphore
    private static final String dbModifyLock = "db_modify_lock";
    
    /**
     * Stays null until openDB runs, and every query and update below dereferences it, so calling
     * one before openDB throws NullPointerException.
     */
    private SQLiteDatabase sqliteDB = null;
    private Context context = null;

	/**
	 * Passes the fixed file name and version to SQLiteOpenHelper, which calls onCreate or
	 * onUpgrade on first access to the database, not here.
	 */
	public MessageLocalStoreDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context; 	
	}
	
	/**
	 * Runs once, when the database file has no tables; it builds every table, then the indexes,
	 * then the triggers, because the triggers name tables that must already exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_MESSAGE_TABLE = "CREATE TABLE " + TABLE_MESSAGE +"("
                + COL_ID + " INTEGER PRIMARY KEY, "
                + COL_MESSAGE_CHAT_WITH + " TEXT, "
                + COL_MESSAGE_DIRECTION + " TEXT, "
                + COL_MESSAGE_STANZA_ID + " TEXT, "
                + COL_MESSAGE_TYPE + " TEXT, "
                + COL_MESSAGE_TEXT + " TEXT, "
                + COL_MESSAGE_STATUS + " TEXT, "
                + COL_MESSAGE_SENDER + " TEXT, "
                + COL_MESSAGE_TIMESTAMP + " INTEGER" + ")";
		// The message row's _id is the key that the file, contact and location rows carry in their
		// own _id column to point back to their message.
		db.execSQL(CREATE_MESSAGE_TABLE);
		
		String CREATE_FILE_TABLE = "CREATE TABLE " + TABLE_FILE +"("
                + COL_FILE_ID + " INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER, "
                + COL_FILE_PATH + " TEXT, "
                + COL_FILE_SIZE + " TEXT" + ")";
		// Each file row links to a message by _id and has its own file_id, which the thumb and
		// duration tables use as their link.
		db.execSQL(CREATE_FILE_TABLE);
		
		String CREATE_THUMB_TABLE = "CREATE TABLE " + TABLE_THUMB +"("
                + COL_THUMB_ID + " INTEGER PRIMARY KEY, "
                + COL_FILE_ID + " INTEGER, "
                + COL_THUMB + " TEXT" + ")";
		db.execSQL(CREATE_THUMB_TABLE);
		
		String CREATE_DURATION_TABLE = "CREATE TABLE " + TABLE_DURATION +"("
                + COL_MEDIA_DURATION_ID+ " INTEGER PRIMARY KEY, "
                + COL_FILE_ID + " INTEGER, "
                + COL_MEDIA_DURATION+ " TEXT" + ")";
		db.execSQL(CREATE_DURATION_TABLE);
		
		String CREATE_CONTACT_TABLE = "CREATE TABLE " + TABLE_CONTACT +"("
                + COL_CONTACT_ID + " INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER,"
                + COL_CONTACT_NAME_BITMAP + " TEXT, "
                + COL_CONTACT_PHONE + " TEXT, "
                + COL_CONTACT_EMAIL + " TEXT, "
                + COL_CONTACT_ADDRESS + " TEXT, "
                + COL_CONTACT_ORGANIZATION + " TEXT, "
                + COL_CONTACT_WEBSITE+ " TEXT,"
                + COL_CONTACT_EVENT + " TEXT)";
		db.execSQL(CREATE_CONTACT_TABLE);
		
		String CREATE_LOCATION_TABLE = "CREATE TABLE " + TABLE_LOCATION +"("
                + COL_LOCATION_ID + " INTEGER PRIMARY KEY, "
                + COL_ID + " INTEGER,"
                + COL_LOCATION_BITMAP + " TEXT, "
                + COL_LOCATION_LATITUDE + " TEXT, "
                + COL_LOCATION_LONGITUDE + " TEXT" + ")";
		db.execSQL(CREATE_LOCATION_TABLE);
		
		// user_jid is UNIQUE, which the INSERT OR IGNORE in the message insert trigger relies on
		// to create at most one row per chat partner.
		String CREATE_USER_TABLE = "CREATE TABLE " + TABLE_USER +"("
                + COL_ID + " INTEGER PRIMARY KEY,"
                + COL_USER_JID + " TEXT UNIQUE,"
                + COL_USER_IS_USER + " TINYINT DEFAULT 1,"
                + COL_USER_NAME + " TEXT,"
                + COL_USER_PHOTO + " TEXT,"
                + COL_USER_IN_CONTACT + " INTEGER,"
                + COL_USER_IN_FAVOURITE + " INTEGER,"
                + COL_USER_MESSAGE_ID + " INTEGER" + ")";
		db.execSQL(CREATE_USER_TABLE);

        // user_jid is UNIQUE, so at most one extra-details row can exist for each jid.
        String CREATE_USER_EXTRA_DETAILS = "CREATE TABLE " + TABLE_USER_EXTRA_DETAILS +"("
                + COL_USER_EXTRA_USER_JID + " TEXT UNIQUE,"
                + COL_USER_EXTRA_USER_STATUS + " TEXT,"
                + COL_USER_EXTRA_USER_NICKNAME+ " TEXT" + ")";
        db.execSQL(CREATE_USER_EXTRA_DETAILS);


        String CREATE_GROUP_EXTRA_DETAILS = "CREATE TABLE " + TABLE_GROUP_EXTRA_DETAILS +"("
                + COL_GROUP_EXTRA_USER_JID + " TEXT UNIQUE,"
                + COL_GROUP_EXTRA_CREATED_BY + " TEXT,"
                + COL_GROUP_EXTRA_CREATION_TIMESTAMP+ " INTEGER" + ")";
        db.execSQL(CREATE_GROUP_EXTRA_DETAILS);

        // Has no unique key, so the same member and group pair can be stored more than once.
        String CREATE_GROUP_MEMBERS = "CREATE TABLE " + TABLE_GROUP_MEMBERS +"("
                + COL_MEMBER_JID + " TEXT,"
                + COL_MEMBER_GROUP_ID + " TEXT,"
                + COL_MEMBER_ROLE+ " INTEGER" + ")";
        db.execSQL(CREATE_GROUP_MEMBERS);

        // Has no key or unique constraint; lookups in this class go by user_contact_id.
        String CREATE_USER_CONTACT_TABLE= "CREATE TABLE " + TABLE_USER_CONTACTS +"("
                + COL_USER_CONTACT_ID + " TEXT,"
                + COL_USER_CONTACT_NAME + " TEXT,"
                + COL_USER_CONTACT_VERSION+ " INTEGER,"
                + COL_USER_CONTACT_NO+" TEXT,"
                + COL_USER_CONTACT_ID_MAIN+" INTEGER)";
        db.execSQL(CREATE_USER_CONTACT_TABLE);


		// Indexes the _id link column of each attachment table, which the LEFT JOINs in getMessage
		// and selectUnreadData and the delete trigger filter on.
		String CREATE_MESSAGE_INDEX = "CREATE INDEX " + INDEX_ROW_ID_FILE + " ON " + TABLE_FILE +"(" + COL_ID + ")";
		db.execSQL(CREATE_MESSAGE_INDEX);
		
		CREATE_MESSAGE_INDEX = "CREATE INDEX " + INDEX_ROW_ID_CONTACT + " ON " + TABLE_CONTACT +"(" + COL_ID + ")";
		db.execSQL(CREATE_MESSAGE_INDEX);
		
		CREATE_MESSAGE_INDEX = "CREATE INDEX " + INDEX_ROW_ID_LOCATION + " ON " + TABLE_LOCATION +"(" + COL_ID + ")";
		db.execSQL(CREATE_MESSAGE_INDEX);
		
		CREATE_MESSAGE_INDEX = "CREATE INDEX " + INDEX_FILE_ID_THUMB + " ON " + TABLE_THUMB +"(" + COL_FILE_ID + ")";
		db.execSQL(CREATE_MESSAGE_INDEX);
		
		CREATE_MESSAGE_INDEX = "CREATE INDEX " + INDEX_FILE_ID_MEDIA_DURATION + " ON " + TABLE_DURATION +"(" + COL_FILE_ID + ")";
		db.execSQL(CREATE_MESSAGE_INDEX);
		
		// Speeds up the jid lookups that nearly every user query and the triggers perform.
		String index = "CREATE INDEX " + INDEX_USER_JID + " ON " + TABLE_USER + "(" + COL_USER_JID + ")";
        db.execSQL(index);

        index = "CREATE INDEX " + INDEX_USER_EXTRA_JID + " ON " + TABLE_USER_EXTRA_DETAILS + "(" + COL_USER_EXTRA_USER_JID + ")";
        db.execSQL(index);

        index = "CREATE INDEX " + INDEX_GROUP_EXTRA_JID + " ON " + TABLE_GROUP_EXTRA_DETAILS + "(" + COL_GROUP_EXTRA_USER_JID + ")";
        db.execSQL(index);

		
		// When a message is deleted, this removes its file, contact and location rows. It then
		// sets the chat's msg_id to the highest _id still in that chat, or to NULL if the chat has
		// no messages left. Example: deleting message 9 from a chat that holds 4, 7 and 9 leaves
		// msg_id at 7.
		String CREATE_MESSAGE_DELETE_TRIGGER = "CREATE TRIGGER " + TRIGGER_MESSAGE_DELETE + " AFTER DELETE ON " 
											 + TABLE_MESSAGE + " FOR EACH ROW BEGIN "
											 + " DELETE FROM " + TABLE_FILE + " WHERE " + COL_ID + " = OLD." + COL_ID + ";"
											 + " DELETE FROM " + TABLE_CONTACT + " WHERE " + COL_ID + " = OLD." + COL_ID + ";"
											 + " DELETE FROM " + TABLE_LOCATION + " WHERE " + COL_ID + " = OLD." + COL_ID + ";"
											 +" UPDATE "+TABLE_USER+" SET "+COL_USER_MESSAGE_ID+" = (SELECT MAX("+COL_ID+") FROM "+TABLE_MESSAGE+" WHERE "+COL_MESSAGE_CHAT_WITH+" = OLD."+COL_MESSAGE_CHAT_WITH+")" 
											 +" WHERE "+COL_USER_JID+" = OLD."+COL_MESSAGE_CHAT_WITH+";"
											 +" END";
		db.execSQL(CREATE_MESSAGE_DELETE_TRIGGER);
		
		// Fires for each file row deleted, including the deletes issued by the message delete
		// trigger, so removing a message also removes the thumbnails and durations of its files.
		String CREATE_FILE_DELETE_TRIGGER = "CREATE TRIGGER " + TRIGGER_FILE_DELETE + " AFTER DELETE ON " 
				 + TABLE_FILE + " FOR EACH ROW BEGIN "
				 + " DELETE FROM " + TABLE_THUMB + " WHERE " + COL_FILE_ID + " = OLD." + COL_FILE_ID + ";"
				 + " DELETE FROM " + TABLE_DURATION + " WHERE " + COL_FILE_ID + " = OLD." + COL_FILE_ID + ";"
				 + " END";
		db.execSQL(CREATE_FILE_DELETE_TRIGGER);

        // Creates the chat partner's user row on the first message, with is_user 1, in_contact 1
        // and msg_id set to the new message id. Because user_jid is UNIQUE, OR IGNORE turns later
        // inserts for the same jid into no-ops.
        String CREATE_MESSAGE_INSERT_FOR_USER = "CREATE TRIGGER " + TRIGGER_MESSAGE_INSERT_USER + " AFTER INSERT ON " + TABLE_MESSAGE + " FOR EACH ROW BEGIN"
                + " INSERT OR IGNORE INTO " + TABLE_USER + "("  + COL_USER_JID +"," + COL_USER_IS_USER + "," + COL_USER_IN_CONTACT + "," + COL_USER_MESSAGE_ID + ")"
                + " VALUES ((SELECT NEW."+COL_MESSAGE_CHAT_WITH+" FROM "+TABLE_MESSAGE+"),1,1,(SELECT NEW."+COL_ID+" FROM "+TABLE_MESSAGE+")); END";
        db.execSQL(CREATE_MESSAGE_INSERT_FOR_USER);
		
		// Updates the user row of an existing chat on every insert: it marks the row as in contact
		// and points msg_id at the new message, so msg_id always tracks the newest insert.
		String CREATE_MESSAGE_INSERT_TRIGGER = "CREATE TRIGGER " + TRIGGER_MESSAGE_INSERT + " AFTER INSERT ON "
											 + TABLE_MESSAGE + " FOR EACH ROW BEGIN "
											 +" UPDATE "+TABLE_USER+" SET "+COL_USER_IN_CONTACT+" = 1 WHERE "+
											 COL_USER_JID+" = NEW."+COL_MESSAGE_CHAT_WITH+";"
											 +" UPDATE "+TABLE_USER+" SET "+COL_USER_MESSAGE_ID+" = NEW."+COL_ID+" WHERE "+
											 COL_USER_JID+" = NEW."+COL_MESSAGE_CHAT_WITH+";"
											 +" END";
		db.execSQL(CREATE_MESSAGE_INSERT_TRIGGER);
	}

	/**
	 * Deletes every table, so any version change wipes all stored messages, users, groups and
	 * contacts before onCreate rebuilds an empty schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		//If database upgrades then remove previous tables  
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_THUMB);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DURATION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_EXTRA_DETAILS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_EXTRA_DETAILS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_MEMBERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_CONTACTS);
		
		//Drop index
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_ROW_ID);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_ROW_ID_FILE);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_ROW_ID_CONTACT);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_ROW_ID_LOCATION);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_THUMB_ID);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_FILE_ID_THUMB);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_MEDIA_DURATION_ID);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_FILE_ID_MEDIA_DURATION);
		db.execSQL("DROP INDEX IF EXISTS " + INDEX_USER_JID);
		
		//Drop triggers
		db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_MESSAGE_DELETE);
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_FILE_DELETE);
		db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_MESSAGE_INSERT);
		db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_MESSAGE_INSERT_USER);
		
		// create fresh table
		onCreate(db);
				
	}
	
	//initialises database
    public MessageLocalStoreDB openDB() throws SQLiteException {
       
        // getWritableDatabase opens or creates the file and runs onCreate or onUpgrade if needed,
        // which is why it can throw SQLiteException. It returns this so that a call can be chained
        // after the constructor.
        sqliteDB = this.getWritableDatabase();
        return this;

    }

    //Updates the file path
    public void updateFilePath(long rowId, String filePath) {
        
    	// The lock object is a static string constant, so this block serializes updateFilePath
    	// calls across all instances of the class.
    	synchronized(dbModifyLock) {
            
    		ContentValues updateValues = new ContentValues();
            updateValues.put(COL_FILE_PATH, filePath);
            sqliteDB.beginTransaction();
    		// Matches on the message _id, not on file_id, so every file row attached to that
    		// message gets the new path. SQLite converts the quoted number to an integer to
    		// compare it with the INTEGER column.
    		sqliteDB.update(MessageLocalStoreDB.TABLE_FILE, updateValues, MessageLocalStoreDB.COL_ID + " = \'" + rowId + "\'", null);
    		sqliteDB.setTransactionSuccessful();
    		sqliteDB.endTransaction();
        }
    }
    
  //Return unsent msg rowId list
    public Cursor getUnsentMsg() throws SQLiteException {
        
		// Returns only the _id column for messages whose status is "UNSENT", so the caller has to
		// load each full message with getMessage.
		return sqliteDB.rawQuery("SELECT " + COL_ID
								+ " FROM " + TABLE_MESSAGE 
								+ " WHERE " + COL_MESSAGE_STATUS + " =?"
								,new String[] {"UNSENT"});
		
	}	
    
  //Returns the message data for a row id
    public Cursor getMessage(long rowId) throws SQLiteException {
        
		// LEFT JOINs let a plain text message come back with NULL attachment columns instead of no
		// row. If a message has several file, thumb or duration rows, LIMIT 1 keeps only the first
		// joined row.
		return sqliteDB.rawQuery("SELECT " + TABLE_MESSAGE + "." + COL_ID
								+ "," + TABLE_MESSAGE + "." + COL_MESSAGE_CHAT_WITH 
								+ "," + TABLE_MESSAGE + "." + COL_MESSAGE_DIRECTION
								+ "," + TABLE_MESSAGE + "." + COL_MESSAGE_STANZA_ID
								+ "," + TABLE_MESSAGE + "." + COL_MESSAGE_TYPE
								+ "," + TABLE_MESSAGE + "." + COL_MESSAGE_TEXT
								+ "," + TABLE_MESSAGE + "." + COL_MESSAGE_STATUS
								+ "," + TABLE_MESSAGE + "." + COL_MESSAGE_TIMESTAMP
								+ "," + TABLE_FILE + "." + COL_FILE_ID
								+ "," + TABLE_FILE + "." + COL_FILE_PATH
								+ "," + TABLE_FILE + "." + COL_FILE_SIZE
								+ "," + TABLE_THUMB + "." + COL_THUMB
								+ "," + TABLE_DURATION + "." + COL_MEDIA_DURATION
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_ID
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_NAME_BITMAP
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_PHONE
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_EMAIL
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_ADDRESS
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_ORGANIZATION
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_WEBSITE
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_EVENT	
								+ "," + TABLE_LOCATION + "." + COL_LOCATION_BITMAP
								+ "," + TABLE_LOCATION + "." + COL_LOCATION_LATITUDE
								+ "," + TABLE_LOCATION + "." + COL_LOCATION_LONGITUDE
								+ " FROM " + TABLE_MESSAGE
								+ " LEFT JOIN " + TABLE_CONTACT + " ON "
								+ TABLE_MESSAGE + "." + COL_ID + " = " + TABLE_CONTACT + "." + COL_ID
								+ " LEFT JOIN " + TABLE_FILE + " ON "
								+ TABLE_MESSAGE + "." + COL_ID + " = " + TABLE_FILE + "." + COL_ID
								+ " LEFT JOIN " + TABLE_THUMB + " ON "
								+ TABLE_FILE + "." + COL_FILE_ID + " = " + TABLE_THUMB + "." + COL_FILE_ID
								+ " LEFT JOIN " + TABLE_DURATION + " ON "
								+ TABLE_FILE + "." + COL_FILE_ID + " = " + TABLE_DURATION + "." + COL_FILE_ID
								+ " LEFT JOIN " + TABLE_LOCATION + " ON "
								+ TABLE_MESSAGE + "." + COL_ID + " = " + TABLE_LOCATION + "." + COL_ID
								+ " WHERE " + TABLE_MESSAGE + "." + COL_ID + " =? "
								+ "LIMIT 1"
								,new String[] {String.valueOf(rowId)});
	}
    
    public Cursor getAllContacts() {
		// The INNER JOIN leaves out users that have no usr_extra_details row, such as rows created
		// only by the message insert trigger. SELECT * returns user_jid twice, once from each
		// table.
		return sqliteDB.rawQuery("SELECT *"+
								" FROM " + TABLE_USER
                                + " INNER JOIN " + TABLE_USER_EXTRA_DETAILS
								+ " ON " + TABLE_USER+"."+COL_USER_JID + " = " + TABLE_USER_EXTRA_DETAILS + "." + COL_USER_EXTRA_USER_JID, null);

	}
    
    //Returns Unread message count against chatWith
    public int getUnreadCountForUser(String userJid) {
		// COUNT on the status column counts the matching rows; the result is 0 when the chat has
		// no unread messages, so the cursor always has one row to read.
		Cursor c = sqliteDB.rawQuery("SELECT COUNT(" + TABLE_MESSAGE + "." 
								 	+ COL_MESSAGE_STATUS + ")"
								 	+ " FROM " + TABLE_MESSAGE
								 	+ " WHERE " + TABLE_MESSAGE + "." + COL_MESSAGE_CHAT_WITH +" =?"
									+ " AND "+ TABLE_MESSAGE + "." + COL_MESSAGE_STATUS +" =?"
								 	,new String[] { userJid,"UNREAD" });
		c.moveToFirst();
		int unreadcount=c.getInt(0);
		c.close();
		return unreadcount;
		
	}

    //Returns Unread message contacts count
    public int getUnreadContacts() {
		// Counts distinct chats with at least one "UNREAD" message. The INNER JOIN skips messages
		// whose chat_with has no user row.
		Cursor c = sqliteDB.rawQuery("SELECT COUNT(DISTINCT " + COL_MESSAGE_CHAT_WITH + ")"
									+ " FROM " + TABLE_MESSAGE
									+ " INNER JOIN " + TABLE_USER + " ON " + TABLE_MESSAGE + "." + COL_MESSAGE_CHAT_WITH + " = " + TABLE_USER + "." + COL_USER_JID
								 	+ " WHERE " + TABLE_MESSAGE + "." + COL_MESSAGE_STATUS +" =? "
								 	,new String[] {"UNREAD"});
		c.moveToFirst();
		int unreadContacts=c.getInt(0);
		c.close();
		return unreadContacts;
		
	}
    
    //Returns all unread messages data from Db
  	public Cursor selectUnreadData() throws SQLiteException {
          
  		// Joins the same attachment tables as getMessage, and adds the chat partner's name and
  		// photo through an INNER JOIN, so unread messages whose chat has no user row are left out.
  		// Results come newest first by timestamp.
  		return sqliteDB.rawQuery("SELECT " + TABLE_MESSAGE + "." + COL_ID
								+ "," + TABLE_MESSAGE + "." + COL_MESSAGE_CHAT_WITH 
								+ "," + TABLE_MESSAGE + "." + COL_MESSAGE_TYPE
								+ "," + TABLE_MESSAGE + "." + COL_MESSAGE_TEXT
								+ "," + TABLE_MESSAGE + "." + COL_MESSAGE_SENDER
								+ "," + TABLE_FILE + "." + COL_FILE_ID
								+ "," + TABLE_FILE + "." + COL_FILE_PATH
								+ "," + TABLE_FILE + "." + COL_FILE_SIZE
								+ "," + TABLE_THUMB + "." + COL_THUMB
								+ "," + TABLE_DURATION + "." + COL_MEDIA_DURATION
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_ID
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_NAME_BITMAP
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_PHONE
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_EMAIL
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_ADDRESS
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_ORGANIZATION
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_WEBSITE
								+ "," + TABLE_CONTACT + "." + COL_CONTACT_EVENT	
								+ "," + TABLE_LOCATION + "." + COL_LOCATION_BITMAP
								+ "," + TABLE_LOCATION + "." + COL_LOCATION_LATITUDE
								+ "," + TABLE_LOCATION + "." + COL_LOCATION_LONGITUDE
								+"," + TABLE_USER + "." + COL_USER_NAME
								+"," + TABLE_USER + "." + COL_USER_PHOTO
								+ " FROM " + TABLE_MESSAGE
								+ " LEFT JOIN " + TABLE_CONTACT + " ON "
								+ TABLE_MESSAGE + "." + COL_ID + " = " + TABLE_CONTACT + "." + COL_ID
								+ " LEFT JOIN " + TABLE_FILE + " ON "
								+ TABLE_MESSAGE + "." + COL_ID + " = " + TABLE_FILE + "." + COL_ID
								+ " LEFT JOIN " + TABLE_THUMB + " ON "
								+ TABLE_FILE + "." + COL_FILE_ID + " = " + TABLE_THUMB + "." + COL_FILE_ID
								+ " LEFT JOIN " + TABLE_DURATION + " ON "
								+ TABLE_FILE + "." + COL_FILE_ID + " = " + TABLE_DURATION + "." + COL_FILE_ID
								+ " LEFT JOIN " + TABLE_LOCATION + " ON "
								+ TABLE_MESSAGE + "." + COL_ID + " = " + TABLE_LOCATION + "." + COL_ID
								+ " INNER JOIN " + TABLE_USER + " ON " + TABLE_MESSAGE + "." + COL_MESSAGE_CHAT_WITH + " = " + TABLE_USER + "." + COL_USER_JID
								+ " WHERE " + TABLE_MESSAGE + "." + COL_MESSAGE_STATUS +"=? "
								+ "ORDER BY " + COL_MESSAGE_TIMESTAMP
								+ " DESC"
								,new String[] {"UNREAD"});
      }
  	
  	//Returns the user_all_contacts data for a contact id
    public Cursor selectUserContactsData(String contactId) throws SQLiteException {
        
		// Returns every row stored for this contact id, since the table has no unique key on it.
		return sqliteDB.rawQuery("SELECT " 
								+ COL_USER_CONTACT_NAME
								+ "," + COL_USER_CONTACT_VERSION
								+ "," + COL_USER_CONTACT_NO
								+ "," + COL_USER_CONTACT_ID_MAIN
								+ " FROM " + TABLE_USER_CONTACTS
								+ " WHERE " + COL_USER_CONTACT_ID + " =? "
								,new String[] {contactId});
		
	}	
    
    //Returns maximum COL_USER_CONTACT_ID_MAIN value
    public Cursor selectMaxContactId() throws SQLiteException {
        
		// Always yields exactly one row; its value is NULL when the table is empty, and the caller
		// must check for that before treating it as a number.
		return sqliteDB.rawQuery("SELECT MAX(" 
								+ COL_USER_CONTACT_ID_MAIN+")"
								+ " FROM " + TABLE_USER_CONTACTS
								,null);
	}	
  
    //Updates the number detail
    public void updateUserContactsData(String contactId,Integer version,String name,String number) throws SQLiteException {
        
    	// The update changes every row with this contact id; the main contact id column is left as
    	// it is.
    	sqliteDB.beginTransaction();
		ContentValues updateValues = new ContentValues();
  		
		updateValues.put(COL_USER_CONTACT_NAME, name);
		updateValues.put(COL_USER_CONTACT_VERSION, version);
		updateValues.put(COL_USER_CONTACT_NO, number);
  		
        sqliteDB.update(TABLE_USER_CONTACTS, updateValues, COL_USER_CONTACT_ID + " = ?", new String[] {String.valueOf(contactId)});
        sqliteDB.setTransactionSuccessful();
        sqliteDB.endTransaction();
        System.out.println("Updated !!");
  	
    }
    
    //Deletes a Record
    
    public void deleteUserContactsData(String contactId) throws SQLiteException {
        // Removes every row with this contact id in one statement.
        sqliteDB.beginTransaction();
        sqliteDB.delete(TABLE_USER_CONTACTS, COL_USER_CONTACT_ID + "=?", new String[] { contactId });
        sqliteDB.setTransactionSuccessful();
    	sqliteDB.endTransaction();
    }


    
    //Return the FirstName of the user for a particular No
    public Cursor selectUser(String jid) throws SQLiteException {
    	// Returns at most one row, because user_jid is UNIQUE, and no rows if the jid is unknown.
    	return sqliteDB.rawQuery("SELECT " + COL_USER_NAME 
								+ " FROM " +TABLE_USER
								+ " WHERE "+ COL_USER_JID+ " =? ",new String[] {jid});
    }
    
    //Returns the jids of all users
    public Cursor selectAllUsers() throws SQLiteException {
    	// Passes an empty argument array because the query has no placeholders.
    	return sqliteDB.rawQuery("SELECT " + COL_USER_JID 
								+ " FROM " +TABLE_USER ,new String[] {});
    }
    
    //Updates the user's name in the db
    public void updateUser(String jid,String name) throws SQLiteException {
        
    	// Writes the name only; if no user row has this jid, the update changes nothing and no row
    	// is created.
    	sqliteDB.beginTransaction();
		ContentValues updateValues = new ContentValues();
  		updateValues.put(COL_USER_NAME, name);
  		
        sqliteDB.update(TABLE_USER, updateValues, COL_USER_JID + " = ?", new String[] {String.valueOf(jid)});
        sqliteDB.setTransactionSuccessful();
        sqliteDB.endTransaction();
  	
    }
    
    //Retrieves User Photo from the db
    public Bitmap getUserPhoto(String user_jid) throws NullPointerException{
        
    	// Reads the photo column of at most one row. If there is no row, moveToFirst fails and
    	// getString throws; if the column is NULL, the Base64 decode of null throws
    	// NullPointerException.
    	Cursor c = sqliteDB.query(MessageLocalStoreDB.TABLE_USER, new String[] {COL_USER_PHOTO}, MessageLocalStoreDB.COL_USER_JID + "=?", new String[] {user_jid}, null, null, null, "1");
		c.moveToFirst();
		String attachment =  c.getString(0);
		c.close();
		// The column stores the image as a Base64 string, decoded here back into the raw bytes of
		// the image file.
		byte[] attachment_bytes = Base64.decode(attachment, Base64.DEFAULT);
		// BitmapFactory returns null when the bytes are not a supported image format.
		return BitmapFactory.decodeByteArray(attachment_bytes, 0, attachment_bytes.length);
	}
    
  //Returns user's name from user_jid
    public String getUserName(String userJid) {
        // Returns null both when no row matches and when the stored name is NULL; the limit of "1"
        // means the loop runs at most once.
        Cursor sc = sqliteDB.query(MessageLocalStoreDB.TABLE_USER, new String[] {MessageLocalStoreDB.COL_USER_NAME}, MessageLocalStoreDB.COL_USER_JID + "=?", new String[] {userJid}, null, null, null, "1");
        String name = null;
        while(sc.moveToNext()) {
        	name = sc.getString(0);
        }
        sc.close();
        return name;  
	}
    
	//Returns last contact timestamp of user
	public long getLastMsgTimestamp(String chatWith) throws CursorIndexOutOfBoundsException {
        
		// Callers must pass a chat that has at least one message. Otherwise MAX yields NULL,
		// getString returns null, and Long.parseLong throws NumberFormatException.
		Cursor timecursor = sqliteDB.rawQuery("SELECT MAX(" + TABLE_MESSAGE + "." 
											 + MessageLocalStoreDB.COL_MESSAGE_TIMESTAMP + ")"
											 + " FROM " + MessageLocalStoreDB.TABLE_MESSAGE
											 + " WHERE " + TABLE_MESSAGE + "." + MessageLocalStoreDB.COL_MESSAGE_CHAT_WITH +" =?"
											 ,new String[] {chatWith});
		timecursor.moveToFirst();
		String lastMsgTime=timecursor.getString(0);
		timecursor.close();
		return Long.parseLong(lastMsgTime);
	}
	/**
	 * Group subjects are stored in the name column of the group's user row, the same column
	 * getUserName and getUserGroups read.
	 */
	public void updateGroupSubject(String jid, String grpSub) {
		System.out.println("----------------------------------------------------------------");
		System.out.println("Update grp Subject"+jid+" => "+grpSub);
		sqliteDB.beginTransaction();
		ContentValues updateValues = new ContentValues();
  		updateValues.put(COL_USER_NAME,grpSub );
  		sqliteDB.update(TABLE_USER, updateValues, COL_USER_JID + " = ?", new String[] {String.valueOf(jid)});
        sqliteDB.setTransactionSuccessful();
        sqliteDB.endTransaction();
	}
	/**
	 * The photo is stored as given, so it must be the Base64 text that getUserPhoto decodes.
	 */
	public void updateGroupPic(String jid, String photo) {
		System.out.println(jid +" => GRP IMAGE");
		sqliteDB.beginTransaction();
		ContentValues updateValues = new ContentValues();
  		updateValues.put(COL_USER_PHOTO,photo);
  		sqliteDB.update(TABLE_USER, updateValues, COL_USER_JID + " = ?", new String[] {String.valueOf(jid)});
        sqliteDB.setTransactionSuccessful();
        sqliteDB.endTransaction();
	}
	/**
	 * Writes the group as a user row with is_user 0 and in_contact 0, then writes its creator and
	 * creation time to group_extra_details. Both tables are UNIQUE on the jid, so repeating a
	 * group jid makes SQLiteDatabase.insert return -1 and leave the existing rows untouched.
	 */
	public void insertGrpInfoInUser(String grpjid,String grpName,String createdByJid,long creationTimestamp) {
		ContentValues cv=new ContentValues();
		cv.put(COL_USER_JID,grpjid);
		cv.put(COL_USER_NAME,grpName);
		cv.put(COL_USER_IN_CONTACT,0);
		cv.put(COL_USER_IS_USER,0);

		sqliteDB.beginTransaction();
        sqliteDB.insert(TABLE_USER, null, cv);
		sqliteDB.setTransactionSuccessful();
        sqliteDB.endTransaction();

		ContentValues cv1=new ContentValues();
		cv1.put(COL_GROUP_EXTRA_USER_JID,grpjid);
		cv1.put(COL_GROUP_EXTRA_CREATED_BY,createdByJid);
		cv1.put(COL_GROUP_EXTRA_CREATION_TIMESTAMP,creationTimestamp);

		// Runs in its own transaction, so a failure here leaves the user row from the first insert
		// in place.
		sqliteDB.beginTransaction();
		sqliteDB.insert(TABLE_GROUP_EXTRA_DETAILS, null, cv1);
		sqliteDB.setTransactionSuccessful();
		sqliteDB.endTransaction();
	}
	//Insert user_all_contacts to sqlite
public void insertUserContacts(String contactId,String name ,Integer version,String number,Integer mainContactId) {
		
		// Rows are always appended: calling this twice with the same contact id stores two rows,
		// which updateUserContactsData and deleteUserContactsData then both affect.
		ContentValues cv=new ContentValues();
  		cv.put(COL_USER_CONTACT_ID, contactId);
  		cv.put(COL_USER_CONTACT_NAME, name);
  		cv.put(COL_USER_CONTACT_VERSION, version);
  		cv.put(COL_USER_CONTACT_NO, number);
  		cv.put(COL_USER_CONTACT_ID_MAIN, mainContactId);
  		sqliteDB.beginTransaction();
        sqliteDB.insert(TABLE_USER_CONTACTS, null, cv);
		sqliteDB.setTransactionSuccessful();
        sqliteDB.endTransaction();
        System.out.println("Row inserted!!! "+number);
		
		}

	/**
	 * Each jid in group_extra_details comes from insertGrpInfoInUser, so this lists the groups
	 * created through that method.
	 */
	public Cursor getAllGroups() {
		return sqliteDB.rawQuery("SELECT "+COL_GROUP_EXTRA_USER_JID+" FROM "+TABLE_GROUP_EXTRA_DETAILS, null);

	}

    /**
     * The photo goes to the user table and the status and nickname to usr_extra_details, in two
     * separate transactions. If the jid has no extra-details row, only the photo changes.
     */
    public void updateUserProfile(String userJid,String nickName, String status,String userPhoto) {

        ContentValues updateValues = new ContentValues();
        updateValues.put(COL_USER_PHOTO,userPhoto);
        sqliteDB.beginTransaction();
        sqliteDB.update(TABLE_USER, updateValues, COL_USER_JID + "=?", new String[] { userJid });
        sqliteDB.setTransactionSuccessful();
        sqliteDB.endTransaction();

        ContentValues updateVal = new ContentValues();
        updateVal.put(COL_USER_EXTRA_USER_STATUS,status);
        updateVal.put(COL_USER_EXTRA_USER_NICKNAME,nickName);
        sqliteDB.beginTransaction();
        sqliteDB.update(TABLE_USER_EXTRA_DETAILS, updateVal, COL_USER_EXTRA_USER_JID + "=?", new String[] { userJid });
        sqliteDB.setTransactionSuccessful();
        sqliteDB.endTransaction();


    }
	/**
	 * Returns members of this group whose role is 3, each paired with the group's creation time
	 * and the group's own jid and name, since the user join is on the group id rather than on the
	 * member jid.
	 */
	public Cursor getUsersForGroupRequest(String grpJid) {
	System.out.println("Selecting for : "+grpJid);
	return sqliteDB.rawQuery("SELECT "+TABLE_GROUP_MEMBERS+"."+COL_MEMBER_JID
            +","+TABLE_GROUP_EXTRA_DETAILS+"."+COL_GROUP_EXTRA_CREATION_TIMESTAMP
            +","+TABLE_USER+"."+COL_USER_JID
            +","+TABLE_USER+"."+COL_USER_NAME
            +" FROM "+TABLE_GROUP_MEMBERS
            +" INNER JOIN "+TABLE_GROUP_EXTRA_DETAILS
            +" ON "+TABLE_GROUP_MEMBERS+"."+COL_MEMBER_GROUP_ID+" = "+TABLE_GROUP_EXTRA_DETAILS+"."+COL_GROUP_EXTRA_USER_JID
            +" INNER JOIN "+TABLE_USER
            +" ON "+TABLE_GROUP_MEMBERS+"."+COL_MEMBER_GROUP_ID+" = "+TABLE_USER+"."+COL_USER_JID
            +" WHERE "+TABLE_GROUP_MEMBERS+"."+COL_MEMBER_GROUP_ID+"=? AND "+TABLE_GROUP_MEMBERS+"."+COL_MEMBER_ROLE+" = 3",new  String[]{grpJid});
		}
	/**
	 * Returns every membership row of every group.
	 */
	public Cursor getGrpMembers() {
		return sqliteDB.rawQuery("select * from "+TABLE_GROUP_MEMBERS,null);
	}
	/**
	 * Lists the jid and name of each group that has a membership row for this member jid;
	 * duplicate membership rows give duplicate results.
	 */
	public Cursor getUserGroups(String jid) {
		return sqliteDB.rawQuery(" SELECT "+TABLE_USER+"."+COL_USER_JID
								+","+TABLE_USER+"."+COL_USER_NAME 
								+" from "+TABLE_USER
								+" INNER JOIN "+TABLE_GROUP_MEMBERS
								+" ON "+TABLE_USER+"."+COL_USER_JID+"="+TABLE_GROUP_MEMBERS+"."+COL_MEMBER_GROUP_ID
                                +" WHERE "+TABLE_GROUP_MEMBERS +"."+COL_MEMBER_JID+"=?",new String[]{jid});

	}
	/**
	 * Members without a user row are left out by the INNER JOIN. getCount runs the query at once,
	 * so the returned cursor is already filled.
	 */
	public Cursor getGrpUsers(String grpjid) {
		System.out.println("Group id : "+grpjid);
		Cursor cr=sqliteDB.rawQuery("SELECT "+TABLE_GROUP_MEMBERS+"."+COL_MEMBER_JID+","+ TABLE_USER +"." + COL_USER_NAME+ ","  + TABLE_USER + "." + COL_USER_PHOTO
				+  " FROM "+TABLE_USER
				+ " INNER JOIN " + TABLE_GROUP_MEMBERS + " ON "
				+ TABLE_USER  + "." + COL_USER_JID + " = "
				+ TABLE_GROUP_MEMBERS + "." + COL_MEMBER_JID
				+ " WHERE "+ TABLE_GROUP_MEMBERS + "." +COL_MEMBER_GROUP_ID + " =?",new String[]{grpjid});
				
		System.out.println("Cursor size : "+cr.getCount());
		return cr;
	}
	/**
	 * Returns at most one row, since group_id is UNIQUE in group_extra_details.
	 */
	public Cursor getCreatedBy(String grpjid) {
		return sqliteDB.rawQuery("SELECT * FROM "+TABLE_GROUP_EXTRA_DETAILS+" WHERE "+COL_GROUP_EXTRA_USER_JID+"=?",new String[]{grpjid});
	}
	/**
	 * Reads a name by jid; it works for users and for groups alike, since both live in the user
	 * table.
	 */
	public Cursor getCreatedByName(String from) {		
		return sqliteDB.rawQuery("SELECT "+TABLE_USER+"."+COL_USER_NAME
                +" FROM "+TABLE_USER
                +" WHERE "+TABLE_USER+"."+COL_USER_JID+"=?",new String[]{from});
	}
	/**
	 * Returns every user and group row with all its columns.
	 */
	public Cursor getUser() {
		return sqliteDB.rawQuery("SELECT * from "+TABLE_USER,null);
	}
    /**
     * Returns every extra-details row with all its columns.
     */
    public Cursor getUserSub() {
        return sqliteDB.rawQuery("SELECT * from "+TABLE_USER_EXTRA_DETAILS,null);
    }

//Select user details from user and usr_extra_details
    public  Cursor getSingleUserInfo(String user_jid){
        System.out.println("QUERY:"+user_jid);
        // The INNER JOIN gives no row for a jid that has a user row but no usr_extra_details row.
        return sqliteDB.rawQuery("SELECT "+TABLE_USER+"."+COL_USER_NAME
                        +","+TABLE_USER+"."+COL_USER_PHOTO
                        +","+TABLE_USER_EXTRA_DETAILS+"."+COL_USER_EXTRA_USER_STATUS
                        + "  FROM "+TABLE_USER
                        +" INNER JOIN "+TABLE_USER_EXTRA_DETAILS+" ON "+TABLE_USER+"."+COL_USER_JID+"="+TABLE_USER_EXTRA_DETAILS+"."+COL_USER_EXTRA_USER_JID
                        +" WHERE "+TABLE_USER+"."+COL_USER_JID+"=?",
                        new String[]{user_jid});
    }
//select user details from user and group_members
     public Cursor getGroupUserInfo(String user_jid){
        // Joins on the group id, so the jid passed in must be a group. GROUP BY folds the group's
        // members into one row, and the role comes from one of them, which SQLite does not
        // specify.
        return sqliteDB.rawQuery("SELECT "+TABLE_USER+"."+COL_USER_NAME
                        +","+TABLE_USER+"."+COL_USER_PHOTO
                        +","+TABLE_GROUP_MEMBERS+"."+COL_MEMBER_ROLE
                        +" FROM "+TABLE_USER
                        +" INNER JOIN "+TABLE_GROUP_MEMBERS
                        +" ON "+TABLE_USER+"."+COL_USER_JID+" = "+TABLE_GROUP_MEMBERS+"."+COL_MEMBER_GROUP_ID
                        +" WHERE "+TABLE_USER+"."+COL_USER_JID+"=? "
                        + "GROUP BY "+TABLE_USER+"."+COL_USER_JID,
                        new String[]{user_jid});
    }
    
	/**
	 * Counts all rows of the user table, groups included, because groups are stored there too.
	 */
	public int getUserCount() {
		Cursor c=sqliteDB.rawQuery("SELECT COUNT("+TABLE_USER+"."+COL_ID+")"
							 + " FROM " + TABLE_USER,null);
		c.moveToFirst();
		int userCount=c.getInt(0);
		c.close();
		return userCount;
	}
    
	//Closes the database connection
    public void closeDB() {
       
        // Closing is skipped when openDB never ran; after closing, sqliteDB still holds the closed
        // connection.
        if(sqliteDB != null)
        sqliteDB.close();

    }

    //Searches users by name, at most 10 results
    public GrpSearchModel[] read(String searchString) {


        // Builds a substring search on the name column that returns at most ten rows, starting at
        // offset 0.
        String query = "";
        query += "SELECT " + "*";
        query += " FROM " + TABLE_USER;
        query += " WHERE name LIKE ?";
        query += " LIMIT 0,10";

        // Fetches the connection again and stores it in the shared field, so this method works
        // even if openDB was not called.
        this.sqliteDB=this.getWritableDatabase();

        // The search text is wrapped in % on both sides, so "an" matches any name containing "an".
        // A % or _ inside the search text also acts as a wildcard.
        Cursor c = sqliteDB.rawQuery(query, new String[] {"%" + searchString + "%"});
        int i=0;
        String name,photo,jid;
        // The array is sized from the cursor's row count, at most 10, so every slot is filled by
        // the loop below.
        GrpSearchModel[] data = new GrpSearchModel[c.getCount()];
        if(c.moveToFirst())
        {
            do{

             name=c.getString(c.getColumnIndex(MessageLocalStoreDB.COL_USER_NAME));
             photo=c.getString(c.getColumnIndex(MessageLocalStoreDB.COL_USER_PHOTO));
             jid=c.getString(c.getColumnIndex(MessageLocalStoreDB.COL_USER_JID));
                // Removes the "@qive/Smack" suffix from the stored jid before it goes into the
                // result model.
                jid=jid.replace("@qive/Smack", "");
                data[i]=new GrpSearchModel(name,photo,jid);
                i++;
            }while(c.moveToNext());
        }
        c.close();
        // Closes the connection held in the shared field, so the other methods need openDB again
        // before they can run.
        sqliteDB.close();
        return data;
    }

}
