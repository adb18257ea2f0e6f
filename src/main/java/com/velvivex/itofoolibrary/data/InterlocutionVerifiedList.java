/*
 * Loads a community's topics awaiting review from the server one page at a time and keeps them by
 * id in arrival order. Page 0 starts the cache over, and later pages add to it. Each answer
 * reports its new topics and deleted ids to every observer, including on failure, when both lists
 * are empty.
 */
package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The topics waiting for review in a community, page by page. QUERYINTERLOCUTIONV2
 * {"communityid", "verified":1, "page"} answers {"message":[topic...], "deleted":[topic ids]}.
 */
public class InterlocutionVerifiedList
{
	public static final InterlocutionVerifiedList sInstance = new InterlocutionVerifiedList();
	
	public interface QueryVerifiedListObserver
	{
		void onQueryVerifiedListRes(long requestId, ArrayList<InterlocutionMsg> topics, ArrayList<Integer> deletedIds,
				boolean isFilter, int count, int pageIndex);
	}
	
	/**
	 * Keyed by topic id in first-arrival order. A topic that comes again replaces its entry but
	 * keeps its place.
	 */
	private final LinkedHashMap<Integer, InterlocutionMsg> mTopics = new LinkedHashMap<Integer, InterlocutionMsg>();
	private final ArrayList<QueryVerifiedListObserver> mObservers = new ArrayList<QueryVerifiedListObserver>();
	
	public void registerTopicListObserver(QueryVerifiedListObserver observer)
	{
		if(null != observer && !mObservers.contains(observer))
			mObservers.add(observer);
	}
	
	public void unregisterTopicListObserver(QueryVerifiedListObserver observer)
	{
		mObservers.remove(observer);
	}
	
	public ArrayList<InterlocutionMsg> getAllTopics()
	{
		return new ArrayList<InterlocutionMsg>(mTopics.values());
	}
	
	public void queryTopics(int communityId, final int pageIndex)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("communityid", communityId);
			params.put("verified", 1);
			params.put("page", pageIndex);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONV2.getCommand(),
				"interlocution/service", params, communityId, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				ArrayList<InterlocutionMsg> topics = new ArrayList<InterlocutionMsg>();
				ArrayList<Integer> deleted = new ArrayList<Integer>();
				if(rc == 0)
				{
					// Only page 0 clears the cache, and only on success, so a failed first page
					// keeps the old topics.
					if(pageIndex == 0)
						mTopics.clear();
					JSONArray messages = Network.parseJSONArrayValue(result, "message");
					for(int i = 0; null != messages && i < messages.length(); i++)
					{
						JSONObject json = messages.optJSONObject(i);
						if(null == json)
							continue;
						InterlocutionMsg topic = new InterlocutionMsg(json);
						mTopics.put(topic.getId(), topic);
						topics.add(topic);
					}
					// Deletions are applied after the new topics, so an id in both lists ends up
					// removed.
					JSONArray gone = Network.parseJSONArrayValue(result, "deleted");
					for(int i = 0; null != gone && i < gone.length(); i++)
					{
						deleted.add(gone.optInt(i));
						mTopics.remove(gone.optInt(i));
					}
				}
				// count is this page's topic count, not the cache size, and isFilter is always
				// false here.
				for(QueryVerifiedListObserver observer : new ArrayList<QueryVerifiedListObserver>(mObservers))
					observer.onQueryVerifiedListRes(requestId, topics, deleted, false, topics.size(), pageIndex);
			}
		});
	}
	
	public void onLogout()
	{
		mTopics.clear();
	}
}
