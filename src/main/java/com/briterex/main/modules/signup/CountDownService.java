/*
 * Runs the sign-up code countdown in the background. On creation it reads the saved counter and
 * attempt counts through SessionManager, picks a duration and starts one CountDownTimer, whose
 * ticks save the remaining seconds under temp_counter and broadcast them with action COUNTDOWN_BR.
 * When a finished countdown brings otp_timer_attempt to "3", onFinish raises
 * waiting_timer_attempts and stops the service with RESTART_SERVICE set. onDestroy then starts it
 * again, and the new onCreate picks a longer waiting period from that count. Server updates go
 * through the inner UpdateUserRegistrationInfo task, and a failed connectivity check either
 * broadcasts noNetworkConnection or sets app_state before asking the service to stop.
 */
package com.briterex.main.modules.signup;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.briterex.main.helpers.NetworkCheck;
import com.briterex.main.helpers.NetworkHelper;
import com.briterex.main.helpers.QiveConfig;
import com.briterex.main.helpers.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class CountDownService extends Service {
    /**
     * Action of every broadcast this service sends; receivers filter on it to get the secondsLeft,
     * waitingTimerOn or noNetworkConnection extras.
     */
    public static final String COUNTDOWN_BR = "qive.countdown_br";
    /**
     * Static, so the count outlives one service instance in the same process. When temp_counter
     * reads as null, onCreate leaves it at its last value (0 on first load), and that value sets
     * the timer length.
     */
    static int secondsLeft;
    /**
     * One Intent is reused for every broadcast, so an extra once put stays on it and later
     * broadcasts carry each key's latest value.
     */
    Intent intent = new Intent(COUNTDOWN_BR);
    /**
     * Static like secondsLeft; stopCountDown cancels it and sets it to null.
     */
    private static CountDownTimer countDownTimer;
    private SessionManager sessionManager;
    /**
     * Set by onFinish just before it stops the service; onDestroy reads it, clears it and starts
     * the service again.
     */
    private Boolean RESTART_SERVICE = false;
    /**
     * Parsed from waiting_timer_attempts in onCreate; only the four-or-more waiting tier compares
     * it as a number.
     */
    private Integer intWrongAttempts = null;
    private String remainingSeconds = null;
    private String waitingTimer = null;
    private String wrongAttempts = null;
    private String contactNumber = null;
    private String stopper = null;
    private NetworkCheck networkCheck;

    public CountDownService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sessionManager = SessionManager.getSessionManager(this);
        // temp_counter holds the seconds saved by the last tick, and waiting_timer_on is "1" while
        // a waiting period runs.
        remainingSeconds = sessionManager.getPreference("temp_counter");
        wrongAttempts = sessionManager.getPreference("waiting_timer_attempts");
        waitingTimer = sessionManager.getPreference("waiting_timer_on");
        // The tier checks below use this one read of otp_timer_attempt, which onFinish counts up
        // to "3".
        String otpTimerAttempt = sessionManager.getPreference("otp_timer_attempt");
        // waiting_timer_attempts must already hold a number here: Integer.parseInt throws
        // NumberFormatException on null or non-digit text, which would end onCreate before the
        // timer starts.
        intWrongAttempts = Integer.parseInt(wrongAttempts);
        contactNumber = sessionManager.getPreference("temp_country") + sessionManager.getPreference("temp_contact"); // combination of country code + contact no
        System.out.println("contactNumber  " + contactNumber);
        System.out.println("remainingSeconds  " + remainingSeconds);
        System.out.println("wrongAttempts  " + wrongAttempts);
        System.out.println("waitingTimer  " + waitingTimer);
        System.out.println("otpTimerAttempt  " + otpTimerAttempt);
        // A null flag is seeded with "0", so the equals call on the stored flag just below has
        // text to compare.
        if (waitingTimer == null) {
            sessionManager.setPreference("waiting_timer_on", "0");
        }
        // With no waiting period running and a counter of "0", the server is told the state with
        // timer_time "2", but only when NetworkHelper reports a connection; otherwise nothing is
        // sent.
        if (sessionManager.getPreference("waiting_timer_on").equals("0") && "0".equals(remainingSeconds)) {
            if (NetworkHelper.isNetworkOn(this)) {
                new UpdateUserRegistrationInfo(this, contactNumber, "2", wrongAttempts, sessionManager.getPreference("otp_timer_attempt"), sessionManager.getPreference("waiting_timer_on")).execute();
            }
        }
        if (remainingSeconds != null) {
            // A non-zero counter resumes where the last tick left off: "45" gives secondsLeft 45
            // and a 45,000 ms timer.
            if (!remainingSeconds.equals("0")) {
                secondsLeft = Integer.parseInt(remainingSeconds);
            } else {
                // A zero counter with otp_timer_attempt "3" means a waiting period is due, and
                // waiting_timer_attempts picks its length: 1 gives 30 minutes, 2 gives 60, 3 gives
                // six hours and 4 or more gives 24 hours. Example: when onFinish raises the count
                // from 0 to 1 and restarts the service, the new onCreate lands here and waits 30
                // minutes.
                if (wrongAttempts.equals("1") && otpTimerAttempt.equals("3") && remainingSeconds.equals("0")) {
                    Toast.makeText(this, "30Min waiting on", Toast.LENGTH_SHORT).show();
                    secondsLeft = QiveConfig.WAITING_30MIN;
                    // The flag is set to "1" before the server call, so the update below sends
                    // waiting_timer_on "1".
                    sessionManager.setPreference("waiting_timer_on", "1");
                    if (NetworkHelper.isNetworkOn(CountDownService.this)) {
                        networkCheck = new NetworkCheck(CountDownService.this);
                        try {
                            // get() waits on this thread for the check's result. An interrupt or a
                            // failed task only prints the trace, and the code goes on to start the
                            // timer.
                            String status = networkCheck.execute().get();
                            // Only the status "1" counts as connected; any other text, including
                            // "null", takes the no-network path.
                            if (!status.equals("null") && status.equals("1")) {
                                // timer_time "30" matches the toast's 30 minutes; the 60, 360 and
                                // 1440 of the later tiers are 60 minutes, six hours and 24 hours
                                // counted the same way.
                                new UpdateUserRegistrationInfo(this, contactNumber, "30", sessionManager.getPreference("waiting_timer_attempts"), sessionManager.getPreference("otp_timer_attempt"), sessionManager.getPreference("waiting_timer_on")).execute();
                            } else {
                                // Without a connection, no_network_connection is stored as "1" and
                                // the service asks to be stopped. If activity_state is "1", a
                                // noNetworkConnection broadcast goes out first; otherwise
                                // app_state becomes "2".
                                sessionManager.setPreference("no_network_connection", "1");
                                if (sessionManager.getPreference("activity_state").equals("1")) {
                                    intent.putExtra("noNetworkConnection", 1);
                                    sendBroadcast(intent);
                                    stopService(new Intent(CountDownService.this, CountDownService.class));
                                } else {
                                    sessionManager.setPreference("app_state", "2");
                                    stopService(new Intent(CountDownService.this, CountDownService.class));
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The same no-network handling runs when NetworkHelper already reports no
                        // connection, so the check task is never started.
                        sessionManager.setPreference("no_network_connection", "1");
                        if (sessionManager.getPreference("activity_state").equals("1")) {
                            intent.putExtra("noNetworkConnection", 1);
                            sendBroadcast(intent);
                            stopService(new Intent(CountDownService.this, CountDownService.class));
                        } else {
                            sessionManager.setPreference("app_state", "2");
                            stopService(new Intent(CountDownService.this, CountDownService.class));
                        }
                    }
                } else if (wrongAttempts.equals("2") && otpTimerAttempt.equals("3") && remainingSeconds.equals("0")) {
                    // Same flow as the 30-minute tier, with QiveConfig.WAITING_60MIN and
                    // timer_time "60".
                    Toast.makeText(this, "60Min waiting on", Toast.LENGTH_SHORT).show();
                    secondsLeft = QiveConfig.WAITING_60MIN;
                    sessionManager.setPreference("waiting_timer_on", "1");
                    if (NetworkHelper.isNetworkOn(CountDownService.this)) {
                        networkCheck = new NetworkCheck(CountDownService.this);
                        try {
                            String status = networkCheck.execute().get();
                            if (!status.equals("null") && status.equals("1")) {
                                new UpdateUserRegistrationInfo(this, contactNumber, "60", sessionManager.getPreference("waiting_timer_attempts"), sessionManager.getPreference("otp_timer_attempt"), sessionManager.getPreference("waiting_timer_on")).execute();
                            } else {
                                sessionManager.setPreference("no_network_connection", "1");
                                if (sessionManager.getPreference("activity_state").equals("1")) {
                                    intent.putExtra("noNetworkConnection", 1);
                                    sendBroadcast(intent);
                                    stopService(new Intent(CountDownService.this, CountDownService.class));
                                } else {
                                    sessionManager.setPreference("app_state", "2");
                                    stopService(new Intent(CountDownService.this, CountDownService.class));
                                }
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    } else {
                        sessionManager.setPreference("no_network_connection", "1");
                        if (sessionManager.getPreference("activity_state").equals("1")) {
                            intent.putExtra("noNetworkConnection", 1);
                            sendBroadcast(intent);
                            stopService(new Intent(CountDownService.this, CountDownService.class));
                        } else {
                            sessionManager.setPreference("app_state", "2");
                            stopService(new Intent(CountDownService.this, CountDownService.class));
                        }
                    }
                } else if (wrongAttempts.equals("3") && otpTimerAttempt.equals("3") && remainingSeconds.equals("0")) {
                    // Same flow again, with QiveConfig.WAITING_6HOURS and timer_time "360".
                    Toast.makeText(this, "6Hours waiting on", Toast.LENGTH_SHORT).show();
                    secondsLeft = QiveConfig.WAITING_6HOURS;
                    sessionManager.setPreference("waiting_timer_on", "1");
                    if (NetworkHelper.isNetworkOn(CountDownService.this)) {
                        networkCheck = new NetworkCheck(CountDownService.this);
                        try {
                            String status = networkCheck.execute().get();
                            if (!status.equals("null") && status.equals("1")) {
                                new UpdateUserRegistrationInfo(this, contactNumber, "360", sessionManager.getPreference("waiting_timer_attempts"), sessionManager.getPreference("otp_timer_attempt"), sessionManager.getPreference("waiting_timer_on")).execute();
                            } else {
                                sessionManager.setPreference("no_network_connection", "1");
                                if (sessionManager.getPreference("activity_state").equals("1")) {
                                    intent.putExtra("noNetworkConnection", 1);
                                    sendBroadcast(intent);
                                    stopService(new Intent(CountDownService.this, CountDownService.class));
                                } else {
                                    sessionManager.setPreference("app_state", "2");
                                    stopService(new Intent(CountDownService.this, CountDownService.class));
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    } else {
                        sessionManager.setPreference("no_network_connection", "1");
                        if (sessionManager.getPreference("activity_state").equals("1")) {
                            intent.putExtra("noNetworkConnection", 1);
                            sendBroadcast(intent);
                            stopService(new Intent(CountDownService.this, CountDownService.class));
                        } else {
                            sessionManager.setPreference("app_state", "2");
                            stopService(new Intent(CountDownService.this, CountDownService.class));
                        }
                    }
                } else if (intWrongAttempts >= 4 && otpTimerAttempt.equals("3") && remainingSeconds.equals("0")) {
                    if (NetworkHelper.isNetworkOn(CountDownService.this)) {
                        networkCheck = new NetworkCheck(CountDownService.this);
                        try {
                            String status = networkCheck.execute().get();
                            if (!status.equals("null") && status.equals("1")) {
                                Toast.makeText(this, "24Hours waiting on", Toast.LENGTH_SHORT).show();
                                secondsLeft = QiveConfig.WAITING_24HOURS;
                                sessionManager.setPreference("waiting_timer_on", "1");
                                new UpdateUserRegistrationInfo(this, contactNumber, "1440", sessionManager.getPreference("waiting_timer_attempts"), sessionManager.getPreference("otp_timer_attempt"), sessionManager.getPreference("waiting_timer_on")).execute();
                            } else {
                                sessionManager.setPreference("no_network_connection", "1");
                                if (sessionManager.getPreference("activity_state").equals("1")) {
                                    intent.putExtra("noNetworkConnection", 1);
                                    sendBroadcast(intent);
                                    stopService(new Intent(CountDownService.this, CountDownService.class));
                                } else {
                                    sessionManager.setPreference("app_state", "2");
                                    stopService(new Intent(CountDownService.this, CountDownService.class));
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    } else {
                        sessionManager.setPreference("no_network_connection", "1");
                        if (sessionManager.getPreference("activity_state").equals("1")) {
                            intent.putExtra("noNetworkConnection", 1);
                            sendBroadcast(intent);
                            stopService(new Intent(CountDownService.this, CountDownService.class));
                        } else {
                            sessionManager.setPreference("app_state", "2");
                            stopService(new Intent(CountDownService.this, CountDownService.class));
                        }
                    }
                }
                else {

                    // Any other zero-counter case, such as otp_timer_attempt below "3", runs a
                    // fresh code countdown: secondsLeft 0 makes the timer use
                    // QiveConfig.OTP_COUNTDOWN.
                    secondsLeft = 0;
                }
            }
        }
        // Length is secondsLeft in milliseconds, or QiveConfig.OTP_COUNTDOWN when secondsLeft is
        // 0. Ticks come 500 ms more often than QiveConfig.OTP_COUNTDOWN_INTERVAL, and onTick skips
        // any tick whose rounded second has not changed.
        countDownTimer = new CountDownTimer(((secondsLeft != 0) ? (secondsLeft * 1000) : (QiveConfig.OTP_COUNTDOWN)), QiveConfig.OTP_COUNTDOWN_INTERVAL-500) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.e("Tick", millisUntilFinished + "");
                float seconds = millisUntilFinished / 1000.0f;
                // Rounding to the nearest second filters repeat ticks: 29,600 ms rounds to 30, so
                // if secondsLeft is already 30 nothing is saved or sent, while 29,400 ms rounds to
                // 29 and triggers a save and a broadcast.
                if (Math.round(seconds) != secondsLeft) {
                    secondsLeft = Math.round(seconds);
                    // Saving each new second to temp_counter lets a restarted service resume from
                    // it in onCreate.
                    sessionManager.setPreference("temp_counter", String.valueOf(secondsLeft));
                    intent.putExtra("secondsLeft", secondsLeft);
                    String waitingTimerOn = sessionManager.getPreference("waiting_timer_on");
                    String otpTimerOn = sessionManager.getPreference("otp_timer_on");
                    System.out.println("j  " + waitingTimerOn);
                    System.out.println("otp timer on  " + otpTimerOn);
                    // waiting_timer_on must hold a number, as parseInt throws on null or other
                    // text; receivers get 1 during a waiting period and 0 otherwise.
                    intent.putExtra("waitingTimerOn",Integer.parseInt(waitingTimerOn));
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onFinish() {

                // The counter and waiting flag are reset and broadcast first, so receivers see 0
                // before any attempt counting below.
                secondsLeft = 0;
                sessionManager.setPreference("temp_counter", String.valueOf(secondsLeft));
                sessionManager.setPreference("waiting_timer_on", "0");
                intent.putExtra("secondsLeft", secondsLeft);
                intent.putExtra("waitingTimerOn", 0);
                sendBroadcast(intent);
                String waitingTimerAttempts = sessionManager.getPreference("waiting_timer_attempts");
                String otpTimerOn = sessionManager.getPreference("otp_timer_on");
                String otpAttempt = sessionManager.getPreference("otp_timer_attempt");
                // Attempts are counted only while otp_timer_on is "1", and the next line clears
                // it, so one finished countdown is counted once.
                if (otpTimerOn.equals("1")) {
                    sessionManager.setPreference("otp_timer_on", "0");
                    int intOtpAttempt = Integer.parseInt(otpAttempt);
                    intOtpAttempt += 1;
                    // otp_timer_attempt never goes past 3: "2" becomes "3", while a stored "3"
                    // stays "3" because 4 is not saved.
                    if (intOtpAttempt <= 3) {
                        sessionManager.setPreference("otp_timer_attempt", String.valueOf(intOtpAttempt));
                    }
                    // Reaching "3" earns one more waiting period: waiting_timer_attempts goes up
                    // by one, e.g. "1" to "2", which the restarted onCreate turns into the
                    // 60-minute tier.
                    if (sessionManager.getPreference("otp_timer_attempt").equals("3")) {
                        int add = Integer.parseInt(sessionManager.getPreference("waiting_timer_attempts"));
                        add += 1;
                        sessionManager.setPreference("waiting_timer_attempts", String.valueOf(add));
                        waitingTimerAttempts = sessionManager.getPreference("waiting_timer_attempts");
                        if (sessionManager.getPreference("waiting_timer_on").equals("1")) {
                            sessionManager.setPreference("otp_timer_attempt", "0");
                        }
                        // RESTART_SERVICE must be set before stopService, since onDestroy reads it
                        // to start the service again.
                        RESTART_SERVICE = true;
                        stopService(new Intent(CountDownService.this, CountDownService.class));
                    }
                }
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onDestroy() {
        // Cancelling first means no tick or finish runs after destruction; zeroing temp_counter
        // then sends the next onCreate down the zero-counter path.
        stopCountDown(true);
        sessionManager.setPreference("temp_counter", "0");

        // Only a stop requested by onFinish restarts the service, and the flag is cleared first so
        // the restart happens once.
        if (RESTART_SERVICE) {
            RESTART_SERVICE = false;
            startService(new Intent(CountDownService.this, CountDownService.class));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request on a running service only re-reads the stored counter and waiting flag
        // into fields; the timer built in onCreate keeps running and is not reset.
        sessionManager = SessionManager.getSessionManager(this);
        remainingSeconds = sessionManager.getPreference("temp_counter");
        waitingTimer = sessionManager.getPreference("waiting_timer_on");
        System.out.println("x  " + remainingSeconds);
        System.out.println("x  " + wrongAttempts);
        System.out.println("x  " + waitingTimer);
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Cancels and drops the shared static timer when stop is true; false does nothing, and a
     * second call finds null and returns.
     */
    public void stopCountDown(Boolean stop) {
        if (stop) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Sends the contact number and counter state to the server on a background thread, then
     * reports connection trouble with a toast.
     */
    private class UpdateUserRegistrationInfo extends AsyncTask<Void, Void, String> {
        private String contactNo = null;
        private String timerTime = null, waitingTimerAttempt = null, sendCodeAttempt = null, waitingTimerOn = null;
        private Context context = null;
        private ProgressDialog pd = null;

        UpdateUserRegistrationInfo(Context context, String contactNo, String timerTime, String waitingTimerAttempt, String sendCodeAttempt, String waitingTimerOn) {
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
        protected String doInBackground(Void... voids) {
            // The endpoint is built from QiveConfig.HOST. The five fields below go to
            // NetworkHelper.doConnection as a name-to-value map, and the text it returns is handed
            // to onPostExecute.
            String Url = new StringBuilder().append("http://" + QiveConfig.HOST + "/qive/").append("update_user_registration_data.php").toString();
            Map<String, String> params = new HashMap<String, String>();
            params.put("contact_no", contactNo);
            params.put("timer_time", timerTime);
            params.put("waiting_timer_attempt", waitingTimerAttempt);
            params.put("send_code_attempt", sendCodeAttempt);
            params.put("waiting_timer_on", waitingTimerOn);
            return NetworkHelper.doConnection(Url, params);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // A service has no window for a dialog to show in: a toast tells it.
            if (response.contains("TIMEOUT")) {
                Toast.makeText(CountDownService.this, "Couldn't connect !!!", Toast.LENGTH_SHORT).show();
            } else if (response.contains("FAIL")) {
                Toast.makeText(CountDownService.this, "Couldn't Connect you. Please check your Network Settings and try again.", Toast.LENGTH_SHORT).show();
            } else {
                Log.e("CountDownService", "Success " + response);
            }
        }
    }
}
