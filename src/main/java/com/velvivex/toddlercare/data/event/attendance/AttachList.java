/*
 * Caches one attachment per attendance event ID and keeps a query status per event. A second
 * request for the same event is skipped while the first is still outstanding, and registered
 * callbacks are told when a query finishes. AttachProto writes the cache before it invokes the
 * callback passed from here, so delegates read the fresh entry through getAttachByEvent. onLogout
 * drops the cache, the statuses and all delegates.
 */
package com.velvivex.toddlercare.data.event.attendance;

import android.util.SparseArray;

import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;

import java.util.ArrayList;

public class AttachList {

	private static AttachList sInstance;
	private final SparseArray<Attach> mMapAttachments = new SparseArray<>();

	private final ArrayList<IAttachCallback> mDelegates = new java.util.ArrayList<>();
	/**
	 * Keyed by event ID. An entry that has a query time but no response time blocks new queries
	 * for that event.
	 */
	private final SparseArray<QueryStatus> mMapQueryTime = new SparseArray<>();

	private AttachList() {
	}

	public static AttachList getInstance() {
		if (sInstance == null) {
			sInstance = new AttachList();
		}
		return sInstance;
	}

	public void onLogin() {
	}

	public void onLogout() {
		mMapAttachments.clear();
		mDelegates.clear();
		mMapQueryTime.clear();
	}

	public Attach getAttachByEvent(ToddlerEvInfo evInfo) {
		return mMapAttachments.get(evInfo.getID());
	}

	public void updateAttachByEvent(ToddlerEvInfo evInfo, Attach attach) {
		mMapAttachments.put(evInfo.getID(), attach);
	}

	public void removeAttachByEvent(ToddlerEvInfo evInfo) {
		mMapAttachments.remove(evInfo.getID());
	}

	public void registerDelegate(IAttachCallback delegate) {
		mDelegates.add(delegate);
	}

	public void unregisterDelegate(IAttachCallback delegate) {
		mDelegates.remove(delegate);
	}

	private void notifyQueryAttach(ToddlerEvInfo evInfo, int errorCode) {
		// Iterates over a copy so that a delegate may unregister itself from inside onQueryAttach.
		ArrayList<IAttachCallback> delegates = new ArrayList<>(mDelegates);
		for (IAttachCallback delegate : delegates) {
			delegate.onQueryAttach(evInfo, errorCode);
		}
	}

	public void queryAttachByEvent(ToddlerEvInfo toddlerEvInfo) {

		QueryStatus qs = mMapQueryTime.get(toddlerEvInfo.getID());

		// Example: queried at time T with no reply yet, canQuery is false and the call returns.
		// Once onResponse stamps a time, the next call starts a fresh request.
		if (qs != null && qs.canQuery() == false) {
			return;
		}

		qs = QueryStatus.generateStatus();
		mMapQueryTime.put(toddlerEvInfo.getID(), qs);

		final QueryStatus _qs = qs;

		AttachProto.queryAttach(toddlerEvInfo, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long requestId, String json, int errorCode) {
				// The response time is stamped on errors too, so a failed query does not block
				// later retries.
				_qs.onResponse();
				notifyQueryAttach(toddlerEvInfo, errorCode);
			}
		});
	}

	public interface IAttachCallback {
		void onQueryAttach(ToddlerEvInfo toddlerEvInfo, int errorCode);
	}

	public static class QueryStatus {
		public long _time_query;
		public long _time_response;

		public boolean canQuery() {
			if (_time_query <= 0) {
				return true;
			} else {
				return _time_response != 0;
			}
		}

		public static QueryStatus generateStatus() {
			QueryStatus qs = new QueryStatus();
			qs._time_query = System.currentTimeMillis();
			qs._time_response = 0;
			return qs;
		}

		public void onResponse() {
			_time_response = System.currentTimeMillis();
		}
	}
}
