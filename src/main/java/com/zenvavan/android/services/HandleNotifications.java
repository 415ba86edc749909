/*
 * Builds the ongoing notification for sleep mode and makes the calling Service a foreground
 * service with it. O.createNotification uses the notification-channel API, which needs API 26, and
 * registers the channel before building. PreO.createNotification builds the same content with
 * NotificationCompat and no channel. isPreAndroidO gives the version test between the two. Both
 * paths attach a tap intent that reopens MainActivity and a "Stop" action that starts
 * SleepModeService with request 2, and both take their texts from string resources.
 */
package com.zenvavan.android.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zenvavan.android.R;
import com.zenvavan.android.activities.MainActivity;

import java.util.Random;

public class HandleNotifications {

    /**
     * Notification constants
     */
    public static final int ONGOING_NOTIFICATION_ID = getRandomNumber() + 1;

    public static final int SMALL_ICON = R.drawable.ic_speaker;
    public static final int STOP_ACTION_ICON = R.drawable.ic_speaker;


    /**
     * PendingIntent used to stop/destroy the corresponding service
     */
    private static PendingIntent getStopServicePI(Service context){
        Intent intent = new Intent(context, SleepModeService.class);
        // Request value 2 under EXTRA_REQUEST is what marks this start of SleepModeService as
        // coming from the notification's stop button.
        intent.putExtra("EXTRA_REQUEST", 2);

        // The random request code makes a separate PendingIntent rather than matching an earlier
        // one with the same intent. Two calls can still draw the same code (1 in 100000), and then
        // FLAG_UPDATE_CURRENT replaces the extras. FLAG_IMMUTABLE is set because Android 12 and
        // later require a mutability flag.
        return PendingIntent.getService(context, getRandomNumber(), intent, PendingIntent.FLAG_IMMUTABLE |
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * PendingIntent used to send the user to the app, triggered by clicking on the notification
     */

    private static PendingIntent getLaunchActivityPI(Service context){
        Intent intentActivity = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, delivering the intent to it
        // instead of stacking a new copy. The tab extra is 0.
        intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentActivity.putExtra("extra_name_req_act_tab", 0);
        return PendingIntent.getActivity(context, getRandomNumber(), intentActivity, PendingIntent.FLAG_IMMUTABLE |
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Pre and post Android O methods
     */

    @SuppressLint("NewApi")
    public static class O {

        /**
         * The channel id is fixed across process starts, so each new process reuses the same
         * channel and keeps the user's settings.
         */
        public static final String CHANNEL_ID = "sleep_mode_channel";

        /**
         * The channel has to exist before a notification using its id is built and posted.
         * startForeground then shows the notification under ONGOING_NOTIFICATION_ID and promotes
         * the service.
         */
        public static void createNotification(Service context) {

            String channelId = createChannel(context);
            Notification serviceNotification = buildNotification(context, channelId);

            context.startForeground(ONGOING_NOTIFICATION_ID, serviceNotification);
        }

        @SuppressWarnings("SameParameterValue")
        private static Notification buildNotification(Service context, String channelId) {

            //Intent for notification action
            PendingIntent contentPI = getLaunchActivityPI(context);

            // Create the "Stop" action button for the notification
            //Intent for notification action
            PendingIntent destroyServicePI = getStopServicePI(context);
            Notification.Action stopServiceAction =  new Notification.Action.Builder(STOP_ACTION_ICON,
                    getNotificationStopActionText(context) ,destroyServicePI).build();

            //Building notification
            return  new Notification.Builder(context, channelId)
                    .setContentTitle(getNotificationTitle(context))
                    .setContentText(getNotificationContent(context))
                    .setSmallIcon(SMALL_ICON)
                    .setContentIntent(contentPI)
                    .setStyle(new Notification.BigTextStyle())
                    .addAction(stopServiceAction)
                    .build();
        }

        private static String createChannel(Service context){
            NotificationManager manager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Calling createNotificationChannel again with the same id does not reset an existing
            // channel's importance, so running this on every start leaves the user's settings in
            // place.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    "Sleep Mode Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            manager.createNotificationChannel(notificationChannel);

            return CHANNEL_ID;
        }
    }

    public static class PreO {
        public static void createNotification(Service context) {

            //Intent for notification action
            PendingIntent contentPI = getLaunchActivityPI(context);

            // Create the "Stop" action button for the notification
            //Intent for notification action
            PendingIntent destroyServicePI = getStopServicePI(context);
            NotificationCompat.Action stopServiceAction =  new NotificationCompat.Action.Builder(STOP_ACTION_ICON,
                    getNotificationStopActionText(context) ,destroyServicePI).build();


            // Versions before O have no channels, so the compat builder is given none.
            Notification serviceNotification = new NotificationCompat.Builder(context)
                    .setContentTitle(getNotificationTitle(context))
                    .setContentText(getNotificationContent(context))
                    .setSmallIcon(SMALL_ICON)
                    .setContentIntent(contentPI)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .addAction(stopServiceAction)
                    .build();

            context.startForeground(ONGOING_NOTIFICATION_ID, serviceNotification);
        }
    }

    /**
     * Service notification content getters
     */

    private static String getNotificationContent(Service context){
        return context.getString(R.string.notification_sleep_mode_content);
    }

    private static String getNotificationTitle(Service context){
        return context.getString(R.string.notification_sleep_mode_title);
    }

    private static String getNotificationStopActionText(Service context){
        return context.getString(R.string.notification_sleep_mode_stop_action);
    }

    public static int getRandomNumber(){
        // A new Random on each call. nextInt(100000) returns 0 to 99999 inclusive.
        Random rand = new Random();

        // Obtain a number between 0 - 99999
        return rand.nextInt(100000);
    }

    public boolean isPreAndroidO(){
        // N_MR1 is API 25, so this is true exactly on versions without notification channels.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1;
    }
}
