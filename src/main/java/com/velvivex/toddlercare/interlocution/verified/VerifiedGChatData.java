/*
 * Wraps a chat message with a verification flag and id, and adds static helpers that build these
 * wrappers from a JSON array, sort them by time and merge a new batch onto an existing list.
 * Getters delegate to the wrapped ChatMessage. The verified state comes from the constructor used,
 * or from the JSON "verifiedid" field in parseMsgArray.
 */
package com.velvivex.toddlercare.interlocution.verified;

import android.content.Context;

import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.IMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifiedGChatData
{
	/**
	 * Orders by message time ascending, so sortMsgList puts the oldest message first.
	 */
	public static final Comparator<VerifiedGChatData> _TimeComparator = new Comparator<VerifiedGChatData>()
	{
		@Override
		public int compare(VerifiedGChatData lhs, VerifiedGChatData rhs)
		{
			return lhs.getMsgTime().compareTo(rhs.getMsgTime());
		}
	};
	
	/**
	 * Stays null when the wrapper is built from a ChatMessage directly.
	 */
	protected IMMessage mMsg;
	protected ChatMessage mData;
	
	boolean isVerified;
	int verifiedId;
	
	/**
	 * Leaves isVerified false and verifiedId 0 until parseMsgArray sets them.
	 */
	public VerifiedGChatData(IMMessage msg)
	{
		mMsg = msg;
		mData = ChatMessage.msgFromQuery(msg);
	}
	
	/**
	 * Marks the wrapper verified; fromGroupMessage reuses this constructor and then clears the
	 * flag.
	 */
	public VerifiedGChatData(ChatMessage data)
	{
		mData = data;
		isVerified = true;
	}
	
	public static VerifiedGChatData fromGroupMessage(ChatMessage data)
	{
		VerifiedGChatData vdata = new VerifiedGChatData(data);
		vdata.isVerified = false;
		return vdata;
	}
	
	public String getMime()
	{
		return mData.contentType;
	}
	
	public String getContent()
	{
		return mData.content;
	}
	
	public String getMediaUrl()
	{
		return mData.getMediaUrl();
	}
	
	public int getUser() {
		return mData.from;
	}
	
	public GregorianCalendar getMsgTime()
	{
		return mData.time;
	}
	
	public String getMessageId()
	{
		return mData.id;
	}
	
	public boolean isdeleted()
	{
		return mData.isdeleted();
	}
	
	public boolean getVerified()
	{
		return isVerified;
	}
	
	public int getVerifiedId()
	{
		return verifiedId;
	}
	
	public boolean isSameDay(VerifiedGChatData lastMsg)
	{
		return mData.isSameDay(lastMsg.mData);
	}
	
	public String formatDateTimeString(Context context)
	{
		return mData.formatDateTimeString(context);
	}

	public static ArrayList<VerifiedGChatData> parseMsgArray(JSONArray msgArray)
	{
		ArrayList<VerifiedGChatData> result = new ArrayList<VerifiedGChatData>();
		// A null or empty array yields an empty list.
		if(msgArray != null && msgArray.length() > 0)
		{
			for(int i=0; i<msgArray.length(); ++i)
			{
				JSONObject msgJson = msgArray.optJSONObject(i);
				IMMessage msg = IMMessage.parseMessage(msgJson);
				VerifiedGChatData data = new VerifiedGChatData(msg);
				// A missing or non-positive "verifiedid" leaves the message unverified with id 0.
				int verifiedid = msgJson.optInt("verifiedid",0);
				if(verifiedid > 0)
				{
					data.isVerified = true;
					data.verifiedId = verifiedid;
				}
				result.add(data);
			}
		}
		
		return result;
	}
	
	public static void sortMsgList(ArrayList<VerifiedGChatData> msgList)
	{
		Collections.sort(msgList, _TimeComparator);
	}
	
	/**
	 * Appends every item of addList to the end of dataList, first dropping any existing entry with
	 * the same message id, so updated messages move to the end. Example: dataList [a,b,c] and
	 * addList [b,d] give [a,c,b,d].
	 */
	public static void insertToEndWithMerge(ArrayList<VerifiedGChatData> dataList, ArrayList<VerifiedGChatData> addList)
	{
		HashMap<String, Integer> dataMap = new HashMap<String, Integer>();
		for(int i=0; i<dataList.size(); ++i)
		{
			// If dataList holds duplicate ids, the map keeps the last index, so only that entry is
			// replaced.
			dataMap.put(dataList.get(i).getMessageId(), i);
		}
		
		ArrayList<VerifiedGChatData> toAdd = new ArrayList<VerifiedGChatData>();
		for(VerifiedGChatData data: addList)
		{
			if(dataMap.containsKey(data.getMessageId()))
			{
				Integer idx = dataMap.get(data.getMessageId());
				if(idx != null)
				{
					// mark only, so the stored indexes stay valid
					dataList.set(idx.intValue(), null);
				}
			}
			toAdd.add(data);
		}
		
		// Removes every null slot in one pass, after all marks are set.
		dataList.removeAll(Collections.singleton(null));
		dataList.addAll(toAdd);
	}
	
}
