/*
 * Keeps the unseen news of one login session in memory and tells listeners when a new item
 * arrives. Items come in two ways: addPushMessage directly, or _eventDelegate when BabyEvent
 * reports a batch of loaded events. A loaded event becomes news only if another user created it
 * after mSince. Screens then ask by kind or by child whether news exists, and clear it. onLogout
 * empties the store and moves mSince to the moment of logout.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * News the user has not looked at yet: kind 0 are child events, kind 1 interlocution topics.
 * Pushes come in through addPushMessage, and through _eventDelegate, which BabyEvent tells of
 * the events it loads: an event someone else recorded after this session started counts as news
 * of its child.
 */
public class BabyPushMessage
{
	public static final int KIND_EVENT = 0;
	public static final int KIND_INTERLOCUTION = 1;
	
	/**
	 * Created eagerly and shared by every caller, including the static _eventDelegate, which
	 * writes to it directly.
	 */
	public static final BabyPushMessage sIntance = new BabyPushMessage();
	
	public interface ToddlerCarePushDelegate
	{
		/** status 0: a message came; pushId is the child, msgId the event or topic, event its type. */
		void onPushMessageChanged(int status, int pushId, int msgId, int event);
	}
	
	private static final class PushMessage
	{
		final int kind;
		final int pushId;
		final int msgId;
		final int event;
		
		PushMessage(int kind, int pushId, int msgId, int event)
		{
			this.kind = kind;
			this.pushId = pushId;
			this.msgId = msgId;
			this.event = event;
		}
	}
	
	/** Set when events changed since the event statistics were last opened. */
	public boolean isHasDelegateEvent = false;
	
	private final ArrayList<PushMessage> mMessages = new ArrayList<PushMessage>();
	private final ArrayList<ToddlerCarePushDelegate> mDelegates = new ArrayList<ToddlerCarePushDelegate>();
	/**
	 * Start of the current session; only events created after this instant are treated as news,
	 * and onLogout resets it to the logout time.
	 */
	private GregorianCalendar mSince = new GregorianCalendar();
	
	/**
	 * The event listener handed to BabyEvent. Any add, edit or modify sets isHasDelegateEvent,
	 * while a delete or new event sets it only when errorCode is 0. Only onBabyEventUpdates
	 * creates push messages.
	 */
	public static final BabyEvent.BabyEventListContextDelegate _eventDelegate = new BabyEvent.BabyEventListContextDelegate()
	{
		@Override
		public void onBabyEventAdd(int babyId, EventInformation info)
		{
			sIntance.isHasDelegateEvent = true;
		}
		
		@Override
		public void onBabyEventEdit(int babyId, EventInformation oldInfo, EventInformation newInfo)
		{
			sIntance.isHasDelegateEvent = true;
		}
		
		@Override
		public void onBabyEventDelete(int babyId, int errorCode, EventInformation info)
		{
			if(errorCode == 0)
				sIntance.isHasDelegateEvent = true;
		}
		
		@Override
		public void onBabyEventModified(int babyId, EventInformation info)
		{
			sIntance.isHasDelegateEvent = true;
		}
		
		@Override
		public void onBabyEventNewed(int babyId, int errorCode, EventInformation info)
		{
			if(errorCode == 0)
				sIntance.isHasDelegateEvent = true;
		}
		
		@Override
		public void onBabyEventDataChanged(int babyId)
		{
		}
		
		@Override
		public void onBabyEventStateChange(int babyId, EventInformation info, int state)
		{
		}
		
		@Override
		public void onBabyEventUpdates(int babyId, ArrayList<EventInformation> events)
		{
			// Events recorded by the logged-in user are never reported as news to that user.
			int self = Network.getInstance().getUserId();
			for(EventInformation info : events)
			{
				// Prefers the server's creation time and falls back to the event time. An event
				// with neither is skipped by the null check below.
				GregorianCalendar created = (null != info._createTime) ? info._createTime : info._time;
				// For example, with mSince at 08:00, another user's event created at 09:15 and not
				// yet stored is added once. A later reload of the same event finds it in has() and
				// is skipped.
				if(info._userId != self && null != created && created.after(sIntance.mSince)
						&& !sIntance.has(KIND_EVENT, babyId, info._eventId))
					sIntance.addPushMessage(KIND_EVENT, babyId, info._eventId, info._type);
			}
		}
		
		@Override
		public void onBabyEventQueryRange(int babyId, GregorianCalendar from, GregorianCalendar to, int errorCode,
				ArrayList<EventInformation> events, int[] eventIds)
		{
		}
		
		@Override
		public void onBabyEventQueryV2(int babyId, BabyEvent.RangeDate rangeDate, boolean history, boolean updateHistory,
				int errorCode, ArrayList<EventInformation> events, int[] eventIds, GregorianCalendar from, BabyEvent.RangeDate queryRange)
		{
		}
	};
	
	public void addDelegate(ToddlerCarePushDelegate delegate)
	{
		// Null and repeated registrations are ignored, so each delegate hears each message once.
		if(null != delegate && !mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}
	
	public void delDelegate(ToddlerCarePushDelegate delegate)
	{
		mDelegates.remove(delegate);
	}
	
	/**
	 * Linear scan over all stored messages; a match needs kind, child or topic id, and message id
	 * to be equal.
	 */
	private boolean has(int kind, int pushId, int msgId)
	{
		for(PushMessage msg : mMessages)
		{
			if(msg.kind == kind && msg.pushId == pushId && msg.msgId == msgId)
				return true;
		}
		return false;
	}
	
	/**
	 * A pushed message: kind 0 an event (pushId the child), kind 1 a topic. A pickup reminder also
	 * goes to MamiCallPushMessage.
	 */
	public void addPushMessage(int kind, int pushId, int msgId, int event)
	{
		// Messages are appended without a duplicate check here; only the _eventDelegate path
		// checks has() first.
		mMessages.add(new PushMessage(kind, pushId, msgId, event));
		// A pickup reminder is also forwarded to MamiCallPushMessage with the child id and event
		// id.
		if(kind == KIND_EVENT && event == ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND.getEvent())
			MamiCallPushMessage.sIntance.addMamiCallMessage(pushId, msgId);
		// Iterates over a copy so a delegate may add or remove delegates during the callback
		// without a ConcurrentModificationException.
		for(ToddlerCarePushDelegate delegate : new ArrayList<ToddlerCarePushDelegate>(mDelegates))
			delegate.onPushMessageChanged(0, pushId, msgId, event);
	}
	
	public boolean hasPushMessage(int kind)
	{
		for(PushMessage msg : mMessages)
		{
			if(msg.kind == kind)
				return true;
		}
		return false;
	}
	
	public boolean isBabyHasPushMessage(int kind, int babyId)
	{
		for(PushMessage msg : mMessages)
		{
			if(msg.kind == kind && msg.pushId == babyId)
				return true;
		}
		return false;
	}
	
	public void clearPushMessage(int kind)
	{
		for(Iterator<PushMessage> it = mMessages.iterator(); it.hasNext();)
		{
			if(it.next().kind == kind)
				it.remove();
		}
	}
	
	/**
	 * Matches on pushId alone, so messages of either kind whose pushId equals babyId are removed.
	 */
	public void clearBabyAllPushMessage(int babyId)
	{
		for(Iterator<PushMessage> it = mMessages.iterator(); it.hasNext();)
		{
			if(it.next().pushId == babyId)
				it.remove();
		}
	}
	
	/**
	 * Registered delegates are kept across logout; only the messages, the flag and the session
	 * start are reset.
	 */
	public void onLogout()
	{
		mMessages.clear();
		isHasDelegateEvent = false;
		mSince = new GregorianCalendar();
	}
}
