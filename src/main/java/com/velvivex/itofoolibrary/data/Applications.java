/*
 * Finds an application object by its "appid" in a JSON array.
 */
package com.velvivex.itofoolibrary.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lookups in a community's list of web applications ({"appid", "name", "type", "uri", ...}).
 */
public class Applications
{
	/**
	 * The application whose "appid" is name, or null when the community may not use it.
	 */
	public static JSONObject getAppJSONObject(JSONArray applications, String name)
	{
		if(null == applications || null == name)
			return null;
		// Linear scan; entries that are not objects are skipped, and the first match wins.
		for(int i = 0; i < applications.length(); i++)
		{
			JSONObject app = applications.optJSONObject(i);
			if(null != app && name.equals(app.optString("appid")))
				return app;
		}
		return null;
	}
}
