/*
 * Keeps, per child, the latest event the server reports, and compares it with the events stored on
 * the device. queryLastBabyEvent fills the map asynchronously, so hasUnReadEvent and hasUnRead
 * answer false until a reply has arrived. onLogout empties the map, and later queries add to it
 * again.
 */
package com.velvivex.itofoolibrary;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import android.util.Pair;
import android.util.SparseArray;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

/**
 * Which children have an event on the server that this device has not loaded yet. The server
 * tells each child's latest event (GET /v1/kindergarten/{k}/babyevent/last/?babyids=1,2 answers
 * {"events":[{"babyid","eventid","time"}]}); a child has an unread event while that event is not
 * among the child's stored events.
 */
public class EventUnRead
{
	public static final EventUnRead INSTANCE = new EventUnRead();

	/**
	 * Keyed by baby id. It holds the last JSON entry the server sent for that child and is kept
	 * across queries until onLogout.
	 */
	private final SparseArray<JSONObject> mLastEvents = new SparseArray<JSONObject>();

	public void queryLastBabyEvent(int communityId, int[] babyIds)
	{
		// Nothing is requested without a positive community id and at least one child.
		if(communityId <= 0 || babyIds == null || babyIds.length == 0)
			return;
		StringBuilder ids = new StringBuilder();
		for(int id : babyIds)
			ids.append(ids.length() > 0 ? "," : "").append(id);
		ArrayList<Pair<String, String>> query = new ArrayList<Pair<String, String>>();
		query.add(new Pair<String, String>("babyids", ids.toString()));
		String url = Network.getInstance().getDomainSSLService() + "/v1/kindergarten/" + communityId + "/babyevent/last/";
		Network.getInstance().jsonCommunityAppGet(communityId, url, query, new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long requestId, String json, int error)
			{
				// A failed or unparsable reply leaves the map as it was, so earlier answers still
				// count.
				JSONObject result = (error == 0) ? Network.parseJSONObject(json) : null;
				JSONArray events = (result != null) ? result.optJSONArray("events") : null;
				for(int i = 0; events != null && i < events.length(); i++)
				{
					JSONObject last = events.optJSONObject(i);
					if(last != null)
						mLastEvents.put(last.optInt("babyid"), last);
				}
			}
		});
	}

	public boolean hasUnReadEvent(int babyId)
	{
		JSONObject last = mLastEvents.get(babyId);
		// A child never reported, or one whose time does not parse, counts as read.
		GregorianCalendar time = (last != null) ? BabyEvent.parseDateTimeValue(last.opt("time")) : null;
		if(time == null)
			return false;
		int eventId = last.optInt("eventid");
		// Looks for the reported eventid among the child's stored events from time to time;
		// finding it means the device already has the latest event.
		for(EventInformation info : BabyEvent.loadRangeDateEventsWithFilterAndShared(babyId, time, time, null, true))
		{
			if(info._eventId == eventId)
				return false;
		}
		return true;
	}

	public boolean hasUnRead()
	{
		// True as soon as any reported child has an unread event; an empty map gives false.
		for(int i = 0; i < mLastEvents.size(); i++)
		{
			if(hasUnReadEvent(mLastEvents.keyAt(i)))
				return true;
		}
		return false;
	}

	public void onLogout()
	{
		mLastEvents.clear();
	}
}
