/*
 * Serves as the base of a topic source. Subclasses fetch pages and report them through
 * notifyTopicListRes, which first lets the subclass store a successful page in
 * onQueryTopicListRes, then passes the page, any topmost topics and the server count to every
 * registered TopicListFragment.
 */
package com.velvivex.itofoolibrary.interlocution;

import java.util.ArrayList;

import com.velvivex.itofoolibrary.data.InterlocutionMsg;

/**
 * Where a topic list gets its topics from: queryTopicList asks for a page (0 = from the newest),
 * getTopicList gives all the topics fetched so far. The lists registered with
 * registerDataSetObserver are told of each page that arrives.
 */
public abstract class Adapter
{
	private final ArrayList<TopicListFragment> mObservers = new ArrayList<TopicListFragment>();

	public abstract void queryTopicList(int pageIndex);

	public abstract ArrayList<InterlocutionMsg> getTopicList();

	/** Called with each page that arrives, before the registered lists are told. */
	public abstract void onQueryTopicListRes(long reqId, ArrayList<InterlocutionMsg> topics, int pageIndex);

	public void registerDataSetObserver(TopicListFragment observer)
	{
		// Null and duplicate registrations are ignored, so each list hears a page once.
		if (observer != null && !mObservers.contains(observer))
			mObservers.add(observer);
	}

	public void unregisterDataSetObserver(TopicListFragment observer)
	{
		mObservers.remove(observer);
	}

	/**
	 * Hands a page to the lists. error 0 is success; count is the number of topics the server has
	 * for the list, so the lists know whether more pages follow.
	 */
	protected void notifyTopicListRes(long reqId, ArrayList<InterlocutionMsg> topics, ArrayList<InterlocutionMsg> topmosts,
			int error, int count, int pageIndex)
	{
		if (error == 0)
			onQueryTopicListRes(reqId, topics, pageIndex);
		// Iterates over a copy, so a list may unregister itself from within a callback.
		for (TopicListFragment observer : new ArrayList<TopicListFragment>(mObservers))
		{
			observer.onQueryTopicListRes(topics, error);
			// Lists get the page and the refresh call even on error; only the topmost update needs
			// success and a non-empty list.
			if (error == 0 && topmosts != null && !topmosts.isEmpty())
				observer.updateTopmostTopics(topmosts);
			observer.onQueryRefresh(count, pageIndex);
		}
	}
}
