/*
 * Shared store of option lists per event type, filled by answers to queries that an app subclass
 * sends. The subclass sets sInstance and implements queryOptions, passing a QueryOptionsRes for
 * the type. On success that callback replaces the type's list in sInstance, and in every case it
 * tells the static listeners. onLogout drops all lists.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

/**
 * The choices each event type offers in the community (kinds of drink, clothes, ...). The app's
 * subclass sends the query; QueryOptionsRes reads its answer
 * {"options":[{"optionid", "typeid", "name"}]}.
 */
public abstract class Options
{
	protected static Options sInstance;
	
	/**
	 * Static, so listeners stay registered across instances and logouts.
	 */
	private static final ArrayList<OnOptionsChangedListener> sListeners = new ArrayList<OnOptionsChangedListener>();
	
	/** Told when a query of a type's options answered, whether it brought them or failed. */
	public interface OnOptionsChangedListener
	{
		void onOptionsChanged(ItofooProtocol.BabyEvent event);
	}
	
	/** The app's subclass, once it was made; null before. */
	public static Options getInstance()
	{
		return sInstance;
	}
	
	public static void addOnOptionsChangedListener(OnOptionsChangedListener listener)
	{
		if(!sListeners.contains(listener))
			sListeners.add(listener);
	}
	
	public static void removeOnOptionsChangedListener(OnOptionsChangedListener listener)
	{
		sListeners.remove(listener);
	}
	
	/**
	 * Keyed by the event's getEvent() number; a key is present only after a successful answer.
	 */
	private final HashMap<Integer, ArrayList<CoreDataOption>> mOptions = new HashMap<Integer, ArrayList<CoreDataOption>>();
	
	public abstract void queryOptions(ItofooProtocol.BabyEvent event);
	
	/**
	 * The options of the type, null until they were read.
	 */
	public ArrayList<CoreDataOption> getEventTypeOptions(ItofooProtocol.BabyEvent event)
	{
		return (null != event) ? mOptions.get(event.getEvent()) : null;
	}
	
	public void onLogout()
	{
		mOptions.clear();
	}
	
	public static class QueryOptionsRes implements Network.OnOpResult
	{
		private final ItofooProtocol.BabyEvent mEvent;
		
		public QueryOptionsRes(ItofooProtocol.BabyEvent event)
		{
			mEvent = event;
		}
		
		@Override
		public void onOpResult(long requestId, String command, JSONObject result, int rc)
		{
			// With no instance there is nowhere to store the result, so listeners are only told.
			if(rc != 0 || null == sInstance)
			{
				tellListeners();
				return;
			}
			ArrayList<CoreDataOption> options = new ArrayList<CoreDataOption>();
			JSONArray array = Network.parseJSONArrayValue(result, "options");
			for(int i = 0; null != array && i < array.length(); i++)
			{
				JSONObject json = array.optJSONObject(i);
				if(null == json)
					continue;
				CoreDataOption option = new CoreDataOption();
				option._optionId = json.optInt("optionid");
				// An entry without "typeid" is taken as belonging to the queried type. For
				// example, when querying type 2, an entry with typeid 4 is dropped, while one
				// without typeid is kept.
				option._typeId = json.optInt("typeid", mEvent.getEvent());
				option._name = json.optString("name");
				if(option._typeId == mEvent.getEvent())
					options.add(option);
			}
			// The new list replaces any earlier one for the type. An answer with no "options"
			// stores an empty list, not null.
			sInstance.mOptions.put(mEvent.getEvent(), options);
			tellListeners();
		}
		
		/** A query that failed is told too, so that its editor stops waiting. */
		private void tellListeners()
		{
			for(OnOptionsChangedListener listener : new ArrayList<OnOptionsChangedListener>(sListeners))
				listener.onOptionsChanged(mEvent);
		}
	}
}
