/*
 * Posts alert notifications from a Service on a single shared channel. On Android 8.0 and later,
 * createNotificationChannel must run before showTemperatureWarningNoti, because a notification
 * posted to an unregistered channel is not shown there. Tapping the notification opens
 * MainActivity with a tab extra and dismisses the notification.
 */
package com.zenvavan.android.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.zenvavan.android.R
import com.zenvavan.android.activities.MainActivity

class AlertNotifications {

    companion object {

        private const val TAG = "AlertNotifications"

        /**
         * This ID is the channel's key. If it changes, the old channel stays registered and the
         * new one does not exist until createNotificationChannel runs again.
         */
        const val NOTI_CHANNEL_ID = "notification channel for alerts"

        /**
         * Because the ID is fixed, each new temperature warning replaces the one already showing
         * instead of adding another.
         */
        private const val TEMP_NOTI_ID = 1

        fun createNotificationChannel(context: Service) {

            // Channels exist only from API 26. On older versions nothing is registered, and the
            // builder's priority setting governs how the notification is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val name = context.getString(R.string.alert_channel)
                val descriptionText = context.getString(R.string.alert_channel_desc)
                val importance = NotificationManager.IMPORTANCE_DEFAULT

                val mChannel = NotificationChannel(NOTI_CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }

                // Register the channel with the system
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)
            }
        }

        fun showTemperatureWarningNoti(context: Service, contentText: String) {

            val intent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP together with SINGLE_TOP hands the intent to a MainActivity already at
                // the top of the stack instead of starting a new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("extra_name_req_act_tab", 0)
            }

            // With a fixed request code of 0 and FLAG_UPDATE_CURRENT, repeated calls update the
            // extras of one shared PendingIntent.
            val pendingIntent: PendingIntent =
                PendingIntent.getActivity(
                    context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

            val builder = NotificationCompat.Builder(context, NOTI_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_speaker)
                .setContentTitle(context.getString(R.string.temperatureSettings_tempContainer_headingContainer_heading))
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            with(NotificationManagerCompat.from(context)) {
                notify(TEMP_NOTI_ID, builder.build())
            }
        }
    }
}
