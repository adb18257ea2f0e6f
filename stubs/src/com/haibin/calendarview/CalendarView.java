/*
 * Stand-in for the month calendar widget com.haibin.calendarview.CalendarView, which no registry
 * serves: a month grid of day numbers; tapping a day reports it to the date listener. Only the
 * members the app calls, and what they need.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

public class CalendarView extends GridLayout
{
	public interface OnDateSelectedListener
	{
		/** isClick is true when the user tapped the day. */
		void onDateSelected(Calendar calendar, boolean isClick);
	}

	private OnDateSelectedListener mListener;
	private java.util.Set<Integer> mMarkedDays = new java.util.HashSet<Integer>();

	public CalendarView(Context context)
	{
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setColumnCount(7);
		java.util.Calendar now = java.util.Calendar.getInstance();
		// Opens on the current month and stays there until showMonth is called, unlike the
		// library's view, which lets the user swipe between months.
		showMonth(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener)
	{
		mListener = listener;
	}

	/** Marks the given days of the shown month (a day with something on it). */
	public void setMarkedDays(java.util.Collection<Integer> days)
	{
		mMarkedDays = new java.util.HashSet<Integer>(days);
		for (int i = 0; i < getChildCount(); i++)
		{
			View cell = getChildAt(i);
			if (cell instanceof TextView)
			{
				boolean marked = mMarkedDays.contains(Integer.valueOf(((TextView) cell).getText().toString()));
				cell.setSelected(marked);
				cell.setBackgroundColor(marked ? 0xFFFFE082 : 0);
			}
		}
	}

	public boolean isDayMarked(int day)
	{
		return mMarkedDays.contains(day);
	}

	/** Shows the days of the month (1 to 12), the first under its weekday, Sunday first. */
	public void showMonth(final int year, final int month)
	{
		removeAllViews();
		mMarkedDays = new java.util.HashSet<Integer>();
		java.util.Calendar first = new java.util.GregorianCalendar(year, month - 1, 1);
		int blanks = first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
		for (int i = 0; i < blanks; i++)
		{
			addView(new android.widget.Space(getContext()));
		}
		int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= days; d++)
		{
			final int day = d;
			TextView cell = new TextView(getContext());
			cell.setText(String.valueOf(d));
			cell.setGravity(Gravity.CENTER);
			cell.setMinWidth((int) (40 * getResources().getDisplayMetrics().density));
			cell.setMinHeight((int) (40 * getResources().getDisplayMetrics().density));
			cell.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mListener != null)
					{
						// A tap only reports the day and leaves the cell unhighlighted, unlike the
						// library's view, which marks the chosen day.
						mListener.onDateSelected(new Calendar(year, month, day), true);
					}
				}
			});
			addView(cell);
		}
	}
}
