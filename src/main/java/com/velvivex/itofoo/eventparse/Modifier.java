/*
 * Reads and writes the record of who confirmed, changed or cancelled an event, kept as a nested
 * JSON object under a key of the event. parse turns that object into a Modifier, encode builds it
 * back, and put stores it in the event or drops the key.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.data.BabyEvent;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who confirmed, changed or cancelled an event sent by a guardian, and when:
 * {"id", "name", "time"}.
 */
public class Modifier
{
	public int id;
	public String name;
	public GregorianCalendar time;

	public Modifier()
	{
	}

	/** Null for a missing object or one without an id. */
	static Modifier parse(JSONObject obj)
	{
		// Without an id the record counts as absent, so callers get null rather than a Modifier
		// with id 0.
		if(obj == null || !obj.has("id"))
			return null;
		Modifier modifier = new Modifier();
		modifier.id = obj.optInt("id");
		modifier.name = obj.optString("name", null);
		modifier.time = BabyEvent.parseDateTimeValue(obj.optJSONObject("time"));
		return modifier;
	}

	JSONObject encode() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		if(name != null)
			obj.put("name", name);
		if(time != null)
			obj.put("time", BabyEvent.createJSONObject(time));
		return obj;
	}

	/** Puts the modifier under the key, or removes the key for null. */
	static void put(JSONObject event, String key, Modifier modifier) throws JSONException
	{
		if(modifier == null)
			event.remove(key);
		else
			event.put(key, modifier.encode());
	}
}
