/*
 * Registers the device for push messages and shows the messages it receives. When the service is
 * created it gets a GCM instance and, on a background thread, registers with the project number
 * from resources and passes the token to AWSInterface. The static postNotification, called by the
 * broadcast receiver, builds a notification from the intent extras; tapping it opens
 * ShatoetryActivity.
 */
package com.ralrerio.Shatoetry;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class ShatoetryNotificationService extends Service {

    private GoogleCloudMessaging gcm;
    /**
     * Static, so it is shared by every call in the process and starts again at 0 when the process
     * restarts. It is used as the notification ID and increased after each post, so a new
     * notification does not replace an earlier one.
     */
    private static int notificationNumber = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ShatoetryNotificationService",
              "==========================================================Created!==========================================================");

        // Get instance of GoogleCloudMessaging
        this.gcm = GoogleCloudMessaging.getInstance(getBaseContext());

        // Register device with GCM
        this.register();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and works only as a started service.
        return null;
    }

    /**
     * This method creates a notification if a valid intent is received.
     */
    public static void postNotification(Context context, Intent intent) {
        Log.d("ShatoetryNotificationService",
              "==========================================================Notification Posted!==========================================================");
        Intent intentAction = new Intent(context, ShatoetryActivity.class);
        NotificationManager mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Get message text
        String message;

        // The "message" extra is used when present, otherwise "default"; for example, extras
        // holding only default="Hi" give the text "Hi".
        if(intent.getExtras().containsKey("message"))
        {
            message = intent.getExtras().getString("message");
        }
        else
        {
            message = intent.getExtras().getString("default");
        }

        // Display
        Log.d("ShatoetryNotificationService","Full text of message:\n" + message);

        // Notification
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intentAction, 20);
        // Auto-cancel removes the notification when it is tapped, and the pending intent then
        // opens ShatoetryActivity.
        Notification notification = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle("Shatoetry")
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build();

        // Add notification to Notification Manager
        mNotificationManager.notify(notificationNumber, notification);

        // Notification number increment
        ShatoetryNotificationService.notificationNumber++;
    }


    /**
     * This method registers a device with GCM and passes the token to AWS to receive push events.
     * This method is being called in onCreate.
     */
    private void register(){
        // Registration makes network calls, so it runs in an AsyncTask and not on the main thread
        // where onCreate runs.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Get registration id
                    String registrationId = gcm.register(getString(R.string.project_number));

                    // Register token with AWS
                    AWSInterface aws = new AWSInterface();
                    aws.registerDeviceWithToken(registrationId);

                    Log.d("ShatoetryNotificationService",
                          "==========================================================Registered device!==========================================================");
                } catch (IOException ex) {
                    // An IOException during registration is only logged; there is no retry until
                    // the service is created again.
                    Log.i("Registration Error", ex.getMessage());
                    Log.d("ShatoetryNotificationService",
                          "==========================================================Register device FAILED!==========================================================");
                }
                return null;
            }

        }.execute(null, null, null);
    }


}
