/*
 * Turns one day of an EventList into the summary rows that have events. generate builds a fresh
 * Summary and keeps, in Summary_Type order, each row for which getSummaryCount is nonzero.
 */
package com.velvivex.itofoolibrary.summary;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;

/**
 * The rows of one day's summary: every kind of event that happened that day.
 */
public class SummaryData
{
	public static class SummaryDataItem
	{
		public Summary.SummaryItemObject summaryItemObject;
	}
	
	public final ArrayList<SummaryDataItem> itemArray = new ArrayList<SummaryDataItem>();
	
	/**
	 * How many events of the row's types the day holds.
	 */
	public static int getSummaryCount(EventList eventList, GregorianCalendar day, final Summary.SummaryItemObject item)
	{
		// A missing list or row counts as zero events, which generate treats as a row to drop.
		if(null == eventList || null == item)
			return 0;
		ArrayList<EventInformation> events = eventList.filterEventsOfDay(day, new EventList.IEventFilter()
		{
			@Override
			public boolean isFilter(EventInformation info)
			{
				ItofooProtocol.BabyEvent type = ItofooProtocol.BabyEvent.valueOf(info._type);
				// Answers true, leaving the event out, when its _type maps to no BabyEvent or to
				// one the row does not hold.
				return null == type || null == item.getEventByType(type);
			}
		});
		return events.size();
	}
	
	public void generate(EventList eventList, GregorianCalendar day)
	{
		// Cleared first so that calling generate again replaces the rows rather than appending to
		// them.
		itemArray.clear();
		for(Summary.SummaryItemObject item : Summary.createSummary().sioArrayList)
		{
			if(getSummaryCount(eventList, day, item) == 0)
				continue;
			SummaryDataItem dataItem = new SummaryDataItem();
			dataItem.summaryItemObject = item;
			itemArray.add(dataItem);
		}
	}
}
