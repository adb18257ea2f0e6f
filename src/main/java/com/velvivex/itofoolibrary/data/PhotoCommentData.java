/*
 * Holds a lazily made shared instance that forwards comment requests to CommentData and remembers
 * the last successful list answer. Adding or deleting a comment does not touch mCommentData, so a
 * caller gets fresh data by querying again.
 */
package com.velvivex.itofoolibrary.data;

import org.json.JSONObject;

import com.velvivex.itofoolibrary.network.Network;

/**
 * Likes and replies of the report being shown; mCommentData is the last QUERYCOMMENT answer
 * ({"likes":[...], "contents":[...]}), null until one came or after clear(). See CommentData.
 */
public class PhotoCommentData
{
	private static PhotoCommentData sInstance;
	
	public JSONObject mCommentData;
	
	public static PhotoCommentData getInstance()
	{
		if(null == sInstance)
			sInstance = new PhotoCommentData();
		return sInstance;
	}
	
	public void queryComment(int eventId, final Network.OnOpResult callback)
	{
		CommentData.send("/v1/event/comment/list/", CommentData.params("eventid", eventId, null, null, null, null),
				new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, int rc)
			{
				// A failed query keeps the earlier answer instead of clearing it.
				if(rc == 0)
					mCommentData = result;
				// The caller is told after mCommentData is set, so it can read the new value right
				// away.
				if(null != callback)
					callback.onOpResult(requestId, command, result, rc);
			}
		});
	}
	
	public void addComment(int eventId, String type, String content, Network.OnOpResult callback)
	{
		CommentData.addComment(eventId, type, content, callback);
	}
	
	public void deleteComment(int commentId, String type, Network.OnOpResult callback)
	{
		CommentData.send("/v1/event/comment/delete/", CommentData.params("commentid", commentId, "type", type, null, null),
				callback);
	}
	
	public void clear()
	{
		mCommentData = null;
	}
}
