/*
 * Round-trips an ask-for-leave event. parse keeps a full copy of the incoming JSON and reads the
 * known fields into public fields. encode starts from a fresh copy of that source and overwrites
 * only the known fields, so unknown keys are written back unchanged.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.data.BabyEvent;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ask-for-leave event: {"time1", "time2", "wholeday":1|0, "reasonindex", "guardianrelation",
 * "confirmer", "modifier", "canceled", ...}. Fields this class does not know are kept as they are.
 */
public class AskForLeave
{
	public GregorianCalendar time1;
	public GregorianCalendar time2;
	public boolean wholeday;
	public String reasonindex;
	public String guardianRelation;
	public Modifier confirmer;
	public Modifier modifier;
	public Modifier canceled;
	private JSONObject mSource = new JSONObject();

	/**
	 * A missing start is now and a missing end is the start, so both times are always set.
	 */
	public static AskForLeave parse(JSONObject event)
	{
		AskForLeave leave = new AskForLeave();
		if(event != null)
		{
			try
			{
				// The copy goes through text, so later changes to the caller's object do not reach
				// mSource. If the copy fails, mSource stays empty.
				leave.mSource = new JSONObject(event.toString());
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			leave.time1 = BabyEvent.parseDateTimeValue(event.optJSONObject("time1"));
			leave.time2 = BabyEvent.parseDateTimeValue(event.optJSONObject("time2"));
			// Accepts both the numeric and the boolean form. encode always writes the field back
			// as 1 or 0.
			leave.wholeday = event.optInt("wholeday", 0) != 0 || event.optBoolean("wholeday", false);
			leave.reasonindex = event.optString("reasonindex", null);
			leave.guardianRelation = event.optString("guardianrelation", null);
			leave.confirmer = Modifier.parse(event.optJSONObject("confirmer"));
			leave.modifier = Modifier.parse(event.optJSONObject("modifier"));
			leave.canceled = Modifier.parse(event.optJSONObject("canceled"));
		}
		if(leave.time1 == null)
			leave.time1 = new GregorianCalendar();
		if(leave.time2 == null)
			leave.time2 = (GregorianCalendar) leave.time1.clone();
		return leave;
	}

	public JSONObject encode()
	{
		JSONObject event = mSource;
		try
		{
			// A new copy on every call leaves mSource untouched, so encode can run more than once
			// with the same result. If the copy throws, the source object itself is returned
			// without the edits.
			event = new JSONObject(mSource.toString());
			event.put("time1", BabyEvent.createJSONObject(time1));
			event.put("time2", BabyEvent.createJSONObject(time2));
			event.put("wholeday", wholeday ? 1 : 0);
			// A null field is skipped, not removed, so a value already in the source remains in
			// the output.
			if(reasonindex != null)
				event.put("reasonindex", reasonindex);
			if(guardianRelation != null)
				event.put("guardianrelation", guardianRelation);
			Modifier.put(event, "confirmer", confirmer);
			Modifier.put(event, "modifier", modifier);
			Modifier.put(event, "canceled", canceled);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return event;
	}
}
