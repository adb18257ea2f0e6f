/*
 * Lists transfer log entries fetched for the current community, with false passed as the fourth
 * filter argument of queryLogList, sorted by descending log id. Each refresh replaces all rows.
 * Tapping a row opens LogEditorFragment with this fragment as its ILogDataChanged listener. When
 * the editor reports a change, onLogChanged removes that log's row instead of updating it, so a
 * reported entry leaves this list until the next refresh brings it back.
 */
package com.velvivex.toddlercare.toolbox.departmenttransfer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.common.list.PullRefreshListFragment;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.toolbox.departmenttransfer.editor.EditorData;
import com.velvivex.toddlercare.toolbox.departmenttransfer.editor.LogEditorFragment;
import com.velvivex.toddlercare.toolbox.recordnotify.CDBabyListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferUnEditFragment extends PullRefreshListFragment implements LogEditorFragment.ILogDataChanged
{
	/**
	 * No arguments are needed, but an empty Bundle is still attached.
	 */
	public static TransferUnEditFragment newInstance()
	{
		Bundle args = new Bundle();

		TransferUnEditFragment fragment = new TransferUnEditFragment();
		fragment.setArguments(args);
		fragment.setAlwaysRefresh();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		super.setCustomTitle(R.string.department_transfer_unedit);

		createEmptyView(R.layout.list_empty_view_top);
		TextView tv = mEmptyView.findViewById(R.id.emptyText);
		tv.setText(R.string.department_transfer_unedit_no_data);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	protected void onPullToRefresh()
	{
		// Only the fourth filter argument is set, to false; the community id comes from
		// CDBabyListFragment and the other filters are null.
		RecordUtils.queryLogList(CDBabyListFragment.getCommunityId(), null, null, false, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long requestId, final String json, final int returnCode) {
				runOnResume(new DoItOnResume() {
					@Override
					public void doIt() {
						// Only error code 0 leads to parsing; setRefreshComplete gets the code
						// either way.
						int errorCode = NegotiationUtils.getErrorCode(json, returnCode);
						if (errorCode == 0) {
							JSONObject jsonObj = Network.parseJSONObject(json);

							JSONArray records = null;
							if (jsonObj != null) {
								records = jsonObj.optJSONArray("records");
							}
							// A missing records array passes null, which empties the list.
							parseTransferJson(records);
						}
						setRefreshComplete(errorCode);
					}
				});
			}
		});
	}

	/**
	 * Builds into a local list, skipping non-object entries, sorts it with sCompareId, then swaps
	 * it into mAllItems and notifies the view. Example: ids 12, 5, 9 end up as 12, 9, 5.
	 */
	private void parseTransferJson(JSONArray array)
	{
		ArrayList<TransferLogItem> allItems = new ArrayList<>();
		if(array != null)
		{
			for(int i = 0;i < array.length();i++)
			{
				JSONObject json = array.optJSONObject(i);
				if(json != null)
				{
					allItems.add(new TransferLogItem(json));
				}
			}
		}
		Collections.sort(allItems, sCompareId);

		mAllItems.clear();
		mAllItems.addAll(allItems);
		mZListView.notifyDataSetChanged();
	}

	@Override
	public void onLogChanged(EditorData eData)
	{
		runOnResume(new DoItOnResume() {
			@Override
			public void doIt() {
				for (ZListView.ZListItem item : mAllItems) {
					if(!(item instanceof TransferLogItem)) {
						continue;
					}
					TransferLogItem li = (TransferLogItem)item;
					// Matching reads the id key through Network.parseIntValue, while sorting reads
					// the same key through getLogId.
					if(Network.parseIntValue(li.jsonLog, "id", 0) == eData.id) {
						// Breaking right after the removal means the for-each loop never advances
						// past a structural change to mAllItems; at most one row goes per call.
						mAllItems.remove(li);
						break;
					}
				}

				// The redraw runs even when no row matched.
				mZListView.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Higher id first; equal ids tie.
	 */
	static final Comparator<TransferLogItem> sCompareId = new Comparator<TransferLogItem>()
	{
		@Override
		public int compare(TransferLogItem o1, TransferLogItem o2)
		{
			int left = o1.getLogId();
			int right = o2.getLogId();

			if (left > right)
			{
				return -1;
			}
			if (left < right)
			{
				return 1;
			}
			return 0;
		}
	};

	//--TransferLogItem------------------------------------------------------------------------------
	class TransferLogItem extends RecordListItem.JsonLogItem
	{
		public TransferLogItem(JSONObject json) { super(json); }

		@Override
		public void onClick()
		{
			// Passes the base item's mDetail and this row's log, and registers this fragment as
			// the listener so a change comes back to onLogChanged.
			LogEditorFragment fragment = LogEditorFragment.newInstance(mDetail, jsonLog, TransferUnEditFragment.this);
			pushZFragment(fragment);
		}

		/**
		 * optInt yields 0 for a missing id, so such rows sort after every positive id.
		 */
		public int getLogId() { return jsonLog.optInt("id"); }
	}
}
