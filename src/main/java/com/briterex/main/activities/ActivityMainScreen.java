package com.briterex.main.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.data.DBProvider;
import com.briterex.main.fragments.FragmentContactChats;
import com.briterex.main.fragments.FragmentFavouriteChats;
import com.briterex.main.fragments.FragmentGroupChats;
import com.briterex.main.interfaces.ServiceConnectable;
import com.briterex.main.interfaces.UIUpdatable;
import com.briterex.main.services.ActivityServiceConnection;
import com.briterex.main.services.ActivityStub;
import com.briterex.main.services.MessagingService;
import com.briterex.main.services.ServiceHelper;

/**
 * Home screen. Three tabs (recent chats, favourites, groups) show the list fragments, the options
 * menu leads to search, all contacts, new group and the own profile, and the service's events are
 * handed on to the three fragments.
 */
public class ActivityMainScreen extends BaseActivity implements ServiceConnectable {

    private static final int TAB_CHATS = 0;
    private static final int TAB_FAVOURITES = 1;
    private static final int TAB_GROUPS = 2;

    private SectionsPagerAdapter mSectionsPagerAdapter = null;
    private ViewPager mViewPager = null;
    private TabLayout tabLayout = null;
    private ActivityServiceConnection serviceConnection = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // All three pages stay alive, so every list receives the service's events and refreshes,
        // not only the visible one and its neighbour.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        updateUnreadCount();
    }

    @Override
    protected void onStart() {
        // BaseActivity registers the callback through the application's service reference, which
        // is still null while the application's own binding is pending (first start after sign-up
        // or a cold start). Binding here registers the callback again once the service is
        // connected.
        super.onStart();
        Intent intent = new Intent(this, MessagingService.class);
        if (!ServiceHelper.isMyServiceRunning(MessagingService.class, this)) {
            startService(intent);
        }
        serviceConnection = new ActivityServiceConnection(this);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Messages read in a chat change the last-message status and the unread counts; the lists
        // are not notified of that, so they are reloaded whenever the screen comes back.
        updateAllFragments();
        updateUnreadCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }

    @Override
    public void takeServiceReference(MessagingServiceAPI service) {
        messagingService = service;
        try {
            messagingService.registerCallback(new ActivityStub(this));
        } catch (RemoteException e) {
            Log.e("ActivityMainScreen", e.toString());
        } catch (NullPointerException e) {
            Log.e("ActivityMainScreen", e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_main_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.menu_main_all_contacts:
                startActivity(new Intent(this, ActivityAllContacts.class));
                return true;
            case R.id.menu_main_new_group:
                startActivity(new Intent(this, CreateGroupMain.class));
                return true;
            case R.id.menu_main_my_profile:
                startActivity(new Intent(this, MyProfile.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the three lists. Called by the fragments after a chat was cleared, deleted or
     * (un)marked as favourite, since such a change shows in more than one tab.
     */
    public void updateAllFragments() {
        FragmentContactChats fragmentContactChats = (FragmentContactChats) getFragment(TAB_CHATS);
        FragmentFavouriteChats fragmentFavouriteChats = (FragmentFavouriteChats) getFragment(TAB_FAVOURITES);
        FragmentGroupChats fragmentGroupChats = (FragmentGroupChats) getFragment(TAB_GROUPS);
        if (fragmentContactChats != null)
            fragmentContactChats.refreshContactList();
        if (fragmentFavouriteChats != null)
            fragmentFavouriteChats.refreshFavouriteList();
        if (fragmentGroupChats != null)
            fragmentGroupChats.refreshGroupList();
    }

    /**
     * Shows in each tab title how many chats of that tab have unread messages, e.g. "CHATS (2)";
     * the plain title when there are none.
     */
    public void updateUnreadCount() {
        setTabTitle(TAB_CHATS, R.string.main_tab_chats, queryCount(DBProvider.URI_SELECT_UNREAD_COUNT_CONTACTS));
        setTabTitle(TAB_FAVOURITES, R.string.main_tab_favourites, queryCount(DBProvider.URI_SELECT_UNREAD_COUNT_FAVOURITES));
        setTabTitle(TAB_GROUPS, R.string.main_tab_groups, queryCount(DBProvider.URI_SELECT_UNREAD_COUNT_GROUPS));
    }

    private int queryCount(Uri uri) {
        int count = 0;
        // Each of these URIs answers one row with one COUNT column.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    private void setTabTitle(int position, int titleRes, int unread) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab == null)
            return;
        String title = getString(titleRes);
        if (unread > 0) {
            tab.setText(getString(R.string.main_tab_unread, title, unread));
        } else {
            tab.setText(title);
        }
    }

    /**
     * The fragment of a page once its view exists (the fragments dereference their adapter and
     * loader manager, which are made in onCreateView), otherwise null.
     */
    private Fragment getFragment(int position) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag(position));
        if (fragment != null && fragment.isAdded() && fragment.getView() != null)
            return fragment;
        return null;
    }

    // Tag under which FragmentPagerAdapter stores the fragment at the given position
    private String getFragmentTag(int position) {
        return "android:switcher:" + R.id.viewPager + ":" + position;
    }

    /**
     * Runs on the UI thread for each of the three fragments that has its view; the fragments
     * touch their adapters directly.
     */
    private void forwardToFragments(final UIUpdateAction action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int position = TAB_CHATS; position <= TAB_GROUPS; position++) {
                    Fragment fragment = getFragment(position);
                    if (fragment != null)
                        action.run((UIUpdatable) fragment);
                }
            }
        });
    }

    private interface UIUpdateAction {
        void run(UIUpdatable target);
    }

    @Override
    public void notifyMessageReceived(final String messageFrom) {
        forwardToFragments(new UIUpdateAction() {
            @Override
            public void run(UIUpdatable target) {
                target.notifyMessageReceived(messageFrom);
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUnreadCount();
            }
        });
    }

    @Override
    public void notifyProfilePicChanged(final String jidOfClient) {
        forwardToFragments(new UIUpdateAction() {
            @Override
            public void run(UIUpdatable target) {
                target.notifyProfilePicChanged(jidOfClient);
            }
        });
    }

    @Override
    public void notifyUserOnline(final String jidOfClient) {
        forwardToFragments(new UIUpdateAction() {
            @Override
            public void run(UIUpdatable target) {
                target.notifyUserOnline(jidOfClient);
            }
        });
    }

    @Override
    public void notifyMessageStatus(final String userJid) {
        forwardToFragments(new UIUpdateAction() {
            @Override
            public void run(UIUpdatable target) {
                target.notifyMessageStatus(userJid);
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUnreadCount();
            }
        });
    }

    @Override
    public void notifyUserTyping(final String user) {
        forwardToFragments(new UIUpdateAction() {
            @Override
            public void run(UIUpdatable target) {
                target.notifyUserTyping(user);
            }
        });
    }

    @Override
    public void notifyFileProgress(final long messageId, final int progress) {
        forwardToFragments(new UIUpdateAction() {
            @Override
            public void run(UIUpdatable target) {
                target.notifyFileProgress(messageId, progress);
            }
        });
    }

    /**
     * Page 0 recent chats, 1 favourites, 2 groups; the fragments are created only here.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_CHATS:
                    return FragmentContactChats.newInstance(position);
                case TAB_FAVOURITES:
                    return FragmentFavouriteChats.newInstance(position);
                case TAB_GROUPS:
                    return FragmentGroupChats.newInstance(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_CHATS:
                    return getString(R.string.main_tab_chats);
                case TAB_FAVOURITES:
                    return getString(R.string.main_tab_favourites);
                case TAB_GROUPS:
                    return getString(R.string.main_tab_groups);
            }
            return null;
        }
    }
}
