/*
 * Builds one outgoing message row, inserts it through the content provider and returns the new row
 * id parsed from the URI that the insert returns.
 */
package com.briterex.main.data;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MessageInsert {

    /**
     * Set in the constructor and used only for its ContentResolver.
     */
    private Context context = null;

    public MessageInsert(Context context) {
        this.context = context;
    }

    public long insertMessage(String with_jid, String type, String text, String path,
                              String size, String thumb, String duration,Map<String,String> contact_details, String bitmap
    ,String latitude, String longitude) {

        // Each row starts as outgoing and "UNSENT", with no stanza id, and the partner's jid is
        // also stored as the sender.
        ContentValues cv = new ContentValues();

        cv.put("chat_with", with_jid);
        cv.put("direction", "OUT");
        cv.put("stanza_id", (String) null);
        cv.put("type", type);
        cv.put("text", text);
        cv.put("status", "UNSENT");
        cv.put("sender", with_jid);
        cv.put("timestamp", System.currentTimeMillis());
        cv.put("path", path);
        cv.put("size", size);
        cv.put("thumb", thumb);
        cv.put("duration", duration);

        // A null contact_details throws on the first get, so the handler logs it and none of the
        // seven contact columns are put; missing keys just store nulls.
        try{
            cv.put("name_bitmap",contact_details.get("name_bitmap"));
            cv.put("phone",contact_details.get("phone"));
            cv.put("email",contact_details.get("email"));
            cv.put("address",contact_details.get("address"));
            cv.put("organization",contact_details.get("organization"));
            cv.put("website",contact_details.get("website"));
            cv.put("event",contact_details.get("event"));

        }
        catch (NullPointerException e){
            Log.e("ActivityChat",e.toString());
        }

        cv.put("bitmap",bitmap);
        cv.put("latitude",latitude);
        cv.put("longitude",longitude);


        // the returned uri carries the new row id after a "~"
        String insertedUri = context.getContentResolver().insert(DBProvider.URI_INSERT_MESSAGE, cv).toString();
        // Takes the text after the first "~", so a URI ending "~42" returns 42; a URI with no "~"
        // throws ArrayIndexOutOfBoundsException.
        return Long.parseLong(insertedUri.split("~")[1]);
    }
}
