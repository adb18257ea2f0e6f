/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Roll call, absences and leave, over the child events kept in the data's "events" (see
 * BabyEventEndpoints), and the data's "activitygroups" ({"id","name","logo","community","children":[babyids]}).
 * Commands: QUERYABSENCE and QUERYASKFORLEAVE {"range":{"date1","date2"}, "communityid" or "babyid":[ids]}
 * (the absences whose event.time [start, end], the leave requests whose event.time1..time2, meet the range),
 * EDITBABYROLLCALLEVENT {"key","time","event"} (every child's copy of the roll call of that key follows the
 * event: children no longer in event.baby.actualarrivals lose their copy, new ones get one; none left is a
 * delete; an unknown key is 1076), VOLUMEADDBABYEVENTV3 {"events":[{"babyid","type","items":[{"time","event"}]}]}
 * (each item kept as a child event). REST: GET /v1/event/{k}/stat/keyevent/?type&start&end&subtype (the events
 * of that type in [start, end] (epoch seconds), one per event.key, whose event.class.classtype is subtype);
 * GET /app/activitygroup/path/list/?communityid.
 */
public class RollCallEndpoints
{
	static final int TYPE_ABSENCE = 3;
	static final int TYPE_ASK_FOR_LEAVE = 4;
	static final int TYPE_ROLLCALL = 5;

	public static void register(Endpoints e)
	{
		e.command("QUERYABSENCE", req -> queryRanged(req, TYPE_ABSENCE));
		e.command("QUERYASKFORLEAVE", req -> queryRanged(req, TYPE_ASK_FOR_LEAVE));
		e.command("EDITBABYROLLCALLEVENT", RollCallEndpoints::editRollCall);
		e.command("VOLUMEADDBABYEVENTV3", RollCallEndpoints::volumeAdd);
		e.rest("GET", "/v1/event/{k}/stat/keyevent/", RollCallEndpoints::keyEvents);
		e.rest("GET", "/app/activitygroup/path/list/", RollCallEndpoints::activityGroups);
	}

	/** The date object ({"year",...}) of epoch seconds, in this machine's zone. */
	static JSONObject date(long epochSeconds)
	{
		LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault());
		JSONObject d = new JSONObject();
		Store.put(d, "year", t.getYear());
		Store.put(d, "month", t.getMonthValue());
		Store.put(d, "day", t.getDayOfMonth());
		Store.put(d, "hour", t.getHour());
		Store.put(d, "minute", t.getMinute());
		Store.put(d, "second", t.getSecond());
		return d;
	}

	static JSONObject baby(Store store, int babyId)
	{
		return store.findBy("babies", "babyid", String.valueOf(babyId));
	}

	/** A child event as the stand-in keeps it (see BabyEventEndpoints), made by the caller. */
	static JSONObject newEntry(Request req, JSONObject baby, int type, Object time, JSONObject event)
	{
		JSONObject entry = new JSONObject();
		Store.put(entry, "eventid", req.store.nextId());
		Store.put(entry, "babyid", baby.optInt("babyid"));
		Store.put(entry, "type", type);
		Store.put(entry, "time", time);
		Store.put(entry, "shared", 0);
		Store.put(entry, "event", event);
		Store.put(entry, "userid", req.userId());
		Store.put(entry, "username", req.account.optString("nickname"));
		Store.put(entry, "communityid", req.communityId);
		Store.put(entry, "createtime", BabyEventEndpoints.now());
		Store.put(entry, "modifytime", BabyEventEndpoints.now());
		JSONObject babyInfo = new JSONObject();
		Store.put(babyInfo, "babyid", baby.optInt("babyid"));
		Store.put(babyInfo, "babyname", baby.optString("name"));
		Store.put(babyInfo, "babysex", baby.optString("sex"));
		Store.put(babyInfo, "graduated", 0);
		Store.put(entry, "baby", babyInfo);
		return entry;
	}

	private static boolean contains(JSONArray array, int value)
	{
		for (int i = 0; array != null && i < array.length(); i++)
		{
			if (array.optInt(i) == value)
			{
				return true;
			}
		}
		return false;
	}

	/** The absences or leave requests that meet the range, of the community's children or of the ones named. */
	static Reply queryRanged(Request req, int type) throws Exception
	{
		JSONObject range = req.params.optJSONObject("range");
		long from = range == null ? 0 : BabyEventEndpoints.dateKey(range.opt("date1"));
		long to = range == null ? Long.MAX_VALUE : BabyEventEndpoints.dateKey(range.opt("date2"));
		JSONArray babyIds = req.params.optJSONArray("babyid");
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			for (JSONObject entry : BabyEventEndpoints.events(req.store))
			{
				JSONObject event = entry.optJSONObject("event");
				if (entry.optInt("type") != type || event == null || (babyIds != null && !contains(babyIds, entry.optInt("babyid")))
						|| baby(req.store, entry.optInt("babyid")) == null)
				{
					continue;
				}
				long start;
				long end;
				if (type == TYPE_ABSENCE)
				{
					JSONArray time = event.optJSONArray("time");
					start = BabyEventEndpoints.dateKey(time == null ? entry.opt("time") : time.opt(0));
					end = time == null || time.length() < 2 ? start : BabyEventEndpoints.dateKey(time.opt(1));
				}
				else
				{
					start = BabyEventEndpoints.dateKey(event.has("time1") ? event.opt("time1") : entry.opt("time"));
					end = event.has("time2") ? BabyEventEndpoints.dateKey(event.opt("time2")) : start;
					if (event.optInt("wholeday") == 1)
					{
						start = start / 1000000 * 1000000;
						end = end / 1000000 * 1000000 + 235959;
					}
				}
				if (start <= to && end >= from)
				{
					result.put(entry);
				}
			}
		}
		return Reply.ok(Store.with("events", result));
	}

	private static List<Integer> arrivals(JSONObject event)
	{
		List<Integer> ids = new ArrayList<>();
		JSONObject baby = event.optJSONObject("baby");
		JSONArray arrivals = baby == null ? null : baby.optJSONArray("actualarrivals");
		for (int i = 0; arrivals != null && i < arrivals.length(); i++)
		{
			ids.add(arrivals.optJSONObject(i).optInt("babyid"));
		}
		return ids;
	}

	static Reply editRollCall(Request req) throws Exception
	{
		String key = req.params.optString("key");
		JSONObject event = req.params.optJSONObject("event");
		if (key.isEmpty() || event == null)
		{
			return Reply.rc(BabyEventEndpoints.RC_EVENT_GONE, null);
		}
		List<Integer> arrivals = arrivals(event);
		synchronized (req.store)
		{
			JSONArray events = req.store.array("events");
			JSONObject first = null;
			for (int i = events.length() - 1; i >= 0; i--)
			{
				JSONObject entry = events.optJSONObject(i);
				JSONObject old = entry.optJSONObject("event");
				if (entry.optInt("type") != TYPE_ROLLCALL || old == null || !key.equals(old.optString("key")))
				{
					continue;
				}
				first = entry;
				if (arrivals.remove(Integer.valueOf(entry.optInt("babyid"))))
				{
					Store.put(entry, "event", event);
					Store.put(entry, "modifytime", BabyEventEndpoints.now());
				}
				else
				{
					events.remove(i);
				}
			}
			if (first == null)
			{
				return Reply.rc(BabyEventEndpoints.RC_EVENT_GONE, null);
			}
			for (int babyId : arrivals)
			{
				JSONObject baby = baby(req.store, babyId);
				if (baby != null)
				{
					JSONObject entry = newEntry(req, baby, TYPE_ROLLCALL, first.opt("time"), event);
					Store.put(entry, "userid", first.optInt("userid"));
					Store.put(entry, "username", first.optString("username"));
					Store.put(entry, "communityid", first.optInt("communityid"));
					events.put(entry);
				}
			}
		}
		return Reply.ok(null);
	}

	static Reply volumeAdd(Request req) throws Exception
	{
		JSONArray batch = req.params.optJSONArray("events");
		synchronized (req.store)
		{
			List<JSONObject> added = new ArrayList<>();
			for (int i = 0; batch != null && i < batch.length(); i++)
			{
				JSONObject one = batch.optJSONObject(i);
				JSONObject baby = baby(req.store, one.optInt("babyid"));
				JSONArray items = one.optJSONArray("items");
				for (int j = 0; items != null && j < items.length(); j++)
				{
					JSONObject item = items.optJSONObject(j);
					if (baby == null || item.optJSONObject("event") == null || BabyEventEndpoints.dateKey(item.opt("time")) == 0)
					{
						return Reply.rc(BabyEventEndpoints.RC_EVENT_GONE, null);
					}
					added.add(newEntry(req, baby, one.optInt("type"), item.opt("time"), item.optJSONObject("event")));
				}
			}
			JSONArray events = req.store.array("events");
			for (JSONObject entry : added)
			{
				events.put(entry);
			}
		}
		return Reply.ok(null);
	}

	static Reply keyEvents(Request req) throws Exception
	{
		int type = Integer.parseInt(req.query.getOrDefault("type", String.valueOf(TYPE_ROLLCALL)));
		long from = BabyEventEndpoints.dateKey(date(Long.parseLong(req.query.getOrDefault("start", "0"))));
		long to = req.query.containsKey("end") ? BabyEventEndpoints.dateKey(date(Long.parseLong(req.query.get("end")))) : Long.MAX_VALUE;
		int subtype = Integer.parseInt(req.query.getOrDefault("subtype", "0"));
		Map<String, JSONObject> byKey = new LinkedHashMap<>();
		synchronized (req.store)
		{
			for (JSONObject entry : BabyEventEndpoints.events(req.store))
			{
				JSONObject event = entry.optJSONObject("event");
				long time = BabyEventEndpoints.dateKey(entry.opt("time"));
				JSONObject clazz = event == null ? null : event.optJSONObject("class");
				if (entry.optInt("type") != type || event == null || time < from || time > to
						|| (clazz == null ? 0 : clazz.optInt("classtype")) != subtype)
				{
					continue;
				}
				String key = event.optString("key", "event" + entry.optInt("eventid"));
				JSONObject record = byKey.get(key);
				if (record == null)
				{
					record = new JSONObject();
					Store.put(record, "time", entry.opt("time"));
					Store.put(record, "eventid", entry.optInt("eventid"));
					Store.put(record, "userid", entry.optInt("userid"));
					Store.put(record, "nickname", entry.optString("username"));
					byKey.put(key, record);
				}
				Store.put(record, "event", event);
			}
		}
		JSONObject answer = new JSONObject();
		Store.put(answer, "events", new JSONArray(byKey.values()));
		return Reply.json(200, answer);
	}

	static Reply activityGroups(Request req) throws Exception
	{
		int communityId = Integer.parseInt(req.query.getOrDefault("communityid", "0"));
		JSONArray data = new JSONArray();
		synchronized (req.store)
		{
			if (CommunityEndpoints.community(req, communityId) == null)
			{
				return Reply.json(403, new JSONObject());
			}
			JSONArray groups = req.store.array("activitygroups");
			for (int i = 0; i < groups.length(); i++)
			{
				JSONObject group = groups.optJSONObject(i);
				if (group.optInt("community") != communityId)
				{
					continue;
				}
				JSONArray children = new JSONArray();
				JSONArray ids = group.optJSONArray("children");
				for (int j = 0; ids != null && j < ids.length(); j++)
				{
					JSONObject baby = baby(req.store, ids.optInt(j));
					if (baby != null)
					{
						JSONObject child = new JSONObject();
						Store.put(child, "baby", baby.optInt("babyid"));
						Store.put(child, "name", baby.optString("name"));
						Store.put(child, "logo", baby.optString("photo"));
						Store.put(child, "sex", baby.optString("sex"));
						Store.put(child, "born", baby.opt("born"));
						children.put(child);
					}
				}
				JSONObject out = new JSONObject();
				for (String key : new String[] {"id", "name", "logo", "community"})
				{
					Store.put(out, key, group.opt(key));
				}
				JSONObject groupData = new JSONObject();
				Store.put(groupData, "children", children);
				Store.put(out, "data", groupData);
				JSONObject item = new JSONObject();
				Store.put(item, "activitygroup", out);
				data.put(item);
			}
		}
		JSONObject answer = new JSONObject();
		Store.put(answer, "data", data);
		return Reply.json(200, answer);
	}
}
