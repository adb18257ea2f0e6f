/*
 * Shows the favorite babies as grouped sections (Today, Yesterday, Earlier) in a list or tile
 * layout and lets the user record events for the Today group in one batch. The adapter reads every
 * count and row from the BabyData singleton, using the FavToday lookups while selection mode is on
 * and the plain Fav lookups otherwise. The fragment redraws when BabyData or push-message
 * delegates call back. Selection is kept as mUnSelected, a list of excluded baby ids, so every
 * Today baby counts as chosen until it is tapped off. The Today header's add button builds a
 * floating FilterMenu of permitted event entries; a choice opens an event screen, a submenu, or
 * the video capture and pick flow, whose state survives recreation through the saved-instance
 * bundle.
 */
package com.velvivex.toddlercare.children;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.sound.SoundPlayManager;
import com.velvivex.itofoolibrary.EditVideoActivity;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.event.EditVideoFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.TableFragment;
import com.velvivex.itofoolibrary.filtermenu.FilterMenu;
import com.velvivex.itofoolibrary.filtermenu.FilterMenuLayout;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.NetWorkStateReceiver;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.util.WidgetUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.Community;
import com.velvivex.toddlercare.event.EventPermission;
import com.velvivex.toddlercare.event.SurveyFragment;
import com.velvivex.toddlercare.event.TempBabyListFragment;
import com.velvivex.toddlercare.home.CleanChoiceFragment;
import com.velvivex.toddlercare.setting.BatchEventMenuFragment;
import com.velvivex.toddlercare.setting.EventEntry;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.ArrayList;

public class BabyFavFragment extends BabyCollectionFragment implements BabyData.FavBabiesData.ToddlerCareFavDelegate, NetWorkStateListener {

    /**
     * Bundle keys for the three capture fields. onSaveInstanceState writes them and onCreate reads
     * them back, so a capture or pick that outlives the fragment still knows its output Uri,
     * babies and title.
     */
    private static final String ARG_KEY_CAPTURE_VIDEO_OUT_FILE = "arg_key_capture_video_out_file";
    private static final String ARG_KEY_CAPTURE_VIDEO_BABIES = "arg_key_capture_video_babies";
    private static final String ARG_KEY_CAPTURE_VIDEO_TITLE = "arg_key_capture_video_title";

    /**
     * Fragment tag shared by the meal, survey and arrival/leave submenus opened from the event
     * menu.
     */
    private static final String TAG_COMMUNITY_MENU_EVENT = "eventMenu";

    /**
     * Attached to the ListView only during a search; setFilter attaches or detaches it.
     */
    View mEmptyView;

    /**
     * The floating batch-event menu, set by showAddEventMenu and nulled by removeFilterMenu. Its
     * layout is added to the activity's content frame, not to this fragment's view.
     */
    private FilterMenu mFilterMenu;

    /**
     * Id 0 is the centre icon added first in showAddEventMenu. Entries are added with ids equal to
     * their event type plus one, and the listener's switch matches those numbers directly.
     */
    private final static int Menu_Item_ID_Icon = 0;
    private final static int Menu_Item_ID_Activity = 1;
    private final static int Menu_Item_ID_Milk = 2;
    private final static int Menu_Item_ID_Diaper = 3;
    private final static int Menu_Item_ID_Dinner = 4;
    private final static int Menu_Item_ID_DrinkWater = 5;
    private final static int Menu_Item_ID_Sleep = 6;
    private final static int Menu_Item_ID_Clean = 7;
    private final static int Menu_Item_ID_CHANGE_DRESSES = 8;
    private final static int Menu_Item_ID_Pottytraining = 9;
    private final static int Menu_Item_ID_Remark = 10;
    private final static int Menu_Item_ID_Broadcast = 11;
    private final static int Menu_Item_ID_Survey = 12;
    private final static int Menu_Item_ID_Needs = 13;
    private final static int Menu_Item_ID_Video = 14;
    private final static int Menu_Item_ID_WWC = 15;
    private final static int Menu_Item_ID_Temperature = 16;
    private final static int Menu_Item_ID_Distribute_Photo = 17;
    private final static int Menu_Item_ID_COURSE = 18;
    private final static int Menu_Item_ID_Learning_Zone = 19;
    private final static int Menu_Item_ID_Report = 20;
    private final static int Menu_Item_ID_TABLE = 21;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start. Otherwise the keys are absent when no capture was
        // pending, the getters return null, and the fields stay null.
        if (savedInstanceState != null) {
            mCaptureVideoOutFile = savedInstanceState.getParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE);
            mCaptureBabies = savedInstanceState.getIntArray(ARG_KEY_CAPTURE_VIDEO_BABIES);
            mCaptureTitle = savedInstanceState.getString(ARG_KEY_CAPTURE_VIDEO_TITLE);
        }
    }

    /**
     * Capture state is written once a camera capture or gallery pick has been started, that is,
     * while the output Uri or the babies are set. onCreate reads the same three keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCaptureVideoOutFile != null || mCaptureBabies != null) {
            outState.putParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE, mCaptureVideoOutFile);
            outState.putIntArray(ARG_KEY_CAPTURE_VIDEO_BABIES, mCaptureBabies);
            outState.putString(ARG_KEY_CAPTURE_VIDEO_TITLE, mCaptureTitle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; onViewCreated finds the list and the empty view inside this
        // layout.
        return inflater.inflate(R.layout.baby_fav, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.listView);
        mEmptyView = view.findViewById(R.id.emptyView);

        // 增加header
        RelativeLayout tl = new RelativeLayout(getActivity());
        headerView = View.inflate(getActivity(), R.layout.layout_network_error, null);
        tv_network_error = (TextView) headerView.findViewById(R.id.tv_network_error);
        headerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tl.addView(headerView);
        mListView.addHeaderView(tl);

        // The adapter keeps this fragment as its reference and reads all rows from BabyData, so it
        // must exist before setAdapter.
        mAdapter = new BabyFavAdapter(this);

        mListView.setAdapter(mAdapter);
        mListView.setRecyclerListener(new BabyCollectionAdapter.CollectionRecyclerListener());

        // Both delegates are paired with removals in onDestroyView, which keeps these callbacks
        // within the span where mAdapter and mListView are set.
        BabyData.getInstance().addFavDelegate(this);
        BabyPushMessage.sIntance.addDelegate(this);
        // If the view is rebuilt while the parent is still in selection mode, the parent's counter
        // is refreshed from the current Today list and mUnSelected.
        if (isSelectionMode()) {
            showSelectedCount();
        }
    }

    @Override
    public void onResume() {
        // The GroupList delegate and the network receiver are attached here and detached in
        // onPause, and onHiddenChanged switches the same pair, so they follow both the resumed
        // state and the hidden state.
        GroupList.sInstance.addDelegate(this);
        //启动网络断开监听
        if(mNetWorkStateReceiver == null) {
            mNetWorkStateReceiver = new NetWorkStateReceiver();
        }
        mNetWorkStateReceiver.registerReceiver(getActivity(), this);
        super.onResume();
    }

    @Override
    public void onPause() {
        //取消注册网络断开监听
        if(mNetWorkStateReceiver != null) {
            // The receiver is dropped after unregistering, so the next onResume or show builds a
            // new one and the null check stops a second unregister of the same instance.
            mNetWorkStateReceiver.unregisterReceiver(getActivity());
            mNetWorkStateReceiver = null;
        }
        GroupList.sInstance.delDelegate(this);
        super.onPause();
        // The float handle is hidden only when this fragment is attached, visible and not
        // searching; a hidden fragment or an active search leaves it alone.
        if (isAdded() && !isHidden() && !isSearching()) {
            hideFloatHandler();
        }
    }

    @Override
    public void onDestroyView() {
        // Teardown mirrors onViewCreated. Delegates go first so no callback reaches views that are
        // being released, then the floating menu is taken out of the activity's content frame,
        // which outlives this view.
        BabyPushMessage.sIntance.delDelegate(this);
        BabyData.getInstance().delFavDelegate(this);
        hideFloatHandler();
        removeFilterMenu();

        // Detaching the adapter and recycler listener lets the ListView drop its references before
        // the fields are nulled. Later calls such as setFilter, setViewMode and exitSelectionMode
        // test mAdapter or mListView for null.
        mListView.setAdapter(null);
        mListView.setRecyclerListener(null);

        mListView = null;
        mAdapter = null;
        headerView = null;
        tv_network_error = null;

        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment must not leave its menu expanded or its float handle showing.
        if (hidden) {
            hideFloatHandler();
        }

        // Hiding and showing repeat the onPause and onResume pairing, so the banner stops
        // following network changes while the fragment is hidden.
        if(hidden){
            GroupList.sInstance.delDelegate(this);
            //取消注册网络断开监听
            if(mNetWorkStateReceiver != null) {
                mNetWorkStateReceiver.unregisterReceiver(getActivity());
                mNetWorkStateReceiver = null;
            }
        }else{
            GroupList.sInstance.addDelegate(this);
            //启动网络断开监听
            if(mNetWorkStateReceiver == null) {
                mNetWorkStateReceiver = new NetWorkStateReceiver();
            }
            mNetWorkStateReceiver.registerReceiver(getActivity(), this);
        }
    }

    @Override
    public void onFavChanged() {
        // Called by BabyData when favorites change; on redraw the adapter re-reads counts and
        // items from BabyData.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Maps list positions onto BabyData's favorite groups. Each method picks the FavToday lookup
     * while the fragment is in selection mode and the plain Fav lookup otherwise, so counting,
     * indexing and binding all use the same data set.
     */
    private static class BabyFavAdapter extends BabyCollectionAdapter {

        public BabyFavAdapter(BabyFavFragment fragment) {
            super(fragment);
        }

        @Override
        public void onClickSee(Object data) {
        }

        /**
         * Narrows the base reference to this fragment so isSelectionMode, mUnSelected and the
         * private helpers are reachable.
         */
        @Override
        public BabyFavFragment getReference() {
            return (BabyFavFragment) super.getReference();
        }

        @Override
        public int getCount() {
            // There are four sources: selection list, selection tile, normal list and normal tile.
            // Any other view mode reports zero rows.
            if (getReference().isSelectionMode()) {
                switch (getReference().getViewMode()) {
                    case VIEW_MODE_LIST:
                        return BabyData.getInstance().getFavTodayBabiesCount();

                    case VIEW_MODE_TILE:
                        return BabyData.getInstance().getFavTodayCount();

                    default:
                        break;
                }
            } else {
                switch (getReference().getViewMode()) {
                    case VIEW_MODE_LIST:
                        return BabyData.getInstance().getFavBabiesCount();

                    case VIEW_MODE_TILE:
                        return BabyData.getInstance().getFavCount();

                    default:
                        break;
                }
            }
            return 0;
        }

        @Override
        public GroupIndex getGroupIndexByPosition(int position) {
            // Uses the same four-way choice as getCount, so a position resolves against the data
            // that was counted; any other mode returns null.
            if (getReference().isSelectionMode()) {
                switch (getReference().getViewMode()) {
                    case VIEW_MODE_LIST:
                        return BabyData.getInstance().getFavTodayListIndexByPosition(position);

                    case VIEW_MODE_TILE:
                        return BabyData.getInstance().getFavTodayIndexByPosition(position);

                    default:
                        break;
                }
            } else {
                switch (getReference().getViewMode()) {
                    case VIEW_MODE_LIST:
                        return BabyData.getInstance().getFavListIndexByPosition(position);

                    case VIEW_MODE_TILE:
                        return BabyData.getInstance().getFavIndexByPosition(position);

                    default:
                        break;
                }
            }

            return null;
        }

        @Override
        public boolean toggleGroup(int section) {
            // The GroupIndex carries -1 as its index so only the section selects the group. The
            // flipped expand state is returned, and a section with no item returns false.
            BabyData.FavListItem favListItem;

            if (getReference().isSelectionMode()) {
                favListItem = BabyData.getInstance().getFavTodayListItemByGroupIndex(new GroupIndex(section, -1));
            } else {
                favListItem = BabyData.getInstance().getFavListItemByGroupIndex(new GroupIndex(section, -1));
            }
            if (favListItem != null) {
                favListItem.toggle();
                return favListItem.isExpand();
            }

            return false;
        }

        @Override
        public void setGroupHeaderItem(GroupHeaderHolder holder, GroupIndex index) {
            super.setGroupHeaderItem(holder, index);

            // The item comes from the same FavToday or Fav set as getCount, so the header title
            // and arrow match the rows listed under it.
            BabyData.FavListItem favListItem;
            if (getReference().isSelectionMode()) {
                favListItem = BabyData.getInstance().getFavTodayListItemByGroupIndex(index);
            } else {
                favListItem = BabyData.getInstance().getFavListItemByGroupIndex(index);
            }
            if (favListItem != null) {
                holder.title.setText(formatFavListItemTitle(favListItem));
            } else {
                holder.title.setText("");
            }

            // Only the Today group gets the add button, and only outside a search. Every other
            // case clears the listener and hides the button, so a recycled holder never keeps
            // another group's button.
            if (favListItem != null && favListItem._favType == BabyData.FavListType.Today) {
                if (!getReference().isSearching()) {
                    // The listener reads the group from the view's tag, and the tag is reset on
                    // every bind, so a reused holder acts on the group it now shows.
                    holder.btnAdd.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Object tag = v.getTag();
                            if (tag instanceof BabyData.FavListItem) {
                                BabyData.FavListItem favListItem = (BabyData.FavListItem) tag;
                                getReference().onClickAddToday(favListItem.getBabyList());
                            }
                        }
                    });
                    holder.btnAdd.setTag(favListItem);
                    holder.btnAdd.setVisibility(View.VISIBLE);
                } else {
                    holder.btnAdd.setOnClickListener(null);
                    holder.btnAdd.setVisibility(View.GONE);
                }

            } else {
                holder.btnAdd.setOnClickListener(null);
                holder.btnAdd.setVisibility(View.GONE);
            }

            // The arrow points down for an expanded group and right for a collapsed or missing
            // one.
            holder.imgToggleFlag.setImageResource(favListItem != null && favListItem.isExpand() ? R.drawable.exdown : R.drawable.exright);

            // The badge shows when any baby in the group has a push message or an unread event;
            // see hasBabyPushMessage.
            boolean hasPushMessage = false;
            if (hasBabyPushMessage(favListItem)) {
                hasPushMessage = true;
            }

            holder.badgeView.setVisibility(hasPushMessage ? View.VISIBLE : View.GONE);
            // Favorite headers never show the list/tile switch buttons that the header holder
            // carries.
            holder.btnModeList.setVisibility(View.GONE);
            holder.btnModeTile.setVisibility(View.GONE);
        }

        /**
         * Builds the header text from the group type. In selection mode the Today header counts
         * the babies whose ids are not in mUnSelected, over the size of _favList: with four Today
         * babies and one id in mUnSelected it reads "<header> ( 3/4 )". Every other case goes
         * through formatTitle with the size of _favList.
         */
        public CharSequence formatFavListItemTitle(BabyData.FavListItem item) {
            String header = "";
            switch (item._favType) {
                case Today:
                    header = getReference().getString(R.string.main_favorite_today);
                    break;

                case Yesterday:
                    header = getReference().getString(R.string.main_favorite_yestoday);
                    break;

                case Earlier:
                    header = getReference().getString(R.string.main_favorite_ealier);
                    break;

                // Any other type leaves the header as an empty string.
                default:
                    break;
            }

            if (getReference().isSelectionMode() && item._favType == BabyData.FavListType.Today) {
                int count = 0;
                for (BabyInformation info : item.getBabyList()) {
                    if (getReference().mUnSelected.indexOf(Integer.valueOf(info._babyid)) == -1) {
                        count++;
                    }
                }

                return header + " ( " + count + "/" + item._favList.size() + " )";
            } else {
                return getReference().formatTitle(header, item._favList.size());
            }

        }

        @Override
        public void setGroupGridViewItem(ViewHolderGridView holder, GroupIndex index) {
            BabyData.FavListItem favListItem;
            if (getReference().isSelectionMode()) {
                favListItem = BabyData.getInstance().getFavTodayListItemByGroupIndex(index);
            } else {
                favListItem = BabyData.getInstance().getFavListItemByGroupIndex(index);
            }
            // In tile mode each group is a grid filled by SelectBabyListAdapter, which draws the
            // selection checkmark on top of the base baby cell.
            holder.gridView.setAdapter(new SelectBabyListAdapter(favListItem.getBabyList(), getReference()));
        }

        @Override
        public void setGroupListViewItem(BabyItemViewHolder holder, GroupIndex index) {

            BabyData.FavListItem favListItem;
            if (getReference().isSelectionMode()) {
                favListItem = BabyData.getInstance().getFavTodayListItemByGroupIndex(index);
            } else {
                favListItem = BabyData.getInstance().getFavListItemByGroupIndex(index);
            }

            // A missing group, a null list or an out-of-range child index leaves the holder
            // unbound.
            if (favListItem != null) {
                final ArrayList<BabyInformation> arr = favListItem.getBabyList();
                if (arr == null || index.index >= arr.size() || index.index < 0) {
                    return;
                }
                BabyInformation babyinfo = arr.get(index.index);
                getReference().setBabyItemViewHolder(holder, babyinfo);

                // In selection mode every row shows a selector, checked unless its id is in
                // mUnSelected.
                if (getReference().isSelectionMode()) {
                    boolean isChecked = getReference().mUnSelected.indexOf(Integer.valueOf(babyinfo._babyid)) == -1;
                    holder.selector.setVisibility(View.VISIBLE);
                    if (isChecked) {
                        holder.selector.setImageResource(R.drawable.selector_checked);
                    } else {
                        holder.selector.setImageResource(R.drawable.selector_unchecked);
                    }
                }
            }
        }

        /**
         * Scans the group's _favList and stops at the first baby that has a push message (queried
         * with 0) or an unread event. A null group, a null list or an empty list returns false.
         * Because it is static, onGroupHeaderPushMessageUpdated calls it through the class.
         */
        public static boolean hasBabyPushMessage(BabyData.FavListItem item) {
            if (item != null) {
                if (item._favList != null && !item._favList.isEmpty()) {
                    for (BabyData.BabyVisitHistory history : item._favList) {
                        if (BabyPushMessage.sIntance.isBabyHasPushMessage(0, history._babyId)) {
                            return true;
                        }

                        if (EventUnRead.INSTANCE.hasUnReadEvent(history._babyId)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

    }

    /**
     * Runs when one baby's push state changes. Only section 0 is handled; any other section
     * returns without touching the badge. INVISIBLE rather than GONE keeps the row's layout space
     * when the badge disappears.
     */
    @Override
    protected void onListBabyItemPushMessageUpdated(int section, int babyId, int position, BabyItemViewHolder holder, BabyInformation babyinfo) {
        boolean hasPushMessage = false;
        switch (section) {
            case 0:
                if (BabyPushMessage.sIntance.isBabyHasPushMessage(0, babyinfo._babyid) || EventUnRead.INSTANCE.hasUnReadEvent(babyinfo._babyid)) {
                    hasPushMessage = true;
                }
                break;

            default:
                return;
        }

        holder.badgeView.setVisibility(hasPushMessage ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Refreshes a header badge for section 0, but only when the changed baby belongs to that
     * header's group. The whole group is rescanned, because another baby in it may still hold a
     * message.
     */
    @Override
    protected void onGroupHeaderPushMessageUpdated(int section, int babyId, int position, BabyCollectionAdapter.GroupHeaderHolder holder, GroupIndex index) {

        switch (section) {
            case 0:
                BabyData.FavListItem favListItem;
                favListItem = BabyData.getInstance().getFavListItemByGroupIndex(index);
                if (favListItem != null && favListItem.isBabyInList(babyId)) {
                    boolean hasPushMessage = BabyFavAdapter.hasBabyPushMessage(favListItem);
                    holder.badgeView.setVisibility(hasPushMessage ? View.VISIBLE : View.GONE);
                }
                break;

            default:
                return;
        }

    }

    /**
     * Banner views created in onViewCreated and nulled in onDestroyView, which is why the banner
     * methods test headerView first.
     */
    TextView tv_network_error;
    View headerView;
    //网络状态变化监听类

    NetWorkStateReceiver mNetWorkStateReceiver;
    /**
     * Search state lives in the parent. The cast expects a ChildrenFragment parent, as every
     * parent call in this class does.
     */
    private boolean isSearching() {
        return ((ChildrenFragment) getParentFragment()).isSearching();
    }

    /**
     * Collapses the floating menu; the true flag is passed to collapse, as in hideFloatHandler.
     */
    public void collapse() {
        if (mFilterMenu != null) {
            mFilterMenu.collapse(true);
        }
    }

    /**
     * Collapses the menu, then hides the float handle on the hosting activity. This class calls it
     * on pause, hide and view teardown.
     */
    public void hideFloatHandler() {
        if (mFilterMenu != null) {
            mFilterMenu.collapse(true);
        }
        getActionBarBaseActivity().hideFloatHandle();
    }

    /**
     * One banner covers two failures: with no network connection it shows the network message;
     * with a connection present it shows the service message.
     */
    private void showNoNetworkTips(){
        if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
            if(!Network.isNetworkConnected()){
                tv_network_error.setText(R.string.network_error_not_connected);
            } else {
                tv_network_error.setText(R.string.service_error_not_connected);
            }
        }
    }

    private void dismissNoNetworkTips(){
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNetWorkOpen() {
        // While GroupList reports its web socket as closed, a restored network leaves the banner
        // as it is.
        if(GroupList.sInstance.isWebSocketClose){
            return;
        }
        dismissNoNetworkTips();
    }

    @Override
    public void onNetWorkClose() {
        showNoNetworkTips();
    }

    /**
     * Pushes the filter into BabyData and redraws. Outside a search the empty view is detached and
     * hidden, so an empty favorites list shows nothing. During a search it is attached, so a
     * search with no matches shows it.
     */
    public void setFilter(CharSequence filter) {
        BabyData.getInstance().setFavFilter(filter);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (mListView != null) {
            if (!isSearching()) {
                if (mListView.getEmptyView() != null) {
                    mListView.setEmptyView(null);
                }
                mEmptyView.setVisibility(View.GONE);
            } else {
                if (mListView.getEmptyView() == null) {
                    mListView.setEmptyView(mEmptyView);
                }
            }
        }
    }

    @Override
    public void setViewMode(ViewMode mode) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Plays sound 2 and opens the event menu for BabyData's community with the Today group's
     * babies.
     */
    private void onClickAddToday(ArrayList<BabyInformation> babies) {
        SoundPlayManager.sInstance.playSound(2);
        showAddEventMenu(BabyData.getInstance().getCommunity(), babies);
    }

    /**
     * Keeps, in their original order, the ids that are not in mUnSelected, or returns null when
     * none remain. For example, {5, 7, 9} with mUnSelected [7] gives {5, 9}, and with [5, 7, 9] it
     * gives null, which showAddEventMenu turns into an alert.
     */
    private int[] excludeUnSelected(int[] babies) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int babyid : babies) {
            if (mUnSelected.indexOf(Integer.valueOf(babyid)) == -1) {
                list.add(babyid);
            }
        }
        if (list.isEmpty()) {
            return null;
        }

        babies = new int[list.size()];
        for (int i = 0, size = babies.length; i < size; i++) {
            babies[i] = list.get(i);
        }
        return babies;
    }

    /**
     * Alert shown by showAddEventMenu when excludeUnSelected leaves no baby for the batch.
     */
    private void showUnSelectedAlert() {
        ZDialogFragment.ZAlertViewFragment f = ZDialogFragment.ZAlertViewFragment.newInstance(R.string.batch_add_alert);
        f.show(getFragmentManager(), "unselected_alert");
    }

    /**
     * Nothing happens during a search, without a community, or with a null or empty baby list.
     */
    public void showAddEventMenu(Community community, ArrayList<BabyInformation> babies) {
        if (isSearching()) {
            return;
        }
        if (community == null) {
            return;
        }

        if (babies == null || babies.isEmpty()) {
            return;
        }

        int[] babyids = new int[babies.size()];
        for (int i = 0; i < babies.size(); i++) {
            babyids[i] = babies.get(i)._babyid;
        }

        // When selection mode is already on, the batch is the given babies minus mUnSelected.
        // Otherwise the call enters selection mode with every baby selected and sends all the
        // given ids.
        if (isSelectionMode()) {
            babyids = excludeUnSelected(babyids);
            if (babyids == null) {
                showUnSelectedAlert();
                return;
            }
        } else {
            setSelectionMode(true);
            mUnSelected.clear();
            mAdapter.notifyDataSetChanged();
            showSelectedCount();
        }

        // The title and fbabies are fixed here and handed to the listener, so the open menu keeps
        // targeting this batch even if the selection changes afterward.
        final String title = getString(R.string.main_segment_favorite);
        final int[] fbabies = babyids;

        // Any previous menu is removed first, so each call builds the menu from the current
        // permissions and the user's entry order.
        removeFilterMenu();

        if (mFilterMenu == null) {
            FilterMenuLayout menuLayout = (FilterMenuLayout) getLayoutInflater().inflate(R.layout.filter_menu,
                    null);

            FilterMenu.Builder builder = new FilterMenu.Builder(getActivity());
            builder.addIcon(Menu_Item_ID_Icon, null, R.drawable.department);

            final ArrayList<Integer> allindexs = getAllEntries();
            final ArrayList<Integer> mainindexs = getMainEntryArray();
            final ArrayList<Integer> hidenindexs = getHidenEntryArray();

            final ArrayList<Integer> temp_main = new ArrayList<Integer>();
            final ArrayList<Integer> temp_hiden = new ArrayList<Integer>();
            // Order: the user's main entries first, then every entry of initEntryOrderedArr that
            // is neither main nor hidden, in that array's order; hidden entries are left out. For
            // example, all [A, B, C, D], main [C] and hidden [B] give [C, A, D].
            for (int i = 0; i < mainindexs.size(); i++) {
                temp_main.add(mainindexs.get(i));
            }
            for (int i = 0; i < hidenindexs.size(); i++) {
                temp_hiden.add(hidenindexs.get(i));
            }
            for (int i = 0; i < allindexs.size(); i++) {
                Integer id = allindexs.get(i);
                if (!temp_main.contains(id) && !temp_hiden.contains(id)) {
                    temp_main.add(id);
                }
            }

            // The current user's permission record, checked for each entry by getIsEntryEnable.
            KeeperList list = KeeperList.getInstance();
            int userid = Network.getInstance().getUserId();
            final KeeperPermission keeperPermission = list.getPermissionById(userid);

            for (int i = 0; i < temp_main.size(); i++) {
                Integer firstResId = temp_main.get(i);
                EventEntry.EventEntryObject eventEntryObject = EventEntry.sInstance.get(firstResId.intValue());
                if (eventEntryObject != null) {
                    // Entries with no EventEntryObject are skipped, and entries whose group type
                    // in initEntryGroupArray is 100004 or 100003 are never offered in this menu.
                    boolean isEnable = BatchEventMenuFragment.getIsEntryEnable(keeperPermission, firstResId);
                    if (EventEntry.initEntryGroupArray[firstResId.intValue()].groupType == 100004 || EventEntry.initEntryGroupArray[firstResId.intValue()].groupType == 100003) {
                        isEnable = false;
                    }
                    if (isEnable) {
                        // The item id is the entry's type plus one, so it cannot collide with the
                        // icon's id 0; onMenuItemClick subtracts the one again.
                        builder.addItem(eventEntryObject.getType() + 1, eventEntryObject.getIcon(), eventEntryObject.getTitle(), eventEntryObject.getBgColor());
                    }
                }
            }

            mFilterMenu = builder.attach(menuLayout).withListener(new FilterMenuChangeListener(title, fbabies)).build();

            // The radius is half the screen width minus 46 dp, capped at 135 dp. On a screen 1080
            // px wide at 3 px per dp: 540 − 138 = 402, and 135 dp = 405, so the radius is 402 px.
            if (mFilterMenu.getItems().size() > 0) {
                int screenWidth = getResources().getDisplayMetrics().widthPixels / 2 - WidgetUtility.dp2px(getActivity(), 46f);
                int result = Math.min(screenWidth, WidgetUtility.dp2px(getActivity(), 135f));
                menuLayout.setExpandedRadius(result);
            }

            // The menu is added to the activity's content frame so it floats over the whole
            // screen. For that reason removeFilterMenu has to take it out explicitly.
            FrameLayout content = (FrameLayout) getActivity().findViewById(android.R.id.content);
            content.addView(menuLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Expansion is posted to run after the layout has been attached. The null check covers
            // a removeFilterMenu call that happens before the runnable runs.
            content.post(new Runnable() {
                @Override
                public void run() {
                    if (mFilterMenu == null) {
                        return;
                    }
                    mFilterMenu.expand(true);
                }
            });
        } else {
            mFilterMenu.expand(true);
        }

    }

    /**
     * Reaches the activity's content frame, so it needs the fragment attached. The view is
     * removed, the menu is cleared and the field is nulled, so the next showAddEventMenu builds a
     * new menu.
     */
    private void removeFilterMenu() {
        if (mFilterMenu != null) {
            FrameLayout content = (FrameLayout) getActivity().findViewById(android.R.id.content);
            content.removeView(mFilterMenu.getMenuLayout());
            mFilterMenu.clear();
            mFilterMenu = null;
        }
    }

    /**
     * Every entry of initEntryOrderedArr, boxed, in its given order.
     */
    private ArrayList<Integer> getAllEntries() {
        ArrayList<Integer> arraylist = new ArrayList<Integer>();
        for (int i : EventEntry.initEntryOrderedArr) {
            arraylist.add(i);
        }
        return arraylist;
    }

    /**
     * The user's saved main entries are stored as protocol indexes and converted to entry indexes.
     * Null yields an empty list, so the merge loop treats every entry as unlisted.
     */
    private ArrayList<Integer> getMainEntryArray() {
        ArrayList<Integer> mainindexs = UserProfile.sInstance.getBatchadjustMain();
        if (mainindexs == null) {
            return new ArrayList<Integer>();
        }
        return EventEntry.convertProtocolIndexToEntry(mainindexs);
    }

    /**
     * Same as getMainEntryArray for the hidden entries; an empty result hides nothing.
     */
    private ArrayList<Integer> getHidenEntryArray() {
        ArrayList<Integer> hidenindexs = UserProfile.sInstance.getBatchadjustHiden();
        if (hidenindexs == null) {
            return new ArrayList<Integer>();
        }
        return EventEntry.convertProtocolIndexToEntry(hidenindexs);
    }

    /**
     * Handles taps on the floating menu for one fixed batch of title and baby ids. Each tap is
     * checked against the entry's group permission and the community authorization before it is
     * dispatched on itemId.
     */
    private class FilterMenuChangeListener implements FilterMenu.OnMenuChangeListener {

        private final String mTitle;

        private final int[] mBabies;

        FilterMenuChangeListener(String title, int[] babies) {
            mTitle = title;
            mBabies = babies;
        }

        @Override
        public void onMenuItemClick(View view, int itemId) {
            //failed to get group permission
            if (itemId > 0 && !EventOperation.checkEventPermission(EventEntry.initEntryGroupArray[itemId - 1].groupType)) {
                EventPermission.showPermissionAlert(getFragmentManager());
                return;
            }
            //check community auth status
            if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                return;
            }

            // Sound 1 plays only after both checks pass.
            SoundPlayManager.sInstance.playSound(1);
            switch (itemId) {
                //活动
                case 1:
                    pushEventFragment(ItofooProtocol.BabyEvent.ACTIVITY);
                    break;
                //喝牛奶
                case 2:
                    pushEventFragment(ItofooProtocol.BabyEvent.DRINKMILK);
                    break;
                //换尿片
                case 3:
                    pushEventFragment(ItofooProtocol.BabyEvent.DIAPER);
                    break;
                //饮食记录
                case 4:
                    // The meal submenu lists only the meals whose event is enabled for the user.
                    // With no permission record, all seven are shown.
                    MenuItemIds[] menuItemIds = {
                            new MenuItemIds(R.string.event_title_breakfast, ItofooProtocol.BabyEvent.BREAKFAST),
                            new MenuItemIds(R.string.event_title_lunch, ItofooProtocol.BabyEvent.LUNCH),
                            new MenuItemIds(R.string.event_title_supper, ItofooProtocol.BabyEvent.SUPPER),
                            new MenuItemIds(R.string.event_title_fruit, ItofooProtocol.BabyEvent.SUBFOOD),
                            new MenuItemIds(R.string.event_title_extrameal, ItofooProtocol.BabyEvent.EXTRAMEAL),
                            new MenuItemIds(R.string.event_title_snack, ItofooProtocol.BabyEvent.SNACK),
                            new MenuItemIds(R.string.event_title_appetite, ItofooProtocol.BabyEvent.APPETITE)
                    };

                    final ArrayList<MenuItemIds> arrMenuItemIds = new ArrayList<MenuItemIds>();
                    KeeperList list = KeeperList.getInstance();
                    int userid = Network.getInstance().getUserId();
                    KeeperPermission permission = list.getPermissionById(userid);
                    for (int i = 0; i < 7; i++) {
                        MenuItemIds ids = menuItemIds[i];
                        if (permission == null || permission.isEventEntryEnable(ids.event.getEvent())) {
                            arrMenuItemIds.add(ids);
                        }
                    }

                    // menuArr and arrMenuItemIds share positions, so the dialog's which indexes
                    // straight into arrMenuItemIds; the bounds check ignores any position outside.
                    int[] menuArr = new int[arrMenuItemIds.size()];
                    for (int i = 0; i < arrMenuItemIds.size(); i++) {
                        menuArr[i] = arrMenuItemIds.get(i).itemTextResId;
                    }

                    ZDialogFragment.MenuDialogFragment
                            .newInstance(
                                    0,
                                    menuArr,
                                    new ZDialogFragment.OnMenuClickListener() {
                                        @Override
                                        public void onClickItem(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                            if (which < arrMenuItemIds.size() && which >= 0) {
                                                pushEventFragment(arrMenuItemIds.get(which).event);
                                            }
                                            // The adapter is refreshed after every choice,
                                            // including one that pushed nothing.
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }).show(getFragmentManager(), TAG_COMMUNITY_MENU_EVENT);
                    return;
                //喝水
                case 5:
                    pushEventFragment(ItofooProtocol.BabyEvent.DRINKWATER);
                    break;
                //睡眠
                case 6:
                    pushEventFragment(ItofooProtocol.BabyEvent.SLEEP);
                    break;
                //打扫
                case 7:
                    pushCleanFragment();
                    break;
                case 8:
                    pushEventFragment(ItofooProtocol.BabyEvent.CHANGEDRESSES);
                    break;
                case 9:
                    pushEventFragment(ItofooProtocol.BabyEvent.POTTYTRAINING);
                    break;
                //备注
                case 10:
                    pushEventFragment(ItofooProtocol.BabyEvent.REMARK);
                    break;
                //通知
                case 11:
                    pushEventFragment(ItofooProtocol.BabyEvent.BROADCAST);
                    break;

                case 12:
                    // Besides the group check above, surveys also need the questionnaire event
                    // permission itself.
                    if (!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent())) {
                        EventPermission.showPermissionAlert(getFragmentManager());
                        return;
                    }

                    // Positions 0, 1 and 2 of menu_survey_type open the "activity", "yesorno" and
                    // "customized" surveys; any other position pushes nothing.
                    ZDialogFragment.MenuDialogFragment.newInstance(0, R.array.menu_survey_type,
                            new ZDialogFragment.OnMenuClickListener() {
                                @Override
                                public void onClickItem(
                                        DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    switch (which) {
                                        case 0:
                                            pushZFragment(SurveyFragment.newInstance(mTitle, mBabies, "activity"));
                                            break;

                                        case 1:
                                            pushZFragment(SurveyFragment.newInstance(mTitle, mBabies, "yesorno"));
                                            break;

                                        case 2:
                                            pushZFragment(SurveyFragment.newInstance(mTitle, mBabies, "customized"));
                                            break;

                                        default:
                                            break;
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            }).show(getFragmentManager(), TAG_COMMUNITY_MENU_EVENT);
                    return;
                //Needs
                case 13:
                    pushEventFragment(ItofooProtocol.BabyEvent.NEEDS);
                    break;

                case 14:
                    // Video has its own chooser; see showVideoMenu.
                    showVideoMenu(mTitle, mBabies);
                    break;

                case 15:
                    // Arrival and leave use the same permission-filtered submenu as the meals,
                    // with two candidates.
                    MenuItemIds[] menuItemIds2 = {
                            new MenuItemIds(R.string.event_title_arrival, ItofooProtocol.BabyEvent.ARRIVAL),
                            new MenuItemIds(R.string.event_title_leave, ItofooProtocol.BabyEvent.LEAVE)
                    };

                    final ArrayList<MenuItemIds> arrMenuItemIds2 = new ArrayList<MenuItemIds>();
                    KeeperList list2 = KeeperList.getInstance();
                    int userid2 = Network.getInstance().getUserId();
                    KeeperPermission permission2 = list2.getPermissionById(userid2);
                    for (int i = 0; i < 2; i++) {
                        MenuItemIds ids = menuItemIds2[i];
                        if (permission2 == null || permission2.isEventEntryEnable(ids.event.getEvent())) {
                            arrMenuItemIds2.add(ids);
                        }
                    }

                    int[] menuArr2 = new int[arrMenuItemIds2.size()];
                    for (int i = 0; i < arrMenuItemIds2.size(); i++) {
                        menuArr2[i] = arrMenuItemIds2.get(i).itemTextResId;
                    }

                    ZDialogFragment.MenuDialogFragment.newInstance(0, menuArr2, new ZDialogFragment.OnMenuClickListener() {
                        @Override
                        public void onClickItem(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which < arrMenuItemIds2.size() && which >= 0) {
                                pushEventFragment(arrMenuItemIds2.get(which).event);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }).show(getFragmentManager(), TAG_COMMUNITY_MENU_EVENT);
                    return;

                case 16:
                    // Case 16 opens TempBabyListFragment for the batch instead of an
                    // EventBaseFragment.
                    pushZFragment(TempBabyListFragment.newInstance(mTitle, mBabies));
                    break;

                case 18:
                    pushEventFragment(ItofooProtocol.BabyEvent.COURSE);
                    break;
                case 19:
                    pushEventFragment(ItofooProtocol.BabyEvent.LEARNINGZONE);
                    break;
                case 20:
                    pushEventFragment(ItofooProtocol.BabyEvent.REPORT);
                    break;
                case 21:
                    // The table entry uses the last id in the community's template list; with no
                    // templates, the tap does nothing.
                    ArrayList<String> templateIds = EventTemplate.sInstance.getCommunityTemplates();
                    if (!templateIds.isEmpty()) {
                        pushTableFragment(templateIds.get(templateIds.size() - 1));
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMenuCollapse() {

        }

        @Override
        public void onMenuExpand() {

        }

        /**
         * Each event push rechecks that event's own permission, on top of the group check in
         * onMenuItemClick, and pushes through the parent ChildrenFragment.
         */
        private void pushEventFragment(ItofooProtocol.BabyEvent event) {
            if (!EventOperation.checkEventPermission(event.getEvent())) {
                EventPermission.showPermissionAlert(getFragmentManager());
                return;
            }
            ((ChildrenFragment)getParentFragment()).pushZFragment(EventBaseFragment.newInstance(mTitle, mBabies, event));
        }

        /**
         * Table events are checked against USERDEFINE and open TableFragment with the chosen
         * template.
         */
        private void pushTableFragment(String templateId) {
            if (!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.USERDEFINE.getEvent())) {
                EventPermission.showPermissionAlert(getFragmentManager());
                return;
            }
            pushZFragment(TableFragment.newInstance(mTitle, mBabies, ItofooProtocol.BabyEvent.USERDEFINE, templateId));
        }

        /**
         * Relies on the group check in onMenuItemClick and opens CleanChoiceFragment for the batch
         * through the parent.
         */
        private void pushCleanFragment() {
            ((ChildrenFragment)getParentFragment()).pushZFragment(CleanChoiceFragment.newInstance(mTitle, mBabies));
        }

        /**
         * Pairs a submenu label with its event, so permission filtering keeps each text and its
         * event together.
         */
        private class MenuItemIds {
            int itemTextResId;
            ItofooProtocol.BabyEvent event;

            public MenuItemIds(int itemTextResId, ItofooProtocol.BabyEvent event) {
                this.itemTextResId = itemTextResId;
                this.event = event;
            }
        }
    }

    /**
     * Position 0 records a new video and position 1 picks an existing one. Each first asks for its
     * permission and acts only in onGranted.
     */
    private void showVideoMenu(final String title, final int[] babies) {
        final ChildrenFragment fragment = (ChildrenFragment) getParentFragment();

        ZDialogFragment.MenuDialogFragment menu = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video,
                new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                requestCapturePermission(new PermissionUtility.IPermissionCallback() {

                                    @Override
                                    public void onGranted() {
                                        // When getTrial() returns 1, the notShowTrialTipsDialog
                                        // preference is set true before the launch.
                                        if (Network.getInstance().getTrial() == 1) {
                                            SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                        }

                                        // The capture state is set before the intent starts, so
                                        // onActivityResult, or a restored instance, has the title,
                                        // babies and output Uri. The capture is started from the
                                        // parent's online fragment with code 2001, the code
                                        // onActivityResult matches for camera results.
                                        mCaptureTitle = title;
                                        mCaptureBabies = babies;
                                        mCaptureVideoOutFile = VideoCapture.getOutputMediaFile();
                                        Intent intent = VideoCapture.buildCaptureVideoIntent(mCaptureVideoOutFile);
                                        fragment.getOnlineFragment().startActivityForResult(intent, 2001);

                                    }
                                });
                            }
                            break;
                            case 1: {
                                requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {

                                    @Override
                                    public void onGranted() {
                                        if (Network.getInstance().getTrial() == 1) {
                                            SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                        }

                                        // The pick flow sets no output Uri; the chosen video's Uri
                                        // comes back in the result intent under code 2002.
                                        mCaptureTitle = title;
                                        mCaptureBabies = babies;
                                        Intent intent = VideoCapture.buildSelectVideoIntent();
                                        fragment.getOnlineFragment().startActivityForResult(intent, 2002);
                                    }
                                });
                            }
                            break;
                            default:
                                break;
                        }
                    }
                });

        menu.show(getFragmentManager(), "getVideoMenu");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2001 and 2002 are the codes used in showVideoMenu. Anything else, including 1002 from
        // startEditVideo, goes to the superclass.
        if (requestCode == 2001) {
            videoFromCamera(resultCode, data);
        } else if (requestCode == 2002) {
            videoFromSelect(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Only an OK result continues. The stored output Uri goes to the editor with the stored title
     * and babies, then it is cleared so a later result cannot reuse it.
     */
    private void videoFromCamera(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (mCaptureVideoOutFile != null) {
            Log.d("BaseFragment-LifeCycle", "Video saved to:\n" + mCaptureVideoOutFile);
            startEditVideo(mCaptureTitle, mCaptureBabies, mCaptureVideoOutFile);
        }
        mCaptureVideoOutFile = null;
    }

    /**
     * Rejects the pick at the first failing check, in this order: a result that is not OK, a Uri
     * that converUri maps to null, a Uri with no resolvable path, a path that is not a video, and
     * a duration over 30. Every failure after the Uri step shows a toast. A duration of exactly 30
     * is accepted.
     */
    private void videoFromSelect(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Uri uri = data.getData();

        uri = MediaStoreUtility.converUri(uri);

        if (uri == null) {
            return;
        }

        String path = VideoCapture.getPath(getActivity(), uri);
        if (path == null) {
            Toast.makeText(getActivity(), R.string.video_open_failure, Toast.LENGTH_LONG).show();
            return;
        }

        if (!VideoCapture.isVideoFile(path)) {
            Toast.makeText(getActivity(), R.string.video_not_video_file, Toast.LENGTH_LONG).show();
            return;
        }

        // The same 30 is formatted into the message, so the text states the limit applied here.
        int duration = VideoCapture.getVideoDuration(getActivity(), uri);
        if (duration > 30) {
            Toast.makeText(getActivity(), String.format(getString(R.string.video_too_long), 30), Toast.LENGTH_LONG).show();
            return;
        }

        startEditVideo(mCaptureTitle, mCaptureBabies, uri);
    }

    /**
     * Opens the editor activity with arguments built by EditVideoFragment.createArguments, using
     * request code 1002, whose result onActivityResult passes to the superclass.
     */
    private void startEditVideo(String title, int[] babies, Uri uri) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), EditVideoActivity.class);
        intent.putExtra("args", EditVideoFragment.createArguments(title, babies, uri, null));
        startActivityForResult(intent, 1002);
    }

    /**
     * Capture state shared by showVideoMenu, the two result handlers and the saved bundle. Only
     * videoFromCamera clears the Uri; the title and babies stay set after a result.
     */
    private Uri mCaptureVideoOutFile = null;
    private String mCaptureTitle = null;
    private int[] mCaptureBabies = null;


    /**
     * In selection mode, a tap on a baby leaves selection mode instead of opening that baby.
     */
    @Override
    protected void onClickBaby(BabyInformation info) {
        if (!isSelectionMode()) {
            super.onClickBaby(info);
        } else {
            exitSelectionMode();
        }
    }

    /**
     * Returns true only in selection mode, where onUpBabyImage handles the release.
     */
    @Override
    protected boolean onDownBabyImage(BabyInformation info) {
        if (isSelectionMode()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onUpBabyImage(BabyInformation info) {
        if (isSelectionMode()) {
            // indexOf boxes the id and searches by value, while remove(index) removes by position,
            // which is why the position is found first. An id absent from the list is selected, so
            // adding it deselects the baby and removing it selects the baby again.
            int index = mUnSelected.indexOf(info._babyid);
            if (index == -1) {
                mUnSelected.add(info._babyid);
                mAdapter.notifyDataSetChanged();
                // The parent is told whether this change left none selected (onSelectionRemove) or
                // all selected (onSelectionAdd).
                onSelectionRemove();
            } else {
                mUnSelected.remove(index);
                mAdapter.notifyDataSetChanged();
                onSelectionAdd();
            }
            showSelectedCount();
            return true;
        }
        return false;
    }

    @Override
    protected void onLongClickBaby(BabyInformation info) {
        if (isSearching()) {

        } else {

        }
    }

    @Override
    protected void onClickGridView() {
        // Any grid tap in selection mode ends selection mode.
        if (isSelectionMode()) {
            exitSelectionMode();
        }
    }

    /**
     * Selection state is held by the parent. This fragment always passes 1, and setSelectionMode
     * passes the same value, so both read and write the same state.
     */
    private boolean isSelectionMode() {
        return ((ChildrenFragment) getParentFragment()).isSelectionMode(1);
    }

    private void setSelectionMode(boolean selectionMode) {
        ((ChildrenFragment) getParentFragment()).setSelectionMode(selectionMode, 1);
    }

    private void onSelectionAdd() {
        ((ChildrenFragment) getParentFragment()).onSelectionAdd(isAllSelected());
    }

    private void onSelectionRemove() {
        ((ChildrenFragment) getParentFragment()).onSelectionRemove(isAllDeSelected());
    }

    /**
     * The selected count is the Today list size minus the size of mUnSelected: six Today babies
     * with two unselected gives 4. With no Today list the count is 0. The parent receives the same
     * count through both showSelectedCount and showSelectedNFC.
     */
    private void showSelectedCount() {
        int count = 0;
        int[] babies = BabyData.getInstance().getFavTodayBabies();
        if (babies != null) {
            count = babies.length - mUnSelected.size();
        }
        ChildrenFragment f = (ChildrenFragment) getParentFragment();
        f.showSelectedCount(count);
        f.showSelectedNFC(count);
    }

    /**
     * mUnSelected is cleared on the way out, so the next selection session starts with every baby
     * selected.
     */
    public void exitSelectionMode() {
        if (isSelectionMode()) {
            setSelectionMode(false);
            mUnSelected.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ids the user has deselected. Because selection is defined by exclusion, any Today baby not
     * in this list counts as selected. The list is final and is only edited in place, and the
     * adapters read it through getReference().
     */
    final ArrayList<Integer> mUnSelected = new ArrayList<Integer>();

    /**
     * Selecting all only needs mUnSelected emptied.
     */
    public void doSelectAll() {
        if (isSelectionMode()) {
            mUnSelected.clear();
            showSelectedCount();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deselecting all puts every Today baby id into mUnSelected, so the shown count drops to zero.
     */
    public void doDeselect() {
        if (isSelectionMode()) {
            mUnSelected.clear();
            int[] babies = BabyData.getInstance().getFavTodayBabies();
            if (babies != null && babies.length > 0) {
                for (int id : babies) {
                    mUnSelected.add(Integer.valueOf(id));
                }
            }

            showSelectedCount();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True whenever nothing is excluded, even when the Today list is empty.
     */
    public boolean isAllSelected() {
        return mUnSelected.isEmpty();
    }

    /**
     * True when every Today baby is in mUnSelected, or when there are no Today babies. Ids in
     * mUnSelected that are not in the Today list make no difference.
     */
    public boolean isAllDeSelected() {
        int[] babies = BabyData.getInstance().getFavTodayBabies();

        if (babies == null || babies.length <= 0) {
            return true;
        }

        for (int id : babies) {
            if (mUnSelected.indexOf(Integer.valueOf(id)) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Grid adapter for tile mode. While selection mode is on, it draws a checked or unchecked
     * selector on each cell based on mUnSelected.
     */
    private static class SelectBabyListAdapter extends BabyListAdapter {

        public SelectBabyListAdapter(ArrayList<BabyInformation> items, BabyFavFragment fragment) {
            super(items, fragment);
        }

        @Override
        public BabyFavFragment getReference() {
            return (BabyFavFragment) super.getReference();
        }

        @Override
        public void setViewHolder(BabyItemViewHolder holder, BabyInformation info) {
            super.setViewHolder(holder, info);

            if (getReference().isSelectionMode()) {
                boolean isChecked = getReference().mUnSelected.indexOf(Integer.valueOf(info._babyid)) == -1;
                holder.selector.setVisibility(View.VISIBLE);
                if (isChecked) {
                    holder.selector.setImageResource(R.drawable.selector_checked);
                } else {
                    holder.selector.setImageResource(R.drawable.selector_unchecked);
                }
            }
        }

    }

}
