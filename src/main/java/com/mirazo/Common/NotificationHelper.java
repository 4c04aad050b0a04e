/*
 * Posts the app's single notification. On Android 8 and later it first registers a
 * default-importance channel named after the app. It then builds the notification with the app
 * name as title, the text in both short and expanded form, and a tap target. Every post uses the
 * same id, so a new notification replaces the previous one rather than adding another.
 */
package com.mirazo.Common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationHelper
{
    private static final String ChannelId = "backup_restore";
    /**
     * With this fixed id, each call replaces the notification posted before it.
     */
    private static final int NotificationId = 1;

    /**
     * Posts the app's notification with the text; tapping it starts the intent. An ongoing
     * notification cannot be swiped away.
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(Context context, Intent intent, int icon, String text, boolean ongoing)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder;
        if (SdkHelper.getSdkVersion() >= Build.VERSION_CODES.O)
        {
            // Creating a channel that already exists adds no second channel, so this can run on
            // every post.
            manager.createNotificationChannel(new NotificationChannel(ChannelId, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, ChannelId);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        // With request code 0 every content intent shares one PendingIntent; updating it makes a
        // tap deliver the newest intent's extras, such as the message to display.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (SdkHelper.getSdkVersion() >= Build.VERSION_CODES.M)
        {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, flags))
                .setAutoCancel(!ongoing)
                .setOngoing(ongoing);
        manager.notify(NotificationId, builder.build());
    }
}
