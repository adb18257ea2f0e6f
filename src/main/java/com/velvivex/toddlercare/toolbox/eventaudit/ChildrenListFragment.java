/*
 * Shows the community's babies grouped by department, with each baby's number of events waiting
 * for audit, and opens the audit screen for a tapped baby. A pull-down refresh in the base class
 * calls updateCDBabyData, which posts a query with a date range built from the current time. The
 * reply is handled through runOnResume: it rebuilds mDepartmentGroup and mMapBabyAuditCount
 * together and then redraws the adapter. Each row takes its count from mMapBabyAuditCount in
 * setBabyViewHolder, and the audit screen's review callbacks change or clear that map before
 * starting another refresh.
 */
package com.velvivex.toddlercare.toolbox.eventaudit;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.toolbox.recordnotify.CDBabyListFragment;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待审核事件宝宝列表
 *
 */
public class ChildrenListFragment extends CDBabyListFragment implements BabyAuditFragment.OnReviewEventInterface {
	/**
	 * Maps a baby id to that baby's pending event count; rows whose id has no entry show 0.
	 */
	final SparseArray<Integer> mMapBabyAuditCount = new SparseArray<Integer>();
	
	public static ChildrenListFragment newInstance() {
		Bundle args = new Bundle();
		ChildrenListFragment cdBabyListFragment = new ChildrenListFragment();
		cdBabyListFragment.setArguments(args);
		return cdBabyListFragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setCustomTitle(R.string.children_event_audit);
		mEmptyText.setText(R.string.children_event_empty_text);
	}
	
	@Override
	public void updateCDBabyData() {
		int communityid = getCommunityId();
		GregorianCalendar date = new GregorianCalendar();
		// Both bounds come from the same GregorianCalendar instance and differ only in the boolean
		// passed to getIntDate; they are sent as date1 and date2 of the request's range.
		queryCommunityAuditBabyList(communityid, BabyEvent.getIntDate(date, true), BabyEvent.getIntDate(date, false));
	}
	
	private void queryCommunityAuditBabyList(int communityid, GregorianCalendar date1, GregorianCalendar date2) {
		JSONObject params = new JSONObject();
		try {
			params.put("communityid", communityid);
			JSONObject dateRange = new JSONObject();
			JSONObject begin = BabyEvent.createJSONObject(date1);
			JSONObject end = BabyEvent.createJSONObject(date2);
			dateRange.put("date1", begin);
			dateRange.put("date2", end);
			params.put("range", dateRange);
		} catch (JSONException e) {
			// A JSONException is only printed, so the request is still posted with whatever fields
			// were added before the failure.
			e.printStackTrace();
		}
		
		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYAUIDINGBABYLIST.getCommand(), "kidsrun/service", params, new Network.OnOpResult() {
			@Override
			public void onOpResult(long clientid, String service, final JSONObject jsonObj, final int error) {
				// Handling runs through runOnResume; on an error the old list stays in place, but
				// setRefreshComplete runs in both cases so the pull-to-refresh header gets its end
				// label.
				ChildrenListFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						if (error == 0) {
							onQueryCommunityAuditBabyList(jsonObj);
						}
						ChildrenListFragment.this.setRefreshComplete(error);
					}
				});
			}
		});
	}

	private void onQueryCommunityAuditBabyList(JSONObject jsonObj) {
		// Both collections are emptied first, so a reply without "res" or with no departments
		// leaves an empty list and no counts.
		mDepartmentGroup.clear();
		mMapBabyAuditCount.clear();
		JSONObject res = jsonObj.optJSONObject("res");
		JSONArray departments = res != null ? res.optJSONArray("departments") : null;
		if (departments != null && departments.length() > 0) {
			int length = departments.length();
			for (int i = 0; i < length; ++i) {
				JSONObject departmentItem = departments.optJSONObject(i);
				if (departmentItem != null) {					
					// 班级
					Department department = new Department();
					// A missing depid gives 0, which the base class header shows as the no-class
					// label rather than depname.
					department._classId = Network.parseIntValue(departmentItem, "depid", 0);
					department._name = Network.parseStringValue(departmentItem, "depname", "");
					
					JSONArray babyArray = departmentItem.optJSONArray("babies");
					if (babyArray != null && babyArray.length() > 0) {
						int babyCount = babyArray.length();
						for (int j = 0; j < babyCount; ++j) {
							JSONObject babyItem = babyArray.optJSONObject(j);
							if (babyItem != null) {
								BabyInformation baby = new BabyInformation();
								baby._babyid = Network.parseIntValue(babyItem, "babyid", 0);
								baby._name = Network.parseStringValue(babyItem, "name", "");
								// A baby with no "sex" field defaults to "girl".
								baby._sex = Network.parseStringValue(babyItem, "sex", "girl");
								baby._born = BabyInformation.parseDateValue(Network.parseJSONObjectValue(babyItem, "born"));
								baby._photo = Network.parseStringValue(babyItem, "photo", null);

								// optInt yields 0 when eventcount is missing or not numeric.
								int eventcount = babyItem.optInt("eventcount");
								// Each baby is added under the Department built for its entry;
								// group order comes from the comparator given to
								// CDDepartmentGroup.
								mDepartmentGroup.put(department, baby);
								// A babyid that repeats overwrites the earlier count, so only the
								// last entry's count is shown.
								mMapBabyAuditCount.put(baby._babyid, eventcount);
							}
						}
					}					
				}
			}
		}
		// The rebuilt tree is handed to the adapter again before notifyDataSetChanged redraws the
		// headers and rows.
		mAdapter.setTypedMap(mDepartmentGroup.getDataTree());
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void setBabyViewHolder(CDBabyAdapter.ViewHolderRow row, BabyInformation child) {
		super.setBabyViewHolder(row, child);
		
		// The base call has already blanked detail; this fills it with the count, using 0 for ids
		// missing from the map.
		int auditCount = mMapBabyAuditCount.get(child._babyid, 0);
		row.detail.setText(String.valueOf(auditCount));
		row.detail.setTextColor(getResources().getColor(R.color.red));
	}
	
	@Override
	protected void onClickBaby(BabyInformation baby) {
		// Passing this as the listener lets the audit screen report back through onBabyReviewed
		// and onCommunityReviewed.
		pushZFragment(BabyAuditFragment.newInstance(baby._babyid, this));
	}
	
	@Override
	public void onBabyReviewed(final int babyid0) {
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				// A count of zero or below removes the entry, so the row shows 0 until refresh
				// reloads the counts from the server.
				int auditCount = BabyAuditFragment.getBabyReviewCount(babyid0);
				if (auditCount > 0) {
					mMapBabyAuditCount.put(babyid0, auditCount);
				} else {
					mMapBabyAuditCount.remove(babyid0);
				}
				mAdapter.notifyDataSetChanged();
				ChildrenListFragment.this.refresh();
			}
		});
	}

	@Override
	public void onCommunityReviewed() {
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
                // Clearing makes every row show 0 until the refresh reply fills the map again.
                ChildrenListFragment.this.mMapBabyAuditCount.clear();
                ChildrenListFragment.this.mAdapter.notifyDataSetChanged();
				ChildrenListFragment.this.refresh();
			}
		});
	}
}
