/*
 * Fetches each community's permission object with QUERYCOMMUNITYPERMIT and keeps it by community
 * id. It then notifies registered delegates so screens can re-read it. Every getter reads only
 * this cache: booleans fall back to false, and structured settings to null, until a successful
 * answer for that community is stored. Time settings in "HH:mm" form go through parseTime and are
 * placed on a calendar day normalized with BabyEvent.getIntDate.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * What each community allows, as QUERYCOMMUNITYPERMIT {"communityid"} answers it:
 * {"permit":{"assistantattendance", "rollcall", "reportcomment", "generalauthreply" (1/0),
 *  "charge":{"check":1/0, "undertaker"}, "feedtime":{"<event type>":"HH:mm"},
 *  "worktime":{"start":"HH:mm", "end":"HH:mm"},
 *  "sleepalarm":{"users":[user ids], "weekdays":[1 Sunday .. 7 Saturday], "times":["HH:mm"]}}}.
 * A community whose permits are not known allows none of them.
 */
public class CommunityPermission
{
	private static CommunityPermission sInstance;
	
	public interface ICommunityPermitDelegate
	{
		void onPermitChanged(int communityId);
	}
	
	public static class ChargeRule
	{
		public boolean check;
		public String underTaker;
	}
	
	/**
	 * Wraps the raw "sleepalarm" object and reads its fields on each call, so nothing is parsed up
	 * front.
	 */
	public static class SleepAlarm
	{
		private final JSONObject mJson;
		
		SleepAlarm(JSONObject json)
		{
			mJson = json;
		}
		
		public boolean isUserAlarmEnabled(int userId)
		{
			return contains(mJson.optJSONArray("users"), userId);
		}
		
		public boolean isTodayRemindEnabled()
		{
			// Calendar.DAY_OF_WEEK also runs from 1 for Sunday to 7 for Saturday, so it can be
			// compared directly with the stored weekdays.
			return contains(mJson.optJSONArray("weekdays"), new GregorianCalendar().get(Calendar.DAY_OF_WEEK));
		}
		
		/**
		 * Today at each alarm time.
		 */
		public ArrayList<GregorianCalendar> getAlarmTimeList()
		{
			ArrayList<GregorianCalendar> list = new ArrayList<GregorianCalendar>();
			JSONArray times = mJson.optJSONArray("times");
			for(int i = 0; null != times && i < times.length(); i++)
			{
				int[] hm = parseTime(times.optString(i));
				if(null == hm)
					continue;
				// Starts from today at 00:00 and then sets hour and minute. For example, "13:30"
				// yields today at 13:30:00. Entries that do not parse are skipped.
				GregorianCalendar time = BabyEvent.getIntDate(new GregorianCalendar(), true);
				time.set(Calendar.HOUR_OF_DAY, hm[0]);
				time.set(Calendar.MINUTE, hm[1]);
				list.add(time);
			}
			return list;
		}
	}
	
	private final HashMap<Integer, JSONObject> mPermits = new HashMap<Integer, JSONObject>();
	private final ArrayList<ICommunityPermitDelegate> mDelegates = new ArrayList<ICommunityPermitDelegate>();
	
	public static CommunityPermission getInstance()
	{
		if(null == sInstance)
			sInstance = new CommunityPermission();
		return sInstance;
	}
	
	public void addDelegate(ICommunityPermitDelegate delegate)
	{
		if(null != delegate && !mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}
	
	public void delDelegate(ICommunityPermitDelegate delegate)
	{
		mDelegates.remove(delegate);
	}
	
	public void queryCommunityPermit(final int communityId)
	{
		JSONObject params = Network.createJSONObject("communityid", communityId);
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYCOMMUNITYPERMIT.getCommand(),
				BabyEvent.SCRIPT, params, communityId, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// A failed query keeps whatever was cached for the community before, and no
				// delegate is told.
				if(rc != 0)
					return;
				JSONObject permit = Network.parseJSONObjectValue(result, "permit");
				// A missing "permit" is stored as an empty object, so the community is cached but
				// every boolean permit reads false.
				mPermits.put(communityId, (null != permit) ? permit : new JSONObject());
				for(ICommunityPermitDelegate delegate : new ArrayList<ICommunityPermitDelegate>(mDelegates))
					delegate.onPermitChanged(communityId);
			}
		});
	}
	
	private boolean permit(int communityId, String key)
	{
		JSONObject permit = mPermits.get(communityId);
		// Unknown communities and missing keys both give false.
		return null != permit && Network.parseBooleanExValue(permit, key, false);
	}
	
	public boolean isAssistantAttendanceEnabled(int communityId)
	{
		return permit(communityId, "assistantattendance");
	}
	
	public boolean isRollCallPermit(int communityId)
	{
		return permit(communityId, "rollcall");
	}
	
	public boolean isReportCommentPermit(int communityId)
	{
		return permit(communityId, "reportcomment");
	}
	
	public boolean isGeneralAuthCanReply(int communityId)
	{
		return permit(communityId, "generalauthreply");
	}
	
	public ChargeRule getCommunityChargeRule(int communityId)
	{
		JSONObject permit = mPermits.get(communityId);
		JSONObject charge = (null != permit) ? permit.optJSONObject("charge") : null;
		// Null when the community is not cached or has no "charge" object; otherwise check
		// defaults to false and underTaker to "".
		if(null == charge)
			return null;
		ChargeRule rule = new ChargeRule();
		rule.check = Network.parseBooleanExValue(charge, "check", false);
		rule.underTaker = Network.parseStringValue(charge, "undertaker", "");
		return rule;
	}
	
	/**
	 * The community's usual time {hour, minute} for a meal type, or null.
	 */
	public int[] getCommunityFeedDefaultTime(int communityId, ItofooProtocol.BabyEvent type)
	{
		JSONObject permit = mPermits.get(communityId);
		JSONObject feed = (null != permit) ? permit.optJSONObject("feedtime") : null;
		if(null == feed || null == type)
			return null;
		// The feedtime key is the event type number as a string. For example, a type whose
		// getEvent() is 5 looks up "5".
		return parseTime(feed.optString(String.valueOf(type.getEvent()), null));
	}
	
	/**
	 * The first day at the community's opening time and the last day at its closing time, or
	 * null when its working hours are not known.
	 */
	public GregorianCalendar[] getAskForLeaveWholeDayTime(GregorianCalendar firstDay, GregorianCalendar lastDay, int communityId)
	{
		JSONObject permit = mPermits.get(communityId);
		JSONObject work = (null != permit) ? permit.optJSONObject("worktime") : null;
		// Both ends must parse. For example, start "08:00" and end "17:30" over two dates give the
		// first date at 08:00 and the last date at 17:30.
		int[] start = (null != work) ? parseTime(work.optString("start", null)) : null;
		int[] end = (null != work) ? parseTime(work.optString("end", null)) : null;
		if(null == start || null == end)
			return null;
		GregorianCalendar from = BabyEvent.getIntDate(firstDay, true);
		from.set(Calendar.HOUR_OF_DAY, start[0]);
		from.set(Calendar.MINUTE, start[1]);
		GregorianCalendar to = BabyEvent.getIntDate(lastDay, true);
		to.set(Calendar.HOUR_OF_DAY, end[0]);
		to.set(Calendar.MINUTE, end[1]);
		return new GregorianCalendar[]{from, to};
	}
	
	public SleepAlarm getCommunitySleepAlarmSettings(int communityId)
	{
		JSONObject permit = mPermits.get(communityId);
		JSONObject alarm = (null != permit) ? permit.optJSONObject("sleepalarm") : null;
		return (null != alarm) ? new SleepAlarm(alarm) : null;
	}
	
	public void onLogout()
	{
		mPermits.clear();
	}
	
	/**
	 * Splits on ':' and reads the first two fields. "8:05" gives {8, 5}, "8:05:30" gives {8, 5},
	 * and "8" or "ab:05" gives null. Hour and minute ranges are not checked.
	 */
	static int[] parseTime(String text)
	{
		if(null == text)
			return null;
		String[] parts = text.split(":");
		if(parts.length < 2)
			return null;
		try
		{
			return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}
	
	/**
	 * Linear scan; a null array gives false.
	 */
	static boolean contains(JSONArray array, int value)
	{
		for(int i = 0; null != array && i < array.length(); i++)
		{
			if(array.optInt(i) == value)
				return true;
		}
		return false;
	}
}
