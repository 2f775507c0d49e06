package com.briterex.main.modules.signup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.briterex.main.R;
import com.briterex.main.activities.ActivityMainScreen;
import com.briterex.main.helpers.PermissionsCheck;
import com.briterex.main.interfaces.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

public class ActivityRegistration extends AppCompatActivity implements PermissionCallback,ActivityCompat.OnRequestPermissionsResultCallback {

    private EditText contact = null;
    private TelephonyManager telephonyManager = null;

    private int softKeyboardSize = 0, hiddenSize = 0, screenHeight = 0, heightDifference = 0, heightFlag = 0;
    private boolean firstOpen = true;

    private String requestingIntent = null;
    private List<Integer> listGrantedCodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        contact = (EditText) findViewById(R.id.txtContact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences sp = getSharedPreferences("QIVE_SP", MODE_PRIVATE);
        if (!sp.getString("sp_my_jid", "").equals("")) {
            Intent intent = new Intent(ActivityRegistration.this, ActivityMainScreen.class);
            startActivity(intent);
            finish();
        } else {

            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            ArrayAdapter<CharSequence> adapter =
                    ArrayAdapter.createFromResource(
                            this
                            , R.array.CountryCodes
                            , android.R.layout.simple_spinner_item);

            adapter.setDropDownViewResource(R.layout.spinner_row);

            GetCountryZipCode();
            softKeyboardSize();

        }
    }

    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";
        CountryID = telephonyManager.getSimCountryIso().toUpperCase();
        String[] arrCountryCode = this.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < arrCountryCode.length; i++) {
            String[] arrCode = arrCountryCode[i].split(",");
            if (arrCode[1].trim().equals(CountryID.trim())) {
                CountryZipCode = arrCode[0];
                break;
            }
        }
        return CountryZipCode;
    }


    private void softKeyboardSize() {

        final View activityRootView = getWindow().getDecorView();

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);

                screenHeight = activityRootView.getRootView().getHeight();

                if (firstOpen) {

                    if (screenHeight < 1300) {
                        heightFlag = 150;
                    } else {

                        heightFlag = 260;
                    }
                }

                heightDifference = screenHeight - (r.bottom - r.top);
                if (heightDifference < heightFlag && heightDifference > 0 && firstOpen) {

                    firstOpen = false;
                    hiddenSize = heightDifference;
                }
                if (heightDifference > heightFlag && softKeyboardSize == 0) {

                    softKeyboardSize = heightDifference - hiddenSize;
                    int h = (softKeyboardSize * 77 ) / 100;

                    SharedPreferences sp = getSharedPreferences("soft_keyboard_height", MODE_PRIVATE);
                    sp.edit().putInt("height",softKeyboardSize).putInt("height_horizontal",h).commit();

                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_ok) {

            boolean validUser = false;

            // To check authorized users
            String[] userList = getResources().getStringArray(R.array.user_list);
            for (String user : userList) {
                if(user.equals(contact.getText().toString())){
                    validUser = true;
                    break;
                }
            }

            if (validUser) {

                requestingIntent  = "VERIFICATION";

                List<Integer> permissionCode = new ArrayList<>();
                permissionCode.add(1);
                permissionCode.add(4);
                permissionCode.add(3);
                permissionCode.add(2);
                permissionCode.add(6);

                PermissionsCheck permissionsCheck = new PermissionsCheck(ActivityRegistration.this);
                permissionsCheck.getPermissions(permissionCode);
            }else{

                Toast.makeText(this, "Sorry !!! You are not authorized to use this app...", Toast.LENGTH_SHORT).show();

            }

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void permissionGranted(int requestCode) {

        listGrantedCodes.add(requestCode);

        boolean success = true;

        // A screen made again (such as on rotation) while the permission dialog was open has asked for nothing yet.
        if (requestingIntent == null) {
            return;
        }

        switch (requestingIntent){

            case "VERIFICATION":

                // all permissions that has to be granted to perform the next operation
                // all codes has to be added here
                // remove unwanted codes if exist in the list for proper execution
                if(!listGrantedCodes.contains(1))
                    success = false;
                if(!listGrantedCodes.contains(4))
                    success = false;
                if(!listGrantedCodes.contains(3))
                    success = false;


                if(success){
                    // all the required permissions granted
                    launchVerification();

                    // once the permissions used for the operation, clear the list so that the list updated for further use
                    listGrantedCodes.clear();
                }

                break;
            default:

                // do nothing

                break;
        }
    }


    private void launchVerification() {

        Intent intent = new Intent(ActivityRegistration.this, ActivityVerification.class);
        intent.putExtra("MYJID",contact.getText().toString());
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation

                    permissionGranted(1);

                }
                return;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation
                    permissionGranted(2);

                }
                return;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation
                    permissionGranted(3);
                }
                return;
            }
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation
                    permissionGranted(4);
                }
                return;
            }
            case 5: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation
                    permissionGranted(5);
                }
                return;
            }
            case 6: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation
                    permissionGranted(6);
                }
                return;
            }
            case 7: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation
                    permissionGranted(7);
                }
                return;
            }
            case 8: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation
                    permissionGranted(8);
                }
                return;
            }
            case 9: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation
                    permissionGranted(9);
                }
                return;
            }
            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation
                    permissionGranted(10);
                }
                return;
            }
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation
                    permissionGranted(11);
                }
                return;
            }
            case 12: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // get what is the intent and launch the operation
                    permissionGranted(12);
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        }



    }
}
