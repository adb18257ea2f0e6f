/*
 * Holds the user's profile JSON. The first getProfile loads it from the saved setting, and the
 * four getters turn its arrays into integer id lists. submitUserProfile posts one part to the
 * server. Only when the server agrees is that part written into the cached profile and the whole
 * profile saved; the answer then goes on to the caller. onLogout drops the cache, so the next
 * getProfile reloads it.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The user's layout choices: {"batchadjust":{"mainevetids":[...], "hidenevetids":[...]},
 * "funcadjust":{"mainevetids":[...], "otherevetids":[...]}}, kept with the account's settings
 * and sent with EDITUSERPROFILE {"key", "value"}.
 */
public class UserProfile
{
	private static final String SETTING_KEY = "USER_PROFILE";
	
	public static final UserProfile sInstance = new UserProfile();
	
	/**
	 * Null means not loaded yet; getProfile replaces it with the saved value or an empty object,
	 * so it never hands out null.
	 */
	private JSONObject mProfile;
	
	public JSONObject getProfile()
	{
		if(null == mProfile)
		{
			mProfile = Setting.sInstance.getJSONObjectSettingByKey(SETTING_KEY);
			if(null == mProfile)
				mProfile = new JSONObject();
		}
		return mProfile;
	}
	
	/**
	 * Returns null when the part or its array is missing, so callers can tell "never set" from an
	 * empty list. Each entry goes through optInt, e.g. [3, "x"] gives [3, 0].
	 */
	private ArrayList<Integer> getList(String key, String name)
	{
		JSONObject part = getProfile().optJSONObject(key);
		JSONArray array = (null != part) ? part.optJSONArray(name) : null;
		if(null == array)
			return null;
		ArrayList<Integer> list = new ArrayList<Integer>();
		for(int i = 0; i < array.length(); i++)
			list.add(array.optInt(i));
		return list;
	}
	
	public ArrayList<Integer> getBatchadjustMain()
	{
		return getList("batchadjust", "mainevetids");
	}
	
	public ArrayList<Integer> getBatchadjustHiden()
	{
		return getList("batchadjust", "hidenevetids");
	}
	
	public ArrayList<Integer> getFuncadjustMain()
	{
		return getList("funcadjust", "mainevetids");
	}
	
	public ArrayList<Integer> getFuncadjustOther()
	{
		return getList("funcadjust", "otherevetids");
	}
	
	/**
	 * Sends one part of the profile; the server's agreement makes it the kept value.
	 */
	public static void submitUserProfile(final String key, final JSONObject value, final Network.OnOpResult callback)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("key", key);
			params.put("value", value);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.EDITUSERPROFILE.getCommand(), BabyEvent.SCRIPT,
				params, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				if(rc == 0)
				{
					// Done only inside the success branch, so a rejected change never reaches the
					// kept profile. key replaces the whole part, e.g. "batchadjust" together with
					// both its arrays.
					Network.jsonObjectPut(sInstance.getProfile(), key, value);
					Setting.sInstance.setJSONObjectSettingByKey(SETTING_KEY, sInstance.getProfile());
				}
				// The caller hears every answer, failed or not, after the local copy is already
				// updated.
				if(null != callback)
					callback.onOpResult(requestId, command, result, rc);
			}
		});
	}
	
	public void onLogout()
	{
		mProfile = null;
	}
}
