/*
 * Keeps a local store of contact rows and chat users in step with the device's raw contacts.
 * Building an instance runs syncData once. Each later change notification runs it again unless the
 * last change-driven run ended 5000 ms or less ago. syncData reads every raw contact and updates
 * or deletes the stored row and user when its version differs. It inserts rows for unseen contacts
 * whose contact id is above the highest one stored, and queues those whose number matches no
 * stored user in AutoSyncHelper's shared list; unless a SyncData task is running, the messaging
 * service is then started if needed and bound. Each reference passed to takeServiceReference
 * starts a SyncData task that calls getLoadVcard in the background and then shows a toast.
 */
package com.briterex.main.helpers;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.interfaces.ServiceConnectable;
import com.briterex.main.services.ActivityServiceConnection;
import com.briterex.main.services.MessagingService;
import com.briterex.main.services.ServiceHelper;

public class AutoSyncContacts extends ContentObserver implements ServiceConnectable{
    /**
     * Used for the database, the content queries, starting and binding the service, and the toast;
     * it is kept for the observer's whole life.
     */
    private Context context;
    private ContentResolver contentResolver;
    /**
     * Set by takeServiceReference; the same reference is also handed straight to each SyncData
     * task.
     */
    private MessagingServiceAPI messagingServiceAPI = null;
    /**
     * Replaced on every permitted chckPermissions call, so each bind uses a fresh connection
     * object built around this observer.
     */
    private ActivityServiceConnection serviceConnection;
    private MessagingService messagingService;
    int PERMISSION_ALL = 1;
    /**
     * Wall-clock millisecond stamps for the throttle in onChange; lastTimeofUpdate stays 0 until
     * the first change-driven run, so the first notification always syncs.
     */
    long lastTimeofCall = 0;
    long lastTimeofUpdate = 0;
    /**
     * Minimum gap in milliseconds between change-driven runs.
     */
    long threshold_time = 5000;
    private SessionManager sessionManager;
    /**
     * Both entries must be granted before chckPermissions starts or binds the service.
     */
    String [] PERMISSIONS =
            {Manifest.permission.READ_CONTACTS,
             Manifest.permission.WRITE_CONTACTS
            };

    /**
     * Holds 1 from a SyncData task's onPreExecute until its onPostExecute and 0 otherwise;
     * syncData skips chckPermissions while it is 1.
     */
    private int autoSyncing = 0;
    /**
     * Each observer makes its own helper, but the helper's list is static, so queued ids are
     * shared across instances.
     */
    private AutoSyncHelper autoSyncHelper = new AutoSyncHelper();

    /**
     * The handler goes to ContentObserver, which posts onChange through it when it is not null;
     * the first syncData runs right here on the constructing thread, before any notification and
     * without touching lastTimeofUpdate.
     */
    public AutoSyncContacts(Handler handler,Context context) {
        super(handler);
        this.context = context;
        contentResolver = context.getContentResolver();
        sessionManager = SessionManager.getSessionManager(context);
        syncData();
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        lastTimeofCall = System.currentTimeMillis();
        if(lastTimeofCall - lastTimeofUpdate > threshold_time){
            syncData();
            // Stamped after syncData returns, so the gap is counted from the end of the run, not
            // its start.
            lastTimeofUpdate = System.currentTimeMillis();
        }
    }

    @Override
    public void takeServiceReference(MessagingServiceAPI messagingServiceAPI) {
        System.out.println("aa ServiceRef: "+messagingServiceAPI);
        this.messagingServiceAPI = messagingServiceAPI;
        new SyncData(context,messagingServiceAPI).execute();
    }
    /**
     * Calls the service's getLoadVcard off the main thread; the result string is "1" or "0", or
     * null when a caught exception stops the call.
     */
    public class SyncData extends AsyncTask<Void, Void, String> {
        private ProgressDialog pd = null;
        Context context = null;
        private MessagingServiceAPI messagingServiceAPI = null;
        private SyncData(Context context,MessagingServiceAPI messagingServiceAPI){
            this.context = context;
            this.messagingServiceAPI = messagingServiceAPI;
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before doInBackground starts, so a syncData run from this point
            // on skips binding.
            autoSyncing = 1;
            super.onPreExecute();
        }
        protected String doInBackground(Void... key) {
            try {
                // A null service reference raises NullPointerException here; it is logged and
                // yields null, as do IllegalArgumentException and RemoteException.
                boolean isSynced = messagingServiceAPI.getLoadVcard();
                if(isSynced)
                {
                    return "1";
                }
                else
                    return "0";
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.e("UserProfile", e.toString());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The result is not inspected, so the toast appears for "1", "0" and null alike.
         */
        protected void onPostExecute(String i) {
            Toast.makeText(context, "Contact synced", Toast.LENGTH_SHORT).show();
            // Clearing the flag lets a later syncData that finds new contacts bind the service
            // again.
            autoSyncing = 0;
            super.onPostExecute(i);
        }
    }

    /**
     * Stops at the first permission not granted; returns true for an empty array and also when the
     * context or the array is null.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With either permission missing it does nothing and requests none. Otherwise it starts the
     * service only when ServiceHelper reports it not running, then binds with BIND_AUTO_CREATE on
     * every call.
     */
    private void chckPermissions() {
        if (hasPermissions(context, PERMISSIONS)) {
            System.out.println("Permissons Granted!! ");
            final Intent intent = new Intent(context, MessagingService.class);
            if (!ServiceHelper.isMyServiceRunning(MessagingService.class,context)) {
                context.startService(intent);

            }
            serviceConnection = new ActivityServiceConnection(this);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Does all its queries and writes on the calling thread, using its own database handle opened
     * here.
     */
    private  void syncData(){
        try {
            MessageLocalStoreDB messageLocalStoreDB = new MessageLocalStoreDB(context);
            messageLocalStoreDB.openDB();

            // Only newAddedContact affects control flow; changedContact and unmatchedContact only
            // choose log lines.
            int changedContact = 0;
            int unmatchedContact = 0;
            int newAddedContact = 0;
            int maxContactId = 0;
            String version = null;
            String user_contact_no = null;
            String newUserContactsContactId = null;

            // These are raw contacts, not aggregates: one person merged from several accounts
            // gives several rows sharing one CONTACT_ID.
            String[] projection = new String[]{
                    ContactsContract.RawContacts.VERSION,
                    ContactsContract.RawContacts.CONTACT_ID,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY};

            // No selection and no sort order, so every raw contact of every account is read.
            Cursor contactCursor = context.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    projection, // Select query
                    null, // select conditions
                    null, // Select where params
                    null// order in
            );
            // A null or empty cursor skips the loop and leaves every counter at 0, so no binding
            // happens.
            if (contactCursor != null && contactCursor.getCount() > 0) {
                // Highest contact id already stored; it is 0 when no row comes back, so every
                // unmatched contact with a positive id then counts as new.
                Cursor maxCountCursor = messageLocalStoreDB.selectMaxContactId();
                if(maxCountCursor.getCount() != 0 && maxCountCursor.moveToNext()){
                    maxContactId = maxCountCursor.getInt(0);
                    System.out.println("MaxCount:: " + maxContactId);
                }
                while (contactCursor.moveToNext()) {
                    // Header info
                    version = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
                    String contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                    String accountName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                    String dispayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
                    String id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                    Log.e("version "  , version);
                    System.out.println("version :" + version + " Display Name: " + dispayName + " id :" + id + " Name : " + accountName + " contactId : " + contactId);

                    // Reset for each raw contact so a number from an earlier row is never reused.
                    user_contact_no = null;
                    // The lookup key is the raw contact _ID, not the aggregate contact id.
                    Cursor storedContactCursor = messageLocalStoreDB.selectUserContactsData(id);
                    System.out.println("storedContactCursor " + storedContactCursor.getCount());
                    if(storedContactCursor.getCount() != 0 && storedContactCursor.moveToNext()){
                        String storedVersion = storedContactCursor.getString(storedContactCursor.getColumnIndex("user_contact_version"));
                        user_contact_no = storedContactCursor.getString(storedContactCursor.getColumnIndex("user_contact_no"));
                        storedContactCursor.getString(storedContactCursor.getColumnIndex("user_contact_id_main"));
                        storedContactCursor.close();
                        System.out.println("preVersion " + storedVersion);
                        // The same version means unchanged, and nothing is written; a differing
                        // version counts as a change.
                        if(!version.equals(storedVersion)){
                            changedContact++;
                            System.out.println("got contact " + contactId +"name : "+accountName+"contact No "+user_contact_no);

                            String changedContactNo=null;
                            String changedName=null;
                            // A raw contact with no aggregate id takes the else branch below: the
                            // old user's name is cleared and its stored row deleted.
                            if (contactId != null) {
                                // The loop keeps only the last phone row, so for a contact with
                                // several numbers the last one returned wins; with no phone rows,
                                // both values stay null.
                                Cursor phoneCursor = context.getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",new String[]{contactId}, null);
                                System.out.println("Cursor " + phoneCursor.getCount());
                                if (phoneCursor.getCount() > 0) {
                                    while (phoneCursor.moveToNext()) {
                                        //Get Phone Number
                                        changedContactNo = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        changedName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                        System.out.println("ddddddddddddddddddNUmber " + changedContactNo + "current Name " + changedName);
                                    }
                                    phoneCursor.close();
                                }
                                // Numbers starting with "+" keep just their digits; others get the
                                // temp_country preference value prepended to their digits.
                                // Example: "+12 (34) 567-89" becomes "123456789", and with the
                                // preference holding P, "555-0100" becomes P followed by
                                // "5550100".
                                if(changedContactNo != null) {
                                    if (changedContactNo.startsWith("+")) {
                                        changedContactNo = changedContactNo.replaceAll("[^0-9]", "");
                                    } else{
                                        changedContactNo = sessionManager.getPreference("temp_country") + changedContactNo.replaceAll("[^0-9]", "");
                                    }
                                }
                                else{
                                    System.out.println("Contact number null");
                                }
                                // The user is looked up under the number stored before the edit,
                                // joined with the JID suffix that every user key here carries.
                                Cursor cursorUser = messageLocalStoreDB.selectUser(user_contact_no+"@qive/Smack");
                                System.out.println("CursorUser " + cursorUser.getCount());
                                // Found: rename the user if the display name changed, then keep or
                                // drop the user link depending on whether the number changed.
                                if(cursorUser.getCount() != 0) {
                                    if (cursorUser.moveToNext()) {
                                        String preName = cursorUser.getString(cursorUser.getColumnIndex("name"));

                                        // Only when both names are present and differ is the user
                                        // renamed to the raw contact's display name and the row
                                        // rewritten.
                                        if((preName != null ) & (dispayName != null))
                                        {
                                            if(preName.equals(dispayName)){

                                            }
                                            else
                                            {
                                                try {
                                                    messageLocalStoreDB.updateUser(user_contact_no + "@qive/Smack", dispayName);
                                                    messageLocalStoreDB.updateUserContactsData(id, Integer.valueOf(version), dispayName, changedContactNo);
                                                }
                                                catch (Exception ex)
                                                {
                                                    ex.printStackTrace();
                                                }
                                                System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx changedName user no " + user_contact_no + " PreName: " + preName + " changedName: " + dispayName);

                                            }
                                        }
                                        // Same number: the row just takes the new version and
                                        // name. Different number: the old user's name is cleared
                                        // and the row now points at the new number.
                                        if(user_contact_no.equals(changedContactNo))
                                        {
                                            messageLocalStoreDB.updateUserContactsData(id,Integer.valueOf(version),dispayName,changedContactNo);
                                        }
                                        else
                                        {
                                            try {
                                                messageLocalStoreDB.updateUser(user_contact_no + "@qive/Smack", null);
                                                messageLocalStoreDB.updateUserContactsData(id, Integer.valueOf(version), dispayName, changedContactNo);
                                                System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx changedContactNumber user no "+user_contact_no+ " PreName: "+"Null "+preName+" changedName: "+"Null "+dispayName );
                                            }
                                            catch (Exception ex){
                                                ex.printStackTrace();
                                            }
                                        }
                                        cursorUser.close();
                                    }
                                }
                                else{
                                    // The old number is not a known user, so the new number is
                                    // tried. If it is known, the user gets the phone row's name
                                    // and the row is rewritten with it; otherwise only the row is
                                    // rewritten.
                                    Cursor cursorNumberUser = messageLocalStoreDB.selectUser(changedContactNo+"@qive/Smack");
                                    if(cursorNumberUser.getCount() != 0 && cursorNumberUser.moveToNext()) {
                                        try {
                                            messageLocalStoreDB.updateUser(changedContactNo + "@qive/Smack", changedName);
                                            messageLocalStoreDB.updateUserContactsData(id, Integer.valueOf(version), changedName, changedContactNo);
                                            System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxyyyyyy changedContactNumber user no " + user_contact_no + " PreName: " + "Null " + changedName + " changedName: " + "Null " + dispayName);
                                        }catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    else{
                                        messageLocalStoreDB.updateUserContactsData(id,Integer.valueOf(version),dispayName,changedContactNo);
                                    }
                                }
                            }
                            else{
                                try {
                                    messageLocalStoreDB.updateUser(user_contact_no+"@qive/Smack", null);
                                    messageLocalStoreDB.deleteUserContactsData(id);
                                    System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx DeletedNumber user no "+user_contact_no+" PreName: "+"Null "+dispayName+" changedName: "+"Null "+dispayName );
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    else{
                        // No stored row exists for this raw contact _ID.
                        storedContactCursor.close();

                        System.out.println("zzzzzzzzzzzzzzzzzzzzzzz maxContactId "+maxContactId+" contactId "+contactId);
                        // Only ids above the stored maximum count as new; lower ones are only
                        // counted as unmatched. Example: with maxContactId 120, contactId "121" is
                        // processed as new and "97" is skipped.
                        if((contactId != null) && (Integer.parseInt(contactId) > maxContactId)) {
                            System.out.println("zzzzzzzzzzzzzzzzzzzzzzzzzz New Contact Added " + "Display Name: " + dispayName + " id :" + id + " Name : " + accountName + " contactId : " + contactId);
                            newUserContactsContactId = contactId;
                            String newUserContactNo=null;
                            String newContactName=null;
                            if (contactId != null) {
                                Cursor phoneCursor = context.getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",new String[]{contactId}, null);
                                System.out.println("Cursor " + phoneCursor.getCount());
                                if (phoneCursor.getCount() > 0) {
                                    while (phoneCursor.moveToNext()) {
                                        //Get Phone Number
                                        newUserContactNo = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        newContactName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                        System.out.println("NUmber " + newUserContactNo + "current Name " + newContactName);
                                    }
                                    phoneCursor.close();
                                }
                                if (newUserContactNo != null) {
                                    if (newUserContactNo.startsWith("+")) {
                                        newUserContactNo = newUserContactNo.replaceAll("[^0-9]", "");
                                    } else {
                                        newUserContactNo = sessionManager.getPreference("temp_country") + newUserContactNo.replaceAll("[^0-9]", "");
                                    }
                                } else {
                                    System.out.println("Contact number null");
                                }
                                Cursor cursorUser = messageLocalStoreDB.selectUser(newUserContactNo + "@qive/Smack");
                                if (cursorUser.getCount() != 0 ) {
                                    if (cursorUser.moveToNext()) {
                                        String preName = cursorUser.getString(cursorUser.getColumnIndex("name"));
                                        // A user that already has a name, neither null nor the
                                        // text "null", just gets the new row; otherwise it is
                                        // first named from the phone row's display name.
                                        if (preName != null && !preName.equals("null")){
                                            messageLocalStoreDB.insertUserContacts(id, accountName, Integer.valueOf(version), newUserContactNo, Integer.valueOf(newUserContactsContactId));
                                        }
                                        else {
                                            try {

                                                System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxyyyyyy addedNewContactNumber id " + id + " PreName: " + "Null " + accountName + " version: " + "Null " + version + " newaddedcontact: " + "Null " + newUserContactNo + " contactId: " + "Null " + contactId);
                                                messageLocalStoreDB.updateUser(newUserContactNo + "@qive/Smack", newContactName);
                                                messageLocalStoreDB.insertUserContacts(id, accountName, Integer.valueOf(version), newUserContactNo, Integer.valueOf(newUserContactsContactId));
                                                System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxyyyyyy addedNewContactNumber user no " + user_contact_no + " PreName: " + "Null " + newUserContactNo + " changedName: " + "Null " + dispayName);

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                } else{
                                    // number not known yet: store the contact and queue it for syncing
                                    System.out.println("No user found!!");
                                    // Unknown number: the row is stored and counted, and its
                                    // contact id is queued, which leads to the service bind at the
                                    // end of the run.
                                    messageLocalStoreDB.insertUserContacts(id, accountName, Integer.valueOf(version), newUserContactNo, Integer.valueOf(newUserContactsContactId));
                                    newAddedContact++;
                                    // The helper ignores a null id.
                                    autoSyncHelper.setNewAddedContats(newUserContactsContactId);
                                }
                                cursorUser.close();
                            }
                        }
                        // Incremented for every row without a stored match, whether or not it was
                        // new.
                        unmatchedContact++;
                        System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                    }
                }
                contactCursor.close();
            }
            if(changedContact == 0){
                System.out.println("Nothing Change");
            }
            else{
                System.out.println("Changed Something ");
            }
            if(unmatchedContact > 0){
                System.out.println("No data found ");
            }
            // Binding happens only when this run queued at least one unknown number and no
            // SyncData task is in flight.
            if(newAddedContact > 0){
                System.out.println("maxxxx contact count found !!!");
                if(autoSyncing == 0){
                    chckPermissions();
                }
            }
            messageLocalStoreDB.closeDB();
        } catch (Exception e) {
            Log.e("AutoSync", e.toString());
        }
    }

    /**
     * Imports every raw contact without comparing it to stored rows, storing the version, the
     * account name, the last normalized phone number and the contact id.
     */
    private void insertData(){
        MessageLocalStoreDB messageLocalStoreDB = new MessageLocalStoreDB(context);
        messageLocalStoreDB.openDB();

        String[] projection = new String[]{
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY};
        Cursor contactAllCursor = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                projection, // Select query
                null, // select conditions
                null, // Select where params
                null// order in
        );
        if (contactAllCursor != null && contactAllCursor.getCount() > 0) {
            while (contactAllCursor.moveToNext()) {
                // Header info
                String version = contactAllCursor.getString(contactAllCursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
                String contactId = contactAllCursor.getString(contactAllCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                String accountName = contactAllCursor.getString(contactAllCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                String dispay_Name = contactAllCursor.getString(contactAllCursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY));
                String id = contactAllCursor.getString(contactAllCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                System.out.println("version :" + version + " Display Name: " + dispay_Name + " id :" + id + " Name : " + accountName + " contactId : " + contactId);

                String phoneNumber = null;
                System.out.println("ContactIddd " +contactId);
                if (contactId != null) {
                    Cursor phoneCursor = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",new String[]{contactId}, null);
                    System.out.println("Cursor " + phoneCursor.getCount());
                    if (phoneCursor.getCount() > 0) {

                        while (phoneCursor.moveToNext()) {
                            //Get Phone Number
                            phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String current_name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            System.out.println("NUmber " + phoneNumber + "current Name " + current_name);
                        }
                        phoneCursor.close();
                    }
                    if (phoneNumber != null) {
                        if (phoneNumber.startsWith("+")) {
                            phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
                        } else {
                            phoneNumber = sessionManager.getPreference("temp_country") + phoneNumber.replaceAll("[^0-9]", "");
                        }
                    } else {
                        System.out.println("Contact number null");
                    }
                }
                else{
                    // A missing contact id is stored as 0 so Integer.valueOf succeeds; the number
                    // stays null for such rows.
                    contactId = "0" ;
                }
                messageLocalStoreDB.insertUserContacts(id,accountName,Integer.valueOf(version),phoneNumber,Integer.valueOf(contactId));
            }
            contactAllCursor.close();
            messageLocalStoreDB.closeDB();
        }
    }
}
