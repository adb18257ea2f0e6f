/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONObject;

/**
 * The community authorization is a licence, and a licence server can't be had here: this
 * endpoint always refuses (has_expired 3, not authorised). Nothing can change that answer.
 */
public class LicenceEndpoints
{
	public static final int STATUS_NOT_AUTHORISED = 3;

	public static void register(Endpoints e)
	{
		e.rest("GET", "/v1/kindergarten/{kindergarten}/communityauth/", req -> {
			JSONObject body = new JSONObject();
			Store.put(body, "has_expired", STATUS_NOT_AUTHORISED);
			Store.put(body, "communityid", req.pathVarInt("kindergarten"));
			return Reply.json(200, body);
		});
	}
}
