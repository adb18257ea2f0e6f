/*
 * Shows seven days of one child's events. onCreate snaps the given date back to the start of its
 * week and queries an EventList covering the seven days from there. onViewCreated adds a bold date
 * line plus addSummaryLines for each day, and onDestroy releases the list. FeaturedFragment also
 * uses addSummaryLines to show a single day.
 */
package com.velvivex.itofoolibrary.summaryui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.summary.SummaryData;
import com.velvivex.itofoolibrary.summary.Utility;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A child's summary for the week of a day: for each day of the week (from the calendar's first day
 * of the week) the summary rows of that day with their counts.
 */
public class SummaryWeekFragment extends ZFragment
{
	private static final String ARG_BABY_ID = "babyId";
	private static final String ARG_COMMUNITY_ID = "communityId";
	private static final String ARG_DATE = "date";

	private int mBabyId;
	private GregorianCalendar mWeekStart;
	private EventList mEventList;

	public static SummaryWeekFragment newInstance(int babyId, int communityId, GregorianCalendar date)
	{
		Bundle args = new Bundle();
		args.putInt(ARG_BABY_ID, babyId);
		args.putInt(ARG_COMMUNITY_ID, communityId);
		args.putSerializable(ARG_DATE, date);
		SummaryWeekFragment fragment = new SummaryWeekFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/** Midnight of the first day of the week that holds date. */
	static GregorianCalendar getWeekStart(GregorianCalendar date)
	{
		// Rebuilding from year, month and day drops the time of day, so the week starts at
		// midnight in the default time zone.
		GregorianCalendar start = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// Steps back at most six days. With Sunday as the locale's first day, a Thursday steps
		// back four days to the Sunday before.
		while (start.get(Calendar.DAY_OF_WEEK) != start.getFirstDayOfWeek())
			start.add(Calendar.DATE, -1);
		return start;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = requireArguments();
		mBabyId = args.getInt(ARG_BABY_ID);
		mWeekStart = getWeekStart((GregorianCalendar) args.getSerializable(ARG_DATE));
		GregorianCalendar end = (GregorianCalendar) mWeekStart.clone();
		// The end lies seven days after the start, the same span that the loop in onViewCreated
		// walks.
		end.add(Calendar.DATE, 7);
		mEventList = BabyEvent.sInstance.createEventListWithQueryRange(mBabyId, mWeekStart, end);
	}

	@Override
	public void onDestroy()
	{
		BabyEvent.destroyEventListWithQueryRange(mEventList);
		mEventList = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.summary_week_topics, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setCustomTitle(R.string.summary_week_title_topics);
		LinearLayout days = view.findViewById(R.id.summary_week_container);
		LayoutInflater inflater = LayoutInflater.from(view.getContext());
		for (int i = 0; i < 7; i++)
		{
			// Each day is a fresh clone, so mWeekStart stays put for the next iteration.
			GregorianCalendar day = (GregorianCalendar) mWeekStart.clone();
			day.add(Calendar.DATE, i);
			// The day header reuses the summary line layout, set in bold to stand apart from the
			// lines below it.
			TextView dayView = (TextView) inflater.inflate(R.layout.summary_line_topics, days, false);
			dayView.setText(Utility.getNormalDateFormatString(day));
			dayView.setTypeface(null, android.graphics.Typeface.BOLD);
			days.addView(dayView);
			addSummaryLines(days, inflater, mEventList, day);
		}
	}

	/** One line per summary row of the day: its title and how many events it counts. */
	public static void addSummaryLines(LinearLayout container, LayoutInflater inflater, EventList eventList, GregorianCalendar day)
	{
		SummaryData data = new SummaryData();
		// generate keeps only rows with at least one event that day, so a day without events adds
		// no lines after its header.
		data.generate(eventList, day);
		for (SummaryData.SummaryDataItem item : data.itemArray)
		{
			TextView line = (TextView) inflater.inflate(R.layout.summary_line_topics, container, false);
			// The count is computed again for the text, so every number shown is at least 1. The
			// format string receives the row's title and that count.
			line.setText(container.getContext().getString(R.string.featured_summary_topics,
					container.getContext().getString(item.summaryItemObject.getTitle()),
					SummaryData.getSummaryCount(eventList, day, item.summaryItemObject)));
			container.addView(line);
		}
	}
}
