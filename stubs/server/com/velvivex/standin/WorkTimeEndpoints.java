/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONObject;

import java.time.LocalTime;

/**
 * Work-time blocking: CHECKWORKTIME {} (posted to auth/service for the request's community)
 * answers rc 0 while now lies within the community's working hours and rc 1017 outside them.
 * The hours are the community's "permit" "worktime" {"start":"HH:mm","end":"HH:mm"} (the same
 * that QUERYCOMMUNITYPERMIT gives); hours that end before they start run past midnight. A
 * community without hours blocks nobody.
 */
public class WorkTimeEndpoints
{
	public static final int RC_OUTSIDE_WORK_TIME = 1017;

	public static void register(Endpoints e)
	{
		e.command("CHECKWORKTIME", WorkTimeEndpoints::checkWorkTime);
	}

	static Reply checkWorkTime(Request req) throws Exception
	{
		int communityId = req.communityId != 0 ? req.communityId : req.account.optInt("communityid");
		JSONObject work;
		synchronized (req.store)
		{
			JSONObject community = CommunityEndpoints.community(req, communityId);
			JSONObject permit = community == null ? null : community.optJSONObject("permit");
			work = permit == null ? null : permit.optJSONObject("worktime");
		}
		if (work == null || !work.has("start") || !work.has("end"))
		{
			return Reply.ok(null);
		}
		LocalTime start = LocalTime.parse(work.getString("start"));
		LocalTime end = LocalTime.parse(work.getString("end"));
		LocalTime now = LocalTime.now();
		boolean inside = start.isBefore(end)
				? !now.isBefore(start) && now.isBefore(end)
				: !now.isBefore(start) || now.isBefore(end);
		return inside ? Reply.ok(null) : Reply.rc(RC_OUTSIDE_WORK_TIME, null);
	}
}
