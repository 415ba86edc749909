/*
 * Shows the connection notification for SystemControlService, either as its foreground
 * notification or as a plain notice when disconnected. O builds with a channel (API 26 and later)
 * and PreO builds with NotificationCompat. In both, createNotification clears the app's
 * notifications, then calls startForeground with a "Stop" action that starts SystemControlService
 * with request 4. createNotificationDisconnected clears them and posts a notice with no action.
 * getRandomNumber always returns 999, so every notification id, the channel id and every
 * PendingIntent request code here comes from that one value.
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
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenvavan.android.R;
import com.zenvavan.android.activities.MainActivity;

import java.util.List;

public class SystemControlHandleNotifications {

    private static final String TAG = "[SANTI]SysCtrlHandNoti";

    /**
     * Notification constants
     */
    public static final int ONGOING_NOTIFICATION_ID = getRandomNumber();

    public static final int SMALL_ICON = R.drawable.ic_speaker;
    public static final int STOP_ACTION_ICON = R.drawable.ic_speaker;


    /**
     * PendingIntent used to stop/destroy the corresponding service
     */
    private static PendingIntent getStopServicePI(Service context){
        Intent intent = new Intent(context, SystemControlService.class);
        // Request value 4 under EXTRA_REQUEST marks this start of SystemControlService as coming
        // from the stop button.
        intent.putExtra("EXTRA_REQUEST", 4);

        // The request code is always 999 and the intent is always the same, so every call yields
        // the same PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras. It stays separate
        // from the launch PendingIntent because one targets a service and the other an activity.
        return PendingIntent.getService(context, getRandomNumber(), intent, PendingIntent.FLAG_IMMUTABLE |
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * PendingIntent used to send the user to the app, triggered by clicking on the notification
     */

    private static PendingIntent getLaunchActivityPI(Service context){
        Intent intentActivity = new Intent(context, MainActivity.class);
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
         * Always "999", so every process start reuses one channel.
         */
        public static final String CHANNEL_ID = String.valueOf(getRandomNumber());
        private static int mNotificationId = getRandomNumber();

        public static void createNotification(Service context) {

            // Clear all previous notification first.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // cancelAll removes this app's posted notifications, including a notice left by
            // createNotificationDisconnected, before the foreground notification is shown.
            notificationManager.cancelAll();

            String channelId = createChannel(context);
            Notification serviceNotification = buildNotification(context, channelId);

            context.startForeground(ONGOING_NOTIFICATION_ID, serviceNotification);
        }

        /**
         * Shows that the connection was lost. The notification has no stop action, and it is
         * posted with notify rather than startForeground, so the service is not promoted. It still
         * creates the channel first, because posting to a channel id that was never created fails
         * on O and later.
         */
        public static void createNotificationDisconnected(Service service){
            //Intent for notification action
            PendingIntent contentPI = getLaunchActivityPI(service);

            String channelId = createChannel(service);
            Notification notification = new Notification.Builder(service, channelId)
                    .setContentTitle(service.getString(R.string.notification_santi_disconn_title))
                    .setContentText(getNotificationContent(service))
                    .setSmallIcon(SMALL_ICON)
                    .setContentIntent(contentPI)
                    .setStyle(new Notification.BigTextStyle())
                    .build();

            NotificationManager notificationManager = service.getSystemService(NotificationManager.class);

            // Clear all previous notification.
            notificationManager.cancelAll();

            // mNotificationId is 999, the same id as ONGOING_NOTIFICATION_ID, so this notice takes
            // the same notification slot as the foreground notification.
            notificationManager.notify(mNotificationId, notification);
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
            // High importance lets notifications on this channel appear as heads-up alerts. Once
            // the channel exists, the user's chosen importance takes precedence over this value.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    "Santi Connection Channel",
                    NotificationManager.IMPORTANCE_HIGH);

            manager.createNotificationChannel(notificationChannel);

            return CHANNEL_ID;
        }

        /**
         * Removes every channel whose name is exactly "Connection Channel". The channel that
         * createChannel makes is named "Santi Connection Channel", does not match, and is left in
         * place. Each match is logged with its name and id.
         */
        public static void deleteChannels(Service context) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            List<NotificationChannel> channels = mNotificationManager.getNotificationChannels();
            for (NotificationChannel mChannel : channels) {
                if (mChannel.getName().equals("Connection Channel")) {
                    mNotificationManager.deleteNotificationChannel(mChannel.getId());
                    Log.d(TAG, "Notification channel deleted(name: " + mChannel.getName() + ", id: " + mChannel.getId() + ")");
                }
            }
        }
    }

    public static class PreO {

        private static int mNotificationId = getRandomNumber();

        public static void createNotification(Service context) {

            // Clear all previous notification.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Clears any earlier disconnected notice so that only the foreground notification
            // remains.
            notificationManager.cancelAll();

            //Intent for notification action
            PendingIntent contentPI = getLaunchActivityPI(context);

            // Create the "Stop" action button for the notification
            //Intent for notification action
            PendingIntent destroyServicePI = getStopServicePI(context);
            NotificationCompat.Action stopServiceAction =  new NotificationCompat.Action.Builder(STOP_ACTION_ICON,
                    getNotificationStopActionText(context) ,destroyServicePI).build();


            // Same content and stop action as the O path, with no channel because pre-O versions
            // have none.
            Notification serviceNotification = new NotificationCompat.Builder(context)
                    .setContentTitle(getNotificationTitle(context))
                    .setSmallIcon(SMALL_ICON)
                    .setContentText(getNotificationContent(context))
                    .setContentIntent(contentPI)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .addAction(stopServiceAction)
                    .build();

            context.startForeground(ONGOING_NOTIFICATION_ID, serviceNotification);
        }

        public static void createNotificationDisconnected(Service service){
            //Intent for notification action
            PendingIntent contentPI = getLaunchActivityPI(service);

            Notification notification = new NotificationCompat.Builder(service)
                    .setContentTitle(service.getString(R.string.notification_santi_disconn_title))
                    .setSmallIcon(SMALL_ICON)
                    .setContentText(getNotificationContent(service))
                    .setContentIntent(contentPI)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .build();

            NotificationManager notificationManager = service.getSystemService(NotificationManager.class);

            // clear all previous notification.
            notificationManager.cancelAll();

            // Uses id 999, the same as ONGOING_NOTIFICATION_ID.
            notificationManager.notify(mNotificationId, notification);
        }
    }

    /**
     * Service notification content getters
     */

    private static String getNotificationContent(Service context){
        return context.getString(R.string.notification_santi_conn_content);
    }

    private static String getNotificationTitle(Service context){
        return context.getString(R.string.notification_santi_conn_title);
    }

    private static String getNotificationStopActionText(Service context){
        // Reuses the sleep-mode stop label, so both services show the same button text.
        return context.getString(R.string.notification_sleep_mode_stop_action);
    }

    public static boolean isPreAndroidO(){
        // True for API 25 and below, where channels do not exist.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1;
    }

    public static int getRandomNumber(){
        return 999;
    }

}
