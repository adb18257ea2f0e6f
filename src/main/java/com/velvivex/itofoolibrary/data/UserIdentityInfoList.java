/*
 * Caches identity and title per user id, refreshed on each login by one request. The answer is
 * merged into the map. Delegates hear each entry that is new or changed, followed by one
 * list-changed call. onLogout empties the map.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvivex.itofoolibrary.network.Network;

/**
 * What role each user of the community plays, for chat badges. POST {service}/v1/user/identity/list/ {} answers
 * {"identities":[{"userid", "identity", "title"}]}.
 */
public class UserIdentityInfoList
{
	public static final UserIdentityInfoList sInstance = new UserIdentityInfoList();
	
	public static class IdentityInfo
	{
		public int userId;
		public int identity;
		public String title;
	}
	
	public interface IIdentityInfoDelegate
	{
		void onIdentityInfoChanged(IdentityInfo info);
		void onIdentityListChanged();
	}
	
	private final HashMap<Integer, IdentityInfo> mInfos = new HashMap<Integer, IdentityInfo>();
	private final ArrayList<IIdentityInfoDelegate> mDelegates = new ArrayList<IIdentityInfoDelegate>();
	
	public void registerDelegate(IIdentityInfoDelegate delegate)
	{
		if(null != delegate && !mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}
	
	public void unregisterDelegate(IIdentityInfoDelegate delegate)
	{
		mDelegates.remove(delegate);
	}
	
	public void onLogin()
	{
		// No command is passed; the request is made by its path alone.
		Network.getInstance().postDataTask(null, "/v1/user/identity/list/",
				new JSONObject(), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				JSONArray identities = (rc == 0) ? Network.parseJSONArrayValue(result, "identities") : null;
				// On failure, or an answer without "identities", the map stays as it was and no
				// delegate is told.
				if(null == identities)
					return;
				ArrayList<IdentityInfo> changed = new ArrayList<IdentityInfo>();
				for(int i = 0; i < identities.length(); i++)
				{
					JSONObject json = identities.optJSONObject(i);
					if(null == json)
						continue;
					IdentityInfo info = new IdentityInfo();
					info.userId = json.optInt("userid");
					info.identity = json.optInt("identity");
					// Titles default to "", so old.title is never null in the comparison below.
					info.title = json.optString("title", "");
					IdentityInfo old = mInfos.put(info.userId, info);
					// Example: user 8, stored as identity 2 with title "Teacher" and answered
					// again the same, is not reported; a new title or identity, or a user not seen
					// before, is. Users missing from the answer stay in the map.
					if(null == old || old.identity != info.identity || !old.title.equals(info.title))
						changed.add(info);
				}
				// Each delegate gets all changed entries and then onIdentityListChanged, which
				// comes even when nothing changed.
				for(IIdentityInfoDelegate delegate : new ArrayList<IIdentityInfoDelegate>(mDelegates))
				{
					for(IdentityInfo info : changed)
						delegate.onIdentityInfoChanged(info);
					delegate.onIdentityListChanged();
				}
			}
		});
	}
	
	public void onLogout()
	{
		// Only the cache is emptied; registered delegates stay.
		mInfos.clear();
	}
}
