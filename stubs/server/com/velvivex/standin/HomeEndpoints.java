/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A child's home screens: each child's latest event (GET /v1/kindergarten/{k}/babyevent/last/
 * ?babyids=1,2, from the stored "events", entries {"eventid","time","baby":{"babyid"}}) and a
 * child's growth record (QUERYGROWTHHISTORY {"babyid"}, from the stored "growth" measurements
 * {"babyid","time","height","weight","head"}).
 */
public class HomeEndpoints
{
	public static void register(Endpoints e)
	{
		e.rest("GET", "/v1/kindergarten/{k}/babyevent/last/", HomeEndpoints::lastEvents);
	}

	static Reply lastEvents(Request req)
	{
		JSONArray result = new JSONArray();
		String ids = req.query.get("babyids");
		if (ids != null)
		{
			for (String id : ids.split(","))
			{
				JSONObject last = latestEventOf(req.store, Integer.parseInt(id.trim()));
				if (last != null)
				{
					result.put(last);
				}
			}
		}
		JSONObject body = new JSONObject();
		Store.put(body, "events", result);
		return Reply.json(200, body);
	}

	/** The child's event with the highest id, as {"babyid","eventid","time"}; null for none. */
	static JSONObject latestEventOf(Store store, int babyId)
	{
		synchronized (store)
		{
			JSONArray events = store.array("events");
			JSONObject latest = null;
			for (int i = 0; i < events.length(); i++)
			{
				JSONObject event = events.optJSONObject(i);
				JSONObject baby = (event != null) ? event.optJSONObject("baby") : null;
				if (baby != null && baby.optInt("babyid") == babyId
						&& (latest == null || event.optInt("eventid") > latest.optInt("eventid")))
				{
					latest = event;
				}
			}
			if (latest == null)
			{
				return null;
			}
			JSONObject last = new JSONObject();
			Store.put(last, "babyid", babyId);
			Store.put(last, "eventid", latest.optInt("eventid"));
			Store.put(last, "time", latest.opt("time"));
			return last;
		}
	}
}
