/*
 * Keeps one in-memory store of events per baby as the singleton sInstance, and sends changes to
 * the server. Every change follows the same path: putEvent or removeEvent updates mEvents, then
 * every delegate is told, then every open EventList of that baby. sendEvent builds the request for
 * adds and edits and posts it through Network, as a plain task or as a multipart form when files
 * go with it. Queries go through queryRange; mergeRange replaces the stored server copies of the
 * queried days and pushes fresh snapshots to the lists. Send tokens pair each add reply with its
 * latest send, so cancelled or replaced sends report nothing.
 */
package com.velvivex.itofoolibrary.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The child-event store. It keeps the events of each baby that were loaded from the server or
 * made on this device, sends adds, edits and deletes to the server, and tells its delegates and
 * the open EventLists of that baby about every change.
 * A new event gets a negative local id and state Local when it is stored; it is Posting while it
 * is sent and is replaced by the server's copy (positive id) when the server accepts it. A failed
 * send leaves it Local with _errorCode set, to be sent again by checkAndSubmitEvent.
 */
public class BabyEvent
{
	/**
	 * The static helpers all work on this one instance.
	 */
	public static final BabyEvent sInstance = new BabyEvent();
	
	/**
	 * Script path passed with every request this class makes.
	 */
	static final String SCRIPT = "kidsrun/service";
	/** Marks a field's local file still to upload: "<field>_local_file" beside "<field>". */
	private static final String LOCAL_FILE = "_local_file";
	
	public interface BabyEventListContextDelegate
	{
		void onBabyEventAdd(int babyId, EventInformation info);
		void onBabyEventEdit(int babyId, EventInformation oldInfo, EventInformation newInfo);
		void onBabyEventDelete(int babyId, int errorCode, EventInformation info);
		void onBabyEventModified(int babyId, EventInformation info);
		void onBabyEventNewed(int babyId, int errorCode, EventInformation info);
		void onBabyEventDataChanged(int babyId);
		void onBabyEventStateChange(int babyId, EventInformation info, int state);
		void onBabyEventUpdates(int babyId, ArrayList<EventInformation> events);
		void onBabyEventQueryRange(int babyId, GregorianCalendar from, GregorianCalendar to, int errorCode, ArrayList<EventInformation> events, int[] eventIds);
		void onBabyEventQueryV2(int babyId, RangeDate rangeDate, boolean history, boolean updateHistory, int errorCode, ArrayList<EventInformation> events, int[] eventIds, GregorianCalendar from, RangeDate queryRange);
	}
	
	public interface EventModifyedContextDelegate
	{
		void onEventModifyed(int babyId, EventInformation info);
		void onEventSuccess();
	}
	
	public interface QueryReceiptListObserver
	{
		void onQueryReceiptListRes(ArrayList<ReceiptInfo> receipts, int errorCode);
	}
	
	/**
	 * A range of days, date1 (start of the first day) to date2 (end of the last day).
	 */
	public static class RangeDate
	{
		public GregorianCalendar date1;
		public GregorianCalendar date2;
		
		public RangeDate(GregorianCalendar date1, GregorianCalendar date2)
		{
			this.date1 = date1;
			this.date2 = date2;
		}
		
		public boolean contains(GregorianCalendar time)
		{
			return null != time && !time.before(date1) && !time.after(date2);
		}
	}
	
	/**
	 * One baby's copy of a batch event (same key), as QUERYBABYEVENTWITHKEY returns it.
	 */
	public static class ReceiptInfo
	{
		public int babyId;
		public String babyName;
		public JSONObject event;
		public EventInformation info;
	}
	
	/**
	 * Per baby, both server copies (positive ids) and local ones (negative ids). putEvent keeps at
	 * most one entry per id.
	 */
	private final HashMap<Integer, ArrayList<EventInformation>> mEvents = new HashMap<Integer, ArrayList<EventInformation>>();
	/**
	 * One shared list per baby, counted in mEventListRefs. The range lists are kept apart in
	 * mRangeLists, since a baby may have several of them.
	 */
	private final HashMap<Integer, EventList> mEventLists = new HashMap<Integer, EventList>();
	private final HashMap<Integer, Integer> mEventListRefs = new HashMap<Integer, Integer>();
	private final ArrayList<EventList> mRangeLists = new ArrayList<EventList>();
	/**
	 * Local id to server id, filled when the server accepts an add, so code still holding the
	 * local id can find the server copy.
	 */
	private final HashMap<Integer, Integer> mAddedByLocalId = new HashMap<Integer, Integer>();
	/** The send in flight for each local id; a reply to any other send is dropped. */
	private final HashMap<Integer, Integer> mSendTokens = new HashMap<Integer, Integer>();
	/**
	 * Raised once per postAdd send; each reply checks its own token against mSendTokens.
	 */
	private int mLastSendToken = 0;
	private final ArrayList<BabyEventListContextDelegate> mDelegates = new ArrayList<BabyEventListContextDelegate>();
	private final ArrayList<QueryReceiptListObserver> mReceiptObservers = new ArrayList<QueryReceiptListObserver>();
	/**
	 * Decremented for each new event, so local ids run -1, -2, ... and never collide with server
	 * ids.
	 */
	private int mLastLocalId = 0;
	/**
	 * -1 means no community loaded yet; see checkLoadDb.
	 */
	private int mLoadedCommunityId = -1;
	
	/**
	 * The community the user works in, 0 while none is loaded.
	 */
	static int communityId()
	{
		BabyList list = BabyList.getInstance();
		return (null != list) ? list.getCommunityId() : 0;
	}
	
	/* ********** dates ********** */
	
	/**
	 * A date as sent to and read from the server:
	 * {"year":2024,"month":5,"day":3,"hour":9,"minute":30,"second":0} in local time, month 1-12.
	 */
	public static JSONObject createJSONObject(GregorianCalendar calendar)
	{
		if(null == calendar)
			return null;
		JSONObject json = new JSONObject();
		try
		{
			json.put("year", calendar.get(Calendar.YEAR));
			// Calendar months count from 0, so Calendar.MONTH 4 is written as "month":5.
			json.put("month", calendar.get(Calendar.MONTH) + 1);
			json.put("day", calendar.get(Calendar.DAY_OF_MONTH));
			json.put("hour", calendar.get(Calendar.HOUR_OF_DAY));
			json.put("minute", calendar.get(Calendar.MINUTE));
			json.put("second", calendar.get(Calendar.SECOND));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Reads a date written by createJSONObject: the object itself, its JSON text, or a plain
	 * "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd" text. Anything else gives null.
	 */
	public static GregorianCalendar parseDateTimeValue(Object value)
	{
		if(value instanceof JSONObject)
		{
			JSONObject json = (JSONObject)value;
			if(!json.has("year") || !json.has("month") || !json.has("day"))
				return null;
			// Missing hour, minute or second read as 0 through optInt, giving midnight of that
			// day.
			GregorianCalendar calendar = new GregorianCalendar(json.optInt("year"), json.optInt("month") - 1,
					json.optInt("day"), json.optInt("hour"), json.optInt("minute"), json.optInt("second"));
			return calendar;
		}
		if(value instanceof String)
		{
			String text = ((String)value).trim();
			// Text starting with "{" is only tried as JSON; if it does not parse, the result is
			// null without trying the patterns.
			if(text.startsWith("{"))
			{
				try
				{
					return parseDateTimeValue(new JSONObject(text));
				}
				catch(JSONException e)
				{
					return null;
				}
			}
			// Tried longest first, because parse accepts a matching prefix: the date-only pattern
			// alone would read a text with a time as midnight.
			String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
			for(String pattern : patterns)
			{
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				// Non-lenient, so a month 13 or day 32 fails instead of rolling into the next
				// month or year.
				format.setLenient(false);
				try
				{
					Date date = format.parse(text);
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTime(date);
					return calendar;
				}
				catch(ParseException e)
				{
					// try the next pattern
				}
			}
		}
		return null;
	}
	
	/**
	 * The start (00:00:00.000) or, with begin false, the end (23:59:59.000) of the day of calendar.
	 */
	public static GregorianCalendar getIntDate(GregorianCalendar calendar, boolean begin)
	{
		if(null == calendar)
			return null;
		// A calendar built from year, month and day alone starts at 00:00:00.000 in the default
		// time zone.
		GregorianCalendar day = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		if(!begin)
		{
			day.set(Calendar.HOUR_OF_DAY, 23);
			day.set(Calendar.MINUTE, 59);
			day.set(Calendar.SECOND, 59);
		}
		return day;
	}
	
	public static GregorianCalendar getDateEndByCalendar(GregorianCalendar calendar)
	{
		return getIntDate(calendar, false);
	}
	
	/* ********** delegates ********** */
	
	public void addDelegate(BabyEventListContextDelegate delegate)
	{
		if(null != delegate && !mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}
	
	public void delDelegate(BabyEventListContextDelegate delegate)
	{
		mDelegates.remove(delegate);
	}
	
	public void registerReceiptListObserver(QueryReceiptListObserver observer)
	{
		if(null != observer && !mReceiptObservers.contains(observer))
			mReceiptObservers.add(observer);
	}
	
	public void unregisterReceiptListObserver(QueryReceiptListObserver observer)
	{
		mReceiptObservers.remove(observer);
	}
	
	private ArrayList<BabyEventListContextDelegate> delegates()
	{
		// Callbacks go to a copy, so a delegate may add or remove itself while being called.
		return new ArrayList<BabyEventListContextDelegate>(mDelegates);
	}
	
	/**
	 * Every open list that shows this baby's events.
	 */
	private ArrayList<EventList> listsOf(int babyId)
	{
		ArrayList<EventList> lists = new ArrayList<EventList>();
		EventList list = mEventLists.get(babyId);
		if(null != list)
			lists.add(list);
		for(EventList rangeList : mRangeLists)
		{
			if(rangeList.getBabyId() == babyId)
				lists.add(rangeList);
		}
		return lists;
	}
	
	/* ********** event lists ********** */
	
	/**
	 * The list of a baby's events, shared by every caller until the last destroyEventList.
	 */
	public EventList createEventList(int babyId)
	{
		// The first call fills the list from a snapshot of the store; later calls return the same
		// instance and only add to the count. Two calls leave refs at 2, and it takes two
		// destroyEventList calls to drop the list.
		EventList list = mEventLists.get(babyId);
		if(null == list)
		{
			list = new EventList(babyId, null);
			list.setEvents(eventsOf(babyId));
			mEventLists.put(babyId, list);
		}
		Integer refs = mEventListRefs.get(babyId);
		mEventListRefs.put(babyId, (null == refs ? 0 : refs) + 1);
		return list;
	}
	
	public void destroyEventList(int babyId)
	{
		Integer refs = mEventListRefs.get(babyId);
		// A missing or last reference removes both the list and its count, so the count never goes
		// below zero.
		if(null == refs || refs <= 1)
		{
			mEventListRefs.remove(babyId);
			mEventLists.remove(babyId);
		}
		else
		{
			mEventListRefs.put(babyId, refs - 1);
		}
	}
	
	/**
	 * A list of the given events that no server query changes (a snapshot of loaded events).
	 */
	public static EventList createEventList(int babyId, ArrayList<EventInformation> events)
	{
		// Not put in any store map, so listsOf never returns it and store changes never reach it.
		EventList list = new EventList(babyId, null);
		list.setOwnCopy();
		list.setEvents(null != events ? events : new ArrayList<EventInformation>());
		return list;
	}
	
	public static void destroyEventList(EventList list)
	{
		if(null != list)
			list.clearDelegates();
	}
	
	/**
	 * A list limited to the days from..to, kept up to date until destroyEventListWithQueryRange.
	 */
	public EventList createEventListWithQueryRange(int babyId, GregorianCalendar from, GregorianCalendar to)
	{
		// Trimmed to whole days: from 00:00:00 of the first day to 23:59:59 of the last.
		EventList list = new EventList(babyId, new RangeDate(getIntDate(from, true), getIntDate(to, false)));
		list.setEvents(eventsOf(babyId));
		// Registered until destroyEventListWithQueryRange; until then listsOf hands it every
		// change for this baby.
		mRangeLists.add(list);
		return list;
	}
	
	public static void destroyEventListWithQueryRange(EventList list)
	{
		if(null != list)
		{
			sInstance.mRangeLists.remove(list);
			list.clearDelegates();
		}
	}
	
	/**
	 * After the stored events of the baby were dropped.
	 */
	private void refreshLists(int babyId)
	{
		// One snapshot is shared by all of the baby's lists, then each is told to redraw.
		ArrayList<EventInformation> events = eventsOf(babyId);
		for(EventList list : listsOf(babyId))
		{
			list.setEvents(events);
			list.notifyListChanged();
		}
		for(BabyEventListContextDelegate delegate : delegates())
			delegate.onBabyEventDataChanged(babyId);
	}
	
	/**
	 * A list's pull of newer or older days came back.
	 */
	void notifyQueryV2(int babyId, RangeDate range, boolean history, boolean updateHistory, int errorCode,
			ArrayList<EventInformation> events)
	{
		int[] eventIds = new int[events.size()];
		// The ids are in the same order as events.
		for(int i = 0; i < eventIds.length; i++)
			eventIds[i] = events.get(i)._eventId;
		for(BabyEventListContextDelegate delegate : delegates())
			delegate.onBabyEventQueryV2(babyId, range, history, updateHistory, errorCode, events, eventIds, range.date1, range);
	}
	
	/* ********** the store ********** */
	
	ArrayList<EventInformation> eventsOf(int babyId)
	{
		ArrayList<EventInformation> events = mEvents.get(babyId);
		// A copy, so callers and lists can change what they get without touching the store. An
		// unknown baby gives an empty list.
		return (null != events) ? new ArrayList<EventInformation>(events) : new ArrayList<EventInformation>();
	}
	
	private void putEvent(int babyId, EventInformation info)
	{
		ArrayList<EventInformation> events = mEvents.get(babyId);
		if(null == events)
		{
			events = new ArrayList<EventInformation>();
			mEvents.put(babyId, events);
		}
		// An event with the same id is replaced where it stands, keeping its position; otherwise
		// the new one is appended.
		for(int i = 0; i < events.size(); i++)
		{
			if(events.get(i)._eventId == info._eventId)
			{
				events.set(i, info);
				return;
			}
		}
		events.add(info);
	}
	
	private boolean removeEvent(int babyId, int eventId)
	{
		ArrayList<EventInformation> events = mEvents.get(babyId);
		if(null == events)
			return false;
		for(Iterator<EventInformation> it = events.iterator(); it.hasNext();)
		{
			if(it.next()._eventId == eventId)
			{
				it.remove();
				return true;
			}
		}
		return false;
	}
	
	int getAddedEventByLocalId(int localId)
	{
		// 0 while the add is not accepted yet, or after clearDbData.
		Integer remoteId = mAddedByLocalId.get(localId);
		return (null != remoteId) ? remoteId : 0;
	}
	
	/**
	 * Stored events of the days from..to of the given types and states, by baby id.
	 */
	public static Map<Integer, List<EventInformation>> loadRangeDateEventsByTypeAndState(GregorianCalendar from,
			GregorianCalendar to, List<Integer> types, List<Integer> states)
	{
		Map<Integer, List<EventInformation>> result = new HashMap<Integer, List<EventInformation>>();
		RangeDate range = new RangeDate(from, to);
		// Looks through every baby. Unlike the loader below, from and to are used exactly as
		// given, not widened to whole days. A null types or states list means no filter.
		for(Entry<Integer, ArrayList<EventInformation>> entry : sInstance.mEvents.entrySet())
		{
			for(EventInformation info : entry.getValue())
			{
				if(!range.contains(info._time))
					continue;
				if(null != types && !types.contains(info._type))
					continue;
				if(null != states && !states.contains(info._state.intValue()))
					continue;
				List<EventInformation> list = result.get(entry.getKey());
				if(null == list)
				{
					list = new ArrayList<EventInformation>();
					result.put(entry.getKey(), list);
				}
				list.add(info);
			}
		}
		return result;
	}
	
	/**
	 * Stored events of one baby in the days from..to, of the given types (null: all); shared
	 * events only when withShared is true.
	 */
	public static ArrayList<EventInformation> loadRangeDateEventsWithFilterAndShared(int babyId, GregorianCalendar from,
			GregorianCalendar to, ArrayList<Integer> types, boolean withShared)
	{
		ArrayList<EventInformation> result = new ArrayList<EventInformation>();
		RangeDate range = new RangeDate(getIntDate(from, true), getIntDate(to, false));
		for(EventInformation info : sInstance.eventsOf(babyId))
		{
			if(!range.contains(info._time))
				continue;
			if(null != types && !types.contains(info._type))
				continue;
			if(info._shared && !withShared)
				continue;
			result.add(info);
		}
		// Order comes from EventList.sEventComparator, whatever order the store held.
		Collections.sort(result, EventList.sEventComparator);
		return result;
	}
	
	/**
	 * Loads the store for the community once; 0 keeps whatever community is loaded.
	 */
	public void checkLoadDb(int communityId)
	{
		// 0 or the community already recorded changes nothing.
		if(communityId == 0 || communityId == mLoadedCommunityId)
			return;
		// Only a switch from one community to another clears the store; the first call after start
		// or logout, when the id is -1, does not.
		if(mLoadedCommunityId > 0)
			clearDbData();
		mLoadedCommunityId = communityId;
	}
	
	public void clearDbData()
	{
		// Baby ids are copied before clearing, so each baby's lists can still be told they are now
		// empty.
		ArrayList<Integer> babyIds = new ArrayList<Integer>(mEvents.keySet());
		mEvents.clear();
		mAddedByLocalId.clear();
		for(int babyId : babyIds)
			refreshLists(babyId);
	}
	
	public static void clearEventsByBabyIds(ArrayList<Integer> babyIds)
	{
		if(null == babyIds)
			return;
		for(int babyId : babyIds)
		{
			sInstance.mEvents.remove(babyId);
			sInstance.refreshLists(babyId);
		}
	}
	
	public static void removeFromDbByBabyIds(ArrayList<Integer> babyIds)
	{
		clearEventsByBabyIds(babyIds);
	}
	
	public void onLogout()
	{
		// Lists and observers are dropped without being told. mDelegates is kept, and local ids
		// and send tokens keep counting on.
		mEvents.clear();
		mEventLists.clear();
		mEventListRefs.clear();
		mRangeLists.clear();
		mAddedByLocalId.clear();
		mSendTokens.clear();
		mReceiptObservers.clear();
		mLoadedCommunityId = -1;
	}
	
	/* ********** add, edit, delete ********** */
	
	/** Whether the user recorded the event; a new event (null) is the user's own. */
	public static boolean isEventSelf(EventInformation info)
	{
		return null == info || info._userId == Network.getInstance().getUserId();
	}
	
	/**
	 * Stores a new event (local id, state Local) and sends it. A Local event that already has a
	 * negative id is sent again under that id.
	 */
	public void addEvent(int babyId, EventInformation info)
	{
		// Only an id of 0 gets a new local id, so a resent Local event keeps its old negative id.
		if(info._eventId == 0)
			info._eventId = --mLastLocalId;
		if(info._userId == 0)
			info._userId = Network.getInstance().getUserId();
		if(info._communityId == 0)
			info._communityId = BabyEvent.communityId();
		if(null == info._uuid)
			info._uuid = java.util.UUID.randomUUID().toString();
		// Stored and announced as Local first; postAdd then marks it Posting as the send starts.
		info._state = EventInformation.EventState.Local;
		putEvent(babyId, info);
		for(BabyEventListContextDelegate delegate : delegates())
			delegate.onBabyEventAdd(babyId, info);
		for(EventList list : listsOf(babyId))
			list.onAdd(info, eventsOf(babyId));
		// The event is stored and shown before the network call, so the UI has it at once.
		postAdd(babyId, info);
	}
	
	public void addMultiEvent(int[] babyIds, EventInformation[] infos)
	{
		// Pairs by index; extra entries in the longer array are ignored.
		for(int i = 0; i < babyIds.length && i < infos.length; i++)
			addEvent(babyIds[i], infos[i]);
	}
	
	/**
	 * Sends a Local event again; an event the server has is sent as an edit.
	 */
	public void checkAndSubmitEvent(int babyId, EventInformation info)
	{
		if(info._eventId <= 0)
		{
			// A local event that is Posting, or in any state other than Local, is not sent again,
			// which avoids a second add in flight.
			if(info._state == EventInformation.EventState.Local)
				addEvent(babyId, info);
		}
		else
		{
			submitEditEvent(babyId, info, null);
		}
	}
	
	/**
	 * A pending send of this event reports nothing any more.
	 */
	public void cancelTaskByEventInformation(EventInformation info)
	{
		if(null != info)
			mSendTokens.remove(info._eventId);
	}
	
	private void postAdd(final int babyId, final EventInformation info)
	{
		final int localId = info._eventId;
		// An Integer object compared with equals below, since identity of boxed values is not
		// reliable.
		final Integer token = ++mLastSendToken;
		mSendTokens.put(localId, token);
		info._state = EventInformation.EventState.Posting;
		sendEvent(ItofooProtocol.RequestCommand.ADDBABYEVENT.getCommand(), babyId, info, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// The reply is dropped if the send was cancelled, or if a newer send of the same
				// local id replaced the token.
				if(!token.equals(mSendTokens.get(localId)))
					return;
				mSendTokens.remove(localId);
				if(rc == 0 && null != result)
				{
					// The stored object is left alone until the reply is known good. The stored
					// server copy keeps no _attachments, so a later send of it adds none of those
					// files.
					EventInformation remote = (EventInformation)info.clone();
					remote.updateData(result);
					remote._attachments = null;
					// A reply without a positive id counts as failure with rc -1 and takes the
					// Local path below.
					if(remote._eventId <= 0)
					{
						rc = -1;
					}
					else
					{
						// The local entry is removed by its negative id before the server copy is
						// stored under the new one.
						removeEvent(babyId, localId);
						mAddedByLocalId.put(localId, remote._eventId);
						putEvent(babyId, remote);
						for(BabyEventListContextDelegate delegate : delegates())
							delegate.onBabyEventNewed(babyId, 0, remote);
						for(EventList list : listsOf(babyId))
							list.onNewed(0, remote, eventsOf(babyId));
						return;
					}
				}
				// The same object stays in the store, back to Local with the error code, so
				// checkAndSubmitEvent can send it again.
				info._state = EventInformation.EventState.Local;
				info._errorCode = rc;
				for(BabyEventListContextDelegate delegate : delegates())
					delegate.onBabyEventStateChange(babyId, info, info._state.intValue());
				for(EventList list : listsOf(babyId))
					list.onStateChange(rc, info);
			}
		});
	}
	
	/**
	 * Sends an event that is not yet stored; it is stored when the server accepts it.
	 */
	public void submitAddEvent(final int babyId, final EventInformation info, final Network.OnOpResult callback)
	{
		if(info._communityId == 0)
			info._communityId = BabyEvent.communityId();
		// No local id and no entry in the store beforehand; the event is stored only on success.
		// The callback runs after the store update, on both success and failure.
		sendEvent(ItofooProtocol.RequestCommand.ADDBABYEVENT.getCommand(), babyId, info, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				if(rc == 0 && null != result)
				{
					info.updateData(result);
					putEvent(babyId, info);
					for(BabyEventListContextDelegate delegate : delegates())
						delegate.onBabyEventNewed(babyId, 0, info);
					for(EventList list : listsOf(babyId))
						list.onNewed(0, info, eventsOf(babyId));
				}
				if(null != callback)
					callback.onOpResult(requestId, command, result, rc);
			}
		});
	}
	
	public void submitEditEvent(int babyId, EventInformation info, Network.OnOpResult callback)
	{
		submitEditEvent(babyId, info, false, callback);
	}
	
	/**
	 * Sends an edited event. A key event (one baby's copy of a batch event, read through its
	 * receipts) is not in the baby's list, so only the callback hears of it; otherwise the stored
	 * copy is replaced and the lists are told.
	 */
	public void submitEditEvent(final int babyId, final EventInformation info, final boolean keyEvent,
			final Network.OnOpResult callback)
	{
		sendEvent(ItofooProtocol.RequestCommand.EDITBABYEVENT.getCommand(), babyId, info, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// An edit of a key event never touches the store or the lists, even on success.
				if(rc == 0 && !keyEvent)
				{
					if(null != result)
						info.updateData(result);
					putEvent(babyId, info);
					for(BabyEventListContextDelegate delegate : delegates())
						delegate.onBabyEventModified(babyId, info);
					for(EventList list : listsOf(babyId))
						list.onModified(info, eventsOf(babyId));
				}
				if(null != callback)
					callback.onOpResult(requestId, command, result, rc);
			}
		});
	}
	
	/**
	 * Replaces a stored event by its edited copy at once and sends the edit.
	 */
	public void editEvent(final int babyId, final EventInformation oldInfo, final EventInformation newInfo)
	{
		// Taking the old id makes putEvent replace the old entry in place, so the lists show the
		// edit before the server answers.
		newInfo._eventId = oldInfo._eventId;
		newInfo._state = EventInformation.EventState.Posting;
		putEvent(babyId, newInfo);
		for(BabyEventListContextDelegate delegate : delegates())
			delegate.onBabyEventEdit(babyId, oldInfo, newInfo);
		for(EventList list : listsOf(babyId))
			list.onEdit(oldInfo, newInfo, eventsOf(babyId));
		sendEvent(ItofooProtocol.RequestCommand.EDITBABYEVENT.getCommand(), babyId, newInfo, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				if(rc == 0)
				{
					if(null != result)
						newInfo.updateData(result);
					// The store already holds newInfo, so success only updates its fields and
					// state.
					newInfo._state = EventInformation.EventState.Normal;
					for(BabyEventListContextDelegate delegate : delegates())
						delegate.onBabyEventModified(babyId, newInfo);
					for(EventList list : listsOf(babyId))
						list.onModified(newInfo, eventsOf(babyId));
					return;
				}
				// the server keeps the old copy
				putEvent(babyId, oldInfo);
				newInfo._errorCode = rc;
				for(BabyEventListContextDelegate delegate : delegates())
					delegate.onBabyEventStateChange(babyId, oldInfo, oldInfo._state.intValue());
				for(EventList list : listsOf(babyId))
				{
					// Lists get a fresh snapshot with the old copy before being told of the
					// failure.
					list.setEvents(eventsOf(babyId));
					list.onStateChange(rc, oldInfo);
				}
			}
		});
	}
	
	/**
	 * Deletes an event: a Local one at once, one the server has after the server agrees.
	 */
	public static void deleteEvent(final int babyId, final EventInformation info)
	{
		final BabyEvent store = sInstance;
		// A local event only needs to leave the store. Cancelling its token first stops a late add
		// reply from storing it again, and delegates are told with rc 0.
		if(info._eventId <= 0)
		{
			store.cancelTaskByEventInformation(info);
			store.removeEvent(babyId, info._eventId);
			store.notifyDelete(babyId, 0, info);
			return;
		}
		JSONObject params = new JSONObject();
		try
		{
			params.put("eventid", info._eventId);
			params.put("babyid", babyId);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// The event's own community is used if it has one, else the current one.
		int communityId = (info._communityId != 0) ? info._communityId : BabyEvent.communityId();
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.DELBABYEVENT.getCommand(), SCRIPT, params,
				communityId, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// Removed only on success; delegates and lists hear the rc either way.
				if(rc == 0)
					store.removeEvent(babyId, info._eventId);
				store.notifyDelete(babyId, rc, info);
			}
		});
	}
	
	private void notifyDelete(int babyId, int rc, EventInformation info)
	{
		for(BabyEventListContextDelegate delegate : delegates())
			delegate.onBabyEventDelete(babyId, rc, info);
		for(EventList list : listsOf(babyId))
			list.onDelete(rc, info, eventsOf(babyId));
	}
	
	/**
	 * Sends {"babyid", "eventid"?, "type", "time", "shared", "tag", "uuid", "event"} with the
	 * command; local files in _attachments go as form parts named "$.event.photo[i]",
	 * "$.event.video[0]", "$.event.file[0]", or "$.event.<key>" for any other key (such as
	 * "signaturephoto"), and each "<field>_local_file" in the event as "$.event...<field>"; the
	 * server writes the stored paths there.
	 */
	private void sendEvent(String command, int babyId, final EventInformation info, Network.OnOpResult callback)
	{
		JSONObject params = info.toJSONObject();
		int communityId = (info._communityId != 0) ? info._communityId : BabyEvent.communityId();
		try
		{
			params.put("babyid", babyId);
			params.put("communityid", communityId);
			// An event without a server id is sent with no "eventid", so the server assigns one.
			if(info._eventId <= 0)
				params.remove("eventid");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// Must run before params is sent: it swaps in a copy of "event" with the local file keys
		// taken out.
		Map<String, Object> files = attachmentParts(info, params);
		// Without files it goes as a plain task. With files it goes as a multipart form, where
		// "request" holds the command and "parameters" the JSON text.
		if(files.isEmpty())
		{
			Network.getInstance().postCommunityTask(command, SCRIPT, params, communityId, callback);
			return;
		}
		Map<String, Object> form = new HashMap<String, Object>(files);
		form.put("request", command);
		form.put("parameters", params.toString());
		Network.getInstance().submitFormData(SCRIPT, form, callback);
	}
	
	private static Map<String, Object> attachmentParts(EventInformation info, JSONObject params)
	{
		// Sorted by part name.
		Map<String, Object> parts = new TreeMap<String, Object>();
		JSONObject event = params.optJSONObject("event");
		try
		{
			if(null != event)
			{
				// a copy, so the event keeps its local files until the server has them
				event = new JSONObject(event.toString());
				// params now carries the copy, so stripping local file keys changes only what is
				// sent.
				params.put("event", event);
				localFileParts(event, "$.event", parts);
			}
			if(null == info._attachments)
				return parts;
			ArrayList<String> photos = info.getAttachments();
			// Photo indexes follow the order getAttachments returns.
			for(int i = 0; i < photos.size(); i++)
				parts.put("$.event.photo[" + i + "]", filePart("$.event.photo[" + i + "]", photos.get(i)));
			String video = info._attachments.optString("video", null);
			if(null != video)
				parts.put("$.event.video[0]", filePart("$.event.video[0]", video));
			String file = info._attachments.optString("file", null);
			if(null != file)
				parts.put("$.event.file[0]", filePart("$.event.file[0]", file));
			Iterator<String> keys = info._attachments.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				String path = info._attachments.optString(key, "");
				// "filename" names the "file"
				if(key.equals("photo") || key.equals("video") || key.equals("file") || key.equals("filename") || path.isEmpty())
					continue;
				// The field goes out empty; the server writes the stored path there, as the method
				// comment says.
				if(null != event)
					event.put(key, "");
				parts.put("$.event." + key, filePart("$.event." + key, path));
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return parts;
	}
	
	/**
	 * Each "<field>_local_file" in the node (and in the objects and arrays inside it) leaves the
	 * parameters and becomes a part named by the field's JsonPath; the field is sent empty.
	 */
	private static void localFileParts(Object node, String path, Map<String, Object> parts) throws JSONException
	{
		if(node instanceof JSONArray)
		{
			JSONArray array = (JSONArray)node;
			for(int i = 0; i < array.length(); i++)
				localFileParts(array.opt(i), path + "[" + i + "]", parts);
			return;
		}
		if(!(node instanceof JSONObject))
			return;
		JSONObject obj = (JSONObject)node;
		// Keys are copied first because the loop removes and adds keys on obj, which may not
		// change while its keys are iterated.
		ArrayList<String> keys = new ArrayList<String>();
		for(Iterator<String> it = obj.keys(); it.hasNext(); )
			keys.add(it.next());
		for(String key : keys)
		{
			// A key that is just "_local_file", with no field before it, is treated like any other
			// key and searched inside.
			if(!key.endsWith(LOCAL_FILE) || key.length() == LOCAL_FILE.length())
			{
				localFileParts(obj.opt(key), path + "." + key, parts);
				continue;
			}
			String file = obj.optString(key, "");
			obj.remove(key);
			// An empty path only removes the key; the field is left as it was and no part is made.
			if(file.isEmpty())
				continue;
			String field = key.substring(0, key.length() - LOCAL_FILE.length());
			// For "signature_local_file":"/x.png" under "$.event", this sets "signature" to "" and
			// adds the part "$.event.signature".
			obj.put(field, "");
			parts.put(path + "." + field, filePart(path + "." + field, file));
		}
	}
	
	private static Network.FormFileInputStreamObject filePart(final String name, final String path)
	{
		return new Network.FormFileInputStreamObject(path)
		{
			@Override
			public String getName()
			{
				return name;
			}
			
			@Override
			public String getFileName()
			{
				return new java.io.File(path).getName();
			}
			
			@Override
			public String getMimeType()
			{
				// Guessed from the file extension, so "a.jpg" gives image/jpeg; unknown extensions
				// fall back to application/octet-stream.
				String mime = java.net.URLConnection.guessContentTypeFromName(path);
				return (null != mime) ? mime : "application/octet-stream";
			}
		};
	}
	
	/* ********** queries ********** */
	
	/**
	 * Asks the server for a baby's events of the days in range; the answer replaces the stored
	 * server copies of those days (Local events stay) and is handed to the callback.
	 */
	interface RangeResult
	{
		/**
		 * added is how many returned events were not stored before the merge.
		 */
		void onRangeResult(int errorCode, ArrayList<EventInformation> events, int added);
	}
	
	void queryRange(final int babyId, final RangeDate range, final RangeResult callback)
	{
		JSONObject params = new JSONObject();
		try
		{
			JSONArray babyIds = new JSONArray();
			babyIds.put(babyId);
			// The baby id goes as a one-element array, and the range as two date objects from
			// createJSONObject.
			params.put("babyid", babyIds);
			JSONObject jsonRange = new JSONObject();
			jsonRange.put("date1", createJSONObject(range.date1));
			jsonRange.put("date2", createJSONObject(range.date2));
			params.put("range", jsonRange);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYBABYEVENT.getCommand(), SCRIPT, params,
				BabyEvent.communityId(), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// On failure the events are empty and added is 0, but delegates and the callback
				// still get the rc.
				ArrayList<EventInformation> events = new ArrayList<EventInformation>();
				int added = 0;
				if(rc == 0)
				{
					events = parseEvents(result);
					added = mergeRange(babyId, range, events);
				}
				int[] eventIds = new int[events.size()];
				for(int i = 0; i < eventIds.length; i++)
					eventIds[i] = events.get(i)._eventId;
				for(BabyEventListContextDelegate delegate : delegates())
					delegate.onBabyEventQueryRange(babyId, range.date1, range.date2, rc, events, eventIds);
				if(null != callback)
					callback.onRangeResult(rc, events, added);
			}
		});
	}
	
	static ArrayList<EventInformation> parseEvents(JSONObject result)
	{
		ArrayList<EventInformation> events = new ArrayList<EventInformation>();
		JSONArray array = Network.parseJSONArrayValue(result, "events");
		if(null == array)
			return events;
		for(int i = 0; i < array.length(); i++)
		{
			JSONObject entry = array.optJSONObject(i);
			if(null == entry)
				continue;
			EventInformation info = new EventInformation();
			info.updateData(entry);
			// Entries without a positive id or a time are dropped.
			if(info._eventId > 0 && null != info._time)
				events.add(info);
		}
		return events;
	}
	
	/**
	 * Returns how many of events were not stored before.
	 */
	private int mergeRange(int babyId, RangeDate range, ArrayList<EventInformation> events)
	{
		ArrayList<EventInformation> stored = mEvents.get(babyId);
		Set<Integer> known = new HashSet<Integer>();
		if(null != stored)
		{
			// Stored server copies in the range are removed, so events the server no longer
			// returns disappear, while local events stay. With stored ids 5 and 6 and a reply of 6
			// and 7, 5 is dropped and added is 1.
			for(Iterator<EventInformation> it = stored.iterator(); it.hasNext();)
			{
				EventInformation info = it.next();
				if(info._eventId > 0 && range.contains(info._time))
				{
					known.add(info._eventId);
					it.remove();
				}
			}
		}
		int added = 0;
		for(EventInformation info : events)
		{
			if(!known.contains(info._eventId))
				added++;
			// A returned event whose stored copy lies outside the range replaces that copy by id.
			putEvent(babyId, info);
		}
		ArrayList<EventInformation> all = eventsOf(babyId);
		for(EventList list : listsOf(babyId))
			list.setEvents(all);
		for(BabyEventListContextDelegate delegate : delegates())
			delegate.onBabyEventUpdates(babyId, events);
		return added;
	}
	
	/**
	 * The newest event of the type for the baby: {"events":[{"babyid", "event":{...}, ...}]}.
	 */
	public static void queryLatestBabyEvent(int babyId, int type, Network.OnOpResult callback)
	{
		JSONObject params = new JSONObject();
		try
		{
			JSONArray babyIds = new JSONArray();
			babyIds.put(babyId);
			params.put("babyid", babyIds);
			JSONArray types = new JSONArray();
			types.put(type);
			params.put("types", types);
			params.put("latest", 1);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// The reply goes straight to the callback; the store is not changed.
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYBABYEVENT.getCommand(), SCRIPT, params,
				BabyEvent.communityId(), callback);
	}
	
	/**
	 * Every baby's copy of the batch event with this key; the observers get them as receipts.
	 */
	public void queryReceiptList(String key)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("key", key);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYBABYEVENTWITHKEY.getCommand(), SCRIPT,
				params, BabyEvent.communityId(), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				ArrayList<ReceiptInfo> receipts = new ArrayList<ReceiptInfo>();
				// On failure the receipts are empty, but observers are still called with the rc.
				JSONArray array = (rc == 0) ? Network.parseJSONArrayValue(result, "events") : null;
				for(int i = 0; null != array && i < array.length(); i++)
				{
					JSONObject entry = array.optJSONObject(i);
					if(null == entry)
						continue;
					ReceiptInfo receipt = new ReceiptInfo();
					receipt.babyId = entry.optInt("babyid");
					receipt.babyName = entry.optString("babyname", "");
					receipt.event = entry.optJSONObject("event");
					receipt.info = new EventInformation();
					// info is built from the whole entry, while event keeps the entry's raw
					// "event" object.
					receipt.info.updateData(entry);
					receipts.add(receipt);
				}
				for(QueryReceiptListObserver observer : new ArrayList<QueryReceiptListObserver>(mReceiptObservers))
					observer.onQueryReceiptListRes(receipts, rc);
			}
		});
	}
}
