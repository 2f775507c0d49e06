/*
 * Profile screen for one contact, opened with the contact's id under the "user_id" extra. onCreate
 * splits the phone number out of that id, lists the rows getUserGroups returns for it, and fills
 * the header from the stored vcard through loadVcard. loadVcard shows the name, status and photo,
 * or falls back to the formatted number and a default avatar. While visible, the screen binds to
 * the messaging service; once takeServiceReference receives the interface, it asks the service for
 * the vcard and, on a true result, runs loadVcard again. The floating button opens the dialer with
 * the number, and the collapsing toolbar shows the name only when fully collapsed.
 */
package com.briterex.main.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.adapters.AdapterGroupMembers;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.helpers.GroupMemberList;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.helpers.QiveConfig;
import com.briterex.main.interfaces.PermissionCallback;
import com.briterex.main.interfaces.ServiceConnectable;
import com.briterex.main.services.ActivityServiceConnection;
import com.briterex.main.services.MessagingService;
import com.briterex.main.services.ServiceHelper;
import com.briterex.main.views.ImageViewCircular;
import com.briterex.main.views.RecyclerViewDivider;
import com.briterex.main.views.SquareImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserProfile extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback , PermissionCallback , ServiceConnectable  {
    private ImageViewCircular imgCicle;
    private SquareImageView squareImageView;
    private RecyclerView recyclerView;
    private TextView textViewCreatedBy, txtDescription , txtTapHere , txtTitle;
    private AdapterGroupMembers adapterGroupMembers;
    private MessageLocalStoreDB db;
    private FloatingActionButton fab;
    private TextView textMembers;
    /**
     * USER_NAME stays empty until loadVcard finds a row, so the collapsed title is blank for
     * contacts without one.
     */
    private String USER_JID = "" , INPUT_IMG_FILENAME = "", USER_NAME = "";
    private String requestingIntent = "";
    /**
     * These are pieces of the number, cut from the id in onCreate and joined in loadVcard for the
     * default title.
     */
    private String MobNumber = null, countryCode = null, firstFive = null, lastFive = null;
    /**
     * Request codes reported through permissionGranted, kept until the pair needed by the current
     * request is complete.
     */
    private List<Integer> listPermissionsGrantedCodes = new ArrayList<>();
    private Typeface tfRobotoLight = null;
    private ActivityServiceConnection serviceConnection = null;
    private MessagingServiceAPI messagingServiceAPI = null;
    private List<GroupMemberList> listMembers = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        imgCicle = (ImageViewCircular) findViewById(R.id.imgCircle);
        squareImageView = (SquareImageView) findViewById(R.id.imageBg);
        textViewCreatedBy = (TextView) findViewById(R.id.textCreated);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtTapHere = (TextView) findViewById(R.id.textTapHere);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        textViewCreatedBy.setVisibility(View.GONE);
        txtTapHere.setVisibility(View.GONE);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        textMembers = (TextView) findViewById(R.id.textMembers);
        fab.setImageResource(R.drawable.ic_call_white_24dp);
        recyclerView = (RecyclerView) findViewById(R.id.listDetails);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        tfRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        db = new MessageLocalStoreDB(UserProfile.this);
        // The launching intent must carry this extra, and the part before "@" needs at least seven
        // characters, or the substring calls below throw StringIndexOutOfBoundsException.
        USER_JID = getIntent().getExtras().getString("user_id");

        System.out.println(">>>>>>" + USER_JID);
        String[] arr = USER_JID.split("@");
        String number = arr[0];
        MobNumber = "+" + number;
        // The widths are fixed: two digits of country code, then five, then the rest. For
        // 123456789012@host, countryCode is 12, firstFive is 34567 and lastFive is 89012, so
        // loadVcard's default title reads +12 3456789012.
        countryCode = number.substring(0, 2);
        firstFive = number.substring(2, 7);
        lastFive = number.substring(7);
        textMembers.setText("This Number: +" + number);
        textMembers.setTextSize(14);

        db.openDB();
        Cursor cGroups = db.getUserGroups(USER_JID);

        // Each row becomes a list entry with no picture, its name and its user_jid; a cursor with
        // no rows leaves the list empty.
        if (cGroups.getCount() > 0) {
            while (cGroups.moveToNext()) {
                GroupMemberList memberList = new GroupMemberList();
                memberList.setPic(null);
                memberList.setUsername(cGroups.getString(cGroups.getColumnIndex("name")));
                memberList.setGrp_jid(cGroups.getString(cGroups.getColumnIndex("user_jid")));
                System.out.println("col:" + cGroups.getColumnName(0) + " ," + cGroups.getString(cGroups.getColumnIndex("user_jid")));
                System.out.println("col:" + cGroups.getColumnName(1) + " ," + cGroups.getString(cGroups.getColumnIndex("name")));

                listMembers.add(memberList);
            }
        }

        Cursor grpCursor = db.getGrpMembers();
        while (grpCursor.moveToNext()) {
            System.out.println("1 " + grpCursor.getString(grpCursor.getColumnIndex("group_id")));
            System.out.println("2 " + grpCursor.getString(grpCursor.getColumnIndex("user_jid")));

        }

        // The adapter is created after the list is filled, and nothing adds to the list
        // afterwards.
        adapterGroupMembers = new AdapterGroupMembers(this, listMembers, recyclerView);
        recyclerView.setAdapter(adapterGroupMembers);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new RecyclerViewDivider(this));
        // Turning off nested scrolling lets the list scroll together with the collapsing app bar
        // instead of on its own.
        recyclerView.setNestedScrollingEnabled(false);

        // The cached photo name is the id with "@qive" removed plus .JPG, so 123456789012@qive
        // maps to 123456789012.JPG. The same name is used for the local file and for the download
        // path.
        INPUT_IMG_FILENAME = USER_JID.replace("@qive", "") + ".JPG";
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_rs_action_back);

        // This runs before the service is bound, so the screen first shows whatever the local
        // database already holds.
        loadVcard();

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The range is read once, on the first offset event, and reused afterwards.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset is zero when expanded and reaches minus the range when fully
                // collapsed, so with a range of 300, an offset of -300 shows the name. isShow
                // makes the title reset to a blank only once, on the first event after leaving the
                // collapsed state.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle(USER_NAME);
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbarLayout.setTitle(" ");
                    isShow = false;
                }
            }
        });

        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.CollapsedAppBar);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);
        collapsingToolbarLayout.setCollapsedTitleTypeface(tfRobotoLight);
        // A photo already saved on external storage takes precedence over the vcard photo that
        // loadVcard set just above, replacing both images.
        File externFile = new File(Environment.getExternalStorageDirectory() + "/Qive/profile/" + INPUT_IMG_FILENAME);

        if (externFile.exists()) {
            imgCicle.setImageBitmap(BitmapFactory.decodeFile(externFile.getPath()));
            squareImageView.setImageBitmap(new HelperImage().createBlurredBitmap(UserProfile.this, BitmapFactory.decodeFile(externFile.getPath()), 24));
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                }
            });
            thread.start();
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only fills in the dialer, so the user still confirms the call and no
                // call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + MobNumber));
                UserProfile.this.startActivity(intent);
            }
        });
    }

    public void loadVcard() {
        db.openDB();
        Cursor cUser = db.getSingleUserInfo(USER_JID);
        System.out.println("cUser " + cUser.getCount());
        // The formatted number and a "~" status are set first, so they stay when no row exists for
        // the id.
        txtTitle.setText("+" + countryCode + " " + firstFive + lastFive);
        txtDescription.setText("~");
        if (cUser.moveToNext()) {
            USER_NAME = cUser.getString(cUser.getColumnIndex("name"));
            // Clearing the action bar title leaves the name to txtTitle and the collapsing
            // toolbar.
            getSupportActionBar().setTitle(null);
            txtTitle.setText(USER_NAME);
            Animation animSlideLeft = AnimationUtils.loadAnimation(UserProfile.this, R.anim.right_to_left_slide);
            txtTitle.setAnimation(animSlideLeft);

            txtDescription.setText(cUser.getString(cUser.getColumnIndex("status")));
            String photo_str = cUser.getString(cUser.getColumnIndex("photo"));
            // The cursor and database are closed here, after the last column read and before the
            // photo is decoded.
            cUser.close();
            db.closeDB();
            if (photo_str != null) {
                // The stored photo is Base64 text; it is decoded to bytes, then to a bitmap used
                // for both the blurred background and the circular avatar.
                byte[] imageAsBytes = Base64.decode(photo_str, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                // createBlurredBitmap gets 12 here, 24 for the default avatar and the cached file,
                // and 35 for a downloaded photo.
                squareImageView.setImageBitmap(new HelperImage().createBlurredBitmap(UserProfile.this, bitmap, 12));
                imgCicle.setImageBitmap( HelperImage.getCircleBitmap( bitmap ) );
            } else {
                imgCicle.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_rs_cont_avatar));
                squareImageView.setImageBitmap(new HelperImage().createBlurredBitmap(UserProfile.this, BitmapFactory.decodeResource(getResources(), R.drawable.ic_rs_cont_avatar), 24));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent( this , MessagingService.class );
        // Starting the service before binding keeps it alive after onStop unbinds.
        if( !ServiceHelper.isMyServiceRunning(MessagingService.class, this) ) {
            startService(intent);
        }
        // A new connection is made on every start, and it is the one onStop unbinds, so start and
        // stop must stay paired.
        serviceConnection = new ActivityServiceConnection( UserProfile.this );
        bindService( intent , serviceConnection , BIND_AUTO_CREATE );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService( serviceConnection );
    }

    @Override
    public void takeServiceReference(MessagingServiceAPI messagingService) {
        this.messagingServiceAPI = messagingService;
        try {
            // loadVcard rereads the database only when the service call returns true; a false
            // result leaves the screen as it is.
            if( this.messagingServiceAPI.getUserVcard( USER_JID ) ) {
                loadVcard();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e("UserProfile" , e.toString() );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void downloadUserPhoto(final String name) {
        // SyncHttpClient runs the request and its callbacks on the calling thread, so this must be
        // called off the main thread, and the images are set through runOnUiThread.
        SyncHttpClient client = new SyncHttpClient();
        client.post("http://" + QiveConfig.HOST + "/qive/profile/" + INPUT_IMG_FILENAME, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                File profileDir = new File(Environment.getExternalStorageDirectory() + "/Qive/profile/");
                // The profile folder and file are created on demand; writing then replaces any
                // earlier contents of the file.
                if (!profileDir.exists()) {
                    profileDir.mkdirs();
                }
                final File file = new File(profileDir.getAbsolutePath(), INPUT_IMG_FILENAME);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                FileOutputStream fops = null;
                try {
                    fops = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Without an open stream, nothing is written and the images are left
                    // unchanged.
                    return;
                }

                try {
                    fops.write(responseBody);
                    fops.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                UserProfile.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgCicle.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                        squareImageView.setImageBitmap(new HelperImage().createBlurredBitmap(UserProfile.this, BitmapFactory.decodeFile(file.getPath()), 35));
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                System.out.println("Fail to dwonlad file");
            }
        });
    }

    @Override
    public void permissionGranted(int requestCode) {
        // Every granted code is recorded, but only the "IMAGE" request acts on them, and the
        // starting empty requestingIntent matches no case.
        listPermissionsGrantedCodes.add( requestCode );
        switch ( requestingIntent ) {
            case "IMAGE":
                // Once codes 3 and 4 have both been granted, in either order, the list is cleared
                // for the next request.
                if( listPermissionsGrantedCodes.contains( 4 ) && listPermissionsGrantedCodes.contains( 3 )   ) {
                    listPermissionsGrantedCodes.clear();
                }
                break;
        }
    }
}
