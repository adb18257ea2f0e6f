/*
 * Reuses ProxyEventCalendarDialog's dialog, arrows and day taps for one class's daily plans. It
 * passes child id 0 and mode "daily", which gives the dialog its daily title. Only markDays
 * changes: instead of reading stored events, it asks the server for the class's calendars in the
 * shown range and marks their days when the reply comes.
 */
package com.velvivex.itofoolibrary.home;

import java.util.GregorianCalendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The month calendar of a class's daily plans: the days that have a daily entry of the class
 * (department) are marked.
 */
public class ProxyDailyCalendarDialog extends ProxyEventCalendarDialog
{
	private final int mDepartmentId;

	public ProxyDailyCalendarDialog(Fragment fragment, int communityId, int departmentId)
	{
		super(0, fragment, communityId, "daily", "all");
		mDepartmentId = departmentId;
	}

	@Override
	protected void markDays(final GregorianCalendar from, GregorianCalendar to)
	{
		// The marks appear only when the server replies, not when the month is first drawn.
		DailyList.KindergartenDailyList.queryCalendar(mCommunityId, String.valueOf(mDepartmentId), from, to, new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long id, String json, int error)
			{
				JSONObject result = (error == 0) ? Network.parseJSONObject(json) : null;
				JSONArray calendars = (result != null) ? result.optJSONArray("calendars") : null;
				HashSet<Integer> days = new HashSet<Integer>();
				for(int i = 0; calendars != null && i < calendars.length(); i++)
				{
					JSONObject calendar = calendars.optJSONObject(i);
					GregorianCalendar time = (calendar != null) ? BabyEvent.parseDateTimeValue(calendar.opt("time")) : null;
					// Only the month is compared with from's month; while February is shown, an
					// entry timed in March is dropped.
					if(time != null && time.get(GregorianCalendar.MONTH) == from.get(GregorianCalendar.MONTH))
						days.add(time.get(GregorianCalendar.DAY_OF_MONTH));
				}
				// The marks are set only once showCalendar has built the calendar view.
				if(mCalendarView != null)
					mCalendarView.setMarkedDays(days);
			}
		});
	}
}
