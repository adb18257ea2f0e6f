package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import com.velvivex.itofoo.protocol.ItofooProtocol;

/**
 * Pickup reminders ("mamicall") that came in and were not yet looked at, by child and event.
 */
public class MamiCallPushMessage
{
	public static final MamiCallPushMessage sIntance = new MamiCallPushMessage();
	
	public interface MamiCallPushDelegate
	{
		/** The reminders kept, the ones cleared so far, and those of today. */
		void onPushMamiCallMessageChanged(int total, int deleted, int today);
		void onPushMessageChanged(int status, int babyId, int eventId, int event);
	}
	
	private static final class Message
	{
		final int babyId;
		final int eventId;
		final GregorianCalendar time = new GregorianCalendar();
		
		Message(int babyId, int eventId)
		{
			this.babyId = babyId;
			this.eventId = eventId;
		}
	}
	
	private final ArrayList<Message> mMessages = new ArrayList<Message>();
	private final ArrayList<MamiCallPushDelegate> mDelegates = new ArrayList<MamiCallPushDelegate>();
	private int mDeleted = 0;
	
	public void addDelegate(MamiCallPushDelegate delegate)
	{
		if(null != delegate && !mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}
	
	public void delDelegate(MamiCallPushDelegate delegate)
	{
		mDelegates.remove(delegate);
	}
	
	void addMamiCallMessage(int babyId, int eventId)
	{
		mMessages.add(new Message(babyId, eventId));
		for(MamiCallPushDelegate delegate : new ArrayList<MamiCallPushDelegate>(mDelegates))
			delegate.onPushMessageChanged(0, babyId, eventId, ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND.getEvent());
		notifyChanged();
	}
	
	public void clearMamiCallMessage(int babyId, int eventId)
	{
		for(int i = mMessages.size() - 1; i >= 0; i--)
		{
			Message msg = mMessages.get(i);
			if(msg.babyId == babyId && msg.eventId == eventId)
			{
				mMessages.remove(i);
				mDeleted++;
			}
		}
		notifyChanged();
	}
	
	private void notifyChanged()
	{
		GregorianCalendar today = BabyEvent.getIntDate(new GregorianCalendar(), true);
		int todayCount = 0;
		for(Message msg : mMessages)
		{
			if(!msg.time.before(today))
				todayCount++;
		}
		for(MamiCallPushDelegate delegate : new ArrayList<MamiCallPushDelegate>(mDelegates))
			delegate.onPushMamiCallMessageChanged(mMessages.size(), mDeleted, todayCount);
	}
}
