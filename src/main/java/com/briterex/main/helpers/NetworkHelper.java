package com.briterex.main.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Network helpers: the device's connectivity state and the blocking form request to the backend.
 */
public class NetworkHelper {

    private static final String TAG = "NetworkHelper";

    /** Connect and read timeout of doConnection, in milliseconds. */
    private static final int TIMEOUT_MS = 15000;

    /**
     * @return true when the device has an active, connected network (no request is made).
     */
    public static boolean isNetworkOn(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Posts params as an application/x-www-form-urlencoded form to url and waits for the answer.
     * Must run off the main thread.
     *
     * @return the response body as text; "TIMEOUT" when the server did not answer in time, and a
     * text starting with "FAIL" for any other failure (no connection, an HTTP error status).
     */
    public static String doConnection(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                form.append('=');
                form.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                Log.e(TAG, url + " answered HTTP " + status);
                return "FAIL: HTTP " + status;
            }
            return readText(connection.getInputStream());
        } catch (SocketTimeoutException e) {
            Log.e(TAG, url + " : " + e.toString());
            return "TIMEOUT";
        } catch (IOException e) {
            Log.e(TAG, url + " : " + e.toString());
            return "FAIL: " + e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            text.append(buffer, 0, read);
        }
        reader.close();
        return text.toString();
    }
}
