/*
 * Fetches a child's growth history from the server and keeps the latest answer per child. The
 * answer updates the child's current height, weight and head measurements in BabyList. The list is
 * saved only when a newer value came in, and the listeners are then told that an answer arrived
 * for that child.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * A child's growth records. QUERYGROWTHHISTORY {"babyid"} answers
 * {"history":[{"time", "height", "weight", "head"}]}; the newest measurement of each kind becomes
 * the child's current one, and the listeners (a shown profile) hear that the answer came.
 */
public class GrowthHistory
{
	public static final GrowthHistory sInstance = new GrowthHistory();
	
	/**
	 * Raw history per child id, replaced by each successful answer.
	 */
	private final HashMap<Integer, JSONArray> mHistory = new HashMap<Integer, JSONArray>();
	private final ArrayList<OnGrowthChanged> mListeners = new ArrayList<OnGrowthChanged>();
	
	public interface OnGrowthChanged
	{
		void onGrowthChanged(int babyId);
	}
	
	public void addListener(OnGrowthChanged listener)
	{
		if(!mListeners.contains(listener))
			mListeners.add(listener);
	}
	
	public void removeListener(OnGrowthChanged listener)
	{
		mListeners.remove(listener);
	}
	
	public static void updateGrowthHistory(final int babyId)
	{
		JSONObject params = Network.createJSONObject("babyid", babyId);
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYGROWTHHISTORY.getCommand(), BabyEvent.SCRIPT,
				params, BabyEvent.communityId(), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// A failed request or an answer without a history array changes nothing and
				// notifies no one.
				JSONArray history = (rc == 0) ? Network.parseJSONArrayValue(result, "history") : null;
				if(null == history)
					return;
				sInstance.mHistory.put(babyId, history);
				BabyList list = BabyList.getInstance();
				BabyInformation baby = (null != list) ? list.getBabyById(babyId) : null;
				// The child is saved only when applyNewest took a newer measurement. An unknown
				// child skips this, but the listeners still hear.
				if(null != baby && applyNewest(baby, history))
					list.updateDb(baby);
				// The listeners are called on a copy of the list, after every successful answer,
				// even when nothing changed.
				for(OnGrowthChanged listener : new ArrayList<OnGrowthChanged>(sInstance.mListeners))
					listener.onGrowthChanged(babyId);
			}
		});
	}
	
	/**
	 * Returns whether a measurement newer than the child's came in.
	 */
	static boolean applyNewest(BabyInformation baby, JSONArray history)
	{
		boolean changed = false;
		// Record order does not matter, because each kind is compared with the child's current
		// date. For example, records with weight at day 3 and then day 1 leave the day-3 weight.
		for(int i = 0; i < history.length(); i++)
		{
			JSONObject record = history.optJSONObject(i);
			GregorianCalendar time = (null != record) ? BabyEvent.parseDateTimeValue(record.opt("time")) : null;
			// A record without a readable time is skipped entirely.
			if(null == time)
				continue;
			// A measurement is taken only when it is strictly newer, so a record at the same time
			// does not replace the current value.
			if(record.has("height") && (null == baby._heightMeasuredDate || time.after(baby._heightMeasuredDate)))
			{
				baby._height = record.optDouble("height");
				baby._heightMeasuredDate = time;
				changed = true;
			}
			if(record.has("weight") && (null == baby._weightMeasuredDate || time.after(baby._weightMeasuredDate)))
			{
				baby._weight = record.optDouble("weight");
				baby._weightMeasuredDate = time;
				changed = true;
			}
			if(record.has("head") && (null == baby._headMeasuredDate || time.after(baby._headMeasuredDate)))
			{
				baby._head = record.optDouble("head");
				baby._headMeasuredDate = time;
				changed = true;
			}
			// Any timed record moves _measuredTime forward, but this alone does not count as a
			// change.
			if(null == baby._measuredTime || time.after(baby._measuredTime))
				baby._measuredTime = time;
		}
		return changed;
	}
	
	public void onLogout()
	{
		mHistory.clear();
	}
}
