/*
 * Receives push and registration broadcasts: a registration intent is only logged, and every other
 * non-null intent is handed to ShatoetryNotificationService.postNotification to be shown as a
 * notification. A null intent is ignored.
 */
package com.ralrerio.Shatoetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This class extends the BroadcastReceiver so that it can receive push intents and
 * send the event to ShatoetryNotificationService.
 */
public class ShatoetryNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ShatoetryNotificationReceiver",
                  "+++++++++++++++++++++++++++++++++++++++Got Intent!++++++++++++++++++++++++++++++++");
        if(intent != null)
        {
            Log.d("ShatoetryNotificationReceiver",
                  "+++++++++++++++++++++++++++++++++++++++Not Null!++++++++++++++++++++++++++++++++");
            Log.d("ShatoetryNotificationReceiver", intent.toString());
            Log.d("ShatoetryNotificationReceiver", context.toString());

            // The action is compared as a string constant, so an intent with a null action goes to
            // the notification path.
            if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
                Log.d("ShatoetryNotificationReceiver",
                      "Registration intent received");
            } else {
                ShatoetryNotificationService.postNotification(context, intent);
            }
        }
    }
}
