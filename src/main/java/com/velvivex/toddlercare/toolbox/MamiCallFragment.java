/*
 * Shows today's pickup-reminder events for the current community in a list. The data is fetched
 * when the view opens, every 30 seconds while the view exists, when the refresh button is tapped
 * and when a push callback arrives. queryPickupKidsEvent posts a request covering today, and its
 * callback rebuilds the shared mItems list, drops entries whose pickup time has passed, sorts the
 * rest and notifies the adapter, which reads mItems directly. onViewCreated starts the timer and
 * registers with the push singleton, and onDestroyView undoes both, so the two must stay paired.
 */
package com.velvivex.toddlercare.toolbox;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.MamiCallPushMessage;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MamiCallFragment extends ZFragment implements AdapterView.OnItemClickListener, MamiCallPushMessage.MamiCallPushDelegate {

    /**
     * Fragment-manager tag under which the info dialog is shown.
     */
    private static final String TAG_LIST_MAMI_CALL_ALERT = "TAG_LIST_MAMI_CALL_ALERT";
    /**
     * Delay in milliseconds between automatic queries.
     */
    private static final long REFRESH_RATE = 30000; //30 sec

    /**
     * A Handler made with no arguments runs its posts on the looper of the thread that constructs
     * the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Reposts itself after each query, so once started it repeats every REFRESH_RATE until
     * removeCallbacks in onDestroyView. It calls queryPickupKidsEvent directly, so timed queries
     * skip the offline toast, the progress dialog and the unread-flag reset done by onRefresh.
     */
    private Runnable refreshRun = new Runnable() {
        @Override
        public void run() {
            queryPickupKidsEvent();
            handler.postDelayed(this, REFRESH_RATE);
        }
    };

    /**
     * Shared by the network callback, which is the only writer, and the adapter, which reads it on
     * every getView.
     */
    private ArrayList<InfoItem> mItems = new ArrayList<InfoItem>();
    private ListView mListView;
    private MamiCallListAdapter mAdapter;
    /**
     * Added to the list's parent while GONE, and attached as the ListView's empty view only when
     * the first response arrives, so the no-data text cannot appear before then.
     */
    private View emptyView;

    public static MamiCallFragment newInstance() {
        Bundle args = new Bundle();
        MamiCallFragment fragment = new MamiCallFragment();
        fragment.setArguments(args);
        return fragment;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, and onViewCreated later adds emptyView to the parent of the
        // list inside this layout.
        return inflater.inflate(R.layout.listview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setBackButton();
        setCustomTitle(R.string.toolbox_mamicall_title);
        setRightLLView(R.layout.mamicall_actionbar_switch);
        // The action-bar switch layout's two buttons are reused: mode_list becomes the info button
        // and mode_graph becomes the refresh button.
        final ImageButton btn = (ImageButton)getRightLLView().findViewById(R.id.mode_list);
        // mutate gives this drawable its own state, so the white tint does not spread to other
        // users of the same resource.
        Drawable drawable = getResources().getDrawable(R.drawable.info).mutate();
        DrawableCompat.setTint(DrawableCompat.wrap(drawable), getResources().getColor(R.color.white));
        btn.setImageDrawable(drawable);
        final ImageButton refreshBtn = (ImageButton)getRightLLView().findViewById(R.id.mode_graph);
        refreshBtn.setImageResource(R.drawable.refresh);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog();
            }
        });
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });

        mListView = (ListView) view.findViewById(R.id.list);

        // Adding to mListView.getParent() requires the list in R.layout.listview to sit inside a
        // ViewGroup.
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.list_empty_view_top, null, false);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView emptyTextView = (TextView)emptyView.findViewById(R.id.emptyText);
        emptyTextView.setText(R.string.mami_call_no_data);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) mListView.getParent()).addView(emptyView);

        mListView.setDivider(getResources().getDrawable(R.drawable.inset_list_divider));
        mListView.setDividerHeight(1);
        mAdapter = new MamiCallListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Loads at once with a progress dialog, and the timer's first automatic query follows 30
        // seconds later.
        onRefresh();
        handler.postDelayed(refreshRun, REFRESH_RATE);
        // Registration that onDestroyView removes, so push callbacks stop once the view is gone.
        MamiCallPushMessage.sIntance.addDelegate(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MamiCallPushMessage.sIntance.delDelegate(this);
        // Without this, refreshRun would keep posting itself after the view is destroyed.
        handler.removeCallbacks(refreshRun);
    }

    /**
     * Attaches emptyView only once, and does nothing if the list is not created yet.
     */
    private void setEmptyView() {
        if (null != mListView) {
            if (mListView.getEmptyView() == null) {
                mListView.setEmptyView(emptyView);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a position outside the current mItems size.
        if (position >= 0 && position < mAdapter.getCount()) {
            InfoItem item = mAdapter.getItem(position);
            if (item != null) {
                onClickMessage(item);
            }
        }
    }

    private void onClickMessage(InfoItem item) {
        // TODO Click List Item
    }

    /**
     * When offline it only shows a toast, so no query runs and the unread flag stays set.
     * Otherwise it shows a progress dialog under the tag "MamiCallFragment", which the query
     * callback hides, and clears the "mamicall_unread_notify" preference.
     */
    public void onRefresh() {
        if (!Network.isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "MamiCallFragment", true);
        queryPickupKidsEvent();

        SPUtility.putBoolean("mamicall_unread_notify", false);
    }

    /**
     * The range covers the whole local calendar day: at 14:05 it runs from 00:00:00 to 23:59:59 of
     * that same day in the default time zone.
     */
    public void queryPickupKidsEvent() {
        int event_type = ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND.getEvent();

        GregorianCalendar now = new GregorianCalendar();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        GregorianCalendar startTime = new GregorianCalendar(year, month, day, 0, 0, 0);
        GregorianCalendar endTime = new GregorianCalendar(year, month, day, 23, 59, 59);

        // Sent as the QUERYBABYEVENT command to "kidsrun/service" for the community id held by
        // BabyData.
        Network.getInstance().postCommunityTask(
                ItofooProtocol.RequestCommand.QUERYBABYEVENT.getCommand(),
                "kidsrun/service",
                getQueryPickupKidsEventRangeRequest(event_type, startTime, endTime),
                BabyData.getInstance().getCommunityId(), new Network.OnOpResult() {
            @Override
            public void onOpResult(long requestId, String cmd, JSONObject joClient, int errorCode) {
                // The list is cleared on every response, errors included, so a failed query leaves
                // the list empty and the no-data view shows.
                mItems.clear();
                setEmptyView();

                // Also runs after timer queries that never showed the dialog.
                ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "MamiCallFragment");
                if (errorCode == 0) {
                    JSONArray events = Network.parseJSONArrayValue(joClient, "events");
                    if (events != null && events.length() > 0) {
                        for (int i = 0; i < events.length(); i++) {
                            try {
                                JSONObject joEvent = events.getJSONObject(i);
                                if (joEvent == null) continue;

                                JSONObject joBaby = Network.parseJSONObjectValue(joEvent, "baby");
                                JSONObject joEventInfo = Network.parseJSONObjectValue(joEvent, "event");
                                // Entries without both a "baby" and an "event" object are skipped.
                                if (joBaby == null || joEventInfo == null) continue;

                                InfoItem item = new InfoItem();
                                item.babyid = joBaby.optInt("babyid");
                                item.babyInfo = new BabyInformation(item.babyid);
                                item.babyInfo._name = joBaby.optString("babyname");
                                item.babyInfo._photo = joBaby.optString("babylogo");
                                item.babyInfo._departmentName = joBaby.optString("depname");
                                item.babyInfo._sex = joBaby.optString("babysex");

                                JSONObject joPickupTime = Network.parseJSONObjectValue(joEventInfo, "pickuptime");
                                GregorianCalendar cal = BabyEvent.parseDateTimeValue(joPickupTime);
                                // longTime drives both the expiry filter and the sort, while time
                                // is only the display text, for example "16:30".
                                item.longTime = cal.getTimeInMillis();
                                Date date = cal.getTime();
                                item.time = new SimpleDateFormat("HH:mm").format(date);
                                mItems.add(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Expired items are dropped before sorting: at 15:00 an item due at 14:30 is
                // removed and one due at 16:30 is kept.
                removeTimeout(mItems);
                Collections.sort(mItems);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Builds {"type": eventId, "range": {"date1": begin, "date2": end}}, with each date encoded by
     * BabyEvent.createJSONObject. On a JSONException it returns whatever fields were already set.
     */
    public JSONObject getQueryPickupKidsEventRangeRequest(int eventId, GregorianCalendar beginDate, GregorianCalendar endDate) {
        JSONObject joRequest = new JSONObject();
        JSONObject joRange = new JSONObject();
        try {
            joRequest.put("type", eventId);
            joRange.put("date1", BabyEvent.createJSONObject(beginDate));
            joRange.put("date2", BabyEvent.createJSONObject(endDate));
            joRequest.put("range", joRange);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return joRequest;
    }

    /**
     * The test is strict, so an item due exactly now is kept. iterator.remove deletes during
     * traversal without a ConcurrentModificationException.
     */
    public void removeTimeout(ArrayList<InfoItem> items) {
        GregorianCalendar now = new GregorianCalendar();
        Iterator<InfoItem> iterator = items.iterator();

        while (iterator.hasNext()) {
            InfoItem item = iterator.next();
            if (item.longTime < now.getTimeInMillis()) {
                iterator.remove();
            }
        }
    }
    /**
     * Ignores type and counts and always does a full refresh. When the fragment is not resumed,
     * the refresh is queued to run on resume.
     */
    @Override
    public void onPushMamiCallMessageChanged(int type, int count, int countForToday) {
        BaseFragment.DoItOnResume runnable = new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                onRefresh();
            }
        };
        if(!isResumed()) {
            addDoItOnResumeJob(runnable);
        }
        else {
            runnable.doIt();
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        WebImageView image;
        TextView tv_departmentName;
        TextView tv_name;
        TextView tv_time;
    }

    private class MamiCallListAdapter  extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public InfoItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when the ListView offers no recycled view.
            if (convertView == null) {
                convertView = getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.mamicall_listitem, null);
                holder = new ViewHolder();
                holder.tv_departmentName = (TextView) convertView.findViewById(R.id.tv_departmentName);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.image = (WebImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            InfoItem item = getItem(position);

            holder.tv_time.setText(item.time);

            BabyInformation baby = item.babyInfo;
            holder.tv_name.setText(baby._name);
            BabyUtility.displayBabyImageView(baby, holder.image);

            if (baby != null) {
                holder.tv_departmentName.setText(baby._departmentName);
            }

            return convertView;
        }
    }

    /**
     * One pickup reminder. Its sort order is defined by compareTo.
     */
    public static class InfoItem implements Comparable<InfoItem> {
        public long longTime;
        public String time;
        public int babyid;
        public BabyInformation babyInfo;

        /**
         * Sorts by descending pickup time, with ties broken by ascending babyid: 17:00 comes
         * before 16:00, and two items at 16:00 with ids 3 and 7 give 3 first.
         */
        @Override
        public int compareTo(InfoItem another) {
            if (longTime > another.longTime) {
                return -1;
            } else if (longTime < another.longTime) {
                return 1;
            } else {
                return babyid - another.babyid;
            }
        }
    }

    /**
     * Both button handlers are empty, so the dialog only displays the tip text and closes.
     */
    public void showAlertDialog() {
        ZDialogFragment.ZAlertDialogFragment alertDialog = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.mami_call_tip_info,
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                });
        alertDialog.show(getFragmentManager(), TAG_LIST_MAMI_CALL_ALERT);
    }
}
