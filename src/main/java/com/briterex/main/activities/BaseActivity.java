package com.briterex.main.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import com.briterex.main.MessagingServiceAPI;
import com.briterex.main.R;
import com.briterex.main.interfaces.UIUpdatable;
import com.briterex.main.services.ActivityStub;

/**
 * This is a base activity where stub to messaging service is created. This is used for handling callbacks from background service.
 */
public class BaseActivity extends AppCompatActivity implements UIUpdatable {

    protected QiveApplication qiveApplication;
    protected MessagingServiceAPI messagingService;

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // this is reference to application object
        // which is having a member of MessagingService framework API.
        qiveApplication = (QiveApplication) getApplication();
        // this is reference to messaging service of the background
        // by this all communication to the server is going
        messagingService = qiveApplication.messagingServiceAPI;
        // creating stub which will be
        // registered to Messaging service to receive callbacks whenever messages are received from server.
        ActivityStub aStub = new ActivityStub(this);
        try {
            // registering for callbacks to the service.
            messagingService.registerCallback(aStub);
        } catch (RemoteException e) {
            Log.e("ActivityMainScreen", e.toString());
        } catch (NullPointerException e) {
            Log.e("Nullpointer",""+e.toString());
        }

    }

    @Override
    public void notifyMessageReceived(String messageFrom) {
    }

    @Override
    public void notifyProfilePicChanged(String jidOfClient) {
    }

    @Override
    public void notifyUserOnline(String jidOfClient) {
    }

    @Override
    public void notifyMessageStatus(String userJid) {
    }

    @Override
    public void notifyUserTyping(String user) {

    }

    @Override
    public void notifyFileProgress(long messageId, int progress) {

    }

    public void initDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_progress);
        dialog.setCancelable(true);

    }

    public void showDialog() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hideDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("ssssssssssssssssssssssssssssssssssssss");
    }
}
