/*
 * Base WorkManager worker that fires at a scheduled time, posts a system notification and, while
 * the app's main screen is active, shows an in-app alert. The target time travels as a long in the
 * input Data built by createTimeData; doWork reads it back, formats it as hours and minutes, and
 * acts only if it falls on the current day. Subclasses supply the notification text, extra setup
 * of the launch intent and the alert itself. A positive BlockAccessActivity check suppresses the
 * notification, and a BlockAccessActivity on top suppresses the alert.
 */
package com.velvivex.toddlercare.worker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velvivex.itofoo.notification.Channel;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.toddlercare.BlockAccessActivity;
import com.velvivex.toddlercare.R;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public abstract class TimeWorker extends Worker {
    /**
     * Key shared by createTimeData and getTimeData; both must use it for the time to survive the
     * trip.
     */
    static final String DATA_TIME = "data_time";
    /**
     * 24-hour hours and minutes, so 2:05 pm shows as "14:05".
     */
    static final String TIME_FORMATTER = "HH:mm";

    public TimeWorker(Context context, WorkerParameters workerParams2) {
        super(context, workerParams2);
    }

    /**
     * Package-private so TimeManager can build the input for the requests it enqueues.
     */
    static Data createTimeData(long time) {
        Data.Builder builder = new Data.Builder();
        builder.putLong(DATA_TIME, time);
        return builder.build();
    }

    GregorianCalendar getTimeData() {
        Data inputData = getInputData();
        // A missing key yields 0, so without input the calendar holds the epoch start.
        long time = inputData.getLong(DATA_TIME, 0);
        GregorianCalendar timeCalendar = new GregorianCalendar();
        timeCalendar.setTimeInMillis(time);
        return timeCalendar;
    }

    @SuppressLint("SimpleDateFormat")
    @NonNull
    @Override
    public Result doWork() {
        GregorianCalendar timeCalendar = getTimeData();
        // WorkManager delays are minimums, so a job run after midnight does nothing here and still
        // reports success.
        if (CalendarUtility.isToday(timeCalendar)) {
            // Formatted in the device's default time zone and locale; a new formatter is made per
            // run.
            SimpleDateFormat timeFormatter = new SimpleDateFormat(TIME_FORMATTER);
            String time = timeFormatter.format(timeCalendar.getTime());

            // The notification and the alert are gated separately, so the alert can still show
            // when the notification is suppressed.
            if (!BlockAccessActivity.checkBlockQuery()) {
                createNotification(time);
            }

            final int activeCount = BaseApplication.sharedApplication().getMainActivityActiveCount();
            if (activeCount > 0) {
                // This runs on the worker's background thread, so showTimeAlert is called from
                // that thread, not the main one.
                Activity activity = BaseApplication.sharedApplication().getTopActivity();
                if (!(activity instanceof BlockAccessActivity) && activity instanceof FragmentActivity) {
                    showTimeAlert((FragmentActivity) activity, time);
                }
            }
        }

        // Success is returned on every path, skipped or not, so WorkManager never retries the job.
        return Result.success();
    }

    public void createNotification(String time) {
        try {
            final Context context = getApplicationContext();
            NotificationManager mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, BaseApplication.sharedApplication().getMainActivityClass());
            // The hook runs before the action, category and flags are set; setAction and setFlags
            // then replace any action or flags it set.
            onInitializeNotificationIntent(notificationIntent);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // A new task is required because the intent starts from a non-activity context;
            // resetting the task brings the app up in its launcher state.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent contentIntent;
            // From Android 12 a PendingIntent must declare mutability, hence FLAG_IMMUTABLE on
            // that branch only.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(context, Channel.generateRequestCode(),
                        notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                contentIntent = PendingIntent.getActivity(context, Channel.generateRequestCode(),
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            String text = getNotificationText(context, time);
            Notification mNotification;
            // From Android 8 a notification needs a channel id; the older branch sets the default
            // sound directly instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotification = new Notification.Builder(context, Channel.getNotificationAppDefaultId(context))
                        .setSmallIcon(R.drawable.ic_toddler)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(text)
                        .setContentIntent(contentIntent)
                        .setShowWhen(true)
                        .setAutoCancel(true).build();
            } else {
                mNotification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_toddler)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(text)
                        .setContentIntent(contentIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setShowWhen(true)
                        .setAutoCancel(true).build();
            }

            // The id comes from Channel.generateNotificationSN, so each post uses whatever id that
            // call returns.
            mNotificationManager.notify(Channel.generateNotificationSN(), mNotification);
        } catch (Exception e) {
            // Any failure here is only printed; doWork still returns success.
            e.printStackTrace();
        }
    }

    /**
     * Text for the notification body, given the formatted "HH:mm" time.
     */
    protected abstract String getNotificationText(Context context, String time);
    /**
     * Lets a subclass add extras to the launch intent before the launcher settings are applied.
     */
    protected abstract void onInitializeNotificationIntent(Intent intent);
    /**
     * Shows the in-app alert on the top FragmentActivity with the formatted time.
     */
    protected abstract void showTimeAlert(FragmentActivity activity, String time);
}
