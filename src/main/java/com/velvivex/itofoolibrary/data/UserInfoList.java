/*
 * Keeps one process-wide cache of raw user JSON, keyed by user id. queryUserInfo fills it from
 * server answers, and loadFromDB fills it from the saved setting. After each accepted answer the
 * whole map is saved and every delegate is told. Lookups parse a fresh UserInfo from the stored
 * JSON each time. The static communityidsJson holds the logged-in user's community ids, taken from
 * an answer or from the saved entry, and onLogout clears it together with the cache.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The users the app has asked about, kept with the account's settings between runs.
 * QUERYUSERINFO {"userid"} answers {"user":{...}} (see UserInfo); for the user's own entry it
 * also carries "communityids" ({"manager":id, "supermanager":[ids]}), kept as communityidsJson.
 */
public class UserInfoList
{
	private static final String SETTING_KEY = "USER_INFO_LIST";
	
	/**
	 * Created on the first getInstance call and kept for the process; onLogout empties it rather
	 * than replacing it.
	 */
	private static UserInfoList sInstance;
	
	/** {"communityids":{"manager":id, "supermanager":[ids]}} of the user, null until known. */
	public static JSONObject communityidsJson;
	
	public interface IUserInfoListDelegate
	{
		void onUserInfoChanged(UserInfo info);
	}
	
	/**
	 * Values are the "user" objects as the server sent them, so saveToDB can store them unchanged
	 * and getUserInfoById parses them on demand.
	 */
	private final HashMap<Integer, JSONObject> mUsers = new HashMap<Integer, JSONObject>();
	private final ArrayList<IUserInfoListDelegate> mDelegates = new ArrayList<IUserInfoListDelegate>();
	
	public static UserInfoList getInstance()
	{
		if(null == sInstance)
			sInstance = new UserInfoList();
		return sInstance;
	}
	
	public void addDelegate(IUserInfoListDelegate delegate)
	{
		// Skipping nulls and repeats means each delegate gets exactly one call per accepted
		// answer.
		if(null != delegate && !mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}
	
	public void delDelegate(IUserInfoListDelegate delegate)
	{
		mDelegates.remove(delegate);
	}
	
	public UserInfo getUserInfoById(int userId)
	{
		JSONObject json = mUsers.get(userId);
		return (null != json) ? UserInfo.fromJSONObject(json) : null;
	}
	
	public boolean isBannedUser(int userId)
	{
		UserInfo info = getUserInfoById(userId);
		return null != info && info.banned;
	}
	
	/**
	 * The user when banned, else null.
	 */
	public UserInfo getBannedUserInfo(int userId)
	{
		return isBannedUser(userId) ? getUserInfoById(userId) : null;
	}
	
	public static void queryUserInfo(int userId)
	{
		final UserInfoList list = getInstance();
		JSONObject params = Network.createJSONObject("userid", userId);
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYUSERINFO.getCommand(), BabyEvent.SCRIPT, params,
				new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// A non-zero rc, or an answer without "user", is dropped: the cache, the setting
				// and the delegates are left untouched.
				JSONObject user = (rc == 0) ? Network.parseJSONObjectValue(result, "user") : null;
				if(null == user)
					return;
				int id = Network.parseIntValue(user, "userid", 0);
				// Id 0 is the parse default, so an entry without a usable "userid" is never
				// stored.
				if(id == 0)
					return;
				JSONObject communityIds = Network.parseJSONObjectValue(user, "communityids");
				// Community ids are promoted only for the logged-in user; another user's
				// "communityids" stays inside that user's cached entry.
				if(id == Network.getInstance().getUserId() && null != communityIds)
					communityidsJson = Network.createJSONObject("communityids", communityIds);
				// A repeat answer for the same id replaces the earlier entry, and then the whole
				// map is saved, not just this user.
				list.mUsers.put(id, user);
				list.saveToDB();
				UserInfo info = UserInfo.fromJSONObject(user);
				// Iterates over a copy, so a delegate may add or remove delegates inside its
				// callback without breaking the loop.
				for(IUserInfoListDelegate delegate : new ArrayList<IUserInfoListDelegate>(list.mDelegates))
					delegate.onUserInfoChanged(info);
			}
		});
	}
	
	public void loadFromDB()
	{
		JSONObject saved = Setting.sInstance.getJSONObjectSettingByKey(SETTING_KEY);
		if(null == saved)
			return;
		for(Iterator<String> it = saved.keys(); it.hasNext();)
		{
			String key = it.next();
			JSONObject user = saved.optJSONObject(key);
			// Entries already in memory win over saved ones, so a late load does not roll back a
			// newer answer. Keys were written by saveToDB as String.valueOf(id), so "42" parses
			// back to 42.
			if(null != user && !mUsers.containsKey(Integer.valueOf(key)))
				mUsers.put(Integer.valueOf(key), user);
		}
		JSONObject self = mUsers.get(Network.getInstance().getUserId());
		JSONObject communityIds = (null != self) ? Network.parseJSONObjectValue(self, "communityids") : null;
		// Does not overwrite a value an answer already set in this run.
		if(null != communityIds && null == communityidsJson)
			communityidsJson = Network.createJSONObject("communityids", communityIds);
	}
	
	private void saveToDB()
	{
		JSONObject saved = new JSONObject();
		for(Integer id : mUsers.keySet())
			Network.jsonObjectPut(saved, String.valueOf(id), mUsers.get(id));
		Setting.sInstance.setJSONObjectSettingByKey(SETTING_KEY, saved);
	}
	
	public void onLogout()
	{
		// Only memory is cleared; the saved setting is not touched here.
		mUsers.clear();
		communityidsJson = null;
	}
}
