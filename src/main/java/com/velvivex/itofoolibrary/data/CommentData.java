/*
 * Sends event replies to the server and keeps each event's fetched reply list in memory. Every
 * request goes through send, which posts to the current community and turns a refusal code in the
 * body into the callback's rc. queryComment stores a successful answer before forwarding it.
 * hasSingleCommentByEventID can therefore only see replies for events that were queried earlier in
 * this session.
 */
package com.velvivex.itofoolibrary.data;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvivex.itofoolibrary.network.Network;

/**
 * Replies to events (a guardian's answer to an authorization), all POSTs to {service}:
 * /v1/event/comment/list/ {"eventid"} answers {"likes":[...], "contents":[{"commentid", "userid",
 * "type", "content", ...}]}; /v1/event/comment/add/ {"eventid", "type", "content"} answers
 * {"commentid"} or {"code":1093} (no permission) / {"code":1119} (already replied);
 * /v1/event/comment/delete/ {"commentid", "type"} removes one.
 */
public class CommentData
{
	/**
	 * Created lazily on first getInstance call.
	 */
	private static CommentData sInstance;
	
	/**
	 * Last successful list answer per event id; cleared at login and logout.
	 */
	private final HashMap<Integer, JSONObject> mComments = new HashMap<Integer, JSONObject>();
	
	public static CommentData getInstance()
	{
		if(null == sInstance)
			sInstance = new CommentData();
		return sInstance;
	}
	
	/**
	 * A POST of params to the REST path; a refusal comes as {"code":n} in the body and reaches
	 * the callback as rc n.
	 */
	static void send(String path, JSONObject params, final Network.OnOpResult callback)
	{
		// Posts to the community that BabyEvent.communityId() currently returns, with no command
		// name.
		Network.getInstance().postCommunityTask(null, path, params, BabyEvent.communityId(),
				new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// A transport success carrying a code becomes a failure. For example, rc 0 with
				// body {"code":1119} reaches the callback as rc 1119, and rc 0 with no code stays
				// 0.
				int code = (null != result) ? result.optInt("code", 0) : 0;
				if(rc == 0 && code != 0)
					rc = code;
				if(null != callback)
					callback.onOpResult(requestId, command, result, rc);
			}
		});
	}
	
	/**
	 * Builds a JSON object of up to three pairs; a null key2 or key3 leaves that pair out.
	 */
	static JSONObject params(String key1, Object value1, String key2, Object value2, String key3, Object value3)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put(key1, value1);
			if(null != key2)
				params.put(key2, value2);
			if(null != key3)
				params.put(key3, value3);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return params;
	}
	
	public static void addComment(int eventId, String type, String content, Network.OnOpResult callback)
	{
		send("/v1/event/comment/add/", params("eventid", eventId, "type", type, "content", content), callback);
	}
	
	/**
	 * The answer is kept for hasSingleCommentByEventID before the callback hears of it.
	 */
	public static void queryComment(final int eventId, final Network.OnOpResult callback)
	{
		send("/v1/event/comment/list/", params("eventid", eventId, null, null, null, null), new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// Failed answers leave any earlier cached list for the event in place.
				if(rc == 0 && null != result)
					getInstance().mComments.put(eventId, result);
				if(null != callback)
					callback.onOpResult(requestId, command, result, rc);
			}
		});
	}
	
	/**
	 * Whether the event already has a reply.
	 */
	public boolean hasSingleCommentByEventID(int eventId)
	{
		JSONObject comments = mComments.get(eventId);
		JSONArray contents = (null != comments) ? comments.optJSONArray("contents") : null;
		// True only when a cached answer has a non-empty "contents" array; likes alone do not
		// count.
		return null != contents && contents.length() > 0;
	}
	
	public void onLogin()
	{
		mComments.clear();
	}
	
	public void onLogout()
	{
		mComments.clear();
	}
}
