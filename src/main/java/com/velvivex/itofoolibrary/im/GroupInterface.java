/*
 * Gathers in one interface the member, message, recall and verified-message callbacks, with the
 * same signatures that GroupList spreads over separate delegate interfaces. GroupList sends events
 * by matching its own interfaces, and this interface does not extend them.
 */
package com.velvivex.itofoolibrary.im;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything that happens in one IM group, for a class that follows the whole group.
 */
public interface GroupInterface
{
	void onGroupJoinSelf(String groupId, JSONArray members);
	void onGroupKickSelf(String groupId);
	void onGroupAddMember(String groupId, JSONArray members);
	void onGroupRemoveMember(String groupId, JSONArray members);
	void onGroupMessage(String groupId, ChatMessage msg);
	void onGroupRecall(String groupId, JSONArray msgIds, JSONObject reqExtra);
	void onGroupVerifiedMsgAdded(String groupId, JSONArray msgIds, JSONObject extra);
	void onGroupVerifiedMsgPassed(String groupId, JSONArray msgIds, JSONObject extra);
	void onGroupVerifiedMsgDeleted(String groupId, JSONArray msgIds, JSONObject extra);
}
