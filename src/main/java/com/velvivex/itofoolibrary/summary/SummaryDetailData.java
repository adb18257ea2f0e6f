/*
 * Expands one summary row into a section per event type it holds, each with that day's events of
 * that type. The row is built in the constructor, and generate fills the sections.
 */
package com.velvivex.itofoolibrary.summary;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;

/**
 * One summary row opened: a section per event type of the row, with that day's events of it.
 */
public class SummaryDetailData
{
	public static class SummaryDetailSection
	{
		public Summary.SummaryEventObject summaryEventObject;
		public ArrayList<EventInformation> eventArrayList;
	}
	
	private final Summary.SummaryItemObject mItem;
	public final ArrayList<SummaryDetailSection> sectionArray = new ArrayList<SummaryDetailSection>();
	
	public SummaryDetailData(Summary.Summary_Type type)
	{
		mItem = Summary.createSummaryItem(type);
	}
	
	public void generate(EventList eventList, GregorianCalendar day)
	{
		sectionArray.clear();
		for(Summary.SummaryEventObject event : mItem.mEvents)
		{
			SummaryDetailSection section = new SummaryDetailSection();
			section.summaryEventObject = event;
			// With no list, every section still appears, holding an empty list. Unlike
			// SummaryData, which drops empty rows, empty sections are kept.
			section.eventArrayList = (null != eventList) ? eventList.getEventsOfDay(day, event.getEventType().getEvent())
					: new ArrayList<EventInformation>();
			sectionArray.add(section);
		}
	}
}
