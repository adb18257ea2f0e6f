/*
 * Shows the logs of a single recorder as a flat list, with no server load and no pull-to-refresh.
 * The records arrive as a JSON string in the arguments and are parsed into the inherited flat list
 * in onCreate. Empty overrides remove the toolbar toggle and the add button. After a delete, the
 * remaining records are written back into the arguments and the list fragment set as target is
 * told through onLogDeleted.
 */
package com.velvivex.toddlercare.toolbox.departmentlog;

import android.os.Bundle;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.toolbox.departmentlog.data.LogRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogTeacherFragment extends LogListFragment {
    static final String ARG_KEY_TITLE = "arg_key_title";
    static final String ARG_KEY_DATA = "arg_key_data";

    /**
     * Encodes each record with encodeToProtocol and turns the array into a single string that can
     * be stored in a Bundle.
     */
    static String convertData(ArrayList<LogRecord> logRecords) {
        JSONArray jsonLogRecords = new JSONArray();
        for (LogRecord logRecord : logRecords) {
            jsonLogRecords.put(logRecord.encodeToProtocol());
        }
        return Network.encodeJSONArray(jsonLogRecords);
    }

    /**
     * A null or empty parse result gives an empty list rather than null.
     */
    static ArrayList<LogRecord> parseData(String jsonLogRecords) {
        ArrayList<LogRecord> logRecords = new ArrayList<>();
        JSONArray jsonLogs = Network.parseJSONArray(jsonLogRecords);
        if (jsonLogs != null && jsonLogs.length() > 0) {
            for (int i = 0; i < jsonLogs.length(); ++i) {
                JSONObject jsonLog = jsonLogs.optJSONObject(i);
                logRecords.add(LogRecord.parse(jsonLog));
            }
        }
        return logRecords;
    }

    public static LogTeacherFragment newInstance(String title, int depid, String name, ArrayList<LogRecord> logRecords, LogListFragment listFragment) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_TITLE, title);
        args.putInt(ARG_KEY_DEPARTMENT_ID, depid);
        args.putString(ARG_KEY_DEPARTMENT_NAME, name);
        args.putString(ARG_KEY_DATA, convertData(logRecords));
        args.putBoolean(ARG_KEY_IS_HISTORY, false);
        args.putBoolean(ARG_KEY_IS_LIST_TYPE, true);
        LogTeacherFragment fragment = new LogTeacherFragment();
        fragment.setArguments(args);
        // The target is the list fragment that receives deletions made here.
        fragment.setTargetFragment(listFragment, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // super.onCreate has already read the shared keys; the list is filled from the stored data
        // instead of the network.
        mLogRecordArray.clear();
        String data = args.getString(ARG_KEY_DATA);
        if (data != null) {
            mLogRecordArray.addAll(parseData(data));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super.onViewCreated already runs the overridden refresh, createAdapter and reset
        // methods; the department title is then replaced by the recorder's title.
        super.onViewCreated(view, savedInstanceState);

        super.setCustomTitle(getArguments().getString(ARG_KEY_TITLE));
        // With pulling disabled, refreshData can never be triggered here.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    protected void refresh() {
        // Without a network load nothing else attaches the empty view, so it is attached at once.
        if (mListView.getEmptyView() == null) {
            mListView.setEmptyView(mEmptyView);
        }
    }

    @Override
    protected void createAdapter() {
        mAdapter = new LogListAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void resetBarButton() {
    }

    @Override
    protected void resetAddButton() {
    }

    @Override
    protected void onDeleteSuccess(LogRecord logRecord) {
        super.onDeleteSuccess(logRecord);

        // The inherited removal finds no group here because mMapRecorderArray is never filled. The
        // remaining list is saved back into the arguments so a recreated fragment shows the
        // current records.
        getArguments().putString(ARG_KEY_DATA, convertData(mLogRecordArray));
        LogListFragment listFragment = (LogListFragment) getTargetFragment();
        if (listFragment != null) {
            listFragment.onLogDeleted(logRecord);
        }
    }
}
