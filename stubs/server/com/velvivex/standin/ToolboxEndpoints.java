/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The toolbox's lists of children, computed from the stored events, and the editors' options.
 * Commands: QUERYBABYEVENTCOMMUNITYROUTINE {"communityid", "range":{"time1","time2"}}: for each
 * class with a routine (the data's "routines": {"departmentid", "events":[{"type","count"}]}) its
 * children, each routine event with "nowcount", the child's stored events of that type in the range;
 * QUERYAUIDINGBABYLIST {"communityid", "range":{"date1","date2"}}: the children with events waiting
 * for review (tag -2) in the range, with their "eventcount"; QUERYOPTION {"optypeids":[types]}: the
 * data's "options" of those event types. Both lists hold the classes the caller sees (a teacher: the
 * classes they own).
 */
public class ToolboxEndpoints
{
	static final int TAG_WAITING_REVIEW = -2;

	public static void register(Endpoints e)
	{
		e.command("QUERYBABYEVENTCOMMUNITYROUTINE", ToolboxEndpoints::routine);
		e.command("QUERYAUIDINGBABYLIST", ToolboxEndpoints::auditList);
		e.command("QUERYOPTION", ToolboxEndpoints::options);
	}

	/** The classes of the community that the caller sees, or none when it is not theirs. */
	static List<JSONObject> departments(Request req, int communityId)
	{
		List<JSONObject> seen = new ArrayList<>();
		if (CommunityEndpoints.community(req, communityId) == null)
		{
			return seen;
		}
		JSONArray departments = req.store.array("departments");
		for (int i = 0; i < departments.length(); i++)
		{
			JSONObject department = departments.optJSONObject(i);
			if (req.account.optInt("identity") != CommunityEndpoints.IDENTITY_TEACHER || CommunityEndpoints.owns(department, req.account.optString("account")))
			{
				seen.add(department);
			}
		}
		return seen;
	}

	/** The date key of the range's bound under key (0 without a range). */
	private static long bound(JSONObject range, String key)
	{
		return BabyEventEndpoints.dateKey(range == null ? null : range.opt(key));
	}

	/** The children of the class, in the data's order. */
	private static List<JSONObject> babiesOf(Store store, JSONObject department)
	{
		List<JSONObject> found = new ArrayList<>();
		JSONArray all = store.array("babies");
		for (int i = 0; i < all.length(); i++)
		{
			if (all.optJSONObject(i).optInt("departmentid") == department.optInt("departmentid"))
			{
				found.add(all.optJSONObject(i));
			}
		}
		return found;
	}

	/** How many stored events of the child, of the type (0: any) and tag (null: any), fall in [from, to]. */
	static int countEvents(Store store, int babyId, int type, Integer tag, long from, long to)
	{
		int count = 0;
		for (JSONObject entry : BabyEventEndpoints.events(store))
		{
			long time = BabyEventEndpoints.dateKey(entry.opt("time"));
			if (entry.optInt("babyid") == babyId && (type == 0 || entry.optInt("type") == type)
					&& (tag == null || entry.optInt("tag") == tag) && time >= from && time <= to)
			{
				count++;
			}
		}
		return count;
	}

	/** A child as the toolbox lists show it; the name goes under nameKey. */
	static JSONObject child(JSONObject baby, String nameKey)
	{
		JSONObject child = new JSONObject();
		Store.put(child, "babyid", baby.optInt("babyid"));
		Store.put(child, nameKey, baby.optString("name"));
		Store.put(child, "sex", baby.optString("sex"));
		Store.put(child, "born", baby.opt("born"));
		Store.put(child, "photo", baby.optString("photo"));
		return child;
	}

	static JSONObject department(JSONObject department, JSONArray babies)
	{
		JSONObject entry = new JSONObject();
		Store.put(entry, "depid", department.optInt("departmentid"));
		Store.put(entry, "depname", department.optString("name"));
		Store.put(entry, "babies", babies);
		return entry;
	}

	static Reply routine(Request req) throws Exception
	{
		JSONObject range = req.params.optJSONObject("range");
		long from = bound(range, "time1");
		long to = bound(range, "time2");
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			for (JSONObject department : departments(req, req.params.optInt("communityid")))
			{
				JSONObject routine = req.store.findBy("routines", "departmentid", String.valueOf(department.optInt("departmentid")));
				if (routine == null)
				{
					continue;
				}
				JSONArray babies = new JSONArray();
				for (JSONObject baby : babiesOf(req.store, department))
				{
					JSONArray events = new JSONArray();
					JSONArray planned = routine.optJSONArray("events");
					for (int j = 0; planned != null && j < planned.length(); j++)
					{
						JSONObject event = new JSONObject(planned.optJSONObject(j).toString());
						Store.put(event, "nowcount", countEvents(req.store, baby.optInt("babyid"), event.optInt("type"), null, from, to));
						events.put(event);
					}
					JSONObject child = child(baby, "babyname");
					Store.put(child, "events", events);
					babies.put(child);
				}
				result.put(department(department, babies));
			}
		}
		return Reply.ok(Store.with("departments", result));
	}

	static Reply auditList(Request req) throws Exception
	{
		JSONObject range = req.params.optJSONObject("range");
		long from = bound(range, "date1");
		long to = bound(range, "date2");
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			for (JSONObject department : departments(req, req.params.optInt("communityid")))
			{
				JSONArray babies = new JSONArray();
				for (JSONObject baby : babiesOf(req.store, department))
				{
					int waiting = countEvents(req.store, baby.optInt("babyid"), 0, TAG_WAITING_REVIEW, from, to);
					if (waiting > 0)
					{
						JSONObject child = child(baby, "name");
						Store.put(child, "eventcount", waiting);
						babies.put(child);
					}
				}
				if (babies.length() > 0)
				{
					result.put(department(department, babies));
				}
			}
		}
		return Reply.ok(Store.with("res", Store.with("departments", result)));
	}

	static Reply options(Request req) throws Exception
	{
		JSONArray types = req.params.optJSONArray("optypeids");
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			JSONArray options = req.store.array("options");
			for (int i = 0; i < options.length(); i++)
			{
				JSONObject option = options.optJSONObject(i);
				for (int j = 0; types != null && j < types.length(); j++)
				{
					if (types.optInt(j) == option.optInt("typeid"))
					{
						result.put(option);
					}
				}
			}
		}
		return Reply.ok(Store.with("options", result));
	}
}
