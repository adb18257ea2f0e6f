/*
 * Formats a calendar's hour and minute as 24-hour text in the calendar's own time zone.
 */
package com.velvivex.itofoolibrary.util;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimezoneUtility
{
	/**
	 * The clock reading of the calendar in its own time zone, e.g. "08:05", whatever zone the
	 * device is in.
	 */
	public static String formatHourMinuteString(GregorianCalendar calendar)
	{
		// Locale.US keeps the digits ASCII whatever the device language is.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}
}
