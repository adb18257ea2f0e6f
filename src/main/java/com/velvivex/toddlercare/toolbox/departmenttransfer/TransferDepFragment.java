/*
 * Lists the babies of one department for transfer records. It starts from the department JSON
 * passed in the arguments and builds the rows right in onCreate, so they exist before the first
 * refresh. A refresh fetches the community's transfer summary, picks the department_count entry
 * whose depid matches this department, writes it back into the arguments and rebuilds the rows
 * from its babies array. Tapping a baby row opens TransferBabyFragment for that department and
 * baby.
 */
package com.velvivex.toddlercare.toolbox.departmenttransfer;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.common.list.PullRefreshListFragment;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.toolbox.recordnotify.CDBabyListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferDepFragment extends PullRefreshListFragment
{
	private static final String ARG_KEY_DEP = "arg_key_dep";

	/**
	 * Filled by initialize from mJsonDep; mJsonBabies is the array that rebuildItems turns into
	 * rows.
	 */
	JSONObject mJsonDep;
	int mDepartmentId;
	String mDepartmentName;
	JSONArray mJsonBabies;

	public static TransferDepFragment newInstance(JSONObject department)
	{
		Bundle args = new Bundle();

		String b64 = Network.encodeJSONObject(department);
		args.putString(ARG_KEY_DEP, b64);

		TransferDepFragment fragment = new TransferDepFragment();
		fragment.setArguments(args);
		fragment.setAlwaysRefresh();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Requires the arguments Bundle set up by newInstance.
		String b64 = args.getString(ARG_KEY_DEP);
		mJsonDep = Network.parseJSONObject(b64);

		initialize();
		rebuildItems();
	}

	/**
	 * If mJsonDep is null the fields keep their previous values, so the old department and babies
	 * stay in place.
	 */
	void initialize()
	{
		if(mJsonDep != null)
		{
			mDepartmentId = mJsonDep.optInt("depid");
			mDepartmentName = mJsonDep.optString("name");
			mJsonBabies = mJsonDep.optJSONArray("babies");
		}
	}

	/**
	 * Clears and refills mAllItems with one row per array slot, in server order. It does not
	 * notify the view; parseTransferJson does that itself after calling it.
	 */
	void rebuildItems()
	{
		mAllItems.clear();

		if(mJsonBabies != null && mJsonBabies.length() > 0) {
			for(int i = 0;i < mJsonBabies.length(); i++) {
				JSONObject b = mJsonBabies.optJSONObject(i);
				mAllItems.add(new TransferBabyItem(mJsonDep, b));
			}
		}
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
		super.setCustomTitle(mDepartmentName);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	protected void onPullToRefresh()
	{
		RecordUtils.queryTransferList(CDBabyListFragment.getCommunityId(), new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long requestId, final String json, final int returnCode) {
				runOnResume(new DoItOnResume() {
					@Override
					public void doIt() {
						int errorCode = NegotiationUtils.getErrorCode(json, returnCode);
						if (errorCode == 0) {
							JSONObject jsonObj = Network.parseJSONObject(json);

							JSONObject records = null;
							if (jsonObj != null) {
								records = jsonObj.optJSONObject("records");
							}
							parseTransferJson(records);
						}
						setRefreshComplete(errorCode);
					}
				});
			}
		});
	}

	/**
	 * Returns the first department_count entry whose depid equals mDepartmentId. It returns null
	 * when records is null, when the array is missing or empty, or when nothing matches. optInt
	 * gives 0 for a missing depid, so such an entry matches only when mDepartmentId is 0.
	 */
	public JSONObject getJsonDepartmentByRecords(JSONObject records)
	{
		if(records == null) {
			return null;
		}
		JSONArray jsonArray = Network.parseJSONArrayValue(records, "department_count");
		if(jsonArray != null && jsonArray.length() > 0)
		{
			for(int i = 0;i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.optJSONObject(i);
				if(json != null && json.optInt("depid") == mDepartmentId) {
					return json;
				}
			}
		}
		return null;
	}

	/**
	 * With no matching department the current rows stay unchanged.
	 */
	private void parseTransferJson(JSONObject records)
	{
		JSONObject json = getJsonDepartmentByRecords(records);
		if(json == null) {
			return;
		}

		// Storing the refreshed department in the arguments makes a recreated fragment start from
		// the newer data rather than the data first passed to newInstance.
		Bundle args = getArguments();
		String b64 = Network.encodeJSONObject(json);
		args.putString(ARG_KEY_DEP, b64);

		mJsonDep = json;
		initialize();
		rebuildItems();
		mZListView.notifyDataSetChanged();
	}

	//--TransferBabyItem-----------------------------------------------------------------------------
	class TransferBabyItem extends RecordListItem.JsonBabyItem
	{
		public TransferBabyItem(JSONObject department, JSONObject baby)
		{
			super(department, baby);
		}

		@Override
		public void onClick()
		{
			// Opens the per-baby log list with the department and baby objects held by this row.
			TransferBabyFragment fragment = TransferBabyFragment.newInstance(jsonDep, jsonBaby);
			pushZFragment(fragment);
		}
	}
}
