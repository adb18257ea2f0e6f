/*
 * Keeps the teacher's interlocution messages in memory as a map and an ordered list that always
 * change together. It merges pages fetched from the server, sends and deletes messages, and
 * informs registered delegates. The map holds unsent messages under their local id and server
 * messages under their server id. The highest and lowest ids seen in fetched pages decide which
 * page checkLastMessages and getOlderData ask for next. Outgoing messages pass through a queue:
 * sendMessage adds one and submits the head, and each send reply submits the next.
 */
package com.velvivex.toddlercare.data.interlocution;

import android.util.Pair;
import android.util.SparseArray;

import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It is a single object.
 */
public class InterlocutionGroup {

	public static final InterlocutionGroup sInstance = new InterlocutionGroup();

	private static final Comparator<InterlocutionMessage> sSortByTimeAscend = new Comparator<InterlocutionMessage>() {
		@Override
		public int compare(InterlocutionMessage msg1, InterlocutionMessage msg2) {
			return msg1.getCreatedTime().compareTo(msg2.getCreatedTime());
		}
	};

	/**
	 * Two server ids compare by id. If only one message has a server id, creation time decides, so
	 * an unsent message (id 0) lands among sent ones by time. Two unsent messages compare by local
	 * id.
	 */
	private static final Comparator<InterlocutionMessage> sSortByIdAscend = new Comparator<InterlocutionMessage>() {
		@Override
		public int compare(InterlocutionMessage msg1, InterlocutionMessage msg2) {
			int id1 = msg1.getId();
			int id2 = msg2.getId();

			if (id1 > 0 && id2 > 0) {
				return(id1 - id2);
			} else if (id1 > 0) {
				return sSortByTimeAscend.compare(msg1, msg2);
			} else if (id2 > 0) {
				return sSortByTimeAscend.compare(msg1, msg2);
			}
			int localId1 = msg1.localId;
			int localId2 = msg2.localId;

			return localId1 - localId2;
		}
	};

	/**
	 * Static first-in, first-out list of messages waiting to be posted. callSendingTask takes from
	 * the front, and deleteMessage removes unsent entries by local id.
	 */
	private static final ArrayList<InterlocutionMessage> mSendingQueue = new ArrayList<>();

	private final SparseArray<InterlocutionMessage> mMapMessages = new SparseArray<>();
	private final ArrayList<InterlocutionMessage> mArrayMsgList = new ArrayList<>();

	/**
	 * -1 means nothing has been fetched yet. The getters turn any value not above 0 into 0.
	 */
	private int mLastRecordFromUpdated = -1;
	private int mFrontRecordFromUpdated = -1;

	private final ArrayList<IInterlocutionGroupDelegate> mDelegates = new ArrayList<>();

	public ArrayList<InterlocutionMessage> getMessages() {
		return new ArrayList<>(mArrayMsgList);
	}

	/**
	 * With no fetched id yet, it asks for 20 messages with flag -1 from id 0. Otherwise it asks
	 * for up to 1000 with flag 1 from the highest id seen; for example, last 120 gives begin_id
	 * 120, flag 1, count 1000.
	 */
	public static void checkLastMessages() {
		int last_record = sInstance.getLastRecordId();

		if (last_record == 0) {
			queryInterlocutionMessageList(0, -1, 20, false);
		} else {
			queryInterlocutionMessageList(last_record, 1, 1000, false);
		}
	}

	/**
	 * Asks for 20 messages with flag -1, starting from the lowest id seen or from 0 when nothing
	 * has been fetched. The result is reported to delegates as older data.
	 */
	public static void getOlderData() {
		int front_record = sInstance.getFrontRecordId();

		if (front_record == 0) {
			queryInterlocutionMessageList(0, -1, 20, true);
		} else {
			queryInterlocutionMessageList(front_record, -1, 20, true);
		}
	}

	private int getLastRecordId() {
		int last_record = mLastRecordFromUpdated;
		if (last_record > 0) {
			return last_record;
		}
		return 0;
	}

	private int getFrontRecordId() {
		int front_record = mFrontRecordFromUpdated;
		if (front_record > 0) {
			return front_record;
		}
		return 0;
	}

	/**
	 * Sends begin_id, flag and count as GET parameters. The reply is merged only on success,
	 * followed by a forced list change. The query callback runs for every reply, with the added
	 * count, which is 0 on error.
	 */
	public static void queryInterlocutionMessageList(final int beginId, final int flag, final int count, final boolean olderData) {

		String url = Network.getInstance().getDomainSSLService() + "/v1" + "/teacher/interlocution/message/list/";

		List<Pair<String, Object>> param = new ArrayList<Pair<String, Object>>();
		param.add(new Pair<String, Object>("begin_id", beginId));
		param.add(new Pair<String, Object>("flag", flag));
		param.add(new Pair<String, Object>("count", count));

		Network.getInstance().jsonCommunityAppGet(BabyList.getInstance().getCommunityId(), url,
				param, new Network.OnJsonResult() {
					@Override
					public void onJsonResult(long requestId, String json, int error) {

						int addItemCount = 0;

						if (error == 0) {
							addItemCount = sInstance.updateInterlocutionMessageList(json);
							sInstance.notifyListChanged(true);
						}

						sInstance.notifyDelegate(error, addItemCount, olderData);

					}
				});
	}

	/**
	 * Handles each entry of the reply's messages array. Flag 0 replaces or inserts the message
	 * under its id, any other flag removes it, and an id not above 0 leaves the cache alone.
	 * Returns the change in list size, so a replacement gives 0 and a page of removals gives a
	 * negative count.
	 */
	private int updateInterlocutionMessageList(final String json) {

		int countBeforeAdd = mArrayMsgList.size();

		JSONObject jsonObject = Network.parseJSONObject(json);
		if (jsonObject != null) {
			JSONArray jsonArray = jsonObject
					.optJSONArray("messages");
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonMsg = jsonArray.optJSONObject(i);
					if (jsonMsg != null) {
						int id = jsonMsg.optInt("id");
						int flag = jsonMsg.optInt("flag");

						if (id > 0) {

							if (flag == 0) {
								InterlocutionMessage msgDelete = mMapMessages.get(id);
								if (msgDelete != null) {
									mMapMessages.remove(id);
									mArrayMsgList.remove(msgDelete);
								}

								InterlocutionMessage msg = new InterlocutionMessage(jsonMsg);
								mMapMessages.put(id, msg);
								mArrayMsgList.add(msg);
							} else {
								InterlocutionMessage msg = mMapMessages.get(id);
								if (msg != null) {
									mMapMessages.remove(id);
									mArrayMsgList.remove(msg);
								}
							}
						}

						// Every entry, removals included, widens the id bounds. For example, ids
						// 5, 9, 7 on a fresh group give last 9 and front 5.
						if (mLastRecordFromUpdated == -1) {
							mLastRecordFromUpdated = id;
						} else {
							if (mLastRecordFromUpdated < id) {
								mLastRecordFromUpdated = id;
							}
						}

						if (mFrontRecordFromUpdated == -1) {
							mFrontRecordFromUpdated = id;
						} else {
							if (mFrontRecordFromUpdated > id) {
								mFrontRecordFromUpdated = id;
							}
						}
					}
				}

				sort();
			}
		}

		int countAfterAdd = mArrayMsgList.size();

		return (countAfterAdd - countBeforeAdd);
	}

	private void sort() {
		Collections.sort(mArrayMsgList, sSortByIdAscend);
	}

	/**
	 * Adds the message to the list and queues it for sending.
	 */
	public static void sendMessage(InterlocutionMessage msg) {
		// The message shows in the list at once under its local id; it is then queued and the
		// queue's head is submitted.
		sInstance.addMessage(msg);
		sInstance.addToSendingQueue(msg);
		sInstance.callSendingTask();
	}

	private void addMessage(InterlocutionMessage msg) {
		mMapMessages.put(msg.localId, msg);
		mArrayMsgList.add(msg);
	}

	private void removeMessage(int localId) {
		InterlocutionMessage msg = mMapMessages.get(localId);
		if (msg != null) {
			mMapMessages.remove(localId);
			mArrayMsgList.remove(msg);
		}
	}

	public static void deleteMessage(InterlocutionMessage msg) {
		// Id 0 means the server has not accepted the message yet, so it is dropped locally and
		// from the queue with no request. Otherwise a delete request is sent, and the cache
		// changes only if it succeeds.
		if (msg.getId() == 0) {
			sInstance.removeMessage(msg.localId);
			sInstance.removeTaskByLocalId(msg.localId);
		} else {
			sInstance.callDeleteTask(msg);
		}
	}

	public static boolean isMessageInList(int msgId) {
		return (sInstance.mMapMessages.get(msgId) != null);
	}

	/** For sending interlocution queue start */
	private void addToSendingQueue(InterlocutionMessage msg) {
		mSendingQueue.add(msg);
	}

	private void callSendingTask() {
		if (mSendingQueue.isEmpty()) {
			return;
		}
		// Takes the oldest queued message; nothing is sent when the queue is empty.
		InterlocutionMessage msg = mSendingQueue.remove(0);
		submitMessageTask(msg);
	}

	private void removeTaskByLocalId(int localId) {
		if (mSendingQueue.isEmpty()) {
			return;
		}
		Iterator<InterlocutionMessage> iterator = mSendingQueue.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().localId == localId) {
				iterator.remove();
				break;
			}
		}
	}
	/** For sending interlocution queue end */

	private static class InterlocutionMsgSendTask implements Network.OnJsonResult {

		final InterlocutionMessage _msg;

		InterlocutionMsgSendTask(InterlocutionMessage msg) {
			_msg = msg;
		}

		@Override
		public void onJsonResult(long requestId, String json, int error) {

			int localId = _msg.localId;

			// On failure the message stays in the list under its local id, marked with the error.
			if (error != 0) {
				_msg.setStateSendErr(error);
				sInstance.notifySendInterlocutionError(localId, error);
			} else {

				// The server reply replaces the message data, and getId and getContent below read
				// from it.
				_msg._data = Network.parseJSONObject(json);

				// For an image message, the local form photo is handed to copyFormPhotoTo with the
				// formatted content URL and then released.
				if (_msg.getContentType().equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType())) {
					_msg.copyFormPhotoTo(BabyUtility.formatPhotoUrl(_msg.getContent()));
					_msg.releaseFormPhotoObject();
				}

				// Re-keys the message: it is removed under its local id before resetLocalId, put
				// back under its server id, and the list is re-sorted.
				sInstance.mMapMessages.remove(localId);
				sInstance.mArrayMsgList.remove(_msg);
				_msg.resetLocalId();
				_msg.setStateNormal();
				sInstance.mMapMessages.put(_msg.getId(), _msg);
				sInstance.mArrayMsgList.add(_msg);

				sInstance.sort();

				// Delegates get the old local id so they can match the pending entry to its new
				// server id.
				sInstance.notifySendInterlocutionSuccess(localId, _msg.getId());
				sInstance.notifyListChanged(false);

				sInstance.checkUpdateWithAddedMsg(_msg.getId());
			}

			// Runs after both success and failure, so an error does not stall the messages still
			// queued.
			sInstance.callSendingTask();
		}
	}

	private static class DeleteInterlocutionTask implements Network.OnJsonResult {

		final InterlocutionMessage _msg;

		DeleteInterlocutionTask(InterlocutionMessage msg) {
			_msg = msg;
		}

		@Override
		public void onJsonResult(long requestId, String json, int error) {

			if (error == 0) {
				// Removes by server id, the key a message holds once it has been sent or fetched.
				sInstance.removeMessage(_msg.getId());
			}

			sInstance.notifyDeleteInterlocution(_msg.getId(), error);

		}
	}

	private void submitMessageTask(final InterlocutionMessage msg) {
		String url = Network.getInstance().getDomainSSLService() + "/v1" + "/teacher/interlocution/message/add/";
		JSONObject jsonOb = Network.parseJSONObject(Network.encodeJSONObject(msg._data));
		jsonOb.remove("created_time");

		// Image messages are posted as a form whose photo part is named by the JSON path
		// "$.content"; other types go as a plain JSON post. Both route the reply to
		// InterlocutionMsgSendTask.
		if (Mime.isMimeImage(msg.getContentType())) {

			Map<String, Object> mapForm = new HashMap<>();
			mapForm.put("$.content", msg.createFormPhotoObject("$.content"));

			Network.getInstance().jsonCommunityAppFormPost(
					BabyList.getInstance().getCommunityId(),
					url, null, null, jsonOb, mapForm, new InterlocutionMsgSendTask(msg));
		} else {
			Network.getInstance().jsonCommunityAppPost(
					BabyList.getInstance().getCommunityId(),
					null, url, null, jsonOb, new InterlocutionMsgSendTask(msg));
		}
	}

	/**
	 * Fetches any gap between the fetched id bounds and the new id. Example: last 10 and added 14
	 * gives count 5 from id 10 with flag 1, and front 8 and added 3 gives count 6 from id 8 with
	 * flag -1. A bound still at -1 or 0 triggers no fetch.
	 */
	private void checkUpdateWithAddedMsg(int added_msg_id) {

		int last_record = mLastRecordFromUpdated;
		if (last_record > 0) {
			if (last_record < added_msg_id) {
				int count = added_msg_id - last_record + 1;
				queryInterlocutionMessageList(last_record, 1, count, false);
			}
		}

		int front_record = mFrontRecordFromUpdated;
		if (front_record > 0) {
			if (front_record > added_msg_id) {
				int count = front_record - added_msg_id + 1;
				queryInterlocutionMessageList(front_record, -1, count, true);
			}
		}
	}


	private void callDeleteTask(final InterlocutionMessage msg) {

		String format_url = "/teacher/interlocution/message/%d/";
		// %d takes the server id, so 57 gives "/teacher/interlocution/message/57/".
		String url = Network.getInstance().getDomainSSLService() + "/v1" + String.format(format_url, msg.getId());

		Network.getInstance().jsonCommunityAppDelete(BabyList.getInstance().getCommunityId(),
				url, null, null, new DeleteInterlocutionTask(msg));
	}

	/** Delegates start */
	public void addDelegate(IInterlocutionGroupDelegate delegate) {
		if (!mDelegates.contains(delegate)) {
			mDelegates.add(delegate);
		}
	}

	public void delDelegate(IInterlocutionGroupDelegate delegate) {
		if (mDelegates.contains(delegate)) {
			mDelegates.remove(delegate);
		}
	}

	private void notifyDelegate(int error, int addItemCount, boolean olderData) {
		// Each notifier loops over a clone, so delegates may add or remove themselves inside a
		// callback.
		ArrayList<IInterlocutionGroupDelegate> backup = (ArrayList<IInterlocutionGroupDelegate>) mDelegates.clone();
		for (IInterlocutionGroupDelegate delegate : backup) {
			delegate.onQueryInterlocutionMessageList(error, addItemCount, olderData);
		}
	}

	private void notifyListChanged(boolean bForce) {
		ArrayList<IInterlocutionGroupDelegate> backup = (ArrayList<IInterlocutionGroupDelegate>) mDelegates.clone();
		for (IInterlocutionGroupDelegate delegate : backup) {
			delegate.onListChanged(bForce);
		}
	}

	private void notifySendInterlocutionSuccess(int localMsgId, int msgId) {
		ArrayList<IInterlocutionGroupDelegate> backup = (ArrayList<IInterlocutionGroupDelegate>) mDelegates.clone();
		for (IInterlocutionGroupDelegate delegate : backup) {
			delegate.onSendInterlocutionSuccess(localMsgId, msgId);
		}
	}

	private void notifySendInterlocutionError(int localMsgId, int error) {
		ArrayList<IInterlocutionGroupDelegate> backup = (ArrayList<IInterlocutionGroupDelegate>) mDelegates.clone();
		for (IInterlocutionGroupDelegate delegate : backup) {
			delegate.onSendInterlocutionError(localMsgId, error);
		}
	}

	private void notifyDeleteInterlocution(int msgId, int error) {
		ArrayList<IInterlocutionGroupDelegate> backup = (ArrayList<IInterlocutionGroupDelegate>) mDelegates.clone();
		for (IInterlocutionGroupDelegate delegate : backup) {
			delegate.onDeleteInterlocution(msgId, error);
		}
	}
	/** Delegates end */

	public void onLogout() {
		mMapMessages.clear();
		mArrayMsgList.clear();
		// Delegates are dropped as well and must be added again.
		mDelegates.clear();
		// Resetting to -1 makes the next checkLastMessages start again from the newest 20.
		mFrontRecordFromUpdated = -1;
		mLastRecordFromUpdated = -1;
	}

	public interface IInterlocutionGroupDelegate {
		void onQueryInterlocutionMessageList(int error, int addItemCount, boolean olderData);

		void onListChanged(boolean bForce);

		void onSendInterlocutionSuccess(int localMsgId, int msgId);

		void onSendInterlocutionError(int localMsgId, int error);

		void onDeleteInterlocution(int msgId, int error);
	}
}
