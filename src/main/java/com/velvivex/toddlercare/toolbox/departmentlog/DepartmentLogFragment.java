/*
 * Shows one row per department from BabyData's class list, skipping class id 0, with each row's
 * name and last-log time taken from logs fetched over the network and keyed by department id. Half
 * a second after the view is created, a pull-down refresh starts automatically. It calls BabyData
 * update, reloads keepers and permissions, then sends two log queries for the id from
 * CDBabyListFragment.getCommunityId(). One query fills the per-department log map; the other keeps
 * a history array that, when non-empty, swaps the left bar for back and history buttons. Network
 * replies reach the views only through runOnResume, and tapping a row opens LogListFragment for
 * that department.
 */
package com.velvivex.toddlercare.toolbox.departmentlog;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.toolbox.departmentlog.data.LogInfo;
import com.velvivex.toddlercare.toolbox.recordnotify.CDBabyListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as a BabyData delegate from onCreate until onDestroy, so department list changes
 * reach the adapter through onQueryCommunity.
 */
public class DepartmentLogFragment extends ZFragment implements BabyData.ToddlerCareContextDelegate, AdapterView.OnItemClickListener {
    protected PullToRefreshListView mPullToRefreshListView;
    protected ListView mListView;
    protected LogAdapter mAdapter;
    protected View mEmptyView;
    protected TextView mEmptyText;
    
    /**
     * Rows shown by the adapter, in BabyData order; adapter positions and click indexes point
     * straight into this list.
     */
    final ArrayList<Department> mDepartments = new ArrayList<Department>();
    /**
     * Latest log per department keyed by departmentId; if two JSON entries share an id, the later
     * one in the array replaces the earlier.
     */
    final SparseArray<LogInfo> mMapLogArray = new SparseArray<LogInfo>();
    /**
     * Last history array received; its value at click time is what the history button passes to
     * HistoryLogFragment.
     */
    JSONArray mHistoryArray;
    
    public static DepartmentLogFragment newInstance() {
        Bundle bundle = new Bundle();
        DepartmentLogFragment fragment = new DepartmentLogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Clears first, so a null or empty class list leaves no rows. Entries with _classId 0 are
     * dropped, e.g. ids [0, 7, 9] give two rows. It does not notify the adapter; callers that need
     * a redraw do that themselves.
     */
    private void resetDepartments() {
        mDepartments.clear();
        ArrayList<Department> departments = BabyData.getInstance().getClasses();
        if (departments == null || departments.isEmpty()) {
            return; 
        }
        for (Department critem : departments) {
            if (critem._classId == 0) {
                continue;
            }
            mDepartments.add(critem);
        }
    }
    
    /**
     * Replaces the whole map, so a null or empty array clears it, and every row then falls back to
     * its department name and the no-data text. mAdapter must already exist, which holds once
     * onViewCreated has run.
     */
    private void updateLogArray(JSONArray jsonlogarr) {
        mMapLogArray.clear();
        if (jsonlogarr != null && jsonlogarr.length() > 0) {
            for (int i = 0; i < jsonlogarr.length(); i++) {
                JSONObject jsonObject = jsonlogarr.optJSONObject(i);
                LogInfo logInfo = LogInfo.parseInfoToData(jsonObject);
                mMapLogArray.put(logInfo.departmentId, logInfo);
            }
        }
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * A non-empty array installs the custom left bar with back and history buttons; a null or
     * empty one restores the default back button.
     */
    private void updateHistoryArray(JSONArray historyArr) {
        mHistoryArray = historyArr;
        if (mHistoryArray != null && mHistoryArray.length() > 0) {
            setLeftLLView(R.layout.ll_history_back);
            getLeftLLView().findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popSelfFragment();
                }
            });
            
            getLeftLLView().findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushZFragment(HistoryLogFragment.newInstance(mHistoryArray));
                }
            });
        } else {
            restoreBarLeft();
            setBackButton();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled before any view exists so the adapter has rows for its first layout.
        resetDepartments();
        // Paired with delDelegate in onDestroy; without that removal the singleton would keep
        // calling a destroyed fragment.
        BabyData.getInstance().addDelegate(this);
    }
    
    @Override
    public void onDestroy() {
        BabyData.getInstance().delDelegate(this);
        mDepartments.clear();
        super.onDestroy();
    }
    
    @Override
    public void onQueryCommunity(int communityId) {
        // With no view there is no adapter to notify, so the update is skipped and mDepartments
        // keeps its previous contents.
        if (mListView == null) {
            return;
        }
        resetDepartments();
        mAdapter.notifyDataSetChanged();
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Shares the cdbabylist layout, which must provide pullToRefreshListView and emptyView.
        return inflater.inflate(R.layout.cdbabylist, null);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        setBackButton();
        setCustomTitle(R.string.department_log_entry);
        
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
        mListView = mPullToRefreshListView.getRefreshableView();
        mAdapter = new LogAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        
        // The empty view is only looked up here; setRefreshComplete attaches it to the list after
        // the first load, so the empty message does not appear before data arrives.
        mEmptyView = view.findViewById(R.id.emptyView);
        mEmptyText = (TextView)mEmptyView.findViewById(R.id.emptyText);
        updateEmptyText();
        
        // Labels are set for the pull-down end only; the pull-up handler below does nothing.
        ILoadingLayout proxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        proxy.setPullLabel(getString(R.string.main_dragforupdating));
        proxy.setReleaseLabel(getString(R.string.main_droptoloading));
        proxy.setRefreshingLabel(getString(R.string.main_loading));
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        
        // Starts the first load without user action.
        refresh();
    }

    @Override
    public void onDestroyView() {
        // Nulling these lets delayed runnables and late callbacks detect that the view is gone.
        mPullToRefreshListView = null;
        mListView = null;
        super.onDestroyView();
    }
    
    /**
     * After 500 ms, forces pull-from-start mode and shows the refreshing state; the library then
     * calls onPullDownToRefresh, which runs refreshData.
     */
    protected void refresh() {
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
     * Error codes 0 and -5 both show the finished label; any other code shows the failed label.
     * The label appears at once and the header closes 800 ms later, so the text stays readable.
     * Dereferences mPullToRefreshListView directly, so it must run while the view exists.
     */
    protected void setRefreshComplete(int errorCode) {
        String labelDone = (errorCode == 0 || errorCode == -5) ?
                getString(R.string.main_refreshend) : getString(R.string.main_refresh_failed);
        ILoadingLayout proxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        proxy.setImmediateLabel(labelDone);
        
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullToRefreshListView != null) {
                    mPullToRefreshListView.onRefreshComplete();
                    // Attaches the empty view only once, on the first completed refresh.
                    if (mListView.getEmptyView() == null) {
                        mListView.setEmptyView(mEmptyView);
                    }
                }
            }
        }, 800);
    }
    
    /**
     * The two queries are independent and may return in either order. Only the department query
     * ends the refresh state, so the spinner can stop before history arrives.
     */
    protected void refreshData() {
        BabyData.getInstance().update();
        KeeperList.getInstance();//refresh keepers
        KeeperList.queryPermission(Network.getInstance().getUserId());//refresh permission

        // The same id is used for both queries.
        int classId = CDBabyListFragment.getCommunityId();
        LogUtils.queryLogs(classId, false, true, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long id, final String json, final int errorCode) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // On a non-zero errorCode the old map is kept, but the refresh state still
                        // ends.
                        if (errorCode == 0) {
                            JSONArray jsonlogarr = LogUtils.parseDepListByJson(json);
                            updateLogArray(jsonlogarr);
                        }
                        setRefreshComplete(errorCode);
                    }
                });
            }
        });
        
        // Differs from the query above only in its second argument; its result feeds the history
        // bar rather than the rows.
        LogUtils.queryLogs(classId, true, true, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long id, final String json, final int errorCode) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // A failed history query leaves the left bar unchanged and does not touch
                        // the refresh state.
                        if (errorCode == 0) {
                            JSONArray jsonhiarr = LogUtils.parseDepListByJson(json);
                            updateHistoryArray(jsonhiarr);
                        }
                    }
                });
            }
        });
    }
    
    protected void updateEmptyText() {
        // The empty message depends on EventOperation.isSelfToddler(), which is read when the view
        // is created.
        if (EventOperation.isSelfToddler()) {
            mEmptyText.setText(R.string.department_log_empty_with_toddler);
        } else {
            mEmptyText.setText(R.string.department_log_empty_with_unit_or_manager);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListView == null) {
            return;
        }
        // Subtracting header views maps the list position onto the adapter's position, which
        // indexes mDepartments.
        final int index = position - mListView.getHeaderViewsCount();
        if (mDepartments.isEmpty()) {
            return;
        }
        Department department = mDepartments.get(index);
        if (department == null) {
            return;
        }
        // log details
        pushZFragment(LogListFragment.newInstance(department._classId, department._name, false));
    }
    
    /**
     * Row count follows mDepartments; each row's text comes from mMapLogArray when a log exists
     * for that department.
     */
    class LogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDepartments.size();
        }

        /**
         * Returns null and 0; onItemClick works from the position instead of these.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in the tag, so findViewById runs only once per
            // inflated row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_singleline_detail, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.detail = (TextView) convertView.findViewById(R.id.detail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            Department department = mDepartments.get(position);
            // Matches a department's _classId against the departmentId keys filled by
            // updateLogArray.
            LogInfo linfo = mMapLogArray.get(department._classId);
            
            String title = null;
            String detail = null;
            // The name from the log wins over the department's own name. For example, department 7
            // with no log shows its _name and the no-data text.
            if (linfo != null) {
                title = linfo.departmentName;
            } else {
                title = department._name;
            }
            if (linfo != null && linfo.lastTime != null) {
                detail = LogInfo.formatDateString(linfo.lastTime);
            } else {
                detail = getString(R.string.department_log_no_data);
            }
            
            holder.title.setText(title);
            holder.detail.setText(detail);
            
            return convertView;
        }
        
        class ViewHolder {
            TextView title;
            TextView detail;
        }
    }
}
