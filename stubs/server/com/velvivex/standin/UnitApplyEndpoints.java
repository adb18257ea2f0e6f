/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONObject;

/**
 * Applications kept for the maker to answer: registering a unit (GET /auth/service, the app's
 * pre-flight, answers the server's time; command APPLYCOMMUNITY, no session needed, keeps the
 * application in the data's "unitapplications": rc 1013 when the manager's e-mail already has an
 * application) and asking for more authorization (POST
 * /v1/kindergarten/{k}/communityauth/apply/, kept in "authapplications", answers {"code":0}).
 * Keeping an application grants nothing: the licence endpoint (LicenceEndpoints) still refuses.
 */
public class UnitApplyEndpoints
{
	public static final int RC_ALREADY_APPLIED = 1013;

	public static void register(Endpoints e)
	{
		e.openRest("GET", "/auth/service/", req -> {
			JSONObject body = new JSONObject();
			Store.put(body, "time", BabyEventEndpoints.now());
			return Reply.json(200, body);
		});
		e.openCommand("APPLYCOMMUNITY", UnitApplyEndpoints::applyUnit);
		e.rest("POST", "/v1/kindergarten/{kindergarten}/communityauth/apply/", UnitApplyEndpoints::applyAuth);
	}

	static Reply applyUnit(Request req) throws Exception
	{
		JSONObject manager = req.params.optJSONObject("manager");
		String email = manager == null ? "" : manager.optString("username").trim();
		synchronized (req.store)
		{
			for (int i = 0; i < req.store.array("unitapplications").length(); i++)
			{
				JSONObject kept = req.store.array("unitapplications").optJSONObject(i).optJSONObject("manager");
				if (kept != null && kept.optString("username").trim().equalsIgnoreCase(email))
				{
					return Reply.rc(RC_ALREADY_APPLIED, null);
				}
			}
			JSONObject application = new JSONObject(req.params.toString());
			Store.put(application, "applicationid", req.store.nextId());
			Store.put(application, "time", BabyEventEndpoints.now());
			req.store.array("unitapplications").put(application);
			JSONObject answer = new JSONObject();
			Store.put(answer, "applicationid", application.optInt("applicationid"));
			return Reply.ok(answer);
		}
	}

	static Reply applyAuth(Request req) throws Exception
	{
		int communityId = req.pathVarInt("kindergarten");
		synchronized (req.store)
		{
			if (CommunityEndpoints.community(req, communityId) == null)
			{
				return Reply.json(403, new JSONObject());
			}
			JSONObject application = new JSONObject();
			Store.put(application, "communityid", communityId);
			Store.put(application, "userid", req.userId());
			Store.put(application, "time", BabyEventEndpoints.now());
			req.store.array("authapplications").put(application);
		}
		JSONObject body = new JSONObject();
		Store.put(body, "code", 0);
		return Reply.json(200, body);
	}
}
