/*
 * Lists the babies a broadcast event was sent to, as a pull-to-refresh list that uses the same
 * BabyEvent receipt query as the reply list. onViewCreated registers this fragment as the observer
 * and posts a delayed refresh. Opening the header fires queryReceiptList with the stored key.
 * onQueryReceiptListRes then rebuilds mItems in place and closes the header. Each SItemSent row
 * shows only the baby's name, whether or not a reply exists.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;

/**
 * Receives query results from BabyEvent only while registered, which is from onViewCreated until
 * onDestroyView.
 */
public class BroadcastSentFragment extends ZFragment implements BabyEvent.QueryReceiptListObserver {
	private final static String KEY = "key";
	private final static String EVENT_ID = "event_id";

	/**
	 * Key passed to queryReceiptList. It is null if no arguments were set.
	 */
	private String mKey;
	private int mEventId;
	private PullToRefreshListView mPullToRefreshListView;
	private ZListView mZListView;
	/**
	 * Shared by reference with ZListView, so it is refilled in place and never reassigned.
	 */
	private ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();

	/**
	 * Values go into the arguments Bundle so they come back after Android recreates the fragment.
	 */
	public static BroadcastSentFragment newInstance(String key, int eventid) {
		Bundle args = new Bundle();
		args.putString(KEY, key);
		args.putInt(EVENT_ID, eventid);
		BroadcastSentFragment fragment = new BroadcastSentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pulltorefreshlistview, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mKey = args.getString(KEY);
			mEventId = args.getInt(EVENT_ID);
		}
		setCustomTitle(R.string.event_broadcast_allsent);
		setBackButton();
		// The list is emptied so a rebuilt view does not show rows from an earlier view of the
		// same fragment.
		mItems.clear();
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
		mZListView = new ZListView(mPullToRefreshListView.getRefreshableView(), mItems, 1);

		// Labels for the pull-to-refresh header, then the listener that reloads the list.
		ILoadingLayout proxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		proxy.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));
		proxy.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));
		proxy.setRefreshingLabel(getString(R.string.pull_to_refresh_loading));
		// The only place a query is sent; both manual pulls and refresh() lead here.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				queryReceiptList();
			}
		});
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Registered before refresh() so the answer to the first query can reach this fragment.
        BabyEvent.sInstance.registerReceiptListObserver(this);
		refresh();
	}

	@Override
	public void onDestroyView() {
        // Unregistered before the views are torn down so no result reaches them afterwards.
        BabyEvent.sInstance.unregisterReceiptListObserver(this);
		super.onDestroyView();
	}

	/**
	 * After 500 ms, opens the header; setRefreshing(true) fires the refresh listener, which starts
	 * the first query.
	 */
	private void refresh() {
		if (mPullToRefreshListView == null) {
			return;
		}
		mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPullToRefreshListView == null) {
					return;
				}
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				mPullToRefreshListView.setRefreshing(true);
			}
		}, 500);
	}

	/**
	 * Status 0 gives the refresh-end label, and any other value gives the failed label. The header
	 * closes 800 ms later so the label can be read.
	 */
	private void onRefreshComplete(int statuscode) {
		String refreshingLabel = getString(R.string.pull_to_refresh_loading);
		String newString;
		if (statuscode == 0) {
			newString = getString(R.string.pull_to_refresh_refreshend);
		} else {
			newString = getString(R.string.pull_to_refresh_refresh_failed);
		}
		Log.d("TopicListFragment", newString);
		ILoadingLayout proxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		proxy.setImmediateLabel(newString);

		mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPullToRefreshListView == null) {
					return;
				}
				mPullToRefreshListView.onRefreshComplete();
			}
		}, 800);
	}

	/**
	 * Skipped when the fragment has no activity, because a toast needs a context.
	 */
	private void showError() {
		if (getActivity() == null) {
			return;
		}
		Toast.makeText(getActivity(), R.string.event_sync_fail, Toast.LENGTH_LONG).show();
	}

	/**
	 * Every entry with a non-null event becomes a name row, whatever its reply state. On a
	 * non-zero status the old rows are kept and a toast is shown.
	 */
	@Override
	public void onQueryReceiptListRes(ArrayList<BabyEvent.ReceiptInfo> list, int statusCode) {
		if (statusCode == 0) {
			mItems.clear();
			for (BabyEvent.ReceiptInfo receiptInfo : list) {
				if (receiptInfo.event == null)
					continue;
				int babyId = receiptInfo.babyId;
				String babyName = receiptInfo.babyName;
				mItems.add(new SItemSent(babyId, babyName));
			}
		} else {
			showError();
		}
		// Runs on success and on failure, so the header never stays open.
		onRefreshComplete(statusCode);
		mZListView.notifyDataSetChanged();
	}

	private void queryReceiptList() {
		BabyEvent.sInstance.queryReceiptList(mKey);
	}
	
	/**
	 * Inner, non-static class, so the rows can reach the fragment's resources.
	 */
	class SItemSent extends ZListView.ZListItem {
		int mBabyId;
		String mBabyName;
		SItemSent(int babyId, String babyName) {
			mBabyId = babyId;
			mBabyName = babyName;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			// Uses the same row layout as the receipt list; refillView reads the holder back from
			// the tag.
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.event_broadcast_receipt, null);
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) row.findViewById(R.id.title);
			row.setTag(holder);
			return row;
		}

		@Override
		public void refillView(View row) {
			ViewHolder holder = (ViewHolder) row.getTag();
			// Only the name is shown here, so no reply colour or text is set.
			holder.title.setText(mBabyName);
		}

		@Override
		public int getItemViewType() {
			return 1;
		}

		@Override
		public void onClick() {
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		public class ViewHolder {
			public TextView title;
		}
	}
}
