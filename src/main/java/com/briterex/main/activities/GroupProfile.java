package com.briterex.main.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.adapters.AdapterGroupMembers;
import com.briterex.main.data.MessageLocalStoreDB;
import com.briterex.main.helpers.GroupMemberList;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.helpers.PermissionsCheck;
import com.briterex.main.helpers.imagecropper.CropImage;
import com.briterex.main.interfaces.PermissionCallback;
import com.briterex.main.interfaces.ServiceConnectable;
import com.briterex.main.services.ActivityServiceConnection;
import com.briterex.main.services.MessagingService;
import com.briterex.main.services.ServiceHelper;
import com.briterex.main.views.ImageViewCircular;
import com.briterex.main.views.RecyclerViewDivider;
import com.briterex.main.views.SquareImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Group info for the room JID in the extra "grp_id": icon, subject, who created the group and the
 * members with their roles. Tapping the subject opens EditGroupSubject, "Add participants" opens
 * AddGroupMembers for this group, and tapping the icon picks a new one, which the service sends
 * to the room.
 */
public class GroupProfile extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PermissionCallback, ServiceConnectable {

    public static final int REQUEST_CODE_GALLERY = 0x1;
    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

    private ImageViewCircular imgCircle;
    private SquareImageView imageBg;
    private TextView txtTitle, textCreated, textTapHere, textMembers;
    private RecyclerView listDetails;
    private AdapterGroupMembers adapterGroupMembers;
    private List<GroupMemberList> listMembers = new ArrayList<>();
    private MessageLocalStoreDB db;
    private Typeface tfRobotoLight = null;

    private String GRP_JID = null;
    private String GROUP_NAME = "";
    private String MY_JID = null;

    private ActivityServiceConnection serviceConnection = null;
    private MessagingServiceAPI messagingServiceAPI = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);

        imgCircle = (ImageViewCircular) findViewById(R.id.imgCircle);
        imageBg = (SquareImageView) findViewById(R.id.imageBg);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        textCreated = (TextView) findViewById(R.id.textCreated);
        textTapHere = (TextView) findViewById(R.id.textTapHere);
        textMembers = (TextView) findViewById(R.id.textMembers);
        listDetails = (RecyclerView) findViewById(R.id.listDetails);
        tfRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        txtTitle.setTypeface(tfRobotoLight);

        GRP_JID = getIntent().getExtras().getString("grp_id");
        SharedPreferences sp = getSharedPreferences("QIVE_SP", MODE_PRIVATE);
        MY_JID = sp.getString("sp_my_jid", null);
        db = new MessageLocalStoreDB(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_rs_action_back);

        adapterGroupMembers = new AdapterGroupMembers(this, listMembers, listDetails);
        listDetails.setLayoutManager(new LinearLayoutManager(this));
        listDetails.setItemAnimator(new DefaultItemAnimator());
        listDetails.addItemDecoration(new RecyclerViewDivider(this));
        listDetails.setAdapter(adapterGroupMembers);
        listDetails.setNestedScrollingEnabled(false);

        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // The subject is the toolbar title only while the bar is fully collapsed.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle(GROUP_NAME);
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

        txtTitle.setAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_slide));

        txtTitle.setOnClickListener(this);
        textTapHere.setOnClickListener(this);
        imgCircle.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The subject changes once the room reflects it and members are added on another screen,
        // so the data is read again whenever the screen comes back.
        loadGroupInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MessagingService.class);
        if (!ServiceHelper.isMyServiceRunning(MessagingService.class, this)) {
            startService(intent);
        }
        serviceConnection = new ActivityServiceConnection(this);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }

    @Override
    public void takeServiceReference(MessagingServiceAPI service) {
        this.messagingServiceAPI = service;
    }

    /**
     * Subject, icon, creator and members of the group from the local database.
     */
    private void loadGroupInfo() {
        db.openDB();

        // Subject and the icon the room last sent
        String photoBase64 = null;
        String name = db.getUserName(GRP_JID);
        Cursor cGroup = db.getGroupUserInfo(GRP_JID);
        if (cGroup.moveToFirst()) {
            name = cGroup.getString(cGroup.getColumnIndex("name"));
            photoBase64 = cGroup.getString(cGroup.getColumnIndex("photo"));
        }
        cGroup.close();
        GROUP_NAME = name != null ? name : "";
        txtTitle.setText(GROUP_NAME);

        // Creator and creation date
        Cursor cCreated = db.getCreatedBy(GRP_JID);
        if (cCreated.moveToFirst()) {
            String createdBy = cCreated.getString(cCreated.getColumnIndex("created_by"));
            long createdAt = cCreated.getLong(cCreated.getColumnIndex("creation_timestamp"));
            String createdByName;
            if (isMe(createdBy)) {
                createdByName = getString(R.string.group_profile_created_by_you);
            } else {
                createdByName = null;
                Cursor cName = db.getCreatedByName(createdBy);
                if (cName.moveToFirst()) {
                    createdByName = cName.getString(0);
                }
                cName.close();
                if (createdByName == null) {
                    createdByName = number(createdBy);
                }
            }
            String date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(createdAt));
            textCreated.setText(getString(R.string.group_profile_created_by, createdByName, date));
            textCreated.setVisibility(View.VISIBLE);
        } else {
            textCreated.setVisibility(View.GONE);
        }

        // Names and photos of the members that have a user row
        Map<String, String> names = new HashMap<>();
        Map<String, String> photos = new HashMap<>();
        Cursor cUsers = db.getGrpUsers(GRP_JID);
        while (cUsers.moveToNext()) {
            String jid = cUsers.getString(cUsers.getColumnIndex("user_jid"));
            names.put(jid, cUsers.getString(cUsers.getColumnIndex("name")));
            photos.put(jid, cUsers.getString(cUsers.getColumnIndex("photo")));
        }
        cUsers.close();

        // Every member row of this group with its role: 1 admin (creator), 3 invited from this
        // device, others members
        listMembers.clear();
        Cursor cMembers = db.getGrpMembers();
        while (cMembers.moveToNext()) {
            if (!GRP_JID.equals(cMembers.getString(cMembers.getColumnIndex("group_id"))))
                continue;
            String jid = cMembers.getString(cMembers.getColumnIndex("user_jid"));
            String role = cMembers.getString(cMembers.getColumnIndex("role"));
            String memberName;
            if (isMe(jid)) {
                memberName = getString(R.string.group_profile_you);
            } else if (names.get(jid) != null) {
                memberName = names.get(jid);
            } else {
                memberName = number(jid);
            }
            if ("1".equals(role)) {
                memberName = getString(R.string.group_profile_role_admin, memberName);
            } else if ("3".equals(role)) {
                memberName = getString(R.string.group_profile_role_invited, memberName);
            }
            GroupMemberList member = new GroupMemberList();
            member.setUsername(memberName);
            member.setUserid(jid);
            member.setGrp_jid(GRP_JID);
            member.setPic(decodeBase64(photos.get(jid)));
            listMembers.add(member);
        }
        cMembers.close();
        db.closeDB();

        textMembers.setText(getString(R.string.group_profile_participants, listMembers.size()));
        adapterGroupMembers.notifyDataSetChanged();

        // Icon: the file last picked on this device, else the one stored from the room, else the
        // default avatar
        Bitmap icon = null;
        File groupFile = getGroupIconFile();
        if (groupFile.exists()) {
            icon = BitmapFactory.decodeFile(groupFile.getPath());
        }
        if (icon == null) {
            icon = decodeBase64(photoBase64);
        }
        if (icon == null) {
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rs_cont_avatar);
        }
        showIcon(icon);
    }

    private void showIcon(Bitmap icon) {
        imgCircle.setImageBitmap(icon);
        imageBg.setImageBitmap(new HelperImage().createBlurredBitmap(this, icon, 24f));
    }

    private boolean isMe(String jid) {
        return MY_JID != null && jid != null && (jid.equals(MY_JID) || jid.equals(MY_JID + "/Smack"));
    }

    // "+<digits>" for "<digits>@qive/Smack"
    private String number(String jid) {
        if (jid == null)
            return "";
        if (jid.contains("@"))
            return "+" + jid.substring(0, jid.indexOf("@"));
        return jid;
    }

    private Bitmap decodeBase64(String base64) {
        if (base64 == null || base64.isEmpty())
            return null;
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Where MessagingService.changeGroupAvatar reads the icon: /Qive/group/<room local part>.jpg
     */
    private File getGroupIconFile() {
        return new File(Environment.getExternalStorageDirectory(), "/Qive/group/" + GRP_JID.substring(0, GRP_JID.indexOf("@")) + ".jpg");
    }

    private File getTempFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), "/Qive/tmp/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "tmp.jpg");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtTitle:
                Intent intentSubject = new Intent(this, EditGroupSubject.class);
                intentSubject.putExtra("grp_id", GRP_JID);
                intentSubject.putExtra("grp_sub", GROUP_NAME);
                startActivity(intentSubject);
                break;
            case R.id.textTapHere:
                Intent intentMembers = new Intent(this, AddGroupMembers.class);
                intentMembers.putExtra("isNewGroup", false);
                intentMembers.putExtra("grp_jid", GRP_JID);
                intentMembers.putExtra("grp_title", GROUP_NAME);
                startActivity(intentMembers);
                break;
            case R.id.imgCircle:
                // Writing external storage (which includes reading it) is needed for the temp and
                // icon files before the gallery is opened.
                List<Integer> requestPermArr = new ArrayList<>();
                requestPermArr.add(3);
                new PermissionsCheck(this).getPermissions(requestPermArr);
                break;
        }
    }

    @Override
    public void permissionGranted(int requestCode) {
        if (requestCode == 3) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_GALLERY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // One permission per request code; only a grant is passed on.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGranted(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                // The picked image is copied to the temp file and cropped square.
                try {
                    InputStream inputStream = getContentResolver().openInputStream(intent.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(getTempFile());
                    MyProfile.copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();

                    Intent intentCrop = new Intent(this, CropImage.class);
                    intentCrop.putExtra("image-path", getTempFile().getPath());
                    intentCrop.putExtra("scale", true);
                    intentCrop.putExtra("aspectX", 192);
                    intentCrop.putExtra("aspectY", 192);
                    startActivityForResult(intentCrop, REQUEST_CODE_CROP_IMAGE);
                } catch (IOException e) {
                    Log.e("GroupProfile", "Error while creating temp file", e);
                    Toast.makeText(this, R.string.group_profile_icon_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_CROP_IMAGE:
                String path = intent.getStringExtra("image-path");
                if (path == null) {
                    return;
                }
                File cropped = new File(path);
                if (!cropped.exists()) {
                    return;
                }
                File groupFile = getGroupIconFile();
                File groupDir = groupFile.getParentFile();
                if (!groupDir.exists()) {
                    groupDir.mkdirs();
                }
                try {
                    HelperImage.copyCompressImage(path, groupFile.getPath(), this);
                } catch (Exception e) {
                    Log.e("GroupProfile", e.toString());
                    Toast.makeText(this, R.string.group_profile_icon_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                cropped.delete();
                Bitmap icon = BitmapFactory.decodeFile(groupFile.getPath());
                if (icon != null) {
                    showIcon(icon);
                }
                sendGroupIcon();
                break;
        }
    }

    /**
     * The service joins the room and sends the icon file as a group message; that waits for the
     * server, so it runs off the UI thread.
     */
    private void sendGroupIcon() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    messagingServiceAPI.changeGroupAvatar(GRP_JID);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GroupProfile.this, R.string.group_profile_icon_sent, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    Log.e("GroupProfile", e.toString());
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
