/*
 * Builds the rows of a summary from the app-wide event table. Each Summary_Type becomes a
 * SummaryItemObject, which collects every event type whose icon in Event.sInstance equals the
 * row's icon, each wrapped as a SummaryEventObject. createSummary makes all eight rows in enum
 * order, while createSummaryItem makes just one. Both rebuild from the event table on every call,
 * and nothing is cached between calls.
 */
package com.velvivex.itofoolibrary.summary;

import java.util.ArrayList;
import java.util.EnumSet;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;

/**
 * The rows of a day's summary: one per kind of event (attendance, meals, care, health, ...), each
 * with the event types it counts, in the kinds and with the titles the event table gives them.
 */
public class Summary
{
	public enum Summary_Type
	{
		/**
		 * valueOf(int) matches on the number. The icon is also the key that decides which event
		 * types fall into the row, and the string is the row's title.
		 */
		Summary_Attendance(1, R.drawable.protocol_event_attendance, R.string.data_summary_attendance),
		Summary_Meal(2, R.drawable.protocol_event_meal, R.string.data_summary_meal),
		Summary_Care(3, R.drawable.protocol_event_care, R.string.data_summary_care),
		Summary_Temp(4, R.drawable.protocol_event_health, R.string.data_summary_health),
		Summary_Auth(5, R.drawable.protocol_event_auth, R.string.data_summary_auth),
		Summary_Learning(6, R.drawable.protocol_event_learning, R.string.data_summary_learning),
		Summary_Notice(7, R.drawable.protocol_event_notice, R.string.data_summary_notice),
		Summary_Media(8, R.drawable.protocol_event_media, R.string.data_summary_media);
		
		private final int mType;
		/**
		 * Package-visible so that SummaryItemObject can compare event icons against it.
		 */
		final int mIcon;
		final int mTitle;
		
		Summary_Type(int type, int icon, int title)
		{
			mType = type;
			mIcon = icon;
			mTitle = title;
		}
		
		public int getType()
		{
			return mType;
		}
		
		/**
		 * Overloads the enum's own valueOf(String) with a linear scan over values(). For example,
		 * 4 gives Summary_Temp, and any number outside 1 to 8 gives null.
		 */
		public static Summary_Type valueOf(int type)
		{
			for(Summary_Type summaryType : values())
			{
				if(summaryType.mType == type)
					return summaryType;
			}
			return null;
		}
	}
	
	/**
	 * Types staff do not add from a summary: they come from roll call, the bus, guardians or
	 * the server.
	 */
	private static final EnumSet<ItofooProtocol.BabyEvent> AUTO_HIDE = EnumSet.of(ItofooProtocol.BabyEvent.ROLLCALL,
			ItofooProtocol.BabyEvent.VEHICLE, ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION,
			ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2, ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION,
			ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION, ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND,
			ItofooProtocol.BabyEvent.EVENTS_SCHEDULED, ItofooProtocol.BabyEvent.PARENTS_DIARY_SIGN,
			ItofooProtocol.BabyEvent._xxEnd);
	
	public static class SummaryEventObject
	{
		private final ItofooProtocol.BabyEvent mEventType;
		private final int mTitle;
		
		/**
		 * Reads the type and the primary title once, at construction; the entry does not keep the
		 * EventObject.
		 */
		SummaryEventObject(Event.EventObject eventObject)
		{
			mEventType = eventObject.getType();
			mTitle = eventObject.getPrimaryTitle();
		}
		
		public ItofooProtocol.BabyEvent getEventType()
		{
			return mEventType;
		}
		
		public int getTitle()
		{
			return mTitle;
		}
		
		public boolean getAutoHide()
		{
			// True for the types in AUTO_HIDE and false for every other type.
			return AUTO_HIDE.contains(mEventType);
		}
	}
	
	public static class SummaryItemObject
	{
		private final Summary_Type mType;
		final ArrayList<SummaryEventObject> mEvents = new ArrayList<SummaryEventObject>();
		
		SummaryItemObject(Summary_Type type)
		{
			mType = type;
			// Walks every BabyEvent in declaration order, so a row's entries keep that order.
			// Types with no entry in the event table are skipped, and a type whose icon matches no
			// Summary_Type lands in no row.
			for(ItofooProtocol.BabyEvent event : ItofooProtocol.BabyEvent.values())
			{
				Event.EventObject eventObject = Event.sInstance.get(event);
				if(null != eventObject && eventObject.getIcon() == type.mIcon)
					mEvents.add(new SummaryEventObject(eventObject));
			}
		}
		
		public Summary_Type getType()
		{
			return mType;
		}
		
		public int getTitle()
		{
			return mType.mTitle;
		}
		
		public int getIcon()
		{
			return mType.mIcon;
		}
		
		/**
		 * The entry of the event type in this row, null when the row does not count it.
		 */
		public SummaryEventObject getEventByType(ItofooProtocol.BabyEvent eventType)
		{
			// A linear search that returns the first entry of that type. Each type is added at
			// most once, because the constructor visits each enum value once.
			for(SummaryEventObject event : mEvents)
			{
				if(event.getEventType() == eventType)
					return event;
			}
			return null;
		}
	}
	
	public final ArrayList<SummaryItemObject> sioArrayList = new ArrayList<SummaryItemObject>();
	
	public static Summary createSummary()
	{
		Summary summary = new Summary();
		for(Summary_Type type : Summary_Type.values())
			summary.sioArrayList.add(new SummaryItemObject(type));
		return summary;
	}
	
	public static SummaryItemObject createSummaryItem(Summary_Type type)
	{
		return new SummaryItemObject(type);
	}
}
