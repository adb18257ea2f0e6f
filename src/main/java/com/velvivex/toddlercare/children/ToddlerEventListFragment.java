/*
 * Shows one toddler's events as a pull-to-refresh list grouped by day, and lets the user add
 * events, open, delete or attach photos to them, jump to a date and scan QR codes. The inner
 * adapter reads its day-to-events tree from ToddlerEvent.sInstance. Pulls ask ToddlerEvent for
 * newer or older data, and ToddlerEventListChangeListener answers: it reloads the tree, queries
 * attachments and resets the pull labels and mode. Delegates and the network receiver are
 * registered in onViewCreated and removed in onDestroyView. The id of the event that is getting a
 * photo is kept in the instance state, so a crop result that arrives after recreation can still
 * find its event.
 */
package com.velvivex.toddlercare.children;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.RoundCornerImageView;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupTypedAdapter;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.NetWorkStateReceiver;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.itofoozxing.BarcodeScanActivity;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.Event;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;
import com.velvivex.toddlercare.data.event.ToddlerEvent;
import com.velvivex.toddlercare.data.event.attendance.Attach;
import com.velvivex.toddlercare.data.event.attendance.AttachList;
import com.velvivex.toddlercare.data.event.attendance.AttachProto;
import com.velvivex.toddlercare.nfc.GoOutPermission;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
import com.velvivex.toddlercare.toddler.event.EventBaseFragment;
import com.velvivex.toddlercare.toddler.statistics.AttendanceMonthlyFragment;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for row clicks and long clicks, recycled rows, network state,
 * event edits and attachment queries. Each of these callbacks works on the shared mAdapter and
 * mListView.
 */
public class ToddlerEventListFragment extends BasePhotoCropFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AbsListView.RecyclerListener, ToddlerEvent.EventModifyContextDelegate,
        NetWorkStateListener, AttachList.IAttachCallback {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_KEY_COMMUNITY_ID = "arg_key_community_id";
    private static final String ARG_KEY_TODDLER_ID = "arg_key_toddler_id";
    private int mCommunityId;
    private int mToddlerId;
    /**
     * Set to true in onCreate and in onEventSuccess, and cleared in onDestroyView. When it is true
     * at onViewCreated, a pull-down refresh starts by itself after 500 ms. A view rebuilt later,
     * for example on return from the back stack, refreshes only if onEventSuccess ran in the
     * meantime.
     */
    private boolean updateBabyData = false;
    /**
     * Instance-state keys for the capture uri and for the id of the event that is getting a photo.
     */
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    private static final String ARG_KEY_CHOOSE_EVENT_ID = "choose_event_id";

    /**
     * mChoosePhotoEvent holds the event chosen for a photo, but only its id survives recreation.
     * onPhotoCropped looks the event up again from mChoosePhotoEventId when the object is gone.
     */
    private ToddlerEvInfo mChoosePhotoEvent;
    private Integer mChoosePhotoEventId;
    /**
     * Settings for one uncropped image. Its uri is saved and restored across recreation through
     * ARG_KEY_CROP_PARAM_URI.
     */
    private CropParams mCropParams;
    private ToddlerEventListAdapter mAdapter;
    private PullToRefreshListView pullToRefreshListView;
    private ListView mListView;
    private ToddlerEventListChangeListener mEventListChangeListener;
    private NetWorkStateReceiver mNetWorkStateReceiver;
    private View headerView;
    private TextView tv_network_error;

    public ToddlerEventListFragment() {
    }

    /**
     * The only way shown to supply the ids; onCreate reads them from these arguments.
     */
    public static ToddlerEventListFragment newInstance(int communityId, int toddlerId) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_COMMUNITY_ID, communityId);
        args.putInt(ARG_KEY_TODDLER_ID, toddlerId);
        ToddlerEventListFragment fragment = new ToddlerEventListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the first view creation start an automatic refresh.
        updateBabyData = true;
        Bundle bundle = getArguments();
        // getArguments() returns null if the fragment was not built through newInstance, and this
        // line then throws.
        mCommunityId = bundle.getInt(ARG_KEY_COMMUNITY_ID);
        mToddlerId = bundle.getInt(ARG_KEY_TODDLER_ID);
        mCropParams = new CropParams();
        // No crop, no multiple selection and a limit of one, so each photo flow gives back at most
        // one uri.
        mCropParams.crop = false;
        mCropParams.allowMultiple = false;
        mCropParams.multipleLimited = 1;
        if (savedInstanceState != null) {
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
            // The key is checked first because getInt returns 0 for a missing key, and 0 would
            // then look like a real event id.
            if (savedInstanceState.containsKey(ARG_KEY_CHOOSE_EVENT_ID)) {
                mChoosePhotoEventId = savedInstanceState.getInt(ARG_KEY_CHOOSE_EVENT_ID);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each value is written only when set, which matches the null handling in onCreate.
        if (mCropParams.uri != null) {
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }
        if (mChoosePhotoEventId != null) {
            outState.putInt(ARG_KEY_CHOOSE_EVENT_ID, mChoosePhotoEventId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.toddlereventlist, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets up the action bar: the back button, the toddler's name as title, and a right-hand
        // layout that holds the summary and calendar buttons.
        setBackButton();
        setCustomTitle(getToddlerName());
        setRightLLView(R.layout.toddler_eventlist_actionbar);
        ImageButton btn = (ImageButton) getRightLLView().findViewById(R.id.summary);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the monthly attendance statistics for the same community and toddler.
                AttendanceMonthlyFragment fragment = AttendanceMonthlyFragment.newInstance(mCommunityId, mToddlerId);
                pushZFragment(fragment);
            }
        });

        btn = (ImageButton) getRightLLView().findViewById(R.id.calendar);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnCalendar();
            }
        });

        initIconButtons(view);

        pullToRefreshListView = view.findViewById(R.id.listView);
        mListView = pullToRefreshListView.getRefreshableView();
        // One header view is inflated here and reused: showNoNetworkTips and dismissNoNetworkTips
        // add and remove this same instance.
        headerView = View.inflate(getActivity(), R.layout.layout_network_error, null);
        tv_network_error = headerView.findViewById(R.id.tv_network_error);
        // The current connection flags are checked once here, so the tip appears even before any
        // network callback fires.
        if (GroupList.sInstance.isNetWorkClose || GroupList.sInstance.isWebSocketClose) {
            showNoNetworkTips();
        }

        // The top (pull-down) layout gets the normal loading text, and the bottom (pull-up) layout
        // below gets the history-loading text.
        ILoadingLayout proxy = pullToRefreshListView.getLoadingLayoutProxy(true, false);
        proxy.setPullLabel(getString(R.string.main_dragforupdating));
        proxy.setReleaseLabel(getString(R.string.main_droptoloading));
        proxy.setRefreshingLabel(getString(R.string.main_loading));

        proxy = pullToRefreshListView.getLoadingLayoutProxy(false, true);
        proxy.setPullLabel(getString(R.string.main_dragforupdating));
        proxy.setReleaseLabel(getString(R.string.main_droptoloading));
        proxy.setRefreshingLabel(getString(R.string.main_loading_history));

        // OnRefreshListener2 separates the two directions. Results for both come back through
        // ToddlerEventListChangeListener.onQueryResult.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Uses BabyData's current community id, not mCommunityId from the arguments.
                // Clearing the attachment cache makes the next updateAttach query the attachment
                // of every ask-for-leave event again.
                ToddlerEvent.checkLatestData(BabyData.getInstance().getCommunityId(), mToddlerId);
                mAdapter.clearAttachCache();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up asks for events older than those already loaded.
                ToddlerEvent.getOlderData(BabyData.getInstance().getCommunityId(), mToddlerId);
            }
        });

        pullToRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<ListView>(pullToRefreshListView.getContext()));

        // The adapter starts with the tree as it is now; later changes arrive through
        // onListChanged.
        mAdapter = new ToddlerEventListAdapter();
        mAdapter.setTypedMap(createGroupData());
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setRecyclerListener(this);

        // The listener is kept in a field so that the same instance can be removed in
        // onDestroyView.
        mEventListChangeListener = new ToddlerEventListChangeListener();
        ToddlerEvent.sInstance.addDelegate(mEventListChangeListener);

        GroupList.sInstance.addDelegate(this);
        // The receiver object is created once and reused when the view is created again; it is
        // registered here and unregistered in onDestroyView.
        if (mNetWorkStateReceiver == null) {
            mNetWorkStateReceiver = new NetWorkStateReceiver();
        }
        mNetWorkStateReceiver.registerReceiver(getActivity(), this);
        AttachList.getInstance().registerDelegate(this);
        // The delay lets the list lay out first. setRefreshing(true) shows the top loading layout,
        // and in this pull-to-refresh library it also runs onPullDownToRefresh, so fresh data is
        // requested.
        if (updateBabyData) {
            pullToRefreshListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pullToRefreshListView == null) return;
                    pullToRefreshListView.setRefreshing(true);
                }
            }, 500);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open image viewer, and leaves the fragment only when no viewer is
        // showing.
        if (ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(true);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        // Closes any open viewer and undoes every registration made in onViewCreated, so no
        // callback touches this view after it is gone.
        ChatMessageImageViewer.hideImageViewer(false);
        updateBabyData = false;
        AttachList.getInstance().unregisterDelegate(this);
        if (mNetWorkStateReceiver != null) {
            mNetWorkStateReceiver.unregisterReceiver(getActivity());
        }
        GroupList.sInstance.delDelegate(this);
        ToddlerEvent.sInstance.delDelegate(mEventListChangeListener);
        mEventListChangeListener = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static day cursors on ToddlerEvent when the fragment goes away, so their
        // values do not carry into the next list.
        ToddlerEvent.latestDay = null;
        ToddlerEvent.olderDay = null;
    }

    private void showNoNetworkTips() {
        // A header count above one means the tip is already added, so this check adds it at most
        // once. The text tells a device with no connection apart from a service that cannot be
        // reached.
        if (mListView != null && mListView.getHeaderViewsCount() <= 1) {
            if (!Network.isNetworkConnected()) {
                tv_network_error.setText(R.string.network_error_not_connected);
            } else {
                tv_network_error.setText(R.string.service_error_not_connected);
            }
            mListView.addHeaderView(headerView);
        }
    }

    private void dismissNoNetworkTips() {
        // Removes the tip only when the count shows that it was added.
        if (mListView != null && mListView.getHeaderViewsCount() > 1) {
            mListView.removeHeaderView(headerView);
        }
    }

    @Override
    public void onNetWorkOpen() {
        // The tip stays while the socket is still closed, even though the network is back.
        if (GroupList.sInstance.isWebSocketClose) return;
        dismissNoNetworkTips();
    }

    @Override
    public void onNetWorkClose() {
        showNoNetworkTips();
    }

    /**
     * The date picker opens on today. The chosen date is passed on to onCalendarChoose after a
     * posted 200 ms delay, and only while the view exists.
     */
    private void onBtnCalendar() {
        GregorianCalendar cal = new GregorianCalendar();
        ZDialogFragment.ZDatePickerFragment fragment = ZDialogFragment.ZDatePickerFragment.newInstance(cal, null, null, new ZDialogFragment.OnDatePickerFinishListener() {

            @Override
            public void onDateSet(int year, int month, int dayOfMonth) {
                if (getView() == null) return;
                final GregorianCalendar c = new GregorianCalendar(year, month, dayOfMonth);
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onCalendarChoose(c);
                    }
                }, 200);

            }

            @Override
            public void onCancel() {

            }
        });
        fragment.show(getFragmentManager(), "dlg_toddler_event_list_calendar");
    }

    /**
     * Looks for the first section, in list order, whose day is not after the chosen date, and
     * scrolls to its header row (row index -1). Example: with sections in list order for the 10th,
     * 8th and 6th, choosing the 9th gives section 1 (the 8th). If no section matches, the list
     * jumps to its last row. The ListView header count is added because adapter positions do not
     * include headers.
     */
    private void onCalendarChoose(GregorianCalendar c) {
        int section = mAdapter.getSectionByCalendar(c);
        if (section != -1) {
            GroupIndex groupIndex = new GroupIndex(section, -1);
            int position = mAdapter.getIndexByGroupIndex(groupIndex);
            mListView.setSelection(position + mListView.getHeaderViewsCount());
        } else if (!mAdapter.isEmpty()) {
            mListView.setSelection(mAdapter.getCount() - 1 + mListView.getHeaderViewsCount());
        }
    }

    /**
     * Scrolls only when the adapter finds the event; it returns -1 when the event's day or
     * identity is not in the tree.
     */
    private void scrollToEvent(ToddlerEvInfo e) {
        int position = mAdapter.getPositionByEvent(e);
        if (position != -1) {
            mListView.setSelection(position + mListView.getHeaderViewsCount());
        }
    }

    /**
     * Fetches this toddler's event tree, keyed by day, each time it is called. Both list reloads
     * and findEventById depend on this.
     */
    private TreeMap<GregorianCalendar, ArrayList<ToddlerEvInfo>> createGroupData() {
        TreeMap<GregorianCalendar, ArrayList<ToddlerEvInfo>> typedMap = ToddlerEvent.sInstance.getEventDataTree(mToddlerId);
        return typedMap;
    }

    private String getToddlerName() {
        return BabyUtility.getToddlerUserString(getActivity(), mToddlerId);
    }

    /**
     * result is the error code of the query, and 0 means success. A history load reports newCount
     * and a latest load reports updateCount. Example: result 0, not history, updateCount 3 gives
     * the count label formatted with 3 on the top layout. After 800 ms the refresh ends. A history
     * load is put in PULL_FROM_END before completing and then returned to BOTH. A latest load with
     * checkMore switches to PULL_FROM_END and starts a history load at once. onQueryResult passes
     * false for checkMore.
     */
    private void setRefreshComplete(int result, final int newCount, final int updateCount, boolean isHistory, boolean checkMore) {

        String end_label = getString(R.string.main_refreshend);
        String succeed_label;
        if (result == 0) {
            if (isHistory) {
                if (newCount == 0) {
                    succeed_label = getString(R.string.main_lasthistoryzero);
                } else {
                    succeed_label = String.format(getString(R.string.main_lastupdatecount), newCount);
                }
            } else {
                if (updateCount == 0) {
                    succeed_label = getString(R.string.main_lastupdatezero);
                } else {
                    succeed_label = String.format(getString(R.string.main_lastupdatecount), updateCount);
                }
            }
        } else {
            succeed_label = getString(R.string.main_refresh_failed);
        }

        // The label goes to the layout that started the refresh: the top one for latest data, the
        // bottom one for history.
        if (!isHistory) {
            ILoadingLayout proxy = pullToRefreshListView.getLoadingLayoutProxy(true, false);
            proxy.setImmediateLabel(succeed_label);
        } else {
            ILoadingLayout proxy = pullToRefreshListView.getLoadingLayoutProxy(false, true);
            proxy.setImmediateLabel(succeed_label);
        }

        final boolean history = isHistory;
        final boolean updateHistory = checkMore;
        pullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pullToRefreshListView != null) {
                    if (history && pullToRefreshListView.getMode() != PullToRefreshBase.Mode.PULL_FROM_END) {
                        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    }
                    pullToRefreshListView.onRefreshComplete();
                    if (!history) {
                        if (updateHistory) {
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                            pullToRefreshListView.setRefreshing(true);
                        }
                    } else {
                        if (pullToRefreshListView.getMode() != PullToRefreshBase.Mode.BOTH) {
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    }
                }
            }
        }, 800);
    }

    @Override
    public void onEventModified(int toddlerId, final ToddlerEvInfo evInfo) {
        // Events for other toddlers are ignored. The scroll waits until the fragment is resumed,
        // so the list is visible when it moves.
        if (mToddlerId != toddlerId) return;
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                scrollToEvent(evInfo);
            }
        });
    }

    @Override
    public void onQueryAttach(ToddlerEvInfo event, int result) {
        // Refreshes only after a successful query for an event whose creator id equals mToddlerId.
        // Rows then read the cached attachment again through AttachList.
        if (mToddlerId == event.getCreatorId() && result == 0) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // The ListView counts header views such as the network tip, and the adapter does not, so
        // they are subtracted first.
        position -= mListView.getHeaderViewsCount();
        mAdapter.onItemClick(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
        position -= mListView.getHeaderViewsCount();
        return mAdapter.onItemLongClick(position);
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // A recycled row has its attachment photo reset, hidden and made unclickable, so it cannot
        // show or open the photo of the event it held before.
        Object object = view.getTag();
        if (object instanceof ToddlerEventListAdapter.ViewHolderCell) {
            ToddlerEventListAdapter.ViewHolderCell cell = (ToddlerEventListAdapter.ViewHolderCell) object;
            cell.photo.setImageURL("", R.drawable.photos, R.drawable.photos_broken);
            cell.photo.setVisibility(View.INVISIBLE);
            cell.photo.setOnClickListener(null);
        }
    }

    /**
     * Returns true only for the ask-for-leave attendance type. It decides which events can carry a
     * photo attachment.
     */
    public static boolean isAttachEnabledByEvent(ToddlerEvInfo evInfo) {
        if (!(evInfo.getEventType() instanceof Event.AttendanceType) || evInfo.getEventType() != Event.ET_Attendance_AskForLeave) {
            return false;
        }
        return true;
    }

    /**
     * Adding is allowed only outside trial mode, only for the creator of the event, and only while
     * no attachment with a photo exists. canDeleteAttach needs the opposite photo state, so at
     * most one of the two is true for an event.
     */
    public static boolean canAddAttach(ToddlerEvInfo evInfo) {
        if (Network.getInstance().getTrial() == 1) return false;
        if (Network.getInstance().getUserId() != evInfo.getCreatorId()) return false;
        if (isAttachEnabledByEvent(evInfo)) {
            Attach attach = AttachList.getInstance().getAttachByEvent(evInfo);
            if (attach == null || TextUtils.isEmpty(attach._photo)) return true;
        }
        return false;
    }

    /**
     * The mirror of canAddAttach: it needs an existing attachment whose photo is not empty.
     */
    public static boolean canDeleteAttach(ToddlerEvInfo evInfo) {
        if (Network.getInstance().getTrial() == 1) return false;
        if (Network.getInstance().getUserId() != evInfo.getCreatorId()) return false;

        if (isAttachEnabledByEvent(evInfo)) {
            Attach attach = AttachList.getInstance().getAttachByEvent(evInfo);
            if (attach != null && !TextUtils.isEmpty(attach._photo)) return true;
        }
        return false;
    }

    /**
     * Because adding and deleting an attachment never apply at once, slot 0 holds whichever one
     * applies. Example: attachAdd and canDelete give [attach_add, delete], and tapping item 1 maps
     * back to R.string.delete. When none of the three applies, no menu is shown.
     */
    private void showDeleteEventMenu(final ToddlerEvInfo evInfo, boolean attachAdd, boolean attachDelete, boolean canDelete) {
        int[] itemsArrIds;
        if ((attachAdd || attachDelete) && canDelete) {
            itemsArrIds = new int[2];
            if (attachAdd) {
                itemsArrIds[0] = R.string.toddler_event_attendance_attach_add;
            }
            if (attachDelete) {
                itemsArrIds[0] = R.string.toddler_event_attendance_attach_delete;
            }
            itemsArrIds[1] = R.string.delete;
        } else if (attachAdd || attachDelete) {
            itemsArrIds = new int[1];
            if (attachAdd) {
                itemsArrIds[0] = R.string.toddler_event_attendance_attach_add;
            }
            if (attachDelete) {
                itemsArrIds[0] = R.string.toddler_event_attendance_attach_delete;
            }
        } else if (canDelete) {
            itemsArrIds = new int[1];
            itemsArrIds[0] = R.string.delete;
        } else {
            return;
        }

        // A final copy is needed because the anonymous listener cannot capture itemsArrIds, which
        // is assigned in several branches.
        final int[] itemsArrIdsFinal = itemsArrIds;

        ZDialogFragment.MenuDialogFragment dlg = ZDialogFragment.MenuDialogFragment.newInstance(0, itemsArrIds, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                int id = itemsArrIdsFinal[which];
                if (id == R.string.delete) {
                    // Broadcast and poll events first show a confirmation, whose OK button then
                    // calls deleteEvent; other types are deleted at once.
                    if (isKeyEvent(mToddlerId, evInfo)) return;

                    deleteEvent(mToddlerId, evInfo);
                } else if (id == R.string.toddler_event_attendance_attach_add) {
                    addAttendanceAttach(evInfo);
                } else if (id == R.string.toddler_event_attendance_attach_delete) {
                    deleteAttendanceAttach(evInfo);
                }
            }
        });
        dlg.show(getFragmentManager(), "delete_event_menu");
    }

    /**
     * Both the object and its id are stored; only the id is written to the saved state for
     * recreation.
     */
    private void addAttendanceAttach(ToddlerEvInfo evInfo) {
        mChoosePhotoEvent = evInfo;
        mChoosePhotoEventId = evInfo.getID();
        choosePhotoMenu();
    }

    /**
     * Scans every day of a freshly fetched tree and returns the first event with a matching id. It
     * returns null when the tree is null or no event matches.
     */
    private ToddlerEvInfo findEventById(int id) {
        TreeMap<GregorianCalendar, ArrayList<ToddlerEvInfo>> typedMap = createGroupData();
        if (typedMap == null) return null;
        for (ArrayList<ToddlerEvInfo> events : typedMap.values()) {
            for (ToddlerEvInfo evInfo : events) {
                if (evInfo.getID() == id) return evInfo;
            }
        }
        return null;
    }

    /**
     * The progress dialog is shown and later hidden under the same tag. On success the adapter is
     * refreshed so that the row draws the new attachment, and a saved or failed toast follows
     * either way.
     */
    private void editAttendanceAttach(final ToddlerEvInfo evInfo, Uri uri) {

        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "edit_attendance_attach_progress", true, 1000);

        AttachProto.editAttach(evInfo, uri, new Network.OnJsonResult() {

            @Override
            public void onJsonResult(long requestId, String jsonString, final int result) {
                // The callback may arrive while the fragment is paused, so the UI work waits for
                // the next resume.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "edit_attendance_attach_progress");
                        int tipStringId;
                        if (result == 0) {
                            mAdapter.notifyDataSetChanged();
                            tipStringId = R.string.saved;
                        } else {
                            tipStringId = R.string.savefailed;
                        }
                        ToastUtil.INSTANCE.show(tipStringId);
                    }
                });
            }
        });
    }

    /**
     * Same flow as editAttendanceAttach, with its own progress tag and delete messages.
     */
    private void deleteAttendanceAttach(final ToddlerEvInfo evInfo) {
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "delete_attendance_attach_progress", true, 1000);
        AttachProto.deleteAttach(evInfo, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String jsonString, final int result) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "delete_attendance_attach_progress");
                        int tipStringId;
                        if (result == 0) {
                            mAdapter.notifyDataSetChanged();
                            tipStringId = R.string.delete_success;
                        } else {
                            tipStringId = R.string.delete_fail;
                        }
                        ToastUtil.INSTANCE.show(tipStringId);
                    }
                });
            }
        });
    }

    /**
     * Returns true after showing a confirmation for broadcast and poll events, and the caller then
     * stops. Other types return false, and the caller deletes at once.
     */
    private boolean isKeyEvent(final int toddlerId, final ToddlerEvInfo evInfo) {
        Event.EventType type = evInfo.getEventType();
        int stringId;
        if (Event.ET_Broadcast.equals(type)) {
            stringId = R.string.event_broadcast_save_all;
        } else if (Event.ET_Poll.equals(type)) {
            stringId = R.string.event_survey_operate_all;
        } else {
            return false;
        }

        showOperAllAlert(toddlerId, evInfo, stringId);
        return true;
    }

    /**
     * Only the positive button acts; cancel leaves the event in place.
     */
    private void showOperAllAlert(final int toddlerId, final ToddlerEvInfo evInfo, int stringId) {
        ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, stringId, null);
        dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                deleteEvent(toddlerId, evInfo);
            }

            @Override
            public void doNegativeClick() {

            }
        });
        dlg.show(getFragmentManager(), "delete_event_operator_all");
    }

    /**
     * Sends mToddlerId with the delete request. The outcome is shown through showDeleteError.
     */
    private void deleteEvent(int toddlerId, ToddlerEvInfo evInfo) {
        ToddlerEvent.sInstance.submitDeleteEvent(mToddlerId, evInfo, new Network.OnJsonResult() {

            @Override
            public void onJsonResult(long requestId, String jsonString, final int result) {
                // Once the fragment is detached, the result is shown with the application context
                // at once, because a deferred resume action would not run.
                if (isDetached()) {
                    BaseApplication app = BaseApplication.sharedApplication();
                    showDeleteError(app, result);
                    return;
                }
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        showDeleteError(getActivity(), result);
                    }
                });
            }
        });
    }

    /**
     * 0 shows nothing, and 403 shows an alert and stops. 400 also plans a pull-down refresh after
     * 500 ms to reload the list, and then shows the failure toast like every other non-zero code.
     * The duration 1 is Toast.LENGTH_LONG.
     */
    private void showDeleteError(Context context, final int result) {
        if (result == 0) return;

        if (result == 403) {
            ZDialogFragment.showAlert(this, R.string.event_modify_1076, "show_delete_error_1076");
            return;
        }

        if (result == 400) {
            if (pullToRefreshListView != null) {
                pullToRefreshListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pullToRefreshListView == null) return;
                        pullToRefreshListView.setRefreshing(true);
                    }
                }, 500);
            }
        }
        Toast.makeText(context, R.string.delete_fail, 1).show();
    }

    /**
     * Shown for events whose type this app does not know; the update button opens the app's detail
     * page.
     */
    private void showUnKnownEventAlert() {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_app_needupdate, R.string.update, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener() {

            @Override
            public void doPositiveClick() {
                PackageUtility.launchAppDetail(getActivity().getApplicationContext(), null);
            }

            @Override
            public void doNegativeClick() {
            }
        }).show(getFragmentManager(), "unknown_event_alert");
    }

    /**
     * Shown for events saved in an old format; it offers the same update action as the
     * unknown-type alert.
     */
    private void showUpgradeEventAlert() {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_upgrade_app, R.string.update, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener() {

            @Override
            public void doPositiveClick() {
                PackageUtility.launchAppDetail(getActivity().getApplicationContext(), null);
            }

            @Override
            public void doNegativeClick() {
            }
        }).show(getFragmentManager(), "upgrade_event_alert");
    }

    /**
     * The button layer and its buttons; mEventButtons is filled in the same order as
     * eventButtonIds.
     */
    LinearLayout mEventButtonLayout;

    Button[] mEventButtons;

    /**
     * The id array and the type array run in parallel, with nine entries each. Index i pairs a
     * button with its event type, which is stored as the button's tag and read back on click. Each
     * click checks trial mode first and then an expired community authorization, and shows the
     * matching dialog instead of acting.
     */
    private void initIconButtons(View contentView) {
        mEventButtonLayout = (LinearLayout) contentView.findViewById(R.id.eventButtonLayer);

        int[] eventButtonIds = new int[]{R.id.ev_remark, R.id.ev_askforleave, R.id.ev_absence, R.id.ev_arrival,
                R.id.ev_leave, R.id.ev_health, R.id.ev_barcodescan,
                R.id.ev_enterkindergarten, R.id.ev_leavekindergarten};

        // A null type marks the barcode scan button
        Event.EventType[] eventTypes = new Event.EventType[]{Event.ET_Remark, Event.ET_Attendance_AskForLeave, Event.ET_Attendance_Absence,
                Event.ET_Attendance_Arrival, Event.ET_Attendance_Leave, Event.ET_Health, null, Event.ET_Attendance_OutEnter, Event.ET_Attendance_OutLeave};

        // Visibility is decided once, when the view is built; a change of role or permission is
        // seen only after the view is created again.
        mEventButtons = new Button[eventButtonIds.length];
        for (int i = 0; i < eventButtonIds.length; i++) {

            int buttonId = eventButtonIds[i];
            mEventButtons[i] = (Button) mEventButtonLayout.findViewById(buttonId);
            boolean visible = isEventButtonVisible(buttonId);
            if (!visible) {
                mEventButtons[i].setVisibility(View.GONE);
            }
            mEventButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Network.getInstance().getTrial() == 1) {
                        CommunityTrailUtils.showApplyTipsDialog(getActivity());
                        return;
                    }

                    if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                        CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                        return;
                    }

                    // The tag set below gives the type; null sends the click to the barcode
                    // scanner instead.
                    Event.EventType eventType = (Event.EventType) v.getTag();

                    if (eventType != null) {
                        onBtnEventType(eventType);
                    } else {
                        onBtnBarcodeScan();
                    }
                }
            });
            mEventButtons[i].setTag(eventTypes[i]);
        }
    }

    /**
     * Remark is always hidden. Ask-for-leave and barcode scan are hidden for managers and for a
     * unit viewing another user's toddler, and shown otherwise. Arrival and leave are shown only
     * in those two cases. Absence needs the assistant attendance permission for a proxy unit, or
     * the unit-header or manager role otherwise. Enter and leave kindergarten also need the go-out
     * permission. Example: a manager sees arrival and leave but not ask-for-leave or barcode scan.
     */
    private boolean isEventButtonVisible(int buttonId) {
        if (buttonId == R.id.ev_remark) return false;
        if (buttonId == R.id.ev_askforleave) {
            if (EventOperation.isManager()) return false;
            if (isUnitSeeToddler()) return false;
        } else if (buttonId == R.id.ev_absence) {
            int communityId = BabyData.getInstance().getCommunityId();
            if (EventOperation.isProxyUnit()) {
                return CommunityPermission.getInstance().isAssistantAttendanceEnabled(communityId);
            } else {
                return EventOperation.isUnitHeader() || EventOperation.isManager();
            }
        } else if (buttonId == R.id.ev_enterkindergarten || buttonId == R.id.ev_leavekindergarten) {
            int communityId = BabyData.getInstance().getCommunityId();
            if (EventOperation.isProxyUnit()) {
                if (!GoOutPermission.getInstance().isEnabled(communityId)) {
                    return false;
                } else {
                    return CommunityPermission.getInstance().isAssistantAttendanceEnabled(communityId);
                }
            } else {
                return (EventOperation.isUnitHeader() || EventOperation.isManager()) && GoOutPermission.getInstance().isEnabled(communityId);
            }
        } else if (buttonId == R.id.ev_arrival || buttonId == R.id.ev_leave) {
            if (EventOperation.isManager()) return true;
            if (isUnitSeeToddler()) return true;
            return false;
        } else if (buttonId == R.id.ev_barcodescan) {
            if (EventOperation.isManager()) return false;
            if (isUnitSeeToddler()) return false;
        }
        return true;
    }

    /**
     * True when the current user acts as their own unit and the listed toddler is not the user's
     * own id.
     */
    private boolean isUnitSeeToddler() {
        return EventOperation.isSelfUnit() && mToddlerId != Network.getInstance().getUserId();
    }

    private boolean isToddlerSeeSelf() {
        return !EventOperation.isSelfUnit() && mToddlerId == Network.getInstance().getUserId();
    }

    /**
     * Opens the editor for a new event of this type, with no existing event and no date.
     */
    private void onBtnEventType(Event.EventType eventType) {
        pushZFragment(EventBaseFragment.newInstance(mCommunityId, mToddlerId, eventType, null, null, false, this));
    }

    /**
     * Camera permission is needed before the scanner starts; its result returns under request code
     * 5001.
     */
    private void onBtnBarcodeScan() {
        requestCameraPermission(new PermissionUtility.IPermissionCallback() {
            @Override
            public void onGranted() {
                startBarcodeScanActivity();
            }
        });
    }

    private void startBarcodeScanActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), BarcodeScanActivity.class);
        startActivityForResult(intent, 5001);
    }

    /**
     * URLs outside the verified domain open in the browser directly. Others have a deprecated host
     * rewritten and are made HTTPS, then are matched against the two QR paths. A path whose
     * kindergarten id equals mCommunityId is verified in place. Example: an exit code with id 12
     * while mCommunityId is 12 is verified; with id 15 a mismatch toast is shown and the URL still
     * opens in the browser, as it also does for id 0 or no match.
     */
    private void onBarcodeScanResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            String result = data.getStringExtra("result");
            Log.i("BaseFragment-LifeCycle", "BarcodeScanResult url = " + result);
            if (!TextUtils.isEmpty(result)) {
                if (!Network.getInstance().verifyUrlDomain(result)) {
                    WebAppUtility.startBrowser(getActivity(), result);
                    return;
                }
                Uri uri = Uri.parse(result);
                if (Network.isHostDeprecatedUrlCN(uri.getHost())) {
                    result = Network.fixDeprecatedUri(uri);
                }
                result = Network.getInstance().verifyUrlHttps(result);
                String[] qrCodePaths = {"qrcode/kindergarten", "qrcode/exit"};
                for (String path : qrCodePaths) {
                    if (!result.contains(path)) continue;

                    int id = HandleQRCode.getKindergartenId(result, path);
                    if (id != 0 && id == mCommunityId) {
                        HandleQRCode.verifyQRCode(this, result, path, mCommunityId, mToddlerId, "ToddlerEventListFragment");
                        return;
                    } else if (id != 0) {
                        Toast.makeText(getActivity(), R.string.scan_qrcode_not_match, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                WebAppUtility.startBrowser(getActivity(), result);
            }
        }
    }

    /**
     * Sets the refresh flag, so the next onViewCreated starts an automatic pull-down refresh.
     */
    public void onEventSuccess() {
        updateBabyData = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scanner code 5001 is handled here. Other codes, such as 128 and 127 from
        // choosePhotoMenu, go to the base class.
        if (requestCode == 5001) {
            onBarcodeScanResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * After recreation only the id is known, so the event is looked up again. If it is no longer
     * in the tree, the photo is dropped without a message.
     */
    @Override
    public void onPhotoCropped(Uri uri) {
        if (uri == null) return;
        if (mChoosePhotoEvent == null && mChoosePhotoEventId != null) {
            mChoosePhotoEvent = findEventById(mChoosePhotoEventId);
        }
        if (mChoosePhotoEvent == null) return;
        editAttendanceAttach(mChoosePhotoEvent, uri);
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        // Only a single uri is passed on, which matches the one-image limit in mCropParams.
        if (uris == null || uris.length == 0) return;
        if (uris.length == 1) onPhotoCropped(uris[0]);
    }

    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String message) {
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    /**
     * Item 0 takes a camera photo under request code 128, and item 1 picks from the gallery under
     * 127. On Android 13 (TIRAMISU) and later, the picker intent built by CropHelper is used and
     * isMatisse is false. Earlier versions use CropHelper.startImagePicker with isMatisse true.
     * Trial users get a preference flag set before the camera opens.
     */
    @Override
    protected void choosePhotoMenu() {
        ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        hideSoftInput();
                        requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                Network network = Network.getInstance();
                                if (network.getTrial() == 1) {
                                    SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                }
                                Intent intent = CropHelper.buildCaptureIntent(getCropParams());
                                startActivityForResult(intent, 128);
                            }
                        });
                        break;
                    case 1:
                        hideSoftInput();
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    getCropParams().isMatisse = false;
                                    Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
                                    startActivityForResult(intent, 127);
                                } else {
                                    getCropParams().isMatisse = true;
                                    CropHelper.startImagePicker(ToddlerEventListFragment.this, getCropParams().multipleLimited, 127);
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show(getFragmentManager(), "getPhotoMenu");
    }

    /**
     * Must equal the tag used in choosePhotoMenu.show, because closeMenu finds the dialog by this
     * tag.
     */
    private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

    @Override
    protected void closeMenu() {
        // The menu is dismissed only while the manager is alive and the fragment is resumed.
        FragmentManager manager = getFragmentManager();
        if (manager.isDestroyed()) {
            return;
        }
        if (!isResumed()) return;
        DialogFragment dialog = (DialogFragment) manager.findFragmentByTag(CHOOSE_MENU_TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Groups rows by day: the inherited typedMap maps each day to its events, and typedSections
     * gives the order of the sections. _attendanceSet holds the ids of ask-for-leave events whose
     * attachment has already been queried, so each one is requested once per appearance.
     */
    private class ToddlerEventListAdapter extends GroupTypedAdapter<GregorianCalendar, ToddlerEvInfo, ArrayList<ToddlerEvInfo>> {

        private HashSet<Integer> _attendanceSet = new HashSet<>();
        /**
         * Cached in each row's tag; onMovedToScrapHeap also reads it to reset the photo.
         */
        public final class ViewHolderCell {

            public LinearLayout backgroundLayer;
            public ImageView image;
            public TextView title;
            public TextView detail;
            public TextView videoDuration;
            public FrameLayout framePhoto;
            public RoundCornerImageView photo;
            public ImageView localSave;
            public ProgressBar progressBar;
            public LinearLayout tagLayer;
        }

        final class ViewHolderHeader {

            public TextView title;
        }

        ToddlerEventListAdapter() {
        }

        /**
         * Each section header shows its day in the full date style of the default locale.
         */
        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent) {
            GregorianCalendar key = (GregorianCalendar) getSectionItem(section);
            ViewHolderHeader holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.toddlereventlist_item_header, null);
                holder = new ViewHolderHeader();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderHeader) convertView.getTag();
            }

            DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
            holder.title.setText(df.format(key.getTime()));
            return convertView;
        }

        /**
         * Queries the attachment of each ask-for-leave event not yet in the set, then replaces the
         * set with the ids now present. Example: set {1,2} with the tree now holding 2 and 3
         * queries only 3, and the set becomes {2,3}. An id that drops out and comes back later is
         * queried again.
         */
        private void updateAttach() {
            HashSet<Integer> latestSet = new HashSet<>();
            for (Map.Entry<GregorianCalendar, ArrayList<ToddlerEvInfo>> babyEventEntry : typedMap.entrySet()) {
                ArrayList<ToddlerEvInfo> events = babyEventEntry.getValue();
                for (ToddlerEvInfo evInfo : events) {
                    if (ToddlerEventListFragment.isAttachEnabledByEvent(evInfo)) {
                        latestSet.add(evInfo.getID());
                        if (!_attendanceSet.contains(evInfo.getID())) {
                            _attendanceSet.add(evInfo.getID());
                            AttachList.getInstance().queryAttachByEvent(evInfo);
                        }
                    }
                }
            }
            _attendanceSet = latestSet;
        }

        /**
         * Emptying the set makes the next updateAttach query every ask-for-leave event again.
         */
        private void clearAttachCache() {
            _attendanceSet.clear();
        }

        /**
         * Fills the icon, title and time, changes the detail or title for some event types, then
         * resets every optional view, and finally shows the attachment photo if there is one.
         */
        @Override
        public View getSectionRowView(GroupIndex groupIndex, View convertView, ViewGroup parent) {
            ToddlerEvInfo evInfo = (ToddlerEvInfo) getSectionRowItem(groupIndex.header, groupIndex.index);
            ViewHolderCell holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.toddlereventlist_item_cell, null);
                holder = new ViewHolderCell();
                holder.backgroundLayer = (LinearLayout) convertView.findViewById(R.id.backgroundLayer);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.detail = (TextView) convertView.findViewById(R.id.detail);
                holder.videoDuration = (TextView) convertView.findViewById(R.id.video_duration);
                holder.framePhoto = (FrameLayout) convertView.findViewById(R.id.framePhoto);
                holder.photo = (RoundCornerImageView) convertView.findViewById(R.id.photo);
                holder.localSave = (ImageView) convertView.findViewById(R.id.localSave);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.tagLayer = (LinearLayout) convertView.findViewById(R.id.tagLayer);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderCell) convertView.getTag();
            }

            holder.image.setImageResource(Event.getEventImageDrawable(evInfo.getEventType()));

            CharSequence evValueString = Event.getAttributeDescriptionString(getActivity(), evInfo.getEventType(), evInfo.json);
            holder.title.setText(evValueString);

            // By default the detail is the event's sort time; the branches below may replace it.
            holder.detail.setText(BabyEventListCell.getStanderTimeFormatString(getActivity(), evInfo.getSortTime()));
            // Shows a start~end range when both times parse. If the end falls in the same year it
            // uses the month-day format, and otherwise the duration format, which can carry the
            // year. Example: Dec 30 to Jan 2 of the next year uses the second format for the end.
            if (evInfo.getEventType() == Event.ET_Attendance_Absence) {
                GregorianCalendar startCal = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(evInfo.json, "time"));
                GregorianCalendar endCal = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(evInfo.json, "end_time"));
                if (startCal != null && endCal != null) {
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                    String startTime = BabyEventListCell.formatMonthDayTime(getActivity(), startCal);
                    stringBuilder.append(startTime);
                    stringBuilder.append("~");
                    String endTimeStr = "";
                    if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) {
                        endTimeStr = BabyEventListCell.formatMonthDayTime(getActivity(), endCal);
                    } else {
                        endTimeStr = BabyEventListCell.getDurationDateTimeFormatString(getActivity(), endCal);
                    }
                    stringBuilder.append(endTimeStr);
                    holder.detail.setText(stringBuilder);
                }
            } else if (evInfo.getEventType() == Event.ET_Attendance_AskForLeave) {
                GregorianCalendar time = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(evInfo.json, "time"));
                GregorianCalendar endTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(evInfo.json, "end_time"));
                if (time != null && endTime != null) {
                    GregorianCalendar[] timeArray = new GregorianCalendar[]{time, endTime};
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                    String startTime = BabyEventListCell.formatMonthDayTime(getActivity(), timeArray[0]);
                    spannableStringBuilder.append(startTime);
                    spannableStringBuilder.append("~");
                    String endTimeStr;
                    if (timeArray[0].get(Calendar.YEAR) == timeArray[1].get(Calendar.YEAR)) {
                        endTimeStr = BabyEventListCell.formatMonthDayTime(getActivity(), timeArray[1]);
                    } else {
                        endTimeStr = BabyEventListCell.getDurationDateTimeFormatString(getActivity(), timeArray[1]);
                    }
                    spannableStringBuilder.append(endTimeStr);
                    holder.detail.setText(spannableStringBuilder);
                }

                JSONObject confirmer = Network.parseJSONObjectValue(evInfo.json, "confirmer");
                // Reads the text set so far (the range or the default time), so the reply and
                // canceled markers are appended to it.
                String detailDescription = holder.detail.getText().toString();
                SpannableStringBuilder spannableStringBuilder = null;
                String confirm;
                if (confirmer != null) {
                    confirm = getString(R.string.event_need_replied);
                    detailDescription = detailDescription + " " + confirm;
                    // The reply marker is coloured with event_color_reply; without a confirmer the
                    // text stays uncoloured.
                    spannableStringBuilder = Event.getForegroundColorSpanString(getActivity(), detailDescription, confirm, R.color.event_color_reply);
                }
                if (spannableStringBuilder == null) {
                    spannableStringBuilder = new SpannableStringBuilder();
                    spannableStringBuilder.append(detailDescription);
                }

                boolean hasCanceled = Network.parseBooleanExValue(evInfo.json, "hascanceled", false);
                if (hasCanceled) {
                    String cancel = getString(R.string.event_state_cancel);
                    spannableStringBuilder.append(" ").append(cancel);
                }
                holder.detail.setText(spannableStringBuilder);

            } else if (evInfo.getEventType() == Event.ET_Attendance_Leave) {
                // For each same-day event whose JSON type is 1, the minutes between it and this
                // event go into a copy of the JSON as schoolTime, and the title is rebuilt from
                // that copy. Times are cut to whole minutes before subtracting: 08:05:40 to
                // 16:30:10 gives 990 - 485 = 505. With several type 1 events, the last one sets
                // the title.
                ArrayList<ToddlerEvInfo> todayEvents = typedMap.get(typedSections.get(groupIndex.header));
                for (ToddlerEvInfo event : todayEvents) {
                    if (event.json.optInt("type") != 1) continue;
                    try {
                        long duration = evInfo.getSortTime().getTimeInMillis() / (60 * 1000) - event.getSortTime().getTimeInMillis() / (60 * 1000);
                        // A copy is changed so that evInfo.json keeps its stored values.
                        JSONObject object = new JSONObject(evInfo.json.toString());
                        object.put("schoolTime", duration);
                        CharSequence description = Event.getAttributeDescriptionString(getActivity(), evInfo.getEventType(), object);
                        holder.title.setText(description);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (evInfo.getEventType() == Event.ET_Attendance_OutEnter) {
                ToddlerEvInfo outLeave = null;
                ArrayList<ToddlerEvInfo> todayEvents = typedMap.get(typedSections.get(groupIndex.header));
                if (todayEvents != null) {
                    int outEnterIndex = todayEvents.indexOf(evInfo);
                    // Look for the matching type 5 event; a type 6 event ends the search
                    for (int i = outEnterIndex + 1; i < todayEvents.size(); i++) {
                        int type = todayEvents.get(i).json.optInt("type");
                        if (type == 5) {
                            outLeave = todayEvents.get(i);
                            break;
                        } else if (type == 6) {
                            outLeave = null;
                            break;
                        }
                    }
                    // With no match, zero minutes is shown.
                    long offOutDuration;
                    if (outLeave != null) {
                        offOutDuration = Event.getDurationMinutesBetween(outLeave, evInfo);
                    } else {
                        offOutDuration = 0L;
                    }
                    JSONObject object = Event.getSchoolTimeObject(offOutDuration, evInfo.json.toString());
                    CharSequence description = Event.getAttributeDescriptionString(getActivity(), evInfo.getEventType(), object);
                    holder.title.setText(description);
                }
            } else if (evInfo.getEventType() == Event.ET_Health) {
                // Health rows show no detail line.
                holder.detail.setText(null);
            }

            // Old-format events lose their detail text whatever type they are; tapping them shows
            // the upgrade alert instead.
            if (Event.sInstance.isOldEventVersion(evInfo.getEventType(), evInfo.json)) {
                holder.detail.setText(null);
            }

            // A row may be recycled from another event, so every optional view is reset before the
            // attachment check.
            holder.videoDuration.setVisibility(View.GONE);
            holder.framePhoto.setVisibility(View.GONE);
            holder.photo.setVisibility(View.GONE);
            holder.photo.setTag(null);
            holder.photo.setOnClickListener(null);
            holder.localSave.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.tagLayer.setVisibility(View.GONE);

            // The URL is kept as the photo's tag; the click handler reads it back and opens the
            // viewer only when the view is a WebImageView with a String tag.
            if (isAttachEnabledByEvent(evInfo)) {
                Attach attach = AttachList.getInstance().getAttachByEvent(evInfo);
                if (attach != null) {
                    String url = BabyUtility.formatPhotoUrl(attach._photo);
                    BabyUtility.displayPhotoUrl(url, holder.photo);
                    holder.photo.setVisibility(View.VISIBLE);
                    holder.framePhoto.setVisibility(View.VISIBLE);
                    holder.photo.setTag(url);
                    holder.photo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (v instanceof WebImageView) {
                                Object object = v.getTag();
                                if (object instanceof String) {
                                    onClickWebImageView((WebImageView) v, (String) object);
                                }
                            }
                        }

                    });
                }
            }

            return convertView;
        }

        /**
         * Acts only after the image has loaded and while no viewer is showing. If a cached file
         * with content exists, the image is loaded again synchronously from the cache and its
         * drawable is used. The view's bounds are converted into coordinates of the activity's
         * frame layout so that the viewer opens over the thumbnail.
         */
        private void onClickWebImageView(WebImageView v, String url) {
            if (!v.isLoadingCompleted()) return;

            if (ChatMessageImageViewer.isShowing()) {
                return;
            }

            Drawable drawable = v.getDrawable().mutate();
            File file = v.getCacheFile(url);
            if (file != null && file.exists() && file.length() > 0) {
                v.setImageBitmap(v.getImageLoader().loadImageSync(url));
                drawable = v.getDrawable().mutate();
            }

            FrameLayout frameLayout = getActionBarBaseActivity().getFrameLayout();
            float[] location = new float[]{0, 0};
            ChatMessageImageViewer.descendantLocationToLocal(v, frameLayout, location);
            ChatMessageImageViewer.showImageViewer(frameLayout, drawable, new RectF(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight()));
        }


        /**
         * position is an adapter index, since the fragment has already removed the header offset.
         * Section header rows (index -1) are ignored, old-format and unknown events show an alert,
         * and any other event opens its editor with its date.
         */
        public void onItemClick(int position) {
            GroupIndex groupIndex = getGroupIndexByIndex(position);
            if (groupIndex == null || groupIndex.index == -1) return;

            ToddlerEvInfo evInfo = (ToddlerEvInfo) getSectionRowItem(groupIndex.header, groupIndex.index);
            if (evInfo == null) return;

            Event.EventType type = evInfo.getEventType();

            if (Event.sInstance.isOldEventVersion(type, evInfo.json)) {
                showUpgradeEventAlert();
                return;
            } else if (type == Event.ET_Unknown) {
                showUnKnownEventAlert();
                return;
            }

            pushZFragment(EventBaseFragment.newInstance(mCommunityId, mToddlerId, type, evInfo,
                    evInfo.getEventDate(), false, ToddlerEventListFragment.this));
        }

        /**
         * Returns false, so the long click is not consumed, for headers, unknown types and events
         * with no available action.
         */
        public boolean onItemLongClick(int position) {
            GroupIndex groupIndex = getGroupIndexByIndex(position);
            if (groupIndex == null || groupIndex.index == -1) return false;

            ToddlerEvInfo evInfo = (ToddlerEvInfo) getSectionRowItem(groupIndex.header, groupIndex.index);
            if (evInfo == null) return false;

            Event.EventType type = evInfo.getEventType();

            if (type == Event.ET_Unknown) return false;

            boolean canDelete = true;

            // Ask-for-leave events lose the delete option when confirmed. For the user's own
            // toddler, or a proxy unit without permission, any confirmer blocks it. For a special
            // unit only a confirmer with a non-empty sign blocks it.
            if (type == Event.ET_Attendance_AskForLeave) {
                if (EventOperation.isSelfToddler() || EventOperation.isUnitProxyWithoutPermission()) {
                    JSONObject confirmer = Network.parseJSONObjectValue(evInfo.json, "confirmer");
                    if (confirmer != null) {
                        canDelete = false;
                    }
                } else if (EventOperation.isSelfSpecialUnit()) {
                    JSONObject confirmer = Network.parseJSONObjectValue(evInfo.json, "confirmer");
                    if (confirmer != null) {
                        String sign = confirmer.optString("sign");
                        if (!TextUtils.isEmpty(sign)) {
                            canDelete = false;
                        }
                    }
                }
            }

            boolean attachAdd = canAddAttach(evInfo);
            boolean attachDelete = canDeleteAttach(evInfo);

            // EventOperation.canDelete is consulted only when the checks above still allow
            // deleting.
            if (canDelete) {
                canDelete = EventOperation.canDelete(evInfo);
            }

            if (!attachAdd && !attachDelete && !canDelete) {
                return false;
            }

            showDeleteEventMenu(evInfo, attachAdd, attachDelete, canDelete);
            return true;
        }

        /**
         * Returns the first section, in list order, whose day is not after c, or -1 when none is
         * found.
         */
        public int getSectionByCalendar(GregorianCalendar c) {
            for (int i = 0; i < numOfSections(); i++) {
                GregorianCalendar key = (GregorianCalendar) getSectionItem(i);
                if (!key.after(c)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Finds the day through the event's date key, then the row whose identify value equals the
         * event's. It returns -1 when the day or the row is missing.
         */
        public int getPositionByEvent(ToddlerEvInfo e) {
            GroupIndex groupIndex = null;
            GregorianCalendar key = e.getEventDate();
            ArrayList<ToddlerEvInfo> section = typedMap.get(key);
            if (section != null) {
                int header = typedSections.indexOf(key);
                int row = 0;
                for (int i = 0; i < section.size(); i++) {
                    if (section.get(i).getIdentify().equals(e.getIdentify())) {
                        row = i;
                        groupIndex = new GroupIndex(header, row);
                        break;
                    }
                }
            }
            return groupIndex != null ? getIndexByGroupIndex(groupIndex) : -1;
        }
    }

    /**
     * Receives ToddlerEvent query results and list changes, filtered to this toddler.
     */
    private class ToddlerEventListChangeListener implements ToddlerEvent.IQueryEventDelegate {

        @Override
        public void onListChanged(int babyId) {
            if (mToddlerId != babyId) return;

            runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    // Reloads the tree, redraws the list and then queries the attachments of newly
                    // seen ask-for-leave events.
                    mAdapter.setTypedMap(createGroupData());
                    mAdapter.notifyDataSetChanged();
                    mAdapter.updateAttach();
                }
            });
        }

        @Override
        public void onEventChanged(int toddlerId, final ToddlerEvInfo evInfo) {
            if (mToddlerId != toddlerId) return;

        }

        @Override
        public void onQueryResult(long requestId, int result, final int babyId, final int newCount, final int updateCount, final boolean history, String jsonString,
                                  final int error) {
            // The error code is used as the result, and both pull directions are enabled again
            // right away, before the delayed completion in setRefreshComplete.
            if (mToddlerId != babyId) return;
            runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    setRefreshComplete(error, newCount, updateCount, history, false);
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            });
        }
    }

}
