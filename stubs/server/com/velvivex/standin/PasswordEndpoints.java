/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONObject;

/**
 * Password reset (command RESETPASSWORD posted to auth/service, no session): 1010 for an unknown
 * account; otherwise the request is kept ("passwordresets": account and time), where a mail
 * service would take it.
 */
public class PasswordEndpoints
{
	public static void register(Endpoints e)
	{
		e.openCommand("RESETPASSWORD", req -> {
			String account = req.params.optString("account").trim();
			if (req.store.findAccount(account) == null)
			{
				return Reply.rc(SessionEndpoints.RC_NO_ACCOUNT, null);
			}
			JSONObject reset = new JSONObject();
			Store.put(reset, "account", account);
			Store.put(reset, "time", System.currentTimeMillis());
			synchronized (req.store)
			{
				req.store.array("passwordresets").put(reset);
			}
			return Reply.ok(null);
		});
	}
}
