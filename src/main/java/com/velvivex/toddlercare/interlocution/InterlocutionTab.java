/*
 * Builds the question-and-answer tab as a pull-to-refresh list of count rows: unread and all
 * topics, community groups, personal groups, classes or children, vehicle groups and a closing
 * tip. Permission checks at view creation pick the mode: full topic counts, or vehicle groups
 * only. The list is rebuilt from the Interlocution, GroupList and BabyData singletons whenever
 * their observers, the network receiver or push delegates call back. A refresh runs as a chain: a
 * one-shot timer or a push calls refresh(), the list enters its refreshing state, the pull
 * listener starts the queries, and the query results call onRefreshComplete to close the
 * indicator. Two list headers, a network error and a medicine reminder, share one container and
 * are never shown together.
 */
package com.velvivex.toddlercare.interlocution;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMPush;
import com.velvivex.itofoolibrary.interlocution.CreateTopic;
import com.velvivex.itofoolibrary.interlocution.TopicCountType;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.NetWorkStateReceiver;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.WidgetUtility;
import com.velvivex.toddlercare.MapFavorConfig;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.chat.ToddlerChatFragment;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.common.SelectBabyFragment;
import com.velvivex.toddlercare.data.Community;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.data.MedicineRemind;
import com.velvivex.toddlercare.home.TabItemFragment;
import com.velvivex.toddlercare.schoolbus.group.GroupChatFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Serves as the observer or delegate for topic counts, unread counts, baby pushes, group list
 * changes, medicine reminder times, network state and baby selection, so each of those sources can
 * drive a redraw of the same mItems list.
 */
public class InterlocutionTab extends TabItemFragment implements
        Interlocution.QueryTopicCountObserver, Interlocution.QueryUnreadMsgCountObserver,
        BabyPushMessage.ToddlerCarePushDelegate, GroupList.IGroupListDelegate, GroupList.IGroupPushDelegate, GroupList.IGroupReadChangedDelegate ,
        MedicineRemind.MedicineTimeDelegate, NetWorkStateListener, SelectBabyFragment.OnClickBabyListener{
    /**
     * Tag for the alert shown by checkPermission when question-and-answer access is denied.
     */
    public static final String TAG_DLG_NO_PERMISSION = "dlg_no_permission";

    /**
     * View type ids handed to ZListView; the unread, all-topic, personal-group and toddler items
     * all share ItemViewType_TopicCountItem, and both group item kinds share
     * ItemViewType_GroupItem.
     */
    static final int ItemViewType_TipItem = 20;
    static final int ItemViewType_TopicCountItem = 21;
    static final int ItemViewType_CommunityItem = 22;
    static final int ItemViewType_DepartmentItem = 23;
    static final int ItemViewType_BabyItem = 24;
    static final int ItemViewType_GroupItem = 25;

    /**
     * Passed to ZListView as its view type count; every type id above is below this value.
     */
    static final int ItemViewCount = 26;

    private PullToRefreshListView mPullToRefreshListView;
    private ZListView mZListView;
    private ListView mListView;
    /**
     * Backing list for mZListView; it is cleared and refilled by setCounts and
     * setCountWithNoPermission, then notifyDataSetChanged makes the list show the new rows.
     */
    private final ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();
    /**
     * The four fixed count items are created once in onCreate and added to mItems again on each
     * rebuild, so their counts outlive a view rebuild.
     */
    private UnreadTopicCountItem mUnreadCountItem;
    private AllTopicCountItem mAllCountItem;
    private CommunityCountItem mCommunityCountItem;
    private CommunityPersonGroupUnreadCountItem mUnreadCPGItem;
    private Timer mRefreshTimer;
    /**
     * Set when a refresh is asked for while the one-shot timer is still running;
     * onQueryTopicCountRes consumes it to start another pass.
     */
    private boolean mRefreshPending = false;
    /**
     * Guards the timer so at most one scheduled refresh is pending at a time; reset by
     * stopRefreshTimer.
     */
    private boolean mIsRefreshTimerStarted = false;
    /**
     * Verified count from the last successful topic-count query, handed to VerifiedListFragment by
     * the pending-check button.
     */
    private int mVerifiedCount;

    /**
     * True when question-and-answer access is off, so the tab lists only vehicle groups and the
     * group list sync, not the topic queries, ends a refresh.
     */
    private boolean mIsOnlyGroupVehicle;
    private NetWorkStateReceiver mNetWorkStateReceiver;
    private TextView tv_network_error;
    private View headerView;
    private TextView tv_medicine_time;
    private TextView tv_medicine;
    private TextView tv_see_remind;
    private View headerMedicineRemind;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onViewCreated so the same item objects and their counts are
        // reused when only the view is destroyed and recreated.
        mUnreadCountItem = new UnreadTopicCountItem();
        mAllCountItem = new AllTopicCountItem();
        mCommunityCountItem = new CommunityCountItem();
        mUnreadCPGItem = new CommunityPersonGroupUnreadCountItem();
        mVerifiedCount = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the current permission each call rather than caching it, so checkPermission sees
     * changes made after the view was built.
     */
    public static boolean isInterlocutionEnabled() {
        return EventOperation.checkInterlocutionPermission();
    }

    public static boolean isAddEnabled() {
        return EventOperation.checkInterlocutionReply();
    }

    public static boolean isVehicleEnabled() {
        return MapFavorConfig.sInstance.isMapFavorEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pulltorefreshlistview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.restoreBarLeft();

        // Both permissions are sampled once here; the chosen mode and the add button stay fixed
        // until the view is recreated.
        boolean isInterlocutionEnable = isInterlocutionEnabled();
        boolean isAddEnable =  isAddEnabled();

        // Registrations made here are undone in onDestroyView; the baby push delegate is handled
        // separately in onResume and onPause.
        Interlocution.getInstance().registerQueryTopicCountObserver(this);
        Interlocution.getInstance().registerQueryUnreadMsgCountObserver(this);
        GroupList.sInstance.addDelegate(this);
        MedicineRemind.sInstance.addDelegate(this);
        // The receiver object is kept across view recreation and only registered again with the
        // current activity.
        if (mNetWorkStateReceiver == null){
            mNetWorkStateReceiver = new NetWorkStateReceiver();
        }
        mNetWorkStateReceiver.registerReceiver(getActivity(),this);

        mPullToRefreshListView = view.findViewById(R.id.pullToRefreshListView);
        mListView = mPullToRefreshListView.getRefreshableView();
        // The ZListView adapter reads mItems directly, so later edits to mItems need a
        // notifyDataSetChanged to appear.
        mZListView = new ZListView(mListView, mItems, ItemViewCount);

        // Both headers go into one RelativeLayout added as a single list header, and their
        // visibility is toggled so only one shows at a time.
        RelativeLayout rl = new RelativeLayout(getActivity());

        headerView = View.inflate(getActivity(), R.layout.layout_network_error, null);
        tv_network_error = headerView.findViewById(R.id.tv_network_error);
        headerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        rl.addView(headerView);

        headerMedicineRemind = View.inflate(getActivity(), R.layout.list_header_medicine_reminder, null);
        tv_medicine_time = headerMedicineRemind.findViewById(R.id.tv_medicine_time);
        tv_medicine = headerMedicineRemind.findViewById(R.id.tv_medicine);
        tv_see_remind = headerMedicineRemind.findViewById(R.id.tv_see_remind);
        tv_see_remind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MedicineRemind.sInstance.jump2DrugList(getActivity());
            }
        });
        headerMedicineRemind.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        rl.addView(headerMedicineRemind);

        mListView.addHeaderView(rl);

        // A closed group-list network or WebSocket shows the error tip even when the device
        // reports a connection; otherwise device connectivity alone decides.
        if (GroupList.sInstance.isNetWorkClose || GroupList.sInstance.isWebSocketClose){
            showNoNetworkTips();
        }else {
            if (!Network.isNetworkConnected()){
                showNoNetworkTips();
            }else{
                dismissNoNetworkTips();
            }
        }

        if(MedicineRemind.sInstance.isMedicineReMind()){
            showMedicineReMindTips();
        }else{
            dismissMedicineReMindTips();
        }

        // Without question-and-answer access the tab falls back to vehicle groups only, and
        // GroupList callbacks then drive the rows.
        mIsOnlyGroupVehicle = !isInterlocutionEnable;
        if(isInterlocutionEnable){

            if (isAddEnable) {
                super.setAddButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An expired community authorization shows the auth dialog instead of
                        // opening the new-topic flow.
                        if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                            CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                        } else {
                            onAddInterlocution();
                        }
                    }
                });
            }

            ILoadingLayout refreshLabel = mPullToRefreshListView
                    .getLoadingLayoutProxy(true, false);
            refreshLabel.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));
            refreshLabel.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));
            refreshLabel.setRefreshingLabel(getString(R.string.pull_to_refresh_loading));

            mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Pulling starts the server queries and also rechecks the medicine reminder
                    // header.
                    refreshData();
                    onMedicineTimeChange();
                }
            });
            mPullToRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<ListView>(mPullToRefreshListView.getContext()));
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

            int unreadNum = Interlocution.getInstance().getUnreadTopicCount();
            // A negative unread count from Interlocution is shown as 0.
            mUnreadCountItem.setCount(unreadNum > 0 ? unreadNum : 0);
            // Draws the rows from cached topic counts right away; the timer started next triggers
            // the network refresh about one second later.
            setCounts(Interlocution.getInstance().getAllBabyTopicCount());
            startRefreshTimer();

        }else{
            ILoadingLayout refreshLabel = mPullToRefreshListView
                    .getLoadingLayoutProxy(true, false);
            refreshLabel.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));
            refreshLabel.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));
            refreshLabel.setRefreshingLabel(getString(R.string.pull_to_refresh_loading));
            mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // In vehicle-only mode a pull refreshes just the group list, and
                    // onGroupListSync ends the refresh.
                    GroupList.sInstance.refreshGroupList();
                    onMedicineTimeChange();
                }
            });
            mPullToRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<ListView>(mPullToRefreshListView.getContext()));
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            setCountWithNoPermission();
            startRefreshTimer();
        }

        // The pending-check button shows only for unit managers whose trial value is 0, and it
        // opens the verified list with the count from the last query.
        if (isUnitManager() && Network.getInstance().getTrial() == 0) {
            super.setLeftLLView(R.layout.btn_pendingcheck);

            View v = super.getLeftLLView().findViewById(R.id.pendingcheck);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushZFragment(VerifiedListFragment.newInstance(mVerifiedCount));
                }
            });
        }
    }


    protected boolean isUnitManager() {
        return AppRouter.get().service(ToddlerCareService.class).isUnitManager();
    }

    /**
     * Unregisters everything onViewCreated registered, before super so no callback reaches a view
     * being torn down.
     */
    @Override
    public void onDestroyView() {
        GroupList.sInstance.delDelegate(this);
        MedicineRemind.sInstance.delDelegate(this);
        if(mNetWorkStateReceiver != null){
            mNetWorkStateReceiver.unregisterReceiver(getActivity());
        }
        Interlocution.getInstance().unregisterQueryTopicCountObserver(this);
        Interlocution.getInstance().unregisterQueryUnreadMsgCountObserver(this);
        super.onDestroyView();
    }

    /**
     * Hides the medicine header first because both headers share one container; the text tells a
     * missing device connection apart from a service connection that is down.
     */
    private void showNoNetworkTips(){
        dismissMedicineReMindTips();
        if (headerView != null){
            headerView.setVisibility(View.VISIBLE);
            if (!Network.isNetworkConnected()){
                tv_network_error.setText(R.string.network_error_not_connected);
            }else{
                tv_network_error.setText(R.string.service_error_not_connected);
            }
        }
    }

    /**
     * Once the error tip is gone, the medicine header comes back if a reminder is still active.
     */
    private void dismissNoNetworkTips(){
        if (headerView != null){
            headerView.setVisibility(View.GONE);
        }
        if (MedicineRemind.sInstance.isMedicineReMind()){
            showMedicineReMindTips();
        }
    }

    /**
     * Shows reminder times only while the network error header is not visible; times print as
     * HH:mm joined by commas, so 8:00 and 20:30 give "08:00,20:30". An empty time list leaves the
     * header as it was.
     */
    private void showMedicineReMindTips(){
        if ( headerView == null || headerView.getVisibility() != View.VISIBLE){
            ArrayList<GregorianCalendar> times = MedicineRemind.sInstance.getReMindTimeList();
            if (headerMedicineRemind != null && times.size() > 0){
                headerMedicineRemind.setVisibility(View.VISIBLE);
                ArrayList<String> remindTimes = new ArrayList<>();
                for (GregorianCalendar time : times){
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    remindTimes.add(sdf.format(time.getTime()));
                }
                String s = TextUtils.join(",", remindTimes);
                tv_medicine_time.setText(s);
                // Posted so the width calculation runs after layout, when the other two text views
                // have measured widths.
                tv_medicine_time.post(new Runnable() {
                    @Override
                    public void run() {
                        setMedicineReMindTimeMaxWidth();
                    }
                });
            }
        }
    }

    private void dismissMedicineReMindTips(){
        if (headerMedicineRemind != null){
            headerMedicineRemind.setVisibility(View.GONE);
        }
    }

    /**
     * Caps the time text at screen width minus 40dp minus the label and link widths; on a 1080 px
     * screen at density 3, with widths 200 and 160, the cap is 1080 - 120 - 200 - 160 = 600 px.
     */
    private void setMedicineReMindTimeMaxWidth(){
        if (headerMedicineRemind != null && headerMedicineRemind.getVisibility() == View.VISIBLE){
            int width1 = tv_medicine.getWidth();
            int width2 = tv_see_remind.getWidth();
            int total = getResources().getDisplayMetrics().widthPixels;
            int width = total - WidgetUtility.dp2px(getActivity(),40.0F) - width1 - width2;
            tv_medicine_time.setMaxWidth(width);
        }
    }

    /**
     * A restored device network does not clear the tip while the group WebSocket is still closed.
     */
    @Override
    public void onNetWorkOpen() {
        if (GroupList.sInstance.isWebSocketClose){
            return;
        }
        dismissNoNetworkTips();
    }

    @Override
    public void onNetWorkClose() {
        showNoNetworkTips();
    }

    @Override
    public void onMedicineTimeChange() {
        if (MedicineRemind.sInstance.isMedicineReMind()){
            showMedicineReMindTips();
        }else{
            dismissMedicineReMindTips();
        }
    }

    /**
     * Push type 1 is the only type this tab reacts to; a pending one triggers a refresh when the
     * tab is visible, and the flag is cleared either way so it is not replayed.
     */
    @Override
    public void onResume() {
        super.onResume();
        BabyPushMessage.sIntance.addDelegate(this);
        if (isAdded() && !isHidden()) {
            if (BabyPushMessage.sIntance.hasPushMessage(1)) {
                refresh();
            }
            BabyPushMessage.sIntance.clearPushMessage(1);
        }
    }

    /**
     * The delegate is only attached while resumed; pushes that arrive while hidden stay pending
     * for onHiddenChanged or the next onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        BabyPushMessage.sIntance.delDelegate(this);
        if (!isHidden()) {
            BabyPushMessage.sIntance.clearPushMessage(1);
        }
    }

    /**
     * Clears pending type 1 pushes on every visibility change, refreshing first only when the tab
     * becomes visible with one pending.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden && BabyPushMessage.sIntance.hasPushMessage(1)) {
            refresh();
        }
        BabyPushMessage.sIntance.clearPushMessage(1);
    }

    /**
     * On success rebuilds the rows and stores the verified count; the refresh indicator is closed
     * on failure too. A refresh asked for during the timer window is then started through
     * doRefreshInMainThread.
     */
    @Override
    public void onQueryTopicCountRes(int type, int requestId, ArrayList<Interlocution.BabyTopicCount> allTopicCount,int verifiedCount, int resultCode) {
        if(resultCode == 0){
            if(allTopicCount != null){
                setCounts(allTopicCount);
            }
            mVerifiedCount = verifiedCount;
        }
        onRefreshComplete(resultCode);
        if(mRefreshPending){
            doRefreshInMainThread();
            mRefreshPending = false;
        }
    }

    /**
     * Updates only the unread topic row in place without rebuilding the list; the topic list in
     * this result is not used here.
     */
    @Override
    public void onQueryUnreadMsgCountRes(int type, int requestId, int unreadTopicCount, ArrayList<Interlocution.BabyTopicCount> allTopicCount, int resultCode) {
        if(resultCode == 0){
            ToddlerListItem.AbsTopicCountItem item = getTopicCountItem(TopicCountType.TOPIC_COUNT_TYPE_UNREAD);
            if(item != null){
                item.setCount(unreadTopicCount);
            }
            mZListView.notifyDataSetChanged();
        }
        onRefreshComplete(resultCode);
    }

    /**
     * Shows a no-permission alert and returns false when access is off; item clicks and the add
     * flow call this before opening any topic screen.
     */
    public boolean checkPermission() {
        if (!isInterlocutionEnabled()) {
            ZDialogFragment.ZAlertViewFragment fragment = ZDialogFragment.ZAlertViewFragment.newInstance(R.string.keeper_permission_interlocution_forbidden);
            fragment.show(requireFragmentManager(), TAG_DLG_NO_PERMISSION);
            return false;
        }
        return true;
    }

    @Override
    public int getTitleId() {
        return R.string.interlocution;
    }

    /**
     * Static because, unlike the other items, it opens nothing and needs no access to the
     * fragment.
     */
    static class TipItem extends ToddlerListItem.AbsTipItem {
        public TipItem(int tipResId) {
            super(tipResId);
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_TipItem;
        }
    }

    /**
     * Inner classes so each onClick can push a screen through the fragment; the type or baby
     * passed to ListFragment picks what it lists, with 0 used when no single baby applies.
     */
    class UnreadTopicCountItem extends ToddlerListItem.AbsUnreadTopicCountItem {
        @Override
        public void onClick() {
            if(!InterlocutionTab.this.checkPermission()) return;

            pushZFragment(ListFragment.newInstance(mType,0));
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_TopicCountItem;
        }
    }

    class AllTopicCountItem extends ToddlerListItem.AbsAllTopicCountItem {
        @Override
        public void onClick() {
            if(!InterlocutionTab.this.checkPermission()) return;

            pushZFragment(ListFragment.newInstance(mType,0));
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_TopicCountItem;
        }
    }

    class CommunityCountItem extends ToddlerListItem.AbsCommunityCountItem {

        @Override
        public void onClick() {
            pushZFragment(CommunityFragment.newInstance());
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_CommunityItem;
        }
    }

    class DepartmentCountItem extends ToddlerListItem.AbsDepartmentCountItem {

        public DepartmentCountItem(Context context, ToddlerListItem.DepartmentMember member) {
            super(context, member);
        }

        @Override
        public void onClick() {
            if(!checkPermission()) return;
            pushZFragment(DepartmentFragment.newInstance(mDepartmentMember));
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_DepartmentItem;
        }
    }

    class CommunityPersonGroupUnreadCountItem extends ToddlerListItem.AbsCommunityPersonGroupUnreadCountItem {
        @Override
        public void onClick() {
            pushZFragment(UnreadCommunityPersonalGroupFragment.newInstance());
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_TopicCountItem;
        }

        @Override
        public boolean hasUnRead() {
            return false;
        }
    }

    class BabyTopicCountItem extends ToddlerListItem.AbsBabyTopicCountItem {
        public BabyTopicCountItem(BabyInformation baby) {
            super(baby);
        }

        @Override
        public void onClick() {
            if(!InterlocutionTab.this.checkPermission()) return;
            pushZFragment(ListFragment.newInstance(mType,mBaby._babyid));
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_BabyItem;
        }
    }

    /**
     * The fully qualified name picks the question-and-answer group chat, since the imported
     * GroupChatFragment is the school bus one used by VehicleCountItem.
     */
    class IMGroupItem extends ToddlerListItem.AbsIMGroupItem {
        public IMGroupItem(JSONObject jsonGroup) {
            super(jsonGroup);
        }

        @Override
        public void onClick() {
            pushZFragment(
                com.velvivex.toddlercare.interlocution.group.GroupChatFragment.newInstance(mGroupId)
            );
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_GroupItem;
        }
    }

    class VehicleCountItem extends ToddlerListItem.AbsVehicleItem {
        public VehicleCountItem(JSONObject jsonGroup) {
            super(jsonGroup);
        }

        @Override
        public void onClick() {
            // The school bus chat gets the group id plus the group's extra JSON through its
            // argument bundle.
            GroupChatFragment fragment = new GroupChatFragment();
            fragment.setArguments(GroupChatFragment.createArgumentWithExtra(mGroupId, mJsonGroupWithExtra));
            pushZFragment(
                fragment
            );
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_GroupItem;
        }
    }

    class ToddlerTopicCountItem extends ToddlerListItem.AbsToddlerTopicCountItem {
        @Override
        public void onClick() {
            pushZFragment(ToddlerChatFragment.newInstance());
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_TopicCountItem;
        }
    }

    /**
     * Opens the baby picker with the online fragment as its listener; the chosen baby then arrives
     * in onClickBaby.
     */
    private void onAddInterlocution() {
        if(!checkPermission()) return;

        pushZFragment(SelectBabyFragment.newInstance(getOnlineFragment()));
    }

    /** The child picked for a new topic; the picker tells OnlineFragment, which hands it here. */
    @Override
    public void onClickBaby(BabyInformation baby) {
        // The true flag is passed to CreateTopic together with the chosen baby's id.
        pushZFragment(CreateTopic.newInstance(baby._babyid, true));
    }

    /**
     * Rebuilds mItems from the fixed count items, then one of three layouts: class rows when there
     * is more than one class, the single class's children when there is exactly one, or children
     * taken from the topic counts when there are none. Vehicle groups and, when adding is allowed,
     * a tip row follow, and one notifyDataSetChanged draws the result.
     */
    private void setCounts(ArrayList<Interlocution.BabyTopicCount> topicCount) {
        initTopicCountItems();

        int allCount = 0;
        ArrayList<Department> depts = BabyData.getInstance().getClasses();
        if(depts != null && depts.size() > 1) {
            // Indexes counts by baby id so each class member finds its count directly; a baby with
            // no entry gets a zero count.
            SparseArray<Interlocution.BabyTopicCount> countTmp = new SparseArray<Interlocution.BabyTopicCount>();
            for (Interlocution.BabyTopicCount tmp : topicCount) {
                countTmp.put(tmp.babyId, tmp);
            }

            Map<Department, ToddlerListItem.DepartmentMember> mapDeptMember = new HashMap<Department, ToddlerListItem.DepartmentMember>();
            ArrayList<Department> deptWithMember = new ArrayList<Department>();
            for (Department dept : depts) {
                // A member starts from any entry already stored for an equal Department, so data
                // for a repeated department adds to one member.
                ToddlerListItem.DepartmentMember member = mapDeptMember.get(dept);
                ArrayList<BabyInformation> deptBabies = BabyData.getInstance().getClassBabies(dept);
                if (deptBabies != null) {
                    // An empty class still gets a member with count 0, so it appears as a row; a
                    // null baby list leaves the member unset, and that class is skipped.
                    if (deptBabies.isEmpty()) {
                        member = new ToddlerListItem.DepartmentMember();
                        member.department = dept;
                        member.babies = new ArrayList<BabyInformation>();
                        member.mapTopics = new HashMap<BabyInformation, ArrayList<Interlocution.BabyTopicCount>>();
                        member.count = 0;
                        mapDeptMember.put(dept, member);
                    } else {
                        for (BabyInformation baby : deptBabies) {
                            Interlocution.BabyTopicCount count = countTmp.get(baby._babyid);
                            if (count == null) {
                                count = new Interlocution.BabyTopicCount(baby._babyid, 0);
                            }

                            if (member == null) {
                                member = new ToddlerListItem.DepartmentMember();
                                member.department = dept;
                                member.babies = new ArrayList<BabyInformation>();
                                member.mapTopics = new HashMap<BabyInformation, ArrayList<Interlocution.BabyTopicCount>>();
                                member.count = 0;
                                mapDeptMember.put(dept, member);
                            }

                            ArrayList<Interlocution.BabyTopicCount> babyTopics = member.mapTopics.get(baby);
                            if (babyTopics == null) {
                                babyTopics = new ArrayList<Interlocution.BabyTopicCount>();
                                member.babies.add(baby);
                                member.mapTopics.put(baby, babyTopics);
                            }
                            babyTopics.add(count);
                            // count goes up once per baby, not by topic count, so a class with
                            // babies 7 and 9 gets a row count of 2 whatever their topics are.
                            member.count++;
                        }
                    }
                }

                if (member != null) {
                    deptWithMember.add(dept);
                }
            }


            // Rows follow the order of getClasses, keeping only classes that got a member.
            for (Department dept : deptWithMember) {
                ToddlerListItem.DepartmentMember member = mapDeptMember.get(dept);
                if(member == null) continue;

                DepartmentCountItem deptItem = new DepartmentCountItem(requireContext(), member);
                deptItem.setCount(member.count);
                mItems.add(deptItem);
            }

            // The all-topics total sums the counts of entries whose baby information resolves;
            // counts {7:3, 9:2} plus an entry without info give 5.
            for(Interlocution.BabyTopicCount tmp : topicCount) {
                if(tmp.getBabyInfo() == null) continue;

                allCount += tmp.count;
            }

            ToddlerListItem.AbsTopicCountItem allCountItem = getTopicCountItem(TopicCountType.TOPIC_COUNT_TYPE_ALL);
            if(allCountItem != null) {
                allCountItem.setCount(allCount);
            }
        } else {

            // Entries without baby information sort first, by ascending baby id between
            // themselves; the rest use the shared baby comparator. Only the no-class branch below
            // iterates this sorted list.
            Collections.sort(topicCount, new Comparator<Interlocution.BabyTopicCount>() {

                @Override
                public int compare(Interlocution.BabyTopicCount count1, Interlocution.BabyTopicCount count2) {
                    BabyInformation baby1 = count1.getBabyInfo();
                    BabyInformation baby2 = count2.getBabyInfo();
                    if(baby1 == null && baby2 == null) {
                        return count1.babyId - count2.babyId;
                    } else if(baby1 == null) {
                        // put the item with null BabyInformation at the front of list
                        return -1;
                    } else if(baby2 == null) {
                        return 1;
                    }

                    return BabyInformation._comparatorBabies.compare(baby1, baby2);
                }
            });

            boolean hasCommunityPersonalChatGroup = ListFragment.isCommunityPersonalChatGroupEnable();
            // With exactly one class, rows follow that class's baby list and babies missing from
            // the counts show zero topics.
            if (depts != null && depts.size() == 1) {
                SparseArray<Interlocution.BabyTopicCount> countTmp = new SparseArray<Interlocution.BabyTopicCount>();
                for (Interlocution.BabyTopicCount tmp : topicCount) {
                    countTmp.put(tmp.babyId, tmp);
                }

                ArrayList<BabyInformation> babies = BabyData.getInstance().getClassBabies(depts.get(0));
                if (babies != null) {
                    for (BabyInformation baby : babies) {
                        Interlocution.BabyTopicCount count = countTmp.get(baby._babyid);
                        if (count == null) {
                            count = new Interlocution.BabyTopicCount(baby._babyid, 0);
                        }

                        int unreadCount = count.count;
                        // When community personal chat groups are enabled each row shows one more
                        // than its topic count, so 2 topics show 3, while allCount still adds the
                        // raw 2.
                        if (hasCommunityPersonalChatGroup) {
                            unreadCount++;
                        }
                        BabyTopicCountItem item = new BabyTopicCountItem(baby);
                        item.setCount(unreadCount);
                        mItems.add(item);

                        allCount += count.count;
                    }
                }
            } else {

                // With no class data, rows come straight from the sorted counts, skipping entries
                // whose baby information is missing.
                for (Interlocution.BabyTopicCount tmp : topicCount) {
                    BabyInformation baby = tmp.getBabyInfo();
                    if (baby == null) continue;

                    int unreadCount = tmp.count;
                    if (hasCommunityPersonalChatGroup) {
                        unreadCount++;
                    }
                    BabyTopicCountItem item = new BabyTopicCountItem(baby);
                    item.setCount(unreadCount);
                    mItems.add(item);

                    allCount += tmp.count;
                }
            }

            ToddlerListItem.AbsTopicCountItem allCountItem = getTopicCountItem(TopicCountType.TOPIC_COUNT_TYPE_ALL);
            if (allCountItem != null) {
                allCountItem.setCount(allCount);
            }
        }

        // Vehicle group rows come from GroupList groups tagged vehicle.map and are only added when
        // map favorites are on.
        if(MapFavorConfig.sInstance.isMapFavorEnabled()) {
            ArrayList<JSONObject> jsonGroups = GroupList.sInstance.getIMGroupListByTag("vehicle.map");
            if (!jsonGroups.isEmpty()) {
                for (JSONObject tmp : jsonGroups) {
                    mItems.add(new VehicleCountItem(tmp));
                }
            }
        }

        if(isAddEnabled()) {
            mItems.add(new TipItem(R.string.interlocution_tip));
        }

        mZListView.notifyDataSetChanged();
    }

    /**
     * Vehicle-only layout: the forbidden tip stands alone when there are no vehicle groups,
     * otherwise the normal tip follows them.
     */
    private void setCountWithNoPermission() {
        mItems.clear();
        if(MapFavorConfig.sInstance.isMapFavorEnabled()) {
            ArrayList<JSONObject> jsonGroups = GroupList.sInstance.getIMGroupListByTag("vehicle.map");
            if (!jsonGroups.isEmpty()) {
                for (JSONObject tmp : jsonGroups) {
                    mItems.add(new VehicleCountItem(tmp));
                }
            }
        }

        if(mItems.isEmpty()) {
            mItems.add(new TipItem(R.string.interlocution_forbidden_tip));
        } else {
            mItems.add(new TipItem(R.string.interlocution_tip));
        }
        mZListView.notifyDataSetChanged();
    }

    /**
     * An empty group id is ignored; otherwise only the personal group unread count is recomputed
     * before redrawing.
     */
    public void refreshGroupUnRead(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        updateUnreadCommunityPersonalGroupCount();
        mZListView.notifyDataSetChanged();
    }

    @Override
    public void onGroupListChanged() {
        // Rebuilds with the layout that matches the mode chosen in onViewCreated.
        if(mIsOnlyGroupVehicle) {
            setCountWithNoPermission();
        } else {
            setCounts(Interlocution.getInstance().getAllBabyTopicCount());
        }
    }

    @Override
    public void onGroupListSync(int resultCode) {
        // Only vehicle-only mode ends the refresh here; in full mode the topic query results end
        // it.
        if(!mIsOnlyGroupVehicle) return;

        onRefreshComplete(resultCode);
    }

    @Override
    public void onGroupPushMsg(String groupId, IMPush message) {
        // Redraws at once for read-state changes, then asks for a full refresh through runOnResume
        // when a message came with the push.
        if (mZListView != null) {
            mZListView.notifyDataSetChanged();
        }
        if (message != null) {
            runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    refresh();
                }
            });
        }
    }

    @Override
    public void onGroupReadChanged(String groupId) {
        refreshGroupUnRead(groupId);
    }

    /**
     * Waits 500 ms, then fires the group list, topic count, unread count and toddler list queries;
     * results come back through the observer callbacks. With no community it ends the refresh
     * right away as a success.
     */
    private void refreshData() {
        mPullToRefreshListView.postDelayed(new Runnable(){
            @Override
            public void run() {
                Community c = BabyData.getInstance().getCommunity();
                if(c == null) {
                    onRefreshComplete(0);
                    return;
                }

                int communityId = c._communityId;
                GroupList.sInstance.refreshGroupList();
                Interlocution.getInstance().queryTopicCount(0,communityId);
                Interlocution.getInstance().queryUnreadMsgCount(0,0);
                KeeperList.queryToddlerList(communityId);
            }
        },500);
    }

    /**
     * Refreshes by putting the list into its refreshing state after 500 ms, which runs the pull
     * listener set in onViewCreated; the null check repeats inside the Runnable because the view
     * may be gone by then.
     */
    private void refresh() {
        if (mPullToRefreshListView == null) {
            return;
        }
        mPullToRefreshListView.postDelayed(new Runnable(){
            @Override
            public void run() {
                if (mPullToRefreshListView == null) {
                    return;
                }
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                mPullToRefreshListView.setRefreshing(true);
            }
        },500);
    }

    /**
     * Returns early when detached because getString and the view are unusable then; the result
     * label shows first and the indicator closes 800 ms later so it can be read.
     */
    private void onRefreshComplete(int errorCode) {
        if(!isAdded()) return;

        final String refreshingMsg = getString(R.string.pull_to_refresh_loading);
        final String msg = (errorCode == 0) ?
                getString(R.string.pull_to_refresh_completed) : getString(R.string.pull_to_refresh_refresh_failed);
        ILoadingLayout loadingProxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        loadingProxy.setImmediateLabel(msg);
        mPullToRefreshListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mPullToRefreshListView.onRefreshComplete();
            }
        }, 800);
    }

    /**
     * Clears mItems and adds the fixed head rows; the personal group row needs a trial value of 0,
     * a unit manager and enabled personal chat groups. The community row counts community plus
     * department group chats, for example 2 + 1 = 3, and is left out at 0.
     */
    private void initTopicCountItems() {
        mItems.clear();

        final int communityId = Network.getInstance().getTrial();
        if (communityId == 0 && com.velvivex.toddlercare.data.event.EventOperation.isUnitManager() && ListFragment.isCommunityPersonalChatGroupEnable()) {
            updateUnreadCommunityPersonalGroupCount();
            mItems.add(mUnreadCPGItem);
        }
        mItems.add(mUnreadCountItem);
        mItems.add(mAllCountItem);
        ArrayList<JSONObject> communityIMGroups = GroupList.sInstance.getIMGroupListByTag("community.group.chat");

        ArrayList<JSONObject> deptGroups = GroupList.sInstance.getIMGroupListByTag("department.group.chat");
        final int communityCount = (communityIMGroups != null ? communityIMGroups.size() : 0)
                + (deptGroups != null ? deptGroups.size() : 0);
        mCommunityCountItem.setCount(communityCount);
        if (communityCount != 0) {
            mItems.add(mCommunityCountItem);
        }
    }

    private void updateUnreadCommunityPersonalGroupCount() {
        int count = GroupList.sInstance.getUnReadGroupCountByTag("community.personal.group.chat");
        mUnreadCPGItem.setCount(count);
    }

    /**
     * Returns the first count item of the given type in list order, or null when the current
     * layout has none.
     */
    private ToddlerListItem.AbsTopicCountItem getTopicCountItem(TopicCountType type) {
        for(ZListView.ZListItem tmp : mItems) {
            if(tmp instanceof ToddlerListItem.AbsTopicCountItem) {
                ToddlerListItem.AbsTopicCountItem countItem = (ToddlerListItem.AbsTopicCountItem)tmp;
                if(countItem.mType == type) {
                    return countItem;
                }
            }
        }
        
        return null;
    }

    @Override
    public void onPushMessageChanged(int type, int babyId, int count, int extra) {
        // Only type 1 pushes with a positive count lead to a refresh, handed to runOnResume.
        if(type != 1 || count <= 0) return;

        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                refresh();
            }
        });
    }

    /**
     * Starts the one-shot timer when none is running; otherwise marks a refresh as pending so it
     * runs after the current query result.
     */
    public synchronized void doRefreshInMainThread() {
        if (!mIsRefreshTimerStarted) {
            startRefreshTimer();
        } else {
            mRefreshPending = true;
        }
    }

    /**
     * Synchronized with stopRefreshTimer because the TimerTask runs on the timer thread. The
     * daemon timer fires once after 1000 ms, calls refresh if the fragment is still added, then
     * stops itself.
     */
    private synchronized void startRefreshTimer() {
        Log.d("TopicListFragment", "Start refresh timer......");
        if (mIsRefreshTimerStarted) {
            return;
        }
        mIsRefreshTimerStarted = true;
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer(true);
        }
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (InterlocutionTab.this.isAdded()) {
                    refresh();
                }
                stopRefreshTimer();
            }
        }, 1000);
    }

    /**
     * Clears both flags and discards the cancelled Timer, since a cancelled Timer cannot be
     * scheduled again; the next start creates a new one.
     */
    private synchronized void stopRefreshTimer() {
        Log.d("TopicListFragment", "Stop refresh timer......");
        mIsRefreshTimerStarted = false;
        mRefreshPending = false;
        if (mRefreshTimer == null) {
            return;
        }
        mRefreshTimer.cancel();
        mRefreshTimer.purge();
        mRefreshTimer = null;
    }

}
