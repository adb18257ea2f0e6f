/*
 * Shows one department's logs in a pull-to-refresh list, either as a flat list of records or
 * grouped into one row per recorder with a log count. A pull-down, or the automatic one at start,
 * calls refreshData, which queries the server through LogUtils. updateLogListByData then rebuilds
 * three shared collections: the flat list, the groups keyed by recordId, and the name-sorted
 * recorder pairs. Whichever adapter is current reads those collections. Deletes done here, and
 * edits or deletes reported back by the editor or per-teacher fragments through the LogInterface
 * callbacks, patch the collections by logId and then notify the adapter. History mode sets up
 * neither the view toggle nor the add button.
 */
package com.velvivex.toddlercare.toolbox.departmentlog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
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
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.ToastUtil;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.toolbox.departmentlog.data.LogInfo;
import com.velvivex.toddlercare.toolbox.departmentlog.data.LogRecord;
import com.velvivex.toddlercare.toolbox.recordnotify.CDBabyListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LogInterface so the editor and per-teacher fragments, which receive this instance,
 * can report deleted and changed logs back into its lists.
 */
public class LogListFragment extends ZFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LogInterface {
    /**
     * These argument keys are shared with LogTeacherFragment, whose factory writes the same keys
     * so the inherited onCreate can read them.
     */
    static final String ARG_KEY_DEPARTMENT_ID = "arg_key_department_id";
    static final String ARG_KEY_DEPARTMENT_NAME = "arg_key_department_name";
    static final String ARG_KEY_IS_HISTORY = "arg_key_is_history";
    static final String ARG_KEY_IS_LIST_TYPE = "arg_key_is_list_type";

    protected PullToRefreshListView mPullToRefreshListView;
    protected ListView mListView;
    protected View mEmptyView;
    protected TextView mEmptyText;
    protected LogBaseAdapter mAdapter;

    /**
     * Every loaded record in server order; backs LogListAdapter and is patched in place by logId
     * on delete or change.
     */
    final ArrayList<LogRecord> mLogRecordArray = new ArrayList<>();
    /**
     * Records grouped by recordId; each group holds the same LogRecord objects as mLogRecordArray,
     * in the same relative order.
     */
    final SparseArray<ArrayList<LogRecord>> mMapRecorderArray = new SparseArray<>();
    /**
     * One (recordName, recordId) pair per group, sorted by name; backs LogTeacherAdapter, which
     * takes each row's count from mMapRecorderArray.
     */
    final ArrayList<Pair<String, Integer>> mTeacherArray = new ArrayList<>();

    int mDepartmentId;
    String mDepartmentName;
    boolean mIsHistory;
    boolean mIsListType;

    /**
     * This factory always starts the fragment in the flat list view.
     */
    public static LogListFragment newInstance(int depid, String name, boolean isHistory) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_DEPARTMENT_ID, depid);
        args.putString(ARG_KEY_DEPARTMENT_NAME, name);
        args.putBoolean(ARG_KEY_IS_HISTORY, isHistory);
        args.putBoolean(ARG_KEY_IS_LIST_TYPE, true);
        LogListFragment fragment = new LogListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set, as newInstance does; these values are read before
        // onViewCreated uses the title and mode.
        Bundle args = getArguments();
        mDepartmentId = args.getInt(ARG_KEY_DEPARTMENT_ID);
        mDepartmentName = args.getString(ARG_KEY_DEPARTMENT_NAME);
        mIsHistory = args.getBoolean(ARG_KEY_IS_HISTORY);
        mIsListType = args.getBoolean(ARG_KEY_IS_LIST_TYPE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cdbabylist, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(mDepartmentName);

        // In history mode neither the toolbar toggle nor the floating add button is set up, so the
        // flat list is the only view and no new log can be started here.
        if (!mIsHistory) {
            resetBarButton();
            resetAddButton();
        }

        mPullToRefreshListView = view.findViewById(R.id.pullToRefreshListView);
        mListView = mPullToRefreshListView.getRefreshableView();
        // createAdapter uses mListView, so it has to run after getRefreshableView.
        createAdapter();
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mEmptyView = view.findViewById(R.id.emptyView);
        mEmptyText = mEmptyView.findViewById(R.id.emptyText);
        mEmptyText.setText(R.string.department_log_no_logs);

        // Only the start (pull-down) loading layout gets these labels.
        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        endLabels.setPullLabel(getString(R.string.main_dragforupdating));
        endLabels.setReleaseLabel(getString(R.string.main_droptoloading));
        endLabels.setRefreshingLabel(getString(R.string.main_loading));

        // Only a pull-down reloads data; the pull-up callback is empty.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
                refreshData();
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
            }
        });

        // The first load also goes through the delayed refresh animation rather than a direct
        // refreshData call.
        refresh();
    }

    @Override
    public void onDestroyView() {
        // Nulling the views lets the delayed runnables in refresh and setRefreshComplete see that
        // the view is gone and do nothing.
        mPullToRefreshListView = null;
        mListView = null;
        hideFloatHandle();
        super.onDestroyView();
    }

    /**
     * The toolbar button offers the other mode: in list mode a member button switches to the
     * grouped view, otherwise a list button switches back. Each click rebuilds the adapter and
     * re-runs both resets, so the button and the add handle follow the new mode.
     */
    protected void resetBarButton() {
        if (mIsListType) {
            super.setImageButton(R.layout.btn_member, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeListType(false);
                    createAdapter();
                    resetBarButton();
                    resetAddButton();
                }
            });
        } else {
            super.setImageButton(R.layout.btn_list, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeListType(true);
                    createAdapter();
                    resetBarButton();
                    resetAddButton();
                }
            });
        }
    }

    /**
     * The floating add button exists only in list mode; it opens the editor with a null record and
     * this fragment as the listener.
     */
    protected void resetAddButton() {
        if (mIsListType) {
            showFloatHandle(new FloatHandle.FloatHandleListener() {
                @Override
                public void onClick() {
                    pushZFragment(LogEditorFragment.newInstance(mDepartmentId, mDepartmentName, null, LogListFragment.this));
                }
            });
        } else {
            hideFloatHandle();
        }
    }

    /**
     * The mode is also written into the arguments, so a recreated fragment restores the chosen
     * view in onCreate.
     */
    protected void changeListType(boolean isListType) {
        mIsListType = isListType;
        getArguments().putBoolean(ARG_KEY_IS_LIST_TYPE, mIsListType);
    }

    /**
     * Swapping the adapter does not reload anything; both adapters read the same collections.
     */
    protected void createAdapter() {
        mAdapter = mIsListType ? new LogListAdapter() : new LogTeacherAdapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * After 500 ms the start mode is set and setRefreshing(true) starts the library's refresh,
     * which reaches onPullDownToRefresh and so refreshData. The null check covers a view destroyed
     * during the delay.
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

    protected void setRefreshComplete(int error) {
        // Error 0 or -5 shows the refresh-ended label and anything else the failure label;
        // refreshData loads data only on 0, so -5 shows the success label with the lists
        // unchanged.
        String msg = (error == 0 || error == -5) ? getString(R.string.main_refreshend) : getString(R.string.main_refresh_failed);
        mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(msg);
        // The label stays for 800 ms before the header closes. The empty view is attached only
        // after the first completed load, so the no-logs text is not shown while loading.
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

    protected void refreshData() {
        // The community id comes from CDBabyListFragment's static getter, and the history flag
        // selects which set of logs the server returns.
        LogUtils.queryLogList(CDBabyListFragment.getCommunityId(), mDepartmentId, mIsHistory, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(final long requestId, final String result, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // On any error the collections are left as they were, so the previous rows
                        // stay on screen.
                        if (error == 0) {
                            updateLogListByData(LogUtils.parseLogListByJson(result));
                        }
                        setRefreshComplete(error);
                    }
                });
            }
        });
    }

    /**
     * All three collections are cleared first, so the result replaces the old data rather than
     * merging with it.
     */
    private void updateLogListByData(JSONArray logs) {
        mLogRecordArray.clear();
        mMapRecorderArray.clear();
        mTeacherArray.clear();

        // A null or empty array leaves every collection empty and the list shows no rows.
        if (logs != null && logs.length() > 0) {
            for (int i = 0; i < logs.length(); ++i) {
                JSONObject jsonLog = logs.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (jsonLog != null) {
                    final LogRecord log = LogRecord.parse(jsonLog);
                    mLogRecordArray.add(log);

                    // The first record of a recordId opens its group and adds one recorder pair;
                    // later ones only append. For example, recordIds 7, 3, 7 give three flat rows,
                    // groups {7: [first, third], 3: [second]} and two pairs.
                    ArrayList<LogRecord> logRecords = mMapRecorderArray.get(log.recordId);
                    if (logRecords == null) {
                        logRecords = new ArrayList<>();
                        logRecords.add(log);
                        mMapRecorderArray.put(log.recordId, logRecords);
                        mTeacherArray.add(new Pair<>(log.recordName, log.recordId));
                    } else {
                        logRecords.add(log);
                    }
                }
            }
        }

        // String.compareTo orders by UTF-16 code unit and is case-sensitive, so "Zoe" sorts before
        // "amy".
        Collections.sort(mTeacherArray, new Comparator<Pair<String, Integer>>() {
            @Override
            public int compare(Pair<String, Integer> record1, Pair<String, Integer> record2) {
                return record1.first.compareTo(record2.first);
            }
        });

        // Only the adapter that is current is notified; the other is rebuilt from the same data
        // when the mode changes.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int positionIndex, long id) {
        if (mListView == null) {
            return;
        }
        // ListView positions count header views, so the position is shifted to an adapter index;
        // with one header, position 1 becomes index 0.
        positionIndex = positionIndex - mListView.getHeaderViewsCount();
        mAdapter.onItemClick(positionIndex);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int positionIndex, long id) {
        if (mListView == null) {
            return false;
        }
        positionIndex = positionIndex - mListView.getHeaderViewsCount();
        return mAdapter.onItemLongClick(positionIndex);
    }

    private void deleteLogRecord(final LogRecord logRecord) {
        // The progress dialog is registered under the tag "delete_log_progress", the same tag used
        // to hide it when the result arrives.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "delete_log_progress", true, 1000);

        LogUtils.deleteLog(CDBabyListFragment.getCommunityId(), mDepartmentId, logRecord.logId, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(final long requestId, final String result, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "delete_log_progress");

                        int msgID;
                        // Only a successful delete removes the record locally; a toast reports
                        // either outcome.
                        if (error == 0) {
                            onDeleteSuccess(logRecord);
                            msgID = R.string.delete_success;
                        } else {
                            msgID = R.string.delete_fail;
                        }
                        ToastUtil.INSTANCE.show(msgID);
                    }
                });
            }
        });
    }

    /**
     * Hook for subclasses; LogTeacherFragment extends it to keep its arguments and its target
     * fragment in step.
     */
    protected void onDeleteSuccess(LogRecord logRecord) {
        removeListLog(mLogRecordArray, logRecord);
        removeTeacherLog(logRecord);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Matches by logId rather than by object identity, so a freshly parsed copy of a record still
     * finds its entry. Returns the first match, or -1 if there is none.
     */
    static int getRecordIndex(ArrayList<LogRecord> logRecords, LogRecord record) {
        for (int i = 0; i < logRecords.size(); ++i) {
            LogRecord log = logRecords.get(i);
            if (log.logId == record.logId) {
                return i;
            }
        }
        return -1;
    }

    static void removeListLog(ArrayList<LogRecord> logRecords, LogRecord record) {
        int recordIndex = getRecordIndex(logRecords, record);
        if (recordIndex != -1) {
            logRecords.remove(recordIndex);
        }
    }

    /**
     * The replacement goes to the same index so the row keeps its position; a record that is not
     * found is not added.
     */
    static void exchangeListLog(ArrayList<LogRecord> logRecords, LogRecord remoteLog) {
        int recordIndex = getRecordIndex(logRecords, remoteLog);
        if (recordIndex != -1) {
            logRecords.remove(recordIndex);
            logRecords.add(recordIndex, remoteLog);
        }
    }

    /**
     * When a recorder's last log is removed, both the group and its pair are dropped and the row
     * disappears; otherwise only that row's count goes down.
     */
    protected void removeTeacherLog(LogRecord record) {
        ArrayList<LogRecord> recordList = mMapRecorderArray.get(record.recordId);
        if (recordList != null) {
            removeListLog(recordList, record);
            if (recordList.isEmpty()) {
                mMapRecorderArray.remove(record.recordId);
                // mTeacherArray is sorted by name, so look the teacher up by id
                for (int i = 0; i < mTeacherArray.size(); ++i) {
                    if (mTeacherArray.get(i).second == record.recordId) {
                        mTeacherArray.remove(i);
                        break;
                    }
                }
            }
        }
    }

    protected void exchangeTeacherLog(LogRecord remoteLog) {
        ArrayList<LogRecord> recordList = mMapRecorderArray.get(remoteLog.recordId);
        if (recordList != null) {
            exchangeListLog(recordList, remoteLog);
        }
    }

    /**
     * Called back by LogTeacherFragment after a delete there; it applies the same removal as a
     * local delete.
     */
    @Override
    public void onLogDeleted(LogRecord logRecord) {
        removeListLog(mLogRecordArray, logRecord);
        removeTeacherLog(logRecord);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * The changed record replaces its old copy by logId in the flat list and in its group; a logId
     * that is not present is ignored, so a log added elsewhere appears only after a refresh.
     */
    @Override
    public void onLogChanged(LogRecord remoteLog) {
        exchangeListLog(mLogRecordArray, remoteLog);
        exchangeTeacherLog(remoteLog);

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the row-view code shared by both adapters. getItem and getItemId return placeholders,
     * and clicks go through the subclasses' index-based handlers instead.
     */
    abstract class LogBaseAdapter extends BaseAdapter {
        class ViewHolder {
            TextView title;
            TextView detail;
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
            ViewHolder viewHolder;
            // A view is inflated only when none is recycled; the ViewHolder kept in the tag saves
            // the findViewById calls on reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_singleline_detail, null);
                viewHolder = new ViewHolder();
                viewHolder.title = convertView.findViewById(R.id.title);
                viewHolder.detail = convertView.findViewById(R.id.detail);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            setViewHolder(viewHolder, position);
            return convertView;
        }

        abstract void setViewHolder(ViewHolder viewHolder, int position);
        abstract void onItemClick(int positionIndex);
        abstract boolean onItemLongClick(int positionIndex);
    }

    class LogListAdapter extends LogBaseAdapter {
        @Override
        public int getCount() {
            return mLogRecordArray.size();
        }

        @Override
        void setViewHolder(LogBaseAdapter.ViewHolder viewHolder, int position) {
            LogRecord record = mLogRecordArray.get(position);
            String title = LogInfo.formatStartEndDateString(record.startTime, record.endTime);
            // A null detail clears any "confirmed" text left in a recycled row.
            String detail = record.isConfirmed ? getString(R.string.department_log_confirmed) : null;
            viewHolder.title.setText(title);
            viewHolder.detail.setText(detail);
        }

        @Override
        void onItemClick(int positionIndex) {
            LogRecord logRecord = mLogRecordArray.get(positionIndex);
            // Records without an originalLog do not open the editor.
            if (logRecord == null || logRecord.originalLog == null) {
                return;
            }
            pushZFragment(LogEditorFragment.newInstance(mDepartmentId, mDepartmentName, logRecord, LogListFragment.this));
        }

        @Override
        boolean onItemLongClick(int positionIndex) {
            final LogRecord logRecord = mLogRecordArray.get(positionIndex);
            if (logRecord == null) {
                return false;
            } else if (logRecord.isConfirmed && !EventOperation.isUnitManager()) {
                return false;
            }

            // The menu has a single item, so any pick means delete; the dialog is dismissed before
            // the request starts.
            ZDialogFragment.MenuDialogFragment.newInstance(0, new int[]{R.string.delete}, new ZDialogFragment.OnMenuClickListener() {
                @Override
                public void onClickItem(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteLogRecord(logRecord);
                }
            }
            ).show(requireFragmentManager(), "deleteLogMenu");

            return true;
        }
    }

    class LogTeacherAdapter extends LogBaseAdapter {
        @Override
        public int getCount() {
            return mTeacherArray.size();
        }

        @Override
        void setViewHolder(LogBaseAdapter.ViewHolder viewHolder, int position) {
            Pair<String, Integer> pair = mTeacherArray.get(position);
            ArrayList<LogRecord> logRecords = mMapRecorderArray.get(pair.second);
            // A missing group shows a count of 0.
            int count = (logRecords != null) ? logRecords.size() : 0;
            viewHolder.title.setText(pair.first);
            viewHolder.detail.setText(String.valueOf(count));
        }

        @Override
        void onItemClick(int positionIndex) {
            Pair<String, Integer> pair = mTeacherArray.get(positionIndex);
            ArrayList<LogRecord> logRecords =  mMapRecorderArray.get(pair.second);
            if (logRecords == null) {
                return;
            }

            // The group is handed to LogTeacherFragment, which serializes it into its arguments;
            // this fragment becomes its target so it receives onLogDeleted.
            pushZFragment(LogTeacherFragment.newInstance(pair.first, mDepartmentId, mDepartmentName, logRecords, LogListFragment.this));

        }

        @Override
        boolean onItemLongClick(int positionIndex) {
            // Returning true consumes the long press in grouped mode without showing a menu.
            return true;
        }
    }
}
