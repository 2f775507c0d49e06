/*
 * Lets the user pick contacts either to create a new chat group or to add to an existing one, then
 * records the members locally and notifies the messaging service. onCreate reads the mode from the
 * intent extras, and a CursorLoader fills the contact list, restarted on every search keystroke.
 * The adapter reports taps through addUserJid and removeUserJid, which keep listContact and the
 * send button's label and enabled state in step. Tapping send runs ProcessCreateGroup or
 * ProcessInviteGroup on a background executor, and both need apiMessagingService to have been
 * supplied after binding in onStart.
 */
package com.briterex.main.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.adapters.AdapterAddGroupMembers;
import com.briterex.main.adapters.NewGroupRecepientsAdapter;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.helpers.GrpSearchModel;
import com.briterex.main.helpers.NetworkHelper;
import com.briterex.main.helpers.QiveConfig;
import com.briterex.main.interfaces.ServiceConnectable;
import com.briterex.main.services.ActivityServiceConnection;
import com.briterex.main.services.MessagingService;
import com.briterex.main.services.ServiceHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupMembers extends AppCompatActivity implements ServiceConnectable, View.OnClickListener, SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {

    private NewGroupRecepientsAdapter adapter;
    private ListView lvContacts;

    private TextView tvNoResults, tvSend;
    /**
     * True when the activity was opened to create a new group and false when adding to an existing
     * one; it picks the label, the send task and whether current members are loaded.
     */
    boolean flagInvite = false;
    private ArrayList<GrpSearchModel> recepients = new ArrayList<>();
    /**
     * Jids of the contacts selected so far, in tap order; the send tasks read it and back-press
     * clears it.
     */
    private List<String> listContact = new ArrayList<>();
    /**
     * Jids already in the group, filled only when adding to an existing group and counted against
     * the 50-member cap.
     */
    private List<String> userExistingJids = new ArrayList<>();
    private MessagingServiceAPI apiMessagingService = null;
    private String grpTitle = "";
    private String TIME_STAMP = "";
    private String grp_image = null;
    static String USERNAME = "";
    /**
     * Group jid: taken from the extras for an existing group, or built by ProcessCreateGroup for a
     * new one.
     */
    private String finalComposedGrp = "";
    private ActivityServiceConnection serviceConnection = null;
    public MessageLocalStoreDB db;

    private String searchName = "";
    AdapterAddGroupMembers adapterAddGroupMembers;
    private LoaderManager loaderManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group_members);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lvContacts = (ListView) findViewById(R.id.lvContacts);
        tvNoResults = (TextView) findViewById(R.id.tvNoResults);
        tvSend = (TextView) findViewById(R.id.tvSend);
        getSupportActionBar().setTitle("Add participants");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        db = new MessageLocalStoreDB(this);
        SharedPreferences preferences = getSharedPreferences("QIVE_SP", Context.MODE_PRIVATE);
        // Static and null if the preference was never written; ProcessCreateGroup calls replace on
        // it.
        USERNAME = preferences.getString("sp_my_jid", null);
        Bundle b = getIntent().getExtras();
        // A new group is named by its timestamp extra, which also names its picture file, so
        // "1500" gives "1500.jpg".
        if (b.getBoolean("isNewGroup")) {
            tvSend.setText("Create group");
            TIME_STAMP = b.getString("timestamp");
            grp_image = TIME_STAMP + ".jpg";
            flagInvite = true;
        } else {
            finalComposedGrp = b.getString("grp_jid");
            flagInvite = false;
            tvSend.setText("Add to group");
            // Existing members are read before any contact can be tapped, so addUserJid can reject
            // them from the start.
            getGroupMembersJids();
        }
        Log.e("JID @@", "@" + b.getString("grp_jid"));
        grpTitle = b.getString("grp_title");

        adapterAddGroupMembers = new AdapterAddGroupMembers(this, null, 1);
        lvContacts.setAdapter(adapterAddGroupMembers);
        loaderManager = getSupportLoaderManager();
        // Loader id 21 is the one onCreateLoader handles and refreshContactList restarts.
        loaderManager.initLoader(21, null, this);
        tvSend.setOnClickListener(this);
        tvSend.setBackgroundColor(ContextCompat.getColor(this, R.color.qive_row_activated));
        // The button stays disabled until showSelectedCount sees at least one selected contact.
        tvSend.setEnabled(false);
    }

    // get jids of current members to compare and not to add them again
    private void getGroupMembersJids() {
        // The member table is read only for an existing group; for a new one there is no group jid
        // yet.
        if (!flagInvite) {
            db.openDB();
            Cursor cursor = db.getGrpUsers(finalComposedGrp);
            while (cursor.moveToNext()) {
                String user = cursor.getString(cursor.getColumnIndex("user_jid"));
                userExistingJids.add(user);
            }
            cursor.close();
            db.closeDB();
        }
    }

    /**
     * Stores the query for the next loader run, then passes it to the adapter.
     */
    public void searchContact(String s) {
        searchName = s;
        refreshContactList();
        adapterAddGroupMembers.searchedContact(s);
    }

    public void refreshContactList() {
        // restartLoader drops the old query and calls onCreateLoader again, which reads the
        // current searchName.
        loaderManager.restartLoader(21, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_all_contacts, menu);
        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        MenuItem addContactItem = menu.findItem(R.id.addContact);
        addContactItem.setVisible(false);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        android.support.v7.widget.SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Search and tap recipients");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    protected void onStart() {
        super.onStart();
        // Bind to the messaging service
        Intent intent = new Intent(AddGroupMembers.this, MessagingService.class);
        // Starting the service before binding lets it keep running after onStop unbinds; it is
        // started only if not already running.
        if (!ServiceHelper.isMyServiceRunning(MessagingService.class, AddGroupMembers.this))
            startService(intent);
        serviceConnection = new ActivityServiceConnection(this);
        // BIND_AUTO_CREATE creates the service if needed; takeServiceReference receives the API
        // that the send tasks use.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void takeServiceReference(MessagingServiceAPI iAPIMessagingService) {
        apiMessagingService = iAPIMessagingService;
    }

    protected void onStop() {
        super.onStop();
        // Unbind from the service
        unbindService(serviceConnection);
    }

    public void uploadGrpPicture() {
        // SyncHttpClient blocks the calling thread, so the upload runs on its own thread rather
        // than on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                SyncHttpClient client = new SyncHttpClient();
                RequestParams params = new RequestParams();
                try {
                    // Picture path is <external storage>/Qive/group/<grp_image>; if the file is
                    // missing the exception is caught and the post is still sent.
                    params.put("media", new File(Environment.getExternalStorageDirectory(), "/Qive/group/" + grp_image));
                    params.put("jid", finalComposedGrp);
                } catch (FileNotFoundException e) {
                    e.toString();
                }
                client.post("http://" + QiveConfig.HOST + "/qive/group_image.php", params, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String s) {
                        Log.i("Success", statusCode + " Uploaded " + s);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                        System.out.println("Failure onFAILURE : " + s);
                    }
                });

            }
        }).start();
    }

    public void delete(String jid) {
        try {
            // Entries in listContact and recepients share positions, so the index found in one is
            // removed from both.
            int pos = listContact.indexOf(jid);
            listContact.remove(pos);
            recepients.remove(pos);
            adapter.notifyItemRemoved(pos);
            adapter.notifyItemRangeChanged(pos, listContact.size());
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvSend) {
            // The mode chosen in onCreate decides which task runs; both show a progress dialog and
            // finish the activity when done.
            if (flagInvite)
                new ProcessCreateGroup().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new ProcessInviteGroup().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only clears the selection and resets the button; a press with
        // nothing selected leaves the screen.
        if (listContact.size() > 0) {
            listContact.clear();
            showSelectedCount();
            adapterAddGroupMembers.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView, since filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        searchContact(s);
        return true;
    }

    public List<String> getListUserJids() {
        // Returns the live selection list itself, so changes made through it show up in this
        // activity.
        return listContact;
    }

    public void removeUserJid(String jid) {
        // Removes the first matching jid by value, then recounts.
        listContact.remove(jid);
        showSelectedCount();
    }

    public void addUserJid(String usr, String display_name) {
        System.out.println("added user " + usr);
        for (String strU : userExistingJids)
            Log.e("existed:", strU + "$");
        // Members already in the group are refused with a toast and not added to the selection.
        if (userExistingJids.contains(usr)) {
            Toast.makeText(this, display_name + " already added.", Toast.LENGTH_SHORT).show();
            return;
        }
        listContact.add(usr);
        showSelectedCount();
    }

    class ProcessCreateGroup extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(AddGroupMembers.this, "", "Please wait...");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // With nothing selected the task does no work, though onPostExecute still closes the
            // screens.
            if (listContact.size() < 1)
                return null;

            String uid = USERNAME.replace("@qive", "");
            finalComposedGrp = uid + "_" + TIME_STAMP;
            MessageLocalStoreDB messageLocalStoreDB = new MessageLocalStoreDB(getApplicationContext());
            messageLocalStoreDB.openDB();
            messageLocalStoreDB.insertGrpInfoInUser(finalComposedGrp + "@conference.qive", grpTitle, USERNAME + "/Smack", new Date().getTime());
            ContentValues cv = new ContentValues();
            cv.put("group_id", finalComposedGrp + "@conference.qive");
            cv.put("user_jid", USERNAME + "/Smack");
            // The creator is stored with role "1" and the "/Smack" resource, and each selected
            // contact below with role "3".
            cv.put("role", "1");
            getContentResolver().insert(DBProvider.URI_INSERT_GROUP_MEMBER, cv);
            for (int i = 0; i < listContact.size(); i++) {
                cv = new ContentValues();
                cv.put("group_id", finalComposedGrp + "@conference.qive");
                cv.put("user_jid", listContact.get(i));
                cv.put("role", "3");
                getContentResolver().insert(DBProvider.URI_INSERT_GROUP_MEMBER, cv);

            }
            JSONObject usrDet = new JSONObject();
            JSONArray udetArray = new JSONArray();
            JSONObject detail;
            try {
                detail = new JSONObject();
                detail.put("grp", finalComposedGrp + "@conference.qive");
                detail.put("uid", USERNAME);
                detail.put("role", "1");
                udetArray.put(detail);
                // Posted body is {"udet":[{"grp":...,"uid":...,"role":"1"}]}, registering only the
                // creator with the server; the members are sent through the service.
                usrDet.put("udet", udetArray);
                String s = usrDet.toString();
                System.out.println("JSON : " + s);
                Map<String, String> requestData = new HashMap<>();
                requestData.put("usrDet", s);
                NetworkHelper.doConnection("http://" + QiveConfig.HOST + "/qive/grpregself.php", requestData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            System.out.println(grpTitle + " " + finalComposedGrp + " " + listContact.get(0));
            try {
                // Only the first selected contact is passed here; the size check above guarantees
                // it exists.
                apiMessagingService.addNewGrp(grpTitle, finalComposedGrp, listContact.get(0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }


            // Reads rows after the inserts above, so it sees the members just added; columns 2, 3,
            // 1 and 0 become the four arguments in that order.
            Cursor grpRequestCursor = messageLocalStoreDB.getUsersForGroupRequest(finalComposedGrp + "@conference.qive");
            while (grpRequestCursor.moveToNext()) {
                try {
                    apiMessagingService.groupRequestUser(grpRequestCursor.getString(2), grpRequestCursor.getString(3),
                            grpRequestCursor.getString(1), grpRequestCursor.getString(0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Closed only after the request cursor has been fully read.
            messageLocalStoreDB.closeDB();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd != null)
                pd.dismiss();
            // Finishes the activity held in CreateGroupMain.CGM as well as this one, so both
            // screens close after creation.
            CreateGroupMain.CGM.finish();
            finish();
        }
    }

    class ProcessInviteGroup extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(AddGroupMembers.this, "", "Please wait...");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (listContact.size() < 1)
                return null;
            ContentValues cv;
            MessageLocalStoreDB messageLocalStoreDB = new MessageLocalStoreDB(getApplicationContext());
            messageLocalStoreDB.openDB();
            for (int i = 0; i < listContact.size(); i++) {
                cv = new ContentValues();
                // An existing group's jid comes from the extras as is, so no "@conference.qive"
                // suffix is added here.
                cv.put("group_id", finalComposedGrp);
                cv.put("user_jid", listContact.get(i));
                cv.put("role", "3");
                getContentResolver().insert(DBProvider.URI_INSERT_GROUP_MEMBER, cv);

            }

            // Same request pass as in group creation, run only over the group's jid.
            Cursor grpRequestCursor = messageLocalStoreDB.getUsersForGroupRequest(finalComposedGrp);
            while (grpRequestCursor.moveToNext()) {
                try {
                    apiMessagingService.groupRequestUser(grpRequestCursor.getString(2), grpRequestCursor.getString(3),
                            grpRequestCursor.getString(1), grpRequestCursor.getString(0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            messageLocalStoreDB.closeDB();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd != null)
                pd.dismiss();
            finish();
        }
    }


    private void showSelectedCount() {
        Log.e("RES:", "#" + flagInvite);
        // The cap counts existing and selected members together: 3 existing plus 2 selected shows
        // "Add to group (5 /50) ".
        int tot = userExistingJids.size() + listContact.size();
        // At a total of 50 or more neither branch runs, so the button keeps its last text and
        // state.
        if (tot < 50) {
            if (listContact.size() > 0) {
                if (flagInvite)
                    tvSend.setText("Create group (" + tot + " /50) ");
                else
                    tvSend.setText("Add to group (" + tot + " /50) ");
                tvSend.setBackgroundColor(ContextCompat.getColor(this, R.color.emerald));
                tvSend.setEnabled(true);
            } else {
                if (flagInvite)
                    tvSend.setText("Create group");
                else
                    tvSend.setText("Add to group");
                tvSend.setBackgroundColor(ContextCompat.getColor(this, R.color.qive_row_activated));
                tvSend.setEnabled(false);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case 21:
                // The search text goes in as the only selection argument with a null selection
                // string; ids other than 21 return a null loader.
                loader = new CursorLoader(this, DBProvider.URI_SELECT_CONTACTS_MESSAGE_FORWARD
                        , null
                        , null
                        , new String[]{searchName}
                        , null
                );
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        // swapCursor hands the new cursor to the adapter; the loader manages closing the old one.
        adapterAddGroupMembers.swapCursor(data);
        // An empty result hides the list and shows the no-results text instead.
        if (data.getCount() == 0) {
            lvContacts.setVisibility(View.GONE);
            tvNoResults.setVisibility(View.VISIBLE);
        } else {
            lvContacts.setVisibility(View.VISIBLE);
            tvNoResults.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

}
