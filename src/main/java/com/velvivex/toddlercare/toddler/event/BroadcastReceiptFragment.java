package com.velvivex.toddlercare.toddler.event;

import android.content.Context;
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
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;
import com.velvivex.toddlercare.data.event.ToddlerEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows, for one broadcast event, each receiver and whether they have read it, with
 * pull-to-refresh to reload.
 */
public class BroadcastReceiptFragment extends ZFragment {

	private static final String TODDLER_ID = "toddler_id";
	private static final String EVENT_INFO = "event_info";

	private int mToddlerId;

	private ToddlerEvInfo mEventInfo;
	private ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();

	private PullToRefreshListView mPullToRefreshListView;
	private ZListView mZListView;

	public static Bundle createArguments(int toddlerId, ToddlerEvInfo eventInfo) {
		Bundle args = new Bundle();
		args.putInt(TODDLER_ID, toddlerId);
		args.putParcelable(EVENT_INFO, eventInfo);
		return args;
	}

	public static BroadcastReceiptFragment newInstance(int toddlerId,
			ToddlerEvInfo eventInfo) {
		BroadcastReceiptFragment f = new BroadcastReceiptFragment();
		Bundle args = createArguments(toddlerId, eventInfo);
		f.setArguments(args);
		return f;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pulltorefreshlistview, container,
				false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			mToddlerId = bundle.getInt(TODDLER_ID);
			mEventInfo = bundle.getParcelable(EVENT_INFO);
		}

		setCustomTitle(R.string.event_broadcast_allreply);
		setBackButton();

		// The fragment can outlive its view, so rows from an earlier view are dropped before the
		// new adapter is built.
		mItems.clear();
		mPullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pullToRefreshListView);
		ListView listView = mPullToRefreshListView.getRefreshableView();
		mZListView = new ZListView(listView, mItems, 1);

		ILoadingLayout startLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));// 刚下拉时，显示的提示
		startLabels.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));// 下来达到一定距离时，显示的提示
		startLabels.setRefreshingLabel(getString(R.string.pull_to_refresh_loading));// 刷新时

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						queryReceiptList();
					}
				});

		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		// The first load runs through the same pull-to-refresh path as a manual pull.
		refresh();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void refresh() {
		if (mPullToRefreshListView == null) {
			return;
		}
		// After 500 ms, setRefreshing(true) shows the header and fires the refresh listener, which
		// starts queryReceiptList.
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
	 * An error of 0 means success. The result label is set at once, but the header collapses 800
	 * ms later so the label can be read.
	 */
	private void onRefreshComplete(int error) {
		String endDate = getString(R.string.pull_to_refresh_loading);
		if (error == 0) {
			endDate = getString(R.string.pull_to_refresh_refreshend);
		} else {
			endDate = getString(R.string.pull_to_refresh_refresh_failed);
		}
		Log.d("TopicListFragment", endDate);
		ILoadingLayout startLabels = mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels.setImmediateLabel(endDate);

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

	private void showError() {
		if (getActivity() == null) {
			return;
		}
		Toast.makeText(getActivity(), R.string.event_sync_fail, Toast.LENGTH_LONG)
				.show();
	}

	private void queryReceiptList() {
		ToddlerEvent.sInstance.submitGetEvent(mToddlerId, mEventInfo, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long requestId, String resp, final int error) {
				// The result is applied through runOnResume rather than directly in the network
				// callback.
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						if (error == 0) {
							// On success the rows are replaced, not appended. On failure the old
							// rows stay and a toast is shown.
							mItems.clear();
							// Rows come from the "receivers" array in the event's json.
							JSONArray receiverJsonArray = Network.parseJSONArrayValue(
									mEventInfo.json, "receivers");
							for (int i = 0; i < receiverJsonArray.length(); ++i) {
								JSONObject receiverObj = receiverJsonArray.optJSONObject(i);
								// Entries that are not JSON objects are skipped.
								if (receiverObj == null) {
									continue;
								}
								// optInt gives 0 when a field is missing, so an entry without
								// read_flag is shown as unread.
								int userId = receiverObj.optInt("user_id");
								int readFlag = receiverObj.optInt("read_flag");
								mItems.add(new SItemReceipt(userId, readFlag));
							}
						} else {
							showError();
						}
						// This runs on both success and failure, so the refresh header always
						// collapses.
						onRefreshComplete(error);
						mZListView.notifyDataSetChanged();
					}
				});
			}
		});
	}

	public static String formatRead(Context context, int toddlerId) {
		String format = context.getString(R.string.toddler_event_broadcaset_reply_sent);
		String caretId = BabyUtility.getToddlerUserString(context, toddlerId);
		// The string resource is used as a format, with the user string as its only argument.
		return String.format(format, caretId);
	}

	public static String formatSelfRead(Context context) {
		String format = context.getString(R.string.toddler_event_broadcaset_reply_sent);
		String caretId = "";
		return String.format(format, caretId);
	}

	public static String formatUnread(Context context, int toddlerId) {
		String format = context.getString(R.string.toddler_event_broadcaset_need_noreply);
		String caretId = BabyUtility.getToddlerUserString(context, toddlerId);
		return String.format(format, caretId);
	}

	public static String formatSelfUnRead(Context context) {
		String format = context.getString(R.string.toddler_event_broadcaset_need_noreply);
		String caretId = "";
		return String.format(format, caretId);
	}

	private class SItemReceipt extends ZListView.ZListItem {

		int mToddlerId;
		int mFlag;

		public SItemReceipt(int toddlerId, int flag) {
			mToddlerId = toddlerId;
			mFlag = flag;
		}

		@Override
		public View getView(LayoutInflater inflater) {
			// The holder is stored in the view's tag because refillView reads it back from there.
			LinearLayout itemView = (LinearLayout) inflater.inflate(
					R.layout.event_broadcast_receipt, null);
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) itemView.findViewById(R.id.title);
			itemView.setTag(holder);
			return itemView;
		}

		@Override
		public void refillView(View target) {
			ViewHolder holder = (ViewHolder) target.getTag();
			// Any non-zero read_flag counts as read.
			if (mFlag != 0) {
				holder.title.setText(formatRead(getActivity(), mToddlerId));
				holder.title.setTextColor(getResources().getColor(R.color.listitem_title));
			} else {
				holder.title.setText(formatUnread(getActivity(), mToddlerId));
				holder.title.setTextColor(getResources()
						.getColor(R.color.receipt_not_send));
			}
		}

		@Override
		public int getItemViewType() {
			return 1;
		}

		public class ViewHolder {
			public TextView title;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public void onClick() {
		}
	}
}
