/*
 * Shows, for one broadcast event, which babies' guardians have replied, as a pull-to-refresh list
 * filled from the shared BabyEvent instance. Once the view exists, the fragment registers as a
 * receipt-list observer and posts a delayed refresh. That refresh opens the header, and the
 * refresh listener then calls queryReceiptList with the key from the arguments. BabyEvent answers
 * through onQueryReceiptListRes. That method rebuilds mItems in place, closes the header with a
 * status label and tells ZListView to redraw. Each row is an SItemReceipt that shows a replied or
 * a not-replied line.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implementing the observer lets BabyEvent deliver query results here. Results arrive only between
 * registerReceiptListObserver in onViewCreated and unregisterReceiptListObserver in onDestroyView.
 */
public class BroadcastReceiptFragment extends ZFragment implements BabyEvent.QueryReceiptListObserver {
	private final static String KEY = "key";
	private final static String EVENT_ID = "event_id";

	/**
	 * Key sent with every receipt query. It stays null if the fragment was built without
	 * arguments.
	 */
	private String mKey;
	private int mEventId;
	private PullToRefreshListView mPullToRefreshListView;
	private ZListView mZListView;
	/**
	 * ZListView is handed this same list, so results must be cleared and refilled in place,
	 * followed by notifyDataSetChanged. Assigning a new list would leave the view on the old one.
	 */
	private ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();

	/**
	 * Key and id go into the arguments Bundle, which Android keeps when it recreates the fragment,
	 * so onViewCreated can read them back.
	 */
	public static BroadcastReceiptFragment newInstance(String key, int eventid) {
		Bundle args = new Bundle();
		args.putString(KEY, key);
		args.putInt(EVENT_ID, eventid);
		BroadcastReceiptFragment fragment = new BroadcastReceiptFragment();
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
		// Arguments are read here, so each new view picks them up again.
		Bundle args = getArguments();
		if (args != null) {
			mKey = args.getString(KEY);
			mEventId = args.getInt(EVENT_ID);
		}
		setCustomTitle(R.string.event_broadcast_allreply);
		setBackButton();
		// The fragment object can outlive its view, so old rows are dropped and a new view starts
		// empty until the first result.
		mItems.clear();
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
		mZListView = new ZListView(mPullToRefreshListView.getRefreshableView(), mItems, 1);

		// Labels for the pull-to-refresh header, then the listener that reloads the list.
		ILoadingLayout proxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		proxy.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));
		proxy.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));
		proxy.setRefreshingLabel(getString(R.string.pull_to_refresh_loading));
		// Every query is sent from this listener, whether the user pulls or refresh() opens the
		// header.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				queryReceiptList();
			}
		});
		// Only the top header is used, matching the start-side proxy set up with
		// getLoadingLayoutProxy(true, false).
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Registering before refresh() ensures the observer is in place before any query from this
        // view can be answered.
        BabyEvent.sInstance.registerReceiptListObserver(this);
		refresh();
	}

	@Override
	public void onDestroyView() {
        // Unregistering first stops results from reaching a fragment whose list views are being
        // torn down.
        BabyEvent.sInstance.unregisterReceiptListObserver(this);
		super.onDestroyView();
	}

	/**
	 * Opens the header 500 ms after the call. In the pull-to-refresh library, setRefreshing(true)
	 * also fires the OnRefreshListener, so the first load runs through queryReceiptList exactly
	 * like a manual pull.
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
	 * Status 0 shows the refresh-end label, and any other code shows the failed label. For
	 * example, status 3 gives the failed label. The label is set at once, but the header is closed
	 * only 800 ms later so the text stays readable.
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
	 * getActivity() is null once the fragment is detached, so in that case no toast is shown.
	 */
	private void showError() {
		if (getActivity() == null) {
			return;
		}
		Toast.makeText(getActivity(), R.string.event_sync_fail, Toast.LENGTH_LONG).show();
	}

	/**
	 * On status 0, the rows are rebuilt from the result, and entries with a null event are
	 * skipped. On any other status, the old rows stay and a toast is shown.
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
				JSONObject event = receiptInfo.event;
				String replyRelation = null;
				// Without a replyrelation field, replyRelation stays null and the row shows as not
				// replied.
				if (event.has("replyrelation")) {
					replyRelation = Network.parseStringValue(event, "replyrelation", null);
				}
				mItems.add(new SItemReceipt(babyId, babyName, replyRelation));
			}
		} else {
			showError();
		}
		// This runs for both outcomes, so the refresh header always closes.
		onRefreshComplete(statusCode);
		mZListView.notifyDataSetChanged();
	}

	private void queryReceiptList() {
		BabyEvent.sInstance.queryReceiptList(mKey);
	}
	
	/**
	 * An inner, non-static class, so it can call the fragment's getString, getResources and
	 * getActionBarBaseActivity.
	 */
	private class SItemReceipt extends ZListView.ZListItem {
		int mBabyId;
		String mBabyName;
		String mReplayRelation;
		public SItemReceipt(int babyId, String babyName, String replayRelation) {
			mBabyId = babyId;
			mBabyName = babyName;
			mReplayRelation = replayRelation;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			// Only the row layout and its holder are built here; refillView fills in the text
			// using the holder stored in the tag.
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.event_broadcast_receipt, null);
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) row.findViewById(R.id.title);
			row.setTag(holder);
			return row;
		}

		@Override
		public void refillView(View row) {
			ViewHolder holder = (ViewHolder) row.getTag();
			// Any non-empty relation counts as a reply and uses the normal title colour. A null or
			// "" relation gives the not-replied text in the receipt_not_send colour.
			if (mReplayRelation != null && !TextUtils.isEmpty(mReplayRelation)) {
				holder.title.setText(formatRead());
				holder.title.setTextColor(getResources().getColor( R.color.listitem_title));
			} else {
				holder.title.setText(formatUnread());
				holder.title.setTextColor(getResources().getColor(R.color.receipt_not_send));
			}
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

		/**
		 * Fills the reply string with the baby name and the relation label that
		 * BabyUtility.getGuardianRelation returns for mReplayRelation.
		 */
		private String formatRead() {
			return String.format(getString(R.string.event_need_replyinfo_guardian),
					mBabyName, BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mReplayRelation));
		}

		private String formatUnread() {
			return String.format(getString(R.string.event_need_noreply), mBabyName);
		}

		/**
		 * Cached in the row's tag so refillView skips findViewById.
		 */
		public class ViewHolder {
			public TextView title;
		}
	}
}
