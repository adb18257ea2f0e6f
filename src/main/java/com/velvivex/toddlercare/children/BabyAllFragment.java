/*
 * Shows every child of the current community grouped by class in a pull-to-refresh list, with
 * banners stacked in one list header (network error, photo distribution, community authorization,
 * medicine reminder) and a floating add button that opens a radial batch-event menu. BabyData,
 * BabyPushMessage, PhotoDistribute and MedicineRemind deliver callbacks through delegates
 * registered in onViewCreated and removed in onDestroyView. GroupList and a network receiver are
 * attached in onResume or on becoming visible, and detached in onPause or on hiding. The parent
 * ChildrenFragment owns the selection-mode flag, while this fragment keeps the selection as a list
 * of excluded baby ids that both inner adapters read. Photo and video flows store their target
 * babies in fields, save them in instance state, and pick them up again in the crop callbacks and
 * onActivityResult.
 */
package com.velvivex.toddlercare.children;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.sound.SoundPlayManager;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.EditVideoActivity;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.event.EditVideoFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.TableFragment;
import com.velvivex.itofoolibrary.filtermenu.FilterMenu;
import com.velvivex.itofoolibrary.filtermenu.FilterMenuLayout;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.home.DailyDetailFragment;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.NetWorkStateReceiver;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.storage.CoreDataPhotoDistribute;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.util.WidgetUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.Community;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.data.MedicineRemind;
import com.velvivex.toddlercare.data.PhotoDistribute;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.event.EventPermission;
import com.velvivex.toddlercare.event.SurveyFragment;
import com.velvivex.toddlercare.event.TempBabyListFragment;
import com.velvivex.toddlercare.event.TemperatureTableFragment;
import com.velvivex.toddlercare.home.CleanChoiceFragment;
import com.velvivex.toddlercare.setting.BatchEventMenuFragment;
import com.velvivex.toddlercare.setting.EventEntry;
import com.velvivex.toddlercare.setting.authorize.AuthorizationFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
import com.velvivex.toddlercare.toolbox.ToolboxApp;
import com.velvivex.toddlercare.ui.children.DepartmentRollCallFragment;
import com.velvivex.toddlercare.ui.children.RollCallRecordFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示所有小孩的列表
 */
public class BabyAllFragment extends BabyCollectionFragment
        implements BabyData.ToddlerCareContextDelegate,
        PhotoDistribute.FaceRecognizeDelegate,
        MedicineRemind.MedicineTimeDelegate,
        NetWorkStateListener,
        CropHandler
{
    /**
     * Float-handle callback created in onViewCreated and passed to the activity each time the
     * handle is shown; set to null in onDestroyView.
     */
    private AddMenuHandleListener mAddMenuHandle;
    /**
     * Roll-call overlay added beside a class menu; it is removed when the menu collapses or before
     * another one is added, so at most one of these is attached at a time.
     */
    private View mRollCallMenu;
    /**
     * Arrive/leave overlay added beside the whole-community menu; it follows the same add and
     * remove rules as the roll-call overlay.
     */
    private View mArriveLeaveMenu;
    /**
     * Non-null only between a registerReceiver call and the matching unregister in onPause or
     * onHiddenChanged(true), which also set it back to null.
     */
    private NetWorkStateReceiver mNetWorkStateReceiver;
    /**
     * Radial menu attached to the activity's content frame. Non-null means it is attached;
     * removeFilterMenu detaches it, clears it and nulls it.
     */
    private FilterMenu mFilterMenu;
    /**
     * Today's daily calendar per class. The whole object is replaced only when a query succeeds,
     * so a failed refresh keeps the previous data.
     */
    DailyList.KindergartenDailyList mDailyList;
    /**
     * Selection is stored as exclusions: an id in this list means that baby is not selected, so an
     * empty list means every baby is selected. Both inner adapters read it directly.
     */
    final ArrayList<Integer> mUnSelected = new ArrayList<>();

    private PullToRefreshListView mPullToRefreshListView;

    /**
     * The radial menu's centre icon uses id 0. Entries are added with id "entry type + 1", and
     * FilterMenuChangeListener matches clicks against these constants.
     */
    private static final int Menu_Item_ID_Icon = 0;
    private static final int Menu_Item_ID_Activity = 1;
    private static final int Menu_Item_ID_Milk = 2;
    private static final int Menu_Item_ID_Diaper = 3;
    private static final int Menu_Item_ID_Dinner = 4;
    private static final int Menu_Item_ID_DrinkWater = 5;
    private static final int Menu_Item_ID_Sleep = 6;
    private static final int Menu_Item_ID_Clean = 7;
    private static final int Menu_Item_ID_CHANGE_DRESSES = 8;
    private static final int Menu_Item_ID_Pottytraining = 9;
    private static final int Menu_Item_ID_Remark = 10;
    private static final int Menu_Item_ID_Broadcast = 11;
    private static final int Menu_Item_ID_Survey = 12; // 问卷调查
    private static final int Menu_Item_ID_Needs = 13;
    private static final int Menu_Item_ID_Video = 14;
    private static final int Menu_Item_ID_WWC = 15; // 班牌打卡
    private static final int Menu_Item_ID_Temperature = 16;
    private static final int Menu_Item_ID_Distribute_Photo = 17;
    private static final int Menu_Item_ID_COURSE = 18; //课程表
    private static final int Menu_Item_ID_Learning_Zone = 19;
    private static final int Menu_Item_ID_Report = 20; // 发送报告
    private static final int Menu_Item_ID_TABLE = 21; // 表格

    /**
     * Kept in the arguments bundle rather than in a field, so the first-layout auto refresh runs
     * once per fragment instance, even after the view is recreated.
     */
    private static final String ARG_KEY_COMMUNION_UPDATED = "ARG_KEY_COMMUNION_UPDATED";

    /**
     * Network error banner. While it is visible, the show methods of the other three banners
     * return early.
     */
    private View headerView;
    private TextView tv_network_error;
    private View headerPhotoDistribute;
    private TextView tv_distribute_tips;
    private TextView tv_distribute_confirm;

    /**
     * Exists only for unit managers. Otherwise it and its text views stay null, and every
     * show/dismiss path checks for null before touching them.
     */
    private View headerCommunityAuth;
    private TextView tv_auth_tips;
    private TextView tv_auth_confirm;

    private View headerMedicineRemind;
    private TextView tv_medicine_time;
    private TextView tv_medicine;
    private TextView tv_see_remind;

    /**
     * Always supplies an arguments bundle, because onViewCreated calls
     * getArguments().getBoolean/putBoolean without a null check.
     */
    public static BabyAllFragment newInstance() {
        Bundle args = new Bundle();
        BabyAllFragment fragment = new BabyAllFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with an empty daily list so that hasDailyCalendar and onClickSee can read it
        // before the first queryDailyList succeeds.
        mDailyList = new DailyList.KindergartenDailyList();

        // The photo picker returns uncropped images, several at a time, up to
        // MAX_PHOTOS_FACE_RECOGNIZE; the crop callbacks then pass them to startPhotoDistribute.
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = true;
        mCropParams.multipleLimited = MAX_PHOTOS_FACE_RECOGNIZE;

        // Restores the state that must survive while a picker, camera or editor activity is in
        // front: the exclusion list, the pending crop URI, and the babies and title for photo and
        // video capture.
        mUnSelected.clear();
        if (null != savedInstanceState) {
            ArrayList<Integer> unselect = savedInstanceState.getIntegerArrayList(ARG_KEY_UNSELECTED);
            // A null or empty saved list leaves mUnSelected empty, which means all babies are
            // selected.
            if (null != unselect && !unselect.isEmpty()) {
                mUnSelected.addAll(unselect);
            }

            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
            mPhotoCaptureBabies = savedInstanceState.getIntArray(ARG_KEY_PHOTO_CAPTURE_BABIES);

            mCaptureVideoOutFile = savedInstanceState.getParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE);
            mCaptureBabies = savedInstanceState.getIntArray(ARG_KEY_CAPTURE_VIDEO_BABIES);
            mCaptureTitle = savedInstanceState.getString(ARG_KEY_CAPTURE_VIDEO_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.baby_all, null);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Classes are re-sorted before the adapter below is created, so the first getCount and
        // index lookups use the sorted order.
        BabyData.getInstance().resortClasses();
        mAddMenuHandle = new AddMenuHandleListener();
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
        // mListView is the ListView inside the pull-to-refresh wrapper. Headers and the adapter go
        // on it, while refresh labels and listeners go on the wrapper.
        mListView = mPullToRefreshListView.getRefreshableView();

        // All banners live in one RelativeLayout, added as a single list header. They have no
        // positioning rules, so they share the top-left corner, and their visibility decides which
        // one is seen.
        RelativeLayout headerLayout = new RelativeLayout(getActivity());
        headerView = View.inflate(getActivity(), R.layout.layout_network_error, null);
        tv_network_error = headerView.findViewById(R.id.tv_network_error);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(layoutParams);
        headerLayout.addView(headerView);

        headerPhotoDistribute = View.inflate(getActivity(), R.layout.list_header_photo_distribute, null);
        tv_distribute_tips = headerPhotoDistribute.findViewById(R.id.tv_distribute_tips);
        tv_distribute_confirm = headerPhotoDistribute.findViewById(R.id.tv_distribute_confirm);
        tv_distribute_tips.setText(R.string.photo_distribute_going);
        // Opens the pending distribution task only if every baby stored with it is still in the
        // community (isSubSet against all current ids); otherwise a change dialog is shown. With
        // no stored task the banner is hidden. A JSON parse error is only printed.
        tv_distribute_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreDataPhotoDistribute dataPhoto = PhotoDistribute.loadDataByCommunityid(BabyData.getInstance().getCommunityId());
                if (dataPhoto != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(dataPhoto.babies);
                        int[] babies = BabyData.getInstance().getAllBabyIds();
                        if(PhotoDistribute.sInstance.isSubSet(jsonArray, babies)){
                            pushZFragment(PhotoDistributeListFragment.newInstance(dataPhoto.id));
                        }else{
                            PhotoDistribute.sInstance.showInfoChangeDialog(BabyAllFragment.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    dismissDistributePhotoTips();
                }
            }
        });
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerPhotoDistribute.setLayoutParams(headerParams);
        headerLayout.addView(headerPhotoDistribute);

        // Only unit managers get the authorization banner. It reuses the photo-distribution
        // layout, so its text views are found by the same ids.
        if (EventOperation.isUnitManager()) {
            headerCommunityAuth = View.inflate(getActivity(), R.layout.list_header_photo_distribute, null);
            tv_auth_tips = headerCommunityAuth.findViewById(R.id.tv_distribute_tips);
            tv_auth_confirm = headerCommunityAuth.findViewById(R.id.tv_distribute_confirm);
            tv_auth_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushZFragment(new AuthorizationFragment());
                }
            });
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            headerCommunityAuth.setLayoutParams(layoutParams2);
            headerLayout.addView(headerCommunityAuth);
        }

        headerMedicineRemind = View.inflate(getActivity(), R.layout.list_header_medicine_reminder, null);
        tv_medicine_time = headerMedicineRemind.findViewById(R.id.tv_medicine_time);
        tv_medicine = headerMedicineRemind.findViewById(R.id.tv_medicine);
        tv_see_remind = headerMedicineRemind.findViewById(R.id.tv_see_remind);
        tv_see_remind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drug list from the medicine reminder banner.
                MedicineRemind.sInstance.jump2DrugList(getActivity());
            }
        });
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerMedicineRemind.setLayoutParams(layoutParams3);
        headerLayout.addView(headerMedicineRemind);

        // The header is added before setAdapter below; on older Android versions a ListView
        // rejects addHeaderView once an adapter is set.
        mListView.addHeaderView(headerLayout);

        // The error banner shows when GroupList reports a closed network or web socket, or when
        // the device has no connection. Otherwise dismissNoNetworkTips picks the next banner to
        // show.
        if (GroupList.sInstance.isNetWorkClose || GroupList.sInstance.isWebSocketClose) {
            showNoNetworkTips();
        } else if (!Network.isNetworkConnected()) {
            showNoNetworkTips();
        } else {
            dismissNoNetworkTips();
        }

        int communityid = BabyData.getInstance().getCommunityId();
        // With no community loaded yet (id 0), the id last saved under "selectedCommunityid" is
        // used to look up a pending photo distribution.
        if (communityid == 0) {
            communityid = SPUtility.getInt("selectedCommunityid");
        }
        CoreDataPhotoDistribute dataPhoto = PhotoDistribute.loadDataByCommunityid(communityid);
        if (dataPhoto != null) {
            showDistributePhotoTips();
        } else {
            dismissDistributePhotoTips();
        }
        // The medicine banner is chosen after the photo banner, so a visible photo banner makes
        // showMedicineReMindTips return early.
        if (MedicineRemind.sInstance.isMedicineReMind()) {
            showMedicineReMindTips();
        } else {
            dismissMedicineReMindTips();
        }
        // Evaluated last, so the authorization state can replace or yield to the banners already
        // chosen.
        showOrDimissCommunityAuthTips();

        // Labels are set only for the pull-from-start layout (true, false); pulling up does
        // nothing.
        ILoadingLayout loadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        loadingLayout.setPullLabel(getString(R.string.main_dragforupdating));
        loadingLayout.setReleaseLabel(getString(R.string.main_droptoloading));
        loadingLayout.setRefreshingLabel(getString(R.string.main_loading));

        // The community's own queries follow in onQueryCommunity, once BabyData holds the community.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Starts a reload of community data, permissions and profile. Calling
                // onMedicineTimeChange right away re-evaluates the medicine banner from its
                // current state without waiting for the query.
                BabyData.getInstance().update();
                KeeperList.queryPermission(Network.getInstance().getUserId());
                UserInfoList.queryUserInfo(Network.getInstance().getUserId());
                MedicineRemind.sInstance.queryMedicineEvent();
                onMedicineTimeChange();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        // Plays sounds on pull events.
        mPullToRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<ListView>(mPullToRefreshListView.getContext()));

        // The adapter reads BabyData and mUnSelected directly, so every change to either is
        // followed by notifyDataSetChanged.
        mAdapter = new BabyAllAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setRecyclerListener(new BabyCollectionAdapter.CollectionRecyclerListener());

        // Each delegate added here is removed in onDestroyView, so callbacks stop once the views
        // they touch are released.
        BabyData.getInstance().addDelegate(this);
        BabyPushMessage.sIntance.addDelegate(this);
        PhotoDistribute.sInstance.addDelegate(this);
        MedicineRemind.sInstance.addDelegate(this);

        // 首次布局完成后自动刷新
        if (!getArguments().getBoolean(ARG_KEY_COMMUNION_UPDATED)) {
            // The flag is set before the listener runs so that a recreated view does not trigger a
            // second refresh. The listener removes itself on its first call, so setRefreshing
            // fires once, after the list has been laid out.
            getArguments().putBoolean(ARG_KEY_COMMUNION_UPDATED, true);
            mPullToRefreshListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    mPullToRefreshListView.setRefreshing(false);
                }
            });
        }

        // If the parent was already in selection mode (for example after recreation), the selected
        // count is shown again straight away.
        if (isSelectionMode()) {
            showSelectedCount();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A view restored mid-refresh has no pending completion, so the indicator is closed here.
        if (mPullToRefreshListView.isRefreshing()) {
            mPullToRefreshListView.onRefreshComplete();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding a fragment with show/hide does not call onPause or onResume, so this method
        // repeats their float-handle, GroupList and network-receiver handling.
        super.onHiddenChanged(hidden);
        if (hidden) {
            hideFloatHandler();
        } else {
            // The add button is hidden only when there are no children and also no departments;
            // the departments array may be null or empty.
            if (BabyData.getInstance().getChildrenCount() <= 0 && (BabyData.getInstance().getAllDepartments() == null || BabyData.getInstance().getAllDepartments().length <= 0)) {
                //没有小孩或班级的时候加号按钮隐藏
                hideFloatHandler();
            } else {
                showFloatHandler();
            }
        }

        if (hidden) {
            GroupList.sInstance.delDelegate(this);
            if (mNetWorkStateReceiver != null) {
                mNetWorkStateReceiver.unregisterReceiver(getActivity());
                mNetWorkStateReceiver = null;
            }
        } else {
            GroupList.sInstance.addDelegate(this);
            // An existing receiver object is reused, and registerReceiver is called again on every
            // show.
            if (mNetWorkStateReceiver == null) {
                mNetWorkStateReceiver = new NetWorkStateReceiver();
            }
            mNetWorkStateReceiver.registerReceiver(getActivity(), this);
        }
    }

    public void showFloatHandler() {
        // The activity owns the float handle; this fragment only supplies the listener that opens
        // the community menu.
        getActionBarBaseActivity().showFloatHandle(mAddMenuHandle);
    }

    public void collapse(){
        if(mFilterMenu != null){
            mFilterMenu.collapse(true);
        }
    }

    public void hideFloatHandler() {
        // Collapses any open radial menu first, so it does not stay on screen after the handle
        // that opened it is hidden.
        if (mFilterMenu != null)
            mFilterMenu.collapse(true);
        getActionBarBaseActivity().hideFloatHandle();
    }

    @Override
    public void onResume() {
        // GroupList and the network receiver are attached before super.onResume, so state changes
        // from then on reach onNetWorkOpen and onNetWorkClose.
        GroupList.sInstance.addDelegate(this);
        if (mNetWorkStateReceiver == null) {
            mNetWorkStateReceiver = new NetWorkStateReceiver();
        }
        mNetWorkStateReceiver.registerReceiver(getActivity(), this);
        super.onResume();

        // The add button appears only when this tab is attached, visible and not in search mode,
        // using the same children-or-departments rule as onHiddenChanged.
        if (isAdded() && !isHidden() && !isSearching()) {
            if (BabyData.getInstance().getChildrenCount() <= 0 && (BabyData.getInstance().getAllDepartments() == null || BabyData.getInstance().getAllDepartments().length <= 0)) {
                //没有小孩或班级的时候加号按钮隐藏
                hideFloatHandler();
            } else {
                showFloatHandler();
            }
        }
    }

    /**
     * Keys for the state saved in onSaveInstanceState and restored in onCreate.
     */
    private static final String ARG_KEY_UNSELECTED = "un-selected";
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    private static final String ARG_KEY_CAPTURE_VIDEO_OUT_FILE = "arg_key_capture_video_out_file";
    private static final String ARG_KEY_CAPTURE_VIDEO_BABIES = "arg_key_capture_video_babies";
    private static final String ARG_KEY_CAPTURE_VIDEO_TITLE = "arg_key_capture_video_title";
    private static final String ARG_KEY_PHOTO_CAPTURE_BABIES = "arg_key_photo_capture_babies";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved on every pass, even when empty; onCreate ignores an empty list.
        outState.putIntegerArrayList(ARG_KEY_UNSELECTED, mUnSelected);

        // Skipped when no URI is pending, so a restore sets mCropParams.uri back to null.
        if (null != mCropParams.uri) {
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }
        // May store null; getIntArray then returns null on restore, meaning no photo capture is
        // pending.
        outState.putIntArray(ARG_KEY_PHOTO_CAPTURE_BABIES, mPhotoCaptureBabies);

        // Babies and title are saved with the output file, or alone once a gallery pick has set
        // them.
        if (null != mCaptureVideoOutFile || null != mCaptureBabies) {
            outState.putParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE, mCaptureVideoOutFile);
            outState.putIntArray(ARG_KEY_CAPTURE_VIDEO_BABIES, mCaptureBabies);
            outState.putString(ARG_KEY_CAPTURE_VIDEO_TITLE, mCaptureTitle);
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: the receiver is unregistered and dropped so that the next resume
        // creates and registers a fresh one.
        GroupList.sInstance.delDelegate(this);
        if (mNetWorkStateReceiver != null) {
            mNetWorkStateReceiver.unregisterReceiver(getActivity());
            mNetWorkStateReceiver = null;
        }
        super.onPause();

        // Hides the handle only under the same conditions onResume uses to show it.
        if (isAdded() && !isHidden() && !isSearching()) {
            hideFloatHandler();
        }
    }

    @Override
    public void onDestroyView() {
        // Delegates are removed first, so no data callback can reach the view fields that are set
        // to null below.
        BabyPushMessage.sIntance.delDelegate(this);
        BabyData.getInstance().delDelegate(this);
        PhotoDistribute.sInstance.delDelegate(this);
        MedicineRemind.sInstance.delDelegate(this);

        // Must run while getActivity() still returns the activity, because the menu is detached
        // from the activity's content frame.
        removeFilterMenu();

        hideFloatHandler();
        mAddMenuHandle = null;
        // The cast selects the OnRefreshListener2 overload of setOnRefreshListener for the null
        // argument.
        mPullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2) null);
        mPullToRefreshListView.setOnPullEventListener(null);
        mPullToRefreshListView = null;
        // After this, late callbacks see null views: onQueryCommunity returns on a null mListView,
        // the delayed refresh completion checks mPullToRefreshListView, and the banner methods
        // check their header fields.
        mListView.setAdapter(null);
        mListView.setRecyclerListener(null);
        mListView = null;
        mAdapter = null;
        headerView = null;
        tv_network_error = null;
        headerPhotoDistribute = null;
        tv_distribute_tips = null;
        tv_distribute_confirm = null;
        headerCommunityAuth = null;
        tv_auth_tips = null;
        tv_auth_confirm = null;
        headerMedicineRemind = null;
        tv_medicine_time = null;
        tv_medicine = null;
        tv_see_remind = null;
        super.onDestroyView();
    }

    /**
     * Hides the other three banners first, then shows the error text. A missing device connection
     * gets the "not connected" text; otherwise the connection exists but GroupList reported a
     * closed network or socket, so the service text is used.
     */
    private void showNoNetworkTips() {
        dismissDistributePhotoTips();
        dismissCommunityAuthTips();
        dismissMedicineReMindTips();
        if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
            if(!Network.isNetworkConnected()){
                tv_network_error.setText(R.string.network_error_not_connected);
            }else{
                tv_network_error.setText(R.string.service_error_not_connected);
            }
        }
    }

    /**
     * After the error banner is hidden, one replacement is chosen in priority order: an expired
     * authorization first, then a pending photo distribution, then a medicine reminder, and
     * finally the ordinary authorization check.
     */
    private void dismissNoNetworkTips() {
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
        if (CommunityAuthHelper.getInstance().isAuthExpired()) {
            showOrDimissCommunityAuthTips();
            return;
        }
        int communityid = BabyData.getInstance().getCommunityId();
        CoreDataPhotoDistribute dataPhoto = PhotoDistribute.loadDataByCommunityid(communityid);
        boolean medicineRemind = MedicineRemind.sInstance.isMedicineReMind();
        if (dataPhoto != null) {
            showDistributePhotoTips();
        } else if (medicineRemind) {
            showMedicineReMindTips();
        } else {
            showOrDimissCommunityAuthTips();
        }
    }

    @Override
    public void onNetWorkOpen() {
        // A restored device connection is not enough while GroupList still reports the web socket
        // closed, so the error banner stays up.
        if (GroupList.sInstance.isWebSocketClose) {
            return;
        }
        dismissNoNetworkTips();
    }

    @Override
    public void onNetWorkClose() {
        showNoNetworkTips();
    }

    @Override
    public void onDistributePhoto(JSONObject jsonObject) {
        // Called by PhotoDistribute when a distribution event arrives; the show method decides
        // whether the banner may appear.
        showDistributePhotoTips();
    }

    @Override
    public void onFaceRecognizezError(JSONObject jsonObject, int errorCode) {
        // Only error code 1100 is handled. Setting out-of-range makes later onClickDistributePhoto
        // calls show the out-range alert instead of starting a task.
        if (errorCode == 1100) {
            //人脸识别剩余次数超出限制
            PhotoDistribute.sInstance.setOutRange(true);
            showDistributeExceedLimitTips();
            dismissDistributePhotoTips();
        }
    }

    @Override
    public void onMedicineTimeChange() {
        // Called by MedicineRemind and after each pull-to-refresh; the banner follows
        // isMedicineReMind.
        if (MedicineRemind.sInstance.isMedicineReMind()) {
            showMedicineReMindTips();
        } else {
            dismissMedicineReMindTips();
        }
    }

    private void showDistributePhotoTips() {
        // Priority rules: the network banner blocks this one, and an expired authorization banner
        // keeps precedence. Otherwise the authorization and medicine banners are hidden and this
        // one is shown.
        if (headerView != null && headerView.getVisibility() == View.VISIBLE) {
            //网络异常拍照分发提示停止
            return;
        }
        if (headerCommunityAuth != null && headerCommunityAuth.getVisibility() == View.VISIBLE) {
            if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                //授权过期提示优先显示
                return;
            }
            //关闭授权过期提示并显示拍照分发提示
            dismissCommunityAuthTips();
            dismissMedicineReMindTips();
        }
        // The medicine banner is hidden in every path that reaches here, because the photo banner
        // outranks it.
        dismissMedicineReMindTips();
        if (headerPhotoDistribute != null) {
            headerPhotoDistribute.setVisibility(View.VISIBLE);
            String desc;
            // While the upload is still running, only the progress text shows and the confirm
            // button is hidden, so the task list cannot be opened before it finishes.
            if (PhotoDistribute.sInstance.isUploadFinish()) {
                desc = getString(R.string.photo_distribute_desc);
                tv_distribute_confirm.setVisibility(View.VISIBLE);
            } else {
                desc = getString(R.string.photo_distribute_going);
                tv_distribute_confirm.setVisibility(View.GONE);
            }
            tv_distribute_tips.setText(desc);
            tv_distribute_confirm.setText(R.string.photo_distribute_confirm);
        }
    }

    /**
     * Once the photo banner is gone, the next banner is chosen: an expired authorization first,
     * then the medicine reminder, otherwise the ordinary authorization check.
     */
    private void dismissDistributePhotoTips() {
        if (headerPhotoDistribute != null) {
            headerPhotoDistribute.setVisibility(View.GONE);
        }
        if (CommunityAuthHelper.getInstance().isAuthExpired()) {
            showOrDimissCommunityAuthTips();
            return;
        }
        if (MedicineRemind.sInstance.isMedicineReMind()) {
            showMedicineReMindTips();
        } else {
            showOrDimissCommunityAuthTips();
        }
    }

    private void showDistributeExceedLimitTips() {
        // The tag passed to showAlert identifies the dialog in the fragment manager.
        ZDialogFragment.showAlert(this, R.string.photo_distribute_exceed_limit, "showDistributeExceedLimitTips");
    }

    private void showDistributeOutRangeTips() {
        ZDialogFragment.showAlert(this, R.string.photo_distribute_out_range, "showDistributeOutRangeTips");
    }

    private void showOrDimissCommunityAuthTips() {
        // Runs only for unit managers. has_expired 0 or a missing auth object hides the banner.
        // Value 2 shows it only in the final seven days before expire_day, and any other non-zero
        // value always shows it.
        if (EventOperation.isUnitManager()) {
            JSONObject authJSONObject = CommunityAuthHelper.getInstance().getAuthJSONObject();
            boolean show = false;
            int has_expired = 0;
            if (authJSONObject != null) {
                has_expired = authJSONObject.optInt("has_expired");
                GregorianCalendar gregorianCalendar = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(authJSONObject, "expire_day"));
                if (has_expired != 0) {
                    // If has_expired is 2 but expire_day cannot be parsed (null calendar), the
                    // code falls through to the else branch and shows the banner.
                    if (has_expired == 2 && gregorianCalendar != null) {
                        //过期前七日开始弹出提示
                        GregorianCalendar currentTime = new GregorianCalendar();
                        // Example: expire_day 10 days away is after now + 7, so the banner is
                        // hidden; expire_day 5 days away is not after it, so the banner is shown.
                        currentTime.add(Calendar.DATE, 7);
                        if (gregorianCalendar.after(currentTime)) {
                            show = false;
                        } else {
                            show = true;
                        }
                    } else {
                        show = true;
                    }
                }
            }
            if (show) {
                showCommunityAuthTips(has_expired);
            } else {
                dismissCommunityAuthTips();
            }
        }
    }

    private void showCommunityAuthTips(int has_expired) {
        // With the photo or medicine banner visible, an "expiring" state (2) yields to them. Other
        // states hide the medicine banner but leave a visible photo banner as it is.
        if (headerView != null && headerView.getVisibility() == View.VISIBLE) {
            //网络异常授权过期提示停止
            return;
        }
        //拍照分发提示存在, 只有过期提示可以替换
        if ((headerPhotoDistribute != null && headerPhotoDistribute.getVisibility() == View.VISIBLE) ||
                (headerMedicineRemind != null && headerMedicineRemind.getVisibility() == View.VISIBLE)) {
            if (has_expired == 2) {
                return;
            }
            dismissMedicineReMindTips();
        }
        if (headerCommunityAuth != null) {
            headerCommunityAuth.setVisibility(View.VISIBLE);
            String desc;
            // Value 2 selects the expiring text and 3 the not-authorized text; every other
            // non-zero value gets the expired text.
            if (has_expired == 2) {
                desc = getString(R.string.authorization_expiring);
            } else if (has_expired == 3) {
                desc = getString(R.string.authorization_not_auth);
            } else {
                desc = getString(R.string.authorization_expired);
            }
            tv_auth_tips.setText(desc);
            tv_auth_confirm.setText(R.string.authorization_tips_confirm);
        }
    }

    private void dismissCommunityAuthTips() {
        if (headerCommunityAuth != null) {
            headerCommunityAuth.setVisibility(View.GONE);
        }
    }

    private void showMedicineReMindTips() {
        // Blocked by the network and photo banners, and by a visible authorization banner whose
        // authorization has expired. A visible but unexpired authorization banner is hidden to
        // make room.
        if (headerView != null && headerView.getVisibility() == View.VISIBLE) {
            //网络异常用药提醒提示停止
            return;
        }
        if (headerPhotoDistribute != null && headerPhotoDistribute.getVisibility() == View.VISIBLE) {
            //拍照分发出现时取消用药提醒提示
            return;
        }
        if (headerCommunityAuth != null && headerCommunityAuth.getVisibility() == View.VISIBLE) {
            if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                //授权过期提示优先显示
                return;
            }
            //关闭授权过期提示并显示用药提醒提示
            dismissCommunityAuthTips();
        }
        ArrayList<GregorianCalendar> reMindTimeList = MedicineRemind.sInstance.getReMindTimeList();
        if (headerMedicineRemind != null) {
            // With an empty reminder list, the banner's visibility is left unchanged.
            if (reMindTimeList.size() > 0) {
                headerMedicineRemind.setVisibility(View.VISIBLE);
                List<String> list = new ArrayList<>();
                // 24-hour "HH:mm" times joined by commas, for example "08:30,12:00,18:15".
                @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                for (GregorianCalendar calendar : reMindTimeList) {
                    list.add(simpleDateFormat.format(calendar.getTime()));
                }
                String timeTips = TextUtils.join(",", list);
                tv_medicine_time.setText(timeTips);
                // Posted so that the title and button widths used in the calculation are measured
                // after layout.
                tv_medicine_time.post(new Runnable() {
                    @Override
                    public void run() {
                        setMedicineReMindTimeMaxWidth();
                    }
                });
            }
        }
    }

    private void dismissMedicineReMindTips() {
        if (headerMedicineRemind != null) {
            headerMedicineRemind.setVisibility(View.GONE);
        }
    }

    private void setMedicineReMindTimeMaxWidth() {
        // Gives the time text whatever width remains in the row. Example: a 1080px screen, a 40dp
        // margin that comes to 120px, a 300px title and a 200px button leave 1080 - 120 - 300 -
        // 200 = 460px.
        if (headerMedicineRemind != null && headerMedicineRemind.getVisibility() == View.VISIBLE) {
            int titleWidth = tv_medicine.getWidth();
            int disWidth = tv_see_remind.getWidth();
            int dp40 = WidgetUtility.dp2px(getActivity(), 40);
            int maxWidth = getResources().getDisplayMetrics().widthPixels - dp40 - titleWidth - disWidth;
            tv_medicine_time.setMaxWidth(maxWidth);
        }
    }

    @Override
    public void onQueryCommunity(int error) {
        if (mListView == null) {
            return;
        }
        int communityId = BabyData.getInstance().getCommunityId();
        KeeperList.queryToddlerList(communityId);
        CommunityAuthHelper.getInstance().getCommunityAuth(null);
        CommunityPermission.getInstance().queryCommunityPermit(communityId);
        EventTemplate.queryCommunityTemplates(communityId);
        ToolboxApp.sInstance.queryApp(communityId, null);
        PhotoDistribute.sInstance.getPhotoupDistributeEnable(communityId);
        showOrDimissCommunityAuthTips();
        // The cache is checked against the community id just loaded; the unread-event query then
        // covers every baby id currently held.
        BabyEvent.sInstance.checkLoadDb(BabyData.getInstance().getCommunityId());
        queryDailyList();
        EventUnRead.INSTANCE.queryLastBabyEvent(BabyData.getInstance().getCommunityId(), BabyData.getInstance().getAllBabyIds());
        mAdapter.notifyDataSetChanged();
        setRefreshComplete(error);
    }

    private void setRefreshComplete(int error) {
        // Error codes 0 and -5 both get the "refresh ended" label; any other code gets the failure
        // label.
        String text = (error == 0 || error == -5) ? getString(R.string.main_refreshend) : getString(R.string.main_refresh_failed);
        mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(text);

        // The label stays visible for 800 ms before the indicator closes. The null check covers a
        // view destroyed during that delay.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullToRefreshListView == null) {
                    return;
                }
                mPullToRefreshListView.onRefreshComplete();
            }
        }, 800);
        // The add button is re-evaluated because the reload may have added the first children or
        // departments, or removed the last ones.
        if (!isHidden()) {
            if (BabyData.getInstance().getChildrenCount() <= 0 && (BabyData.getInstance().getAllDepartments() == null || BabyData.getInstance().getAllDepartments().length <= 0)) {
                //没有小孩或班级的时候加号按钮隐藏
                hideFloatHandler();
            } else {
                showFloatHandler();
            }
        }
    }

    /**
     * Skips non-positive community ids. The range runs from getIntDate(now, true) to
     * getIntDate(now, false). The result is applied via runOnResume, so a response that arrives
     * while paused is held until resume. Only error 0 replaces mDailyList.
     */
    private void queryDailyList() {
        final int communityId = BabyData.getInstance().getCommunityId();
        if (communityId <= 0) {
            return;
        }
        DailyList.KindergartenDailyList dailyList = new DailyList.KindergartenDailyList();
        final GregorianCalendar now = new GregorianCalendar();
        DailyList.KindergartenDailyList.queryCalendar(communityId, null, BabyEvent.getIntDate(now, true), BabyEvent.getIntDate(now, false),
                new Network.OnJsonResult() {
                    @Override
                    public void onJsonResult(long id, final String jsonText, final int error) {
                        runOnResume(new DoItOnResume() {
                            @Override
                            public void doIt() {
                                if (error == 0) {
                                    mDailyList = dailyList;
                                    mDailyList.updateList(jsonText);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The filter lives in BabyData, so the adapter reflects it on the next notifyDataSetChanged.
     */
    public void setFilter(CharSequence charSequence) {
        BabyData.getInstance().setDataFilter(charSequence);
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }

        // Set Empty View
        if (null != mListView) {
            // While searching, an empty-state view is attached; it is inflated only when none is
            // set yet. Leaving search removes it.
            if (isSearching()) {
                if (null == mListView.getEmptyView()) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View emptyView = inflater.inflate(R.layout.list_empty_view, null);
                    mPullToRefreshListView.setEmptyView(emptyView);
                }
            } else {
                mPullToRefreshListView.setEmptyView(null);
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////
    // 班级UI动作响应
    //////////////////////////////////////////////////////////////////////////////

    public void onClickAdd(Department clazz) {
        // Called from a class header's add button (the tag set in setGroupHeaderItem), so the
        // radial menu is built for that class.
        SoundPlayManager.sInstance.playSound(2);
        showAddEventMenu(BabyData.getInstance().getCommunity(), clazz);
    }

    public void onClickSee(Department clazz) {
        // Class id 0 is the group of children without a class, which has no daily calendar.
        // Returns quietly if today's map or the class's entry is missing.
        if (clazz != null && clazz._classId != 0) {
            SparseArray<JSONObject> jsons = mDailyList.getTodaysDaily();
            if (jsons == null) {
                return;
            }
            JSONObject json = jsons.get(clazz._classId);
            if (json == null) {
                return;
            }
            final int communityId = BabyData.getInstance().getCommunityId();
            GregorianCalendar now = new GregorianCalendar();
            // The date passed is today at midnight, built from year, month and day only, together
            // with the entry's "data" array.
            pushZFragment(DailyDetailFragment.newInstance(
                    communityId, "" + clazz._classId, new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)), json.optJSONArray("data")));
        }
    }

    private void showUnSelectedAlert() {
        ZDialogFragment.ZAlertViewFragment.newInstance(R.string.batch_add_alert).show(getFragmentManager(), "unselected_alert");
    }

    /**
     * Keeps the ids from all that are not excluded. Example: all [1,2,3] with mUnSelected [2]
     * gives [1,3]. If every id is excluded the result is null, which callers treat as "nothing
     * selected".
     */
    private int[] excludeUnSelected(int[] all) {
        ArrayList<Integer> filtered = new ArrayList<>();
        for (int id : all) {
            if (-1 == mUnSelected.indexOf(id)) {
                filtered.add(id);
            }
        }

        if (filtered.isEmpty()) {
            return null;
        }

        int[] array = new int[filtered.size()];
        for (int i = 0, c = filtered.size(); i < c; ++i) {
            array[i] = filtered.get(i);
        }

        return array;
    }

    private static final String TAG_COMMUNITY_MENU_EVENT = "eventMenu";

    /**
     * Builds and opens the radial event menu for the whole community (clazz null) or for one
     * class. It returns without a menu while searching, when there is no community or no babies,
     * or when the chosen class is empty.
     */
    public void showAddEventMenu(final Community community, final Department clazz) {
        if (isSearching()) {
            return;
        }

        if (null == community) {
            return;
        }

        int[] babies = null;
        int[] all = BabyData.getInstance().getAllBabyIds();
        if (null == all || 0 == all.length) {
            return;
        }

        if (null != clazz) {
            babies = BabyData.getInstance().getBabiesByClassId(clazz._classId);
            if (null == babies || 0 == babies.length) {
                return;
            }
        }

        // In selection mode the target is the current selection, limited to the class when one is
        // given. An empty selection shows the batch alert instead of a menu.
        if (isSelectionMode()) {
            // 有选择出来的孩子（除去列表中取消的），直接进入下一步操作
            if (null != clazz) {
                babies = excludeUnSelected(babies);
            } else {
                babies = excludeUnSelected(all);
            }

            if (null == babies) {
                showUnSelectedAlert();
                return;
            }
        } else {
            // Starting from a class header outside selection mode turns selection mode on with
            // only that class selected. Example: all [1,2,3,4,5] and class [2,3] give mUnSelected
            // [1,4,5] and a count of 2.
            if (null != clazz) {
                // 表示批量操作从年级开始
                setSelectionMode(true);
                mUnSelected.clear();

                ArrayList<Integer> into = new ArrayList<Integer>();
                for(int i=0, len=babies.length; i<len; ++i) {
                    into.add(babies[i]);
                }

                for(int i=0, len=all.length; i<len; ++i) {
                    int id = all[i];
                    if (!into.contains(id)) {
                        mUnSelected.add(id);
                    }
                }

                mAdapter.notifyDataSetChanged();

                showSelectedCount();
            } else {
                // 表示单独批量操作，未选择部门
                if (null == all) {
                    showUnSelectedAlert();
                    return;
                }
                // Outside selection mode, the community-wide menu targets every baby.
                babies = all;
            }
        }

        // The menu icon and the event title come from the community by default, or from the class
        // when one is given; each has its own fallback drawable.
        String title = community._name;
        String logo = community._logo;
        int defLogo = R.drawable.nursery;

        if (null != clazz) {
            title = clazz._name;
            logo = clazz._logo;
            defLogo = R.drawable.department;
        }

        // A stored logo is a path relative to the SSL domain. An empty logo stays empty, so the
        // fallback drawable is used.
        if (!TextUtils.isEmpty(logo)) {
            logo = String.format("%s/%s", Network.getInstance().getDomainSSL(), logo);
        }

        // Any previous menu is detached first, so the menu built below uses the current title,
        // babies and permissions.
        removeFilterMenu();
        if (null == mFilterMenu) {
            FilterMenuLayout menuLayout = (FilterMenuLayout) getActivity().getLayoutInflater().inflate(R.layout.filter_menu, null);

            FilterMenu.Builder builder = new FilterMenu.Builder(getActivity());

            builder.addIcon(Menu_Item_ID_Icon, logo, defLogo);

            // 获取系统全部事件标签，以及界面主选和隐藏内容
            ArrayList<Integer> allEntryArray = getAllEntries();
            ArrayList<Integer> showEntryArray = getMainEntryArray();
            ArrayList<Integer> hideEntryArray = getHidenEntryArray();

            // Order of the result: the user's main entries in their saved order, then every
            // remaining entry from the global order that the user has not hidden. Example: main
            // [3,1] and hidden [2] with all [1,2,3,4] give [3,1,4].
            ArrayList<Integer> showEntries = new ArrayList<>();
            ArrayList<Integer> hideEntries = new ArrayList<>();

            for (int i = 0; i < showEntryArray.size(); ++i) {
                Integer showIndex = showEntryArray.get(i);
                showEntries.add(showIndex);
            }

            for (int i = 0; i < hideEntryArray.size(); ++i) {
                Integer hideIndex = hideEntryArray.get(i);
                hideEntries.add(hideIndex);
            }

            for (int i = 0; i < allEntryArray.size(); ++i) {
                Integer entryIndex = allEntryArray.get(i);
                if (!showEntries.contains(entryIndex)) {
                    if (!hideEntries.contains(entryIndex)) {
                        showEntries.add(entryIndex);
                    }
                }
            }

            // 获取用户的菜单权限
            KeeperPermission permission =
                    KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());

            // Each entry that EventEntry knows is kept only if BatchEventMenuFragment reports it
            // enabled for this user's permission.
            for (int i = 0; i < showEntries.size(); ++i) {
                Integer showIndex = showEntries.get(i);
                // 获取entry对应的信息
                EventEntry.EventEntryObject showEntry = EventEntry.sInstance.get(showIndex);

                if (null != showEntry) {
                    // 判断权限
                    boolean isEntryShow = BatchEventMenuFragment.getIsEntryEnable(permission, showIndex);
                    // Entries of group type 100004 are also removed for class menus and in
                    // selection mode. When such an entry is still shown, the out-of-range state is
                    // queried so a later tap can be checked.
                    if (EventEntry.initEntryGroupArray[showIndex].groupType == 100004) {
                        // 仅在全园且非选择模式下可用
                        if (null != clazz || isSelectionMode()) {
                            isEntryShow = false;
                        }

                        // 查询拍照分发是否超出范围
                        if(isEntryShow){
                            PhotoDistribute.sInstance.getPhotouploadOutRange(null);
                        }
                    }
                    if (isEntryShow) {
                        // The id is the entry type + 1, keeping 0 for the icon added with
                        // Menu_Item_ID_Icon.
                        builder.addItem(showEntry.getType() + 1, showEntry.getIcon(), showEntry.getTitle(), showEntry.getBgColor());
                    }
                }
            }

            // babies may be reassigned above, so the value in effect at this point is handed to
            // the listener.
            int[] finalBabies = babies;
            mFilterMenu = builder.attach(menuLayout)
                .withListener(new FilterMenuChangeListener(title, finalBabies, clazz))
                .build();

            // The radius is half the screen width minus 46dp, capped at 135dp. Example at 3x
            // density on a 1080px screen: 540 - 138 = 402px against a 405px cap, so 402px.
            int l = getResources().getDisplayMetrics().widthPixels / 2 - WidgetUtility.dp2px(getActivity(), 46);
            int l2 = WidgetUtility.dp2px(getActivity(), 135);

            l = Math.min(l, l2);

            // A menu with no permitted items keeps the default radius.
            if (!mFilterMenu.getItems().isEmpty()) {
                menuLayout.setExpandedRadius(l);
            }

            // Attached to the activity's content frame so the menu draws above the whole screen,
            // not only inside this list.
            FrameLayout content = (FrameLayout) getActivity().findViewById(android.R.id.content);
            content.addView(menuLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            // The community menu gets the arrive/leave overlay. A class menu gets the roll-call
            // overlay only when the permission is null or allows roll call. Each overlay's spacer
            // is sized 2l by 2l to match the menu's diameter.
            if (clazz == null) {
                if (null != mArriveLeaveMenu) {
                    content.removeView(mArriveLeaveMenu);
                    mArriveLeaveMenu = null;
                }

                RelativeLayout leaveArriveMenu =
                        (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.arrive_leave_menu, null);
                FrameLayout fl_arriveleave = leaveArriveMenu.findViewById(R.id.fl_arriveleave);
                fl_arriveleave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickArriveLeave();
                    }
                });
                View item_space = leaveArriveMenu.findViewById(R.id.item_space);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item_space.getLayoutParams();
                layoutParams.height = l * 2;
                layoutParams.width = l * 2;
                item_space.setLayoutParams(layoutParams);
                content.addView(leaveArriveMenu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mArriveLeaveMenu = leaveArriveMenu;

            } else {
                if (null != mRollCallMenu) {
                    content.removeView(mRollCallMenu);
                    mRollCallMenu = null;
                }

                if (permission == null || permission.isEventEntryEnable(ItofooProtocol.BabyEvent.ROLLCALL.getEvent())) {
                    RelativeLayout rollcallMenu =
                            (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.roll_call_menu, null);
                    FrameLayout fl_rollcall = rollcallMenu.findViewById(R.id.fl_rollcall);
                    fl_rollcall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickRollCall(clazz);
                        }
                    });
                    View item_space = rollcallMenu.findViewById(R.id.item_space);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) item_space.getLayoutParams();
                    layoutParams.height = l * 2;
                    layoutParams.width = l * 2;
                    item_space.setLayoutParams(layoutParams);
                    content.addView(rollcallMenu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    mRollCallMenu = rollcallMenu;
                }
            }

            // Expansion is posted so that it runs after the newly added layout is measured. The
            // null check covers a menu removed before the post runs.
            content.post(new Runnable() {
                @Override
                public void run() {
                    if (null == mFilterMenu) {
                        return;
                    }
                    // 自动展开菜单
                    mFilterMenu.expand(true);
                }
            });

        } else {
            mFilterMenu.expand(true);
        }
    }

    private ArrayList<Integer> getAllEntries(){
        ArrayList<Integer> result = new ArrayList<>();
        // Copies the global entry order, used as the base list in showAddEventMenu.
        for (int entryIndex : EventEntry.initEntryOrderedArr) {
            result.add(entryIndex);
        }
        return result;
    }

    private ArrayList<Integer> getMainEntryArray() {
        // The profile stores protocol indices, which are converted to entry indices; an absent
        // setting counts as no main entries.
        ArrayList<Integer> jsonArrayText = UserProfile.sInstance.getBatchadjustMain();
        if (null == jsonArrayText) {
            return new ArrayList<>();
        }
        return EventEntry.convertProtocolIndexToEntry(jsonArrayText);
    }

    private ArrayList<Integer> getHidenEntryArray() {
        ArrayList<Integer> jsonArrayText = UserProfile.sInstance.getBatchadjustHiden();
        if (null == jsonArrayText) {
            return new ArrayList<>();
        }
        return EventEntry.convertProtocolIndexToEntry(jsonArrayText);
    }

    private void removeFilterMenu() {
        if (mFilterMenu != null) {
            // Removes the menu's layout from the activity's content frame, then clears the menu,
            // so a later showAddEventMenu builds a fresh one.
            FrameLayout content = (FrameLayout) getActivity().findViewById(android.R.id.content);
            content.removeView(mFilterMenu.getMenuLayout());
            mFilterMenu.clear();
            mFilterMenu = null;
        }
    }

    private void onClickArriveLeave() {
        // An expired authorization opens the authorization dialog instead of the roll book.
        if (CommunityAuthHelper.getInstance().isAuthExpired()) {
            CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
        } else {
            pushZFragment(BabyRollBookFragment.newInstance());
        }
    }

    private void onClickRollCall(final Department clazz) {
        // Trial accounts (getTrial() == 1) get the apply dialog, and an expired authorization gets
        // its dialog; only then is the two-item menu shown (department roll call for this class,
        // or the roll-call records).
        if (Network.getInstance().getTrial() == 1) {
            CommunityTrailUtils.showApplyTipsDialog(getActivity());
            return;
        }
        if (CommunityAuthHelper.getInstance().isAuthExpired()) {
            CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
            return;
        }
        ZDialogFragment.MenuDialogFragment.newInstance(0, new int[]{R.string.roll_call_department, R.string.roll_call_records},
                new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0) {
                            pushZFragment(DepartmentRollCallFragment.newInstance(clazz._classId, clazz._name, 0, null));
                        } else if (which == 1) {
                            pushZFragment(RollCallRecordFragment.newInstance(0));
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }).show(getFragmentManager(), TAG_COMMUNITY_MENU_EVENT);

    }

    private void onClickDistributePhoto(final String mTitle, final int[] mBabies) {
        // Checks in order: trial account, photo event permission, face-recognition out-of-range
        // flag. A task already stored for this community shows the "again" alert instead of
        // starting a new one.
        if (Network.getInstance().getTrial() == 1) {
            CommunityTrailUtils.showApplyTipsDialog(getActivity());
            return;
        }
        if (!com.velvivex.itofoo.event.EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.PHOTO.getEvent())) {
            EventPermission.showPermissionAlert(getFragmentManager());
            return;
        }
        if (PhotoDistribute.sInstance.isOutRange()) {
            showDistributeOutRangeTips();
            return;
        }

        CoreDataPhotoDistribute dataPhotoDistribute = PhotoDistribute.loadDataByCommunityid(BabyData.getInstance().getCommunityId());
        if (dataPhotoDistribute != null) {
            ZDialogFragment.showAlert(this, R.string.photo_distribute_again_tips, "photo_distribute_again_tips");
        } else {
            showDistributePhotoInfo(mTitle, mBabies);
        }
    }

    private void showDistributePhotoInfo(final String mTitle, final int[] mBabies) {
        // Explains the distribution first; only the select button opens the picker, passing on the
        // title and babies.
        final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_distribute_photo_info);
        dlg.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.tv_cancel) {
                    dlg.dismiss();
                } else if (id == R.id.tv_select) {
                    dlg.dismiss();
                    openPhotoSelecter(mTitle, mBabies);
                }
            }
        });
        dlg.show(getFragmentManager(), "showDistributePhotoInfo");
    }

    public static final int MAX_PHOTOS_FACE_RECOGNIZE = 99;
    /**
     * Target babies for the photo picker. They are set when storage permission is granted, read
     * when the crop callbacks deliver images, and saved across recreation.
     */
    private int[] mPhotoCaptureBabies = null;

    private CropParams mCropParams;

    @Override
    public BaseFragment getCropContext(){
        return this;
    }

    @Override
    public void onCropCancel(){

    }

    @Override
    public void onCropFailed(String message){

    }

    @Override
    public void onPhotoCropped(Uri uri){
        // A single image is wrapped in a one-element array so both crop callbacks share
        // startPhotoDistribute.
        if (null == uri) {
            return;
        }

        Uri[] uris = new Uri[1];
        uris[0] = uri;
        startPhotoDistribute(mPhotoCaptureBabies, uris);

    }

    @Override
    public void onPhotoCropped(Uri[] uris){
        if (null == uris || 0 == uris.length) {
            return;
        }
        // When more images arrive than the limit, the limit toast is shown and
        // startPhotoDistribute is then called with all of them.
        if (uris.length > getCropParams().multipleLimited) {
            showAlertPhotosNumberLimited();
        }
        startPhotoDistribute(mPhotoCaptureBabies, uris);
    }

    @Override
    public CropParams getCropParams(){
        return mCropParams;
    }

    private void showAlertPhotosNumberLimited() {
        // The limit is formatted into the alert text, for example 99 with
        // MAX_PHOTOS_FACE_RECOGNIZE.
        String text = String.format(getString(R.string.max_photo_alert), mCropParams.multipleLimited);
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    private void startPhotoDistribute(int[] mBabies, Uri[] uris) {
        int communityId = BabyData.getInstance().getCommunityId();
        // Creates the task for the current community; selecting position 0 scrolls to the header,
        // where the distribution banner appears.
        PhotoDistribute.sInstance.createPhotoTask(communityId, mBabies, uris);
        mListView.setSelection(0);
    }

    private void openPhotoSelecter(final String mTitle, final int[] mBabies) {
        requestExternalStoragePermission(new com.velvivex.itofoolibrary.util.PermissionUtility.IPermissionCallback() {

            @Override
            public void onGranted() {
                // Stored only after permission is granted, so a denied request leaves the previous
                // target unchanged.
                mPhotoCaptureBabies = mBabies;

                // Below Android 13 the image picker is started from this fragment with request
                // code 127. From Android 13 a picker intent is started from the parent's online
                // fragment, so that fragment's onActivityResult receives the result.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                {
                    getCropParams().isMatisse = true;
                    CropHelper.startImagePicker(BabyAllFragment.this, getCropParams().multipleLimited, 127);
                } else{ // Android 13
                    getCropParams().isMatisse = false;
                    Intent innerIntent = CropHelper.buildImagePickerIntent(getCropParams());
                    ((ChildrenFragment)getParentFragment()).getOnlineFragment().startActivityForResult(innerIntent, 127);
                }
            }
        });
    }

    private static final int MAX_VIDEO_TIME_LIMIT = 30;
    private Uri mCaptureVideoOutFile = null;
    private String mCaptureTitle = null;
    /**
     * Title and babies for a video capture or pick; they are kept across the external activity and
     * saved in onSaveInstanceState.
     */
    private int[] mCaptureBabies = null;

    private void showVideoMenu(final String mTitle, final int[] mBabies) {
        // Item 0 records a new video, and item 1 picks an existing one. Each stores the title and
        // babies only after its permission is granted.
        final ChildrenFragment childrenFragment = (ChildrenFragment) getParentFragment();
        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video,
            new ZDialogFragment.OnMenuClickListener() {

            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        requestCapturePermission(new com.velvivex.itofoolibrary.util.PermissionUtility.IPermissionCallback() {

                            @Override
                            public void onGranted() {
                                if (Network.getInstance().getTrial() == 1) {
                                    // For trial accounts, "notShowTrialTipsDialog" is stored
                                    // before leaving for the camera or gallery.
                                    SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                }
                                mCaptureTitle = mTitle;
                                mCaptureBabies = mBabies;
                                // The output file is chosen before launch so that videoFromCamera
                                // knows where the recording was written.
                                mCaptureVideoOutFile = VideoCapture.getOutputMediaFile();
                                Intent intent = VideoCapture.buildCaptureVideoIntent(mCaptureVideoOutFile);
                                childrenFragment.getOnlineFragment().startActivityForResult(intent, 2001);
                            }
                        });
                    }
                    break;

                    case 1: {
                        requestExternalStoragePermission(new com.velvivex.itofoolibrary.util.PermissionUtility.IPermissionCallback() {

                            @Override
                            public void onGranted() {
                                if (Network.getInstance().getTrial() == 1) {
                                    SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                }
                                mCaptureTitle = mTitle;
                                mCaptureBabies = mBabies;
                                Intent intent = VideoCapture.buildSelectVideoIntent();
                                childrenFragment.getOnlineFragment().startActivityForResult(intent, 2002);
                            }
                        });
                    }
                    break;
                }
            }
        }).show(getFragmentManager(), "getVideoMenu");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CropHelper sees every result first, whatever the code, then codes 1002, 2001 and 2002
        // are handled here; all other codes also go to super.
        CropHelper.handleResult(BabyAllFragment.this, requestCode, resultCode, data);

        if (requestCode == 1002) {
            if (Activity.RESULT_OK == resultCode && null != data) {
                // A result from the video editor (request 1002) only reads the "args" bundle.
                data.getBundleExtra("args");
            }
        } else if (requestCode == 2001) {
            videoFromCamera(resultCode, data);
        } else if (requestCode == 2002) {
            videoFromSelect(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void videoFromCamera(int resultCode, Intent data) {
        // On success the recording continues to the editor and the output file is cleared. A
        // cancelled capture leaves mCaptureVideoOutFile as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (null != mCaptureVideoOutFile) {
                Log.d("BaseFragment-LifeCycle", "Video saved to:\n" +
                        mCaptureVideoOutFile);
                startEditVideo(mCaptureTitle, mCaptureBabies, mCaptureVideoOutFile);
            }
            mCaptureVideoOutFile = null;
        }
    }

    private void videoFromSelect(int resultCode, Intent data) {
        // A picked video must convert to a URI, resolve to a path, pass the video-file check and
        // not exceed MAX_VIDEO_TIME_LIMIT as measured by getVideoDuration. Each failure shows a
        // toast and stops.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            uri = MediaStoreUtility.converUri(uri);
            if (null != uri) {
                String path = VideoCapture.getPath(getActivity(), uri);
                if (null != path) {
                    // 判断是否为视频文件
                    if (!VideoCapture.isVideoFile(path)) {
                        Toast.makeText(getActivity(), R.string.video_not_video_file, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // 判断超长
                    int duration = VideoCapture.getVideoDuration(getActivity(), uri);
                    if (duration > MAX_VIDEO_TIME_LIMIT) {
                        String message = String.format(getString(R.string.video_too_long), MAX_VIDEO_TIME_LIMIT);
                        Toast.makeText(getActivity(),
                                message,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    startEditVideo(mCaptureTitle, mCaptureBabies, uri);

                } else {
                    Toast.makeText(getActivity(), R.string.video_open_failure,
                        Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    private void startEditVideo(String title, int[] babies, Uri videoPath) {
        // The editor receives title, babies and video through EditVideoFragment arguments under
        // "args", and is started with request code 1002.
        Intent intent = new Intent();
        intent.setClass(getActivity(), EditVideoActivity.class);
        Bundle configBundle = EditVideoFragment.createArguments(title, babies, videoPath, null);
        intent.putExtra("args", configBundle);
        startActivityForResult(intent, 1002);
    }

    @Override
    protected void onClickBaby(BabyInformation baby) {
        if (isSelectionMode()) {
            exitSelectionMode();
        } else {
            super.onClickBaby(baby);
        }
    }

    @Override
    protected boolean onDownBabyImage(BabyInformation baby) {
        if (isSelectionMode()) {
            //do nothing
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean onUpBabyImage(BabyInformation baby) {
        // Toggles the baby's exclusion and tells the parent whether everything is now selected or
        // deselected. remove(index) takes an int position, which is why the index from indexOf is
        // used, not the id.
        if (isSelectionMode()) {
            int id = baby._babyid;
            int index = mUnSelected.indexOf(id);
            if (-1 == index) {
                mUnSelected.add(id);
                mAdapter.notifyDataSetChanged();
                onSelectionRemove();
            } else {
                // Allready in mUnSelected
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
    protected void onLongClickBaby(BabyInformation baby) {
        if (isSearching()) return;
        if(!isSelectionMode()) {
            setSelectionMode(true);
            mUnSelected.clear();
            mUnSelected.add(baby._babyid);
            mAdapter.notifyDataSetChanged();

            showSelectedCount();
        }
    }

    @Override
    protected void onClickGridView() {
        if (isSelectionMode()) {
            exitSelectionMode();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Push message
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onGroupHeaderPushMessageUpdated(int type, int babyid, int param, BabyCollectionAdapter.GroupHeaderHolder holder, GroupIndex groupIndex) {
        // For type 0, only the header of the class that contains the baby is updated; its badge
        // shows if any baby in the class has a push message or an unread event.
        if (type == 0) {
            Department clazz = BabyData.getInstance().getClassByGroupIndex(groupIndex);
            if (BabyAllAdapter.isBabyInClass(clazz, babyid)) {
                boolean hasPushMessage = BabyAllAdapter.hasBabyPushMessage(clazz);
                if (hasPushMessage) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onListBabyItemPushMessageUpdated(int type, int babyid, int param, BabyItemViewHolder holder, BabyInformation baby) {
        // A baby's badge uses INVISIBLE rather than GONE, so the row keeps its layout when the
        // badge is off.
        if (type == 0) {
            // 查看是否有推送消息或未读的事件
            boolean hasPush = BabyPushMessage.sIntance.isBabyHasPushMessage(0, baby._babyid);
            hasPush = hasPush || EventUnRead.INSTANCE.hasUnReadEvent(baby._babyid);
            holder.badgeView.setVisibility(hasPush ? View.VISIBLE : View.INVISIBLE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Property
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isSearching() {
        // These helpers cast the parent to ChildrenFragment, so this fragment must be nested in
        // one. The parent keeps selection mode per tab, and this tab uses index 0.
        ChildrenFragment parent = (ChildrenFragment) getParentFragment();
        return parent.isSearching();
    }

    private boolean isSelectionMode() {
        ChildrenFragment parent = (ChildrenFragment) getParentFragment();
        return parent.isSelectionMode(0);
    }

    private void setSelectionMode(boolean selectionMode) {
        ChildrenFragment parent = (ChildrenFragment) getParentFragment();
        parent.setSelectionMode(selectionMode, 0);
    }

    private void onSelectionAdd() {
        ChildrenFragment parent = (ChildrenFragment) getParentFragment();
        parent.onSelectionAdd(isAllSelected());
    }

    private void onSelectionRemove() {
        ChildrenFragment parent = (ChildrenFragment) getParentFragment();
        parent.onSelectionRemove(isAllDeSelected());
    }

    private void showSelectedCount() {
        // Count = all babies minus excluded ones, for example 20 - 3 = 17. This holds only while
        // mUnSelected has distinct ids that all belong to getAllBabyIds, which the callers keep by
        // checking indexOf before adding.
        int count = 0;
        int[] all = BabyData.getInstance().getAllBabyIds();
        if (null != all) {
            count = all.length - mUnSelected.size();
        }

        ChildrenFragment parent = (ChildrenFragment) getParentFragment();
        parent.showSelectedCount(count);
        parent.showSelectedNFC(count);
    }

    public void exitSelectionMode() {
        // Clears the exclusions along with the mode, so the next selection starts from all
        // selected.
        if (isSelectionMode()) {
            setSelectionMode(false);
            mUnSelected.clear();
            if (null != mAdapter) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void doSelectAll() {
        // Select-all means an empty exclusion list.
        if (isSelectionMode()) {
            mUnSelected.clear();
            showSelectedCount();
            if (null != mAdapter) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void doDeselect() {
        // Deselect-all means excluding every current baby id.
        if (isSelectionMode()) {
            mUnSelected.clear();

            int[] array = BabyData.getInstance().getAllBabyIds();
            if (null != array && array.length > 0) {
                for (int id : array) {
                    mUnSelected.add(id);
                }
            }

            showSelectedCount();
            if (null != mAdapter) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public boolean isAllSelected() {
        return mUnSelected.isEmpty();
    }

    public boolean isAllDeSelected() {
        // True if every current id is excluded; also true when there are no babies at all.
        int[] array = BabyData.getInstance().getAllBabyIds();
        if (null != array && array.length > 0) {
            for (int id : array) {
                if (-1 == mUnSelected.indexOf(id)) {
                    return false;
                }
            }
        }

        return true;
    }


    @Override
    public void setViewMode(ViewMode viewMode) {
        // The parent also receives the view mode, so it can keep the other tab in step.
        super.setViewMode(viewMode);
        ChildrenFragment parent = (ChildrenFragment) getParentFragment();
        parent.setFavViewMode(viewMode);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // AddMenuHandleListener
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private class AddMenuHandleListener implements FloatHandle.FloatHandleListener {
        /**
         * The float handle opens the community-wide menu (no class).
         */
        @Override
        public void onClick() {
            SoundPlayManager.sInstance.playSound(2);
            showAddEventMenu(BabyData.getInstance().getCommunity(), null);
        }
    }

    /**
     * Holds the title, babies and class that were in effect when the menu was built; every item
     * action uses these, not the current selection.
     */
    private class FilterMenuChangeListener implements FilterMenu.OnMenuChangeListener {
        private final String mTitle;
        private final int[] mBabies;
        final Department cls;

        FilterMenuChangeListener(String title, int[] babies, Department cls) {
            mTitle = title;
            mBabies = babies;
            this.cls = cls;
        }

        @Override
        public void onMenuExpand() {
        }

        @Override
        public void onMenuCollapse() {
            // Both overlays belong to the open menu, so collapsing it removes whichever one is
            // attached.
            if (null != mRollCallMenu) {
                FrameLayout f = (FrameLayout) getActivity().findViewById(android.R.id.content);
                f.removeView(mRollCallMenu);
                mRollCallMenu = null;
            }
            if (null != mArriveLeaveMenu) {
                FrameLayout f = (FrameLayout) getActivity().findViewById(android.R.id.content);
                f.removeView(mArriveLeaveMenu);
                mArriveLeaveMenu = null;
            }
        }

        @Override
        public void onMenuItemClick(View view, int itemIndex) {
            // itemIndex 0 is the centre icon and skips the permission check. For other items,
            // itemIndex - 1 indexes initEntryGroupArray, matching the +1 offset used when items
            // were added.
            if (itemIndex > 0) {
                if (!com.velvivex.itofoo.event.EventOperation.checkEventPermission(EventEntry.initEntryGroupArray[itemIndex - 1].groupType)) {
                    EventPermission.showPermissionAlert(getFragmentManager());
                    return;
                }
            }
            // After the event permission check, an expired authorization blocks every item and
            // shows the authorization dialog.
            if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                return;
            }

            SoundPlayManager.sInstance.playSound(1);

            switch (itemIndex) {
                case Menu_Item_ID_Activity:
                    pushEventFragment(ItofooProtocol.BabyEvent.ACTIVITY);
                    break;

                // return and break both end the method here, since nothing follows the switch.
                case Menu_Item_ID_Milk: {
                    pushEventFragment(ItofooProtocol.BabyEvent.DRINKMILK);
                }
                return;

                case Menu_Item_ID_Diaper: {
                    pushEventFragment(ItofooProtocol.BabyEvent.DIAPER);
                }
                return;

                case Menu_Item_ID_Dinner: {
                    // Meal types are offered in a sub-menu that lists only the ones the user's
                    // permission allows (all of them when the permission is null). The clicked
                    // position indexes the filtered list.
                    MenuItemIds[] menuItemIdsArray = new MenuItemIds[]{
                            new MenuItemIds(R.string.event_title_breakfast, ItofooProtocol.BabyEvent.BREAKFAST),
                            new MenuItemIds(R.string.event_title_lunch, ItofooProtocol.BabyEvent.LUNCH),
                            new MenuItemIds(R.string.event_title_supper, ItofooProtocol.BabyEvent.SUPPER),
                            new MenuItemIds(R.string.event_title_fruit, ItofooProtocol.BabyEvent.SUBFOOD),
                            new MenuItemIds(R.string.event_title_extrameal, ItofooProtocol.BabyEvent.EXTRAMEAL),
                            new MenuItemIds(R.string.event_title_snack, ItofooProtocol.BabyEvent.SNACK),
                            new MenuItemIds(R.string.event_title_appetite, ItofooProtocol.BabyEvent.APPETITE),
                    };
                    ArrayList<MenuItemIds> arrMenuItemIds = new ArrayList<>();

                    // 获取用户的菜单权限
                    KeeperPermission permission =
                            KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());

                    // The bound 7 is the length of menuItemIdsArray.
                    for (int i = 0; i < 7; ++i) {
                        MenuItemIds menuItemIds = menuItemIdsArray[i];
                        if (permission == null || permission.isEventEntryEnable(menuItemIds.event.getEvent()))
                            arrMenuItemIds.add(menuItemIds);
                    }
                    int[] itemTextResIds = new int[arrMenuItemIds.size()];
                    for (int i = 0; i < arrMenuItemIds.size(); ++i) {
                        itemTextResIds[i] = arrMenuItemIds.get(i).itemTextResId;
                    }
                    ZDialogFragment.MenuDialogFragment.newInstance(0, itemTextResIds, new ZDialogFragment.OnMenuClickListener() {
                        @Override
                        public void onClickItem(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The range check guards against a click position outside the filtered
                            // list.
                            if (which < arrMenuItemIds.size() && which >= 0) {
                                MenuItemIds menuItemIds = arrMenuItemIds.get(which);
                                pushEventFragment(menuItemIds.event);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }).show(getFragmentManager(), TAG_COMMUNITY_MENU_EVENT);
                }
                return;

                case Menu_Item_ID_DrinkWater: {
                    pushEventFragment(ItofooProtocol.BabyEvent.DRINKWATER);
                }
                return;

                case Menu_Item_ID_Sleep: {
                    pushEventFragment(ItofooProtocol.BabyEvent.SLEEP);
                }
                return;

                case Menu_Item_ID_Clean: {
                    pushCleanFragment();
                }
                return;

                case Menu_Item_ID_CHANGE_DRESSES:
                    pushEventFragment(ItofooProtocol.BabyEvent.CHANGEDRESSES);
                    break;

                case Menu_Item_ID_Pottytraining:
                    pushEventFragment(ItofooProtocol.BabyEvent.POTTYTRAINING);
                    break;

                case Menu_Item_ID_Remark:
                    pushEventFragment(ItofooProtocol.BabyEvent.REMARK);
                    break;

                case Menu_Item_ID_Broadcast:
                    pushEventFragment(ItofooProtocol.BabyEvent.BROADCAST);
                    break;

                case Menu_Item_ID_Survey:
                    // Surveys need the questionnaire permission as well; positions 0, 1 and 2
                    // choose the "activity", "yesorno" and "customized" survey types.
                    if (!com.velvivex.itofoo.event.EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent())) {
                        EventPermission.showPermissionAlert(getFragmentManager());
                        return;
                    }
                    ZDialogFragment.MenuDialogFragment.newInstance(0, R.array.menu_survey_type, new ZDialogFragment.OnMenuClickListener() {
                        @Override
                        public void onClickItem(DialogInterface dialog, int which) {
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
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }).show(getFragmentManager(), TAG_COMMUNITY_MENU_EVENT);
                    break;

                case Menu_Item_ID_COURSE:
                    pushEventFragment(ItofooProtocol.BabyEvent.COURSE);
                    break;

                case Menu_Item_ID_Report:
                    pushEventFragment(ItofooProtocol.BabyEvent.REPORT);
                    break;

                case Menu_Item_ID_Needs:
                    pushEventFragment(ItofooProtocol.BabyEvent.NEEDS);
                    break;

                case Menu_Item_ID_Video:
                    showVideoMenu(mTitle, mBabies);
                    break;

                case Menu_Item_ID_Temperature: {
                    // From the community menu the user chooses between a new record and the
                    // temperature table; a class menu goes straight to recording.
                    if (cls == null) {
                        ZDialogFragment.MenuDialogFragment.newInstance(0, new int[]{R.string.batch_temperature_menuitem_add_record, R.string.batch_temperature_menuitem_table}, new ZDialogFragment.OnMenuClickListener() {
                            @Override
                            public void onClickItem(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (which == 0) {
                                    pushZFragment(TempBabyListFragment.newInstance(mTitle, mBabies));
                                } else if (which == 1) {
                                    pushZFragment(TemperatureTableFragment.newInstance(mTitle, mBabies));
                                }
                                mAdapter.notifyDataSetChanged();
                            }

                        }).show(getFragmentManager(), "eventMenu");
                    } else {
                        pushZFragment(TempBabyListFragment.newInstance(mTitle, mBabies));
                    }
                }
                break;

                case Menu_Item_ID_WWC: {
                    // Arrival and leave are filtered by permission the same way as the meal
                    // sub-menu; the bound 2 is the array length.
                    MenuItemIds[] menuItemIdsArray = new MenuItemIds[]{
                            new MenuItemIds(R.string.event_title_arrival, ItofooProtocol.BabyEvent.ARRIVAL),
                            new MenuItemIds(R.string.event_title_leave, ItofooProtocol.BabyEvent.LEAVE),
                    };
                    ArrayList<MenuItemIds> arrMenuItemIds = new ArrayList<>();

                    // 获取用户的菜单权限
                    KeeperPermission permission =
                            KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());

                    for (int i = 0; i < 2; ++i) {
                        MenuItemIds menuItemIds = menuItemIdsArray[i];
                        if (permission == null || permission.isEventEntryEnable(menuItemIds.event.getEvent()))
                            arrMenuItemIds.add(menuItemIds);
                    }
                    int[] itemTextResIds = new int[arrMenuItemIds.size()];
                    for (int i = 0; i < arrMenuItemIds.size(); ++i) {
                        itemTextResIds[i] = arrMenuItemIds.get(i).itemTextResId;
                    }
                    ZDialogFragment.MenuDialogFragment.newInstance(0, itemTextResIds, new ZDialogFragment.OnMenuClickListener() {
                        @Override
                        public void onClickItem(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which < arrMenuItemIds.size() && which >= 0) {
                                MenuItemIds menuItemIds = arrMenuItemIds.get(which);
                                pushEventFragment(menuItemIds.event);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }).show(getFragmentManager(), TAG_COMMUNITY_MENU_EVENT);
                }
                break;

                case Menu_Item_ID_Distribute_Photo:
                    onClickDistributePhoto(mTitle, mBabies);
                    break;

                case Menu_Item_ID_Learning_Zone:
                    pushEventFragment(ItofooProtocol.BabyEvent.LEARNINGZONE);
                    break;

                case Menu_Item_ID_TABLE: {
                    ArrayList<String> array = EventTemplate.sInstance.getCommunityTemplates();
                    // Opens the last community template; with no templates the tap does nothing.
                    if (!array.isEmpty()) {
                        pushTableFragment(array.get(array.size() - 1));
                    }
                }
                break;

                default:
                    break;
            }
        }

        private class MenuItemIds {
            /**
             * Pairs a menu label resource with the event it opens, so the filtered label list and
             * the events stay aligned by position.
             */
            int itemTextResId;
            ItofooProtocol.BabyEvent event;

            public MenuItemIds(int itemTextResId, ItofooProtocol.BabyEvent event) {
                this.itemTextResId = itemTextResId;
                this.event = event;
            }
        }

        private void pushEventFragment(ItofooProtocol.BabyEvent event) {
            // The event fragment is pushed on the parent, after a per-event permission check.
            if (!com.velvivex.itofoo.event.EventOperation.checkEventPermission(event.getEvent())) {
                EventPermission.showPermissionAlert(getFragmentManager());
                return;
            }
            ChildrenFragment parent = (ChildrenFragment) getParentFragment();
            parent.pushZFragment(EventBaseFragment.newInstance(mTitle, mBabies, event));
        }

        private void pushTableFragment(String templateName) {
            // Tables use the USERDEFINE event permission and carry the chosen template name.
            if (!com.velvivex.itofoo.event.EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.USERDEFINE.getEvent())) {
                EventPermission.showPermissionAlert(getFragmentManager());
                return;
            }
            pushZFragment(TableFragment.newInstance(mTitle, mBabies, ItofooProtocol.BabyEvent.USERDEFINE, templateName));
        }

        private void pushCleanFragment() {
            // Cleaning first opens a choice screen, not an event fragment.
            ChildrenFragment parent = (ChildrenFragment) getParentFragment();
            parent.pushZFragment(CleanChoiceFragment.newInstance(mTitle, mBabies));
        }
    }

    /**
     * Connects the base collection adapter to BabyData's class grouping and to the selection state
     * kept in the fragment's mUnSelected.
     */
    private static class BabyAllAdapter extends BabyCollectionAdapter {

        public BabyAllAdapter(BabyAllFragment fragment) {
            super(fragment);
        }

        @Override
        public BabyAllFragment getReference() {
            return (BabyAllFragment) super.getReference();
        }

        @Override
        public int getCount() {
            // List mode counts from getClassBabiesCount and tile mode from getGroupCount; any
            // other mode shows nothing.
            ViewMode viewMode = getReference().getViewMode();
            switch (viewMode) {
                case VIEW_MODE_LIST:
                    return BabyData.getInstance().getClassBabiesCount();

                case VIEW_MODE_TILE:
                    return BabyData.getInstance().getGroupCount();

                default:
                    return 0;
            }
        }

        @Override
        public boolean isEmpty() {
            // Always reports non-empty, so the ListView does not treat the list as empty when the
            // count is 0.
            return false;
        }

        @Override
        public GroupIndex getGroupIndexByPosition(int position) {
            // Positions map to indices using the same mode switch as getCount, so counts and
            // lookups agree.
            ViewMode viewMode = getReference().getViewMode();
            switch (viewMode) {
                case VIEW_MODE_LIST:
                    return BabyData.getInstance().getClassIndexByPosition(position);

                case VIEW_MODE_TILE:
                    return BabyData.getInstance().getGroupIndexByPosition(position);

                default:
                    return null;
            }
        }

        @Override
        public void setGroupHeaderItem(GroupHeaderHolder holder, GroupIndex groupIndex) {
            super.setGroupHeaderItem(holder, groupIndex);

            final Department clazz = BabyData.getInstance().getClassByGroupIndex(groupIndex);
            // In selection mode the title shows selected over total for the class, for example
            // "Class A ( 3/5 )". The no-class group (id 0, no name) uses the no-class text, and
            // any other header without a name is left blank.
            if (getReference().isSelectionMode()) {
                // Title
                final String title;
                if (null != clazz) {
                    if (null != clazz._name) {
                        title = clazz._name;
                    } else {
                        if (clazz._classId == 0) {
                            title = getReference().getResources().getString(R.string.babylist_no_class);
                        } else {
                            title = null;
                        }
                    }
                } else {
                    title = null;
                }
                if (title != null) {
                    ArrayList<BabyInformation> baby = BabyData.getInstance().getClassBabies(clazz);
                    int selectedCount = 0;
                    for (BabyInformation info : baby) {
                        if (-1 == getReference().mUnSelected.indexOf(info._babyid)) {
                            selectedCount ++;
                        }
                    }

                    String data = title + " ( " + selectedCount + "/" + baby.size() + " )";
                    holder.title.setText(data);
                } else {
                    holder.title.setText("");
                }
            } else {
                // Outside selection mode, named classes and the no-class group show their title
                // with a child count; other headers are blank.
                if (null != clazz && null != clazz._name) {
                    holder.title.setText(formatClassTitle(clazz));
                } else if (null != clazz && clazz._classId == 0) {
                    String title = getReference().getResources().getString(R.string.babylist_no_class);
                    String text = getReference().formatTitle(title, getDepartmentChildrenCount(clazz)).toString();
                    holder.title.setText(text);
                } else {
                    holder.title.setText("");
                }
            }

            // add
            final boolean hasBaby = getDepartmentChildrenCount(clazz) > 0;
            holder.btnAdd.setVisibility(hasBaby && !getReference().isSearching() && null != clazz && clazz._classId != 0 ? View.VISIBLE : View.INVISIBLE);
            holder.btnModeList.setVisibility(hasBaby && !getReference().isSearching() && null != clazz && clazz._classId != 0 ? View.VISIBLE : View.INVISIBLE);
            holder.btnModeTile.setVisibility(hasBaby && !getReference().isSearching() && null != clazz && clazz._classId != 0 ? View.VISIBLE : View.INVISIBLE);
            holder.btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object obj = v.getTag();
                    if (obj instanceof Department) {
                        Department c = (Department) obj;
                        BabyAllAdapter.this.getReference().onClickAdd(c);
                    }
                }
            });
            // The tag carries the class to the shared click listener, which ignores non-Department
            // tags such as a null class.
            holder.btnAdd.setTag(clazz);

            holder.imgToggleFlag.setImageResource(null != clazz && clazz.isExpand() ? R.drawable.exdown : R.drawable.exright);

            // For Badge View
            boolean hasPushMessage = hasBabyPushMessage(clazz);
            holder.badgeView.setVisibility(hasPushMessage ? View.VISIBLE : View.GONE);

            // In selection mode the class checkbox replaces the daily-calendar button; outside it,
            // that button shows only when today's calendar has an entry for this class.
            if (getReference().isSelectionMode()) {
                holder.btnSee.setVisibility(View.GONE);
                holder.classSelector.setVisibility(View.VISIBLE);
            } else {
                holder.classSelector.setVisibility(View.GONE);
                holder.btnSee.setVisibility(hasDailyCalendar(clazz) ? View.VISIBLE : View.GONE);
                holder.btnSee.setTag(clazz);
            }

            // The checkbox is checked when no baby in the class is excluded. An empty class hides
            // the checkbox and leaves it checked.
            boolean allSelect = true;
            ArrayList<BabyInformation> baby = BabyData.getInstance().getClassBabies(clazz);
            if (null == baby || 0 == baby.size()) {
                holder.classSelector.setVisibility(View.GONE);
            } else {
                for (BabyInformation info : baby) {
                    if (-1 != getReference().mUnSelected.indexOf(info._babyid)) {
                        allSelect = false;
                    }
                }
            }
            holder.classSelector.setChecked(allSelect);

            holder.classSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking includes every baby of the class and unchecking excludes every one,
                    // touching only ids whose state actually changes, so no id is added twice.
                    boolean isChecked = ((CheckBox)v).isChecked();

                    ArrayList<BabyInformation> baby = BabyData.getInstance().getClassBabies(clazz);
                    if (null != baby && 0 != baby.size()) {
                        for (BabyInformation info : baby) {
                            int id = info._babyid;
                            int index = getReference().mUnSelected.indexOf(id);
                            if (isChecked && -1 != index) {
                                // 选中且原来未选中的移除unselect列表
                                getReference().mUnSelected.remove(index);
                            } else if (!isChecked && -1 == index) {
                                // 未选中且原来选中的加入unselect列表
                                getReference().mUnSelected.add(id);
                            }
                        }
                    }
                    getReference().mAdapter.notifyDataSetChanged();
                    if (isChecked) {
                        getReference().onSelectionAdd();
                    } else {
                        getReference().onSelectionRemove();
                    }
                    getReference().showSelectedCount();
                }
            });
        }

        public CharSequence formatClassTitle(Department clazz) {
            // Formats the class name with the number of children listed for that class.
            return getReference().formatTitle(clazz._name, getDepartmentChildrenCount(clazz));
        }

        public int getDepartmentChildrenCount(Department clazz) {
            // A null class or an absent or empty list counts as 0 children.
            if (null == clazz) {
                return 0;
            }
            ArrayList<BabyInformation> list = BabyData.getInstance().getBabyListByClassId(clazz._classId);
            if (null == list || list.isEmpty()) {
                return 0;
            }
            return list.size();
        }

        public static boolean isBabyInClass(Department clazz, int babyid) {
            // Check Class
            if (null == clazz || clazz._classId == 0) {
                return false;
            }

            ArrayList<BabyInformation> list = BabyData.getInstance().getBabyListByClassId(clazz._classId);
            if (null == list || list.isEmpty()) {
                return false;
            }

            for (BabyInformation baby : list) {
                if (baby._babyid == babyid) {
                    return true;
                }
            }

            return false;
        }

        public static boolean hasBabyPushMessage(Department clazz) {
            // Check Class
            if (null == clazz || clazz._classId == 0) {
                return false;
            }

            ArrayList<BabyInformation> list = BabyData.getInstance().getBabyListByClassId(clazz._classId);
            if (null == list || list.isEmpty()) {
                return false;
            }

            for (BabyInformation baby : list) {
                boolean hasPushNow = BabyPushMessage.sIntance.isBabyHasPushMessage(0, baby._babyid);
                if (hasPushNow) {
                    return true;
                }

                boolean hasPushNow2 = EventUnRead.INSTANCE.hasUnReadEvent(baby._babyid);
                if (hasPushNow2) {
                    return true;
                }

            }
            return false;
        }

        public boolean hasDailyCalendar(Department clazz) {
            // Check Class
            if (null == clazz || clazz._classId == 0) {
                return false;
            }
            SparseArray<JSONObject> map = getReference().mDailyList.getTodaysDaily();
            if (null == map) {
                return false;
            }
            JSONObject jsonObject = map.get(clazz._classId);
            if (null == jsonObject) {
                return false;
            }

            return true;
        }

        @Override
        public void setGroupGridViewItem(ViewHolderGridView holder, GroupIndex groupIndex) {
            // Each tile group gets its own grid adapter that draws the selection marks.
            ArrayList<BabyInformation> list = BabyData.getInstance().getBabyListByGroupIndex(groupIndex);
            holder.gridView.setAdapter(new SelectBabyListAdapter(list, getReference()));
        }

        @Override
        public void setGroupListViewItem(BabyItemViewHolder holder, GroupIndex groupIndex) {
            ArrayList<BabyInformation> list = BabyData.getInstance().getBabyListByGroupIndex(groupIndex);
            if (null == list) {
                return;
            }
            GroupIndex childGroupIndex = groupIndex;
            // An index outside the group's list leaves the row as it was instead of throwing.
            if (childGroupIndex.index >= list.size() || childGroupIndex.index < 0) {
                return;
            }
            BabyInformation baby = list.get(childGroupIndex.index);
            getReference().setBabyItemViewHolder(holder, baby);
            // Rows are ticked when the baby is not excluded. Outside selection mode the selector
            // is not touched here and is left as the base setup sets it.
            if (getReference().isSelectionMode()) {
                int id = baby._babyid;
                boolean isSelected = -1 == getReference().mUnSelected.indexOf(id);
                holder.selector.setVisibility(View.VISIBLE);
                if (isSelected) {
                    holder.selector.setImageResource(R.drawable.selector_checked);
                } else {
                    holder.selector.setImageResource(R.drawable.selector_unchecked);
                }
            }
        }

        @Override
        public boolean toggleGroup(int groupPosition) {
            // Looks up the class for the header only (child index -1), flips its expanded state
            // and returns the new state; an unknown position returns false.
            Department clazz = BabyData.getInstance().getClassByGroupIndex(new GroupIndex(groupPosition, -1));
            if (null == clazz) {
                return false;
            }
            clazz.toggle();
            return clazz.isExpand();
        }

        @Override
        public void onClickSee(Object obj) {
            // Only Department tags open the daily detail; other tags are ignored.
            if (obj instanceof Department) {
                Department clazz = (Department) obj;
                getReference().onClickSee(clazz);
            }
        }
    }

    /**
     * Grid adapter for tile mode that adds the same selection marks the list rows get.
     */
    private static class SelectBabyListAdapter extends BabyListAdapter {

        public SelectBabyListAdapter(ArrayList<BabyInformation> list, BabyAllFragment fragment) {
            super(list, fragment);
        }

        @Override
        public BabyAllFragment getReference() {
            return (BabyAllFragment) super.getReference();
        }

        @Override
        public void setViewHolder(BabyItemViewHolder holder, BabyInformation baby) {
            super.setViewHolder(holder, baby);
            // A baby is ticked when its id is not in mUnSelected, the same test
            // setGroupListViewItem uses.
            if (getReference().isSelectionMode()) {
                int id = baby._babyid;
                boolean isSelected = -1 == getReference().mUnSelected.indexOf(id);
                holder.selector.setVisibility(View.VISIBLE);
                if (isSelected) {
                    holder.selector.setImageResource(R.drawable.selector_checked);
                } else {
                    holder.selector.setImageResource(R.drawable.selector_unchecked);
                }
            }
        }
    }
}
