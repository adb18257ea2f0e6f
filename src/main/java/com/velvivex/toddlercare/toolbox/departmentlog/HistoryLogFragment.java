/*
 * Lists department log history entries, each a JSON object parsed into LogInfo for its name and
 * last time. The array arrives as an encoded string in the newInstance arguments and is decoded in
 * onCreate, so the list has content before any network reply. Half a second after the view is
 * created, a pull-down refresh starts automatically; it queries history again for the
 * CDBabyListFragment community id and replaces the array on success. Tapping a row opens
 * LogListFragment for that entry's department with its last argument set to true.
 */
package com.velvivex.toddlercare.toolbox.departmentlog;

import android.os.Bundle;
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
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.toolbox.departmentlog.data.LogInfo;
import com.velvivex.toddlercare.toolbox.recordnotify.CDBabyListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryLogFragment extends ZFragment implements AdapterView.OnItemClickListener {
    /**
     * Bundle key holding the encoded history array.
     */
    private static final String ARG_KEY_HISTORY_ARRAY = "arg_key_history_array";
    
    protected PullToRefreshListView mPullToRefreshListView;
    protected ListView mListView;
    protected HistoryLogAdapter mAdapter;
    protected View mEmptyView;
    protected TextView mEmptyText;
    
    /**
     * Drives both the row count and the row content; null counts as zero rows.
     */
    private JSONArray mHistoryArray;
    
    public static HistoryLogFragment newInstance(JSONArray historyArray) {
        Bundle bundle = new Bundle();
        // Bundle has no putter for JSONArray, so the array travels as a string and is decoded
        // again in onCreate.
        bundle.putString(ARG_KEY_HISTORY_ARRAY, Network.encodeJSONArray(historyArray));
        HistoryLogFragment fragment = new HistoryLogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decoded from the arguments each time onCreate runs. Refreshes replace only the field, so
        // a recreated fragment starts from the array it was opened with.
        mHistoryArray = Network.parseJSONArray(getArguments().getString(ARG_KEY_HISTORY_ARRAY));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cdbabylist, null);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        setBackButton();
        setCustomTitle(R.string.department_log_history);
        
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
        mListView = mPullToRefreshListView.getRefreshableView();
        mAdapter = new HistoryLogAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        
        mEmptyView = view.findViewById(R.id.emptyView);
        mEmptyText = (TextView)mEmptyView.findViewById(R.id.emptyText);
        // Unlike the department list, the empty message here is fixed.
        mEmptyText.setText(R.string.department_log_no_logs);
        
        ILoadingLayout proxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        proxy.setPullLabel(getString(R.string.main_dragforupdating));
        proxy.setReleaseLabel(getString(R.string.main_droptoloading));
        proxy.setRefreshingLabel(getString(R.string.main_loading));
        // Only pull-down reloads; the pull-up callback is left empty.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        
        // Posts the delayed refresh that triggers the first query.
        refresh();
    }

    @Override
    public void onDestroyView() {
        // Lets delayed runnables see that the view is gone.
        mPullToRefreshListView = null;
        mListView = null;
        super.onDestroyView();
    }
    
    /**
     * After 500 ms, shows the refreshing state; the library then calls onPullDownToRefresh, which
     * runs refreshData.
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
     * Codes 0 and -5 show the finished label; others show failed. The header closes 800 ms later,
     * and the empty view is attached after the first refresh.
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
                    if (mListView.getEmptyView() == null) {
                        mListView.setEmptyView(mEmptyView);
                    }
                }
            }
        }, 800);
    }
    
    /**
     * Sends only the history query; a failure keeps the current array but still ends the refresh
     * state.
     */
    protected void refreshData() {
        //refresh history
        int classId = CDBabyListFragment.getCommunityId();
        LogUtils.queryLogs(classId, true, true, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long id, final String json, final int errorCode) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (errorCode == 0) {
                            // Replaces the array wholesale; if parsing yields null, getCount
                            // returns 0 and the empty view shows.
                            mHistoryArray = LogUtils.parseDepListByJson(json);
                            mAdapter.notifyDataSetChanged();
                        }
                        setRefreshComplete(errorCode);
                    }
                });
            }
        });
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListView == null) {
            return;
        }
        // Removes header rows so the index matches adapter positions in mHistoryArray.
        final int index = position - mListView.getHeaderViewsCount();
        
        // optJSONObject returns null for an out-of-range index or a non-object entry, and the tap
        // is then ignored.
        JSONObject jsonObject = mHistoryArray != null ? mHistoryArray.optJSONObject(index) : null;
        LogInfo linfo = jsonObject != null ? LogInfo.parseInfoToData(jsonObject) : null;
        if (linfo == null) {
            return;
        }
        // log details
        pushZFragment(LogListFragment.newInstance(linfo.departmentId, linfo.departmentName, true));
    }
    
    /**
     * Parses each entry on every getView call and caches nothing, so rows always reflect the
     * current mHistoryArray.
     */
    class HistoryLogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mHistoryArray != null ? mHistoryArray.length() : 0;
        }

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
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_singleline_detail, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.detail = (TextView) convertView.findViewById(R.id.detail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // A missing or non-object entry gives a null title and the no-data detail.
            JSONObject jsonObject = mHistoryArray != null ? mHistoryArray.optJSONObject(position) : null;
            LogInfo linfo = jsonObject != null ? LogInfo.parseInfoToData(jsonObject) : null;
            
            // There is no fallback name here; the title comes only from the parsed entry.
            String title = linfo != null ? linfo.departmentName : null;
            String detail = null;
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
