/*
 * Stand-in for the Calendar of the month calendar widget com.haibin.calendarview, which no
 * registry serves: a day as the widget reports it (month from 1 to 12). Only the members the
 * app calls.
 */
package com.haibin.calendarview;

import java.io.Serializable;

public class Calendar implements Serializable
{
	private final int year;
	private final int month;
	private final int day;

	public Calendar(int year, int month, int day)
	{
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int getYear()
	{
		return year;
	}

	/** 1 for January. */
	public int getMonth()
	{
		return month;
	}

	public int getDay()
	{
		return day;
	}
}
