/*
 * Static helpers that read fields out of a group's JSON and return an empty string or null instead
 * of throwing when a level is missing. getIMGroupName uses the top-level name first and falls back
 * to the one inside basicinfo.
 */
package com.velvivex.itofoolibrary.interlocution;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reading an interlocution group of the IM gateway: {"groupid", "name", "extra":{"basicinfo":
 * {"id", "isopen", "name", "teachers":[...], "children":[{..., "guardians":[...]}]}}}.
 */
public class InterlocutionGroup
{
	public static String getIMGroupName(JSONObject group)
	{
		if(null == group)
			return "";
		String name = group.optString("name", "");
		// An empty top-level name, e.g. {"name":""}, falls through to extra.basicinfo.name. A
		// missing extra or basicinfo gives an empty string.
		if(name.isEmpty())
		{
			JSONObject extra = group.optJSONObject("extra");
			JSONObject basicInfo = (null != extra) ? extra.optJSONObject("basicinfo") : null;
			name = (null != basicInfo) ? basicInfo.optString("name", "") : "";
		}
		return name;
	}
	
	/**
	 * The staff of the group, from its basicinfo; null when there is none.
	 */
	public static JSONArray getInterlocutionGroupTeachers(JSONObject basicInfo)
	{
		return (null != basicInfo) ? basicInfo.optJSONArray("teachers") : null;
	}
	
	/**
	 * The children of the group with their guardians, from its basicinfo; null when there is none.
	 */
	public static JSONArray getInterlocutionGroupChildren(JSONObject basicInfo)
	{
		return (null != basicInfo) ? basicInfo.optJSONArray("children") : null;
	}
}
