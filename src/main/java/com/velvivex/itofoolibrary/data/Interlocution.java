package com.velvivex.itofoolibrary.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The interlocution topics the user has seen and their counts, kept with the account's settings.
 * QUERYINTERLOCUTIONTOPICCOUNT {"type", "communityid"} answers {"counts":[{"babyid","count"}],
 * "verifiedcount"}; QUERYINTERLOCUTIONUNREAD {"type", "id"} answers {"unread", "counts":[...]};
 * READINTERLOCUTION {"id":[ids]} marks topics read.
 */
public class Interlocution
{
	private static final String SETTING_KEY = "INTERLOCUTION_TOPICS";
	private static final String SCRIPT = "interlocution/service";
	
	private static Interlocution sInstance;
	
	public static class BabyTopicCount
	{
		public int babyId;
		public int count;
		
		public BabyTopicCount(int babyId, int count)
		{
			this.babyId = babyId;
			this.count = count;
		}
		
		public BabyInformation getBabyInfo()
		{
			BabyList list = BabyList.getInstance();
			return (null != list) ? list.getBabyById(babyId) : null;
		}
	}
	
	public interface QueryTopicCountObserver
	{
		void onQueryTopicCountRes(int type, int id, ArrayList<BabyTopicCount> counts, int verifiedCount, int errorCode);
	}
	
	public interface QueryUnreadMsgCountObserver extends BabyPushMessage.ToddlerCarePushDelegate
	{
		void onQueryUnreadMsgCountRes(int type, int id, int unreadCount, ArrayList<BabyTopicCount> counts, int errorCode);
	}
	
	private final LinkedHashMap<Integer, InterlocutionMsg> mTopics = new LinkedHashMap<Integer, InterlocutionMsg>();
	private final ArrayList<QueryTopicCountObserver> mCountObservers = new ArrayList<QueryTopicCountObserver>();
	private final ArrayList<QueryUnreadMsgCountObserver> mUnreadObservers = new ArrayList<QueryUnreadMsgCountObserver>();
	private ArrayList<BabyTopicCount> mCounts = new ArrayList<BabyTopicCount>();
	private int mUnreadCount = 0;
	
	private final BabyPushMessage.ToddlerCarePushDelegate mPushDelegate = new BabyPushMessage.ToddlerCarePushDelegate()
	{
		@Override
		public void onPushMessageChanged(int status, int pushId, int msgId, int event)
		{
			for(QueryUnreadMsgCountObserver observer : new ArrayList<QueryUnreadMsgCountObserver>(mUnreadObservers))
				observer.onPushMessageChanged(status, pushId, msgId, event);
		}
	};
	
	public static Interlocution getInstance()
	{
		if(null == sInstance)
		{
			sInstance = new Interlocution();
			BabyPushMessage.sIntance.addDelegate(sInstance.mPushDelegate);
		}
		return sInstance;
	}
	
	public static InterlocutionMsg JSONObjToInterlocution(JSONObject json)
	{
		return (null != json) ? new InterlocutionMsg(json) : null;
	}
	
	public void registerQueryTopicCountObserver(QueryTopicCountObserver observer)
	{
		if(null != observer && !mCountObservers.contains(observer))
			mCountObservers.add(observer);
	}
	
	public void unregisterQueryTopicCountObserver(QueryTopicCountObserver observer)
	{
		mCountObservers.remove(observer);
	}
	
	public void registerQueryUnreadMsgCountObserver(QueryUnreadMsgCountObserver observer)
	{
		if(null != observer && !mUnreadObservers.contains(observer))
			mUnreadObservers.add(observer);
	}
	
	public void unregisterQueryUnreadMsgCountObserver(QueryUnreadMsgCountObserver observer)
	{
		mUnreadObservers.remove(observer);
	}
	
	public ArrayList<BabyTopicCount> getAllBabyTopicCount()
	{
		return new ArrayList<BabyTopicCount>(mCounts);
	}
	
	public int getUnreadTopicCount()
	{
		return mUnreadCount;
	}
	
	private static ArrayList<BabyTopicCount> parseCounts(JSONObject result)
	{
		ArrayList<BabyTopicCount> counts = new ArrayList<BabyTopicCount>();
		JSONArray array = Network.parseJSONArrayValue(result, "counts");
		for(int i = 0; null != array && i < array.length(); i++)
		{
			JSONObject count = array.optJSONObject(i);
			if(null != count)
				counts.add(new BabyTopicCount(count.optInt("babyid"), count.optInt("count")));
		}
		return counts;
	}
	
	private static JSONObject params(int type, String key, int id)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("type", type);
			params.put(key, id);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return params;
	}
	
	public void queryTopicCount(final int type, final int communityId)
	{
		Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONTOPICCOUNT.getCommand(), SCRIPT,
				params(type, "communityid", communityId), communityId, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				ArrayList<BabyTopicCount> counts = null;
				int verified = 0;
				if(rc == 0)
				{
					counts = parseCounts(result);
					mCounts = counts;
					verified = Network.parseIntValue(result, "verifiedcount", 0);
				}
				for(QueryTopicCountObserver observer : new ArrayList<QueryTopicCountObserver>(mCountObservers))
					observer.onQueryTopicCountRes(type, communityId, counts, verified, rc);
			}
		});
	}
	
	public void queryUnreadMsgCount(final int type, final int id)
	{
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONUNREAD.getCommand(), SCRIPT,
				params(type, "id", id), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				ArrayList<BabyTopicCount> counts = null;
				if(rc == 0)
				{
					counts = parseCounts(result);
					mUnreadCount = Network.parseIntValue(result, "unread", 0);
				}
				for(QueryUnreadMsgCountObserver observer : new ArrayList<QueryUnreadMsgCountObserver>(mUnreadObservers))
					observer.onQueryUnreadMsgCountRes(type, id, mUnreadCount, counts, rc);
			}
		});
	}
	
	/* ********** topics ********** */
	
	public Collection<InterlocutionMsg> getAllTopicList()
	{
		return new ArrayList<InterlocutionMsg>(mTopics.values());
	}
	
	public void updateTopic(InterlocutionMsg topic)
	{
		if(null == topic)
			return;
		mTopics.put(topic.getId(), topic);
		saveToDB();
	}
	
	public void pushTopicsToDB(ArrayList<InterlocutionMsg> topics)
	{
		for(InterlocutionMsg topic : topics)
			mTopics.put(topic.getId(), topic);
		saveToDB();
	}
	
	public boolean isTopicInUnreadList(int topicId)
	{
		InterlocutionMsg topic = mTopics.get(topicId);
		return null != topic && !topic.isRead();
	}
	
	/**
	 * Marks the topic read here at once and on the server.
	 */
	public void setTopicRead(InterlocutionMsg topic)
	{
		if(null == topic)
			return;
		topic.setRead();
		mTopics.put(topic.getId(), topic);
		if(mUnreadCount > 0)
			mUnreadCount--;
		saveToDB();
		JSONArray ids = new JSONArray();
		ids.put(topic.getId());
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.READINTERLOCUTION.getCommand(), SCRIPT,
				Network.createJSONObject("id", ids), null);
	}
	
	public void clearTopicAllList()
	{
		mTopics.clear();
		saveToDB();
	}
	
	public void loadFromDB()
	{
		JSONObject saved = Setting.sInstance.getJSONObjectSettingByKey(SETTING_KEY);
		JSONArray topics = (null != saved) ? saved.optJSONArray("topics") : null;
		for(int i = 0; null != topics && i < topics.length(); i++)
		{
			JSONObject json = topics.optJSONObject(i);
			if(null != json && !mTopics.containsKey(json.optInt("id")))
				mTopics.put(json.optInt("id"), new InterlocutionMsg(json));
		}
	}
	
	private void saveToDB()
	{
		JSONArray topics = new JSONArray();
		for(InterlocutionMsg topic : mTopics.values())
			topics.put(topic.mJson);
		Setting.sInstance.setJSONObjectSettingByKey(SETTING_KEY, Network.createJSONObject("topics", topics));
	}
	
	public void onLogout()
	{
		mTopics.clear();
		mCounts = new ArrayList<BabyTopicCount>();
		mUnreadCount = 0;
	}
}
