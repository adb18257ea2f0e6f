/*
 * Turns one entry of a staff query answer into a plain record. fromJSONObject reads each field
 * through Network's parsers, so a missing or unreadable field leaves 0 or the empty string instead
 * of failing. KeeperList builds its staff list from these records.
 */
package com.velvivex.itofoolibrary.data;

import org.json.JSONObject;

import com.velvivex.itofoolibrary.network.Network;

/**
 * A staff member of the community: {"userid", "username" (account), "firstname", "logo", "sex",
 * "identity"}.
 */
public class Keeper
{
	public int userId;
	public String userName;
	public String firstName;
	public String logo;
	public String sex;
	public int identity;
	
	static Keeper fromJSONObject(JSONObject json)
	{
		Keeper keeper = new Keeper();
		keeper.userId = Network.parseIntValue(json, "userid", 0);
		keeper.userName = Network.parseStringValue(json, "username", "");
		keeper.firstName = Network.parseStringValue(json, "firstname", "");
		keeper.logo = Network.parseStringValue(json, "logo", "");
		keeper.sex = Network.parseStringValue(json, "sex", "");
		keeper.identity = Network.parseIntValue(json, "identity", 0);
		return keeper;
	}
}
