/*
 * Carries a JSONObject through a Parcel as a single string, so each read must sit at the same
 * place in the parcel's order as its write.
 */
package com.velvivex.itofoolibrary.util;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class ParcelableUtility
{
	/**
	 * Writes the object as its JSON text; null is written as a null string.
	 */
	public static void writeJSONObject(Parcel dest, JSONObject json)
	{
		dest.writeString(json == null ? null : json.toString());
	}

	/**
	 * Reads what writeJSONObject wrote; null for a null string or text that is not a JSON object.
	 */
	public static JSONObject readJSONObject(Parcel in)
	{
		String text = in.readString();
		if(text == null) {
			return null;
		}
		try {
			// A parse failure is logged and read as null, the same as a written null.
			return new JSONObject(text);
		} catch(JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
