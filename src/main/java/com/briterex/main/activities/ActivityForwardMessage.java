/*
 * Lets the user choose recipients on two tabbed pages, groups then contacts, and forwards a set of
 * already stored messages to each of them. The message ids arrive in the launching intent.
 * onCreate hands them to a CursorLoader, and onLoadFinished keeps the returned cursor and its
 * column positions until Send is pressed. The chosen jids live in listUserJids, which addUserJid,
 * removeUserJid and the back key change; each change refreshes the Send button. Confirming Send
 * copies every loaded row for every chosen jid through MessageInsert, asks the bound messaging
 * service to send, and closes the activity.
 */
package com.briterex.main.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.data.DBProvider;
import com.briterex.main.data.MessageInsert;
import com.briterex.main.fragments.FragmentForwardMessageContacts;
import com.briterex.main.fragments.FragmentForwardMessageGroups;
import com.briterex.main.services.MessagingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener, search-text listener and loader callback, so the
 * matching methods below are reached through the registrations made in onCreate and
 * onCreateOptionsMenu.
 */
public class ActivityForwardMessage extends AppCompatActivity implements View.OnClickListener, SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {


    private SectionsPagerAdapter mSectionsPagerAdapter = null;
    private ViewPager mViewPager = null;
    private TextView tvSend = null;
    private LinearLayout llToolbarBack = null;
    private TabLayout tabLayout = null;
    /**
     * Recipient jids in the order they were picked. addUserJid does not check for duplicates, so a
     * jid added twice is counted twice and receives every message twice; remove drops only its
     * first occurrence.
     */
    private List<String> listUserJids = new ArrayList<>();
    /**
     * Rows of the messages being forwarded; null until onLoadFinished runs.
     */
    private Cursor cursor = null;
    /**
     * Column positions in the loaded cursor, filled by onLoadFinished. Being static, they are
     * shared by every instance of the activity.
     */
    private static int indexMessageType, indexMessage, indexFilePath, indexFileSize;
    private static int indexThumb, indexDuration, indexContactNameBitmap, indexContactPhone;
    private static int indexContactEmail, indexContactAddress, indexContactOrganization, indexContactWebsite;
    private static int indexContactEvent, indexLocationBitmap, indexLocationLatitude, indexLocationLongitude;
    private String sendFrom = null;
    /**
     * Cached page fragments, looked up on demand by updateAllFragments.
     */
    private FragmentForwardMessageContacts fragmentForwardMessageContacts = null;
    private FragmentForwardMessageGroups fragmentForwardMessageGroup = null;
    private Intent serviceIntent = null;
    /**
     * Remote interface of the messaging service; null until onServiceConnected runs, since binding
     * completes asynchronously.
     */
    private MessagingServiceAPI apiMessagingService = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface wraps the binder in the AIDL proxy, or returns the local object when the
            // service runs in the same process.
            apiMessagingService = MessagingServiceAPI.Stub.asInterface(service);
            System.out.println("Service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("onServiceDisconnected", "Service disconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        llToolbarBack = (LinearLayout) findViewById(R.id.llToolbarBack);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tvSend = (TextView) findViewById(R.id.tvSend);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, so tabs 0 and 1 only exist after
        // this call; setTabView has to come after it.
        tabLayout.setupWithViewPager(mViewPager);
        setTabView();
        // The selection starts empty, so Send starts disabled with its plain label.
        showSelectedCount();
        // The "msg_ids" extra must be present: its size is read below without a null check.
        List<String> list = getIntent().getStringArrayListExtra("msg_ids");
        sendFrom = getIntent().getStringExtra("user_id");
        serviceIntent = new Intent(this, MessagingService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection stays bound
        // until onDestroy unbinds it.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Copied into a String[] because the ids travel in the Bundle as a string array and become
        // the loader's selection arguments.
        String[] stringsIds = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            stringsIds[i] = list.get(i);
        }
        Bundle bundle = new Bundle();
        bundle.putStringArray("msg_ids", stringsIds);
        // Loader id 22 with the id bundle; onCreateLoader reads "msg_ids" back out of this bundle.
        getSupportLoaderManager().initLoader(22, bundle, this);
        tvSend.setOnClickListener(this);
        llToolbarBack.setOnClickListener(this);


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed() {
        // With anything selected, the first back press only clears the selection; a second press
        // leaves the activity.
        if (listUserJids.size() > 0) {
            listUserJids.clear();
            showSelectedCount();
            // Because getItemPosition returns POSITION_NONE, this rebuilds both pages. TabLayout
            // also repopulates its tabs from the adapter, which drops the custom views, so
            // setTabView reapplies them.
            mSectionsPagerAdapter.notifyDataSetChanged();
            setTabView();
        } else {
            super.onBackPressed();
        }
    }

    private void setTabView() {
        // attachToRoot is false: tabLayout only supplies layout parameters, and the view is
        // attached through setCustomView.
        View view = LayoutInflater.from(this).inflate(R.layout.tab_text_group, tabLayout, false);
        tabLayout.getTabAt(0).setCustomView(view);
        View view2 = LayoutInflater.from(this).inflate(R.layout.tab_text_contact, tabLayout, false);
        tabLayout.getTabAt(1).setCustomView(view2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_all_contacts, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        android.app.SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Takes the searchable configuration declared for this activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Keeps the search field expanded rather than collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Search and tap recipients");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds a recipient and updates the Send label and state.
     */
    public void addUserJid(String jid) {
        listUserJids.add(jid);
        showSelectedCount();
    }

    /**
     * Removes the first entry equal to jid; removing a jid that is not in the list leaves it
     * unchanged, though the label is still redrawn.
     */
    public void removeUserJid(String jid) {
        listUserJids.remove(jid);
        showSelectedCount();
    }

    /**
     * For example, three selected jids give "Send (3)" on the primary color with the button
     * enabled. An empty list gives "Send" on the row-activated color with the button disabled, so
     * the confirmation dialog cannot open.
     */
    private void showSelectedCount() {
        if (listUserJids.size() > 0) {
            tvSend.setText("Send (" + listUserJids.size() + ")");
            tvSend.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tvSend.setEnabled(true);
        } else {
            tvSend.setText("Send");
            tvSend.setBackgroundColor(ContextCompat.getColor(this, R.color.qive_row_activated));
            tvSend.setEnabled(false);
        }
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes alter the selection without
     * updating the Send label.
     */
    public List<String> getListUserJids() {
        return listUserJids;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llToolbarBack:
                System.out.println("Back");
                onBackPressed();
                break;
            case R.id.tvSend:
                // Nothing is inserted until the user confirms with "Yes".
                new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                        .setMessage("Send to selected ?")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // Recipients form the outer loop and message rows the
                                        // inner one. With 2 recipients and 3 rows, 6 inserts are
                                        // made, all rows for the first recipient before the
                                        // second.
                                        MessageInsert messageInsert = new MessageInsert(ActivityForwardMessage.this);
                                        for (String sendTo : listUserJids) {
                                            // Rewinds to before the first row; otherwise the
                                            // cursor, left past the last row by the previous
                                            // recipient, would give later recipients no messages.
                                            cursor.moveToPosition(-1);
                                            while (cursor.moveToNext()) {
                                                // Every column is read for every row; each type case
                                                // below uses only its own subset.
                                                String messageType = cursor.getString(indexMessageType);
                                                String message = cursor.getString(indexMessage);
                                                String filePath = cursor.getString(indexFilePath);
                                                String fileSize = cursor.getString(indexFileSize);
                                                String thumb = cursor.getString(indexThumb);
                                                String duration = cursor.getString(indexDuration);
                                                String nameBitmap = cursor.getString(indexContactNameBitmap);
                                                String phone = cursor.getString(indexContactPhone);
                                                String email = cursor.getString(indexContactEmail);
                                                String address = cursor.getString(indexContactAddress);
                                                String organization = cursor.getString(indexContactOrganization);
                                                String website = cursor.getString(indexContactWebsite);
                                                String event = cursor.getString(indexContactEvent);
                                                String bitmap = cursor.getString(indexLocationBitmap);
                                                String latitude = cursor.getString(indexLocationLatitude);
                                                String longitude = cursor.getString(indexLocationLongitude);


                                                // A type other than the four cases inserts nothing
                                                // for that row. A null type throws, because a switch
                                                // on a String dereferences it.
                                                switch (messageType) {
                                                    case "TEXT":
                                                        // Text messages carry only the text; all attachment
                                                        // arguments are null.
                                                        messageInsert.insertMessage(sendTo, messageType, message, null, null, null,
                                                                null, null, null, null, null);
                                                        break;
                                                    case "FILE":
                                                        // File messages add path, size, thumbnail and
                                                        // duration.
                                                        messageInsert.insertMessage(sendTo, messageType, message, filePath, fileSize, thumb,
                                                                duration, null, null, null, null);
                                                        break;
                                                    case "CONTACT":
                                                        // Contact fields are packed into a map whose keys
                                                        // repeat the cursor column names.
                                                        Map<String, String> mapContact = new HashMap<>();
                                                        mapContact.put("name_bitmap", nameBitmap);
                                                        mapContact.put("phone", phone);
                                                        mapContact.put("email", email);
                                                        mapContact.put("address", address);
                                                        mapContact.put("organization", organization);
                                                        mapContact.put("website", website);
                                                        mapContact.put("event", event);
                                                        messageInsert.insertMessage(sendTo, messageType, message, null, null, null,
                                                                null, mapContact, null, null, null);
                                                        break;
                                                    case "LOCATION":
                                                        // Location messages add the bitmap and the
                                                        // coordinates, still as strings.
                                                        messageInsert.insertMessage(sendTo, messageType, message, null, null, null,
                                                                null, null, bitmap, latitude, longitude);
                                                        break;
                                                }
                                            }
                                        }

                                        try {
                                            // Runs once after all inserts, not per message. A
                                            // RemoteException is only printed, and the toast and
                                            // finish still follow.
                                            apiMessagingService.sendImageRequest();
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        // The count is of recipients, not of inserted messages.
                                        Toast.makeText(ActivityForwardMessage.this, "Message has forwarded to " + listUserJids.size() + " contacts.",
                                                Toast.LENGTH_SHORT).show();
                                        // Finishing leads to onDestroy, which unbinds the service.
                                        finish();
                                    }
                                }
                        )
                        .show();

                break;
        }

    }

    /**
     * Runs on every change to the search text and filters both pages with the same text.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        // The pages are looked up from the FragmentManager by their pager tag: after a rotation the
        // pager reuses the restored fragments without calling getItem.
        FragmentForwardMessageGroups fragmentForwardMessageGroup = (FragmentForwardMessageGroups) getSupportFragmentManager().findFragmentByTag(getFragmentTag(0));
        FragmentForwardMessageContacts fragmentAllContacts = (FragmentForwardMessageContacts) getSupportFragmentManager().findFragmentByTag(getFragmentTag(1));

        fragmentForwardMessageGroup.searchContact(s);
        fragmentAllContacts.searchContact(s);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView's default behavior.
        return false;
    }

    /**
     * Pager adapter with two fixed pages: groups at 0 and contacts at 1.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private Fragment mCurrentFragment;
        public Fragment fragmentGroups = null;
        public Fragment fragmentContacts = null;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        /**
         * Remembers the fragment currently shown, as reported by the pager.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);

            if (getCurrentFragment() != object)
            {
                mCurrentFragment = ((Fragment) object);
            }
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment with the page's tag exists yet, so
         * the fields hold only fragments created here.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    fragmentGroups = FragmentForwardMessageGroups.newInstance(position);
                    return fragmentGroups;
                case 1:
                    fragmentContacts = FragmentForwardMessageContacts.newInstance(position);
                    return fragmentContacts;
            }
            return null;
        }

        /**
         * Returns null for any position other than 0 or 1, and for pages this adapter instance has
         * not created.
         */
        public Fragment getFragmentByPosition(int position) {
            switch (position) {
                case 0:
                    return fragmentGroups;
                case 1:
                    return fragmentContacts;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged treat every page as removed.
         * FragmentPagerAdapter then detaches and reattaches the fragment found by its tag, so page
         * views are recreated rather than new fragments made.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles: the tabs show the custom views set by setTabView.
            return null;
        }
    }

    /**
     * Rebuilds the pages and tabs, then asks each page that exists to reload its list.
     */
    public void updateAllFragments() {
        mSectionsPagerAdapter.notifyDataSetChanged();
        setTabView();

        // Found lazily by pager tag; stays null if the page was never created, and that page's
        // refresh is then skipped.
        if (fragmentForwardMessageGroup == null) {
            fragmentForwardMessageGroup = (FragmentForwardMessageGroups) getSupportFragmentManager().findFragmentByTag(getFragmentTag(0));
        }

        if (fragmentForwardMessageContacts == null) {
            fragmentForwardMessageContacts = (FragmentForwardMessageContacts) getSupportFragmentManager().findFragmentByTag(getFragmentTag(1));
        }
        if (fragmentForwardMessageContacts != null)
            fragmentForwardMessageContacts.refreshContactList();
        if (fragmentForwardMessageGroup != null)
            fragmentForwardMessageGroup.refreshGroupsList();
    }

    // Tag under which FragmentPagerAdapter stores the fragment at the given position
    private String getFragmentTag(int position) {
        // For position 1 this yields "android:switcher:" + viewPager id + ":1".
        // FragmentPagerAdapter builds the same name from the container id and getItemId, which
        // defaults to the position.
        return "android:switcher:" + R.id.viewPager + ":" + position;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The ids become the selection arguments; projection, selection and sort order are null,
        // so the provider decides through the URI which rows match.
        String[] strings = bundle.getStringArray("msg_ids");
        return new CursorLoader(this, DBProvider.URI_SELECT_MESSAGES_BY_IDS, null, null, strings, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Looked up once per load; getColumnIndex gives -1 for a column the cursor lacks.
        indexMessageType = cursor.getColumnIndex("type");
        indexMessage = cursor.getColumnIndex("text");
        indexFilePath = cursor.getColumnIndex("path");
        indexFileSize = cursor.getColumnIndex("size");
        indexThumb = cursor.getColumnIndex("thumb");
        indexDuration = cursor.getColumnIndex("duration");
        indexContactNameBitmap = cursor.getColumnIndex("name_bitmap");
        indexContactPhone = cursor.getColumnIndex("phone");
        indexContactEmail = cursor.getColumnIndex("email");
        indexContactAddress = cursor.getColumnIndex("address");
        indexContactOrganization = cursor.getColumnIndex("organization");
        indexContactWebsite = cursor.getColumnIndex("website");
        indexContactEvent = cursor.getColumnIndex("event");
        indexLocationBitmap = cursor.getColumnIndex("bitmap");
        indexLocationLatitude = cursor.getColumnIndex("latitude");
        indexLocationLongitude = cursor.getColumnIndex("longitude");
        // Positions the cursor on the first row; the send loop rewinds it anyway before reading.
        cursor.moveToFirst();
        // Kept until Send is pressed; a later load replaces it.
        this.cursor = cursor;

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
