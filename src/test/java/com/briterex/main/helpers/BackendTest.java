/*
 * Drives the app's backend endpoints over HTTP and checks that each answer has the form the app
 * parses. The calls go through NetworkHelper.doConnection or a SyncHttpClient. Three flows are
 * covered: a registration record through store, read and delete, and a file through upload,
 * existence check and download. The third is group membership through record and list. Each test
 * makes its keys unique with System.nanoTime, so data left by earlier runs cannot change the first
 * "not found" answers.
 */
package com.briterex.main.helpers;

import com.briterex.main.host.ServerTest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The backend replacement answers the app's own requests in the form the app parses them. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest extends ServerTest {

    /**
     * Every endpoint path below is appended to this base, built from the configured host.
     */
    private static final String BASE = "http://" + QiveConfig.HOST + "/qive/";

    /**
     * Pairs arguments as key, value, key, value; an odd count throws on the missing value, and a
     * repeated key keeps its last value.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void registrationRecordIsStoredWithItsDatesReadBackAndDeleted() throws Exception {
        // A unique number per run: with nanoTime 123456789012345 the remainder is 789012345,
        // giving "49789012345".
        String number = "49" + System.nanoTime() % 1000000000L;
        // An absent record comes back as the literal text "null"; trim strips any surrounding
        // whitespace in the answer.
        assertEquals("null", NetworkHelper.doConnection(BASE + "get_user_registration_data.php", params("contact_no", number)).trim());

        NetworkHelper.doConnection(BASE + "update_user_registration_data.php", params("contact_no", number, "timer_time", "30",
                "waiting_timer_attempt", "1", "send_code_attempt", "3", "waiting_timer_on", "1"));
        JSONObject record = new JSONObject(NetworkHelper.doConnection(BASE + "get_user_registration_data.php", params("contact_no", number)));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The end date is derived from timer_time: dates 10:00:00 and 10:30:00 differ by 1,800,000
        // ms, and dividing by 60000 gives 30. Integer division drops any leftover seconds.
        long minutes = (format.parse(record.getString("end_date")).getTime() - format.parse(record.getString("start_date")).getTime()) / 60000;
        assertEquals(30, minutes);
        assertEquals("1", record.getString("waiting_timer_attempt"));
        assertEquals("3", record.getString("send_code_attempt"));
        assertEquals("1", record.getString("waiting_timer_on"));

        NetworkHelper.doConnection(BASE + "delete_user_registration_data.php", params("contact_no", number));
        // After deletion the same lookup must again give "null", proving the row was removed and
        // not just cleared.
        assertEquals("null", NetworkHelper.doConnection(BASE + "get_user_registration_data.php", params("contact_no", number)).trim());
    }

    @Test
    public void uploadedFileExistsAfterwardsAndIsServedBackByteForByte() throws Exception {
        File file = File.createTempFile("qive_upload", ".bin");
        byte[] bytes = new byte[70000];
        // A non-constant pattern, so a reordered or truncated download fails the byte comparison.
        // The int wraps when cast, e.g. i = 9 gives 279, stored as 23.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        Files.write(file.toPath(), bytes);
        // A fresh directory per run, so the first existence check must answer "File not exists".
        String uploadPath = "uploads/" + System.nanoTime() + "/uploaded_files/";
        String check = BASE + "FileExistenceCheck.php";
        assertEquals("File not exists", NetworkHelper.doConnection(check, params("file_path", uploadPath + file.getName())).trim());

        // A one-element array lets the anonymous handler hand out its result. SyncHttpClient calls
        // the handler before post returns, so the value is set by the assertion below.
        final String[] answer = new String[1];
        RequestParams upload = new RequestParams();
        upload.put("path", uploadPath);
        upload.put("file", file);
        new SyncHttpClient().post(BASE + "UploadFile.php", upload, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // The status code is kept so a failed upload shows in the assertion message
                // instead of as a null.
                answer[0] = "failed " + statusCode;
            }
        });
        assertEquals("Success", answer[0]);
        assertEquals("File exists", NetworkHelper.doConnection(check, params("file_path", uploadPath + file.getName())).trim());

        final byte[][] served = new byte[1][];
        // The uploaded file is fetched from its own URL under the base. An empty failure handler
        // leaves served[0] null, which fails the array comparison.
        new SyncHttpClient().post(BASE + uploadPath + file.getName(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                served[0] = responseBody;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
        assertArrayEquals(bytes, served[0]);
    }

    @Test
    public void groupMembershipIsRecordedAndListed() throws Exception {
        // A new room name per run, so the listing holds only the two members added here.
        String room = "g" + System.nanoTime() + "@conference.qive";
        // Each call registers one member as a JSON object whose "udet" array holds group, user id
        // and role.
        NetworkHelper.doConnection(BASE + "grpregself.php",
                params("usrDet", "{\"udet\":[{\"grp\":\"" + room + "\",\"uid\":\"4911@qive\",\"role\":\"1\"}]}"));
        NetworkHelper.doConnection(BASE + "grpregself.php",
                params("usrDet", "{\"udet\":[{\"grp\":\"" + room + "\",\"uid\":\"4922@qive\",\"role\":\"0\"}]}"));

        JSONObject info = new JSONObject(NetworkHelper.doConnection(BASE + "getgrpinfo.php", params("grpid", room)));
        // The listing's "res" array is read in insertion order, so index 0 is the first member
        // added, with role "1".
        assertEquals(2, info.getJSONArray("res").length());
        assertEquals("4911@qive", info.getJSONArray("res").getJSONObject(0).getString("username"));
        assertEquals("1", info.getJSONArray("res").getJSONObject(0).getString("role"));
        assertEquals("0", info.getJSONArray("res").getJSONObject(1).getString("role"));
    }
}
