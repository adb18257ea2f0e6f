/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The IM gateway's review of a reviewed group's messages (a group with "verified" 1). A message
 * sent for review is kept in the data's "imverify" with its "verifiedid" until a unit manager
 * approves it (it then joins the group's "immessages" under the "id" it was sent with) or it is deleted:
 * POST /im/group/{group}/verify/message/ {"id","from","body","fromextra"} -> {"verifiedid","msgtime"},
 * PUT the same path {"verifiedid","body"} -> {"msgtime"} (managers only),
 * DELETE the same path {"verifiedid"} (its sender or a manager). The group's messagev3 pages
 * (ImEndpoints) hold the messages waiting for review that the caller may see: a manager's all,
 * anyone else's their own.
 */
public class VerifiedImEndpoints
{
	static final String PATH = "/im/group/{group}/verify/message/";

	public static void register(Endpoints e)
	{
		e.rest("POST", PATH, VerifiedImEndpoints::submit);
		e.rest("PUT", PATH, VerifiedImEndpoints::approve);
		e.rest("DELETE", PATH, VerifiedImEndpoints::delete);
	}

	private static boolean isManager(Request req)
	{
		return req.account.optInt("identity") != CommunityEndpoints.IDENTITY_TEACHER;
	}

	private static double now()
	{
		return System.currentTimeMillis() / 1000.0;
	}

	/** The group's messages waiting for review in (after, before) that the caller may see, added to found. */
	static void addWaiting(Request req, String groupId, double after, double before, List<JSONObject> found) throws Exception
	{
		JSONObject group = ImEndpoints.find(req.store, groupId);
		if (group == null || group.optInt("verified") != 1)
		{
			return;
		}
		JSONArray waiting = req.store.array("imverify");
		for (int i = 0; i < waiting.length(); i++)
		{
			JSONObject msg = waiting.optJSONObject(i);
			double time = msg.optDouble("msgtime");
			if (groupId.equals(msg.optString("groupid")) && time > after && time < before
					&& (isManager(req) || msg.optInt("from") == req.userId()))
			{
				found.add(new JSONObject(msg.toString()));
			}
		}
	}

	private static int indexOf(Request req, int verifiedId)
	{
		JSONArray waiting = req.store.array("imverify");
		for (int i = 0; i < waiting.length(); i++)
		{
			if (waiting.optJSONObject(i).optInt("verifiedid") == verifiedId
					&& req.pathVar("group").equals(waiting.optJSONObject(i).optString("groupid")))
			{
				return i;
			}
		}
		return -1;
	}

	static Reply submit(Request req) throws Exception
	{
		String groupId = req.pathVar("group");
		synchronized (req.store)
		{
			JSONObject group = ImEndpoints.find(req.store, groupId);
			if (group == null || group.optInt("verified") != 1)
			{
				return Reply.json(404, new JSONObject());
			}
			return ImEndpoints.keepMessage(req, groupId, "imverify", "verifiedid", req.store.nextId());
		}
	}

	static Reply approve(Request req) throws Exception
	{
		synchronized (req.store)
		{
			int index = indexOf(req, req.params.optInt("verifiedid"));
			if (index < 0)
			{
				return Reply.json(404, new JSONObject());
			}
			if (!isManager(req))
			{
				return Reply.json(403, new JSONObject());
			}
			JSONObject msg = (JSONObject) req.store.array("imverify").remove(index);
			msg.remove("verifiedid");
			if (req.params.optJSONObject("body") != null)
			{
				Store.put(msg, "body", req.params.optJSONObject("body"));
			}
			Store.put(msg, "msgtime", now());
			req.store.array("immessages").put(msg);
			JSONObject answer = new JSONObject();
			Store.put(answer, "msgtime", msg.optDouble("msgtime"));
			return Reply.json(200, answer);
		}
	}

	static Reply delete(Request req) throws Exception
	{
		synchronized (req.store)
		{
			int index = indexOf(req, req.params.optInt("verifiedid"));
			if (index < 0)
			{
				return Reply.json(404, new JSONObject());
			}
			if (!isManager(req) && req.store.array("imverify").optJSONObject(index).optInt("from") != req.userId())
			{
				return Reply.json(403, new JSONObject());
			}
			req.store.array("imverify").remove(index);
			return Reply.json(200, new JSONObject());
		}
	}
}
