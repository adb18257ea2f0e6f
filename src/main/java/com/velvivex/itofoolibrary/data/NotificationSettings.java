/*
 * Keeps a local cache of subscription flags by notification type, filled and changed only by
 * server answers. queryNotificationSettings reads one type and set writes one. Both update the
 * cache only when rc is 0, and then tell every observer whether the call worked or not. The
 * isEnable getters read the cache and report subscribed for any type not answered yet.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * Which notifications the user subscribes to, by type: 1 interlocution, 5 guardian shared
 * events, 6 guardian entrusting. QUERYNOTIFICATIONSETTING {"type", "id"} answers
 * {"subscribe":1/0}; EDITNOTIFICATIONSETTING {"type", "id", "subscribe"} changes it.
 */
public class NotificationSettings
{
	public static final int TYPE_INTERLOCUTION = 1;
	public static final int TYPE_GUARDIAN_SHARED = 5;
	public static final int TYPE_GUARDIAN_ENTRUST = 6;
	
	public static final NotificationSettings sInstance = new NotificationSettings();
	
	public interface NotificationSettingObserver
	{
		void onQueryRes(int type, int requestId, int errorCode);
		void onSetRes(int type, int requestId, int errorCode);
	}
	
	/**
	 * Holds only types the server answered for; a missing key means unknown.
	 */
	private final HashMap<Integer, Boolean> mSubscribed = new HashMap<Integer, Boolean>();
	private final ArrayList<NotificationSettingObserver> mObservers = new ArrayList<NotificationSettingObserver>();
	
	public void registerNotificationSettingObserver(NotificationSettingObserver observer)
	{
		if(null != observer && !mObservers.contains(observer))
			mObservers.add(observer);
	}
	
	public void unregisterNotificationSettingObserver(NotificationSettingObserver observer)
	{
		mObservers.remove(observer);
	}
	
	/** Subscribed unless the server said otherwise. */
	private boolean isEnabled(int type)
	{
		Boolean subscribed = mSubscribed.get(type);
		// Example: before any answer for type 5 the map has no entry, so
		// isEnableGuardianSharedNotification returns true.
		return null == subscribed || subscribed;
	}
	
	public boolean isEnableInterlocutionNotification()
	{
		return isEnabled(TYPE_INTERLOCUTION);
	}
	
	public boolean isEnableGuardianSharedNotification()
	{
		return isEnabled(TYPE_GUARDIAN_SHARED);
	}
	
	public boolean isEnableGuardianEntrustNotification()
	{
		return isEnabled(TYPE_GUARDIAN_ENTRUST);
	}
	
	private static JSONObject params(int type, int id)
	{
		JSONObject params = new JSONObject();
		try
		{
			// A failed put only prints the trace, and the partly filled object is still sent.
			params.put("type", type);
			params.put("id", id);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return params;
	}
	
	public void queryNotificationSettings(final int type, int id)
	{
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYNOTIFICATIONSETTING.getCommand(), BabyEvent.SCRIPT,
				params(type, id), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				if(rc == 0)
					mSubscribed.put(type, Network.parseBooleanExValue(result, "subscribe", true));
				// requestId is narrowed to int for the observer. Iterating a copy lets an observer
				// unregister during the call.
				for(NotificationSettingObserver observer : new ArrayList<NotificationSettingObserver>(mObservers))
					observer.onQueryRes(type, (int)requestId, rc);
			}
		});
	}
	
	private void set(final int type, final boolean subscribe)
	{
		// The id is always sent as 0 here, while queries pass the caller's id.
		JSONObject params = params(type, 0);
		// The server gets 1 or 0 rather than a JSON boolean.
		Network.jsonObjectPut(params, "subscribe", subscribe ? 1 : 0);
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.EDITNOTIFICATIONSETTING.getCommand(), BabyEvent.SCRIPT,
				params, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// The cache takes the value that was asked for, not one read from the answer, and
				// only after the server accepted it. On failure the old value stays.
				if(rc == 0)
					mSubscribed.put(type, subscribe);
				for(NotificationSettingObserver observer : new ArrayList<NotificationSettingObserver>(mObservers))
					observer.onSetRes(type, (int)requestId, rc);
			}
		});
	}
	
	public void subscribeInterlocutionNotification()
	{
		set(TYPE_INTERLOCUTION, true);
	}
	
	public void cancelInterlocutionNotification()
	{
		set(TYPE_INTERLOCUTION, false);
	}
	
	public void subscribeGuardianSharedNotification()
	{
		set(TYPE_GUARDIAN_SHARED, true);
	}
	
	public void cancelGuardianSharedNotification()
	{
		set(TYPE_GUARDIAN_SHARED, false);
	}
	
	public void subscribeGuardianEntrustNotification()
	{
		set(TYPE_GUARDIAN_ENTRUST, true);
	}
	
	public void cancelGuardianEntrustNotification()
	{
		set(TYPE_GUARDIAN_ENTRUST, false);
	}
}
