/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Child events (kept in the data's "events"), their comments, reviews and growth records.
 * Commands: ADDBABYEVENT, EDITBABYEVENT, DELBABYEVENT, QUERYBABYEVENT, QUERYBABYEVENTWITHKEY,
 * QUERYGROWTHHISTORY. REST (POST): /v1/event/comment/list|add|delete/, /v1/event/review/;
 * GET /v1/event/eventtimer/.
 * A stored event is the entry the app reads: {"eventid", "babyid", "type", "time", "shared", "tag",
 * "uuid", "userid", "username", "communityid", "createtime", "modifytime", "event", "baby":{...}}.
 * Dates are {"year","month","day","hour","minute","second"} (month 1-12), as the app writes them.
 */
public class BabyEventEndpoints
{
	public static final int RC_EVENT_GONE = 1076;
	public static final int RC_ALREADY_REVIEWED = 1074;
	public static final int RC_NO_PERMISSION = 1093;
	public static final int RC_ALREADY_REPLIED = 1119;

	public static void register(Endpoints e)
	{
		e.command("ADDBABYEVENT", BabyEventEndpoints::add);
		e.command("EDITBABYEVENT", BabyEventEndpoints::edit);
		e.command("DELBABYEVENT", BabyEventEndpoints::delete);
		e.command("QUERYBABYEVENT", BabyEventEndpoints::query);
		e.command("QUERYBABYEVENTWITHKEY", BabyEventEndpoints::queryWithKey);
		e.rest("POST", "/v1/event/comment/list/", BabyEventEndpoints::commentList);
		e.rest("POST", "/v1/event/comment/add/", BabyEventEndpoints::commentAdd);
		e.rest("POST", "/v1/event/comment/delete/", BabyEventEndpoints::commentDelete);
		e.rest("POST", "/v1/event/review/", BabyEventEndpoints::review);
		e.rest("GET", "/v1/event/eventtimer/", req -> Reply.json(200, new JSONObject()));
		e.command("QUERYGROWTHHISTORY", BabyEventEndpoints::growth);
	}

	/** A date as a number that orders like the date; 0 for none. */
	static long dateKey(Object value)
	{
		if (!(value instanceof JSONObject))
		{
			return 0;
		}
		JSONObject d = (JSONObject) value;
		return ((((d.optLong("year") * 100 + d.optLong("month")) * 100 + d.optLong("day")) * 100 + d.optLong("hour")) * 100
				+ d.optLong("minute")) * 100 + d.optLong("second");
	}

	static JSONObject now()
	{
		GregorianCalendar c = new GregorianCalendar();
		JSONObject d = new JSONObject();
		Store.put(d, "year", c.get(Calendar.YEAR));
		Store.put(d, "month", c.get(Calendar.MONTH) + 1);
		Store.put(d, "day", c.get(Calendar.DAY_OF_MONTH));
		Store.put(d, "hour", c.get(Calendar.HOUR_OF_DAY));
		Store.put(d, "minute", c.get(Calendar.MINUTE));
		Store.put(d, "second", c.get(Calendar.SECOND));
		return d;
	}

	private static JSONObject baby(Store store, int babyId)
	{
		JSONArray babies = store.array("babies");
		for (int i = 0; i < babies.length(); i++)
		{
			JSONObject baby = babies.optJSONObject(i);
			if (baby != null && baby.optInt("babyid") == babyId)
			{
				return baby;
			}
		}
		return null;
	}

	/** The stored child events, in the order kept (the caller holds the store's lock). */
	static List<JSONObject> events(Store store)
	{
		List<JSONObject> events = new ArrayList<>();
		JSONArray all = store.array("events");
		for (int i = 0; i < all.length(); i++)
		{
			events.add(all.optJSONObject(i));
		}
		return events;
	}

	private static int indexOfEvent(Store store, int eventId)
	{
		JSONArray events = store.array("events");
		for (int i = 0; i < events.length(); i++)
		{
			if (events.optJSONObject(i).optInt("eventid") == eventId)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Keeps the uploaded files and writes their paths where the parts' names point
	 * ("$.event.photo[0]", "$.event.signaturephoto", "$.event.confirmer.sign").
	 */
	private static void saveUploads(Request req, JSONObject entry)
	{
		for (Request.Upload upload : req.uploads)
		{
			String name = upload.name;
			if (name == null || !name.startsWith("$.event."))
			{
				continue;
			}
			try
			{
				putAt(entry, name, req.store.saveFile(upload));
			}
			catch (org.json.JSONException | ClassCastException ex)
			{
				throw new IllegalArgumentException(name, ex);
			}
		}
	}

	/** A step of a JsonPath: a key, or an index in brackets. */
	private static final Pattern STEP = Pattern.compile("([^.\\[\\]]+)|\\[(\\d+)\\]");

	/**
	 * Puts value where the JsonPath ("$.event.photo[0]") points in root, making the objects and arrays on the way
	 * where there is none of that kind.
	 */
	static void putAt(JSONObject root, String path, Object value) throws org.json.JSONException
	{
		List<Object> steps = new ArrayList<>();
		Matcher m = STEP.matcher(path.substring(2));
		while (m.find())
		{
			steps.add(m.group(1) != null ? (Object) m.group(1) : (Object) Integer.valueOf(m.group(2)));
		}
		Object node = root;
		for (int i = 0; i < steps.size() - 1; i++)
		{
			Object next = step(node, steps.get(i));
			boolean array = steps.get(i + 1) instanceof Integer;
			if (array ? !(next instanceof JSONArray) : !(next instanceof JSONObject))
			{
				next = array ? new JSONArray() : new JSONObject();
				put(node, steps.get(i), next);
			}
			node = next;
		}
		put(node, steps.get(steps.size() - 1), value);
	}

	private static Object step(Object node, Object step)
	{
		return step instanceof Integer ? ((JSONArray) node).opt((Integer) step) : ((JSONObject) node).opt((String) step);
	}

	private static void put(Object node, Object step, Object value) throws org.json.JSONException
	{
		if (step instanceof Integer)
		{
			((JSONArray) node).put((Integer) step, value);
		}
		else
		{
			((JSONObject) node).put((String) step, value);
		}
	}

	static Reply add(Request req) throws Exception
	{
		Store store = req.store;
		synchronized (store)
		{
			JSONObject baby = baby(store, req.params.optInt("babyid"));
			if (baby == null || req.params.optJSONObject("event") == null || dateKey(req.params.opt("time")) == 0)
			{
				return Reply.rc(RC_EVENT_GONE, null);
			}
			JSONObject entry = new JSONObject(req.params.toString());
			entry.remove("eventid");
			Store.put(entry, "eventid", store.nextId());
			Store.put(entry, "userid", req.userId());
			Store.put(entry, "username", req.account.optString("nickname"));
			Store.put(entry, "communityid", req.params.optInt("communityid", req.communityId));
			Store.put(entry, "createtime", now());
			Store.put(entry, "modifytime", now());
			JSONObject babyInfo = new JSONObject();
			Store.put(babyInfo, "babyid", baby.optInt("babyid"));
			Store.put(babyInfo, "babyname", baby.optString("name"));
			Store.put(babyInfo, "babysex", baby.optString("sex"));
			Store.put(babyInfo, "graduated", 0);
			Store.put(entry, "baby", babyInfo);
			saveUploads(req, entry);
			store.array("events").put(entry);
			return Reply.ok(entry);
		}
	}

	static Reply edit(Request req) throws Exception
	{
		Store store = req.store;
		synchronized (store)
		{
			int index = indexOfEvent(store, req.params.optInt("eventid"));
			if (index < 0)
			{
				return Reply.rc(RC_EVENT_GONE, null);
			}
			JSONObject entry = store.array("events").optJSONObject(index);
			for (String key : new String[] {"time", "event", "shared", "tag"})
			{
				if (req.params.has(key))
				{
					Store.put(entry, key, req.params.opt(key));
				}
			}
			Store.put(entry, "modifytime", now());
			saveUploads(req, entry);
			return Reply.ok(entry);
		}
	}

	static Reply delete(Request req) throws Exception
	{
		Store store = req.store;
		synchronized (store)
		{
			int index = indexOfEvent(store, req.params.optInt("eventid"));
			if (index < 0)
			{
				return Reply.rc(RC_EVENT_GONE, null);
			}
			store.array("events").remove(index);
			return Reply.ok(null);
		}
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

	/**
	 * {"babyid":[ids]?, "range":{"date1","date2"}? or "date" (its day), "types":[...]? or "type",
	 * "latest":1? (only the newest per child and type)} -> {"events":[...]}.
	 */
	static Reply query(Request req) throws Exception
	{
		JSONObject p = req.params;
		JSONArray babyIds = p.optJSONArray("babyid");
		long from = 0;
		long to = Long.MAX_VALUE;
		JSONObject range = p.optJSONObject("range");
		if (range != null)
		{
			from = dateKey(range.opt("date1"));
			to = dateKey(range.opt("date2"));
		}
		else if (p.optJSONObject("date") != null)
		{
			from = dateKey(p.opt("date")) / 1000000 * 1000000;
			to = from + 235959;
		}
		JSONArray types = p.optJSONArray("types");
		if (types == null && p.has("type"))
		{
			types = new JSONArray().put(p.optInt("type"));
		}
		boolean latest = p.optInt("latest") == 1;
		Map<String, JSONObject> newest = new HashMap<>();
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			for (JSONObject entry : events(req.store))
			{
				long time = dateKey(entry.opt("time"));
				if ((babyIds != null && !contains(babyIds, entry.optInt("babyid"))) || time < from || time > to
						|| (types != null && !contains(types, entry.optInt("type"))))
				{
					continue;
				}
				if (latest)
				{
					String key = entry.optInt("babyid") + "/" + entry.optInt("type");
					JSONObject old = newest.get(key);
					if (old == null || dateKey(old.opt("time")) < time)
					{
						newest.put(key, entry);
					}
					continue;
				}
				result.put(entry);
			}
		}
		for (JSONObject entry : newest.values())
		{
			result.put(entry);
		}
		return Reply.ok(Store.with("events", result));
	}

	/** Every child's copy of a batch event: {"key"} -> {"events":[{"babyid","babyname","eventid","time","event"}]}. */
	static Reply queryWithKey(Request req) throws Exception
	{
		String key = req.params.optString("key");
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			for (JSONObject entry : events(req.store))
			{
				JSONObject event = entry.optJSONObject("event");
				if (event == null || key.isEmpty() || !key.equals(event.optString("key")))
				{
					continue;
				}
				JSONObject copy = new JSONObject();
				Store.put(copy, "babyid", entry.optInt("babyid"));
				JSONObject baby = baby(req.store, entry.optInt("babyid"));
				Store.put(copy, "babyname", baby == null ? "" : baby.optString("name"));
				Store.put(copy, "eventid", entry.optInt("eventid"));
				Store.put(copy, "type", entry.optInt("type"));
				Store.put(copy, "time", entry.opt("time"));
				Store.put(copy, "event", event);
				result.put(copy);
			}
		}
		return Reply.ok(Store.with("events", result));
	}

	/** {"likes":[...], "contents":[...]} of one event; a like is a comment of type "like". */
	static Reply commentList(Request req) throws Exception
	{
		int eventId = req.params.optInt("eventid");
		JSONArray likes = new JSONArray();
		JSONArray contents = new JSONArray();
		synchronized (req.store)
		{
			JSONArray comments = req.store.array("comments");
			for (int i = 0; i < comments.length(); i++)
			{
				JSONObject comment = comments.optJSONObject(i);
				if (comment.optInt("eventid") == eventId)
				{
					("like".equals(comment.optString("type")) ? likes : contents).put(comment);
				}
			}
		}
		JSONObject answer = new JSONObject();
		Store.put(answer, "likes", likes);
		Store.put(answer, "contents", contents);
		return Reply.json(200, answer);
	}

	static Reply commentAdd(Request req) throws Exception
	{
		int eventId = req.params.optInt("eventid");
		String type = req.params.optString("type");
		synchronized (req.store)
		{
			if (indexOfEvent(req.store, eventId) < 0)
			{
				return Reply.json(200, code(RC_NO_PERMISSION));
			}
			JSONArray comments = req.store.array("comments");
			for (int i = 0; i < comments.length(); i++)
			{
				JSONObject comment = comments.optJSONObject(i);
				if (comment.optInt("eventid") == eventId && comment.optInt("userid") == req.userId()
						&& comment.optString("type").equals(type))
				{
					return Reply.json(200, code(RC_ALREADY_REPLIED));
				}
			}
			JSONObject comment = new JSONObject();
			Store.put(comment, "commentid", req.store.nextId());
			Store.put(comment, "eventid", eventId);
			Store.put(comment, "userid", req.userId());
			Store.put(comment, "username", req.account.optString("nickname"));
			Store.put(comment, "type", type);
			Store.put(comment, "content", req.params.optString("content"));
			Store.put(comment, "time", now());
			comments.put(comment);
			JSONObject answer = new JSONObject();
			Store.put(answer, "commentid", comment.optInt("commentid"));
			return Reply.json(200, answer);
		}
	}

	static Reply commentDelete(Request req) throws Exception
	{
		int commentId = req.params.optInt("commentid");
		synchronized (req.store)
		{
			JSONArray comments = req.store.array("comments");
			for (int i = 0; i < comments.length(); i++)
			{
				JSONObject comment = comments.optJSONObject(i);
				if (comment.optInt("commentid") == commentId)
				{
					if (comment.optInt("userid") != req.userId())
					{
						return Reply.json(200, code(RC_NO_PERMISSION));
					}
					comments.remove(i);
					return Reply.json(200, new JSONObject());
				}
			}
		}
		return Reply.json(404, new JSONObject());
	}

	private static JSONObject code(int code)
	{
		JSONObject body = new JSONObject();
		Store.put(body, "code", code);
		return body;
	}

	/** Marks the events as under review (tag -3); events already under review give code 1074. */
	static Reply review(Request req) throws Exception
	{
		JSONArray ids = req.params.optJSONArray("eventids");
		synchronized (req.store)
		{
			JSONArray events = req.store.array("events");
			for (int i = 0; ids != null && i < ids.length(); i++)
			{
				int index = indexOfEvent(req.store, ids.optInt(i));
				if (index >= 0 && events.optJSONObject(index).optInt("tag") == -3)
				{
					return Reply.json(200, code(RC_ALREADY_REVIEWED));
				}
			}
			for (int i = 0; ids != null && i < ids.length(); i++)
			{
				int index = indexOfEvent(req.store, ids.optInt(i));
				if (index >= 0)
				{
					Store.put(events.optJSONObject(index), "tag", -3);
				}
			}
		}
		return Reply.json(200, code(0));
	}

	/** The child's records of the data's "growth": {"babyid"} -> {"history":[{"time","height","weight","head"}]}. */
	static Reply growth(Request req) throws Exception
	{
		int babyId = req.params.optInt("babyid");
		JSONArray history = new JSONArray();
		synchronized (req.store)
		{
			JSONArray growth = req.store.array("growth");
			for (int i = 0; i < growth.length(); i++)
			{
				if (growth.optJSONObject(i).optInt("babyid") == babyId)
				{
					history.put(growth.optJSONObject(i));
				}
			}
		}
		return Reply.ok(Store.with("history", history));
	}
}
