/*
 * Shows one day's health-check records for a community as a pull-to-refresh list, in either guest
 * or staff mode depending on the isGuest flag. queryHealthList fetches the records for mCalendar's
 * day, keeps one record per user_id in mItems and sorts them with the comparator for the current
 * mode. updateCount then refreshes a header line, and the inner adapter renders mItems directly.
 * Long-press deletes a record, a tap opens it in HealthGuestFragment, and a floating button for
 * adding a guest record appears only in guest mode on today. updateCount and the query callbacks
 * use the header view and adapter built in onViewCreated, so the view must exist before
 * setCalendar or a refresh runs.
 */
package com.velvivex.toddlercare.children;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.Keeper;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.Event;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;
import com.velvivex.toddlercare.data.event.ToddlerEvent;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
import com.velvivex.toddlercare.toddler.event.HealthGuestFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list click, long-click and user-info listener; the user-info delegate is
 * registered in onCreate and removed in onDestroy.
 */
public class ToddlerHealthListFragment extends ZFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, UserInfoList.IUserInfoListDelegate {
    private ToddlerHealthListAdaper mAdapter;
    /**
     * Backing list shared by the adapter, the count header, sorting and deletion; after a
     * successful query it holds at most one record per user_id.
     */
    private ArrayList<JSONObject> mItems = new ArrayList<>();
    public static final String ARG_KEY_CALENDAR = "calendar";
    public static final String ARG_KEY_ISGUEST = "isGuest";
    /**
     * Day being shown, always a private clone so later changes to the caller's calendar do not
     * leak in.
     */
    private GregorianCalendar mCalendar;

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private boolean isGuest;
    /**
     * Day shown before the latest setCalendar; on a failed query it decides whether the old rows
     * must be cleared.
     */
    private GregorianCalendar mOldCalendar;
    private TextView tv_count;

    /**
     * The calendar goes into the arguments as a Serializable and is cloned back out in
     * onViewCreated.
     */
    public static ToddlerHealthListFragment newInstance(GregorianCalendar calendar, boolean isGuest) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_KEY_CALENDAR, calendar);
        args.putBoolean(ARG_KEY_ISGUEST, isGuest);

        ToddlerHealthListFragment fragment = new ToddlerHealthListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Staff order puts managers first, then ascending user_id; e.g. a manager with id 9 sorts
     * before a non-manager with id 2, and non-managers 5 and 3 come out as 3, 5.
     */
    public final Comparator<JSONObject> mStaffComparator = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject s1, JSONObject s2) {
            boolean isManager_1 = Network.parseBooleanExValue(s1, "ismanager", false);
            boolean isManager_2 = Network.parseBooleanExValue(s2, "ismanager", false);
            if (isManager_1 && !isManager_2) {

                return -1;
            } else if (!isManager_1 && isManager_2) {

                return 1;
            }
            return(Network.parseIntValue(s1, "user_id", 0) > Network.parseIntValue(s2, "user_id", 0)) ? 1 : -1;
        }
    };

    /**
     * Guest order is newest created_time first, with records whose time cannot be parsed placed
     * last.
     */
    public final Comparator<JSONObject> mGuestComparator = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject s1, JSONObject s2) {
            GregorianCalendar cal_1 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(s1, "created_time"));
            GregorianCalendar cal_2 = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(s2, "created_time"));
            if (cal_1 == null || cal_2 == null) {
                // Two unparseable times compare equal; if only s1 is missing it returns 1, pushing
                // s1 after s2.
                return cal_1 == cal_2 ? 0 : (cal_1 == null ? 1 : -1);
            }
            return cal_2.compareTo(cal_1);
        }
    };

    public ToddlerHealthListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate lets onUserInfoChanged redraw rows when profile data arrives; onDestroy
        // removes it so the singleton stops calling back into a destroyed fragment.
        UserInfoList.getInstance().addDelegate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserInfoList.getInstance().delDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pulltorefreshlistview, null);
        view.setBackgroundColor(getResources().getColor(R.color.white));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cloned so setCalendar can replace mCalendar without touching the Bundle's copy.
        mCalendar = (GregorianCalendar)((GregorianCalendar) getArguments().getSerializable(ARG_KEY_CALENDAR)).clone();
        // If the argument is absent, guest mode is the default.
        isGuest = getArguments().getBoolean(ARG_KEY_ISGUEST, true);
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
        // Only the pull-down-from-top gesture is enabled; there is no load-more at the bottom.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ILoadingLayout startLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getString(R.string.main_dragforupdating));// 刚下拉时，显示的提示
        startLabels.setReleaseLabel(getString(R.string.main_droptoloading));// 释放立即刷新
        startLabels.setRefreshingLabel(getString(R.string.main_loading));// 刷新时
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // When offline the spinner is closed at once, otherwise the list would stay stuck
                // in the refreshing state with no request running.
                if (!Network.isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                    mPullToRefreshListView.onRefreshComplete();
                    return;
                }
                // No progress dialog here because the pull header already shows loading.
                queryHealthList(mCalendar, false);
            }
        });

        mListView = mPullToRefreshListView.getRefreshableView();

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mAdapter = new ToddlerHealthListAdaper();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Header row holding the count text; because it occupies list position 0, the click
        // handlers subtract getHeaderViewsCount() before indexing the adapter.
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv_count = new TextView(getActivity());
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llParams.gravity = Gravity.CENTER;
        tv_count.setLayoutParams(llParams);
        tv_count.setPadding(20, 16, 20, 16);
        tv_count.setTextSize(18);
        ll.addView(tv_count);
        mListView.addHeaderView(ll);

        showFloatHandler();

        // Runs with mItems still empty, so the header starts with zero counts until a query
        // returns.
        updateCount();
    }

    /**
     * Sets the mode before delegating so the float handle check and the query URL both use the new
     * mode.
     */
    public void setCalendar(GregorianCalendar calendar, boolean isGuest) {
        this.isGuest = isGuest;
        setCalendar(calendar);
    }

    public void setCalendar(GregorianCalendar calendar) {
        // Keeps the previous day for the failure branch of queryHealthList; with no previous day,
        // the current time is used.
        if (mCalendar != null) {
            mOldCalendar = (GregorianCalendar)mCalendar.clone();
        } else {
            mOldCalendar = new GregorianCalendar();
        }
        mCalendar = (GregorianCalendar) calendar.clone();
        boolean isToday = CalendarUtility.isToday(mCalendar);
        // The add button is offered only to guests viewing today; any other combination removes
        // it.
        if (isGuest && isToday) {
            showFloatHandler();
        } else {
            hideFloatHandler();
        }
        // A day change shows the delayed progress dialog, unlike a pull refresh.
        queryHealthList(mCalendar, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideFloatHandler();
    }

    /**
     * Does nothing when not hosted by an action-bar activity or outside guest-today mode. A tap
     * first blocks trial accounts (getTrial() == 1) and expired community authorization with their
     * dialogs, and only then opens the add screen.
     */
    public void showFloatHandler() {
        if (this.getActionBarBaseActivity() == null) {
            return;
        }
        boolean isToday = CalendarUtility.isToday(mCalendar);
        if (!isGuest || !isToday) return;
        this.getActionBarBaseActivity().showFloatHandle(new FloatHandle.FloatHandleListener() {
            @Override
            public void onClick() {
                if (Network.getInstance().getTrial() == 1) {
                    CommunityTrailUtils.showApplyTipsDialog(getActivity());
                    return;
                }
                if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                    CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                    return;
                }

                int communityId = BabyData.getInstance().getCommunityId();
                // Opens the editor for a new record: owner 0, no existing event and no date.
                HealthGuestFragment f = (HealthGuestFragment) HealthGuestFragment.newInstance(communityId, 0, Event.ET_Health, null, null, isGuest, null);
                pushZFragment(f);
            }
        });
    }

    public void hideFloatHandler() {
        if (this.getActionBarBaseActivity() == null) {
            return;
        }
        this.getActionBarBaseActivity().hideFloatHandle();
    }

    /**
     * Shows a completed or failed label (resultCode 0 means success) and closes the header 800 ms
     * later so the label stays readable. The isAdded check guards getString, which needs an
     * attached context.
     */
    private void onRefreshComplete(int resultCode) {
        if (!isAdded()) {
            return;
        }
        String label = getString(R.string.pull_to_refresh_loading);

        if (resultCode == 0) {
            label = getString(R.string.pull_to_refresh_completed);
        } else {
            label = getString(R.string.pull_to_refresh_refresh_failed);
        }

        mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(label);

        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.onRefreshComplete();
            }
        }, 800);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 1 with one header maps to adapter item 0; taps on the header or beyond the data
        // are ignored.
        if (position >= mListView.getHeaderViewsCount() && position-mListView.getHeaderViewsCount() < mAdapter.getCount()) {
            JSONObject msg = mAdapter.getItem(position-mListView.getHeaderViewsCount());
            if (msg != null) {
                onClickMessage(msg);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the press unconsumed for the header, records without an "id", and
        // records EventOperation does not allow deleting.
        if (position < mListView.getHeaderViewsCount()) {
            return false;
        }
        final JSONObject msg = mAdapter.getItem(position-mListView.getHeaderViewsCount());
        if (msg == null || !msg.has("id")) {
            return false;
        }
        final ToddlerEvInfo evInfo = new ToddlerEvInfo("health", msg);
        if (!EventOperation.canDelete(evInfo)) {
            return false;
        }
        ZDialogFragment.MenuDialogFragment f = ZDialogFragment.MenuDialogFragment.newInstance("", R.array.menu_delete, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface whichButton, int which) {
                // Guest records are deleted with id 0, which removes the row. Staff records pass
                // their user_id, which keeps the row as a blank entry for that person.
                if (isGuest) {
                    deleteEvent(0, evInfo);
                } else {
                    deleteEvent(msg.optInt("user_id"), evInfo);
                }
            }
        });
        f.show(getFragmentManager(), "delete_event_menu");
        return true;
    }

    private void deleteEvent(final int toddlerId, final ToddlerEvInfo evInfo){
        if (!Network.isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // If the fragment is detached, only the error is reported, through the application
        // context; otherwise the result waits until the fragment is resumed so views and
        // getActivity() are available.
        ToddlerEvent.sInstance.submitDeleteEvent(toddlerId, evInfo, new Network.OnJsonResult(){
            @Override
            public void onJsonResult(long requestId, final String jsonStr, final int error) {
                if(ToddlerHealthListFragment.this.isDetached()){
                    BaseApplication app = BaseApplication.sharedApplication();
                    showDeleteError(app, error);
                }else{
                    runOnResume(new BaseFragment.DoItOnResume() {
                        @Override
                        public void doIt() {
                            if(error == 0){
                                if(toddlerId == 0){
                                    // JSONObject uses identity equality, so this removes the row
                                    // only when evInfo.json is the same object that was taken from
                                    // mItems.
                                    mItems.remove(evInfo.json);
                                }else{
                                    // keep only the identity fields so the row stays as an empty record
                                    ArrayList<String> allowKeyList = new ArrayList<>();
                                    allowKeyList.add("name");
                                    allowKeyList.add("photo");
                                    allowKeyList.add("user_id");
                                    allowKeyList.add("ismanager");
                                    // Keys to drop are collected first and removed afterwards so
                                    // the object is not modified while its key iterator is in use.
                                    Iterator<String> iterator = evInfo.json.keys();
                                    ArrayList<String> removeKeys = new ArrayList<>();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        if (allowKeyList.contains(key)) {
                                            continue;
                                        }
                                        removeKeys.add(key);
                                    }

                                    for (String k : removeKeys) {
                                        evInfo.json.remove(k);
                                    }
                                }
                                updateCount();
                                mAdapter.notifyDataSetChanged();
                            }
                            // Called on success too; showDeleteError returns immediately for error
                            // 0.
                            showDeleteError(getActivity(),error);
                        }
                    });
                }
            }
        });
    }

    /**
     * 403 shows a permission alert. Any other non-zero code shows a toast, and 400 also triggers a
     * pull refresh after 500 ms so the list is reloaded from the server.
     */
    private void showDeleteError(Context c, int error){
        if (error == 0) {
            return;
        }

        if (error == 403) {
            ZDialogFragment.showAlert(this, R.string.event_modify_1076, "show_delete_error_1076");
        } else {
            if (error == 400) {
                if (mPullToRefreshListView != null) {
                    mPullToRefreshListView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Re-checked because the view may be gone when the delayed task runs.
                            if(mPullToRefreshListView == null){
                                return;
                            }
                            mPullToRefreshListView.setRefreshing(true);
                        }
                    }, 500);
                }
            }
            Toast toast = Toast.makeText(c, R.string.delete_fail, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns silently when offline; the pull handler shows its own toast for that case. The
     * progress dialog is delayed by 1000 ms so fast responses never flash it.
     */
    public void queryHealthList(final GregorianCalendar calendar, boolean isShowProgress) {
        if (!Network.isNetworkConnected()) {
            return;
        }
        if(isShowProgress) {
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "query_health_list_dialog", true, 1000);
        }
        // Range bounds come from BabyEvent.getIntDate and are sent as whole seconds, e.g.
        // 1,700,000,000,000 ms becomes 1,700,000,000.
        GregorianCalendar calendarStart = BabyEvent.getIntDate(calendar, true);
        GregorianCalendar calendarEnd = BabyEvent.getIntDate(calendar, false);
        int communityId = BabyData.getInstance().getCommunityId();
        // Mode flag, 1 for guests and 0 for staff, sent both in the URL path and as a parameter.
        int identify = isGuest ? 1 : 0;
        String url = Network.getInstance().getDomainSSLService() + "/v1" + String.format("/teacher/health/list/%d/%d/", communityId, identify);
        ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("communityid", communityId));
        params.add(new Pair<String, Object>("identify", identify));
        params.add(new Pair<String, Object>("start", calendarStart.getTimeInMillis()/1000));
        params.add(new Pair<String, Object>("end", calendarEnd.getTimeInMillis()/1000));

        Network.getInstance().jsonCommunityAppGet(communityId, url, params, new Network.OnJsonResult() {

            @Override
            public void onJsonResult(long requestId, final String jsonStr, final int error) {
                // The response is applied only once the fragment is resumed, so list and dialog
                // updates never touch a stopped fragment.
                runOnResume(new BaseFragment.DoItOnResume() {

                    @Override
                    public void doIt() {

                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "query_health_list_dialog");
                        if (error == 0) {

                            // A successful response replaces the whole list rather than merging
                            // into it.
                            mItems.clear();
                            ArrayList<Integer> list = new ArrayList<Integer>();
                            JSONObject root = Network.parseJSONObject(jsonStr);
                            JSONArray ja = Network.parseJSONArrayValue(root, "res");
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject healthRecord = ja.optJSONObject(i);
                                int userId = Network.parseIntValue(healthRecord, "user_id", 0);
                                String photo = Network.parseStringValue(healthRecord, "photo", null);
                                String userName = Network.parseStringValue(healthRecord, "username", null);
                                // Only the first record returned for each user_id is kept; e.g.
                                // two records for user 7 yield one row. Records without user_id
                                // all count as id 0, so only the first of them survives.
                                if (!list.contains(userId)) {
                                    mItems.add(healthRecord);
                                    list.add(userId);
                                }

                                // Staff rows without a photo request the user's profile unless it
                                // has already arrived through onUserInfoChanged; the check runs
                                // for duplicate records too.
                                if(!isGuest && TextUtils.isEmpty(photo) && !mQueryedList.contains(userId)) {
                                    UserInfoList.queryUserInfo(userId);
                                }
                            }
                            sort();

                            updateCount();
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // On failure, rows are cleared only if the day changed since the last
                            // setCalendar, so the previous day's records are never shown under a
                            // new date. A failed refresh of the same day keeps the existing rows.
                            boolean isSameDayOfMonth = CalendarUtility.isSameDay(mCalendar, mOldCalendar);
                            if(!isSameDayOfMonth && isAdded()){
                                mItems.clear();

                                updateCount();
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        // Only a pull refresh needs its header label updated and closed; the
                        // dialog path was already handled above.
                        if (mPullToRefreshListView != null && mPullToRefreshListView.isRefreshing()) {
                            onRefreshComplete(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * The format string receives two numbers, the row count and the rows whose event has
     * hassymptom true; e.g. 5 rows with 2 symptomatic gives format(txt, 5, 2).
     */
    private void updateCount() {
        String txt = isGuest ? getString(R.string.toddler_event_health_guest_symptom_count) : getString(R.string.toddler_event_health_staff_symptom_count);
        int symptomCountTotal = 0;
        for (JSONObject item : mItems) {
            JSONObject event = Network.parseJSONObjectValue(item, "event");
            if (Network.parseBooleanExValue(event, "hassymptom", false)) {
                symptomCountTotal++;
            }
        }
        tv_count.setText(String.format(txt, mItems.size(), symptomCountTotal));
    }

    private void sort() {
        // Guests are ordered by time and staff by role and id, matching the two comparators above.
        Collections.sort(mItems, this.isGuest ? mGuestComparator : mStaffComparator);
    }

    /**
     * Users whose profile has arrived; it stops repeat profile queries and repeat redraws for the
     * same user.
     */
    ArrayList<Integer> mQueryedList = new ArrayList<>();
    @Override
    public void onUserInfoChanged(UserInfo info) {
        if(info == null){
            return;
        }
        // Duplicate notifications for a user already seen are ignored.
        if(!mQueryedList.contains(info.userId)){
            mQueryedList.add(info.userId);
            if (mAdapter != null){
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads mItems directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class ToddlerHealthListAdaper extends BaseAdapter {

        private final class ViewHolder {
            TextView tv_name;
            TextView tv_time;
            TextView tv_temperature;
            TextView tv_symptom;
            WebImageView image;
            TextView tv_qr;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows reuse their ViewHolder from the tag instead of repeating the
            // findViewById lookups.
            if (convertView == null) {
                convertView = getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.toddler_health_listitem, null);
                holder = new ViewHolder();

                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_temperature = (TextView) convertView.findViewById(R.id.tv_temperature);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tv_qr = (TextView) convertView.findViewById(R.id.tv_qr);
                holder.tv_symptom = (TextView) convertView.findViewById(R.id.tv_symptom);
                holder.image = (WebImageView) convertView.findViewById(R.id.image);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject healthRecord = getItem(position);
            int userId = Network.parseIntValue(healthRecord, "user_id", 0);
            Keeper keeper = KeeperList.getInstance().getKeeperById(userId);

            String tmpName = Network.parseStringValue(healthRecord, "name", null);
            String tmpPhoto = Network.parseStringValue(healthRecord, "photo", null);
            String tmpSex = Network.parseStringValue(healthRecord, "sex", null);

            // A known keeper overrides the record's name, photo and sex; an empty first name falls
            // back to the keeper's user name.
            if(keeper != null){
                tmpName = keeper.firstName;
                if (TextUtils.isEmpty(tmpName)) {
                    tmpName = keeper.userName;
                }
                tmpPhoto = keeper.logo;
                tmpSex = keeper.sex;
            }

            holder.tv_name.setText(tmpName);

            String timeStr = getTimeStr(healthRecord);
            holder.tv_time.setText(timeStr);
            // Hidden entirely when there is neither an arrival nor a departure time.
            holder.tv_time.setVisibility(!TextUtils.isEmpty(timeStr) ? View.VISIBLE : View.GONE);

            String resource = Network.parseStringValue(healthRecord, "resource", null);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the QR
            // marker shows.
            holder.tv_qr.setVisibility("qr".equals(resource) ? View.VISIBLE : View.INVISIBLE);

            JSONObject eventJson = Network.parseJSONObjectValue(healthRecord, "event");
            SpannableStringBuilder temperatureStr = getTemperatureStr(eventJson);
            holder.tv_temperature.setText(temperatureStr);

            // The symptom label appears only when temperature readings exist; otherwise it is
            // cleared so a recycled row does not keep stale text.
            if (!TextUtils.isEmpty(temperatureStr)) {
                if (Network.parseBooleanExValue(eventJson, "hassymptom", false)) {
                    holder.tv_symptom.setText(R.string.toddler_event_health_symptom_has);
                    holder.tv_symptom.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                } else {
                    holder.tv_symptom.setText(R.string.toddler_event_health_symptom_no);
                    holder.tv_symptom.setTextColor(ContextCompat.getColor(getContext(), R.color.listitem_detail));
                }
            } else {
                holder.tv_symptom.setText(null);
            }

            BabyUtility.displayToddlerLogoView(tmpPhoto, holder.image);
            int defaultLogo = 0;

            // Guests always get the visitor icon. For staff, managers and the current user get the
            // toddler icon and others get an icon by sex, and a banned user overrides all of
            // these.
            if (isGuest) {
                defaultLogo = R.drawable.ic_visitor;
            } else {
                boolean isManager = Network.parseBooleanExValue(healthRecord, "ismanager", false);
                if (isManager || userId == Network.getInstance().getUserId()) {
                    defaultLogo = R.drawable.toddler;
                } else {
                    defaultLogo = "male".equals(tmpSex) ? R.drawable.ic_maleteacher : R.drawable.ic_femaleteacher;
                }
                if(UserInfoList.getInstance().isBannedUser(userId)) {
                    defaultLogo = R.drawable.no_rule;
                }
            }
            holder.image.setRound(true);
            holder.image.setImageURL(BabyUtility.formatPhotoUrl(tmpPhoto), defaultLogo, defaultLogo);

            return convertView;
        }

        /**
         * Both times give "arrive~depart" in the device's time format, and one time uses the
         * matching arrive or depart string. Neither time gives null, which hides the view.
         */
        private String getTimeStr(JSONObject healthRecord) {
            JSONObject ariiveTimeJson = Network.parseJSONObjectValue(healthRecord, "arrive");
            JSONObject departTimeJson = Network.parseJSONObjectValue(healthRecord, "depart");
            if (ariiveTimeJson == null && departTimeJson == null) {
                return null;
            }
            GregorianCalendar arriveTime = BabyEvent.parseDateTimeValue(ariiveTimeJson);
            GregorianCalendar departTime = BabyEvent.parseDateTimeValue(departTimeJson);
            if (arriveTime != null && departTime != null) {
                return DateFormat.getTimeFormat(getActivity()).format(arriveTime.getTime()) + "~" + DateFormat.getTimeFormat(getActivity()).format(departTime.getTime());
            } else if (arriveTime != null && departTime == null) {
                return String.format(getString(R.string.toddler_event_health_arrive), DateFormat.getTimeFormat(getActivity()).format(arriveTime.getTime()));
            } else if (arriveTime == null && departTime != null) {
                return String.format(getString(R.string.toddler_event_health_depart), DateFormat.getTimeFormat(getActivity()).format(departTime.getTime()));
            }
            return null;
        }

        /**
         * Joins the readings with commas, each formatted to one decimal with ℃, using "36.5" for a
         * reading without a value. Returns null when there are no readings.
         */
        private SpannableStringBuilder getTemperatureStr(JSONObject eventJson) {
            JSONArray temperatureJarray = Network.parseJSONArrayValue(eventJson, "temperature");
            if (temperatureJarray != null && temperatureJarray.length() > 0) {
                String temperatureStr = "";
                for (int i = 0; i < temperatureJarray.length(); i++) {
                    JSONObject temperatureJson = temperatureJarray.optJSONObject(i);
                    String tmpTemperature = Network.parseStringValue(temperatureJson, "temperature", "36.5");
                    temperatureStr += i == 0 ? "" : ",";
                    temperatureStr += String.format("%.1f℃", Double.valueOf(tmpTemperature));
                }
                SpannableStringBuilder builder = new SpannableStringBuilder(temperatureStr);
                String prefix = "";
                // highlight temperatures above 37.5 in red
                for (int i = 0; i < temperatureJarray.length(); i++) {
                    JSONObject temperatureJson = temperatureJarray.optJSONObject(i);
                    String tmpTemperature = Network.parseStringValue(temperatureJson, "temperature", "36.5");
                    double temperature = Double.valueOf(tmpTemperature);
                    String tmpTemperatureStr = String.format("%.1f℃", temperature);
                    if(temperature > 37.5) {
                        int start = prefix.length() + (i == 0 ? 0 : 1);
                        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), start, start+tmpTemperatureStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    prefix += (i == 0 ? "" : ",") + tmpTemperatureStr;
                }
                return builder;
            }
            return null;
        }
    }

    /**
     * The record is copied through toString so the detail screen works on its own object, not the
     * list entry. Guests pass owner 0 and staff pass the record's user_id. Without an event date,
     * guests use the current time and staff use the shown day.
     */
    private void onClickMessage(JSONObject msg) {
        try {
            int communityId = BabyData.getInstance().getCommunityId();
            JSONObject evJson = new JSONObject(msg.toString());
            ToddlerEvInfo toddlerEvInfo = new ToddlerEvInfo("health", evJson);
            int owner = Network.parseIntValue(msg, "user_id", 0);
            HealthGuestFragment f = (HealthGuestFragment) HealthGuestFragment.newInstance(communityId, isGuest ? 0 : owner, Event.ET_Health,
                    toddlerEvInfo, toddlerEvInfo.getEventDate() == null ? (isGuest ? new GregorianCalendar() : (GregorianCalendar) mCalendar.clone()) : toddlerEvInfo.getEventDate(), isGuest, null);
            pushZFragment(f);
        } catch (JSONException e) {

            // A JSON parse failure only logs and leaves the screen unchanged.
            e.printStackTrace();
        }
    }

}
