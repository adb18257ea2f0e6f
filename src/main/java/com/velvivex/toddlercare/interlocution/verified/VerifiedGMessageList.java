/*
 * Keeps one cached chat-data object per group ID for the verified (audited) group chats, and
 * offers static helpers that send the group-message and verification requests to the IM gateway.
 * Every helper builds its URL the same way: the SSL gateway domain, then "/im", then a path
 * template with "{group}" replaced by the group ID. The query helper sends a GET with form
 * parameters. The publish, delete and audit helpers send a POST, a DELETE and a PUT to the same
 * verify path, and each carries a JSON body. The cache is filled by callers through
 * setUsingChatDataWithGroupId and is emptied on logout.
 */
package com.velvivex.toddlercare.interlocution.verified;

import android.text.TextUtils;
import android.util.Pair;

import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifiedGMessageList  {
	/**
	 * Placeholder token in the path templates; each helper swaps it for the group ID with
	 * String.replace.
	 */
	protected static final String GROUP_Variable = "{group}";
	protected static final String PROTOCOL_IM = "/im";
	
	// /im/group/{group}/messagev3/?after=...&before=...
	// &maxcount=...&excludedel=0&all=1
	protected static final String IM_GROUP_MESSAGE_V3 = "/group/{group}/messagev3/";
	
	// /im/group/{group}/verify/message/  POST for publish
	// DELETE for delete message draft, verifiedid=##
	// PUT for audit verify, verifiedid=##
	protected static final String IM_GROUP_VERIFY_MESSAGE = "/group/{group}/verify/message/";
	
	/**
	 * Single shared instance; the private constructor keeps it the only one, so all screens see
	 * the same cache.
	 */
	public static final VerifiedGMessageList sInstance = new VerifiedGMessageList();
	/**
	 * Keyed by group ID. A group with no entry gives null from getUsingChatDataByGroupId, and
	 * callers must handle that.
	 */
	protected final Map<String, VerifiedGChatMessageData> mMapUsingChat = new HashMap<String, VerifiedGChatMessageData>();
	
	private VerifiedGMessageList() {
	}
	
	public void onLogout() {
		// Drops every cached group so the next account starts empty.
		mMapUsingChat.clear();
	}
	
	public VerifiedGChatMessageData getUsingChatDataByGroupId(final String id) {
		return mMapUsingChat.get(id);
	}
	
	public void setUsingChatDataWithGroupId(final String id, VerifiedGChatMessageData data) {
		// Replaces any earlier entry for the same group ID, since HashMap.put overwrites.
		mMapUsingChat.put(id, data);
	}
	
	static public long queryGroupMessage(final String groupId, GregorianCalendar afterCalendar,
			GregorianCalendar beforeCalendar, final String contentType, final int maxcount, boolean bAll,
			String unreadMsgId, boolean bQueryUnread, final Network.OnJsonResult jsonResult) {
		// For example, group "g1" gives gateway + "/im/group/g1/messagev3/".
		final String urlString = Network.getInstance().getDomainSSLGateway() + PROTOCOL_IM +
				(IM_GROUP_MESSAGE_V3.replace(GROUP_Variable, groupId));
		
		final ArrayList<Pair<String, Object>> paramList = new ArrayList<Pair<String, Object>>(); 
		// Sent as seconds with a fraction, not milliseconds: 1500 ms becomes 1.5.
		paramList.add(new Pair<String, Object>("after", (1.0 * afterCalendar.getTimeInMillis() / 1000 )));
		paramList.add(new Pair<String, Object>("before", (1.0 * beforeCalendar.getTimeInMillis() / 1000)));
		// A null or empty content type leaves the parameter out.
		if (!TextUtils.isEmpty(contentType)) {
			paramList.add(new Pair<String, Object>("contenttype", contentType));
		}
		paramList.add(new Pair<String, Object>("maxcount", String.valueOf(maxcount)));
		
		// Always sent as 0, whatever the arguments.
		paramList.add(new Pair<String, Object>("excludedel", 0));

		if (bAll) {
			paramList.add(new Pair<String, Object>("all", String.valueOf(1)));
		}
		
		// Only a null check, so an empty string is still sent, unlike contentType above.
		if (unreadMsgId != null) {
			paramList.add(new Pair<String, Object>("unreadmsgid", unreadMsgId));
		}
		
		if (bQueryUnread) {
			paramList.add(new Pair<String, Object>("query_unread", String.valueOf(1)));
		}

		// Returns the long handle from Network; the result arrives later through jsonResult.
		return Network.getInstance().jsonMethodGet(urlString, paramList, jsonResult);
	}
	
	static public long sendChatMessage(final String groupId, ChatMessage chatMessage, final Network.OnJsonResult jsonResult) {
		final String url = Network.getInstance().getDomainSSLGateway() + PROTOCOL_IM +
				(IM_GROUP_VERIFY_MESSAGE.replace(GROUP_Variable, groupId));
		
        // Body shape: {id, from, body:{content-type, content}, fromextra}.
        JSONObject jsonBody = new JSONObject();
		
		try {
			jsonBody.put("id", chatMessage.id);
			jsonBody.put("from", chatMessage.from);

			JSONObject msgBody = new JSONObject();
			msgBody.put("content-type", chatMessage.contentType);
			msgBody.put("content", chatMessage.content);
			
			jsonBody.put("body", msgBody);
			jsonBody.put("fromextra", chatMessage.from_extra);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return Network.getInstance().jsonMethodPost(null, url, null, jsonBody, jsonResult);
	}
	
	static public long delChatMessage(final String groupId, int verifiedId, final Network.OnJsonResult jsonResult) {
		final String url = Network.getInstance().getDomainSSLGateway() + PROTOCOL_IM +
				(IM_GROUP_VERIFY_MESSAGE.replace(GROUP_Variable, groupId));
		
        JSONObject jsonBody = new JSONObject();
		
		try {
			// Only the verified ID is sent; the server picks the draft by this value in the group
			// from the URL.
			jsonBody.put("verifiedid", verifiedId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return Network.getInstance().jsonMethodDelete(url, null, jsonBody, jsonResult);
	}
	
	static public long verifyChatMessage(final String groupId, VerifiedGChatData data, final Network.OnJsonResult jsonResult) {
		final String url = Network.getInstance().getDomainSSLGateway() + PROTOCOL_IM +
				(IM_GROUP_VERIFY_MESSAGE.replace(GROUP_Variable, groupId));
		
        JSONObject jsonBody = new JSONObject();
		
		try {
			// The audit sends the verified ID plus the message content and MIME type from data,
			// wrapped as "body" the same way sendChatMessage does.
			jsonBody.put("verifiedid", data.verifiedId);
			JSONObject msgBody = new JSONObject();
			msgBody.put("content-type", data.getMime());
			msgBody.put("content", data.getContent());
			
			jsonBody.put("body", msgBody);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return Network.getInstance().jsonMethodPut(null, url, null, jsonBody, jsonResult);
	}
}
