/*
 * Process-wide setup that runs once when the app starts. It builds the Retrofit client used for
 * one-time-code requests and, if a user id is stored in preferences, starts and binds the
 * messaging service. The application object is itself the ServiceConnection, so the bound
 * interface lands in the public messagingServiceAPI field. onServiceConnected fills that field,
 * and onTerminate uses it to go offline before unbinding. The presenceSent flag makes online
 * presence go out at most once per connection cycle, and onTerminate clears it again.
 */
package com.briterex.main.activities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.helpers.SessionManager;
import com.briterex.main.services.MessagingService;
import com.briterex.main.services.ServiceHelper;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class QiveApplication extends Application implements ServiceConnection {
    public Retrofit retrofitOtp;
    private boolean presenceSent = false;
    public MessagingServiceAPI messagingServiceAPI = null;
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        messagingServiceAPI = MessagingServiceAPI.Stub.asInterface(service);
        // When the service reconnects, this method runs again, and the flag stops online presence
        // from being resent. The flag is set only after the remote call succeeds, so a
        // RemoteException leaves it false and the next connection retries.
        if( !presenceSent ) {
            try {
                messagingServiceAPI.setPresenceOnline();
                presenceSent = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        initRetofit();
        startService();
    }

    void initRetofit(){
        // Dates are parsed and written with a numeric zone offset, such as +0000, after the
        // seconds.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        // Bodies (phone numbers and one-time codes) are logged only in a debuggable build.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        }

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        retrofitOtp = new Retrofit.Builder()
                .baseUrl("https://sendotp.lanvemex.com/")
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    private String syncInProgress = null;

    @Override
    public void onTerminate() {
        super.onTerminate();
        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        SessionManager sessionManager = SessionManager.getSessionManager( QiveApplication.this );
        // This clears a sync flag that was left set: a missing value or "1" becomes "0", and any
        // other stored value, such as "0", is left as it is.
        syncInProgress = sessionManager.getPreference( "contact_sync_in_progress" );
        if( syncInProgress == null ) {
            sessionManager.setPreference( "contact_sync_in_progress" , "0" );
        } else if( syncInProgress.equals( "1" ) ) {
            sessionManager.setPreference( "contact_sync_in_progress" , "0" );
        }
        try {
            messagingServiceAPI.setPresenceOffline();
            presenceSent = false;
            // Unbinding happens only once the offline call succeeds; a RemoteException skips it.
            unbindService(this);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Before sign-up nothing is bound, so there is no service to tell.
            Log.e("QiveApplication", e.toString());
        }
    }

    public void startService() {
        try {
            SharedPreferences settings = getSharedPreferences("QIVE_SP", MODE_PRIVATE);
            // No stored user id means no signed-in user, so the service is neither started nor
            // bound.
            if( settings.getString( "sp_my_jid" , null ) == null ) {
                return;
            }
            Intent intent = new Intent( QiveApplication.this , MessagingService.class );

            // Starting before binding keeps the service running after this binding is released;
            // BIND_AUTO_CREATE alone would tie the service's life to the connection.
            if( !ServiceHelper.isMyServiceRunning( MessagingService.class , this ) ) {
                startService(intent);
            }
            bindService(intent, this, BIND_AUTO_CREATE);
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
}
