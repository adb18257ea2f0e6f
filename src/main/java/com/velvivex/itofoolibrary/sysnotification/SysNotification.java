/*
 * Keeps one shared count of unread system notices and tells registered delegates when it changes.
 * Adding the first delegate starts one POST, and the reply counts notices whose "read" is false or
 * absent. Only a changed count is stored and announced. hasUnRead reads the stored count, so it
 * stays false until the first reply arrives, and a failed reply keeps the old count.
 */
package com.velvivex.itofoolibrary.sysnotification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvivex.itofoolibrary.network.Network;

/**
 * Whether system notices wait unread. POST {service}/v1/sysnotification/list/ {} answers
 * {"notifications":[{"id", "subject", "read":1/0}]}; it is asked when the first delegate starts
 * watching.
 */
public class SysNotification
{
	public static final SysNotification sInstance = new SysNotification();
	
	public interface IUnReadDelegate
	{
		void onUnReadChanged();
	}
	
	private final ArrayList<IUnReadDelegate> mDelegates = new ArrayList<IUnReadDelegate>();
	private int mUnread = 0;
	
	public void addUnReadDelegate(IUnReadDelegate delegate)
	{
		// Null and duplicate delegates are ignored; the query runs again only when the list had
		// emptied and a delegate is then added.
		if(null == delegate || mDelegates.contains(delegate))
			return;
		mDelegates.add(delegate);
		if(mDelegates.size() == 1)
			queryUnRead();
	}
	
	public void delUnReadDelegate(IUnReadDelegate delegate)
	{
		mDelegates.remove(delegate);
	}
	
	public boolean hasUnRead()
	{
		return mUnread > 0;
	}
	
	private void queryUnRead()
	{
		Network.getInstance().postDataTask(null, "/v1/sysnotification/list/",
				new JSONObject(), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				JSONArray notifications = (rc == 0) ? Network.parseJSONArrayValue(result, "notifications") : null;
				if(null == notifications)
					return;
				int unread = 0;
				for(int i = 0; i < notifications.length(); i++)
				{
					JSONObject notice = notifications.optJSONObject(i);
					if(null != notice && !Network.parseBooleanExValue(notice, "read", false))
						unread++;
				}
				if(unread == mUnread)
					return;
				mUnread = unread;
				// Iterates a copy so a delegate may remove itself inside onUnReadChanged without
				// breaking the loop.
				for(IUnReadDelegate delegate : new ArrayList<IUnReadDelegate>(mDelegates))
					delegate.onUnReadChanged();
			}
		});
	}
}
