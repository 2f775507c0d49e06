/*
 * Asks the media server to delete an uploaded file by sending a GET to its DeleteFile.php script
 * with the file name and a fixed upload folder. The request uses the android-async-http
 * synchronous client, so the call blocks the calling thread until a response or failure arrives;
 * the outcome is only printed.
 */
package com.briterex.main.helpers;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

public class DeleteServerMedia {
    public static void deleteMediaServerService(String mediaUrl) {

        // Keeps only the text after the last slash, so "x/y/a.jpg" gives "a.jpg"; a string with no
        // slash is used whole, since lastIndexOf returns -1.
        String media = mediaUrl.substring(mediaUrl.lastIndexOf("/")+1,mediaUrl.length());
        RequestParams params = new RequestParams();
        params.put("path", "upload_files/");
        params.put("media", media);
        System.out.println("Delete url : "+"http://" + QiveConfig.HOST + "/qive/" + "DeleteFile.php");
        SyncHttpClient client = new SyncHttpClient();
        client.get("http://" + QiveConfig.HOST + "/qive/" + "DeleteFile.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                System.out.println("Server response success = " + response);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                System.out.println("Server response failure = " + errorResponse);
            }
        });
    }

}
