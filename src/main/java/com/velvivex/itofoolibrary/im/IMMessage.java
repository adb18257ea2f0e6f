/*
 * Builds an IMMessage from one gateway message object by reading each key into the matching public
 * field. A missing key falls back to a fixed default, and the content type and content are read
 * from the nested body object rather than from the top level.
 */
package com.velvivex.itofoolibrary.im;

import org.json.JSONObject;

import com.velvivex.itofoolibrary.network.Network;

/**
 * A message as the IM gateway sends it:
 * {"id", "from", "body":{"content-type", "content"}, "fromextra", "msgtime" (seconds), "deleted"}.
 */
public class IMMessage
{
	public String id;
	public int from;
	public String contentType;
	public String content;
	public JSONObject fromExtra;
	/**
	 * Kept as a double, so a fractional number of seconds is kept too.
	 */
	public double msgTime;
	public int deleted;
	
	/**
	 * The defaults are: id null, from 0, content-type and content empty, msgtime 0, deleted 0;
	 * fromextra is read with no default given here.
	 */
	public static IMMessage parseMessage(JSONObject json)
	{
		IMMessage msg = new IMMessage();
		msg.id = Network.parseStringValue(json, "id", null);
		msg.from = Network.parseIntValue(json, "from", 0);
		JSONObject body = Network.parseJSONObjectValue(json, "body");
		msg.contentType = Network.parseStringValue(body, "content-type", "");
		msg.content = Network.parseStringValue(body, "content", "");
		msg.fromExtra = Network.parseJSONObjectValue(json, "fromextra");
		msg.msgTime = Network.parseDoubleValue(json, "msgtime", 0);
		msg.deleted = Network.parseIntValue(json, "deleted", 0);
		return msg;
	}
}
