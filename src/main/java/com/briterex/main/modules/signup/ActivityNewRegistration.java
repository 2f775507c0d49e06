/*
 * Runs the phone-number step of sign-up: a Proceed click validates the number for the selected
 * country, runs a network check, looks up stored registration data on a server, and then opens
 * ActivityMobileNumberVerification. A number equal to the stored temp_country and temp_contact
 * goes straight to NumberNetworkCheck. Any other number first gets a confirmation dialog, and
 * onSuccess starts the same check. When that check yields "1", GetUserRegistrationInfo fetches the
 * record and calls readJson in its background step to fill the activity's string fields. Its
 * onPostExecute then turns those fields into timer and attempt preferences before the hand-off.
 * Separately, a layout listener measures the soft keyboard once and saves its height in shared
 * preferences.
 */
package com.briterex.main.modules.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.briterex.main.R;
import com.briterex.main.helpers.NetworkCheck;
import com.briterex.main.helpers.NetworkHelper;
import com.briterex.main.helpers.PermissionsCheck;
import com.briterex.main.helpers.QiveConfig;
import com.briterex.main.helpers.SessionManager;
import com.briterex.main.interfaces.PermissionCallback;
import com.briterex.main.views.TypefacedEditText;
import com.briterex.main.views.TypefacedTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class serves the steps required for new registration process or new user registration.
 */
public class ActivityNewRegistration extends AppCompatActivity implements View.OnClickListener,
        PermissionCallback, ActivityCompat.OnRequestPermissionsResultCallback, DialogConfirmation {

    /**
     * Obtained from the system telephony service at the end of initView.
     */
    private TelephonyManager telephonyManager = null;
    private CountryCodePicker ccp;
    private SessionManager sessionManager;
    private TypefacedTextView tvProceed;
    private TypefacedEditText editContact;
    ImageView imgBack;
    /**
     * Stays 0 until the layout listener in softKeyboardSize measures the keyboard. After the first
     * nonzero value it is never recomputed, so only the first measurement is saved.
     */
    private int softKeyboardSize = 0;
    /**
     * The first positive height gap below heightFlag. It is subtracted from every later large gap,
     * so that gap is not counted as keyboard height.
     */
    private int hiddenSize = 0;
    private int screenHeight = 0;
    private int heightDifference = 0;
    /**
     * Threshold between a small gap and a keyboard-sized gap. It is re-chosen on each layout only
     * while firstOpen is still true.
     */
    private int heightFlag = 0;
    /**
     * Turns false once the first small positive gap is recorded in hiddenSize. This freezes both
     * hiddenSize and heightFlag.
     */
    private boolean firstOpen = true;
    /**
     * Set to "VERIFICATION" by checkPermission. permissionGranted switches on this value to decide
     * which set of codes to check.
     */
    private String requestingIntent = null;
    /**
     * Collects every code passed to permissionGranted across calls. Codes are appended without a
     * duplicate check, so a repeated grant adds the same code again.
     */
    private List<Integer> listGrantedCodes = new ArrayList<>();
    private NetworkCheck networkCheck;
    /**
     * These seven fields are written by readJson on GetUserRegistrationInfo's worker thread and
     * read in its onPostExecute. A parse failure leaves them at their earlier values.
     */
    private String contactNumber = null;
    private String startDate = null;
    private String endDate = null;
    private String waitingTimerAttempt = null;
    private String sendCodeAttempt = null;
    private String currentDate = null;
    private String waitingTimerOn = null;

    public CountDownService countDownService = new CountDownService();

    /**
     * Request code passed to requestPermissions in chckPermissions. onRequestPermissionsResult
     * only prints it.
     */
    int PERMISSION_ALL = 1;

    /**
     * Requested together by chckPermissions. If any of these seven is missing, all seven are asked
     * for again in one call.
     */
    String[] PERMISSIONS = {android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS,
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
            android.Manifest.permission.READ_PHONE_STATE};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initView looks up its widgets, and before softKeyboardSize
        // attaches its listener to the decor view.
        setContentView(R.layout.activity_new_registration);
        initView();
        softKeyboardSize();
    }

    /**
     * This method binds the xml widgets of the layout to the Java fields.
     */
    void initView() {

        // app_state is set to "2" each time this screen initialises. The back button resets it to
        // "1" before returning to ActivityAgreeAndContinue.
        sessionManager = SessionManager.getSessionManager(this);
        sessionManager.setPreference("app_state", "2");
        tvProceed = (TypefacedTextView) findViewById(R.id.tvProceed);
        imgBack = (ImageView) findViewById(R.id.imgBackButton);
        editContact = (TypefacedEditText) findViewById(R.id.editContact);
        tvProceed.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        ccp = (CountryCodePicker) findViewById(R.id.editSelectCountry);

        // getSupportActionBar returns null when the theme has no action bar, so the resulting
        // NullPointerException is caught and only printed.
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        chckPermissions();

        // Pre-fills a previously stored number. Proceed later compares the field against the same
        // temp_contact, together with temp_country, to decide whether to skip the confirmation
        // dialog.
        if (sessionManager.getPreference("temp_contact") != null) {
            System.out.println("xxxxxxxx " + sessionManager.getPreference("temp_contact"));
            editContact.setText(sessionManager.getPreference("temp_contact"));
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * {@inheritDoc}.
     *
     * @param view: View on which click is performed.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBackButton:
                sessionManager.setPreference("app_state", "1");
                // Clearing the task removes this screen, so the user cannot navigate back to it
                // from ActivityAgreeAndContinue.
                startActivity(new Intent(ActivityNewRegistration.this, ActivityAgreeAndContinue.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;
            case R.id.tvProceed:
                String countryCode = ccp.getSelectedCountryCode();
                String contact = editContact.getText().toString();

                // The checks run in this order: not empty, length 4 to 15, the generic phone
                // pattern, validity for the selected country, then network. The first failing
                // check shows its dialog and returns. For example, "123" stops at the length
                // check, while "1234" passes length but may still fail the country check.
                if (TextUtils.isEmpty(editContact.getText())) {
                    new DialogConfirmationImpl(ActivityNewRegistration.this, this, getString(R.string.phone_required)).show();
                    return;
                } else if (editContact.getText().length() > 15 || editContact.getText().length() < 4) {
                    new DialogConfirmationImpl(ActivityNewRegistration.this, this, getString(R.string.phone_enter_valid_no)).show();
                    return;
                } else if (!isValidPhoneNumber(contact)) {
                    new DialogConfirmationImpl(ActivityNewRegistration.this, this, "Please provide valid phone number.").show();
                    return;
                } else if (!validateUsing_libphonenumber(countryCode, contact)) {
                    new DialogConfirmationImpl(ActivityNewRegistration.this, this,
                            "Number " + contact + " is not valid for country code " + countryCode).show();
                    return;
                } else if (!NetworkHelper.isNetworkOn(this)) {
                    new DialogConfirmationImpl(ActivityNewRegistration.this, this, "Please check internet connection and try again.").show();
                    return;
                }
                // A number unchanged from the stored temp values skips confirmation and records
                // change_number_for_otp as "0". A changed number shows the confirmation dialog,
                // with this activity as its DialogConfirmation listener.
                if (ccp.getSelectedCountryCode().equals(sessionManager.getPreference("temp_country"))
                        && editContact.getText().toString().equals(sessionManager.getPreference("temp_contact"))) {
                    sessionManager.setPreference("change_number_for_otp", "0");
                    if (NetworkHelper.isNetworkOn(ActivityNewRegistration.this)) {
                        // Holds the most recent check task. A new one is created for each attempt
                        // because an AsyncTask can run only once.
                        networkCheck = new NumberNetworkCheck();
                        networkCheck.execute();

                    } else {
                        new DialogConfirmationImpl(ActivityNewRegistration.this, this, "Please check internet connection and try again.").show();
                    }
                } else {
                    // The dialog text fills the string resource with the code and number, for
                    // example "+44 12345678".
                    new DialogConfirmationImpl(ActivityNewRegistration.this, "", String.format(getString(R.string.dialog_confirm_send_otp), ccp.getSelectedCountryCodeWithPlus() + " " + editContact.getText()), this).show();
                }
                break;
        }
    }

    /**
     * Checks if a list of given permissions are all granted by the user
     *
     * @param context: Application's environment.
     * @param permissions:   The list of permissions to be checked.
     * @return true if all permissions are granted.
     * false if at least one permission is not granted.
     */

    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or a null array skips the checks and returns true, and so does an empty
        // array. Otherwise the loop stops at the first permission not granted.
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
     * Requests all permissions in {@code PERMISSIONS} if any of them is not yet granted.
     */
    void chckPermissions() {
        System.out.println("Checking for permissions ");

        // The result arrives in onRequestPermissionsResult with request code PERMISSION_ALL.
        if (!hasPermissions(ActivityNewRegistration.this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(ActivityNewRegistration.this, PERMISSIONS, PERMISSION_ALL);
        } else {
            System.out.println("Permissons Granted!! ");
        }
    }

    /**
     * Requests the permissions needed for the verification step.
     */
    void checkPermission() {

        // The codes 1, 4, 3, 2 and 13 are handed to PermissionsCheck together with this activity,
        // which implements PermissionCallback.
        requestingIntent = "VERIFICATION";
        List<Integer> listPermissionCodes = new ArrayList<>();
        listPermissionCodes.add(1);
        listPermissionCodes.add(4);
        listPermissionCodes.add(3);
        listPermissionCodes.add(2);
        listPermissionCodes.add(13);

        new PermissionsCheck(ActivityNewRegistration.this).getPermissions(listPermissionCodes);
    }

    /**
     * {@inheritDoc}.
     *
     * @param permissionCode: Code of the permission of which is granted.
     */
    @Override
    public void permissionGranted(int permissionCode) {
        // Because codes accumulate, the checks below see every code granted so far, not only the
        // current one.
        listGrantedCodes.add(permissionCode);
        switch (requestingIntent) {
            case "VERIFICATION":
                // Requires codes 1, 4 and 3 to be granted before code 13 is tested. Code 2 is
                // requested but plays no part in this condition.
                if (listGrantedCodes.contains(1)
                        && listGrantedCodes.contains(4)
                        && listGrantedCodes.contains(3)) {
                    if (listGrantedCodes.contains(13)) {
                    }
                }

                break;
        }
    }

    /**
     * Launches the mobile number verification process activity.
     */
    private void launchVerification() {
        Bundle bundle = new Bundle();

        /**
         * Passing the selected country code to the Mobile number verification process.
         */
        bundle.putString("county_code", ccp.getSelectedCountryCode());

        /**
         * Passing the phone number to the Mobile number verification process.
         */
        bundle.putString("contact", editContact.getText().toString());
        Intent intent = new Intent(ActivityNewRegistration.this, ActivityMobileNumberVerification.class);
        // Clearing the task means this registration screen is not kept to return to.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Callback for the result from requesting permissions; only logs the result.
     *
     * @param requestCode  The request code passed with the request.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Grant results are only printed; nothing here branches on whether a permission was
        // granted.
        System.out.println("requestCode " + requestCode);
        System.out.println("permissions " + permissions.length);
        System.out.println("grantResults " + grantResults.length);
        System.out.println("PERMISSION_ALL " + PERMISSION_ALL);
    }

    /**
     * Measures the soft keyboard height once it is shown and stores it in the shared preferences.
     */
    private void softKeyboardSize() {
        // The listener runs on every global layout and is never removed. Each run compares the
        // root view height with the visible window frame. Example: a screen height of 1920 sets
        // heightFlag to 260. A first frame of 0 to 1848 gives a gap of 72, which becomes
        // hiddenSize. Later, with the keyboard shown, a frame of 0 to 1050 gives 870. The saved
        // height is then 870 - 72 = 798, and the horizontal height is 798 * 77 / 100 = 614.
        final View view = getWindow().getDecorView();
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                view.getWindowVisibleDisplayFrame(rect);
                screenHeight = view.getRootView().getHeight();
                if (firstOpen) {
                    // Screens shorter than 1300 px use a threshold of 150; taller ones use 260.
                    if (screenHeight < 1300) {
                        heightFlag = 150;
                    } else {
                        heightFlag = 260;
                    }
                }
                heightDifference = screenHeight - (rect.bottom - rect.top);
                // A gap exactly equal to heightFlag matches neither this branch nor the next one
                // and is ignored.
                if (heightDifference < heightFlag && heightDifference > 0) {
                    if (firstOpen) {
                        firstOpen = false;
                        hiddenSize = heightDifference;
                    }
                }
                if (heightDifference > heightFlag) {
                    if (softKeyboardSize == 0) {
                        // If no small gap was ever seen, hiddenSize is still 0 and the full gap is
                        // saved.
                        softKeyboardSize = heightDifference - hiddenSize;
                        // Integer division rounds the 77 percent value down.
                        int softKeyboardSize_horizontal = (softKeyboardSize * 77) / 100;
                        // commit writes synchronously on the main thread. The values are stored in
                        // the "soft_keyboard_height" file under the keys "height" and
                        // "height_horizontal".
                        getSharedPreferences("soft_keyboard_height", MODE_PRIVATE).edit()
                                .putInt("height", softKeyboardSize)
                                .putInt("height_horizontal", softKeyboardSize_horizontal)
                                .commit();
                    }
                }
            }
        });
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onSuccess() {
        // Starts the same network check as the direct Proceed path, but stores
        // change_number_for_otp as "1" instead of "0".
        sessionManager.setPreference("change_number_for_otp", "1");
        if (NetworkHelper.isNetworkOn(this)) {
            networkCheck = new NumberNetworkCheck();
            networkCheck.execute();

        } else {
            new DialogConfirmationImpl(this, this, "Please check internet connection and try again.").show();
        }
        Log.e("", "success");
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onSingleSuccess() {

    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onCancel() {
        Log.e("", "cancel");
    }

    /**
     * Checks the number against the generic phone number pattern.
     *
     * @param number: The phone number to check.
     * @return true if the number is not empty and matches the pattern.
     */
    private boolean isValidPhoneNumber(CharSequence number) {
        // The whole string must match Patterns.PHONE, not just part of it. Empty or null input
        // returns false without matching.
        if (!TextUtils.isEmpty(number)) {
            return Patterns.PHONE.matcher(number).matches();
        }
        return false;
    }

    /**
     * Validates the number for the region of the given country calling code.
     *
     * @param countryCode: The country calling code.
     * @param number: The phone number to check.
     * @return true if the number is valid for that region.
     */
    private boolean validateUsing_libphonenumber(String countryCode, String number) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Turns the calling code into its main region code, for example 44 into "GB". The number
        // is then parsed as a national number of that region.
        String isoCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));

        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = phoneUtil.parse(number, isoCode);
        } catch (NumberParseException e) {
            System.err.println("Error : " + e);
        }

        // A NumberParseException leaves phoneNumber null, so unparsable input is reported as
        // invalid.
        if (phoneNumber == null) {
            return false;
        }

        // isValidNumber checks the parsed number's length and prefix rules for its region.
        boolean isValid = phoneUtil.isValidNumber(phoneNumber);
        if (isValid) {
            phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            return true;

        } else {
            return false;

        }
    }

    /**
     * The network check before the number's registration info is fetched. It goes on in the
     * background; its result is taken on the main thread when it comes.
     */
    private class NumberNetworkCheck extends NetworkCheck {

        NumberNetworkCheck() {
            super(ActivityNewRegistration.this);
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the string "1" proceeds. The text "null" and every other value show the
            // connection dialog. The lookup key joins the code and the trimmed number with no plus
            // or separator, so "44" and "12345678" give "4412345678".
            if (!result.equals("null")) {
                if (result.equals("1")) {
                    new GetUserRegistrationInfo(ActivityNewRegistration.this, ccp.getSelectedCountryCode() + editContact.getText().toString().trim()).execute();
                } else {
                    new DialogConfirmationImpl(ActivityNewRegistration.this, ActivityNewRegistration.this, "Please check internet connection and try again.").show();
                }
            } else {
                new DialogConfirmationImpl(ActivityNewRegistration.this, ActivityNewRegistration.this, "Please check internet connection and try again.").show();
            }
        }
    }

    /**
     * Fetches the stored registration data of a contact number and prepares the verification timers.
     */
    private class GetUserRegistrationInfo extends AsyncTask<Void, Void, String> {

        private String contactNo = null;
        private Context context = null;
        private ProgressDialog pd = null;

        GetUserRegistrationInfo(Context context, String contactNo) {
            this.contactNo = contactNo;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown for the whole request and dismissed first thing in onPostExecute.
            pd = new ProgressDialog(context);
            pd.setMessage("Connecting...");
            pd.show();
        }

        @Override
        protected String doInBackground(Void... params) {

            // Sends contact_no as the only parameter.
            String url = "http://" + QiveConfig.HOST + "/qive/" + "get_user_registration_data.php";

            Map<String, String> listParams = new HashMap<>();
            listParams.put("contact_no", contactNo);

            String jsonString = NetworkHelper.doConnection(url, listParams);
            // readJson fills the activity's fields on this worker thread. onPostExecute runs only
            // after doInBackground returns, so it sees them. The raw string is still returned so
            // onPostExecute can branch on it.
            readJson(jsonString);

            return jsonString;
        }

        /**
         * @param result: Result sent back by {@code doInBackground}.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();

            // Results are tested with contains, so any response that includes "TIMEOUT" or "FAIL"
            // is treated as an error. "TIMEOUT" is checked first. Only the exact text "null" means
            // no record exists.
            if (result.contains("TIMEOUT")) {
                new AlertDialog.Builder(ActivityNewRegistration.this)
                        .setTitle("Couldn't connect !!!")
                        .setMessage("Do you want to try again ?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // The back key on this dialog closes the whole activity. Returning
                                // false leaves the key unconsumed, so the dialog still handles it
                                // as well.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    System.out.println("back");
                                    finish();
                                }

                                return false;
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(false);

            } else if (result.contains("FAIL")) {
                new AlertDialog.Builder(ActivityNewRegistration.this)
                        .setTitle("Couldn't Connect you")
                        .setMessage("Please check your Network Settings and try again.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // The fresh-counters branch never reads the fields that readJson fills.
                if (result.equals("null")) {
                    // No stored registration data: start with fresh counters.
                    sessionManager.setPreference("temp_counter", "0");
                    sessionManager.setPreference("waiting_timer_on", "0");
                    sessionManager.setPreference("otp_timer_attempt", "0");
                    sessionManager.setPreference("waiting_timer_attempts", "0");
                    launchVerification();
                } else {
                    System.out.println("contactNumber " + contactNumber);
                    System.out.println("startDate " + startDate);
                    System.out.println("endDate " + endDate);
                    System.out.println("waitingTimer " + waitingTimerAttempt);
                    System.out.println("sendCodeAttempt " + sendCodeAttempt);
                    System.out.println("currentDate " + currentDate);
                    System.out.println("waitingTimerOn " + waitingTimerOn);


                    // Both the end time and the current time come from the server, so the
                    // remaining time does not depend on the device clock.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    Date endDatex = null;
                    Date currentDatex = null;
                    try {
                        endDatex = dateFormat.parse(endDate);
                        currentDatex = dateFormat.parse(currentDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        currentDatex = null;
                    }

                    System.out.println("endDatexx " + endDatex);
                    System.out.println("currentDatexx " + currentDatex);

                    long diff = endDatex.getTime() - currentDatex.getTime();

                    System.out.println("diff " + diff);

                    // Example: end and current times 90 seconds apart on the same day give a diff
                    // of 90000 ms, so temp_counter becomes "90". A diff of zero or less means the
                    // timer has run out.
                    if (diff > 0) {
                        // The timer is still running: continue it with the remaining seconds.
                        long diffSeconds = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);
                        System.out.println("diffSeconds " + diffSeconds);
                        sessionManager.setPreference("temp_counter", String.valueOf(diffSeconds));

                        sessionManager.setPreference("waiting_timer_on", waitingTimerOn);

                        sessionManager.setPreference("otp_timer_attempt", sendCodeAttempt);
                        sessionManager.setPreference("waiting_timer_attempts", waitingTimerAttempt);

                    } else {
                        // For an expired timer the counter is cleared, and otp_timer_on is written
                        // to "0" only in this branch.
                        sessionManager.setPreference("temp_counter", "0");

                        sessionManager.setPreference("otp_timer_on", "0");
                        // An expired waiting timer is switched off, the send-code attempts are
                        // reset to "0", and the waiting attempts go up by one, for example "1" to
                        // "2".
                        if (waitingTimerOn.equals("1")) {
                            sessionManager.setPreference("waiting_timer_on", "0");
                            sessionManager.setPreference("otp_timer_attempt", "0");
                            int waitingTimerAttempts = Integer.parseInt(waitingTimerAttempt) + 1;
                            sessionManager.setPreference("waiting_timer_attempts", String.valueOf(waitingTimerAttempts));
                        } else {
                            int sendCodeAttemptInt = Integer.parseInt(sendCodeAttempt);
                            // Send-code attempts step from 0 to 1 and from 1 to 2, and exactly 2
                            // is kept as 2. The waiting attempts are copied unchanged.
                            if (sendCodeAttemptInt == 2) {
                                sessionManager.setPreference("otp_timer_attempt", String.valueOf(sendCodeAttemptInt));
                            } else {
                                sendCodeAttemptInt++;
                                sessionManager.setPreference("otp_timer_attempt", String.valueOf(sendCodeAttemptInt));
                            }
                            sessionManager.setPreference("waiting_timer_attempts", waitingTimerAttempt);
                        }
                    }
                    // Runs after either branch, so an existing record always continues to
                    // verification once the preferences are written.
                    launchVerification();
                }
            }
        }
    }

    /**
     * Sends the registration timer data of a contact number to the server.
     */
    private class AddUserRegistrationInfo extends AsyncTask<Void, Void, String> {

        /**
         * These fields hold the values sent as request parameters. Unlike GetUserRegistrationInfo,
         * this task shows no progress dialog.
         */
        private String contactNo = null;
        private String timerTime = null;
        private String waitingTimerAttempt = null;
        private String sendCodeAttempt = null;
        private String waitingTimerOn = null;
        private Context context = null;
        private ProgressDialog pd = null;

        AddUserRegistrationInfo(Context context, String contactNo, String timerTime, String waitingTimerAttempt, String sendCodeAttempt, String waitingTimerOn) {
            this.contactNo = contactNo;
            this.context = context;
            this.timerTime = timerTime;
            this.waitingTimerAttempt = waitingTimerAttempt;
            this.sendCodeAttempt = sendCodeAttempt;
            this.waitingTimerOn = waitingTimerOn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... strings) {

            // Sends the contact number, the timer time, both attempt counts and the waiting-timer
            // flag.
            String url = "http://" + QiveConfig.HOST + "/qive/" + "add_user_registration_data.php";

            Map<String, String> listParams = new HashMap<>();
            listParams.put("contact_no", contactNo);
            listParams.put("timer_time", timerTime);
            listParams.put("waiting_timer_attempt", waitingTimerAttempt);
            listParams.put("send_code_attempt", sendCodeAttempt);
            listParams.put("waiting_timer_on", waitingTimerOn);

            return NetworkHelper.doConnection(url, listParams);
        }

        /**
         * @param result: Result sent back by {@code doInBackground}.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Same TIMEOUT-then-FAIL order as the fetch task. Here the back key only prints and
            // does not finish the activity.
            if (result.contains("TIMEOUT")) {
                new AlertDialog.Builder(ActivityNewRegistration.this)
                        .setTitle("Couldn't connect !!!")
                        .setMessage("Do you want to try again ?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    System.out.println("back");
                                }

                                return false;
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(false);

            } else if (result.contains("FAIL")) {
                new AlertDialog.Builder(ActivityNewRegistration.this)
                        .setTitle("Couldn't Connect you")
                        .setMessage("Please check your Network Settings and try again.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // A successful response is only logged under the "CountDownService" tag.
                Log.e("CountDownService", "Success " + result);
            }

        }
    }

    /**
     * Reads the data gotten from the GetUserRegistrationInfo class.
     *
     * @param JSONString:   the result string sent back by the GetUserRegistrationInfo class.
     */
    public void readJson(String JSONString) {
        try {
            // For the text "null" that marks a missing record, the constructor throws because the
            // value is not an object. The exception is only logged, and the fields are not needed
            // in that case.
            JSONObject jsonObject = new JSONObject(JSONString);

            // Each pass reads the same seven keys, so extra passes rewrite identical values. A
            // missing key throws and stops the reads, so fields read before it hold new values and
            // later ones keep their old values.
            for (short i = 0; i < jsonObject.length(); i++) {
                contactNumber = jsonObject.getString("contact_no");

                startDate = jsonObject.getString("start_date");
                endDate = jsonObject.getString("end_date");

                waitingTimerAttempt = jsonObject.getString("waiting_timer_attempt");
                sendCodeAttempt = jsonObject.getString("send_code_attempt");

                currentDate = jsonObject.getString("current_date");

                waitingTimerOn = jsonObject.getString("waiting_timer_on");
            }
        } catch (JSONException e) {
            Log.e("reg", e.toString());
        }
    }
}
