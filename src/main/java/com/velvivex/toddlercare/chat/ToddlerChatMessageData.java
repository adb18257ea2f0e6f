/*
 * Connects the chat screen to the shared InterlocutionGroup message store and the KeeperList,
 * forwarding their callbacks to a single IToddlerChatMessageDelegate. registerObserver attaches it
 * to both sources and unRegisterObserver detaches it. Each callback is passed unchanged through a
 * notify method to the delegate. The send methods and retrySend build new messages with a fresh
 * local id, mark them as sending, announce them to the delegate, and only then hand them to the
 * group, so the delegate holds the row before any reply callback arrives.
 */
package com.velvivex.toddlercare.chat;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.data.interlocution.InterlocutionGroup;
import com.velvivex.toddlercare.data.interlocution.InterlocutionMessage;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ToddlerChatMessageData implements
		InterlocutionGroup.IInterlocutionGroupDelegate,
		KeeperList.ToddlerCareListDelegate
{

	/**
	 * Every notify method dereferences this without a check, so setDelegate must be called before
	 * registerObserver or any send.
	 */
	private IToddlerChatMessageDelegate	_delegate;

	private boolean						mIsLoaded;

	public static interface IToddlerChatMessageDelegate
	{
		public void onMessageListChanged(boolean bComplete);

		public void onSyncComplete(int newCount, int needSyncCount, boolean sendMsgRefreshed);

		public void onMessagesAdded(InterlocutionMessage msg, boolean bLast);

		public void onReplySuccess(int localId, int msg_id);

		public void onReplyError(int localId, int errorCode);

		public void onMessageDeleted(int msg_id, int resultCode);

		public void onToddlercareListChanged(int resultCode);
	}

	public void setDelegate(IToddlerChatMessageDelegate delegate)
	{
		_delegate = delegate;
	}

	public boolean isLoaded()
	{
		return mIsLoaded;
	}

	/**
	 * Returns true and calls loadData only on the first call after construction or clear(); later
	 * calls return false until clear() resets the flag.
	 */
	public boolean checkLoadData()
	{
		if (isLoaded())
			return false;
		mIsLoaded = true;
		loadData();
		return true;
	}

	public void clear()
	{
		mIsLoaded = false;
	}

	public void loadData()
	{
	}

	public void registerObserver()
	{
		InterlocutionGroup.sInstance.addDelegate(this);
		KeeperList.getInstance().addDelegate(this);
	}

	public void unRegisterObserver()
	{
		InterlocutionGroup.sInstance.delDelegate(this);
		KeeperList.getInstance().delDelegate(this);
	}

	/**
	 * Arguments pass through in order: count becomes newCount, need_count becomes needSyncCount
	 * and prevStop becomes sendMsgRefreshed.
	 */
	public void onQueryInterlocutionMessageList(int count, int need_count, boolean prevStop)
	{
		notifySyncComplete(count, need_count, prevStop);
	}

	public void onListChanged(boolean complete)
	{
		notifyMessageListChanged(complete);
	}

	public void onSendInterlocutionSuccess(int localId, int msg_id)
	{
		notifyMessageReplySuccess(localId, msg_id);
	}

	public void onSendInterlocutionError(int localId, int error)
	{
		notifyMessageReplyError(localId, error);
	}

	public void onDeleteInterlocution(int msg_id, int resultCode)
	{
		notifyMessageDeleted(msg_id, resultCode);
	}

	public void onEndWithError(int statusCode)
	{
		notifyToddlercareListChanged(statusCode);
	}

	public void getOldMessages()
	{
		InterlocutionGroup.getOlderData();
	}

	public void getNewMessages()
	{
		InterlocutionGroup.checkLastMessages();
	}

	public ArrayList<InterlocutionMessage> getMessages()
	{
		return InterlocutionGroup.sInstance.getMessages();
	}

	public void retrySend(InterlocutionMessage message)
	{
		// Messages with a server id were delivered and are not resent, and neither is one the
		// group no longer holds.
		if(message.getId() > 0)
			return;

		if(!InterlocutionGroup.isMessageInList(message.localId))
			return;

		// The copy gets a new local id and the current time. Reporting the deletion with result
		// code 0 and the old local id lets the delegate drop the failed row before the copy is
		// added and then sent.
		InterlocutionMessage temp = retryNew(message);
		temp.setStateSending();
		InterlocutionGroup.deleteMessage(message);
		notifyMessageDeleted(message.localId, 0);
		notifyMessageAdded(temp, true);
		InterlocutionGroup.sendMessage(temp);
	}

	public void deleteMessage(InterlocutionMessage message)
	{
		if(message.isDeleted())
			return;
		InterlocutionGroup.deleteMessage(message);
	}

	/**
	 * JSON errors are only printed, so the message is still sent and the method always returns
	 * true. Marking it as sending before notifying makes its row show the sending label from the
	 * start.
	 */
	public boolean sendMessage(String strContent)
	{
		InterlocutionMessage msg = createNew();
		try
		{
			msg._data.put("content", strContent);
			msg._data.put("content_type", Mime.MIME_PLAN_TEXT.getMimeType());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		msg.setStateSending();
		notifyMessageAdded(msg, true);
		InterlocutionGroup.sendMessage(msg);
		return true;
	}

	/**
	 * The content is the local photo path; rows load it from that file until the message gets a
	 * server id.
	 */
	public boolean sendImage(String photoPath)
	{
		InterlocutionMessage msg = createNew();
		try
		{
			msg._data.put("content", photoPath);
			msg._data.put("content_type", Mime.MIME_IMAGE.getMimeType());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		msg.setStateSending();
		notifyMessageAdded(msg, true);
		InterlocutionGroup.sendMessage(msg);
		return true;
	}

	/**
	 * Stores an existing image url with the duplicate-image type, which rows always load as a
	 * remote photo.
	 */
	public boolean sendImageUrl(String url)
	{
		InterlocutionMessage msg = createNew();
		try
		{
			msg._data.put("content", url);
			msg._data.put("content_type", Mime.MIME_DUPLICATE_IMAGE.getMimeType());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		msg.setStateSending();
		notifyMessageAdded(msg, true);
		InterlocutionGroup.sendMessage(msg);
		return true;
	}

	/**
	 * Stamps the current user as creator and the current time; generateLocalId gives the message
	 * the local id that reply-error and delete callbacks match on.
	 */
	private InterlocutionMessage createNew()
	{
		JSONObject temp = new JSONObject();
		try
		{
			temp.put("creator_id", Network.getInstance().getUserId());
			temp.put("created_time",
					BabyEvent.createJSONObject(new GregorianCalendar()));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		InterlocutionMessage msg = new InterlocutionMessage(temp);
		msg.generateLocalId();
		return msg;
	}

	/**
	 * Same as createNew, but copies content and content type from the failed message.
	 */
	private InterlocutionMessage retryNew(InterlocutionMessage message)
	{
		JSONObject temp = new JSONObject();
		try
		{
			temp.put("creator_id", Network.getInstance().getUserId());
			temp.put("created_time",
					BabyEvent.createJSONObject(new GregorianCalendar()));
			temp.put("content", message.getContent());
			temp.put("content_type", message.getContentType());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		InterlocutionMessage msg = new InterlocutionMessage(temp);
		msg.generateLocalId();
		return msg;
	}

	public void notifyMessageListChanged(boolean complete)
	{
		_delegate.onMessageListChanged(complete);
	}

	public void notifySyncComplete(int newCount, int needSyncCount, boolean sendMsgRefreshed)
	{
		_delegate.onSyncComplete(newCount, needSyncCount, sendMsgRefreshed);
	}

	public void notifyMessageAdded(InterlocutionMessage msg, boolean bLast)
	{
		_delegate.onMessagesAdded(msg, bLast);
	}

	public void notifyMessageReplySuccess(int localId, int msg_id)
	{
		_delegate.onReplySuccess(localId, msg_id);
	}

	public void notifyMessageReplyError(int localId, int statusCode)
	{
		_delegate.onReplyError(localId, statusCode);
	}

	public void notifyMessageDeleted(int msg_id, int resultCode)
	{
		_delegate.onMessageDeleted(msg_id, resultCode);
	}

	public void notifyToddlercareListChanged(int statusCode)
	{
		_delegate.onToddlercareListChanged(statusCode);
	}
}
