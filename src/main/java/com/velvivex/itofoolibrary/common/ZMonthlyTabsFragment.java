/*
 * Shows one calendar month at a time and lets subclasses draw that month's content into a shared
 * frame. mMonth is the only state: it is always the first day of a month at 00:00. It is restored
 * in onCreate from the saved millis, and the prev and next buttons move it. Views are bound in
 * onViewCreated and dropped in onDestroyView, so showCenterMonth checks for a missing label.
 */
package com.velvivex.itofoolibrary.common;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A screen about one month at a time: a bar with the month between previous and next buttons,
 * over fl_content_layout, where the subclass puts its view. The month starts at the current one
 * and is kept across recreation.
 */
public abstract class ZMonthlyTabsFragment extends ZFragment
{
	private static final String STATE_MONTH = "zmonthly_month";

	protected FrameLayout fl_content_layout;
	private TextView mMonthText;
	/**
	 * Starts at the current time; onCreate then trims it back to the month's first day.
	 */
	private final GregorianCalendar mMonth = new GregorianCalendar();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_MONTH))
		{
			mMonth.setTimeInMillis(savedInstanceState.getLong(STATE_MONTH));
		}
		// Pinning day 1 keeps add(MONTH) from drifting. From the 31st, stepping forward would
		// clamp to the 28th or 29th and then stay there on later steps.
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		mMonth.set(Calendar.HOUR_OF_DAY, 0);
		mMonth.set(Calendar.MINUTE, 0);
		mMonth.set(Calendar.SECOND, 0);
		mMonth.set(Calendar.MILLISECOND, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.zmonthly_tabs, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		fl_content_layout = view.findViewById(R.id.fl_content_layout);
		mMonthText = view.findViewById(R.id.zmonthly_center);
		view.findViewById(R.id.zmonthly_prev).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				movePrevMonth();
			}
		});
		view.findViewById(R.id.zmonthly_next).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveNextMonth();
			}
		});
		showCenterMonth();
	}

	@Override
	public void onDestroyView()
	{
		fl_content_layout = null;
		mMonthText = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored as epoch millis; onCreate reads it back and normalises it again.
		outState.putLong(STATE_MONTH, mMonth.getTimeInMillis());
	}

	/** The first day of the month, 00:00. */
	public GregorianCalendar getCalendarMonthStart()
	{
		// A clone, so callers cannot move the fragment's month.
		return (GregorianCalendar) mMonth.clone();
	}

	/** The last day of the month, 00:00. */
	public GregorianCalendar getCalendarMonthEnd()
	{
		GregorianCalendar end = (GregorianCalendar) mMonth.clone();
		// getActualMaximum depends on month and year: February gives 28 or 29, April gives 30.
		end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
		return end;
	}

	public void movePrevMonth()
	{
		mMonth.add(Calendar.MONTH, -1);
		showCenterMonth();
	}

	public void moveNextMonth()
	{
		mMonth.add(Calendar.MONTH, 1);
		showCenterMonth();
	}

	/** Shows the month in the bar. */
	public void showCenterMonth()
	{
		// The month can change while no view exists, and the next onViewCreated shows it.
		if (mMonthText == null)
		{
			return;
		}
		// Asks for year plus full month name in the order the locale uses, rather than a fixed
		// pattern.
		String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMM");
		mMonthText.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(mMonth.getTime()));
	}
}
