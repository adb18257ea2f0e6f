/*
 * Keeps one shared staff list and a per-user permission map for the running session.
 * queryToddlerList replaces the staff list from the server and then tells the delegates.
 * queryPermission stores one user's permissions and writes the whole map to Setting under
 * KEEPER_PERMISSION, which checkLoadDb reads back once per session. isEventEntryEnable checks the
 * map for the user logged in to Network. onLogout empties everything and lets the next checkLoadDb
 * read again, this time from the next account's settings.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The staff of the community ("toddlers") and their permissions.
 * QUERYKEEPER {"communityid"} answers {"keepers":[keeper...]}, the unit manager being the one with
 * identity 3; QUERYKEEPERPERMISSION {"userid"} answers {"permission":{...}} (see KeeperPermission).
 */
public class KeeperList
{
	private static final String SETTING_KEY = "KEEPER_PERMISSION";
	
	/**
	 * Made lazily by getInstance, and the static query methods always work on this instance.
	 */
	private static KeeperList sInstance;
	
	/** The staff member who heads the unit, null when the list has none. */
	public static Keeper unitManager;
	
	public interface ToddlerCareListDelegate
	{
		void onEndWithError(int errorCode);
	}
	
	private final ArrayList<Keeper> mToddlers = new ArrayList<Keeper>();
	private final HashMap<Integer, KeeperPermission> mPermissions = new HashMap<Integer, KeeperPermission>();
	/**
	 * Delegates stay here until delDelegate removes them; addDelegate ignores null and duplicates.
	 */
	private final ArrayList<ToddlerCareListDelegate> mDelegates = new ArrayList<ToddlerCareListDelegate>();
	/**
	 * Set on the first checkLoadDb so that later calls skip the read; onLogout clears it.
	 */
	private boolean mDbLoaded = false;
	
	public static KeeperList getInstance()
	{
		if(null == sInstance)
			sInstance = new KeeperList();
		return sInstance;
	}
	
	public void addDelegate(ToddlerCareListDelegate delegate)
	{
		if(null != delegate && !mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}
	
	public void delDelegate(ToddlerCareListDelegate delegate)
	{
		mDelegates.remove(delegate);
	}
	
	public int getToddlerCount()
	{
		return mToddlers.size();
	}
	
	public Keeper getToddlerByIndex(int index)
	{
		return (index >= 0 && index < mToddlers.size()) ? mToddlers.get(index) : null;
	}
	
	public Keeper getKeeperById(int userId)
	{
		for(Keeper keeper : mToddlers)
		{
			if(keeper.userId == userId)
				return keeper;
		}
		return null;
	}
	
	public Keeper getKeeperByAccount(String account)
	{
		for(Keeper keeper : mToddlers)
		{
			// Matching ignores case, so "ABC" finds a keeper whose userName is "abc"; a null
			// account never matches.
			if(null != account && account.equalsIgnoreCase(keeper.userName))
				return keeper;
		}
		return null;
	}
	
	/**
	 * The permissions of a staff member, null until they were read.
	 */
	public KeeperPermission getPermissionById(int userId)
	{
		return mPermissions.get(userId);
	}
	
	/**
	 * Whether the user may enter events of the type; true while the permissions are unknown.
	 */
	public boolean isEventEntryEnable(int eventType)
	{
		// The user id comes from Network at call time, so the answer follows whoever is logged in.
		// With no permission stored yet for that id, the user is let through.
		KeeperPermission permission = getPermissionById(Network.getInstance().getUserId());
		return null == permission || permission.isEventEntryEnable(eventType);
	}
	
	/**
	 * Reads the permissions kept from the last run, once.
	 */
	public void checkLoadDb()
	{
		if(mDbLoaded)
			return;
		mDbLoaded = true;
		JSONObject saved = Setting.sInstance.getJSONObjectSettingByKey(SETTING_KEY);
		JSONArray permissions = (null != saved) ? saved.optJSONArray("permissions") : null;
		for(int i = 0; null != permissions && i < permissions.length(); i++)
		{
			// optJSONObject gives null for an entry that is not an object. KeeperPermission then
			// uses an empty object, so that entry is kept under user id 0.
			KeeperPermission permission = new KeeperPermission(permissions.optJSONObject(i));
			// Entries already in the map win over saved ones, so a permission read from the server
			// before this call is not replaced by the stored copy.
			if(!mPermissions.containsKey(permission.mUserId))
				mPermissions.put(permission.mUserId, permission);
		}
	}
	
	private void saveToDb()
	{
		// Writes every permission held, not only the one that changed, so the stored array always
		// mirrors the whole map.
		JSONArray permissions = new JSONArray();
		for(KeeperPermission permission : mPermissions.values())
			permissions.put(permission.toJSONObject());
		Setting.sInstance.setJSONObjectSettingByKey(SETTING_KEY, Network.createJSONObject("permissions", permissions));
	}
	
	public static void queryToddlerList(int communityId)
	{
		final KeeperList list = getInstance();
		JSONObject params = Network.createJSONObject("communityid", communityId);
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYKEEPER.getCommand(), BabyEvent.SCRIPT,
				params, communityId, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// On failure the previous list and unitManager stay as they were.
				if(rc == 0)
				{
					// The list and unitManager are reset before parsing, so an answer without
					// "keepers" leaves both empty.
					list.mToddlers.clear();
					unitManager = null;
					JSONArray keepers = Network.parseJSONArrayValue(result, "keepers");
					for(int i = 0; null != keepers && i < keepers.length(); i++)
					{
						JSONObject json = keepers.optJSONObject(i);
						if(null == json)
							continue;
						Keeper keeper = Keeper.fromJSONObject(json);
						list.mToddlers.add(keeper);
						// If several keepers have identity 3, the last one in the answer becomes
						// unitManager.
						if(keeper.identity == 3)
							unitManager = keeper;
					}
				}
				// Delegates hear rc whether the query failed or not, with 0 meaning the list was
				// replaced. Iterating a copy lets a delegate remove itself while being told.
				for(ToddlerCareListDelegate delegate : new ArrayList<ToddlerCareListDelegate>(list.mDelegates))
					delegate.onEndWithError(rc);
			}
		});
	}
	
	public static void queryPermission(int userId)
	{
		getInstance().queryPermission(userId, null);
	}
	
	public void queryPermission(int userId, final Network.OnOpResult callback)
	{
		JSONObject params = new JSONObject();
		try
		{
			// A failed put only prints the trace, and the request is still sent.
			params.put("userid", userId);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYKEEPERPERMISSION.getCommand(),
				BabyEvent.SCRIPT, params, BabyEvent.communityId(), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				if(rc == 0)
				{
					JSONObject json = Network.parseJSONObjectValue(result, "permission");
					if(null != json)
					{
						KeeperPermission permission = new KeeperPermission(json);
						// A later answer for the same user replaces the old entry, and the map is
						// saved right away.
						mPermissions.put(permission.mUserId, permission);
						saveToDb();
					}
				}
				// The caller's callback runs after the map is updated, so it can already read the
				// new permission.
				if(null != callback)
					callback.onOpResult(requestId, command, result, rc);
			}
		});
	}
	
	public void onLogout()
	{
		mToddlers.clear();
		mPermissions.clear();
		unitManager = null;
		// Clearing the flag lets checkLoadDb read the stored permissions again after the next
		// login.
		mDbLoaded = false;
	}
}
