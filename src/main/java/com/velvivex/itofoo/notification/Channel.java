/*
 * Hands out increasing ids for notifications and request codes for pending intents. On Android O
 * and later it also creates the default notification channel the first time the id is asked for.
 */
package com.velvivex.itofoo.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.velvivex.itofoolibrary.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's notification channel, and the numbers that keep its notifications and their pending
 * intents apart.
 */
public class Channel
{
	private static final String APP_DEFAULT_ID = "app_default";
	/**
	 * Both counters start at 0 and incrementAndGet returns the new value, so the first code and
	 * the first id are 1. They are atomic, so callers on different threads never get the same
	 * number within one process.
	 */
	private static final AtomicInteger sRequestCode = new AtomicInteger();
	private static final AtomicInteger sNotificationSN = new AtomicInteger();

	/** A new request code for each pending intent, so one never replaces another's extras. */
	public static int generateRequestCode()
	{
		return sRequestCode.incrementAndGet();
	}

	/** A new id for each notification, so one never replaces another. */
	public static int generateNotificationSN()
	{
		return sNotificationSN.incrementAndGet();
	}

	/** The id of the app's default channel; from Android O the channel is created first. */
	public static String getNotificationAppDefaultId(Context context)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created only when it is missing, so later calls cost only a lookup.
			if(manager != null && manager.getNotificationChannel(APP_DEFAULT_ID) == null)
			{
				manager.createNotificationChannel(new NotificationChannel(APP_DEFAULT_ID,
						context.getString(R.string.protocol_notification_channel_default),
						NotificationManager.IMPORTANCE_DEFAULT));
			}
		}
		return APP_DEFAULT_ID;
	}
}
