/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The IM gateway's group chats ("<gateway>/im/..."): the group list, making a child's personal
 * group (type 3), a group, its messages (kept, so later reads return them), read marks and
 * uploaded images. A group is {"groupid","tag","name","verified","unread","extra":{"basicinfo":
 * {"id","isopen","name","data":{"teachers":[...],"children":[{..., "guardians":[...]}]}}}};
 * a message {"id","from","body":{"content-type","content"},"fromextra","msgtime","deleted"}.
 */
public class ChatEndpoints
{
	static final String TAG_PERSONAL = "community.personal.group.chat";

	public static void register(Endpoints e)
	{
		e.rest("GET", "/im/group/list/", ChatEndpoints::groupList);
		e.rest("POST", "/im/group/", ChatEndpoints::createGroup);
		e.rest("GET", "/im/group/{group}/", req -> {
			synchronized (req.store)
			{
				JSONObject group = findGroup(req.store, req.pathVar("group"));
				return group == null ? Reply.json(404, new JSONObject()) : Reply.json(200, forUser(req, group));
			}
		});
		e.rest("POST", "/im/group/{group}/message/", ChatEndpoints::addMessage);
		e.rest("GET", "/im/group/{group}/messagev3/", ChatEndpoints::messages);
		e.rest("PUT", "/im/group/{group}/read/", ChatEndpoints::read);
		e.rest("POST", "/im/group/{group}/accessory/", req -> {
			if (req.uploads.isEmpty())
				return Reply.json(400, new JSONObject());
			JSONObject result = new JSONObject();
			Store.put(result, "url", req.store.saveFile(req.uploads.get(0)));
			return Reply.json(200, result);
		});
	}

	static JSONObject findGroup(Store store, String groupId)
	{
		return store.findBy("imgroups", "groupid", groupId);
	}

	/** The group as the user sees it: without its messages, with the user's unread count. */
	static JSONObject forUser(Request req, JSONObject group) throws Exception
	{
		JSONObject copy = new JSONObject(group.toString());
		copy.remove("messages");
		copy.remove("readby");
		JSONObject readBy = group.optJSONObject("readby");
		double readTime = readBy == null ? 0 : readBy.optDouble(String.valueOf(req.userId()), 0);
		int unread = 0;
		JSONArray messages = group.optJSONArray("messages");
		for (int i = 0; messages != null && i < messages.length(); i++)
		{
			JSONObject msg = messages.getJSONObject(i);
			if (msg.optDouble("msgtime") > readTime && msg.optInt("from") != req.userId())
				unread++;
		}
		Store.put(copy, "unread", unread);
		return copy;
	}

	static Reply groupList(Request req) throws Exception
	{
		JSONArray groups = new JSONArray();
		synchronized (req.store)
		{
			JSONArray all = req.store.array("imgroups");
			for (int i = 0; i < all.length(); i++)
				groups.put(forUser(req, all.getJSONObject(i)));
		}
		JSONObject result = new JSONObject();
		Store.put(result, "groups", groups);
		return Reply.json(200, result);
	}

	/** Finds or makes the personal group of child "id" with its guardians and the community's staff. */
	static Reply createGroup(Request req) throws Exception
	{
		int babyId = req.params.optInt("id");
		if (req.params.optInt("type") != 3)
			return Reply.json(400, new JSONObject());
		synchronized (req.store)
		{
			JSONObject baby = req.store.findBy("babies", "babyid", String.valueOf(babyId));
			if (baby == null)
				return Reply.json(404, new JSONObject());
			JSONArray all = req.store.array("imgroups");
			JSONObject group = null;
			for (int i = 0; i < all.length() && group == null; i++)
			{
				JSONObject g = all.getJSONObject(i);
				JSONObject info = g.getJSONObject("extra").getJSONObject("basicinfo");
				if (TAG_PERSONAL.equals(g.optString("tag")) && info.optInt("id") == babyId)
					group = g;
			}
			if (group == null)
			{
				group = new JSONObject();
				Store.put(group, "groupid", "g" + req.store.nextId());
				Store.put(group, "tag", TAG_PERSONAL);
				Store.put(group, "name", baby.optString("name"));
				Store.put(group, "verified", 0);
				JSONObject info = new JSONObject();
				Store.put(info, "id", babyId);
				Store.put(info, "isopen", 1);
				Store.put(info, "name", baby.optString("name"));
				Store.put(info, "data", members(req.store, baby));
				JSONObject extra = new JSONObject();
				Store.put(extra, "basicinfo", info);
				Store.put(group, "extra", extra);
				Store.put(group, "messages", new JSONArray());
				all.put(group);
			}
			JSONObject result = new JSONObject();
			Store.put(result, "group", forUser(req, group));
			return Reply.json(200, result);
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

	/** Keeps the message as the session's user wrote it; answers its id and time (seconds). */
	static Reply addMessage(Request req)
	{
		synchronized (req.store)
		{
			JSONObject group = findGroup(req.store, req.pathVar("group"));
			JSONObject body = req.params.optJSONObject("body");
			if (group == null)
				return Reply.json(404, new JSONObject());
			if (body == null)
				return Reply.json(400, new JSONObject());
			JSONObject msg = new JSONObject();
			Store.put(msg, "id", String.valueOf(req.store.nextId()));
			Store.put(msg, "from", req.userId());
			Store.put(msg, "body", body);
			Store.put(msg, "fromextra", req.params.optJSONObject("fromextra") == null ? new JSONObject() : req.params.optJSONObject("fromextra"));
			Store.put(msg, "msgtime", System.currentTimeMillis() / 1000.0);
			Store.put(msg, "deleted", 0);
			group.optJSONArray("messages").put(msg);
			JSONObject result = new JSONObject();
			Store.put(result, "id", msg.optString("id"));
			Store.put(result, "msgtime", msg.optDouble("msgtime"));
			return Reply.json(200, result);
		}
	}

	/** The last maxcount messages after "after" and before "before", oldest first (a bare array). */
	static Reply messages(Request req) throws Exception
	{
		double after = parse(req.query.get("after"), 0);
		double before = parse(req.query.get("before"), Double.MAX_VALUE);
		int max = (int) parse(req.query.get("maxcount"), 20);
		boolean excludeDeleted = "1".equals(req.query.get("excludedel"));
		List<JSONObject> found = new ArrayList<>();
		synchronized (req.store)
		{
			JSONObject group = findGroup(req.store, req.pathVar("group"));
			if (group == null)
				return Reply.json(404, new JSONObject());
			JSONArray messages = group.optJSONArray("messages");
			for (int i = 0; i < messages.length(); i++)
			{
				JSONObject msg = messages.getJSONObject(i);
				double time = msg.optDouble("msgtime");
				if (time > after && time < before && !(excludeDeleted && msg.optInt("deleted") != 0))
					found.add(new JSONObject(msg.toString()));
			}
		}
		JSONArray page = new JSONArray();
		for (JSONObject msg : found.subList(Math.max(0, found.size() - max), found.size()))
			page.put(msg);
		return Reply.json(200, page);
	}

	static Reply read(Request req)
	{
		synchronized (req.store)
		{
			JSONObject group = findGroup(req.store, req.pathVar("group"));
			if (group == null)
				return Reply.json(404, new JSONObject());
			JSONObject readBy = group.optJSONObject("readby");
			if (readBy == null)
			{
				readBy = new JSONObject();
				Store.put(group, "readby", readBy);
			}
			Store.put(readBy, String.valueOf(req.userId()), System.currentTimeMillis() / 1000.0);
			return Reply.json(200, new JSONObject());
		}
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
