/*
 * Shows the contacts held by the app's own content provider in a searchable list and lets the user
 * refresh them through the bound messaging service. A cursor loader with id 7 feeds the adapter:
 * onCreate starts it with empty search text, each search keystroke restarts it with the typed
 * text, and onLoadFinished swaps in the cursor and updates the count and empty view. The refresh
 * item checks contact permissions, starts and binds the service, and once takeServiceReference
 * receives the service API a SyncData task asks it to load vCards and then reloads the list. The
 * contact_sync_in_progress preference and the toolbar spinner mark a running refresh.
 */
package com.briterex.main.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.adapters.AdapterAllContacts;
import com.briterex.main.data.DBProvider;
import com.briterex.main.helpers.PermissionsCheck;
import com.briterex.main.helpers.SessionManager;
import com.briterex.main.interfaces.PermissionCallback;
import com.briterex.main.interfaces.ServiceConnectable;
import com.briterex.main.services.ActivityServiceConnection;
import com.briterex.main.services.MessagingService;
import com.briterex.main.services.ServiceHelper;
import com.briterex.main.views.RecyclerViewDivider;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ActivityAllContacts extends AppCompatActivity implements ServiceConnectable, SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor>, PermissionCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    Vector<String> arrContact = new Vector<String>();
    Vector<String> arrContactName = new Vector<String>();
    /**
     * Static, so the value outlives this instance and is shared by every instance; it is read from
     * the sp_my_jid preference in onCreate.
     */
    static String MyJID = "";
    private AbstractXMPPConnection xmppConnection;
    static String USERNAME = "";
    private AccountManager accountManager;
    private SessionManager sessionManager;
    VCard vCard = null;
    private AdapterAllContacts adapter = null;
    private RecyclerView rvAllContacts = null;
    private TextView tvNoResults = null;
    private TextView tvAllContactSubTitle = null;
    private LoaderManager loaderManager = null;
    private Boolean isDown = true;
    private MessagingServiceAPI messagingServiceAPI = null;
    private ProgressBar pbar = null;
    private MessagingService messagingService;
    private ActivityServiceConnection serviceConnection;
    private MenuItem refresh;
    private MenuItem addContactItem;
    private ProgressBar progressBar;
    private MenuItem itemProgress;
    private View progressView;
    /**
     * Selects the branch taken in permissionGranted; checkPermission sets it to LOAD_VCARD before
     * any codes are requested.
     */
    private String requestingIntent = null;
    /**
     * Codes reported granted so far. The list only grows, so codes from earlier requests still
     * count, and repeats do no harm because it is only read with contains.
     */
    private List<Integer> listGrantedCodes = new ArrayList<>();
    private String syncInProgress = null;
    //Permissions
    int PERMISSION_ALL = 1;
    /**
     * Both permissions must be granted before a refresh binds the service; they are requested
     * together under request code PERMISSION_ALL.
     */
    String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_contacts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout llToolbarBack = (LinearLayout) findViewById(R.id.llToolbarBack);

        rvAllContacts = (RecyclerView) findViewById(R.id.rvAllContacts);
        rvAllContacts.setLayoutManager(new LinearLayoutManager(this));
        rvAllContacts.addItemDecoration(new RecyclerViewDivider(this));

        tvNoResults = (TextView) findViewById(R.id.tvNoResults);
        tvAllContactSubTitle = (TextView) findViewById(R.id.tvAllContactSubTitle);
        progressBar = (ProgressBar) findViewById(R.id.pbRefreshContacts);

        sessionManager = SessionManager.getSessionManager(this);
        String userName = sessionManager.getPreference("temp_contact");
        String countryCode = sessionManager.getPreference("temp_country");
        USERNAME = countryCode + userName;
        MyJID = sessionManager.getPreference("sp_my_jid");
        System.out.println("JID:: " + MyJID);

        adapter = new AdapterAllContacts(this, null);
        rvAllContacts.setAdapter(adapter);

        loaderManager = this.getSupportLoaderManager();

        // The loader always receives a username argument, empty here because nothing has been
        // typed yet; id 7 must match the check in onCreateLoader or no loader is created.
        Bundle bundle = new Bundle();
        bundle.putString("username", "");
        loaderManager.initLoader(7, bundle, this);

        syncInProgress = sessionManager.getPreference("contact_sync_in_progress");
        System.out.println("syncInProgress:: " + syncInProgress);

        // Seeds the flag as "0" on first launch so later reads see a value; onCreateOptionsMenu
        // repeats the same check.
        if (syncInProgress == null) {
            sessionManager.setPreference("contact_sync_in_progress", "0");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_all_contacts, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        // These items are kept in fields because SyncData and refreshedContacts change
        // itemProgress later, so those paths need the menu to have been created first.
        addContactItem = menu.findItem(R.id.addContact);
        refresh = menu.findItem(R.id.refresh);

        itemProgress = menu.findItem(R.id.pbLoadingContacts);

        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(this);


        // Read again because a SyncData task may have changed it since onCreate; with "1" the
        // spinner layout replaces the progress item, so a rebuilt menu still shows the running
        // refresh.
        syncInProgress = sessionManager.getPreference("contact_sync_in_progress");

        System.out.println("syncInProgress:: " + syncInProgress);

        if (syncInProgress == null) {
            sessionManager.setPreference("contact_sync_in_progress", "0");
        } else {

            if (syncInProgress.equals("1")) {

                itemProgress.setActionView(R.layout.action_progressbar);

            }

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Bundle bundle = new Bundle();
        bundle.putString("username", newText);
        // restartLoader drops the running query and starts a new one with the full typed text,
        // e.g. typing "an" after "a" replaces the "a" query.
        loaderManager.restartLoader(7, bundle, this);

        adapter.searchedContact(newText);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.addContact:
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivity(intent);
                break;
            case R.id.refresh:
                // Refresh goes through the permission check, which binds the service only when
                // both contact permissions are held.
                chckPermissions();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false at the first permission not granted; with a null context or a null array it
     * checks nothing and returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    void chckPermissions() {
        if (!hasPermissions(this, PERMISSIONS)) {
            // This only requests. onRequestPermissionsResult just logs, so nothing binds after a
            // grant and refresh must be tapped again.
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        } else {
            System.out.println("Permissons Granted!! ");

            Intent intent = new Intent(ActivityAllContacts.this, MessagingService.class);
            // The service is started only if not already running, so it keeps running beyond this
            // binding.
            boolean isRunning = ServiceHelper.isMyServiceRunning(MessagingService.class, ActivityAllContacts.this);
            if (!isRunning) {
                startService(intent);
            }
            // Any earlier binding is released before a new connection replaces the field, so
            // repeated refreshes leave one binding for onDestroy to undo.
            if (serviceConnection != null) {
                unbindService(serviceConnection);
            }
            serviceConnection = new ActivityServiceConnection(ActivityAllContacts.this);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Records LOAD_VCARD as the pending purpose, then asks PermissionsCheck for the listed codes;
     * grants come back through permissionGranted.
     */
    void checkPermission() {

        //permissions
        requestingIntent = "LOAD_VCARD";
        List<Integer> listCodes = new ArrayList<>();

        listCodes.add(1);
        listCodes.add(4);
        listCodes.add(3);
        listCodes.add(2);
        listCodes.add(6);
        listCodes.add(7);


        new PermissionsCheck(this).getPermissions(listCodes);

    }

    @Override
    public void permissionGranted(int code) {

        listGrantedCodes.add(code);
        System.out.println("added : " + code);
        switch (requestingIntent) {
            case "LOAD_VCARD":

                // This branch acts only once codes 1, 4, 3, 6 and 7 have all been recorded, in any
                // order and across separate callbacks; its body only logs.
                if (listGrantedCodes.contains(1) && listGrantedCodes.contains(4) &&
                        listGrantedCodes.contains(3) && listGrantedCodes.contains(6)
                        && listGrantedCodes.contains(7)) {
                    System.out.println("xxxxxxxxxxxxxxxxxxVcard");


                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        System.out.println("requestCode " + requestCode);
        System.out.println("permissions " + permissions.length);
        System.out.println("grantResults " + grantResults.length);

        System.out.println("PERMISSION_ALL " + PERMISSION_ALL);
        // Results are only logged and passed to the superclass; no grant starts a refresh from
        // here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    //Database Loader

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every initLoader and restartLoader call in this class passes a bundle with this key, so
        // args is not null.
        String username = args.getString("username");

        if (id != 7) {
            return null;
        }

        // The text goes as the only selection argument with no selection clause, so the provider
        // behind URI_SELECT_ALL_CONTACTS decides how it filters; no projection or sort order is
        // given.
        return new CursorLoader(this, DBProvider.URI_SELECT_ALL_CONTACTS, null, null, new String[]{username}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The new cursor replaces the adapter's current one. This runs after each query, including
        // every restart from searching or from a finished refresh.
        adapter.swapCursor(data);
        System.out.println("count Users " + data.getCount());

        // The number counts rows in the current, possibly filtered, result, e.g. 12 rows give "12
        // contacts" and 1 row gives "1 contacts".
        tvAllContactSubTitle.setText(data.getCount() + " contacts");

        // An empty result hides the list and shows the no-results text; any other count reverses
        // that.
        if (data.getCount() == 0) {
            rvAllContacts.setVisibility(View.GONE);
            tvNoResults.setVisibility(View.VISIBLE);

        } else {
            rvAllContacts.setVisibility(View.VISIBLE);
            tvNoResults.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }


    /**
     * As an inner class it uses the activity's sessionManager, itemProgress and loaderManager;
     * onPreExecute and onPostExecute run on the main thread around the background service call.
     */
    public class SyncData extends AsyncTask<Void, Void, String> {

        private ProgressDialog pd = null;
        Context context = null;
        private MessagingServiceAPI messagingServiceAPI = null;

        public SyncData(Context context, MessagingServiceAPI messagingServiceAPI) {
            this.context = context;
            this.messagingServiceAPI = messagingServiceAPI;
        }

        @Override
        protected void onPreExecute() {
            // Marks the sync as running before the background step, so a menu rebuilt meanwhile
            // shows the spinner; itemProgress must already exist.
            sessionManager.setPreference("contact_sync_in_progress", "1");
            itemProgress.setActionView(R.layout.action_progressbar);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {

                // The call goes through the service API and can throw RemoteException. True maps
                // to "1" and false to "0", and any caught exception leaves the method returning
                // null.
                if (messagingServiceAPI.getLoadVcard()) {
                    return "1";
                }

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

        @Override
        protected void onPostExecute(String s) {

            // Cleared whatever the outcome, so a failed refresh does not leave the flag at "1".
            sessionManager.setPreference("contact_sync_in_progress", "0");
            itemProgress.setActionView(null);


            // Only "1" reaches the success branch; "0" and null both show the error toast.
            if (s != null && s.equals("1") && !s.isEmpty() && !s.equals("null")) {

                Toast.makeText(context, "Contact Refreshed!!", Toast.LENGTH_SHORT).show();
                Bundle bundle = new Bundle();
                bundle.putString("username", "");
                // Reloads with empty text, so a search typed before the refresh no longer narrows
                // the list.
                loaderManager.restartLoader(7, bundle, ActivityAllContacts.this);

            } else {
                Toast.makeText(context, "There is problem occured while refreashing!! Check your network connection!", Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(s);
        }
    }

    /**
     * Hides both spinners and shows the list; it needs the menu created because it uses
     * itemProgress.
     */
    public void refreshedContacts() {
        itemProgress.setActionView(null);
        rvAllContacts.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // serviceConnection is set only after a refresh has bound the service, so unbinding is
        // skipped otherwise.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    //Service connection

    @Override
    public void takeServiceReference(MessagingServiceAPI messagingServiceAPI) {

        System.out.println("aa ServiceRef: " + messagingServiceAPI);

        this.messagingServiceAPI = messagingServiceAPI;

        // Each reference received starts a fresh SyncData with it; the API is also kept in the
        // field.
        new SyncData(this, messagingServiceAPI).execute();
    }
}
