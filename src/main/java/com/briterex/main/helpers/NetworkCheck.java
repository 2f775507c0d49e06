package com.briterex.main.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that the internet, i.e. the app's own backend at QiveConfig.HOST, can be reached.
 * The result is "1" when the backend answered and "0" when it did not. CountDownService waits for
 * it with execute().get(), so the probe uses short timeouts.
 */
public class NetworkCheck extends AsyncTask<Void, Void, String> {

    private static final String TAG = "NetworkCheck";
    private static final int TIMEOUT_MS = 3000;

    private final Context context;

    public NetworkCheck(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... params) {
        if (!NetworkHelper.isNetworkOn(context)) {
            return "0";
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + QiveConfig.HOST + "/qive/").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            // Any HTTP answer, whatever its status, shows that the server is reachable.
            connection.getResponseCode();
            return "1";
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return "0";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
