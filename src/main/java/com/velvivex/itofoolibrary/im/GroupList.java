/*
 * Keeps the user's IM groups in one shared instance and tells registered delegates about changes.
 * refreshGroupList, which onLogin runs, fetches the group list and replaces mGroups in server
 * order. It closes groups that vanished, flags groups whose unread count grew in mPushGroups, and
 * sets the channel status from the outcome; onLogout clears all of this. createGroup,
 * queryGroupInfo, setGroupRead and sendGroupMessage each change a single group in mGroups.
 * Delegates are kept as plain objects, and each event goes to those that implement the matching
 * interface.
 */
package com.velvivex.itofoolibrary.im;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.location.Location;

import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.Network;

/**
 * The IM groups of the user, from the IM gateway (Network.getDomainSSLGateway() + "/im/..."):
 * <pre>
 *   GET  /im/group/list/              {"groups":[group...]}
 *   POST /im/group/                   {"id", "communityid", "type"} -> {"group":group} or {"code":1075}
 *   GET  /im/group/{group}/           group
 *   POST /im/group/{group}/message/   {"from", "body":{"content-type","content"}, "fromextra"} -> {"id","msgtime"}
 *   POST /im/group/{group}/accessory/ a file part "$.url" -> {"url"}
 *   PUT  /im/group/{group}/read/      marks the group read
 * </pre>
 * A group is {"groupid", "tag", "verified", "unread", "extra":{"basicinfo":{"id","isopen"}}, ...}.
 * The channel counts as open (status 2) while the last group-list sync succeeded.
 */
public class GroupList
{
	/**
	 * The single instance; the static status getters read its mWsStatus.
	 */
	public static final GroupList sInstance = new GroupList();
	
	public static final int WS_STATUS_CLOSED = 0;
	public static final int WS_STATUS_CONNECTING = 1;
	public static final int WS_STATUS_OPEN = 2;
	
	public interface IGroupListDelegate
	{
		void onGroupListChanged();
		void onGroupListSync(int errorCode);
	}
	
	public interface IGroupCloseDelegate
	{
		void onGroupClose(String groupId);
	}
	
	public interface IGroupPushDelegate
	{
		void onGroupPushMsg(String groupId, IMPush push);
	}
	
	public interface IGroupReadChangedDelegate
	{
		void onGroupReadChanged(String groupId);
	}
	
	public interface IGroupMemberDelegate
	{
		void onGroupJoinSelf(String groupId, JSONArray members);
		void onGroupKickSelf(String groupId);
		void onGroupAddMember(String groupId, JSONArray members);
		void onGroupRemoveMember(String groupId, JSONArray members);
	}
	
	public interface IGroupMessageDelegate
	{
		void onGroupMessage(String groupId, ChatMessage msg);
	}
	
	public interface IGroupRecallDelegate
	{
		void onGroupRecall(String groupId, JSONArray msgIds, JSONObject reqExtra);
	}
	
	public interface IGroupVerifiedMsgDelegate
	{
		void onGroupVerifiedMsgAdded(String groupId, JSONArray msgIds, JSONObject extra);
		void onGroupVerifiedMsgPassed(String groupId, JSONArray msgIds, JSONObject extra);
		void onGroupVerifiedMsgDeleted(String groupId, JSONArray msgIds, JSONObject extra);
	}
	
	public interface IGroupLocationDelegate
	{
		void onGroupLocation(String groupId, Location location);
	}
	
	public interface IWsApplicationDelegate
	{
		void onWebSocketOpen();
		void onWebSocketConnecting();
		void onWebSocketClose();
	}
	
	public interface IBabyCommunityDelegate
	{
		void onAttachCommunity();
		void onDetachCommunity();
	}
	
	/**
	 * Only stored and returned here.
	 */
	private static boolean sTestStatus = false;
	
	/**
	 * Follows mWsStatus: setWsStatus makes it true for every status but open.
	 */
	public boolean isWebSocketClose = true;
	/**
	 * Set from Network.isNetworkConnected at the start of each refresh and again after a failed
	 * sync.
	 */
	public boolean isNetWorkClose = false;
	
	/**
	 * Keeps the order of the last synced list. A group that createGroup adds goes to the end
	 * unless its id is already present.
	 */
	private final LinkedHashMap<String, JSONObject> mGroups = new LinkedHashMap<String, JSONObject>();
	/**
	 * Groups whose unread count grew at a sync. An id leaves this set through clearGroupPushMsg,
	 * when its group is closed at a sync, or on logout.
	 */
	private final HashSet<String> mPushGroups = new HashSet<String>();
	private final ArrayList<Object> mDelegates = new ArrayList<Object>();
	private int mWsStatus = WS_STATUS_CLOSED;
	/**
	 * The community whose attach event was last sent; 0 means none is attached.
	 */
	private int mAttachedCommunityId = 0;
	
	/* ********** the debug switch of the bus map ********** */
	
	public static boolean getTestStatus()
	{
		return sTestStatus;
	}
	
	public static void setTestStatus(boolean test)
	{
		sTestStatus = test;
	}
	
	public static String getTestWsStatus()
	{
		switch(sInstance.mWsStatus)
		{
		case WS_STATUS_OPEN:
			return "open";
		case WS_STATUS_CONNECTING:
			return "connecting";
		default:
			return "closed";
		}
	}
	
	public static int getTestWsStatusColor()
	{
		switch(sInstance.mWsStatus)
		{
		case WS_STATUS_OPEN:
			return android.R.color.holo_green_dark;
		case WS_STATUS_CONNECTING:
			return android.R.color.holo_orange_dark;
		default:
			return android.R.color.holo_red_dark;
		}
	}
	
	public int getWsApplicatonStatus()
	{
		return mWsStatus;
	}
	
	/* ********** delegates ********** */
	
	/**
	 * Takes any of the delegate interfaces of this class.
	 */
	public void addDelegate(Object delegate)
	{
		// Null and duplicates are ignored, so a delegate registered twice is still called once per
		// event.
		if(null != delegate && !mDelegates.contains(delegate))
			mDelegates.add(delegate);
	}
	
	public void delDelegate(Object delegate)
	{
		mDelegates.remove(delegate);
	}
	
	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> delegates(Class<T> type)
	{
		// Callers loop over this fresh list, not mDelegates, so a delegate may register or
		// unregister others during a callback. A delegate removed that way still gets the current
		// event.
		ArrayList<T> result = new ArrayList<T>();
		for(Object delegate : new ArrayList<Object>(mDelegates))
		{
			if(type.isInstance(delegate))
				result.add((T)delegate);
		}
		return result;
	}
	
	private void setWsStatus(int status)
	{
		// A repeated status sends nothing, so delegates hear only changes.
		if(status == mWsStatus)
			return;
		mWsStatus = status;
		isWebSocketClose = status != WS_STATUS_OPEN;
		for(IWsApplicationDelegate delegate : delegates(IWsApplicationDelegate.class))
		{
			if(status == WS_STATUS_OPEN)
				delegate.onWebSocketOpen();
			else if(status == WS_STATUS_CONNECTING)
				delegate.onWebSocketConnecting();
			else
				delegate.onWebSocketClose();
		}
		// The lists' "cannot reach the server" tips follow the channel as they follow the device's network.
		for(NetWorkStateListener listener : delegates(NetWorkStateListener.class))
		{
			// Connecting is not passed on to network listeners; they hear only open and closed.
			if(status == WS_STATUS_OPEN)
				listener.onNetWorkOpen();
			else if(status == WS_STATUS_CLOSED)
				listener.onNetWorkClose();
		}
	}
	
	/* ********** session ********** */
	
	public void onLogin()
	{
		refreshGroupList();
	}
	
	public void onLogout()
	{
		mGroups.clear();
		mPushGroups.clear();
		setWsStatus(WS_STATUS_CLOSED);
		// A detach is sent only when an attach was sent before.
		if(mAttachedCommunityId != 0)
		{
			mAttachedCommunityId = 0;
			for(IBabyCommunityDelegate delegate : delegates(IBabyCommunityDelegate.class))
				delegate.onDetachCommunity();
		}
	}
	
	private String gateway(String path)
	{
		// gateway("/group/list/") gives the SSL gateway domain followed by "/im/group/list/".
		return Network.getInstance().getDomainSSLGateway() + "/im" + path;
	}
	
	/* ********** groups ********** */
	
	public void refreshGroupList()
	{
		isNetWorkClose = !Network.isNetworkConnected();
		// Once the channel is open, a refresh does not drop it back to connecting, so it stays
		// open during a resync.
		if(mWsStatus != WS_STATUS_OPEN)
			setWsStatus(WS_STATUS_CONNECTING);
		Network.getInstance().jsonMethodGet(gateway("/group/list/"), null, new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long requestId, String json, int error)
			{
				JSONObject result = (error == 0) ? Network.parseJSONObject(json) : null;
				JSONArray groups = (null != result) ? result.optJSONArray("groups") : null;
				// A missing or unparsable "groups" counts as a failure even when the transport
				// succeeded, reported as Network.ERROR_BAD_REPLY. The cached groups are kept.
				if(null == groups)
				{
					if(error == 0)
						error = Network.ERROR_BAD_REPLY;
					isNetWorkClose = !Network.isNetworkConnected();
					setWsStatus(WS_STATUS_CLOSED);
					for(IGroupListDelegate delegate : delegates(IGroupListDelegate.class))
						delegate.onGroupListSync(error);
					return;
				}
				// Groups are replaced before the status turns open, so open listeners already see
				// the new list.
				updateGroups(groups);
				setWsStatus(WS_STATUS_OPEN);
				for(IGroupListDelegate delegate : delegates(IGroupListDelegate.class))
				{
					delegate.onGroupListSync(0);
					delegate.onGroupListChanged();
				}
				// Attach or detach fires only when the community differs from the last one
				// reported: 0 to 12 gives attach and 12 to 0 gives detach. A change from 12 to 15
				// gives only attach, with no detach first.
				int communityId = (null != BabyList.getInstance()) ? BabyList.getInstance().getCommunityId() : 0;
				if(communityId != mAttachedCommunityId)
				{
					boolean attach = communityId != 0;
					mAttachedCommunityId = communityId;
					for(IBabyCommunityDelegate delegate : delegates(IBabyCommunityDelegate.class))
					{
						if(attach)
							delegate.onAttachCommunity();
						else
							delegate.onDetachCommunity();
					}
				}
			}
		});
	}
	
	/**
	 * Takes the synced list; groups that are gone are closed, groups with more unread messages
	 * than before are pushed.
	 */
	private void updateGroups(JSONArray groups)
	{
		// A copy of the previous map. Matched ids are removed from it, so what remains after the
		// loop are the groups that are gone.
		Map<String, JSONObject> old = new HashMap<String, JSONObject>(mGroups);
		mGroups.clear();
		ArrayList<String> pushed = new ArrayList<String>();
		for(int i = 0; i < groups.length(); i++)
		{
			JSONObject group = groups.optJSONObject(i);
			String groupId = (null != group) ? group.optString("groupid", "") : "";
			// Non-object entries and entries without a groupid are dropped.
			if(groupId.isEmpty())
				continue;
			mGroups.put(groupId, group);
			JSONObject before = old.remove(groupId);
			int unread = group.optInt("unread");
			// Unread going from 3 to 5 flags the group, 5 to 2 does not, and a new group with 1
			// unread is flagged.
			if(unread > 0 && (null == before || unread > before.optInt("unread")))
				pushed.add(groupId);
		}
		for(String groupId : old.keySet())
		{
			mPushGroups.remove(groupId);
			for(IGroupCloseDelegate delegate : delegates(IGroupCloseDelegate.class))
				delegate.onGroupClose(groupId);
		}
		for(String groupId : pushed)
		{
			// The group is flagged before the delegates hear of it, so a delegate calling
			// hasPushMsg sees it.
			mPushGroups.add(groupId);
			notifyGroupPush(groupId, createPush(groupId));
		}
	}
	
	/**
	 * The push overrides only getGroupId and carries nothing but the group id.
	 */
	private static IMPush createPush(final String groupId)
	{
		return new IMPush()
		{
			@Override
			public String getGroupId()
			{
				return groupId;
			}
		};
	}
	
	public JSONObject getIMGroupById(String groupId)
	{
		return (null != groupId) ? mGroups.get(groupId) : null;
	}
	
	public ArrayList<JSONObject> getIMGroupListByTag(String tag)
	{
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		for(JSONObject group : mGroups.values())
		{
			// Tags are compared ignoring case; a group with no tag has "" and matches only "".
			if(group.optString("tag").equalsIgnoreCase(tag))
				result.add(group);
		}
		return result;
	}
	
	public int getUnReadGroupCountByTag(String tag)
	{
		int count = 0;
		for(JSONObject group : getIMGroupListByTag(tag))
		{
			if(group.optInt("unread") > 0)
				count++;
		}
		return count;
	}
	
	/**
	 * Whether a group has unread messages; tag null means any, filter true means any tag but this.
	 */
	private boolean hasUnRead(String tag, boolean filter)
	{
		for(JSONObject group : mGroups.values())
		{
			// With filter false, groups of other tags are skipped; with true, groups of this tag
			// are skipped. For tag "class", hasUnReadMsgWithTag looks only at class groups, and
			// hasUnReadMsgWithFilterTag at all the others.
			if(null != tag && filter == group.optString("tag").equalsIgnoreCase(tag))
				continue;
			if(group.optInt("unread") > 0)
				return true;
		}
		return false;
	}
	
	private boolean hasPush(String tag, boolean filter)
	{
		for(String groupId : mPushGroups)
		{
			JSONObject group = mGroups.get(groupId);
			// A flagged id whose group is no longer in mGroups does not count.
			if(null == group)
				continue;
			if(null != tag && filter == group.optString("tag").equalsIgnoreCase(tag))
				continue;
			return true;
		}
		return false;
	}
	
	public boolean hasUnReadMsg()
	{
		return hasUnRead(null, false);
	}
	
	public boolean hasUnReadMsgWithTag(String tag)
	{
		return hasUnRead(tag, false);
	}
	
	public boolean hasUnReadMsgWithFilterTag(String tag)
	{
		return hasUnRead(tag, true);
	}
	
	public boolean hasPushMsg()
	{
		return hasPush(null, false);
	}
	
	public boolean hasPushMsgWithTag(String tag)
	{
		return hasPush(tag, false);
	}
	
	public boolean hasPushMsgWithFilterTag(String tag)
	{
		return hasPush(tag, true);
	}
	
	public void clearGroupPushMsg(String groupId)
	{
		mPushGroups.remove(groupId);
	}
	
	public void notifyGroupPush(String groupId, IMPush push)
	{
		for(IGroupPushDelegate delegate : delegates(IGroupPushDelegate.class))
			delegate.onGroupPushMsg(groupId, push);
	}
	
	public void notifyGroupReadChanged(String groupId)
	{
		for(IGroupReadChangedDelegate delegate : delegates(IGroupReadChangedDelegate.class))
			delegate.onGroupReadChanged(groupId);
	}
	
	/**
	 * Marks every message of the group read, here and on the gateway.
	 */
	public void setGroupRead(String groupId)
	{
		JSONObject group = mGroups.get(groupId);
		// The local count is cleared before the request and stays cleared whatever the gateway
		// replies.
		if(null != group)
			Network.jsonObjectPut(group, "unread", 0);
		Network.getInstance().jsonMethodPut(null, gateway("/group/" + groupId + "/read/"), null, new JSONObject(),
				new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long requestId, String json, int error)
			{
				// the local count is already cleared
			}
		});
	}
	
	/**
	 * Makes (or finds) the group of a child or staff member (type 3: personal chat).
	 */
	public void createGroup(int id, int communityId, int type, final Network.OnJsonResult callback)
	{
		JSONObject body = new JSONObject();
		try
		{
			body.put("id", id);
			body.put("communityid", communityId);
			body.put("type", type);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		Network.getInstance().jsonMethodPost(null, gateway("/group/"), null, body, new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long requestId, String json, int error)
			{
				JSONObject result = (error == 0) ? Network.parseJSONObject(json) : null;
				JSONObject group = (null != result) ? result.optJSONObject("group") : null;
				// A reply group without a groupid is not stored. The callback gets the raw reply
				// in every case.
				if(null != group && !group.optString("groupid", "").isEmpty())
				{
					mGroups.put(group.optString("groupid"), group);
					for(IGroupListDelegate delegate : delegates(IGroupListDelegate.class))
						delegate.onGroupListChanged();
				}
				if(null != callback)
					callback.onJsonResult(requestId, json, error);
			}
		});
	}
	
	public void queryGroupInfo(final String groupId, final Network.OnJsonResult callback)
	{
		Network.getInstance().jsonMethodGet(gateway("/group/" + groupId + "/"), null, new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long requestId, String json, int error)
			{
				JSONObject group = (error == 0) ? Network.parseJSONObject(json) : null;
				// The group is stored only when the reply's groupid matches the one asked for; no
				// delegate is told.
				if(null != group && groupId.equals(group.optString("groupid")))
					mGroups.put(groupId, group);
				if(null != callback)
					callback.onJsonResult(requestId, json, error);
			}
		});
	}
	
	/**
	 * Sends a message; when the gateway stored it, the message delegates get it with its id and
	 * time.
	 */
	public void sendGroupMessage(final String groupId, final ChatMessage msg)
	{
		Network.getInstance().jsonMethodPost(null, gateway("/group/" + groupId + "/message/"), null, msg.toJSONObject(),
				new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long requestId, String json, int error)
			{
				JSONObject result = (error == 0) ? Network.parseJSONObject(json) : null;
				// On failure no delegate hears of the message and its id stays unset, so it
				// remains local.
				if(null == result)
					return;
				// The old id is kept when the reply has none.
				msg.id = result.optString("id", msg.id);
				double msgTime = result.optDouble("msgtime", 0);
				// The server time replaces the local one only when it is positive.
				if(msgTime > 0)
					msg.time.setTimeInMillis((long)(msgTime * 1000));
				for(IGroupMessageDelegate delegate : delegates(IGroupMessageDelegate.class))
					delegate.onGroupMessage(groupId, msg);
			}
		});
	}
	
	/**
	 * Uploads the local image of an image message; the callback gets {"url"} of the stored file.
	 */
	public void sendGroupAccessoryWithCallback(String groupId, ChatMessage msg, Network.OnJsonResult callback)
	{
		// For a local image message, the content url is the file to upload.
		final String path = msg.getMediaUrl();
		Map<String, Object> parts = new HashMap<String, Object>();
		parts.put("$.url", new Network.FormFileInputStreamObject(path)
		{
			@Override
			public String getName()
			{
				return "$.url";
			}
			
			@Override
			public String getFileName()
			{
				return new java.io.File(path).getName();
			}
			
			@Override
			public String getMimeType()
			{
				String mime = java.net.URLConnection.guessContentTypeFromName(path);
				// A path whose name gives no recognised type, such as one with no extension, is
				// sent as "image/jpeg".
				return (null != mime) ? mime : "image/jpeg";
			}
		});
		JSONObject parameters = Network.createJSONObject("url", "");
		// Uses the current child's community, or 0 when BabyList has no instance.
		int communityId = (null != BabyList.getInstance()) ? BabyList.getInstance().getCommunityId() : 0;
		Network.getInstance().jsonCommunityAppFormPost(communityId, gateway("/group/" + groupId + "/accessory/"), null, null,
				parameters, parts, callback);
	}
}
