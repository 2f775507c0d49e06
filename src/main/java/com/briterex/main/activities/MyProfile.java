/*
 * Shows the signed-in user's own profile: nickname, status, a circular photo over a blurred copy
 * of the same photo, and a short fixed list of sub-menu entries. Nickname, status and the photo
 * file name come from the "QIVE_SP" preferences. The photo is read from external storage, or, if
 * that file is absent, downloaded from the configured host on a background thread and saved there.
 * Taps on the title, description or photo hand permission codes to PermissionsCheck, and
 * permissionGranted opens the matching dialog once every code that tap needs has been granted. The
 * messaging service is started if needed and bound in onStart, unbound in onStop, and its API
 * (delivered through takeServiceReference) pushes name and status changes.
 */
package com.briterex.main.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.adapters.AdapterProfileSubMenu;
import com.briterex.main.helpers.HelperImage;
import com.briterex.main.helpers.PermissionsCheck;
import com.briterex.main.helpers.ProfileSubMenu;
import com.briterex.main.helpers.QiveConfig;
import com.briterex.main.helpers.imagecropper.CropImage;
import com.briterex.main.helpers.imagecropper.InternalStorageContentProvider;
import com.briterex.main.interfaces.PermissionCallback;
import com.briterex.main.interfaces.ServiceConnectable;
import com.briterex.main.services.ActivityServiceConnection;
import com.briterex.main.services.MessagingService;
import com.briterex.main.services.ServiceHelper;
import com.briterex.main.views.ImageViewCircular;
import com.briterex.main.views.RecyclerProfileViewDivider;
import com.briterex.main.views.SquareImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * To display the profile image of user and additional information
 */
public class MyProfile extends AppCompatActivity implements View.OnClickListener, PermissionCallback, ServiceConnectable {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell a
     * gallery pick, a camera shot and a crop result apart.
     */
    public static final int REQUEST_CODE_GALLERY      = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;
    private TextView txtTitle = null;
    private TextView txtDescription = null;
    private TextView txtGroupDescription = null;
    private String INPUT_IMG_FILENAME = null;
    /**
     * Nickname and status are always sent and saved together, because changeNameAndStatus takes
     * both, so each dialog reads the other field's current value.
     */
    private String STATUS = null;
    private String NICKNAME = null;
    private ImageViewCircular imgCircle = null;
    private SquareImageView backImage = null;
    /**
     * Assigned only by setDescription; setNickName declares a local EditText of the same name
     * instead.
     */
    private EditText userInput = null;
    private FloatingActionButton fab;
    private RecyclerView listDetails = null;
    /**
     * Which tap started the permission flow: "TITLE", "DESCRIPTION" or "IMAGE". permissionGranted
     * switches on it, so it must already be set by onClick when a grant arrives.
     */
    private String requesting = null;
    /**
     * Codes granted so far. They accumulate across callbacks and are cleared only when a dialog
     * opens, so grants from an unfinished earlier request still count toward the next one.
     */
    private List<Integer> listGrantedCodes = new ArrayList<>();
    private LinearLayout llViewSavedMsgs;

    private Typeface tfRobotoLight = null;
    private TextView textViewCreatedBy = null;
    /**
     * Created anew in each onStart and released in onStop.
     */
    private ActivityServiceConnection serviceConnection = null;
    /**
     * Null until the bound service hands its API over. The dialogs catch NullPointerException
     * around its use, so an edit made before binding changes the text on screen but skips both the
     * service call and the preference write.
     */
    private MessagingServiceAPI messagingServiceAPI = null;
    boolean isMyProfile = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        imgCircle = (ImageViewCircular) findViewById(R.id.imgCircle);
        backImage = (SquareImageView) findViewById(R.id.imageBg);
        textViewCreatedBy = (TextView) findViewById(R.id.textCreated);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Views this screen does not use are hidden up front.
        fab.setVisibility(View.GONE);
        txtGroupDescription = (TextView) findViewById(R.id.textTapHere);
        txtGroupDescription.setVisibility(View.GONE);
        listDetails = (RecyclerView) findViewById(R.id.listDetails);
        textViewCreatedBy.setVisibility(View.GONE);
        llViewSavedMsgs = (LinearLayout) findViewById(R.id.llViewSavedMsgs);
        llViewSavedMsgs.setVisibility(View.GONE);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Loaded once here and applied to the collapsed toolbar title further down.
        tfRobotoLight = Typeface.createFromAsset(getAssets(),"Roboto-Light.ttf");


        // Clearing the action bar title leaves the collapsing toolbar as the only place the
        // nickname appears as a title.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_rs_action_back);

        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);

        // Three fixed entries with ids "2", "3" and "4"; the activity is passed to the adapter as
        // well as the list.
        ArrayList<ProfileSubMenu> myList = new ArrayList<>();


        ProfileSubMenu obj1 = new ProfileSubMenu();
        obj1.setId("2");
        obj1.setTitle("Favourite message");

        myList.add(obj1);

        ProfileSubMenu obj2 = new ProfileSubMenu();
        obj2.setId("3");
        obj2.setTitle("My Groups");

        myList.add(obj2);

        ProfileSubMenu obj3 = new ProfileSubMenu();
        obj3.setId("4");
        obj3.setTitle("Blocklist");

        myList.add(obj3);

        final AdapterProfileSubMenu adapter = new AdapterProfileSubMenu(this, myList, this);
        LinearLayoutManager llm = new LinearLayoutManager(this);

        listDetails.setLayoutManager(llm);
        listDetails.addItemDecoration(new RecyclerProfileViewDivider(this));
        listDetails.setItemAnimator(new DefaultItemAnimator());
        listDetails.setAdapter(adapter);
        // Nested scrolling is turned off so the list does not take part in nested scrolling with
        // the collapsing app bar.
        listDetails.setNestedScrollingEnabled(false);

        txtTitle.setOnClickListener(this);
        txtDescription.setOnClickListener(this);
        imgCircle.setOnClickListener(this);


        // Both preference handles open the same "QIVE_SP" file.
        SharedPreferences sp = this.getSharedPreferences("QIVE_SP", MODE_PRIVATE);

        SharedPreferences spProfilePath = getSharedPreferences("QIVE_SP",MODE_PRIVATE);
        String stringFile = spProfilePath.getString("sp_my_jid",null);
        // The stored jid is required here, since getString returns the null default when the key
        // is missing.
        INPUT_IMG_FILENAME = stringFile.replace("@qive","") +  ".jpg";

        // These defaults are shown when nothing has been saved yet.
        NICKNAME = sp.getString("sp_my_nn",  "No nickname");
        STATUS = sp.getString("sp_my_status",  "Change your status here.");

        txtTitle.setText(NICKNAME);
        txtDescription.setText(STATUS);

        Animation animation = AnimationUtils.loadAnimation(this,R.anim.right_to_left_slide);
        txtTitle.setAnimation(animation);

        // Shows the nickname as the title only while the app bar is fully collapsed. With a total
        // range of 300, an offset of -300 gives 0 and sets the nickname. A later offset of -120
        // gives 180, and because isShow is true the title is blanked. isShow keeps the title from
        // being reset on every offset change, and scrollRange is read only on the first call.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {

                    collapsingToolbarLayout.setTitle(NICKNAME);
                    isShow = true;

                } else if (isShow) {

                    collapsingToolbarLayout.setTitle(" ");
                    isShow = false;
                }
            }
        });
        // The same style is used for the expanded and collapsed states, and only the collapsed
        // title gets the Roboto Light typeface.
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.CollapsedAppBar);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);
        collapsingToolbarLayout.setCollapsedTitleTypeface(tfRobotoLight);

        // This is the same path that getRealFile and downloadProfilePhoto write to, so a photo
        // saved earlier is picked up here on the next launch.
        File imgFile = new  File(Environment.getExternalStorageDirectory(), "/Qive/profile/" + INPUT_IMG_FILENAME);

        if(imgFile.exists()){
            imgCircle.setImageBitmap(BitmapFactory.decodeFile(imgFile.getPath()));
            // The file is decoded twice: once for the circle, and once as input to a blur of
            // radius 24 for the backdrop.
            backImage.setImageBitmap(new HelperImage().createBlurredBitmap(this,BitmapFactory.decodeFile(imgFile.getPath()), 24f));
        }
        else{
            // The download uses a blocking SyncHttpClient, so it runs off the main thread, where
            // Android does not allow network calls.
            new Thread( new Runnable() {
                @Override
                public void run() {
                    downloadProfilePhoto(INPUT_IMG_FILENAME);
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v){
        // Each tap builds a fresh list of codes. Title and description need code 1, and the photo
        // needs 1, 4 and 3. The grants come back through onRequestPermissionsResult and
        // permissionGranted, which open the dialog.
        List<Integer> requestPermArr = new ArrayList<>();
        PermissionsCheck permissions = new PermissionsCheck(this);

        switch (v.getId()) {
            case R.id.txtTitle:
                requesting = "TITLE";
                // add in req perm list
                requestPermArr.add(1);
                // pass to permission callback
                permissions.getPermissions(requestPermArr);
                break;
            case R.id.txtDescription:
                // add in requesting String
                requesting = "DESCRIPTION";
                // add in req perm list
                requestPermArr.add(1);
                // pass to permission callback
                permissions.getPermissions(requestPermArr);
                break;
            case R.id.imgCircle:
                // set requesting String
                System.out.println("Img click");
                requesting = "IMAGE";
                // add in req perm list
                requestPermArr.add(1);
                requestPermArr.add(4);
                requestPermArr.add(3);
                // pass to permission callback
                permissions.getPermissions(requestPermArr);
                break;
        }
    }

    /**
     * Opens a non-cancelable prompt, so only OK or Cancel closes it. OK shows the new nickname,
     * sends it with the current status to the service, and then saves both to preferences.
     */
    public void setNickName(){
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.prompts, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set prompts.xml to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);


        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // get user input and set it to result
                                // edit text
                                NICKNAME = String.valueOf(userInput.getText());
                                txtTitle.setText(NICKNAME);

                                // The service call comes first. If it throws, nothing is saved to
                                // preferences, although the text on screen has already changed.
                                try{
                                    messagingServiceAPI.changeNameAndStatus(NICKNAME,STATUS);
                                    SharedPreferences sp = getSharedPreferences("QIVE_SP", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("sp_my_nn",NICKNAME);
                                    editor.putString("sp_my_status",STATUS);
                                    editor.commit();

                                }catch(RemoteException e){
                                    e.printStackTrace();
                                }catch(NullPointerException e){
                                    Log.e("MyProfile",e.toString());
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

    }

    /**
     * Works like setNickName but replaces STATUS and keeps its EditText in the userInput field.
     */
    public void setDescription()
    {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.prompts, null);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set prompts.xml to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        // The OK listener reads this field when it runs, so it holds the EditText from the most
        // recent dialog.
        userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);


        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // get user input and set it to result
                                // edit text
                                STATUS = String.valueOf(userInput.getText());
                                txtDescription.setText(STATUS);

                                try{
                                    messagingServiceAPI.changeNameAndStatus(NICKNAME,STATUS);
                                    SharedPreferences sp = getSharedPreferences("QIVE_SP", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("sp_my_nn",NICKNAME);
                                    editor.putString("sp_my_status",STATUS);
                                    editor.commit();

                                }catch(RemoteException e){
                                    e.printStackTrace();
                                }catch(NullPointerException e){
                                    Log.e("MyProfile",e.toString());
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Offers Camera or Gallery. The camera writes straight to a temp location, while a gallery
     * pick returns a content URI that onActivityResult copies into the temp file before cropping.
     */
    private void setProfilePic() {

        System.out.println("set prof pic");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String [] AlertItems = {"Camera", "Gallery" };
        builder.setItems(AlertItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which){
                // Dispatch compares the label text, so the two labels here must match the strings
                // in AlertItems.
                if(AlertItems[which].equals("Camera")){
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        Uri mImageCaptureUri = null;
                        String state = Environment.getExternalStorageState();
                        // With external storage mounted, the camera writes to the same tmp.jpg
                        // that startCropImage later passes to the crop activity; otherwise the
                        // output goes to the internal storage content provider's URI.
                        if (Environment.MEDIA_MOUNTED.equals(state)) {
                            mImageCaptureUri = getTempUri();
                        } else {
                            mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,mImageCaptureUri);
                        intent.putExtra("return-data", false);
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                    } catch (ActivityNotFoundException e) {
                        // Without a camera app the tap does nothing beyond this log line.
                        Log.d("", "cannot take picture", e);
                    }
                }else if(AlertItems[which].equals("Gallery")){
                    Intent intent = new Intent(
                            Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_CODE_GALLERY);
                }
            }

        });
        builder.show();
    }

    /**
     * The service is started if it is not already running, so it can keep running after onStop
     * unbinds. It is then bound so that ActivityServiceConnection can deliver its API.
     */
    @Override
    protected void onStart() {

        super.onStart();

        Intent intent = new Intent(MyProfile.this, MessagingService.class);
        Boolean isMyServiceRunning = ServiceHelper.isMyServiceRunning(MessagingService.class, MyProfile.this);

        if(!isMyServiceRunning)
            startService(intent);

        serviceConnection = new ActivityServiceConnection(this);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

    }

    /**
     * Returns a file URI for the shared temp file.
     */
    private Uri getTempUri() {
        return Uri.fromFile(this.getTempFile());
    }

    /**
     * Returns the same path on every call, so the camera output, the gallery copy and the crop
     * input all share one file. createNewFile only creates an empty file if none exists and keeps
     * any existing content. With external storage unmounted, it falls back to a file in
     * app-private storage.
     */
    private File getTempFile() {
        if (isSDCARDMounted()) {
            File f = new File(Environment.getExternalStorageDirectory(),"/Qive/tmp/");
            if(!f.exists()){
                f.mkdirs();
            }
            File f1 = new File(Environment.getExternalStorageDirectory(),"/Qive/tmp/tmp.jpg");
            try {
                f1.createNewFile();
            } catch (IOException e) {
                System.out.println(e.toString());
            }
            return f1;
        } else {
            return new File(getFilesDir(), InternalStorageContentProvider.TEMP_PHOTO_FILE_NAME);
        }
    }

    /**
     * Returns the profile photo file, creating its folder and an empty file when they are missing.
     * It returns null when external storage is not mounted, so the getPath call in the crop branch
     * then throws and lands in that branch's outer catch.
     */
    private File getRealFile() {
        if (isSDCARDMounted()) {
            File f = new File(Environment.getExternalStorageDirectory(),"/Qive/profile/");
            if(!f.exists()){
                f.mkdirs();
            }
            File f1 = new File(Environment.getExternalStorageDirectory(),"/Qive/profile/" + INPUT_IMG_FILENAME);
            try {
                f1.createNewFile();
            } catch (IOException e) {
                System.out.println(e.toString());
            }
            return f1;
        } else {

            return null;
        }
    }



    /**
     * True only for the fully mounted, writable state; read-only and removed both count as false.
     */
    private boolean isSDCARDMounted(){
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED))
            return true;
        return false;
    }

    /**
     * Sends the temp file to the crop activity with a 192:192 ratio, which is a square 1:1 crop.
     */
    private void startCropImage() {

        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", getTempFile().getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 192);
        intent.putExtra("aspectY", 192);

        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up/home closes the screen, and every item is reported as handled.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent intent){

        // A cancelled or failed result from the camera, gallery or crop activity is ignored.
        if(resultCode != RESULT_OK){
            return;
        }

        switch(requestCode){
            case REQUEST_CODE_GALLERY:

                try {
                    // The picked image is copied into the temp file so the crop activity can read
                    // it from a plain path, the same way as a camera shot.
                    InputStream inputStream = getContentResolver().openInputStream(intent.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(this.getTempFile());
                    MyProfile.copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();

                    startCropImage();

                } catch (Exception e) {
                    Log.e("", "Error while creating temp file", e);
                }

                break;
            case REQUEST_CODE_TAKE_PICTURE:
                // The camera has already written into the temp file given as EXTRA_OUTPUT.
                startCropImage();
                break;
            case REQUEST_CODE_CROP_IMAGE:

                try{

                    // The crop activity reports its output file through the "image-path" extra;
                    // with no path, nothing else happens.
                    String path = intent.getStringExtra("image-path");

                    if (path == null) {

                        return;
                    }

                    File imgFile = new  File(path);

                    if(imgFile.exists()){
                        //File copy
                        try{
                            // The compressed copy goes into the profile file, and then the current
                            // name and status are sent to the service again.
                            HelperImage.copyCompressImage(path, getRealFile().getPath(), this);
                            messagingServiceAPI.changeNameAndStatus(NICKNAME,STATUS);
                        }catch(RemoteException e){
                            e.printStackTrace();
                        }
                        // Both images are decoded from the crop output before it is deleted two
                        // lines below.
                        imgCircle.setImageBitmap(BitmapFactory.decodeFile(String.valueOf(imgFile)));
                        backImage.setImageBitmap(new HelperImage().createBlurredBitmap(this, BitmapFactory.decodeFile(String.valueOf(imgFile)), 24f));
                        // The upload reads the profile file rather than the crop output, so
                        // deleting the crop output right afterwards does not affect it.
                        uploadPic();
                        imgFile.delete();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Pairs with the bindService call in onStart.
        unbindService(serviceConnection);

    }

    /**
     Attempt to upload profile pic
     */
    public void uploadPic(){

        // Sends the profile file as "media" and the file name as "jid" in a multipart POST.
        // SyncHttpClient blocks, so the request runs on its own thread, and the result is only
        // logged.
        new Thread( new Runnable() {
            @Override
            public void run() {


                SyncHttpClient client = new SyncHttpClient();
                RequestParams params = new RequestParams();
                try
                {
                    params.put("media", getRealFile());
                    params.put("jid", INPUT_IMG_FILENAME);
                }
                catch(FileNotFoundException e)
                {
                    Log.e("RequestParams:", e.toString());
                }

                // If adding the file fails, the POST is still sent without the "media" part.
                client.post("http://" + QiveConfig.HOST + "/qive/myprofile.php", params, new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response)
                    {
                        Log.i("Success", "Uploaded" + statusCode);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                    {
                        try {
                            Log.i("Failed", statusCode + "");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Stores the API handed over by the service connection; until this runs, messagingServiceAPI
     * is null.
     */
    @Override
    public void takeServiceReference(MessagingServiceAPI service) {
        this.messagingServiceAPI = service;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, so 2500 bytes are written as 1024, 1024
     * and 452. Neither stream is flushed or closed here; the caller closes both.
     */
    public static void copyStream(InputStream input, OutputStream output)throws IOException{

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Download photo image from the server
     */
    private void downloadProfilePhoto( final String fileName) {

        // The URL is built from INPUT_IMG_FILENAME and requested with POST. Because the client is
        // synchronous, the handler runs on this background thread, so the view updates are posted
        // to the UI thread.
        SyncHttpClient client = new SyncHttpClient();
        String downloadURL = "http://" + QiveConfig.HOST + "/qive/profile/" + INPUT_IMG_FILENAME;

        client.post(downloadURL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, final Header[] headers, final byte[] responseBody) {

                //Save File in blank file on storage
                final File profileDir = new File(Environment.getExternalStorageDirectory()
                        + "/Qive/profile/");

                if (!profileDir.exists()) {
                    profileDir.mkdirs();
                }

                // The body is saved under the name onCreate looks for, so the next launch reads it
                // locally instead of downloading it again.
                final File file = new File(profileDir.getAbsolutePath(), INPUT_IMG_FILENAME);

                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                FileOutputStream outputStream = null;
                try {
                    // If the file cannot be opened, the views are left unchanged.
                    outputStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // The whole response body is written as-is; it is not checked to be an image
                    // before decoding.
                    outputStream.write(responseBody);
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Views may only be changed on the UI thread. This path blurs with radius 35,
                // while the local path uses 24.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Run on UI thread
                        imgCircle.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                        backImage.setImageBitmap(new HelperImage().createBlurredBitmap(MyProfile.this,BitmapFactory.decodeFile(file.getPath()), 35f));
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On failure the views keep whatever the layout shows by default.
                System.out.println("Fail to dwonlad file");
            }
        });

    }

    /**
     * Records the code and opens the dialog only when every code that the current request needs is
     * present, then clears the list. For a photo tap, grants of 1 and then 4 do nothing, and the
     * grant of 3 opens the Camera/Gallery chooser.
     */
    @Override
    public void permissionGranted(int REQ_CODE) {

        listGrantedCodes.add(REQ_CODE);
        switch (requesting) {
            case "IMAGE" :
                if ((listGrantedCodes.contains(1)) &&
                        (listGrantedCodes.contains(4)) &&
                        (listGrantedCodes.contains(3))) {

                    setProfilePic();
                    listGrantedCodes.clear();
                } else {
                    // The photo chooser waits here until its remaining codes arrive.
                    System.out.println("else Condn IMG:");
                }
                break;
            case "DESCRIPTION" :
                if ((listGrantedCodes.contains(1))) {
                    setDescription();
                    listGrantedCodes.clear();
                }
                break;
            case "TITLE" :
                if ((listGrantedCodes.contains(1))) {
                    setNickName();
                    listGrantedCodes.clear();
                }
                break;
        }
    }

    /**
     * Request codes 1 to 12 are each forwarded only when the result holds exactly one entry and it
     * is granted. A denial, a cancelled request with empty arrays, or a request for several
     * permissions under one code adds nothing. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[],@NonNull int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(1);
                }
                return;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(2);
                }
                return;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(3);
                }
                return;
            }
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(4);
                }
                return;
            }
            case 5: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(5);
                }
                return;
            }
            case 6: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(6);
                }
                return;
            }
            case 7: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(7);
                }
                return;
            }
            case 8: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(8);
                }
                return;
            }
            case 9: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(9);
                }
                return;
            }
            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(10);
                }
                return;
            }
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(11);
                }
                return;
            }
            case 12: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionGranted(12);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
