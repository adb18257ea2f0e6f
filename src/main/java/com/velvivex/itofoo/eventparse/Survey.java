/*
 * Parses a questionnaire event into its subtype, its key and a Questionnaire model. It keeps the
 * whole source event, so encodeProtocolAndLocalData can start from it and overwrite only the
 * fields it knows. An unknown subtype yields no Survey at all.
 */
package com.velvivex.itofoo.eventparse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A questionnaire event: {"subtype", "key", "questionnaire":{"subject", "endtime", ...the fields of
 * its model}}.
 * The key is shared by the events one questionnaire sends to several children. Fields this class
 * does not know are kept as they are.
 */
public class Survey
{
	public String subtype;
	public String key;
	public Questionnaire qModel;
	private JSONObject mSource = new JSONObject();

	public Survey(String subtype)
	{
		this.subtype = subtype;
		this.qModel = Questionnaire.create(subtype);
	}

	/** Null for a missing event or one of a subtype this app does not know. */
	public static Survey parse(JSONObject event)
	{
		if(event == null)
			return null;
		Survey survey = new Survey(event.optString("subtype", null));
		// Questionnaire.create gives null for an unknown subtype, and such an event is dropped
		// here.
		if(survey.qModel == null)
			return null;
		survey.mSource = MedicineAuth.copy(event);
		survey.key = event.optString("key", null);
		JSONObject questionnaire = event.optJSONObject("questionnaire");
		// A missing questionnaire is parsed as an empty object, so the model's fields stay null
		// instead of the parse failing.
		survey.qModel.parse(questionnaire != null ? questionnaire : new JSONObject());
		return survey;
	}

	/**
	 * The event to send: the protocol fields and, for alternatives whose photo is still a local
	 * file, "photo_local_file" for the upload.
	 */
	public JSONObject encodeProtocolAndLocalData()
	{
		JSONObject event = MedicineAuth.copy(mSource);
		try
		{
			event.put("subtype", subtype);
			if(key != null)
				event.put("key", key);
			if(qModel != null)
			{
				// The questionnaire object is rebuilt from the model alone, with the local photo
				// files included.
				JSONObject questionnaire = new JSONObject();
				qModel.encode(questionnaire, true);
				event.put("questionnaire", questionnaire);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return event;
	}
}
