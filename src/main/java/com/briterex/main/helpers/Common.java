/*
 * Groups shared constants and small helpers: preference key strings, a check whether
 * MessagingService is among the running services, a multi-user chat room configuration step, and a
 * log line with the digest of the app's signing certificate. Only the instance methods use the
 * context given to the constructor; generateHash takes its own context.
 */
package com.briterex.main.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.briterex.main.services.MessagingService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;

public class Common {


    public static final String SHRED_PREF ="QIVE_SP";
    public static final String SP_MY_JID ="sp_my_jid";
    public static final String SP_MY_NICKNAME ="sp_my_nn";
    public static final String SP_MY_STATUS ="sp_my_status";

    Context ctx;
    public Common(Context ctx) {
        this.ctx = ctx;
    }


    /**
     * Compares the fully qualified class name of each running service with MessagingService's;
     * returns false when none matches.
     */
    public  boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MessagingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Fetches the room's current configuration form and builds an answer form from it. It sets the
     * owners list, marks the room public and persistent, then submits; any failure along the way
     * is printed and not rethrown.
     */
    public void setConfig(MultiUserChat chat, List owner){
        try {
            Form submitForm = chat.getConfigurationForm().createAnswerForm();
            submitForm.setAnswer("muc#roomconfig_roomowners", owner);
            submitForm.setAnswer("muc#roomconfig_publicroom", true);
            submitForm.setAnswer("muc#roomconfig_persistentroom", true);
            chat.sendConfigurationForm(submitForm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void generateHash(Context context) {
        // only the digest of the last signature gets logged
        MessageDigest md = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        // Base64.DEFAULT output ends with a line break, so the logged value carries a trailing
        // newline.
        Log.i("SecretKey = ", Base64.encodeToString(md.digest(), Base64.DEFAULT));
    }
}
