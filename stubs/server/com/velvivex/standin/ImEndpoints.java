/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The IM gateway's groups (the data's "imgroups") and their messages ("immessages"), as REST:
 * GET /im/group/list/, POST /im/group/ (find or make a child's or staff member's group),
 * GET /im/group/{group}/, POST /im/group/{group}/message/, GET /im/group/{group}/messagev3/ (a page), POST /im/group/{group}/accessory/
 * (an uploaded file part "$.url"), PUT /im/group/{group}/read/, POST /im/group/{group}/location/.
 * A group is {"groupid", "tag", "name", "verified", "communityid", "extra":{"basicinfo":{"id",
 * "isopen", "name"}}}; its "unread" is counted for the caller from the messages after their
 * last read ("reads": {"<userid>": msgtime}).
 */
public class ImEndpoints
{
	static final String TAG_PERSONAL = "community.personal.group.chat";

	public static void register(Endpoints e)
	{
		e.rest("GET", "/im/group/list/", ImEndpoints::list);
		e.rest("POST", "/im/group/", ImEndpoints::create);
		e.rest("GET", "/im/group/{group}/", req -> {
			synchronized (req.store)
			{
				JSONObject group = find(req.store, req.pathVar("group"));
				return group == null ? Reply.json(404, new JSONObject()) : Reply.json(200, forUser(req, group));
			}
		});
		e.rest("POST", "/im/group/{group}/message/", ImEndpoints::message);
		e.rest("GET", "/im/group/{group}/messagev3/", ImEndpoints::messages);
		e.rest("POST", "/im/group/{group}/accessory/", ImEndpoints::accessory);
		e.rest("PUT", "/im/group/{group}/read/", ImEndpoints::read);
		e.rest("POST", "/im/group/{group}/location/", ImEndpoints::location);
	}

	static JSONObject find(Store store, String groupId)
	{
		return store.findBy("imgroups", "groupid", groupId);
	}

	private static double now()
	{
		return System.currentTimeMillis() / 1000.0;
	}

	/** The group with the caller's unread count. */
	private static JSONObject forUser(Request req, JSONObject group) throws Exception
	{
		JSONObject copy = new JSONObject(group.toString());
		copy.remove("reads");
		JSONObject reads = group.optJSONObject("reads");
		double read = reads == null ? 0 : reads.optDouble(String.valueOf(req.userId()), 0);
		int unread = 0;
		JSONArray messages = req.store.array("immessages");
		for (int i = 0; i < messages.length(); i++)
		{
			JSONObject msg = messages.optJSONObject(i);
			if (msg.optString("groupid").equals(group.optString("groupid")) && msg.optInt("from") != req.userId()
					&& msg.optDouble("msgtime") > read)
			{
				unread++;
			}
		}
		Store.put(copy, "unread", unread);
		return copy;
	}

	static Reply list(Request req) throws Exception
	{
		int communityId = req.account.optInt("communityid");
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			JSONArray groups = req.store.array("imgroups");
			for (int i = 0; i < groups.length(); i++)
			{
				JSONObject group = groups.optJSONObject(i);
				if (group.optInt("communityid") == communityId)
				{
					result.put(forUser(req, group));
				}
			}
		}
		JSONObject answer = new JSONObject();
		Store.put(answer, "groups", result);
		return Reply.json(200, answer);
	}

	/** {"id", "communityid", "type"}: type 3 is a child's personal chat; one group per child. */
	static Reply create(Request req) throws Exception
	{
		int id = req.params.optInt("id");
		int communityId = req.params.optInt("communityid");
		synchronized (req.store)
		{
			JSONArray groups = req.store.array("imgroups");
			for (int i = 0; i < groups.length(); i++)
			{
				JSONObject group = groups.optJSONObject(i);
				JSONObject basic = group.optJSONObject("extra") == null ? null : group.optJSONObject("extra").optJSONObject("basicinfo");
				if (basic != null && basic.optInt("id") == id && group.optInt("communityid") == communityId)
				{
					JSONObject answer = new JSONObject();
					Store.put(answer, "group", forUser(req, group));
					return Reply.json(200, answer);
				}
			}
			JSONObject group = new JSONObject();
			Store.put(group, "groupid", "g" + req.store.nextId());
			Store.put(group, "tag", req.params.optInt("type") == 3 ? TAG_PERSONAL : "community.group.chat");
			Store.put(group, "verified", 0);
			Store.put(group, "communityid", communityId);
			JSONObject basic = new JSONObject();
			Store.put(basic, "id", id);
			Store.put(basic, "isopen", 1);
			JSONObject baby = req.params.optInt("type") == 3 ? req.store.findBy("babies", "babyid", String.valueOf(id)) : null;
			if (baby != null)
			{
				Store.put(group, "name", baby.optString("name"));
				Store.put(basic, "name", baby.optString("name"));
				Store.put(basic, "data", members(req.store, baby));
			}
			JSONObject extra = new JSONObject();
			Store.put(extra, "basicinfo", basic);
			Store.put(group, "extra", extra);
			groups.put(group);
			JSONObject answer = new JSONObject();
			Store.put(answer, "group", forUser(req, group));
			return Reply.json(200, answer);
		}
	}

	static Reply message(Request req) throws Exception
	{
		String groupId = req.pathVar("group");
		synchronized (req.store)
		{
			if (find(req.store, groupId) == null)
			{
				return Reply.json(404, new JSONObject());
			}
			return keepMessage(req, groupId, "immessages", "id", "m" + req.store.nextId());
		}
	}

	/** Keeps what the caller sends to the group in the data's key, under its new id (idKey); answers the id and time. */
	static Reply keepMessage(Request req, String groupId, String key, String idKey, Object id) throws Exception
	{
		JSONObject msg = new JSONObject(req.params.toString());
		Store.put(msg, "groupid", groupId);
		Store.put(msg, idKey, id);
		Store.put(msg, "from", req.userId());
		Store.put(msg, "msgtime", now());
		Store.put(msg, "deleted", 0);
		req.store.array(key).put(msg);
		JSONObject answer = new JSONObject();
		Store.put(answer, idKey, id);
		Store.put(answer, "msgtime", msg.optDouble("msgtime"));
		return Reply.json(200, answer);
	}

	static Reply accessory(Request req)
	{
		for (Request.Upload upload : req.uploads)
		{
			if ("$.url".equals(upload.name))
			{
				JSONObject answer = new JSONObject();
				Store.put(answer, "url", req.store.saveFile(upload));
				return Reply.json(200, answer);
			}
		}
		return Reply.json(400, new JSONObject());
	}

	static Reply read(Request req)
	{
		synchronized (req.store)
		{
			JSONObject group = find(req.store, req.pathVar("group"));
			if (group == null)
			{
				return Reply.json(404, new JSONObject());
			}
			JSONObject reads = group.optJSONObject("reads");
			if (reads == null)
			{
				reads = new JSONObject();
				Store.put(group, "reads", reads);
			}
			Store.put(reads, String.valueOf(req.userId()), now());
			return Reply.json(200, new JSONObject());
		}
	}

	/** Keeps the newest position of the group's trip. */
	static Reply location(Request req)
	{
		synchronized (req.store)
		{
			JSONObject group = find(req.store, req.pathVar("group"));
			if (group == null)
			{
				return Reply.json(404, new JSONObject());
			}
			Store.put(group, "location", req.params);
			return Reply.json(200, new JSONObject());
		}
	}

	static JSONObject members(Store store, JSONObject baby)
	{
		JSONArray teachers = new JSONArray();
		JSONArray staff = store.array("staff");
		for (int i = 0; i < staff.length(); i++)
		{
			JSONObject s = staff.optJSONObject(i);
			JSONObject teacher = new JSONObject();
			Store.put(teacher, "userid", s.optInt("userid"));
			Store.put(teacher, "name", s.optString("nickname"));
			Store.put(teacher, "logo", s.optString("logo"));
			teachers.put(teacher);
		}
		JSONArray guardians = new JSONArray();
		JSONArray ids = baby.optJSONArray("guardians");
		for (int i = 0; ids != null && i < ids.length(); i++)
		{
			JSONObject g = store.findBy("guardians", "guardianid", String.valueOf(ids.optInt(i)));
			if (g == null)
				continue;
			JSONObject guardian = new JSONObject();
			Store.put(guardian, "userid", g.optInt("guardianid"));
			Store.put(guardian, "name", g.optString("name"));
			Store.put(guardian, "relationship", g.optString("relation"));
			guardians.put(guardian);
		}
		JSONObject child = new JSONObject();
		Store.put(child, "babyid", baby.optInt("babyid"));
		Store.put(child, "name", baby.optString("name"));
		Store.put(child, "guardians", guardians);
		JSONObject data = new JSONObject();
		Store.put(data, "teachers", teachers);
		Store.put(data, "children", new JSONArray().put(child));
		return data;
	}

	/**
	 * The last maxcount messages after "after" and before "before", oldest first (a bare array; the
	 * first page of a reviewed group, asked with query_unread=1, as {"message":[...]}), with the
	 * messages waiting for review that the caller may see (VerifiedImEndpoints).
	 */
	static Reply messages(Request req) throws Exception
	{
		double after = parse(req.query.get("after"), 0);
		double before = parse(req.query.get("before"), Double.MAX_VALUE);
		int max = (int) parse(req.query.get("maxcount"), 20);
		boolean excludeDeleted = "1".equals(req.query.get("excludedel"));
		List<JSONObject> found = new ArrayList<>();
		synchronized (req.store)
		{
			String groupId = req.pathVar("group");
			if (find(req.store, groupId) == null)
				return Reply.json(404, new JSONObject());
			JSONArray messages = req.store.array("immessages");
			for (int i = 0; i < messages.length(); i++)
			{
				JSONObject msg = messages.getJSONObject(i);
				if (!groupId.equals(msg.optString("groupid")))
					continue;
				double time = msg.optDouble("msgtime");
				if (time > after && time < before && !(excludeDeleted && msg.optInt("deleted") != 0))
					found.add(new JSONObject(msg.toString()));
			}
			VerifiedImEndpoints.addWaiting(req, groupId, after, before, found);
		}
		found.sort((a, b) -> Double.compare(a.optDouble("msgtime"), b.optDouble("msgtime")));
		JSONArray page = new JSONArray();
		for (JSONObject msg : found.subList(Math.max(0, found.size() - max), found.size()))
			page.put(msg);
		if ("1".equals(req.query.get("query_unread")))
		{
			JSONObject first = new JSONObject();
			Store.put(first, "message", page);
			return Reply.json(200, first);
		}
		return Reply.json(200, page);
	}

	private static double parse(String value, double fallback)
	{
		try
		{
			return value == null ? fallback : Double.parseDouble(value);
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}
}
