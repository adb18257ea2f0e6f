/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The question-and-answer topics ("interlocution/service" commands; InterlocutionEndpoints counts
 * them). Topics are kept in "topics", replies in "topicreplies", alike: {"id","babyid","userid",
 * "identity","nickname","content","contenttype","createtime","modifytime","verified",
 * "readers":[userids]}, a reply also with "replyto" (its topic); "verified":1 marks a message
 * waiting for review. The app gets them without "readers" and with its own "read" (1/0).
 * <ul>
 * <li>QUERYINTERLOCUTIONV2 {"ids":[...]} the messages; {"replyto"} a topic's replies, oldest first;
 * {"verified":1, "page"} the topics waiting for review; {"type", "babyid", "page"} the topics
 * (all, a child's, or those unread), newest first, 20 a page, with their "count".</li>
 * <li>ADDINTERLOCUTION {"babyid","content","contenttype","replyto"} (or a form with a photo) keeps a topic or a
 * reply; a reply makes its topic unread for everyone else. 1093 for staff whose permission has
 * "interlocutionreply":0; "interlocutionreplyaudit":1 marks it for review.</li>
 * <li>DELINTERLOCUTION {"id"} by its author or identity 3-5, with its replies; else 1093.</li>
 * <li>VERIFYINTERLOCUTION {"id"} by identity 3-5 approves a message waiting for review; else 1093.</li>
 * <li>READINTERLOCUTION {"id":[...]} adds the user to the topics' "readers".</li>
 * </ul>
 */
public class TopicEndpoints
{
	static final int RC_NO_PERMISSION = 1093;
	static final int RC_NOT_FOUND = 1011;
	static final int PAGE_SIZE = 20;

	public static void register(Endpoints e)
	{
		e.command("QUERYINTERLOCUTIONV2", TopicEndpoints::query);
		e.command("ADDINTERLOCUTION", TopicEndpoints::add);
		e.command("DELINTERLOCUTION", TopicEndpoints::delete);
		e.command("VERIFYINTERLOCUTION", TopicEndpoints::verify);
		e.command("READINTERLOCUTION", TopicEndpoints::read);
	}

	static Reply query(Request req)
	{
		JSONObject p = req.params;
		JSONArray result = new JSONArray();
		JSONObject body = new JSONObject();
		synchronized (req.store)
		{
			List<JSONObject> all = all(req.store);
			if (p.has("ids"))
			{
				JSONArray ids = p.optJSONArray("ids");
				for (int i = 0; ids != null && i < ids.length(); i++)
				{
					JSONObject msg = find(req.store, ids.optInt(i));
					if (msg != null)
						result.put(view(req, msg));
				}
			}
			else if (p.has("replyto"))
			{
				for (JSONObject msg : all)
				{
					if (msg.optInt("replyto") == p.optInt("replyto"))
						result.put(view(req, msg));
				}
			}
			else
			{
				List<JSONObject> topics = new ArrayList<>();
				for (int i = all.size() - 1; i >= 0; i--)
				{
					JSONObject topic = all.get(i);
					if (!topic.has("replyto") && matches(req, all, topic))
						topics.add(topic);
				}
				topics.sort((a, b) -> Long.compare(millis(b.optJSONObject("modifytime")), millis(a.optJSONObject("modifytime"))));
				int page = Math.max(0, p.optInt("page"));
				for (int i = page * PAGE_SIZE; i < topics.size() && i < (page + 1) * PAGE_SIZE; i++)
					result.put(view(req, topics.get(i)));
				Store.put(body, "count", topics.size());
				Store.put(body, "deleted", new JSONArray());
			}
		}
		Store.put(body, "message", result);
		return Reply.ok(body);
	}

	/** Whether a topic belongs to the list the parameters ask for. */
	private static boolean matches(Request req, List<JSONObject> all, JSONObject topic)
	{
		JSONObject p = req.params;
		if (p.optInt("verified") == 1)
			return isPending(all, topic);
		if (p.optInt("babyid") > 0 && topic.optInt("babyid") != p.optInt("babyid"))
			return false;
		if ("TOPIC_COUNT_TYPE_UNREAD".equals(p.optString("type")))
			return !isReadBy(topic, req.userId());
		return true;
	}

	private static boolean isPending(List<JSONObject> all, JSONObject topic)
	{
		if (topic.optInt("verified") == 1)
			return true;
		for (JSONObject msg : all)
		{
			if (msg.optInt("replyto") == topic.optInt("id") && msg.optInt("verified") == 1)
				return true;
		}
		return false;
	}

	static Reply add(Request req)
	{
		JSONObject p = req.params;
		JSONObject permission = req.account == null ? null : req.account.optJSONObject("permission");
		if (permission != null && permission.optInt("interlocutionreply", 1) == 0)
			return Reply.rc(RC_NO_PERMISSION, null);
		JSONObject msg = new JSONObject();
		synchronized (req.store)
		{
			JSONObject topic = null;
			if (p.optInt("replyto") > 0)
			{
				topic = find(req.store, p.optInt("replyto"));
				if (topic == null)
					return Reply.rc(RC_NOT_FOUND, null);
			}
			JSONObject now = now();
			Store.put(msg, "id", req.store.nextId());
			Store.put(msg, "babyid", topic != null ? topic.optInt("babyid") : p.optInt("babyid"));
			Store.put(msg, "userid", req.userId());
			Store.put(msg, "identity", req.account == null ? 0 : req.account.optInt("identity"));
			Store.put(msg, "nickname", req.account == null ? "" : req.account.optString("nickname"));
			if (!req.uploads.isEmpty())
			{
				Store.put(msg, "content", req.store.saveFile(req.uploads.get(0)));
				Store.put(msg, "contenttype", 1);
			}
			else
			{
				Store.put(msg, "content", p.optString("content"));
				Store.put(msg, "contenttype", p.optInt("contenttype"));
			}
			Store.put(msg, "createtime", now);
			Store.put(msg, "modifytime", now);
			Store.put(msg, "verified", permission != null && permission.optInt("interlocutionreplyaudit") == 1 ? 1 : 0);
			Store.put(msg, "readers", new JSONArray().put(req.userId()));
			if (topic != null)
			{
				Store.put(msg, "replyto", topic.optInt("id"));
				Store.put(topic, "modifytime", now);
				Store.put(topic, "readers", new JSONArray().put(req.userId()));
			}
			req.store.array(topic != null ? "topicreplies" : "topics").put(msg);
		}
		JSONObject body = new JSONObject();
		Store.put(body, "message", view(req, msg));
		return Reply.ok(body);
	}

	static Reply delete(Request req)
	{
		int id = req.params.optInt("id");
		synchronized (req.store)
		{
			JSONObject msg = find(req.store, id);
			if (msg == null)
				return Reply.rc(RC_NOT_FOUND, null);
			int identity = req.account == null ? 0 : req.account.optInt("identity");
			if (msg.optInt("userid") != req.userId() && (identity < 3 || identity > 5))
				return Reply.rc(RC_NO_PERMISSION, null);
			for (String key : new String[] {"topics", "topicreplies"})
			{
				JSONArray kept = new JSONArray();
				JSONArray array = req.store.array(key);
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject other = array.optJSONObject(i);
					if (other.optInt("id") != id && other.optInt("replyto") != id)
						kept.put(other);
				}
				Store.put(req.store.data(), key, kept);
			}
		}
		return Reply.ok(new JSONObject());
	}

	static Reply verify(Request req)
	{
		int identity = req.account == null ? 0 : req.account.optInt("identity");
		if (identity < 3 || identity > 5)
			return Reply.rc(RC_NO_PERMISSION, null);
		synchronized (req.store)
		{
			JSONObject msg = find(req.store, req.params.optInt("id"));
			if (msg == null)
				return Reply.rc(RC_NOT_FOUND, null);
			Store.put(msg, "verified", 0);
		}
		return Reply.ok(new JSONObject());
	}

	static Reply read(Request req)
	{
		JSONArray ids = req.params.optJSONArray("id");
		synchronized (req.store)
		{
			for (int i = 0; ids != null && i < ids.length(); i++)
			{
				JSONObject topic = find(req.store, ids.optInt(i));
				if (topic != null && !isReadBy(topic, req.userId()))
				{
					if (topic.optJSONArray("readers") == null)
						Store.put(topic, "readers", new JSONArray());
					topic.optJSONArray("readers").put(req.userId());
				}
			}
		}
		return Reply.ok(new JSONObject());
	}

	/** The topics, then the replies. */
	private static List<JSONObject> all(Store store)
	{
		List<JSONObject> list = new ArrayList<>();
		for (String key : new String[] {"topics", "topicreplies"})
		{
			JSONArray array = store.array(key);
			for (int i = 0; i < array.length(); i++)
				list.add(array.optJSONObject(i));
		}
		return list;
	}

	private static JSONObject find(Store store, int id)
	{
		for (JSONObject msg : all(store))
		{
			if (msg.optInt("id") == id)
				return msg;
		}
		return null;
	}

	private static boolean isReadBy(JSONObject msg, int userId)
	{
		JSONArray readers = msg.optJSONArray("readers");
		for (int i = 0; readers != null && i < readers.length(); i++)
		{
			if (readers.optInt(i) == userId)
				return true;
		}
		return false;
	}

	/**
	 * The message as the app gets it: without the readers, with its own read mark; a topic also
	 * with "verifiedmaxtime", when the newest of its messages waiting for review was written.
	 */
	private static JSONObject view(Request req, JSONObject msg)
	{
		JSONObject copy = new JSONObject();
		for (java.util.Iterator<String> keys = msg.keys(); keys.hasNext();)
		{
			String key = keys.next();
			if (!"readers".equals(key))
				Store.put(copy, key, msg.opt(key));
		}
		Store.put(copy, "read", isReadBy(msg, req.userId()) ? 1 : 0);
		if (!msg.has("replyto"))
		{
			JSONObject newest = null;
			for (JSONObject other : all(req.store))
			{
				boolean pending = other.optInt("verified") == 1 && (other == msg || other.optInt("replyto") == msg.optInt("id"));
				if (pending && (newest == null || millis(other.optJSONObject("createtime")) > millis(newest)))
					newest = other.optJSONObject("createtime");
			}
			if (newest != null)
				Store.put(copy, "verifiedmaxtime", newest);
		}
		return copy;
	}

	private static JSONObject now()
	{
		GregorianCalendar c = new GregorianCalendar();
		JSONObject time = new JSONObject();
		Store.put(time, "year", c.get(Calendar.YEAR));
		Store.put(time, "month", c.get(Calendar.MONTH) + 1);
		Store.put(time, "day", c.get(Calendar.DAY_OF_MONTH));
		Store.put(time, "hour", c.get(Calendar.HOUR_OF_DAY));
		Store.put(time, "minute", c.get(Calendar.MINUTE));
		Store.put(time, "second", c.get(Calendar.SECOND));
		return time;
	}

	private static long millis(JSONObject time)
	{
		if (time == null)
			return 0;
		return new GregorianCalendar(time.optInt("year"), time.optInt("month") - 1, time.optInt("day"),
				time.optInt("hour"), time.optInt("minute"), time.optInt("second")).getTimeInMillis();
	}
}
