/*
 * Reads and writes settings in a SharedPreferences file chosen by the logged-in user id, so each
 * account sees its own values. Every method goes through preferences(), which reopens the file
 * when the id changes or after onLogout. JSON values are stored as their string form and read back
 * through Network. Per-child values use keys prefixed with the child's id.
 */
package com.velvivex.itofoolibrary.data;

import java.util.GregorianCalendar;

import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The user's settings on this device, kept per account: plain values by key, JSON objects by
 * key (of which single booleans can be read and written), and values per child.
 */
public class Setting
{
	public static final Setting sInstance = new Setting();
	
	private SharedPreferences mPreferences;
	private int mUserId;
	
	private synchronized SharedPreferences preferences()
	{
		int userId = Network.getInstance().getUserId();
		// Example: after user 12 logs out and user 34 logs in, the id differs, so "Setting_34" is
		// opened instead of "Setting_12".
		if(null == mPreferences || userId != mUserId)
		{
			mUserId = userId;
			mPreferences = BaseApplication.sharedApplication().getSharedPreferences("Setting_" + userId, Context.MODE_PRIVATE);
		}
		return mPreferences;
	}
	
	public String getSettingByKey(String key)
	{
		return preferences().getString(key, null);
	}
	
	/**
	 * A null value removes the key instead of storing null. Writes use apply(), which updates the
	 * in-memory values at once and writes to disk in the background.
	 */
	public void setSettingWithKeyValue(String key, String value)
	{
		if(null == value)
			preferences().edit().remove(key).apply();
		else
			preferences().edit().putString(key, value).apply();
	}
	
	public JSONObject getJSONObjectSettingByKey(String key)
	{
		return Network.parseJSONObject(getSettingByKey(key));
	}
	
	public void setJSONObjectSettingByKey(String key, JSONObject value)
	{
		setSettingWithKeyValue(key, (null != value) ? value.toString() : null);
	}
	
	public boolean getBooleanSettingByKeyJSONObject(String key, String name, boolean defaultValue)
	{
		JSONObject json = getJSONObjectSettingByKey(key);
		return (null != json) ? Network.parseBooleanExValue(json, name, defaultValue) : defaultValue;
	}
	
	public void setBooleanSettingByKeyJSONObject(String key, String name, boolean value)
	{
		// Other names in the stored object are kept and only name is set; with nothing stored, a
		// new object is started.
		JSONObject json = getJSONObjectSettingByKey(key);
		if(null == json)
			json = new JSONObject();
		Network.jsonObjectPut(json, name, value);
		setJSONObjectSettingByKey(key, json);
	}
	
	private static String babyKey(int babyId, String key)
	{
		// Example: child 7 and key "lastsleep" give "7.lastsleep", so two children never share a
		// value.
		return babyId + "." + key;
	}
	
	public long getLongSettingByBabyKey(int babyId, String key, long defaultValue)
	{
		return preferences().getLong(babyKey(babyId, key), defaultValue);
	}
	
	public void setLongSettingByBabyKey(int babyId, String key, long value)
	{
		preferences().edit().putLong(babyKey(babyId, key), value).apply();
	}
	
	public GregorianCalendar getCalendarSettingByBabyKey(int babyId, String key)
	{
		// -1 marks a missing value, and any stored negative time also reads back as null.
		long millis = preferences().getLong(babyKey(babyId, key), -1L);
		if(millis < 0)
			return null;
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(millis);
		return calendar;
	}
	
	/**
	 * A null calendar removes the value.
	 */
	public void setCalendarSettingByBabyKey(int babyId, String key, GregorianCalendar calendar)
	{
		if(null == calendar)
			preferences().edit().remove(babyKey(babyId, key)).apply();
		else
			preferences().edit().putLong(babyKey(babyId, key), calendar.getTimeInMillis()).apply();
	}
	
	/**
	 * The next account reads its own settings.
	 */
	public synchronized void onLogout()
	{
		// Only drops the cached file; the settings on disk stay for that account's next login.
		mPreferences = null;
	}
}
