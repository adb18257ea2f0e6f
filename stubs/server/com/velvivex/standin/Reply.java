/*
 * Part of the stand-in for the maker's backend, which can't be had here (see StandInServer).
 */
package com.velvivex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An endpoint's answer. A command answers rc and result (sent as {"rc":rc,"result":result});
 * a REST endpoint answers an HTTP status and a JSON body (object or array) or a web page.
 */
public class Reply
{
	final int rc;
	final JSONObject result;
	final int status;
	final String body;
	String contentType = "application/json; charset=utf-8";
	/** A file's bytes (with its content type) sent instead of a JSON body, or null. */
	byte[] bytes;

	private Reply(int rc, JSONObject result, int status, String body)
	{
		this.rc = rc;
		this.result = result;
		this.status = status;
		this.body = body;
	}

	/** A command's success. */
	public static Reply ok(JSONObject result)
	{
		return new Reply(0, result == null ? new JSONObject() : result, 200, null);
	}

	/** A command's failure with an application code (1010, 1011, ...), optionally with a result. */
	public static Reply rc(int rc, JSONObject result)
	{
		return new Reply(rc, result, 200, null);
	}

	/** A REST answer. */
	public static Reply json(int status, JSONObject body)
	{
		return new Reply(0, null, status, body == null ? "" : body.toString());
	}

	public static Reply json(int status, JSONArray body)
	{
		return new Reply(0, null, status, body == null ? "" : body.toString());
	}

	/** A REST answer that is a web page. */
	public static Reply page(int status, String html)
	{
		Reply reply = new Reply(0, null, status, html);
		reply.contentType = "text/html; charset=utf-8";
		return reply;
	}

	/** A REST answer that is a file (an image), sent as it is. */
	public static Reply bytes(int status, String contentType, byte[] bytes)
	{
		Reply reply = new Reply(0, null, status, null);
		reply.contentType = contentType;
		reply.bytes = bytes;
		return reply;
	}

	String commandBody()
	{
		JSONObject envelope = new JSONObject();
		try
		{
			envelope.put("rc", rc);
			if (result != null)
			{
				envelope.put("result", result);
			}
		}
		catch (org.json.JSONException e)
		{
			throw new IllegalStateException(e);
		}
		return envelope.toString();
	}
}
