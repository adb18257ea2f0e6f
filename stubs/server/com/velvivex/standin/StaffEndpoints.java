/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import static com.velvivex.standin.Store.with;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The staff, users and what they may do, read from the data's "staff" and "community".
 * Commands: QUERYKEEPER, QUERYKEEPERPERMISSION ("permission" of a staff entry),
 * QUERYCOMMUNITYPERMIT ("permit" of the community), QUERYUSERINFO, EDITUSERPROFILE,
 * QUERYNOTIFICATIONSETTING, EDITNOTIFICATIONSETTING, QUERYEVENTTEMPLATE (the community's
 * "templates"). REST (POST): /v1/user/identity/list/, /v1/sysnotification/list/ (the data's
 * "sysnotifications").
 */
public class StaffEndpoints
{
	public static void register(Endpoints e)
	{
		e.command("QUERYKEEPER", StaffEndpoints::keepers);
		e.command("QUERYKEEPERPERMISSION", StaffEndpoints::permission);
		e.command("QUERYCOMMUNITYPERMIT", StaffEndpoints::permit);
		e.command("QUERYUSERINFO", StaffEndpoints::userInfo);
		e.command("EDITUSERPROFILE", StaffEndpoints::profile);
		e.command("QUERYNOTIFICATIONSETTING", StaffEndpoints::notificationQuery);
		e.command("EDITNOTIFICATIONSETTING", StaffEndpoints::notificationEdit);
		e.command("QUERYEVENTTEMPLATE", StaffEndpoints::templates);
		e.rest("POST", "/v1/user/identity/list/", StaffEndpoints::identities);
		e.rest("POST", "/v1/sysnotification/list/", StaffEndpoints::sysNotifications);
	}

	/** What others may see of a staff entry (never its password). */
	private static JSONObject keeper(JSONObject staff)
	{
		JSONObject keeper = new JSONObject();
		Store.put(keeper, "userid", staff.optInt("userid"));
		Store.put(keeper, "username", staff.optString("account"));
		Store.put(keeper, "firstname", staff.optString("nickname"));
		Store.put(keeper, "logo", staff.optString("logo"));
		Store.put(keeper, "sex", staff.optString("sex"));
		Store.put(keeper, "identity", staff.optInt("identity"));
		return keeper;
	}

	/** The staff of the community asked for (or of the caller's). */
	static Reply keepers(Request req) throws Exception
	{
		int communityId = req.params.optInt("communityid", req.account.optInt("communityid"));
		JSONArray keepers = new JSONArray();
		synchronized (req.store)
		{
			JSONArray staff = req.store.array("staff");
			for (int i = 0; i < staff.length(); i++)
			{
				JSONObject entry = staff.optJSONObject(i);
				if (entry.optInt("communityid") == communityId)
				{
					keepers.put(keeper(entry));
				}
			}
		}
		return Reply.ok(with("keepers", keepers));
	}

	static Reply permission(Request req) throws Exception
	{
		int userId = req.params.optInt("userid", req.userId());
		synchronized (req.store)
		{
			JSONObject staff = req.store.findUser(userId);
			if (staff == null)
			{
				return Reply.rc(SessionEndpoints.RC_NO_ACCOUNT, null);
			}
			JSONObject permission = staff.optJSONObject("permission");
			permission = permission == null ? new JSONObject() : new JSONObject(permission.toString());
			Store.put(permission, "userid", userId);
			return Reply.ok(with("permission", permission));
		}
	}

	static Reply permit(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject community = req.store.data().optJSONObject("community");
			JSONObject permit = community == null ? null : community.optJSONObject("permit");
			return Reply.ok(with("permit", permit == null ? new JSONObject() : permit));
		}
	}

	static Reply userInfo(Request req) throws Exception
	{
		int userId = req.params.optInt("userid");
		synchronized (req.store)
		{
			JSONObject staff = req.store.findUser(userId);
			if (staff == null)
			{
				return Reply.rc(SessionEndpoints.RC_NO_ACCOUNT, null);
			}
			JSONObject user = keeper(staff);
			Store.put(user, "signature", staff.optString("signature"));
			Store.put(user, "banned", staff.optInt("banned"));
			if (userId == req.userId())
			{
				JSONObject ids = new JSONObject();
				Store.put(ids, "manager", staff.optInt("communityid"));
				JSONArray supervised = staff.optJSONArray("supermanager");
				Store.put(ids, "supermanager", supervised == null ? new JSONArray() : supervised);
				Store.put(user, "communityids", ids);
			}
			return Reply.ok(with("user", user));
		}
	}

	/** Keeps one part ("key") of the caller's profile. */
	static Reply profile(Request req) throws Exception
	{
		synchronized (req.store)
		{
			JSONObject profile = req.account.optJSONObject("profile");
			if (profile == null)
			{
				profile = new JSONObject();
				Store.put(req.account, "profile", profile);
			}
			Store.put(profile, req.params.optString("key"), req.params.opt("value"));
			return Reply.ok(null);
		}
	}

	private static JSONObject notifications(Request req)
	{
		JSONObject notifications = req.account.optJSONObject("notifications");
		if (notifications == null)
		{
			notifications = new JSONObject();
			Store.put(req.account, "notifications", notifications);
		}
		return notifications;
	}

	static Reply notificationQuery(Request req) throws Exception
	{
		synchronized (req.store)
		{
			int subscribe = notifications(req).optInt(String.valueOf(req.params.optInt("type")), 1);
			return Reply.ok(with("subscribe", subscribe));
		}
	}

	static Reply notificationEdit(Request req) throws Exception
	{
		synchronized (req.store)
		{
			Store.put(notifications(req), String.valueOf(req.params.optInt("type")), req.params.optInt("subscribe"));
			return Reply.ok(null);
		}
	}

	static Reply identities(Request req) throws Exception
	{
		JSONArray identities = new JSONArray();
		synchronized (req.store)
		{
			JSONArray staff = req.store.array("staff");
			for (int i = 0; i < staff.length(); i++)
			{
				JSONObject entry = staff.optJSONObject(i);
				JSONObject identity = new JSONObject();
				Store.put(identity, "userid", entry.optInt("userid"));
				Store.put(identity, "identity", entry.optInt("identity"));
				Store.put(identity, "title", entry.optString("title"));
				identities.put(identity);
			}
		}
		return Reply.json(200, with("identities", identities));
	}

	/** The community's templates, or the one named. */
	static Reply templates(Request req) throws Exception
	{
		String name = req.params.optString("name", null);
		JSONArray result = new JSONArray();
		synchronized (req.store)
		{
			JSONObject community = req.store.data().optJSONObject("community");
			JSONArray templates = community == null ? null : community.optJSONArray("templates");
			for (int i = 0; templates != null && i < templates.length(); i++)
			{
				JSONObject template = templates.optJSONObject(i);
				if (name == null || name.equals(template.optString("name")))
				{
					result.put(template);
				}
			}
		}
		return Reply.ok(with("templates", result));
	}

	static Reply sysNotifications(Request req) throws Exception
	{
		synchronized (req.store)
		{
			return Reply.json(200, with("notifications", req.store.array("sysnotifications")));
		}
	}
}
