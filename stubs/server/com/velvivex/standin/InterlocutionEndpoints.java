/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts of interlocution topics (the data's "topics": {"id", "babyid", "userid", "identity",
 * "verified", "readers":[user ids], ...}). Commands: QUERYINTERLOCUTIONTOPICCOUNT {"type",
 * "communityid"} -> {"counts":[{"babyid","count"}], "verifiedcount"}; QUERYINTERLOCUTIONUNREAD
 * {"type", "id"} -> {"unread", "counts":[...]} (topics the caller has not read).
 */
public class InterlocutionEndpoints
{
	public static void register(Endpoints e)
	{
		e.command("QUERYINTERLOCUTIONTOPICCOUNT", req -> counts(req, false));
		e.command("QUERYINTERLOCUTIONUNREAD", req -> counts(req, true));
	}

	private static boolean readBy(JSONObject topic, int userId)
	{
		JSONArray readers = topic.optJSONArray("readers");
		for (int i = 0; readers != null && i < readers.length(); i++)
		{
			if (readers.optInt(i) == userId)
			{
				return true;
			}
		}
		return false;
	}

	static Reply counts(Request req, boolean unreadOnly)
	{
		Map<Integer, Integer> perBaby = new LinkedHashMap<>();
		int verified = 0;
		int unread = 0;
		synchronized (req.store)
		{
			JSONArray topics = req.store.array("topics");
			for (int i = 0; i < topics.length(); i++)
			{
				JSONObject topic = topics.optJSONObject(i);
				boolean isUnread = !readBy(topic, req.userId());
				if (unreadOnly && !isUnread)
				{
					continue;
				}
				if (isUnread)
				{
					unread++;
				}
				if (topic.optInt("verified") == 1)
				{
					verified++;
				}
				perBaby.merge(topic.optInt("babyid"), 1, Integer::sum);
			}
		}
		JSONArray counts = new JSONArray();
		for (Map.Entry<Integer, Integer> entry : perBaby.entrySet())
		{
			JSONObject count = new JSONObject();
			Store.put(count, "babyid", entry.getKey());
			Store.put(count, "count", entry.getValue());
			counts.put(count);
		}
		JSONObject answer = new JSONObject();
		Store.put(answer, "counts", counts);
		Store.put(answer, unreadOnly ? "unread" : "verifiedcount", unreadOnly ? unread : verified);
		return Reply.ok(answer);
	}
}
