/*
 * Small date helpers over GregorianCalendar: day comparisons, tomorrow, a UTC view of an instant,
 * and a formatted date string.
 */
package com.velvivex.itofoolibrary.util;

import android.content.Context;

import com.velvivex.itofoolibrary.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarUtility
{
	/**
	 * True when the calendar falls on the current day of its own time zone.
	 */
	public static boolean isToday(GregorianCalendar calendar)
	{
		// Now is taken in the calendar's zone, so the comparison uses that zone's date, not the
		// device's.
		GregorianCalendar now = new GregorianCalendar(calendar.getTimeZone());
		return isSameDay(calendar, now);
	}

	/**
	 * True when both calendars show the same year, month and day.
	 */
	public static boolean isSameDay(GregorianCalendar calendar1, GregorianCalendar calendar2)
	{
		// Fields are read in each calendar's own zone: 23:30 in UTC and 00:30 the next day in
		// UTC+1 are the same instant but not the same day here.
		return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
				&& calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
				&& calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * This moment one day later.
	 */
	public static GregorianCalendar getTomorrow()
	{
		// Uses the default zone and locale; adding to DAY_OF_MONTH rolls over month and year ends,
		// so 31 December gives 1 January.
		GregorianCalendar tomorrow = new GregorianCalendar();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		return tomorrow;
	}

	/**
	 * The same moment as a calendar in UTC.
	 */
	public static GregorianCalendar getUtcTime(GregorianCalendar calendar)
	{
		GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(calendar.getTimeInMillis());
		return utc;
	}

	/**
	 * The date as calendar_year_month_day shows it; month counts from 1.
	 */
	public static String getYearMonthDay(Context context, int year, int month, int day)
	{
		return String.format(context.getString(R.string.calendar_year_month_day), year, month, day);
	}
}
