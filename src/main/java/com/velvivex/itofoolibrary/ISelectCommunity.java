/*
 * A callback that receives the chosen community as its JSON object.
 */
package com.velvivex.itofoolibrary;

import org.json.JSONObject;

/** Takes the community that the user chose to switch to. */
public interface ISelectCommunity
{
	void selectCommunity(JSONObject community);
}
