/*
 * Builds the app's notifications on two channels: a low-importance channel for the persistent
 * foreground-service notification and a high-importance channel for admin notices. On Android 8+,
 * createChannel must have run before either notification is posted, because notifications sent to
 * a channel that does not exist are not shown. Tapping the service notification reopens
 * MainActivity.
 */
package com.welvalor.smsgateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * Channel IDs are stable keys. Once a channel exists, only the user can change its importance,
     * so editing the importance below has no effect on installs that already created it.
     */
    public static final String CHANNEL_ID = "SMS_GATEWAY_CHANNEL";
    public static final String NOTICE_CHANNEL_ID = "ADMIN_NOTICE_CHANNEL";

    /**
     * Creates both notification channels for service status and admin alerts
     */
    public static void createChannel(Context context) {
        // Channels exist only from API 26; on older versions the builders' priority settings apply
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                // Service Channel (Silent)
                NotificationChannel serviceChannel = new NotificationChannel(
                        CHANNEL_ID,
                        "Gateway Service",
                        NotificationManager.IMPORTANCE_LOW
                );
                serviceChannel.setDescription("Shows gateway connection status");

                // Admin Notice Channel (Noisy/Important)
                NotificationChannel noticeChannel = new NotificationChannel(
                        NOTICE_CHANNEL_ID,
                        "Admin Notices",
                        NotificationManager.IMPORTANCE_HIGH
                );
                noticeChannel.setDescription("Important updates from admin");

                // Creating a channel whose ID already exists only updates its name and
                // description, so this can safely run on every start.
                manager.createNotificationChannel(serviceChannel);
                manager.createNotificationChannel(noticeChannel);
            }
        }
    }

    /**
     * Returns the persistent background notification for the foreground service
     */
    public static Notification getNotification(Context context, String statusText) {
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls;
        // FLAG_IMMUTABLE is required when targeting Android 12+.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("Acmegate Gateway: Active")
                .setContentText(statusText)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setOngoing(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Shows a high-priority alert for important admin notices
     */
    public static void showAdminNotice(Context context, String title, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        Notification notice = new NotificationCompat.Builder(context, NOTICE_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_dialog_alert) // Use a warning icon
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        // The fixed ID 202 means each new notice replaces the previous one instead of stacking.
        manager.notify(202, notice);
    }
}
