/*
 * Holds one IM message. A message built locally by the constructor or msgFromImage has no id and
 * the current time. One built by msgFromQuery carries its id, server time and deleted flag.
 * toJSONObject gives the body that GroupList.sendGroupMessage posts, and GroupList fills in id and
 * time from the reply; until then isLocal is true. getMediaUrl yields the path or url that
 * GroupList uploads for an image message.
 */
package com.velvivex.itofoolibrary.im;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.text.format.DateUtils;

import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;

/**
 * One message of an IM group. A message made here has no id until the gateway stored it; an
 * image message's content is {"url": path}.
 */
public class ChatMessage
{
	public String id;
	public int from;
	public String contentType;
	public String content;
	public JSONObject from_extra;
	public GregorianCalendar time;
	public int deleted;
	
	public ChatMessage(int userId, String content, String contentType, JSONObject fromExtra, String id)
	{
		this.from = userId;
		this.content = content;
		this.contentType = contentType;
		this.from_extra = fromExtra;
		this.id = id;
		// Starts as now; msgFromQuery and GroupList replace it with the server time.
		this.time = new GregorianCalendar();
	}
	
	/**
	 * An image message; text goes beside the url.
	 */
	public static ChatMessage msgFromImage(int userId, String text, String url, JSONObject fromExtra)
	{
		JSONObject content = new JSONObject();
		try
		{
			content.put("url", url);
			// The text is added only when non-empty: msgFromImage(1, "", "/a.jpg", null) gives the
			// content {"url":"/a.jpg"}.
			if(null != text && !text.isEmpty())
				content.put("text", text);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// A null id, so the new message is local.
		return new ChatMessage(userId, content.toString(), Mime.MIME_IMAGE.getMimeType(), fromExtra, null);
	}
	
	public static ChatMessage msgFromQuery(IMMessage msg)
	{
		ChatMessage message = new ChatMessage(msg.from, msg.content, msg.contentType, msg.fromExtra, msg.id);
		// msgTime is in seconds and may have a fraction; 1.5 becomes 1500 ms.
		message.time.setTimeInMillis((long)(msg.msgTime * 1000));
		message.deleted = msg.deleted;
		return message;
	}
	
	/**
	 * The message as the gateway takes it.
	 */
	JSONObject toJSONObject()
	{
		JSONObject json = new JSONObject();
		try
		{
			// A local message has no id, so none is sent.
			if(null != id)
				json.put("id", id);
			json.put("from", from);
			JSONObject body = new JSONObject();
			body.put("content-type", contentType);
			body.put("content", content);
			json.put("body", body);
			if(null != from_extra)
				json.put("fromextra", from_extra);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}
	
	public String getContent()
	{
		return content;
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	public int getUserId()
	{
		return from;
	}
	
	public JSONObject getFromExtra()
	{
		return from_extra;
	}
	
	public boolean isdeleted()
	{
		// Any non-zero value counts as deleted.
		return deleted != 0;
	}
	
	/**
	 * Not yet stored by the gateway.
	 */
	public boolean isLocal()
	{
		// An empty id counts as local, like null.
		return null == id || id.isEmpty();
	}
	
	/**
	 * The url of an image message (its content when that is not JSON).
	 */
	public String getMediaUrl()
	{
		JSONObject json = Network.parseJSONObject(content);
		// Content that does not parse as a JSON object is taken as the url itself; a JSON object
		// without "url" gives null.
		return (null != json) ? json.optString("url", null) : content;
	}
	
	public boolean isSameDay(ChatMessage other)
	{
		// Compares the year and the day of the year, so the same calendar date in two different
		// years is not the same day.
		return null != other && null != time && null != other.time
				&& time.get(Calendar.YEAR) == other.time.get(Calendar.YEAR)
				&& time.get(Calendar.DAY_OF_YEAR) == other.time.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * The time, with the date when it is not today.
	 */
	public String formatDateTimeString(Context context)
	{
		int flags = DateUtils.FORMAT_SHOW_TIME;
		// A message from today shows only its time; one from an earlier day also shows its date.
		if(!DateUtils.isToday(time.getTimeInMillis()))
			flags |= DateUtils.FORMAT_SHOW_DATE;
		return DateUtils.formatDateTime(context, time.getTimeInMillis(), flags);
	}
}
