/*
 * Turns one user's JSON entry into an object of public fields. fromJSONObject reads each key
 * through the Network helpers, with the default passed for each key. UserInfoList builds a fresh
 * copy from its stored JSON on every lookup, so changing these fields does not change the cached
 * user.
 */
package com.velvivex.itofoolibrary.data;

import org.json.JSONObject;

import com.velvivex.itofoolibrary.network.Network;

/**
 * A user as QUERYUSERINFO answers it: {"userid", "username" (account), "firstname", "logo",
 * "identity", "signature", "banned" (1/0)}.
 */
public class UserInfo
{
	public int userId;
	public String userName;
	public String firstname;
	public String logo;
	public int identity;
	public String signature;
	/**
	 * Package-private, so code outside this package reads it through UserInfoList.isBannedUser and
	 * getBannedUserInfo.
	 */
	boolean banned;
	
	static UserInfo fromJSONObject(JSONObject json)
	{
		UserInfo info = new UserInfo();
		info.userId = Network.parseIntValue(json, "userid", 0);
		info.userName = Network.parseStringValue(json, "username", "");
		info.firstname = Network.parseStringValue(json, "firstname", "");
		info.logo = Network.parseStringValue(json, "logo", "");
		info.identity = Network.parseIntValue(json, "identity", 0);
		info.signature = Network.parseStringValue(json, "signature", "");
		info.banned = Network.parseBooleanExValue(json, "banned", false);
		return info;
	}
}
