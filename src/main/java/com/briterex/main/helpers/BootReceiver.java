/*
 * Starts MessagingService whenever this receiver gets any broadcast, without checking the intent's
 * action.
 */
package com.briterex.main.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briterex.main.services.MessagingService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent myIntent) {
        context.startService(new Intent(context,MessagingService.class));
    }
}
