/*
 * Opens a month calendar in a dialog and keeps the shown month in mYear and mMonth (1 to 12).
 * showCalendar must run first: it builds the views, wires the arrows to showMonth with the month
 * minus or plus one, and makes a day tap dismiss the dialog before passing the tap to the caller's
 * listener. Every month change goes through showMonth, which normalizes the month and calls
 * markDays with the month's first and last day. Subclasses override markDays to mark days from
 * another source.
 */
package com.velvivex.itofoolibrary.home;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;

/**
 * A month calendar of a child in a dialog: the days with stored events of the child are marked,
 * the arrows change the month, and tapping a day closes the dialog and reports the day. With the
 * filter "all" shared events count too.
 */
public class ProxyEventCalendarDialog
{
	protected final int mBabyId;
	protected final Fragment mFragment;
	protected final int mCommunityId;
	/**
	 * Only "daily" has an effect here: it sets the dialog's title.
	 */
	private final String mMode;
	/**
	 * "all" makes markDays include shared events.
	 */
	private final String mFilter;
	private Dialog mDialog;
	protected CalendarView mCalendarView;
	private TextView mTitleView;
	/**
	 * The month shown, normalized by showMonth, so the arrows can step from it.
	 */
	private int mYear;
	private int mMonth;

	public ProxyEventCalendarDialog(int babyId, Fragment fragment, int communityId, String mode, String filter)
	{
		mBabyId = babyId;
		mFragment = fragment;
		mCommunityId = communityId;
		mMode = mode;
		mFilter = filter;
	}

	/** Opens on the month of date (today for null). */
	public void showCalendar(GregorianCalendar date, final CalendarView.OnDateSelectedListener listener)
	{
		GregorianCalendar day = (date != null) ? date : new GregorianCalendar();
		// requireContext throws while the fragment is not attached, so this must be called from an
		// attached fragment.
		View view = LayoutInflater.from(mFragment.requireContext()).inflate(R.layout.calendar_dialog_home, null);
		mTitleView = (TextView)view.findViewById(R.id.calendar_title_home);
		mCalendarView = (CalendarView)view.findViewById(R.id.calendar_view_home);
		mCalendarView.setOnDateSelectedListener(new CalendarView.OnDateSelectedListener()
		{
			@Override
			public void onDateSelected(Calendar calendar, boolean isClick)
			{
				// The dialog closes before the caller hears of the tap.
				mDialog.dismiss();
				listener.onDateSelected(calendar, isClick);
			}
		});
		view.findViewById(R.id.calendar_prev_home).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMonth(mYear, mMonth - 1);
			}
		});
		view.findViewById(R.id.calendar_next_home).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMonth(mYear, mMonth + 1);
			}
		});
		mDialog = new Dialog(mFragment.requireContext());
		mDialog.setContentView(view);
		if("daily".equals(mMode))
			mDialog.setTitle(R.string.calendar_daily_home);
		mDialog.show();
		// GregorianCalendar's 0-based month is turned into showMonth's 1 to 12.
		showMonth(day.get(GregorianCalendar.YEAR), day.get(GregorianCalendar.MONTH) + 1);
	}

	public Dialog getDialog()
	{
		return mDialog;
	}

	/** Shows the month (1 to 12; 0 and 13 move into the next year) and marks its days. */
	void showMonth(int year, int month)
	{
		// The lenient calendar normalizes out-of-range months: showMonth(2024, 0) builds December
		// 2023 and showMonth(2024, 13) builds January 2025.
		GregorianCalendar first = new GregorianCalendar(year, month - 1, 1);
		// Year and month are read back from the calendar, so the fields always hold normalized
		// values.
		mYear = first.get(GregorianCalendar.YEAR);
		mMonth = first.get(GregorianCalendar.MONTH) + 1;
		mTitleView.setText(mFragment.getString(R.string.calendar_month_home, mYear, mMonth));
		mCalendarView.showMonth(mYear, mMonth);
		// The last day comes from the month's actual length, for example the 29th for February
		// 2024.
		GregorianCalendar last = new GregorianCalendar(mYear, mMonth - 1, first.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
		markDays(first, last);
	}

	/** Marks the days from..to of the shown month that have something on them. */
	protected void markDays(GregorianCalendar from, GregorianCalendar to)
	{
		HashSet<Integer> days = new HashSet<Integer>();
		// Covers the whole from..to range; the last argument is true only for the filter "all".
		ArrayList<EventInformation> events = BabyEvent.loadRangeDateEventsWithFilterAndShared(mBabyId, from, to, null, "all".equals(mFilter));
		for(EventInformation info : events)
			days.add(info._time.get(GregorianCalendar.DAY_OF_MONTH));
		mCalendarView.setMarkedDays(days);
	}
}
