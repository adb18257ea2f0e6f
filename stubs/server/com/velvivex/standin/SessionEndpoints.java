/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login, trial and logout (commands LOGIN, TRIAL, LOGOUT posted to auth/service). Login checks
 * the accounts of the data file: 1010 for an unknown (or empty) account, 1011 for a wrong
 * password. A trial makes a new trial account (trial 1) in the kindergarten, owner of its sample classes.
 */
public class SessionEndpoints
{
	public static final int RC_NO_ACCOUNT = 1010;
	public static final int RC_WRONG_PASSWORD = 1011;

	public static void register(Endpoints e)
	{
		e.openCommand("LOGIN", SessionEndpoints::login);
		e.openCommand("TRIAL", SessionEndpoints::trial);
		e.command("LOGOUT", req -> {
			req.store.closeSession(req.token);
			return Reply.ok(null);
		});
	}

	static Reply login(Request req)
	{
		JSONObject account = req.store.findAccount(req.params.optString("account").trim());
		if (account == null)
		{
			return Reply.rc(RC_NO_ACCOUNT, null);
		}
		if (!account.optString("password").equals(req.params.optString("password")))
		{
			return Reply.rc(RC_WRONG_PASSWORD, null);
		}
		return Reply.ok(session(req.store, account));
	}

	static Reply trial(Request req)
	{
		Store store = req.store;
		JSONObject account = new JSONObject();
		synchronized (store)
		{
			int userId = store.nextId();
			JSONObject community = store.data().optJSONObject("community");
			Store.put(account, "userid", userId);
			Store.put(account, "account", "trial-" + userId + "@standin.test");
			Store.put(account, "nickname", "Trial " + userId);
			Store.put(account, "identity", 2);
			Store.put(account, "trial", 1);
			Store.put(account, "communityid", community == null ? 0 : community.optInt("communityid"));
			store.array("staff").put(account);
			// The trial account owns the kindergarten's sample classes (their "sample" is 1), children and all.
			JSONArray departments = store.array("departments");
			for (int i = 0; i < departments.length(); i++)
			{
				if (departments.optJSONObject(i).optInt("sample") == 1)
				{
					departments.optJSONObject(i).optJSONArray("owner").put(account.optString("account"));
				}
			}
		}
		return Reply.ok(session(store, account));
	}

	/** What the app keeps of a login: the token and the user's identity. */
	static JSONObject session(Store store, JSONObject account)
	{
		JSONObject session = new JSONObject();
		Store.put(session, "token", store.openSession(account));
		Store.put(session, "userid", account.optInt("userid"));
		Store.put(session, "username", account.optString("account"));
		Store.put(session, "nickname", account.optString("nickname"));
		Store.put(session, "logo", account.optString("logo"));
		Store.put(session, "identity", account.optInt("identity"));
		Store.put(session, "trial", account.optInt("trial"));
		JSONObject communityIds = new JSONObject();
		Store.put(communityIds, "manager", account.optInt("communityid"));
		JSONArray supervised = account.optJSONArray("supermanager");
		Store.put(communityIds, "supermanager", supervised == null ? new JSONArray() : supervised);
		Store.put(session, "communityids", communityIds);
		return session;
	}
}
