/*
 * Formats calendars for the summary screens. Each method formats the calendar's instant in the
 * default time zone, not the calendar's own.
 */
package com.velvivex.itofoolibrary.summary;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Dates as the summary screens show them.
 */
public class Utility
{
	/** "2024-05-03". */
	public static String getStanderDateFormatString(GregorianCalendar calendar)
	{
		// Locale.US keeps the digits and the pattern fixed whatever the device language.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
	}
	
	/** The date in the user's medium form. */
	public static String getNormalDateFormatString(GregorianCalendar calendar)
	{
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
	}
	
	/** "09:30". */
	public static String getNormalTimeFormatString(GregorianCalendar calendar)
	{
		return new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
	}
}
