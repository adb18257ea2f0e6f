/*
 * Shows a pull-to-refresh list of department transfer counts and opens detail screens from it.
 * Each refresh asks RecordUtils.queryTransferList for the current community, which also updates
 * the shared unedited count, then rebuilds mAllItems from the records object: a fixed not-yet row
 * first, followed by either the babies of the only department or one row per department. Tapping a
 * row pushes TransferUnEditFragment, TransferBabyFragment or TransferDepFragment with the JSON
 * that built the row.
 */
package com.velvivex.toddlercare.toolbox.departmenttransfer;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.list.PullRefreshListFragment;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.toolbox.recordnotify.CDBabyListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentTransferFragment extends PullRefreshListFragment {
    public static DepartmentTransferFragment newInstance() {
        Bundle args = new Bundle();

        DepartmentTransferFragment fragment = new DepartmentTransferFragment();
        fragment.setArguments(args);

        // Every instance built here is flagged with setAlwaysRefresh before it is returned.
        fragment.setAlwaysRefresh();
        return fragment;
    }

    /**
     * One not-yet row lives as long as the fragment and is re-added on each rebuild, so its count
     * carries over between refreshes until a new unedit_count is set.
     */
    final RecordListItem.NotYetItem notYetItem = new RecordListItem.NotYetItem() {
        @Override
        public void onClick() {
            pushZFragment(TransferUnEditFragment.newInstance());
        }
    };

    /**
     * Row for one baby, used when the response holds a single department; keeps both JSON objects
     * for the detail screen.
     */
    class TransferBabyItem extends RecordListItem.JsonBabyItem{
        public TransferBabyItem(JSONObject jsonDep, JSONObject jsonBaby){
            super(jsonDep, jsonBaby);
        }

        @Override
        public void onClick() {
            pushZFragment(TransferBabyFragment.newInstance(jsonDep, jsonBaby));
        }

    }

    /**
     * Row for one department, used when the response holds several.
     */
    class TransferDepItem extends RecordListItem.JsonDepItem{
        public TransferDepItem(JSONObject jsonDep){
            super(jsonDep);
        }

        @Override
        public void onClick() {
            pushZFragment(TransferDepFragment.newInstance(jsonDep));
        }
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackButton(); // 设置返回按钮
        setCustomTitle(R.string.department_transfer_title); // 设置标题
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onPullToRefresh() {
        RecordUtils.queryTransferList(CDBabyListFragment.getCommunityId(), new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long id, final String json, final int result) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // errCode combines the JSON body and the transport result; the list is
                        // rebuilt only on zero, but setRefreshComplete receives the code either
                        // way, so the refresh is completed on failure too.
                        int errCode = NegotiationUtils.getErrorCode(json, result);
                            if(errCode == 0)
                        {
                            JSONObject jsonMessageWithRespone = Network.parseJSONObject(json);
                            JSONObject recordsJSONObject = jsonMessageWithRespone != null? jsonMessageWithRespone.optJSONObject("records") : null;
                            parseTransferJson(recordsJSONObject);
                        }
                        setRefreshComplete(errCode);
                    }
                });

            }
        });
    }

    /**
     * Rebuilds the list from the records object. For example, department_count with one entry
     * holding babies A and B gives three rows: not-yet, A and B; three department entries give
     * not-yet plus three department rows and no baby rows; a null object or empty array leaves
     * only the not-yet row.
     */
    private void parseTransferJson(JSONObject jsonObject) {
        mAllItems.clear();
        mAllItems.add(notYetItem);

        if(jsonObject != null)
        {
            int unEditCount = jsonObject.optInt("unedit_count");
            notYetItem.setCount(unEditCount);

            JSONArray deps = Network.parseJSONArrayValue(jsonObject, "department_count");
            if(deps != null && deps.length() > 0)
            {


                if(deps.length() == 1)
                {
                    JSONObject depItem = deps.optJSONObject(0);
                    if(depItem != null)
                    {
                        JSONArray babies = depItem.optJSONArray("babies");
                        if(babies != null)
                        {
                            for (int index = 0; index< babies.length(); index++)
                            {
                                JSONObject babyObject = babies.optJSONObject(index);
                                // Null array entries are skipped rather than producing empty rows.
                                if(babyObject != null)
                                    mAllItems.add(new TransferBabyItem(depItem, babyObject));
                            }
                        }
                    }
                }
                else{
                    for (int index = 0; index < deps.length(); index++)
                    {
                        JSONObject depItem = deps.optJSONObject(index);
                        if(depItem != null)
                            mAllItems.add(new TransferDepItem(depItem));
                    }
                }
            }
        }
        // The list view is notified even when only the not-yet row was added.
        mZListView.notifyDataSetChanged();


    }

}
