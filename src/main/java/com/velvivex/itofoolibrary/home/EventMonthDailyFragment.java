/*
 * Shows a month calendar of the unit's daily plans, with the picked day's plan listed below it.
 * onCreate seeds mDailyList from the "data" argument and sets mCalendar to today. onViewCreated
 * wires day taps and the month arrows. Every month change runs showMonth, which first draws from
 * what mDailyList already holds, then queries the server for the whole month and redraws the marks
 * and the day when the reply arrives. mCalendar is the one shared state: it picks both the month
 * shown and the day whose plan is listed.
 */
package com.velvivex.itofoolibrary.home;

import java.util.GregorianCalendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The unit's daily plans by month (arguments "communityId" and "data", the calendars known so
 * far): the days with a plan are marked; the plan of the picked day (mCalendar, today at first)
 * shows below the month.
 */
public class EventMonthDailyFragment extends ZFragment
{
	protected int communityId;
	protected GregorianCalendar mCalendar;
	/**
	 * Holds the plans loaded so far and is looked up by day. Each day's lookup gives a
	 * SparseArray, which showDay reads at key 0.
	 */
	protected DailyList.KindergartenDailyList mDailyList = new DailyList.KindergartenDailyList();
	private CalendarView mCalendarView;
	private TextView mMonthView;
	private LinearLayout mSectionsView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = requireArguments();
		communityId = args.getInt("communityId", 0);
		JSONArray data = Network.parseJSONArray(args.getString("data"));
		if(data != null)
			mDailyList.updateList(Network.encodeJSONObject(Network.createJSONObject("calendars", data)));
		mCalendar = BabyEvent.getIntDate(new GregorianCalendar(), true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.month_daily_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mMonthView = (TextView)view.findViewById(R.id.calendar_title_home);
		mSectionsView = (LinearLayout)view.findViewById(R.id.daily_sections_home);
		mCalendarView = (CalendarView)view.findViewById(R.id.calendar_view_home);
		mCalendarView.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener()
		{
			@Override
			public void onDateSelected(Calendar calendar, boolean isClick)
			{
				// CalendarView counts months from 1 to 12 and GregorianCalendar from 0 to 11,
				// hence the minus one; a tap on March 5 gives month 3, stored as 2.
				mCalendar = new GregorianCalendar(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
				showDay();
			}
		});
		view.findViewById(R.id.calendar_prev_home).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveMonth(-1);
			}
		});
		view.findViewById(R.id.calendar_next_home).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveMonth(1);
			}
		});
		showMonth();
	}

	@Override
	public void onDestroyView()
	{
		// The server callback in showMonth checks mCalendarView for null, so a reply that arrives
		// after the view is gone is dropped instead of touching released views.
		mCalendarView = null;
		mMonthView = null;
		mSectionsView = null;
		super.onDestroyView();
	}

	private void moveMonth(int delta)
	{
		// The picked day becomes the 1st. GregorianCalendar is lenient, so month -1 or 12 rolls
		// the year; from January 2024, minus one gives December 2023.
		mCalendar = new GregorianCalendar(mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH) + delta, 1);
		showMonth();
	}

	/** Shows the month of mCalendar, then asks the server for its plans. */
	private void showMonth()
	{
		final int year = mCalendar.get(GregorianCalendar.YEAR);
		final int month = mCalendar.get(GregorianCalendar.MONTH);
		mMonthView.setText(getString(R.string.calendar_month_home, year, month + 1));
		mCalendarView.showMonth(year, month + 1);
		// Marks and the day are drawn from what is already loaded, so the month appears before the
		// reply; the callback redraws both.
		markDays();
		showDay();
		GregorianCalendar first = new GregorianCalendar(year, month, 1);
		GregorianCalendar last = new GregorianCalendar(year, month, first.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
		// The query spans the month's first to last day for department "0", the department whose
		// plan showDay reads.
		DailyList.KindergartenDailyList.queryCalendar(communityId, "0", BabyEvent.getIntDate(first, true), BabyEvent.getIntDate(last, false),
				new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long id, String json, int error)
			{
				// A failed query keeps what is already drawn.
				if(error != 0 || mCalendarView == null)
					return;
				mDailyList.updateList(json);
				markDays();
				showDay();
			}
		});
	}

	private void markDays()
	{
		HashSet<Integer> days = new HashSet<Integer>();
		// Looks up every day of mCalendar's month; for February 2024 that is 29 lookups.
		GregorianCalendar day = new GregorianCalendar(mCalendar.get(GregorianCalendar.YEAR), mCalendar.get(GregorianCalendar.MONTH), 1);
		int max = day.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		for(int d = 1; d <= max; d++)
		{
			day.set(GregorianCalendar.DAY_OF_MONTH, d);
			if(mDailyList.getDailyObject(BabyEvent.getIntDate(day, true)) != null)
				days.add(d);
		}
		mCalendarView.setMarkedDays(days);
	}

	/** The unit's plan (department 0) of the picked day. */
	private void showDay()
	{
		SparseArray<JSONObject> objects = mDailyList.getDailyObject(BabyEvent.getIntDate(mCalendar, true));
		// Only the plan at key 0 is shown; a day without one clears the section list.
		JSONObject daily = (objects != null) ? objects.get(0) : null;
		DailyDetailFragment.showSections(mSectionsView, (daily != null) ? daily.optJSONArray("data") : null);
	}
}
