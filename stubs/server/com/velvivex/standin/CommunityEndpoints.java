/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The kindergarten, its classes and children, read from the data's "community", "departments" and
 * "babies", and the apps the kindergarten may use (the community's "applications").
 * Commands: QUERYCOMMUNITY {"query":"all"|"info","communityid":[ids]?} (without ids the caller's
 * own; "all" adds the classes as "structure", for a teacher the classes they own),
 * QUERYBABY {"departmentid"[,"communityid"]} (a class's children; id 0 is the unassigned ones) or
 * {"babyids":[...]} (each with its newest "height" and "weight" of the data's "growth" and their
 * "heightmeasuredtime", "weightmeasuredtime"), and AUTHORIZEDAPPLICATIONS {"communityid"} (posted to appcenter/service/).
 */
public class CommunityEndpoints
{
	static final int IDENTITY_TEACHER = 2;

	public static void register(Endpoints e)
	{
		e.command("QUERYCOMMUNITY", CommunityEndpoints::communities);
		e.command("QUERYBABY", CommunityEndpoints::babies);
		e.command("AUTHORIZEDAPPLICATIONS", CommunityEndpoints::applications);
	}

	/** The community of this id that the caller works in or supervises, or null. */
	static JSONObject community(Request req, int communityId)
	{
		JSONObject community = req.store.data().optJSONObject("community");
		if (community == null || community.optInt("communityid") != communityId)
		{
			return null;
		}
		JSONArray supervised = req.account.optJSONArray("supermanager");
		boolean member = req.account.optInt("communityid") == communityId;
		for (int i = 0; supervised != null && i < supervised.length(); i++)
		{
			member |= supervised.optInt(i) == communityId;
		}
		return member ? community : null;
	}

	static Reply communities(Request req) throws Exception
	{
		JSONArray ids = req.params.optJSONArray("communityid");
		if (ids == null)
		{
			ids = new JSONArray().put(req.account.optInt("communityid"));
		}
		boolean all = "all".equals(req.params.optString("query"));
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			for (int i = 0; i < ids.length(); i++)
			{
				JSONObject community = community(req, ids.optInt(i));
				if (community == null)
				{
					continue;
				}
				JSONObject info = new JSONObject(community.toString());
				info.remove("applications");
				info.remove("permit");
				JSONObject entry = new JSONObject();
				Store.put(entry, "info", info);
				if (all)
				{
					JSONArray structure = new JSONArray();
					JSONArray departments = req.store.array("departments");
					for (int d = 0; d < departments.length(); d++)
					{
						JSONObject department = departments.optJSONObject(d);
						if (req.account.optInt("identity") != IDENTITY_TEACHER || owns(department, req.account.optString("account")))
						{
							structure.put(department);
						}
					}
					Store.put(entry, "structure", structure);
				}
				result.put(entry);
			}
		}
		JSONObject body = new JSONObject();
		Store.put(body, "communities", result);
		return Reply.ok(body);
	}

	static boolean owns(JSONObject department, String account)
	{
		JSONArray owners = department.optJSONArray("owner");
		for (int i = 0; owners != null && i < owners.length(); i++)
		{
			if (owners.optString(i).equalsIgnoreCase(account))
			{
				return true;
			}
		}
		return false;
	}

	static Reply babies(Request req) throws Exception
	{
		JSONArray babyIds = req.params.optJSONArray("babyids");
		int departmentId = req.params.optInt("departmentid");
		JSONObject body = new JSONObject();
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			JSONObject community = req.store.data().optJSONObject("community");
			JSONArray babies = req.store.array("babies");
			for (int i = 0; i < babies.length(); i++)
			{
				JSONObject baby = babies.optJSONObject(i);
				boolean wanted = false;
				for (int j = 0; babyIds != null && j < babyIds.length(); j++)
				{
					wanted |= babyIds.optInt(j) == baby.optInt("babyid");
				}
				if (babyIds == null ? baby.optInt("departmentid") == departmentId : wanted)
				{
					result.put(babyOf(req.store, community, baby));
				}
			}
			if (babyIds == null)
			{
				Store.put(body, "departmentid", departmentId);
				JSONArray apps = community == null ? null : community.optJSONArray("applications");
				Store.put(body, "applications", apps == null ? new JSONArray() : apps);
			}
		}
		Store.put(body, "babies", result);
		return Reply.ok(body);
	}

	/** A child as the app reads it: the data's entry with its class and kindergarten named. */
	private static JSONObject babyOf(Store store, JSONObject community, JSONObject entry) throws Exception
	{
		JSONObject baby = new JSONObject(entry.toString());
		JSONObject department = store.findBy("departments", "departmentid", String.valueOf(entry.optInt("departmentid")));
		Store.put(baby, "departmentname", department == null ? "" : department.optString("name"));
		if (community != null)
		{
			Store.put(baby, "communityid", community.optInt("communityid"));
			Store.put(baby, "communityname", community.optString("name"));
		}
		// The child's newest height and weight of its growth records, with when they were measured.
		JSONArray growth = store.array("growth");
		for (int i = 0; i < growth.length(); i++)
		{
			JSONObject record = growth.optJSONObject(i);
			for (String kind : new String[] {"height", "weight"})
			{
				if (record.optInt("babyid") == entry.optInt("babyid") && record.has(kind)
						&& BabyEventEndpoints.dateKey(record.opt("time")) >= BabyEventEndpoints.dateKey(baby.opt(kind + "measuredtime")))
				{
					Store.put(baby, kind, record.opt(kind));
					Store.put(baby, kind + "measuredtime", record.opt("time"));
				}
			}
		}
		return baby;
	}

	static Reply applications(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject community = community(req, req.params.optInt("communityid"));
			JSONArray apps = community == null ? null : community.optJSONArray("applications");
			JSONObject body = new JSONObject();
			Store.put(body, "applications", apps == null ? new JSONArray() : apps);
			return Reply.ok(body);
		}
	}
}
