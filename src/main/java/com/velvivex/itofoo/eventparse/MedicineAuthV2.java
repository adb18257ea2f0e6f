/*
 * Round-trips a V2 medicine authorization. parse copies the source, turns each object in "explain"
 * into a MedicineV2, and reads the confirmer together with its signature from inside the confirmer
 * object. encode rebuilds "explain" and "confirmer" completely over a copy of the source, so other
 * unknown keys survive.
 */
package com.velvivex.itofoo.eventparse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A medicine authorization (V2) a guardian sends: {"explain":[medicine...], "confirmer":{"id",
 * "name", "time", "sign"}, "canceled":{...}, ...}. The teacher who confirms it signs inside
 * "confirmer". Fields this class does not know are kept as they are.
 */
public class MedicineAuthV2
{
	public ArrayList<MedicineV2> explain = new ArrayList<MedicineV2>();
	public Modifier confirmer;
	public final SinglePhotoModel confirmerSignModel = new SinglePhotoModel("sign");
	/** Set when the guardian cancelled the authorization (only with an "id"). */
	public Modifier canceled;
	private JSONObject mSource = new JSONObject();

	public static MedicineAuthV2 parseByJSONObject(JSONObject event)
	{
		MedicineAuthV2 auth = new MedicineAuthV2();
		// A null event gives an empty authorization with no medicines and no confirmer.
		if(event == null)
			return auth;
		auth.mSource = MedicineAuth.copy(event);
		JSONArray array = event.optJSONArray("explain");
		if(array != null)
		{
			for(int i = 0; i < array.length(); i++)
			{
				JSONObject item = array.optJSONObject(i);
				// Entries that are not objects are skipped, and they are lost on encode because
				// "explain" is rewritten from this list.
				if(item != null)
					auth.explain.add(MedicineV2.parse(item));
			}
		}
		JSONObject confirmer = event.optJSONObject("confirmer");
		auth.confirmer = Modifier.parse(confirmer);
		// The signature lives inside "confirmer", not at the event level as in the first version.
		auth.confirmerSignModel.parse(confirmer);
		auth.canceled = Modifier.parse(event.optJSONObject("canceled"));
		return auth;
	}

	public JSONObject encodeToJSONObject()
	{
		JSONObject event = MedicineAuth.copy(mSource);
		try
		{
			JSONArray array = new JSONArray();
			for(MedicineV2 medicine : explain)
				array.put(medicine.encode());
			event.put("explain", array);
			if(confirmer == null)
			{
				// With no confirmer the whole key goes, taking any earlier signature with it.
				event.remove("confirmer");
			}
			else
			{
				JSONObject jsonConfirmer = confirmer.encode();
				// The signature is added to the freshly encoded confirmer object before it is
				// stored, so it ends up nested under "confirmer".
				confirmerSignModel.encodeToJSONObject(jsonConfirmer);
				event.put("confirmer", jsonConfirmer);
			}
			Modifier.put(event, "canceled", canceled);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return event;
	}
}
