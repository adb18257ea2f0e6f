/*
 * Round-trips a first-version medicine authorization over a kept copy of its JSON, writing the
 * time, confirmer and signature back over that copy. copy() is also the deep-copy helper that the
 * V2 medicine classes use.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.data.BabyEvent;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A medicine authorization (first version) a guardian sends: {"time1", "sign", "confirmer", ...}.
 * Fields this class does not know are kept as they are.
 */
public class MedicineAuth
{
	public GregorianCalendar time1;
	public Modifier confirmer;
	/**
	 * The signature is read from and written to the event's "sign" key through this model.
	 */
	public final SinglePhotoModel signatureModel = new SinglePhotoModel("sign");
	private JSONObject mSource = new JSONObject();

	/** A missing start time is now. */
	public static MedicineAuth parseByJSONObject(JSONObject event)
	{
		MedicineAuth auth = new MedicineAuth();
		if(event != null)
		{
			auth.mSource = copy(event);
			auth.time1 = BabyEvent.parseDateTimeValue(event.optJSONObject("time1"));
			auth.confirmer = Modifier.parse(event.optJSONObject("confirmer"));
			auth.signatureModel.parse(event);
		}
		if(auth.time1 == null)
			auth.time1 = new GregorianCalendar();
		return auth;
	}

	public JSONObject encodeToJSONObject()
	{
		// Works on a copy so that mSource is never changed and repeated encodes start from the
		// same source.
		JSONObject event = copy(mSource);
		try
		{
			event.put("time1", BabyEvent.createJSONObject(time1));
			Modifier.put(event, "confirmer", confirmer);
			signatureModel.encodeToJSONObject(event);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return event;
	}

	/**
	 * The argument must be non-null, since toString() is called on it. A failed re-parse returns
	 * an empty object, losing every unknown key.
	 */
	static JSONObject copy(JSONObject obj)
	{
		try
		{
			return new JSONObject(obj.toString());
		}
		catch(JSONException e)
		{
			return new JSONObject();
		}
	}
}
