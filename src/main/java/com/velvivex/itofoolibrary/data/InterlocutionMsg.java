/*
 * Wraps one topic's JSON object and reads each field from it on every call, so getters follow
 * later changes to that object. Only the read flag is cached, taken once at construction. setRead
 * updates the cached flag and the JSON together so both agree.
 */
package com.velvivex.itofoolibrary.data;

import java.util.GregorianCalendar;

import org.json.JSONObject;

import android.content.Context;
import android.text.format.DateUtils;

import com.velvivex.itofoolibrary.network.Network;

/**
 * An interlocution topic: {"id", "babyid", "userid", "identity", "replyto", "content",
 * "contenttype", "createtime", "modifytime", "verifiedmaxtime", "read" (1/0), "verified" (1/0)}.
 * A time the topic lacks reads as the epoch.
 */
public class InterlocutionMsg
{
	final JSONObject mJson;
	private boolean mRead;
	
	InterlocutionMsg(JSONObject json)
	{
		mJson = json;
		// Read once here; later changes to "read" in the JSON are not seen by isRead.
		mRead = Network.parseBooleanExValue(json, "read", false);
	}
	
	public int getId()
	{
		return Network.parseIntValue(mJson, "id", 0);
	}
	
	public int getBabyId()
	{
		return Network.parseIntValue(mJson, "babyid", 0);
	}
	
	public BabyInformation getBabyInfo()
	{
		BabyList list = BabyList.getInstance();
		// Null when BabyList is not available or does not know the child.
		return (null != list) ? list.getBabyById(getBabyId()) : null;
	}
	
	public int getUserId()
	{
		return Network.parseIntValue(mJson, "userid", 0);
	}
	
	public int getIdentity()
	{
		return Network.parseIntValue(mJson, "identity", 0);
	}
	
	public String getContent()
	{
		return Network.parseStringValue(mJson, "content", "");
	}
	
	/** When the topic or a reply to it last changed. */
	public GregorianCalendar getModified()
	{
		return parseTime("modifytime");
	}
	
	/** When the newest of its messages waiting for review was written. */
	public GregorianCalendar getVerifiedMaxTime()
	{
		return parseTime("verifiedmaxtime");
	}
	
	private GregorianCalendar parseTime(String key)
	{
		GregorianCalendar time = BabyEvent.parseDateTimeValue(mJson.opt(key));
		if(null == time)
		{
			time = new GregorianCalendar();
			time.setTimeInMillis(0);
		}
		return time;
	}
	
	public boolean isRead()
	{
		return mRead;
	}
	
	void setRead()
	{
		mRead = true;
		// The JSON is updated as well, so anything built from mJson also shows the topic as read.
		Network.jsonObjectPut(mJson, "read", 1);
	}
	
	/**
	 * The time, with the date when it is not today.
	 */
	public static String formatDateTimeString(GregorianCalendar time, Context context)
	{
		if(null == time)
			return "";
		// For example, a time from today shows only the clock time, while one from yesterday also
		// gets its date.
		int flags = DateUtils.FORMAT_SHOW_TIME;
		if(!DateUtils.isToday(time.getTimeInMillis()))
			flags |= DateUtils.FORMAT_SHOW_DATE;
		return DateUtils.formatDateTime(context, time.getTimeInMillis(), flags);
	}
}
