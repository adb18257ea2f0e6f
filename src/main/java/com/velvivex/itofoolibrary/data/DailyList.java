/*
 * Describes the layout of a kindergarten's daily record and holds the records fetched for a time
 * range. The static tables pair each section key with its label resource, and each section has its
 * own row table. KindergartenDailyList fetches records with queryCalendar; the caller then passes
 * the answer to updateList. updateList groups records by day and keeps only the newest record per
 * department. Readers look up a day by its midnight key.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import android.util.Pair;
import android.util.SparseArray;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The daily calendar of a kindergarten: which sections and rows a day's record has (key and
 * label), and the records themselves. A record is {"id", "community", "department" (0 for the
 * community's own), "time", "data":[{"title", "indexkey", "list":[...]} or {..., "item":{...}}]}.
 */
public class DailyList
{
	/** A class's sections: meal, study and other hold rows; lesson and remark one text. */
	public static final Pair<String, Integer>[] departmentSectionArray = pairs(
			"meal", R.string.data_daily_meal,
			"study", R.string.data_daily_study,
			"other", R.string.data_daily_other,
			"lesson", R.string.data_daily_lesson,
			"remark", R.string.data_daily_remark);
	
	/**
	 * Indexes line up with departmentSectionArray: row group i belongs to section i, so meal gets
	 * the four meals and remark gets "remarktext". Reordering one table without the other breaks
	 * the pairing.
	 */
	@SuppressWarnings("unchecked")
	public static final Pair<String, Integer>[][] mDepartmentRows = new Pair[][] {
			pairs("breakfast", R.string.event_title_breakfast, "lunch", R.string.event_title_lunch,
					"snack", R.string.event_title_snack, "supper", R.string.event_title_supper),
			pairs("studymorning", R.string.data_daily_study_morning, "studyafternoon", R.string.data_daily_study_afternoon),
			pairs("outdoor", R.string.data_daily_other_outdoor, "nap", R.string.data_daily_other_nap),
			pairs("lessontext", R.string.data_daily_lesson),
			pairs("remarktext", R.string.data_daily_remark)};
	
	/** The community's sections: activePlan holds rows to tick, workPlan one text. */
	public static final Pair<String, Integer>[] communitySectionArray = pairs(
			"activePlan", R.string.data_daily_active_plan,
			"workPlan", R.string.data_daily_work_plan);
	
	/**
	 * Indexes line up with communitySectionArray in the same way: activePlan gets the four
	 * activities and workPlan gets "workplantext".
	 */
	@SuppressWarnings("unchecked")
	public static final Pair<String, Integer>[][] mCommunityRows = new Pair[][] {
			pairs("activeoutdoor", R.string.data_daily_active_outdoor, "activemusic", R.string.data_daily_active_music,
					"activeart", R.string.data_daily_active_art, "activereading", R.string.data_daily_active_reading),
			pairs("workplantext", R.string.data_daily_work_plan)};
	
	@SuppressWarnings("unchecked")
	private static Pair<String, Integer>[] pairs(Object... keysAndLabels)
	{
		// Reads arguments as key, label, key, label. For example, four arguments make two pairs,
		// and an odd trailing argument is dropped by the integer division. A non-String key or
		// non-Integer label throws ClassCastException when the class loads.
		Pair<String, Integer>[] result = new Pair[keysAndLabels.length / 2];
		for(int i = 0; i < result.length; i++)
			result[i] = new Pair<String, Integer>((String)keysAndLabels[2 * i], (Integer)keysAndLabels[2 * i + 1]);
		return result;
	}
	
	/**
	 * The records of a kindergarten's calendar for a time range.
	 */
	public static class KindergartenDailyList
	{
		/** The newest record of each department, by day (the day's epoch millis at 00:00). */
		private final HashMap<Long, SparseArray<JSONObject>> mDays = new HashMap<Long, SparseArray<JSONObject>>();
		
		/**
		 * GET {service}/v1/kindergarten/{k}/calendar/?department=&amp;start=&amp;end= (epoch seconds;
		 * no department: every one) answers {"calendars":[record...]}.
		 */
		public static void queryCalendar(int communityId, String departmentId, GregorianCalendar start, GregorianCalendar end,
				Network.OnJsonResult callback)
		{
			// The path is built from the community id and queried on the SSL service domain.
			String url = Network.getInstance().getDomainSSLService() + "/v1/kindergarten/" + communityId + "/calendar/";
			ArrayList<Pair<String, Object>> query = new ArrayList<Pair<String, Object>>();
			if(null != departmentId)
				query.add(new Pair<String, Object>("department", departmentId));
			// Converts milliseconds to seconds with integer division. For example, 1,500,000 ms
			// becomes 1500.
			query.add(new Pair<String, Object>("start", start.getTimeInMillis() / 1000));
			query.add(new Pair<String, Object>("end", end.getTimeInMillis() / 1000));
			Network.getInstance().jsonCommunityAppGet(communityId, url, query, callback);
		}
		
		/**
		 * Takes a queryCalendar answer; the newest record of each department and day is kept.
		 */
		public void updateList(String json)
		{
			// Each answer replaces the whole previous result rather than merging with it.
			mDays.clear();
			JSONObject result = Network.parseJSONObject(json);
			JSONArray calendars = (null != result) ? result.optJSONArray("calendars") : null;
			for(int i = 0; null != calendars && i < calendars.length(); i++)
			{
				JSONObject record = calendars.optJSONObject(i);
				// Records without a parsable time are skipped.
				GregorianCalendar time = (null != record) ? BabyEvent.parseDateTimeValue(record.opt("time")) : null;
				if(null == time)
					continue;
				// Keyed by the record's day at 00:00, so every record from the same day shares one
				// entry.
				long day = BabyEvent.getIntDate(time, true).getTimeInMillis();
				SparseArray<JSONObject> records = mDays.get(day);
				if(null == records)
				{
					records = new SparseArray<JSONObject>();
					mDays.put(day, records);
				}
				// Records with no "department" read as 0, the community's own.
				int department = record.optInt("department");
				JSONObject kept = records.get(department);
				GregorianCalendar keptTime = (null != kept) ? BabyEvent.parseDateTimeValue(kept.opt("time")) : null;
				// A record replaces the kept one unless it is strictly older, so with equal times
				// the later entry in the array wins. For example, records at 09:00 and then 08:00
				// for department 3 keep the 09:00 one.
				if(null == keptTime || !time.before(keptTime))
					records.put(department, record);
			}
		}
		
		/**
		 * The day's record of each department, by department id (0 for the unit); null when the
		 * day has none.
		 */
		public SparseArray<JSONObject> getDailyObject(GregorianCalendar day)
		{
			// Normalizes the requested day the same way updateList did, so any time on that day
			// finds the entry.
			return mDays.get(BabyEvent.getIntDate(day, true).getTimeInMillis());
		}
		
		/**
		 * Today's record of each department, by department id.
		 */
		public SparseArray<JSONObject> getTodaysDaily()
		{
			SparseArray<JSONObject> today = getDailyObject(new GregorianCalendar());
			// Returns an empty array instead of null when today has no record.
			return (null != today) ? today : new SparseArray<JSONObject>();
		}
	}
}
