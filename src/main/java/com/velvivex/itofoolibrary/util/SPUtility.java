/*
 * Reads and writes single values in the default shared preferences, looking the preferences up
 * again on each call. Every write is a one-key edit applied asynchronously, so later reads see it
 * at once while the disk write follows.
 */
package com.velvivex.itofoolibrary.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvivex.itofoolibrary.BaseApplication;

/**
 * The app's settings kept on the device (the default shared preferences of the application).
 */
public class SPUtility
{
	private static SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(BaseApplication.sharedApplication());
	}

	/**
	 * An unset key reads as 0, so a stored zero and no value look the same.
	 */
	public static int getInt(String key)
	{
		return getInt(key, 0);
	}

	public static int getInt(String key, int defValue)
	{
		return preferences().getInt(key, defValue);
	}

	public static void putInt(String key, int value)
	{
		preferences().edit().putInt(key, value).apply();
	}

	/** False when the key was never set. */
	public static boolean getBoolean(String key)
	{
		return preferences().getBoolean(key, false);
	}

	public static void putBoolean(String key, boolean value)
	{
		preferences().edit().putBoolean(key, value).apply();
	}

	public static void putString(String key, String value)
	{
		preferences().edit().putString(key, value).apply();
	}

	public static void remove(String key)
	{
		preferences().edit().remove(key).apply();
	}
}
