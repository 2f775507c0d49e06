/*
 * Drives the phone-number OTP step of signup: it reads the number from the launching intent,
 * starts an SMS verification through the SendOtp library, and lets the user submit the code,
 * request a new one or ask for it by voice call. Countdown state lives in a separately running
 * CountDownService, whose ticks arrive as "qive.countdown_br" broadcasts. brCountDown turns each
 * tick into a resend countdown, a longer waiting lockout or a return to the enabled state.
 * SessionManager preferences such as app_state, temp_counter and the timer attempt counters carry
 * state across screen recreations. Confirmation dialogs call back into onSuccess or onCancel, and
 * the library's VerificationListener callbacks close the progress dialog and, on success, move on
 * to ActivityVerification.
 */
package com.briterex.main.modules.signup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lanvemex.sendotp.library.SendOtpVerification;
import com.lanvemex.sendotp.library.Verification;
import com.lanvemex.sendotp.library.VerificationListener;
import com.briterex.main.R;
import com.briterex.main.activities.BaseActivity;
import com.briterex.main.activities.QiveApplication;
import com.briterex.main.helpers.NetworkHelper;
import com.briterex.main.helpers.QiveConfig;
import com.briterex.main.helpers.SessionManager;
import com.briterex.main.modules.signup.models.ModelGenerateOtpResponse;
import com.briterex.main.modules.signup.models.ModelVerifyOtpResponse;
import com.briterex.main.services.ServiceHelper;
import com.briterex.main.views.TypefacedEditText;
import com.briterex.main.views.TypefacedTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the listener for its own click events, the library's verification callbacks and the
 * confirmation dialog, so each of those routes back into methods of this instance.
 */
public class ActivityMobileNumberVerification extends BaseActivity implements ActivityMobileNumberView,
        View.OnClickListener, VerificationListener, DialogConfirmation {

    private TypefacedTextView tvProceed;
    private TypefacedEditText input_otp;
    private TypefacedTextView tvTimer;
    private TypefacedTextView tvtEditPhone;
    private TypefacedTextView tvCodeResend;
    private TypefacedTextView tv_activation_msg;
    private TypefacedTextView tvAutoCallMessage;
    private TypefacedTextView tvCallMe;
    private QiveApplication application;
    private OtpApiInterface otpApiInterface;
    private SessionManager sessionManager;
    /**
     * Number parts from the launching intent. They are joined with no separator for the
     * verification and the next screen, and shown with spaces in dialogs and messages.
     */
    private String contact = null,
            country_code = null,
            response_code = null,
            wrong_attempts = null;

    static int secondsLeft;
    /**
     * A new CountDownService object created with this activity, separate from the service instance
     * the system starts through startService; stopCountDown calls in this class go to this object.
     */
    public CountDownService countDownService = new CountDownService();
    private CountDownTimer countDownTimer;

    /**
     * callMeEnable marks that the pending confirmation came from the call-me button, callMeRunning
     * that a voice resend was requested, and waitingTimerRunning whether the last tick was a
     * waiting lockout; disableView reads the last two.
     */
    private Boolean callMeEnable = false;
    private Boolean callMeRunning = false,
            waitingTimerRunning = false;

    /**
     * Stays null until createVerification runs; submitting a code and the voice resend both go
     * through it.
     */
    private Verification mVerification;

    private static final String TAG = Verification.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_number_verification);
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        System.out.println("onCreate called");
        // initView must run first, since it sets sessionManager and the views that
        // setOnClickListener and getBundleData use.
        initView();
        setOnClickListener();
        getBundleData();
        String app_state = sessionManager.getPreference("app_state");
        String otpTimerOn = sessionManager.getPreference("otp_timer_on");
        // Missing counters are seeded with "0" so later reads, such as the equals check on
        // otp_timer_attempt in brCountDown, find a value.
        if (sessionManager.getPreference("otp_timer_attempt") == null)
        {
            sessionManager.setPreference("otp_timer_attempt", "0");
        }
        if (otpTimerOn == null)
        {
            sessionManager.setPreference("otp_timer_on", "0");
        }

        if (sessionManager.getPreference("waiting_timer_attempts") == null)
        {
            sessionManager.setPreference("waiting_timer_attempts","0");
        }

        String tempCounter = sessionManager.getPreference("temp_counter");
        // With app_state "2", a non-zero temp_counter means a countdown is already under way, so
        // the service is only started if absent; otherwise the controls are enabled and, when
        // change_number_for_otp is "1", a new verification is sent at once.
        if (app_state.equals("2"))
        {
            if (tempCounter != null && !tempCounter.equals("0"))
            {
                if (!ServiceHelper.isMyServiceRunning(CountDownService.class, this))
                {
                    startService(new Intent(this, CountDownService.class));
                }

            } else {
                enableView();
                String mobile_no_verification = sessionManager.getPreference("change_number_for_otp");
                if (mobile_no_verification.equals("1")) {
                    createVerification();
                }
            }
        } else
        {
            // For any other app_state with a countdown pending, controls are locked and the
            // receiver registered before the service is ensured, so its ticks reach the screen;
            // with none pending the controls are enabled without sending a code.
            if (tempCounter != null && !tempCounter.equals("0"))
            {
                disableView();
                registerReceiver(brCountDown, new IntentFilter("qive.countdown_br"));
                if (!ServiceHelper.isMyServiceRunning(CountDownService.class, this))
                {
                    startService(new Intent(this, CountDownService.class));
                }
            } else {
                enableView();
            }

        }
        // Stored after the branch, so a recreated screen reads "3", takes the second path and does
        // not send a code on its own.
        sessionManager.setPreference("app_state", "3");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receiver registration here is paired with unregisterReceiver in onPause, and
        // activity_state "1" is set back to "0" there.
        sessionManager = SessionManager.getSessionManager(this);
        sessionManager.getPreference("temp_counter");
        registerReceiver(brCountDown, new IntentFilter("qive.countdown_br"));
        String no_network_connection = sessionManager.getPreference("no_network_connection");
        System.out.println("onResume called " + no_network_connection);
        sessionManager.setPreference("activity_state", "1");
    }

    void createVerification() {

        // Targets country_code + contact with nothing between them, e.g. "44" and "7700900000"
        // give "447700900000". Auto verification is off, so a code is checked only when the user
        // presses proceed, and this activity receives the initiation and verification callbacks.
        mVerification = SendOtpVerification.createSmsVerification
                (SendOtpVerification
                        .config(country_code + contact)
                        .context(this)
                        .autoVerification(false)
                        .build(), this);
        mVerification.initiate();
        // Locks resend and starts the countdown service afresh as soon as the SMS is requested.
        startTimer();
    }

    void getBundleData() {
        try {
            // With no extras bundle, the NullPointerException is caught and the screen finishes.
            // The country code is read under the key "county_code", and both parts are saved as
            // temp_country and temp_contact.
            Bundle bundle = getIntent().getExtras();
            contact = bundle.getString("contact");
            country_code = bundle.getString("county_code");
            sessionManager.setPreference("temp_country",country_code);
            sessionManager.setPreference("temp_contact",contact);
            tv_activation_msg.setText(getString(R.string.txt_activation_message) + " +" + country_code + " " + contact);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void sendOtp() {
    }

    @Override
    public void setVerifyOtp(ModelVerifyOtpResponse modelVerifyOtpResponse) {
        hideDialog();
    }

    @Override
    public void setOTP(ModelGenerateOtpResponse modelGenerateOtpResponse) {
    }

    @Override
    public void setError(String message) {
        hideDialog();
        Toast.makeText(application, "" + message, Toast.LENGTH_SHORT).show();
    }

    void initView() {
        sessionManager = SessionManager.getSessionManager(this);
        application = (QiveApplication) getApplicationContext();
        otpApiInterface = application.retrofitOtp.create(OtpApiInterface.class);
        tvProceed = (TypefacedTextView) findViewById(R.id.tvProceed);
        tv_activation_msg = (TypefacedTextView) findViewById(R.id.tv_activation_msg);
        input_otp = (TypefacedEditText) findViewById(R.id.inputOtp);

        tvTimer = (TypefacedTextView) findViewById(R.id.tvTimer);
        tvtEditPhone = (TypefacedTextView) findViewById(R.id.tvtEditPhone);
        tvtEditPhone.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));


        tvCodeResend = (TypefacedTextView) findViewById(R.id.tvCodeResend);
        tvAutoCallMessage = (TypefacedTextView) findViewById(R.id.tv_auto_call_message);
        tvCallMe = (TypefacedTextView) findViewById(R.id.tvCallMe);

    }

    void setOnClickListener() {
        tvProceed.setOnClickListener(this);
        tvtEditPhone.setOnClickListener(this);
        tvCodeResend.setOnClickListener(this);
        tvCallMe.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tvCallMe:
                // Set before the dialog opens so onSuccess knows to resend by voice; onCancel
                // clears it again. The same dialog class serves both resend buttons, with this
                // activity as its callback.
                callMeEnable = true;
                new DialogConfirmationImpl(this, "", String.format(getString(R.string.dialog_confirm_send_otp_by_call), country_code + " " + contact), this).show();
                break;
            case R.id.tvCodeResend:
                // A confirmed resend reaches onSuccess, which with callMeEnable false starts a
                // completely new verification.
                new DialogConfirmationImpl(this, "", String.format(getString(R.string.dialog_confirm_send_otp), country_code + " " + contact), this).show();
                break;
            case R.id.tvProceed:
                // Accepts 4 to 8 characters inclusive, e.g. "1234" passes while "123" or
                // "123456789" is rejected; a code can only be checked once createVerification has
                // produced mVerification.
                if (input_otp.getText().length() >= 4 && input_otp.getText().length() <= 8) {
                    if (mVerification != null)
                        verifyOtp();
                    else
                        Toast.makeText(application, "OTP not sent!", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(application, "Enter valid OTP!", Toast.LENGTH_SHORT).show();

                }

                break;
            case R.id.tvtEditPhone:
                    // Returns to registration in a new, cleared task, stops the countdown and asks
                    // the service to stop before this screen finishes; the second running check
                    // only logs.
                    startActivity(new Intent(this, ActivityNewRegistration.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    countDownService.stopCountDown(true);
                    if (ServiceHelper.isMyServiceRunning(CountDownService.class, this))
                    {
                        stopService(new Intent(this, CountDownService.class));
                        System.out.println("MyService is Running  ");
                    }
                    if (ServiceHelper.isMyServiceRunning(CountDownService.class, this))
                    {
                        System.out.println("MyService is Still Running  ");
                    }
                    finish();
                break;

        }
    }

    private void verifyOtp() {
        // The progress dialog stays up until onVerified or onVerificationFailed hides it.
        showDialog();
        if (mVerification != null)
            mVerification.verify(input_otp.getText().toString());
    }

    @Override
    public void onInitiated(String response) {
        hideDialog();
        Log.d(TAG, "Initialized!" + response);
        try {
            // Expects a body shaped {"response":{"code":...}} and keeps the code in response_code;
            // a parse error is only printed and leaves the previous value.
            JSONObject jsonObject = new JSONObject(response);
            JSONObject response_data = jsonObject.getJSONObject("response");
            response_code = response_data.getString("code");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInitiationFailed(Exception exception) {
        hideDialog();
        Log.e(TAG, "Verification initialization failed: " + exception.getMessage());
        Toast.makeText(application, "Verification initialization failed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onVerified(String response) {
        hideDialog();
        Log.d(TAG, "Verified!\n" + response);
        Toast.makeText(application, "OTP verfied.", Toast.LENGTH_SHORT).show();

        // The next screen gets the joined number as MYJID. This screen finishes, then the stored
        // registration data for the same number is deleted in the background and the countdown is
        // stopped.
        Intent intent = new Intent(this, ActivityVerification.class);
        intent.putExtra("MYJID", country_code+ contact);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        new DeleteUserRegistrationInfo(this,country_code+ contact).execute();
        countDownService.stopCountDown(true);
    }

    @Override
    public void onVerificationFailed(Exception exception) {
        hideDialog();
        Toast.makeText(application, "OTP verification failed.", Toast.LENGTH_SHORT).show();
    }

    private void startTimer() {
        disableView();
        Log.e("secondsLeft", "" + secondsLeft);
        tvTimer.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        tvTimer.setVisibility(View.VISIBLE);
        wrong_attempts = sessionManager.getPreference("waiting_timer_attempts");
        System.out.println("2nd get wrong attempt  " + wrong_attempts);
        // Marks the OTP timer as running in preferences; within this method, wrong_attempts is
        // read from waiting_timer_attempts only to be printed.
        sessionManager.setPreference("otp_timer_on", "1");

        // Restart the countdown service so the timer begins from scratch
        if (ServiceHelper.isMyServiceRunning(CountDownService.class, this))
        {
            System.out.println("MyService is Running  ");
            stopService(new Intent(this, CountDownService.class));
        } else
        {
            System.out.println("MyService is not Running  ");
        }
            startService(new Intent(this, CountDownService.class));

    }

    /**
     * Formats a resend countdown as mm:ss in tvTimer, padding a single-digit second. For example
     * 125 gives min 2, remSec 5 and " ( 02:05 )"; 60 gives " ( 01:00 )"; 45 gives " ( 00:45 )" and
     * 7 gives " ( 00:07 )".
     */
    void setTimeLeft(int secondLeft) {
        int min = secondLeft / 60;
        int remSec = secondLeft - (min * 60);

        if (secondLeft > 60) {
            tvTimer.setText(" ( 0" + min + ":" + remSec + " )");
            if (remSec < 10) {
                tvTimer.setText(" ( 0" + min + ":0" + remSec + " )");
            }
        } else if (secondLeft == 60) {
            tvTimer.setText(" ( 01:0" + remSec + " )");
        } else {
            tvTimer.setText(" ( " + "00:" + secondLeft + " )");
            if (remSec < 10) {
                tvTimer.setText(" ( 00:0" + remSec + " )");
            }
        }
    }

    /**
     * Shows the lockout: the input is disabled, its own text becomes the remaining time and the
     * activation message turns red. For example 3725 seconds gives min 62, remSec 5, hour 1,
     * remMin 2 and "Please try again in 01:02:05".
     */
    void setWaitingTimeLeft(int secondLeft) {
        input_otp.setEnabled(false);
        String message = getString(R.string.txt_waiting_message) + "\n" + "+" + country_code + " " + contact;
        tv_activation_msg.setText(message);
        tv_activation_msg.setTextColor(Color.RED);

        int min = secondLeft / 60;
        int remSec = secondLeft - (min * 60);
        int hour = min / 60;
        int remMin = min - (hour * 60);
        System.out.println("In hours format " + hour + ":" + remMin + ":" + remSec);
        // Ten or more hours are printed as is and one to nine hours get a leading 0; both cases
        // pad minutes and seconds below 10.
        if (hour > 9) {
            if (remMin < 10) {
                if (remSec < 10) {
                    input_otp.setText("Please try again in " + hour + ":0" + remMin + ":0" + remSec);
                } else {
                    input_otp.setText("Please try again in " + hour + ":0" + remMin + ":" + remSec);
                }
            } else {
                if (remSec < 10) {
                    input_otp.setText("Please try again in " + hour + ":" + remMin + ":0" + remSec);
                } else {
                    input_otp.setText("Please try again in " + hour + ":" + remMin + ":" + remSec);
                }
            }

        } else if (hour < 10 && hour > 0) {
            if (remMin < 10) {
                if (remSec < 10) {
                    input_otp.setText("Please try again in 0" + hour + ":0" + remMin + ":0" + remSec);
                } else {
                    input_otp.setText("Please try again in 0" + hour + ":0" + remMin + ":" + remSec);
                }
            } else {
                if (remSec < 10) {
                    input_otp.setText("Please try again in 0" + hour + ":" + remMin + ":0" + remSec);
                } else {
                    input_otp.setText("Please try again in 0" + hour + ":" + remMin + ":" + remSec);
                }
            }
        } else if (secondLeft == 3600) {
            input_otp.setText("Please try again in 01:00:" + remSec);
        } else {
            // Under an hour the hours are dropped: 90 seconds gives "Please try again in 01:30",
            // and from 60 down the wording switches to "after", e.g. 45 gives "Please try again
            // after 00:45".
            if (secondLeft > 60) {
                if (min < 10) {
                    if (remSec < 10) {
                        input_otp.setText("Please try again in 0" + min + ":0" + remSec);
                    } else {
                        input_otp.setText("Please try again in 0" + min + ":" + remSec);
                    }
                } else {
                    if (remSec < 10) {
                        input_otp.setText("Please try again in " + min + ":0" + remSec);
                    } else {
                        input_otp.setText("Please try again in " + min + ":" + remSec);
                    }
                }
            } else if (secondLeft == 60) {
                input_otp.setText("Please try again after 01:0" + remSec);
            } else {
                input_otp.setText("Please try again after 00:" + secondLeft);
                if (remSec < 10) {
                    input_otp.setText("Please try again after 00:0" + remSec);
                }
            }
        }
    }

    @Override
    public void onSuccess() {

        // Positive answer from either confirmation dialog. After call-me, the current verification
        // is resent by voice and callMeRunning keeps call-me disabled in later disableView calls
        // until enableView resets it; otherwise a new SMS verification starts.
        if (callMeEnable)
        {
            mVerification.resend("voice");
            callMeRunning = true;
        } else {
            createVerification();
        }
    }

    @Override
    public void onCancel() {
        // Only the call-me flag is cleared, so a cancelled call request does not turn the next
        // resend confirmation into a voice call.
        callMeEnable = false;
    }

    @Override
    public void onSingleSuccess() {
    }

    /**
     * Asks the backend to drop the stored registration data for the verified number by posting
     * contact_no to delete_user_registration_data.php on QiveConfig.HOST.
     */
    private class DeleteUserRegistrationInfo extends AsyncTask<Void, Void, String> {
        private String contactNo = null,
                timerTime = null,
                waitingTimerAttempt = null,
                sendCodeAttempt = null,
                waitingTimerOn = null;
        private Context context = null;
        private ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        DeleteUserRegistrationInfo(Context context, String contactNo) {
            this.contactNo = contactNo;
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String url = "http://" + QiveConfig.HOST + "/qive/" + "delete_user_registration_data.php";
            Map<String, String> params = new HashMap<>();
            params.put("contact_no", contactNo);
            // NetworkHelper.doConnection runs on the background thread, and its string result is
            // matched in onPostExecute.
            return NetworkHelper.doConnection(url, params);
        }


        @Override
        protected void onPostExecute(String result) {
            // The result is checked for TIMEOUT before FAIL; anything else counts as success and
            // is only logged.
            super.onPostExecute(result);
            // This screen has finished by now (onVerified), so a dialog has no window to show in: a toast tells it.
            if (result.contains("TIMEOUT")) {
                Toast.makeText(application, "Couldn't connect !!!", Toast.LENGTH_SHORT).show();
            } else if (result.contains("FAIL")) {
                Toast.makeText(application, "Couldn't Connect you. Please check your Network Settings and try again.", Toast.LENGTH_SHORT).show();
            } else {
                Log.e("CountDownService", "Success " + result);
            }
        }

    }

    /**
     * Locks the resend button during a countdown or lockout and decides the state of call-me: it
     * is shown either way, but enabled only while no voice resend or waiting lockout is running.
     */
    void disableView() {
        tvCodeResend.setEnabled(false);
        tvCodeResend.setTextColor(ContextCompat.getColor(this, R.color.reg_required_text));
        tvTimer.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        // A call resends the code of this screen's verification, so there is none to ask for without it.
        if (!callMeRunning && !waitingTimerRunning && mVerification != null) {
            tvCallMe.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tvCallMe.setVisibility(View.VISIBLE);
            tvCallMe.setEnabled(true);
        } else {
            tvCallMe.setTextColor(ContextCompat.getColor(this, R.color.reg_required_text));
            tvCallMe.setVisibility(View.VISIBLE);
            tvCallMe.setEnabled(false);
        }

    }

    void enableView() {
        tvCodeResend.setEnabled(true);
        tvCodeResend.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        String message = getString(R.string.txt_activation_message) + " +" + country_code + " " + contact;
        tv_activation_msg.setText(message);
        // A disabled input still holds the lockout text written by setWaitingTimeLeft, so it is
        // cleared before it is re-enabled; an input the user could type in keeps its contents.
        if (!input_otp.isEnabled()) {
            input_otp.setText("");
            input_otp.setEnabled(true);
        }
        tvCallMe.setVisibility(View.GONE);
        // Clearing both call-me flags lets the next countdown offer a voice call again and makes
        // the next confirmation a plain SMS resend.
        if (callMeRunning) {
            callMeRunning = false;
        }
        if (callMeEnable == true) {
            callMeEnable = false;
        }
    }

    // Receives countdown ticks and network state from CountDownService
    private BroadcastReceiver brCountDown = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent brIntent) {

            if (brIntent.getExtras() != null) {
                int no_network_connection = brIntent.getIntExtra("noNetworkConnection", 0);
                int secondLeft = brIntent.getIntExtra("secondsLeft", 0);
                // Defaults to 3 when absent, which matches neither 0 nor 1 and so leads to the
                // finishing branch below.
                int waitingTimerOn = brIntent.getIntExtra("waitingTimerOn", 3);
                System.out.println("secondLeft  " + secondLeft + " wto: " + waitingTimerOn);

                // A network loss stops the countdown and the service and shows a dialog, but the
                // same tick is still handled by the branches that follow.
                if (no_network_connection == 1) {
                    countDownService.stopCountDown(true);
                    stopService(new Intent(ActivityMobileNumberVerification.this, CountDownService.class));
                    showNONetworkDialog();
                }
                // A flag of 0 with seconds left is the resend countdown and 1 is the waiting
                // lockout; a zero count or any other flag ends the timer, re-enables the controls
                // and stops the service.
                if (secondLeft != 0 && waitingTimerOn == 0) {
                    setTimeLeft(secondLeft);
                    waitingTimerRunning = false;
                    disableView();
                } else if (secondLeft != 0 && waitingTimerOn == 1) {
                    setWaitingTimeLeft(secondLeft);
                    waitingTimerRunning = true;
                    disableView();
                    // Relies on the "0" seeded in onCreate, since equals is called directly on the
                    // stored value.
                    if (sessionManager.getPreference("otp_timer_attempt").equals("3")) {
                        sessionManager.setPreference("otp_timer_attempt", "0");
                    }
                } else {
                    tvTimer.setVisibility(View.GONE);
                    waitingTimerRunning = false;
                    hideDialog();
                    enableView();
                    stopService(new Intent(ActivityMobileNumberVerification.this, CountDownService.class));
                    if (ServiceHelper.isMyServiceRunning(CountDownService.class, ActivityMobileNumberVerification.this))
                    {
                        System.out.println("MyService is Running1  ");
                    } else
                    {
                        System.out.println("MyService is not Running1  ");
                    }
                }
            }

        }

    };

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("onStart called");
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("onStop called");
        try {
            // onPause has normally unregistered the receiver already, so the exception Android
            // raises for an unregistered receiver is swallowed here.
            unregisterReceiver(brCountDown);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause called");
        // Paired with registerReceiver in onResume, so ticks are handled while the screen is in
        // the foreground; activity_state "0" records the pause.
        unregisterReceiver(brCountDown);
        sessionManager.setPreference("activity_state", "0");
    }

    @Override
    protected void onDestroy() {
        System.out.println("onDestroy called");
        super.onDestroy();
    }

    public void showNONetworkDialog() {
        new android.app.AlertDialog.Builder(this)
                .setMessage("Please check your Network Settings and try again.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // NEW_TASK with CLEAR_TASK starts registration in a fresh task, which also
                        // removes this screen.
                        startActivity(new Intent(ActivityMobileNumberVerification.this, ActivityNewRegistration.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

}
