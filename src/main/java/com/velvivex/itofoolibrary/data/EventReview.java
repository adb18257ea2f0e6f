/*
 * Sends a day's events to the server for review and fetches the community's scheduled send time,
 * both as asynchronous Network calls. The review request is answered through the caller's
 * callback, with a refusal in the body turned into an error code. The timer request writes its
 * result into the shared static field, which callers read after the answer arrives.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvivex.itofoolibrary.network.Network;

/**
 * Sending a day's events for review, and the community's scheduled send time.
 * POST {service}/v1/event/review/ {"communityid", "babyid", "eventids":[...], "date", "currday"}
 * answers {"code":0} or {"code":1074} (already under review);
 * GET {service}/v1/event/eventtimer/ answers {"eventtimer":date} (none: no schedule).
 */
public class EventReview
{
	/** The time scheduled events are sent at, null when none is set. */
	public static GregorianCalendar mEventtimer;
	
	/**
	 * The callback gets the body's code as error when the server refuses (1074: already being
	 * reviewed).
	 */
	public static void reviewEventsInDate(int communityId, int babyId, ArrayList<EventInformation> events,
			GregorianCalendar day, boolean currentDay, final Network.OnJsonResult callback)
	{
		JSONObject body = new JSONObject();
		try
		{
			body.put("communityid", communityId);
			body.put("babyid", babyId);
			JSONArray ids = new JSONArray();
			for(EventInformation info : events)
				ids.put(info._eventId);
			body.put("eventids", ids);
			// The day is sent as its begin bound.
			body.put("date", BabyEvent.createJSONObject(BabyEvent.getIntDate(day, true)));
			// The boolean goes out as 1 or 0.
			body.put("currday", currentDay ? 1 : 0);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		String url = Network.getInstance().getDomainSSLService() + "/v1/event/review/";
		Network.getInstance().jsonCommunityAppPost(communityId, null, url, null, body, new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long requestId, String json, int error)
			{
				// An unparsable body counts as code 0. A transport error is kept as it is;
				// otherwise a nonzero body code becomes the error. For example, error 0 with
				// {"code":1074} reaches the callback as 1074.
				JSONObject result = Network.parseJSONObject(json);
				int code = (null != result) ? result.optInt("code", 0) : 0;
				if(error == 0 && code != 0)
					error = code;
				if(null != callback)
					callback.onJsonResult(requestId, json, error);
			}
		});
	}
	
	public static void queryFeatureEventtimer()
	{
		int communityId = BabyEvent.communityId();
		String url = Network.getInstance().getDomainSSLService() + "/v1/event/eventtimer/";
		Network.getInstance().jsonCommunityAppGet(communityId, url, null, new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long requestId, String json, int error)
			{
				// A failed request leaves the previous timer value in place.
				if(error != 0)
					return;
				JSONObject result = Network.parseJSONObject(json);
				// A successful answer with no parsable body, or with no usable date, clears the
				// timer to null.
				mEventtimer = (null != result) ? BabyEvent.parseDateTimeValue(result.opt("eventtimer")) : null;
			}
		});
	}
}
