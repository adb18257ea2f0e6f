/*
 * Holds one child's events as a sorted list and turns them into day groups for a grouped list
 * view. Store changes arrive through the package-private on* methods. Each of these refilters and
 * resorts the whole list in setEvents, then calls every delegate with its specific callback and,
 * in most cases, onListChanged. Server queries go through BabyEvent.sInstance.queryRange. When the
 * answer comes, only an own-copy list merges it into mEvents, but every list passes the result to
 * its delegates. An EventGroup is built fresh from the events by generateFilterGroup, then
 * adjusted in place by makeNeedTopToday and generateReminderEvent.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;

import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;

/**
 * The events of one baby as a screen shows them, newest first. A list made by
 * BabyEvent.createEventList(babyId) or createEventListWithQueryRange follows the store; one made
 * from loaded events (BabyEvent.createEventList(babyId, events)) keeps its own copy, which its
 * queries update.
 */
public class EventList
{
	/** Days newest first. */
	public static final Comparator<GregorianCalendar> sDateComparator = new Comparator<GregorianCalendar>()
	{
		@Override
		public int compare(GregorianCalendar lhs, GregorianCalendar rhs)
		{
			// The arguments are swapped, so a later date counts as smaller and sorts first.
			return rhs.compareTo(lhs);
		}
	};
	
	static final Comparator<EventInformation> sEventComparator = new Comparator<EventInformation>()
	{
		@Override
		public int compare(EventInformation lhs, EventInformation rhs)
		{
			// Events at the same time fall back to their ids, highest first. For example, ids 5
			// and 9 with equal times order as 9, then 5, so the order is total and stable across
			// sorts.
			int result = sDateComparator.compare(lhs._time, rhs._time);
			return (result != 0) ? result : Integer.compare(rhs._eventId, lhs._eventId);
		}
	};
	
	/** Days asked for by one pull of older or newer events. */
	static final int QUERY_DAYS = 7;
	
	public interface EventListContextDelegate
	{
		void onEventAdd(EventInformation info);
		void onEventEdit(EventInformation oldInfo, EventInformation newInfo);
		void onEventDelete(int errorCode, EventInformation info);
		void onEventModified(EventInformation info);
		void onEventNewed(int errorCode, EventInformation info);
		void onEventStateChange(int errorCode, EventInformation info);
		void onListChanged();
		void onQueryRange(int errorCode, ArrayList<EventInformation> events, int[] eventIds);
		void onQueryV2(int errorCode, int count, int updateCount, boolean history, boolean updateHistory, BabyEvent.RangeDate rangeDate);
	}
	
	public interface IEventFilter
	{
		/** True drops the event. */
		boolean isFilter(EventInformation info);
	}
	
	/**
	 * The events grouped by day, newest day first; each day is one header row (index -1)
	 * followed by its events.
	 */
	public static class EventGroup
	{
		/**
		 * The TreeMap uses sDateComparator, so iteration runs newest day first. A GroupIndex
		 * header number is a day's position in that order, so adding a newer day shifts every
		 * header number after it.
		 */
		private final TreeMap<GregorianCalendar, ArrayList<EventInformation>> mDays =
				new TreeMap<GregorianCalendar, ArrayList<EventInformation>>(sDateComparator);
		
		void put(EventInformation info)
		{
			// The key is the day's begin bound, so every event of one day lands in the same list.
			GregorianCalendar day = BabyEvent.getIntDate(info._time, true);
			ArrayList<EventInformation> events = mDays.get(day);
			if(null == events)
			{
				events = new ArrayList<EventInformation>();
				mDays.put(day, events);
			}
			if(null != info._time)
				events.add(info);
		}
		
		/**
		 * Adds an empty day only when the day is missing, so a day that already has events keeps
		 * them. An empty day still yields a header row with no event rows.
		 */
		void putDay(GregorianCalendar day)
		{
			GregorianCalendar key = BabyEvent.getIntDate(day, true);
			if(!mDays.containsKey(key))
				mDays.put(key, new ArrayList<EventInformation>());
		}
		
		/**
		 * Returns the live map, so removing entries through it changes the group;
		 * generateReminderEvent relies on this.
		 */
		TreeMap<GregorianCalendar, ArrayList<EventInformation>> days()
		{
			return mDays;
		}
		
		/**
		 * Each day counts one header row plus one row per event. For example, two days with 2 and
		 * 1 events give 3 + 2 = 5 rows.
		 */
		public int getGroupCount()
		{
			int count = 0;
			for(ArrayList<EventInformation> events : mDays.values())
				count += 1 + events.size();
			return count;
		}
		
		/**
		 * Walks the days, using up one header row and then that day's events. For example, with
		 * days of 2 and 1 events, position 4 passes day 0 (header at 0, events at 1 and 2), then
		 * day 1's header at 3, and returns (1, 0). Positions past the last row give null.
		 */
		public GroupIndex getGroupIndexByIndex(int position)
		{
			if(position < 0)
				return null;
			int header = 0;
			for(ArrayList<EventInformation> events : mDays.values())
			{
				if(position == 0)
					return new GroupIndex(header, -1);
				position--;
				if(position < events.size())
					return new GroupIndex(header, position);
				position -= events.size();
				header++;
			}
			return null;
		}
		
		/**
		 * Inverse of getGroupIndexByIndex. Index -1 returns the header row itself, and an unknown
		 * header gives -1. For example, (1, 0) with days of 2 and 1 events gives 3 + 1 + 0 = 4.
		 */
		public int getPositionByGroupIndex(GroupIndex groupIndex)
		{
			int position = 0;
			int header = 0;
			for(ArrayList<EventInformation> events : mDays.values())
			{
				if(header == groupIndex.header)
					return position + 1 + groupIndex.index;
				position += 1 + events.size();
				header++;
			}
			return -1;
		}
		
		/**
		 * Searches days newest first and returns the first event with the id, or null.
		 */
		public GroupIndex getGroupIndexByEvent(int eventId)
		{
			int header = 0;
			for(ArrayList<EventInformation> events : mDays.values())
			{
				for(int i = 0; i < events.size(); i++)
				{
					if(events.get(i)._eventId == eventId)
						return new GroupIndex(header, i);
				}
				header++;
			}
			return null;
		}
		
		/**
		 * Only the header number is used; the index is ignored. A header past the last day gives
		 * null.
		 */
		public GregorianCalendar getKeyByGroupIndex(GroupIndex groupIndex)
		{
			int header = 0;
			for(GregorianCalendar day : mDays.keySet())
			{
				if(header++ == groupIndex.header)
					return day;
			}
			return null;
		}
		
		/**
		 * A header row (index below 0) or an index beyond the day's events gives null rather than
		 * an exception.
		 */
		public EventInformation getValueByGroupIndex(GroupIndex groupIndex)
		{
			GregorianCalendar day = getKeyByGroupIndex(groupIndex);
			if(null == day || groupIndex.index < 0)
				return null;
			ArrayList<EventInformation> events = mDays.get(day);
			return (groupIndex.index < events.size()) ? events.get(groupIndex.index) : null;
		}
		
		/**
		 * An unknown day gets a new empty list that is not stored, so adding to it does not change
		 * the group.
		 */
		public ArrayList<EventInformation> getEventsByDay(GregorianCalendar day)
		{
			ArrayList<EventInformation> events = mDays.get(BabyEvent.getIntDate(day, true));
			return (null != events) ? events : new ArrayList<EventInformation>();
		}
	}
	
	private final int mBabyId;
	/**
	 * null means no bound. Otherwise setEvents keeps only events whose time the range contains.
	 */
	private final BabyEvent.RangeDate mRange;
	/**
	 * Always replaced as a whole by setEvents, never patched, so it stays sorted by
	 * sEventComparator.
	 */
	private ArrayList<EventInformation> mEvents = new ArrayList<EventInformation>();
	private final ArrayList<EventListContextDelegate> mDelegates = new ArrayList<EventListContextDelegate>();
	/**
	 * While false, query answers leave mEvents as it is and only reach the delegates.
	 */
	private boolean mOwnCopy = false;
	
	EventList(int babyId, BabyEvent.RangeDate range)
	{
		mBabyId = babyId;
		mRange = range;
	}
	
	int getBabyId()
	{
		return mBabyId;
	}
	
	void setOwnCopy()
	{
		mOwnCopy = true;
	}
	
	/**
	 * Drops events without a time, which the day filters below rely on, and events outside mRange.
	 * It then sorts newest first and swaps in the new list.
	 */
	void setEvents(ArrayList<EventInformation> events)
	{
		ArrayList<EventInformation> list = new ArrayList<EventInformation>();
		for(EventInformation info : events)
		{
			if(null != info._time && (null == mRange || mRange.contains(info._time)))
				list.add(info);
		}
		Collections.sort(list, sEventComparator);
		mEvents = list;
	}
	
	public void addDelegate(EventListContextDelegate delegate)
	{
		// Null and duplicate delegates are ignored, so each delegate hears every callback once.
		if(null != delegate && !mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}
	
	public void delDelegate(EventListContextDelegate delegate)
	{
		mDelegates.remove(delegate);
	}
	
	void clearDelegates()
	{
		mDelegates.clear();
	}
	
	private ArrayList<EventListContextDelegate> delegates()
	{
		// Loops use this copy so a delegate may add or remove delegates during a callback without
		// breaking the iteration.
		return new ArrayList<EventListContextDelegate>(mDelegates);
	}
	
	void notifyListChanged()
	{
		for(EventListContextDelegate delegate : delegates())
			delegate.onListChanged();
	}
	
	/* ********** changes from the store ********** */
	
	void onAdd(EventInformation info, ArrayList<EventInformation> events)
	{
		// The store hands over its whole current list, and this list rebuilds from it. The
		// specific callback goes out before onListChanged, so delegates see the new list in both.
		setEvents(events);
		for(EventListContextDelegate delegate : delegates())
			delegate.onEventAdd(info);
		notifyListChanged();
	}
	
	void onNewed(int errorCode, EventInformation info, ArrayList<EventInformation> events)
	{
		setEvents(events);
		for(EventListContextDelegate delegate : delegates())
			delegate.onEventNewed(errorCode, info);
		notifyListChanged();
	}
	
	void onModified(EventInformation info, ArrayList<EventInformation> events)
	{
		setEvents(events);
		for(EventListContextDelegate delegate : delegates())
			delegate.onEventModified(info);
		notifyListChanged();
	}
	
	void onEdit(EventInformation oldInfo, EventInformation newInfo, ArrayList<EventInformation> events)
	{
		setEvents(events);
		for(EventListContextDelegate delegate : delegates())
			delegate.onEventEdit(oldInfo, newInfo);
		notifyListChanged();
	}
	
	void onDelete(int errorCode, EventInformation info, ArrayList<EventInformation> events)
	{
		setEvents(events);
		for(EventListContextDelegate delegate : delegates())
			delegate.onEventDelete(errorCode, info);
		// A failed delete still reaches onEventDelete with its error code, but the list change is
		// announced only on success.
		if(errorCode == 0)
			notifyListChanged();
	}
	
	void onStateChange(int errorCode, EventInformation info)
	{
		// A state change leaves mEvents alone and sends no onListChanged.
		for(EventListContextDelegate delegate : delegates())
			delegate.onEventStateChange(errorCode, info);
	}
	
	/* ********** reading ********** */
	
	public EventInformation eventWithID(int eventId)
	{
		// Linear search; returns null when the id is not in the list.
		for(EventInformation info : mEvents)
		{
			if(info._eventId == eventId)
				return info;
		}
		return null;
	}
	
	/**
	 * The remote id of an event that was added here under a local id, 0 if it has none yet.
	 */
	public int getAddedEventByLocalId(int localId)
	{
		// The answer comes from the shared store, not from this list, so it is the same for any
		// list.
		return BabyEvent.sInstance.getAddedEventByLocalId(localId);
	}
	
	public ArrayList<EventInformation> getEventsByType(int type)
	{
		ArrayList<EventInformation> result = new ArrayList<EventInformation>();
		for(EventInformation info : mEvents)
		{
			if(info._type == type)
				result.add(info);
		}
		return result;
	}
	
	public ArrayList<EventInformation> filterEventsOfDay(GregorianCalendar day, IEventFilter filter)
	{
		GregorianCalendar begin = BabyEvent.getIntDate(day, true);
		GregorianCalendar end = BabyEvent.getIntDate(day, false);
		ArrayList<EventInformation> result = new ArrayList<EventInformation>();
		for(EventInformation info : mEvents)
		{
			// Both day bounds are inclusive. _time is never null here because setEvents dropped
			// such events.
			if(info._time.before(begin) || info._time.after(end))
				continue;
			// A null filter keeps every event of the day.
			if(null == filter || !filter.isFilter(info))
				result.add(info);
		}
		return result;
	}
	
	public ArrayList<EventInformation> getEventsOfDay(GregorianCalendar day, final int type)
	{
		return filterEventsOfDay(day, new IEventFilter()
		{
			@Override
			public boolean isFilter(EventInformation info)
			{
				// Returns true for every other type, so only the asked type is kept.
				return info._type != type;
			}
		});
	}
	
	/**
	 * The latest event of the type on that day, or null.
	 */
	public EventInformation getEventOfDay(GregorianCalendar day, int type)
	{
		ArrayList<EventInformation> events = getEventsOfDay(day, type);
		// The list runs newest first, so index 0 is the latest event.
		return events.isEmpty() ? null : events.get(0);
	}
	
	public ArrayList<EventInformation> getEventsOfDayByTag(GregorianCalendar day, final int tag)
	{
		return filterEventsOfDay(day, new IEventFilter()
		{
			@Override
			public boolean isFilter(EventInformation info)
			{
				return info._tag != tag;
			}
		});
	}
	
	/**
	 * Whether the day has an event of the community the user is working in.
	 */
	public boolean hasEventsOfDayInCommunity(GregorianCalendar day)
	{
		// The community id is read once per call and fixed for the whole filter pass.
		final int communityId = BabyEvent.communityId();
		return !filterEventsOfDay(day, new IEventFilter()
		{
			@Override
			public boolean isFilter(EventInformation info)
			{
				return info._communityId != communityId;
			}
		}).isEmpty();
	}
	
	/* ********** groups ********** */
	
	/**
	 * Groups events (null: this list's events) by day, leaving out the types the filter turns
	 * off (filter.get(type) false).
	 */
	public EventGroup generateFilterGroup(ArrayList<EventInformation> events, SparseArray<Boolean> filter)
	{
		EventGroup group = new EventGroup();
		// A null events argument groups this list's own events.
		for(EventInformation info : (null != events ? events : mEvents))
		{
			// A type the filter does not mention defaults to TRUE and is shown. Only an explicit
			// false hides it.
			if(null != filter && !filter.get(info._type, Boolean.TRUE))
				continue;
			group.put(info);
		}
		return group;
	}
	
	/**
	 * Puts today on top even when it has no (shown) event yet.
	 */
	public void makeNeedTopToday(EventGroup group, SparseArray<Boolean> filter)
	{
		if(null != group)
			group.putDay(new GregorianCalendar());
	}
	
	/**
	 * A reminder shows only on its own day: reminders of past days leave the group.
	 */
	public void generateReminderEvent(EventGroup group)
	{
		if(null == group)
			return;
		int reminder = ItofooProtocol.BabyEvent.REMINDER.getEvent();
		GregorianCalendar today = BabyEvent.getIntDate(new GregorianCalendar(), true);
		// Removes entries through the iterators, which change the group's own map directly.
		for(Iterator<Entry<GregorianCalendar, ArrayList<EventInformation>>> it = group.days().entrySet().iterator(); it.hasNext();)
		{
			Entry<GregorianCalendar, ArrayList<EventInformation>> entry = it.next();
			// Today and later days keep their reminders.
			if(!entry.getKey().before(today))
				continue;
			for(Iterator<EventInformation> events = entry.getValue().iterator(); events.hasNext();)
			{
				if(events.next()._type == reminder)
					events.remove();
			}
			// A past day left with no events is dropped, and so is a past day that was empty to
			// begin with.
			if(entry.getValue().isEmpty())
				it.remove();
		}
	}
	
	/* ********** server queries ********** */
	
	/**
	 * Reloads one day; the delegates hear onQueryRange and onListChanged.
	 */
	public void getDataByDate(GregorianCalendar day)
	{
		getDataByDateWithTypes(day, null, true);
	}
	
	/**
	 * Reloads one day, keeping only the given types (null: all); with replace false the answer
	 * only adds to what the list holds.
	 */
	public void getDataByDateWithTypes(GregorianCalendar day, final JSONArray types, final boolean replace)
	{
		// The range spans the day from its begin bound to its end bound.
		final BabyEvent.RangeDate range = new BabyEvent.RangeDate(BabyEvent.getIntDate(day, true), BabyEvent.getIntDate(day, false));
		BabyEvent.sInstance.queryRange(mBabyId, range, new BabyEvent.RangeResult()
		{
			@Override
			public void onRangeResult(int errorCode, ArrayList<EventInformation> events, int added)
			{
				// The answer is narrowed to the asked types before it is merged or reported.
				ArrayList<EventInformation> answer = new ArrayList<EventInformation>();
				for(EventInformation info : events)
				{
					if(null == types || contains(types, info._type))
						answer.add(info);
				}
				if(errorCode == 0 && mOwnCopy)
				{
					ArrayList<EventInformation> kept = new ArrayList<EventInformation>();
					for(EventInformation info : mEvents)
					{
						boolean inDay = range.contains(info._time) && (null == types || contains(types, info._type));
						// With replace, every own event of that day and type set is dropped, and
						// the answer stands in for it. Without replace, only own events whose id
						// the answer also holds are dropped, so the answer's version replaces them
						// and nothing else is lost.
						if(!(replace && inDay) && null == find(answer, info._eventId))
							kept.add(info);
					}
					kept.addAll(answer);
					setEvents(kept);
				}
				// The ids follow the answer's order, one per event.
				int[] eventIds = new int[answer.size()];
				for(int i = 0; i < eventIds.length; i++)
					eventIds[i] = answer.get(i)._eventId;
				for(EventListContextDelegate delegate : delegates())
					delegate.onQueryRange(errorCode, answer, eventIds);
				// onListChanged comes after onQueryRange and only on success.
				if(errorCode == 0)
					notifyListChanged();
			}
		});
	}
	
	private static boolean contains(JSONArray types, int type)
	{
		for(int i = 0; i < types.length(); i++)
		{
			// optInt reads a non-numeric entry as 0.
			if(types.optInt(i) == type)
				return true;
		}
		return false;
	}
	
	private static EventInformation find(ArrayList<EventInformation> events, int eventId)
	{
		for(EventInformation info : events)
		{
			if(info._eventId == eventId)
				return info;
		}
		return null;
	}
	
	/**
	 * Loads the latest days (up to today). noRecord tells the delegates that the list had nothing
	 * yet, so older days should follow.
	 */
	public void checkLastEvents(boolean noRecord)
	{
		GregorianCalendar to = BabyEvent.getIntDate(new GregorianCalendar(), false);
		GregorianCalendar from = BabyEvent.getIntDate(new GregorianCalendar(), true);
		// Moves the begin bound back QUERY_DAYS - 1 days, so the range covers seven days ending
		// with today. For example, a query on the 20th covers the 14th through the 20th.
		from.add(Calendar.DAY_OF_MONTH, 1 - QUERY_DAYS);
		query(new BabyEvent.RangeDate(from, to), false, noRecord);
	}
	
	/**
	 * Loads the days before the oldest one the list holds.
	 */
	public void getOlderData()
	{
		// The last element is the oldest because the list runs newest first. An empty list starts
		// from today, so the range ends yesterday.
		GregorianCalendar oldest = mEvents.isEmpty() ? new GregorianCalendar() : mEvents.get(mEvents.size() - 1)._time;
		GregorianCalendar to = BabyEvent.getIntDate(oldest, false);
		to.add(Calendar.DAY_OF_MONTH, -1);
		GregorianCalendar from = BabyEvent.getIntDate(to, true);
		// For example, if the oldest event is on the 20th, `to` becomes the end of the 19th and
		// `from` the begin of the 13th, giving seven days.
		from.add(Calendar.DAY_OF_MONTH, 1 - QUERY_DAYS);
		query(new BabyEvent.RangeDate(from, to), true, false);
	}
	
	private void query(final BabyEvent.RangeDate range, final boolean history, final boolean updateHistory)
	{
		BabyEvent.sInstance.queryRange(mBabyId, range, new BabyEvent.RangeResult()
		{
			@Override
			public void onRangeResult(int errorCode, ArrayList<EventInformation> events, int added)
			{
				// On success, an own copy drops its events inside the range and takes the answer
				// in their place. Events outside the range, and those with an id of zero or below,
				// are kept.
				if(errorCode == 0 && mOwnCopy)
				{
					ArrayList<EventInformation> kept = new ArrayList<EventInformation>();
					for(EventInformation info : mEvents)
					{
						if(!range.contains(info._time) || info._eventId <= 0)
							kept.add(info);
					}
					kept.addAll(events);
					setEvents(kept);
				}
				// The list is already updated and announced before delegates hear onQueryV2, and
				// before the store is told via notifyQueryV2.
				if(errorCode == 0)
					notifyListChanged();
				for(EventListContextDelegate delegate : delegates())
					delegate.onQueryV2(errorCode, events.size(), added, history, updateHistory, range);
				BabyEvent.sInstance.notifyQueryV2(mBabyId, range, history, updateHistory, errorCode, events);
			}
		});
	}
}
