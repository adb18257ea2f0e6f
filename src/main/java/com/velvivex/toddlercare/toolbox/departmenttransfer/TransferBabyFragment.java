/*
 * Shows one baby's department-transfer log entries in a pull-to-refresh list. The entries are
 * loaded from the server for the current community and for the baby id taken from the fragment
 * arguments. Each refresh replaces the whole list with freshly parsed entries, sorted so unedited
 * entries come first, then the newest time, then the highest log id. Tapping an entry opens
 * LogEditorFragment with this fragment as its ILogDataChanged listener, and onLogChanged patches
 * the matching entry's JSON in place. Unit managers also get a long-press delete menu that removes
 * an entry on the server and then from the list.
 */
package com.velvivex.toddlercare.toolbox.departmenttransfer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.common.list.PullRefreshListFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Utility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.toolbox.departmenttransfer.editor.EditorData;
import com.velvivex.toddlercare.toolbox.departmenttransfer.editor.LogEditorFragment;
import com.velvivex.toddlercare.toolbox.recordnotify.CDBabyListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferBabyFragment extends PullRefreshListFragment implements LogEditorFragment.ILogDataChanged
{
	/**
	 * Argument keys under which newInstance stores the encoded department and baby objects and
	 * onCreate reads them back.
	 */
	private static final String ARG_KEY_DEP					= "arg_key_dep";
	private static final String ARG_KEY_BABY				= "arg_key_baby";

	/**
	 * Department parsed from the arguments; mDepartmentName is passed to each row's title lookup
	 * and to LogEditorFragment.
	 */
	JSONObject mJsonDep;
	int mDepartmentId;
	String mDepartmentName;

	/**
	 * Baby parsed from the arguments; mBabyId filters the log query and mBabyName becomes the
	 * screen title.
	 */
	JSONObject mJsonBaby;
	int mBabyId;
	String mBabyName;

	// 是否單位管理組
	boolean mIsUnitManager;

	/**
	 * Both JSON objects are turned into strings with Network.encodeJSONObject so they can sit in
	 * the argument Bundle; onCreate turns them back with Network.parseJSONObject.
	 */
	public static TransferBabyFragment newInstance(JSONObject baby_dep, JSONObject baby)
	{
		Bundle args = new Bundle();

		String b64Dep = Network.encodeJSONObject(baby_dep);
		args.putString(ARG_KEY_DEP, b64Dep);

		String b64Baby = Network.encodeJSONObject(baby);
		args.putString(ARG_KEY_BABY, b64Baby);

		TransferBabyFragment fragment = new TransferBabyFragment();
		fragment.setArguments(args);
		fragment.setAlwaysRefresh();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// If the arguments or either object are missing, the matching fields keep their defaults
		// (null names, id 0), so the log query then runs with baby id 0.
		Bundle args = getArguments();
		if (args != null)
		{
			String dep64 = args.getString(ARG_KEY_DEP);
			mJsonDep = Network.parseJSONObject(dep64);
			if(mJsonDep != null)
			{
				mDepartmentId = mJsonDep.optInt("depid");
				mDepartmentName = mJsonDep.optString("name");
			}

			String b6464 = args.getString(ARG_KEY_BABY);
			mJsonBaby = Network.parseJSONObject(b6464);
			if(mJsonBaby != null)
			{
				mBabyId = mJsonBaby.optInt("babyid");
				mBabyName = mJsonBaby.optString("name");
			}
		}

		// Read once per creation; onViewCreated uses it to decide whether the long-press delete
		// handler is installed.
		mIsUnitManager = EventOperation.isUnitManager();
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
		super.setCustomTitle(mBabyName);

		createEmptyView(R.layout.list_empty_view_top);
		TextView tv = mEmptyView.findViewById(R.id.emptyText);
		tv.setText(R.string.department_transfer_dep_baby_no_data);

		if(mIsUnitManager) {
			mZListView.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// ListView positions count header rows, so the header count is subtracted to
					// get an index into mAllItems; e.g. with one header, position 3 maps to item
					// 2. A header press gives a negative index, which deleteLogItem ignores.
					int pos = position - mZListView.getListView().getHeaderViewsCount();
					showDeleteMenu(pos);
					// Returning true consumes the long press so it is not also handled as a click.
					return true;
				}
			});
		}
	}

	@Override
	public void onDestroyView()
	{
		if(mIsUnitManager) {
			mZListView.getListView().setOnLongClickListener(null);
		}
		super.onDestroyView();
	}

	@Override
	protected void onPullToRefresh()
	{
		// Of the filter arguments only the baby id is set; the others are null, and the community
		// id comes from CDBabyListFragment's static accessor.
		RecordUtils.queryLogList(CDBabyListFragment.getCommunityId(), null, mBabyId, null, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long requestId, final String json, final int returnCode) {
				runOnResume(new DoItOnResume() {
					@Override
					public void doIt() {
						// NegotiationUtils derives one error code from the reply and the return
						// code; only 0 leads to parsing, and setRefreshComplete receives the code
						// in both cases.
						int errorCode = NegotiationUtils.getErrorCode(json, returnCode);
						if (errorCode == 0) {
							JSONObject jsonObj = Network.parseJSONObject(json);

							JSONArray records = null;
							if (jsonObj != null) {
								records = jsonObj.optJSONArray("records");
							}
							// A missing records field passes null, which leaves parseTransferJson
							// with an empty list and so clears the rows.
							parseTransferJson(records);
						}
						setRefreshComplete(errorCode);
					}
				});
			}
		});
	}

	/**
	 * Builds the new list in a local ArrayList, skipping non-object array entries, sorts it, and
	 * only then swaps it into mAllItems and notifies the view.
	 */
	private void parseTransferJson(JSONArray array)
	{
		ArrayList<BabyLogItem> allItems = new ArrayList<>();
		if(array != null)
		{
			for(int i = 0;i < array.length();i++)
			{
				JSONObject json = array.optJSONObject(i);
				if(json != null)
				{
					allItems.add(new BabyLogItem(json));
				}
			}
		}
		// Sort key chain: edit flag, then time, then log id. Example: unedited id 4 at 09:00,
		// edited id 9 at 10:00 and edited id 7 at 10:00 sort as 4, 9, 7; the unedited entry goes
		// first, and the tie on time is broken by the higher id.
		Collections.sort(allItems, (first, second) -> {
			int v = sCompareIsEdit.compare(first, second);
			if (v != 0)
			{
				return v;
			}
			v = sCompareDate.compare(first, second);
			if (v != 0)
			{
				return v;
			}
			return sCompareId.compare(first, second);
		});

		mAllItems.clear();
		mAllItems.addAll(allItems);
		mZListView.notifyDataSetChanged();
	}

	private void showDeleteMenu(final int position)
	{
		// Any menu item picked calls deleteLogItem with the position captured at long-press time;
		// which is not consulted.
		ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance("",
				R.array.menu_delete, new ZDialogFragment.OnMenuClickListener() {
					@Override
					public void onClickItem(DialogInterface dialog, int which) {
						deleteLogItem(position);
					}
				});
		dialog.show(requireFragmentManager(), "menu_delete");
	}

	private void deleteLogItem(final int position)
	{
		// Out-of-range positions, such as a negative value from a header row, do nothing.
		if(position >= 0 && position < mAllItems.size()) {
			final String PROGRESS_DIALOG_TAG = "delete_department_transfer_log_progress";
			BabyLogItem logItem = (BabyLogItem)mAllItems.get(position);
			int logId = logItem.getLogId();
			int communityId = CDBabyListFragment.getCommunityId();
			// The progress dialog is registered under PROGRESS_DIALOG_TAG so the callback can hide
			// it by the same tag.
			ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, PROGRESS_DIALOG_TAG, true, 1000L);
			RecordUtils.deleteLog(communityId, logId, new Network.OnJsonResult() {
				@Override
				public void onJsonResult(long requestId, String json, int error_code) {
					runOnResume(new DoItOnResume() {
						@Override
						public void doIt() {
							// Hidden before the result is checked, so the dialog goes away on
							// success and on failure.
							ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), PROGRESS_DIALOG_TAG);

							if(NegotiationUtils.getErrorCode(json, error_code) == 0)
							{
								// The row is removed locally, by the captured position, only after
								// the server reports success; on failure the list is left as it
								// was.
								mAllItems.remove(position);
								mZListView.notifyDataSetChanged();
								Toast.makeText(requireContext(), R.string.delete_success, Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(requireContext(), R.string.delete_fail, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
		}
	}

	@Override
	public void onLogChanged(EditorData eData)
	{
		// Replaces the JSON of the row whose log id equals the edited data's id with the editor's
		// encoded data, then redraws. The list is not re-sorted, so a row whose edit flag or time
		// changed keeps its place until the next refresh.
		runOnResume(new DoItOnResume() {
			@Override
			public void doIt() {
				for (ZListView.ZListItem item : mAllItems) {
					if(!(item instanceof BabyLogItem)) {
						continue;
					}
					BabyLogItem li = (BabyLogItem)item;
					if(li.getLogId() == eData.id) {
						li.jsonLog = eData.encode();
						break;
					}
				}

				mZListView.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Unedited before edited: false sorts ahead of true, and equal flags tie.
	 */
	static final Comparator<BabyLogItem> sCompareIsEdit = new Comparator<BabyLogItem>() {
		@Override
		public int compare(BabyLogItem o1, BabyLogItem o2)
		{
			boolean left = o1.getIsEdit();
			boolean right = o2.getIsEdit();

			if (left == false && right == true)
			{
				return -1;
			}
			if (left == true && right == false)
			{
				return 1;
			}
			return 0;
		}
	};

	/**
	 * Newest first: a later time returns -1. If either time is null the pair ties here and the
	 * order falls through to sCompareId.
	 */
	static final Comparator<BabyLogItem> sCompareDate = new Comparator<BabyLogItem>()
	{
		@Override
		public int compare(BabyLogItem o1, BabyLogItem o2)
		{
			GregorianCalendar left = o1.getTime();
			GregorianCalendar right = o2.getTime();

			if (left != null && right != null)
			{
				if (left.after(right))
				{
					return -1;
				}
				if (left.before(right))
				{
					return 1;
				}
			}
			return 0;
		}
	};

	/**
	 * Higher log id first; equal ids tie.
	 */
	static final Comparator<BabyLogItem> sCompareId = new Comparator<BabyLogItem>()
	{
		@Override
		public int compare(BabyLogItem o1, BabyLogItem o2)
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

	//--BabyLogItem----------------------------------------------------------------------------------
	class BabyLogItem extends ZListView.ZListItem
	{
		/**
		 * Raw log record; the getters below read id, isedit and time from it on every call, so
		 * replacing it in onLogChanged changes what the row shows and how it sorts.
		 */
		JSONObject jsonLog;

		public BabyLogItem(JSONObject json) { jsonLog = json; }

		@Override
		public View getView(LayoutInflater inflater)
		{
			// The ViewHolder keeps the four text views on the row's tag so refillView can reach
			// them without looking them up again.
			View view = inflater.inflate(R.layout.department_transfer_log_listitem, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tv_date = view.findViewById(R.id.date);
			viewHolder.tv_unedit = view.findViewById(R.id.unedit);
			viewHolder.tv_title = view.findViewById(R.id.title);
			viewHolder.tv_detail = view.findViewById(R.id.detail);
			view.setTag(viewHolder);
			return view;
		}

		@Override
		public void refillView(View view)
		{
			ViewHolder viewHolder = (ViewHolder)view.getTag();

			// Edited rows show the date and hide the unedit marker; unedited rows do the opposite.
			// INVISIBLE keeps both views' space in the layout either way.
			boolean isEdit = getIsEdit();
			viewHolder.tv_unedit.setVisibility(isEdit ? View.INVISIBLE : View.VISIBLE);
			viewHolder.tv_date.setVisibility(isEdit ? View.VISIBLE : View.INVISIBLE);

			GregorianCalendar cal = getTime();
			if(cal != null)
			{
				viewHolder.tv_date.setText(Utility.getNormalDateFormatString(cal));
			}
			else
			{
				// Cleared so the date view shows nothing rather than any earlier text.
				viewHolder.tv_date.setText(null);
			}

			JSONObject content = jsonLog.optJSONObject("content");
			// The title is read from content's olddep key, with mDepartmentName passed as the
			// third argument to Network.parseStringValue.
			String oldDep = Network.parseStringValue(content, "olddep", mDepartmentName);
			viewHolder.tv_title.setText(oldDep);

			// The detail line shows only when content exists and has a confirmer key; otherwise
			// GONE removes it from the layout.
			boolean showConfirmer = ((content != null) && content.has("confirmer"));
			viewHolder.tv_detail.setVisibility(showConfirmer ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onClick()
		{
			// Passes the department name and this row's log, and registers this fragment as the
			// listener so an edit comes back through onLogChanged.
			LogEditorFragment fragment = LogEditorFragment.newInstance(mDepartmentName, jsonLog, TransferBabyFragment.this);
			pushZFragment(fragment);
		}

		public int getLogId() { return Network.parseIntValue(jsonLog, "id", 0); }
		public boolean getIsEdit() { return Network.parseBooleanExValue(jsonLog, "isedit", false); }
		/**
		 * May yield null; refillView and sCompareDate both check for that.
		 */
		public GregorianCalendar getTime() { return BabyEvent.parseDateTimeValue(jsonLog.optJSONObject("time")); }

		@Override
		public boolean isEnabled() { return true; }
		@Override
		public int getItemViewType() { return 0; }

		final class ViewHolder {
			TextView tv_date;
			TextView tv_unedit;
			TextView tv_title;
			TextView tv_detail;
		}
	}
}
