/*
 * Part of the stand-in for the JPush push service (not a JPush API class): it plays the service's
 * side of a push reaching this device, so that a test or a try can drive delivery. A push with an
 * alert and its extras (a JSON string) is broadcast as received and shown as a notification; tapping
 * the notification broadcasts it as opened, which is what the app's receiver acts on.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PushDelivery
{
    private static final String CHANNEL_ID = "jpush";
    private static int sNextNotificationId = 1;

    /**
     * Delivers a push to this device. Returns the notification id, or 0 when push is not
     * initialized or is stopped (then nothing reaches the app).
     */
    public static int deliverNotification(Context context, String alert, String extras)
    {
        if (!JPushInterface.isReceiving())
        {
            return 0;
        }
        int id;
        synchronized (PushDelivery.class)
        {
            id = sNextNotificationId++;
        }
        JPushInterface.sendToApp(context, pushIntent(JPushInterface.ACTION_NOTIFICATION_RECEIVED, id, alert, extras));

        Intent opened = pushIntent(JPushInterface.ACTION_NOTIFICATION_OPENED, id, alert, extras);
        opened.setPackage(context.getPackageName());
        opened.addCategory(context.getPackageName());
        PendingIntent tap = PendingIntent.getBroadcast(context, id, opened,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(alert)
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
        return id;
    }

    private static Intent pushIntent(String action, int id, String alert, String extras)
    {
        return new Intent(action)
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, id)
                .putExtra(JPushInterface.EXTRA_ALERT, alert)
                .putExtra(JPushInterface.EXTRA_EXTRA, extras);
    }
}
