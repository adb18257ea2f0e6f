/*
 * Shows one baby's event timeline as a pull-to-refresh list grouped by day, with a grid of
 * quick-entry buttons for recording new events and an action bar holding a sleep-timer button, a
 * "more" menu and a profile shortcut. onCreate resolves the baby from the arguments, creates its
 * EventList and attaches one EventListChangeListener to both the list and the push-message
 * singleton. onViewCreated builds three stacked header banners (connection error, photo
 * distribution, medicine reminder), the adapter and the refresh callbacks, and registers with the
 * shared singletons. List and query callbacks run through runOnResume, rebuild mGroupData and
 * notify the adapter; the adapter holds the fragment only weakly and reads mGroupData on every
 * call. onDestroyView undoes each registration made in onViewCreated, and onDestroy releases the
 * event list and the listener.
 */
package com.velvivex.toddlercare.children;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventGrouping;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.EditPhotoActivity;
import com.velvivex.itofoolibrary.EditVideoActivity;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.data.EventReview;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.event.EditPhotoFragment;
import com.velvivex.itofoolibrary.event.EditVideoFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.TableFragment;
import com.velvivex.itofoolibrary.event.ViewPhotoFragment;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.home.EventListFilterFragment;
import com.velvivex.itofoolibrary.home.ProxyEventCalendarDialog;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.NetWorkStateReceiver;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.storage.CoreDataPhotoDistribute;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.util.WidgetUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.itofoolibrary.video.VideoViewFragment;
import com.velvivex.toddlercare.ItofooApplication;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.common.SelectMoreBabyFragment;
import com.velvivex.toddlercare.data.MedicineRemind;
import com.velvivex.toddlercare.data.PhotoDistribute;
import com.velvivex.toddlercare.data.RollCallData;
import com.velvivex.toddlercare.data.UserInterface;
import com.velvivex.toddlercare.event.EventPermission;
import com.velvivex.toddlercare.event.MedicineAuthorizationV2Fragment;
import com.velvivex.toddlercare.event.SurveyFragment;
import com.velvivex.toddlercare.home.BabyProfileFragment;
import com.velvivex.toddlercare.home.CleanChoiceFragment;
import com.velvivex.toddlercare.home.EventUtility;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
import com.velvivex.toddlercare.summary.SummaryFragment;
import com.velvivex.toddlercare.toolbox.ToolboxFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyEventListFragment extends BasePhotoCropFragment implements AdapterView.OnItemClickListener,
																			AdapterView.OnItemLongClickListener,
																			PhotoDistribute.FaceRecognizeDelegate,
																			AbsListView.RecyclerListener,
																			BabyEvent.EventModifyedContextDelegate,
																			MedicineRemind.MedicineTimeDelegate,
																			NetWorkStateListener,
																			EventTemplate.ITemplateDelegate{

	/**
	 * Bundle key for the baby id; both factory methods write it and onCreate reads it back with a
	 * default of 0.
	 */
	public static final String BABYEVENTLIST_ARG_KEY = "babyid";
	/**
	 * These three tags name the missing arrival/leave alerts: showAlert(String, GregorianCalendar)
	 * shows the dialog under the tag, and hideMenuDlg looks up the same tags to dismiss it.
	 */
	public static final String BABYEVENTLIST_TAG_DLG_NO_ARRIVAL = "no_arrival";
	public static final String BABYEVENTLIST_TAG_DLG_NO_LEAVE = "no_leave";
	public static final String BABYEVENTLIST_TAG_DLG_NO_AL = "no_arrival_leave";
	
	/**
	 * The delete-fail tag is only dismissed in hideMenuDlg, while the operate-all tag is the one
	 * showOperAllAlert shows its delete confirmation under.
	 */
	public static final String BABYEVENTLIST_TAG_DLG_DELETE_FAIL = "delete_fail";
	public static final String BABYEVENTLIST_TAG_DLG_DELETE_OPER_ALL = "delete_oper_all";

	/**
	 * The calendar tag is looked up by hideDatePickerDlg and hideMenuDlg; the event-menu tag is
	 * shared by several menus (wake-up, feed, sleep, other), so dismissMenuDialog closes whichever
	 * of them is open.
	 */
	public static final String BABYEVENTLIST_TAG_DLG_CALENDAR = "datePicker";
	public static final String BABYEVENTLIST_TAG_MENU_EVENT = "eventMenu";
	public static final String BABYEVENTLIST_TAG_MENU_DELETE = "deleteEventMenu";
	
	/**
	 * Only the id goes into the arguments, not the object; onCreate resolves it again through
	 * BabyData, so a baby missing from BabyData leaves mBabyInfo null and onViewCreated pops the
	 * fragment.
	 */
	public static BabyEventListFragment newInstance(BabyInformation babyInfo){
		
		Bundle args = new Bundle();
		args.putInt(BABYEVENTLIST_ARG_KEY, babyInfo._babyid);
		
		BabyEventListFragment fragment = new BabyEventListFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Same as the BabyInformation overload, for callers that only hold the id.
	 */
	public static BabyEventListFragment newInstance(int babyid){
		
		Bundle args = new Bundle();
		args.putInt(BABYEVENTLIST_ARG_KEY, babyid);
		
		BabyEventListFragment fragment = new BabyEventListFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Set once in onCreate; null means the id did not resolve, in which case onViewCreated returns
	 * before wiring any view, and the handlers that dereference it are never attached.
	 */
	private BabyInformation mBabyInfo;
	/**
	 * Created per baby in onCreate and released through destroyEventList in onDestroy; it is
	 * nulled there, and the refresh paths check for null before using it.
	 */
	private EventList mEventList;
	private EventListChangeListener mEventListChangeListener;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * True only until the first pull-down; onDownToRefresh passes it to EventUtility.refreshData
	 * once and then clears it.
	 */
	private boolean isFirst = false;
	private ListView mListView;
	/**
	 * Filtered, day-grouped snapshot that the adapter reads through getGroupData; it must be
	 * rebuilt by createGroupData before every notifyDataSetChanged that follows a list change.
	 */
	private EventList.EventGroup mGroupData;
	private NetWorkStateReceiver mNetWorkStateReceiver;
	
	/**
	 * Public accessor used by the static adapter, which only reaches the fragment through a weak
	 * reference.
	 */
	public EventList.EventGroup getGroupData(){
		return mGroupData;
	}
	
	/**
	 * Builds the snapshot in three steps on the same group object: filter the events by the global
	 * type filter, insert a virtual today entry when needed, then add the reminder events. Returns
	 * null while mEventList is null, which the adapter turns into a count of 0.
	 */
	private EventList.EventGroup createGroupData(){
		EventList.EventGroup groupData = null;
		if (mEventList != null) {
			SparseArray<Boolean> filter = EventGrouping.getInstance()
					.getEventListFilterArray();
			// generate the filtered group data
			groupData = mEventList.generateFilterGroup(null, filter);
			// generate virtual first for today if no event of today
			mEventList.makeNeedTopToday(groupData, filter);
			// generate event auto disappeared in the day
			mEventList.generateReminderEvent(groupData);
		}
		return groupData;
	}
	
	private BabyEventListAdapter mAdapter;
	
	/**
	 * Resolves the baby, creates the event list and its listener, and prepares crop settings;
	 * nothing here touches views, which are built later in onCreateView and onViewCreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Loads the single-colour flag before onCreateView, because initIconButtons reads
		// Event.isSingleColor when styling the grid buttons.
		Event.loadSingleColorMode();
		
		// A missing argument yields 0, which is looked up like any other id.
		int babyId = getArguments().getInt(BABYEVENTLIST_ARG_KEY,0);
		mBabyInfo = BabyData.getInstance().getBabyById(babyId);
		
		if (mBabyInfo != null) {			// make sure baby exist
			// The same listener object is registered with the event list and with BabyPushMessage;
			// onDestroy removes it from both before dropping it.
			mEventList = BabyEvent.sInstance.createEventList(mBabyInfo._babyid);
			isFirst = true;	// query after view created(in onViewCreated)
			// Setting this makes onViewCreated start an automatic pull-down refresh and keeps
			// onResume from calling checkPushMessage on top of it.
			updateBabyData = true;
			mEventListChangeListener = new EventListChangeListener();
			mEventList.addDelegate(mEventListChangeListener);
			BabyPushMessage.sIntance.addDelegate(mEventListChangeListener);

			// Photos are picked without cropping and several at once, up to nine; the same limit
			// of nine is checked again in onPhotoCropped(Uri[]).
			mCropParams = new CropParams();
			mCropParams.crop = false;
			mCropParams.allowMultiple = true;
			mCropParams.multipleLimited = 9;

			// Restores the pending capture targets written by onSaveInstanceState, so a camera or
			// crop result delivered after the fragment is recreated still finds its output URI.
			if (savedInstanceState != null) {
				mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
				mCaptureVideoOutFile = savedInstanceState.getParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE);
			}
		}
	}
	
	@Override
	public void onDestroy(){
		if(mBabyInfo != null){
			BabyEvent.sInstance.destroyEventList(mBabyInfo._babyid);
		}

		// BabyPushMessage is a process-wide singleton, so the listener is removed from it before
		// being dropped; otherwise the singleton would keep holding it.
		BabyPushMessage.sIntance.delDelegate(mEventListChangeListener);
		if (mEventList != null) {
			mEventList.delDelegate(mEventListChangeListener);
			mEventList = null;
		}
		mEventListChangeListener = null;
		super.onDestroy();
	}
	
	/**
	 * Pending scroll target for an event modified while no view exists; onViewStateRestored
	 * scrolls to it once and clears it.
	 */
	private Integer mLastModifyedEvent;
	
	/**
	 * Callback for an event saved by an editor fragment; ignored for other babies. With a view it
	 * scrolls straight to the event; without one it stores the id for onViewStateRestored. Either
	 * way it warns when the event's type is currently hidden by the list filter.
	 */
	@Override
	public void onEventModifyed(int babyid, final EventInformation evInfo) {
		if (mBabyInfo != null && mBabyInfo._babyid == babyid) {
			View view = getView();
			if (view == null) {
				mLastModifyedEvent = evInfo._eventId;
			}
			else {
				scrollToEvent(evInfo._eventId);
			}
			checkIfFilterTypeExists(evInfo._type);
		}
	}

	/**
	 * The filter maps event type to Boolean; only an explicit false counts as hidden, and a
	 * missing entry or a null filter means the type is shown. The toast is queued with runOnResume
	 * so it appears only once the fragment is resumed again, for example after the editor closes.
	 */
	private void checkIfFilterTypeExists(int type) {
		SparseArray<Boolean> filter = EventGrouping.getInstance().getEventListFilterArray();
		Boolean state = filter == null ? null : filter.get(type);
		if (state != null && state == false) {
			runOnResume(new BaseFragment.DoItOnResume() {

				@Override
				public void doIt() {
					Toast.makeText(getActivity(),
							R.string.event_list_filter_added_tip,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	@Override
	public void onEventSuccess() {
		updateBabyData = true;
	}
	
	/**
	 * Starts false and is set by onCreate and onEventSuccess; cleared in onDestroyView so a
	 * re-created view does not refresh again without a new reason.
	 */
	private boolean updateBabyData = false;
	private LinearLayout mTitleBar;
	private ImageButton mTitleBarSleep;
	private ImageButton mTitleBarMore;
	private ImageButton mTitleEditBar;
	/**
	 * Inflates the layout without a parent and builds the quick-entry grid; the title bar and list
	 * are set up afterwards in onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.babyeventlist, null);

		// Must run before initIconButtons, which sizes and fills the grid from mMainItems.
		initMenuItems();
		initIconButtons(view);
		
		return view;
	}
	
	private View headerView;
	private TextView tv_network_error;
	private View headerPhotoDistribute;
	private TextView tv_distribute_tips;
	private TextView tv_distribute_confirm;
	private View headerMedicineRemind;
	private TextView tv_medicine_time;
	private TextView tv_medicine;
	private TextView tv_see_remind;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Returns early when the baby is unknown, so none of the listeners below are registered
		// and onDestroyView has nothing of its own to remove.
		super.onViewCreated(view, savedInstanceState);
		
		if (mBabyInfo == null) {
			popSelfFragment();
			return;
		}
		
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);
		mListView = pullToRefreshListView.getRefreshableView();
		
		// The three banners share one RelativeLayout added as a single list header; with no layout
		// rules they sit on top of each other, so the show and dismiss helpers below keep at most
		// one visible, in the priority network error, then photo distribution, then medicine
		// reminder.
		RelativeLayout rlHeader = new RelativeLayout(getActivity());
		//断网提示
		headerView = View.inflate(getActivity(), R.layout.layout_network_error, null);
		tv_network_error = headerView.findViewById(R.id.tv_network_error);
		RelativeLayout.LayoutParams layoutParams  = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(layoutParams);
		rlHeader.addView(headerView);
		
		//照片分发提示
		headerPhotoDistribute = View.inflate(getActivity(), R.layout.list_header_photo_distribute, null);
		tv_distribute_tips = headerPhotoDistribute.findViewById(R.id.tv_distribute_tips);
		tv_distribute_confirm = headerPhotoDistribute.findViewById(R.id.tv_distribute_confirm);
		tv_distribute_tips.setText(R.string.photo_distribute_going);
		// Reloads the distribution record for the current community at click time. When every baby
		// id stored in the record is still among the current babies, the distribution list opens;
		// otherwise an info-change dialog is shown. A missing record just hides the banner, and a
		// parse error is printed and otherwise ignored.
		tv_distribute_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoreDataPhotoDistribute coreDataPhotoDistribute = PhotoDistribute.loadDataByCommunityid(BabyData.getInstance().getCommunityId());
				if(coreDataPhotoDistribute != null){
					try {
						//判断宝贝信息
						JSONArray babyJSONArray = new JSONArray(coreDataPhotoDistribute.babies);
						int[] _array = BabyData.getInstance().getAllBabyIds();
						if(PhotoDistribute.sInstance.isSubSet(babyJSONArray, _array)){
							pushZFragment(PhotoDistributeListFragment.newInstance(coreDataPhotoDistribute.id));
						}else{
							PhotoDistribute.sInstance.showInfoChangeDialog(BabyEventListFragment.this);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					dismissDistributePhotoTips();
				}
				
			}
		}); 
		layoutParams  = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerPhotoDistribute.setLayoutParams(layoutParams);
		rlHeader.addView(headerPhotoDistribute);
		
		//用药提醒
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
		layoutParams  = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerMedicineRemind.setLayoutParams(layoutParams);
		rlHeader.addView(headerMedicineRemind);
		
		mListView.addHeaderView(rlHeader);
		
		// The group-list flags for a closed network or a closed websocket force the banner even
		// when the device reports connectivity; otherwise the device's own connection state
		// decides.
		if (GroupList.sInstance.isNetWorkClose || GroupList.sInstance.isWebSocketClose) {
			showNoNetworkTips();
		} else {
			if(!Network.isNetworkConnected()){
				showNoNetworkTips();
			}else{
				dismissNoNetworkTips();
			}
		}
		
		//照片分发
		CoreDataPhotoDistribute coreDataPhotoDistribute = PhotoDistribute.loadDataByCommunityid(BabyData.getInstance().getCommunityId());
		if(coreDataPhotoDistribute != null){
			showDistributePhotoTips();
		}else{
			dismissDistributePhotoTips();
		}
		
		//用药时间提醒
		if(MedicineRemind.sInstance.isMedicineReMind()){
			showMedicineReMindTips();
		}else{
			dismissMedicineReMindTips();
		}

		// The (true, false) proxy is the pull-down header and the (false, true) proxy is the
		// pull-up footer; the footer's refreshing label reads as loading history because pull-up
		// fetches older events.
		ILoadingLayout loadingLayoutProxy = pullToRefreshListView.getLoadingLayoutProxy(true, false);
		
		loadingLayoutProxy.setPullLabel(getString(R.string.main_dragforupdating));
		loadingLayoutProxy.setReleaseLabel(getString(R.string.main_droptoloading));
		loadingLayoutProxy.setRefreshingLabel(getString(R.string.main_loading));
		
		loadingLayoutProxy = pullToRefreshListView.getLoadingLayoutProxy(false,true);
		loadingLayoutProxy.setPullLabel(getString(R.string.main_dragforupdating));
		loadingLayoutProxy.setReleaseLabel(getString(R.string.main_droptoloading));
		loadingLayoutProxy.setRefreshingLabel(getString(R.string.main_loading_history));

		// Pull-down runs the full refresh; pull-up asks the event list for older data. Both
		// results come back through onQueryV2, which finishes the refresh animation.
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				onDownToRefresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (mEventList == null) {
					return;
				}
				
				mEventList.getOlderData();
			}
			
		});
		
		pullToRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<ListView>(pullToRefreshListView.getContext()));

		// apply setting before create adapter and set to ListView
		mGroupData = createGroupData();
		// The adapter holds the fragment weakly and reads getGroupData on every call, so
		// mGroupData must be assigned before setAdapter.
		mAdapter = new BabyEventListAdapter(this);
		mListView.setAdapter(mAdapter);
		// add listener after mGroupData created
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setRecyclerListener(this);
		// Each of these registrations is mirrored by a delDelegate in onDestroyView.
		PhotoDistribute.sInstance.addDelegate(this);
		GroupList.sInstance.addDelegate(this);
		MedicineRemind.sInstance.addDelegate(this);
		
		// Created lazily and nulled in onDestroyView, so every view creation registers a fresh
		// receiver.
		if(mNetWorkStateReceiver == null){
			mNetWorkStateReceiver = new NetWorkStateReceiver();
		}
		mNetWorkStateReceiver.registerReceiver(getActivity(), this);
		
		EventTemplate.sInstance.addDelegate(this);
		
		// The refresh starts 500 ms later; the null check covers onDestroyView nulling the list
		// view before the delayed task runs.
		if (updateBabyData) {
			pullToRefreshListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (pullToRefreshListView == null) {
						return;
					}
					pullToRefreshListView.setRefreshing(true);
				}
			}, 500);
		}
		
		// Clears the right container, inflates the sleep/more bar and the pen button, and hands
		// them to setTitleBar, which places them.
		ActionBarBaseActivity actionbar = getActionBarBaseActivity();
		actionbar.getBarRightContainer().removeAllViews();
		mTitleBar = (LinearLayout)actionbar.getLayoutInflater().inflate(R.layout.event_title_bar, null);
		mTitleBarSleep = (ImageButton)mTitleBar.findViewById(R.id.sleep);
		mTitleBarSleep.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onWakeUp();
			}
		});

		mTitleBarMore = (ImageButton)mTitleBar.findViewById(R.id.more);
		mTitleBarMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBtnMore();
			}
		});
		
		mTitleEditBar = (ImageButton)actionbar.getLayoutInflater().inflate(R.layout.btn_pen, null);
		mTitleEditBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BabyProfileFragment fragment = BabyProfileFragment.newInstance(mBabyInfo._babyid);
				pushZFragment(fragment);
			}
		});

		setTitleBar();

	}

	/**
	 * Full refresh: asks EventUtility for new events, passing isFirst only once, and re-queries
	 * community templates, permissions and medicine events. onMedicineTimeChange then redraws the
	 * reminder banner from the state MedicineRemind currently holds; later changes arrive through
	 * the MedicineTimeDelegate callback.
	 */
	private void onDownToRefresh() {
		if (mEventList == null) {
			return;
		}
		EventUtility.refreshData(mEventList, mBabyInfo._babyid, isFirst);
		isFirst = false;
		EventTemplate.queryCommunityTemplates(BabyList.getInstance().getCommunityId());
		CommunityPermission.getInstance().queryCommunityPermit(mBabyInfo._communityId);
		
		//查询用药事件
		MedicineRemind.sInstance.queryMedicineEvent();
		onMedicineTimeChange();
	}

	/**
	 * Maps the event id to its group index and then to a flat position; an event that is filtered
	 * out, or not in the snapshot, has no group index and leaves the scroll position unchanged.
	 */
	private void scrollToEvent(int eventId) {
		if (mGroupData != null) {
			GroupIndex groupIndex = mGroupData.getGroupIndexByEvent(eventId);
			if (groupIndex != null) {
				int selectIndex = mGroupData.getPositionByGroupIndex(groupIndex);
				mListView.setSelection(selectIndex);
			}
		}
	}
	
	/**
	 * A view restored while refreshing would keep spinning, so any running refresh is completed;
	 * then the scroll stored by onEventModifyed is applied once and cleared.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (pullToRefreshListView != null && pullToRefreshListView.isRefreshing()) {
			pullToRefreshListView.onRefreshComplete();
		}
		if (mLastModifyedEvent != null) {
			scrollToEvent(mLastModifyedEvent);
			mLastModifyedEvent = null;
		}
	}
	
	@Override
	public void onDestroyView(){
		hideMenuDlg();
		updateBabyData = false;
		
		// Unregisters from the four singletons added in onViewCreated so none of them keeps
		// calling into a fragment without a view.
		PhotoDistribute.sInstance.delDelegate(this);
		GroupList.sInstance.delDelegate(this);
		MedicineRemind.sInstance.delDelegate(this);
		EventTemplate.sInstance.delDelegate(this);
		
		if(mNetWorkStateReceiver != null){
			mNetWorkStateReceiver.unregisterReceiver(getActivity());
			mNetWorkStateReceiver = null;
		}

		resetTitleBar();
		mTitleBar = null;
		mTitleEditBar = null;
		
		if (mTitleBarSleep != null) {
			mTitleBarSleep.setOnClickListener(null);
		}
		mTitleBarSleep = null;
		
		if (mTitleBarMore != null) {
			mTitleBarMore.setOnClickListener(null);
		}
		mTitleBarMore = null;

		// The grid listener normally removes itself after the first layout; this covers a view
		// destroyed before that layout happened.
		if (mGridListener != null) {
			mGridLayout.removeOnLayoutChangeListener(mGridListener);
			mGridListener = null;
		}
		mGridLayout = null;
		mEventButtons = null;
		
		if (pullToRefreshListView != null) {
			pullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>)null);
			pullToRefreshListView.setOnPullEventListener(null);
		}

		// Detaching the adapter and listeners lets the ListView release the fragment callbacks
		// before the fields are nulled.
		if (mListView != null) {
			mListView.setAdapter(null);
			mListView.setOnItemClickListener(null);
			mListView.setOnItemLongClickListener(null);
			mListView.setRecyclerListener(null);
		}
		mListView = null;
		
		mAdapter = null;
		mGroupData = null;
		pullToRefreshListView = null;
		
		headerView = null;
		tv_network_error = null;
		headerPhotoDistribute = null;
		tv_distribute_tips = null;
		tv_distribute_confirm = null;
		headerMedicineRemind = null;
		tv_medicine_time = null;
		tv_medicine = null;
		tv_see_remind = null;

		// Emptied here and refilled by initMenuItems in the next onCreateView.
		mMainItems.clear();
		mOtherItems.clear();
		mEventTemplates.clear();

		super.onDestroyView();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		//没有刷新状态,可以查询对应宝宝
		if(!updateBabyData && mBabyInfo != null){
			checkPushMessage();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCropParams != null && mCropParams.uri != null) {
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}
		if (mCaptureVideoOutFile != null) {
			outState.putParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE, mCaptureVideoOutFile);
		}
	}
	
	/**
	 * 无网络提示
	 */
	private void showNoNetworkTips(){
		// Takes top priority: it hides the other two banners first, then picks the text, showing
		// "not connected" when the device has no connection and the service-error text when the
		// device is online but the service flags are closed.
		dismissDistributePhotoTips();
		dismissMedicineReMindTips();
		if (headerView != null) {
			headerView.setVisibility(View.VISIBLE);
			if (!Network.isNetworkConnected()) {
				tv_network_error.setText(R.string.network_error_not_connected);
			} else {
				tv_network_error.setText(R.string.service_error_not_connected);
			}
		}
	}
	
	/**
	 * 关闭无网络提示
	 */
	private void dismissNoNetworkTips(){
		// After hiding the error banner, the photo banner is restored when a distribution record
		// exists; otherwise the medicine banner is restored when a reminder is active.
		if(headerView != null){
			headerView.setVisibility(View.GONE);
		}
		CoreDataPhotoDistribute coreDataPhotoDistribute = PhotoDistribute.loadDataByCommunityid(BabyData.getInstance().getCommunityId());
		boolean isMedicineReMind = MedicineRemind.sInstance.isMedicineReMind();
		if(coreDataPhotoDistribute != null){
			showDistributePhotoTips();
		}else{
			if(isMedicineReMind){
				showMedicineReMindTips();
			}
		}
		
	}

	@Override
	public void onNetWorkOpen() {
		if (!GroupList.sInstance.isWebSocketClose) {
			dismissNoNetworkTips();
		}
	}

	@Override
	public void onNetWorkClose() {
		showNoNetworkTips();
	}

	@Override
	public void onFaceRecognizezError(JSONObject event, int errno) {
	}

	@Override
	public void onDistributePhoto(JSONObject event) {
		showDistributePhotoTips();
	}
	
	@Override
	public void onMedicineTimeChange() {
		if(MedicineRemind.sInstance.isMedicineReMind()){
			showMedicineReMindTips();
		}else{
			dismissMedicineReMindTips();
		}
	}

	/**
	 * Skipped entirely while the network banner is visible. The medicine banner is hidden first to
	 * keep one banner at a time. While upload is still going, the confirm button is hidden and the
	 * in-progress text is shown; once it finishes, the description text and the confirm button
	 * appear.
	 */
	private void showDistributePhotoTips(){
		if(headerView == null || headerView.getVisibility() != View.VISIBLE){
			dismissMedicineReMindTips();
			if(headerPhotoDistribute != null){
				headerPhotoDistribute.setVisibility(View.VISIBLE);
				String text;
				if (PhotoDistribute.sInstance.isUploadFinish()) {
					text = getString(R.string.photo_distribute_desc);
					tv_distribute_confirm.setVisibility(View.VISIBLE);
				}else {
					text = getString(R.string.photo_distribute_going);
					tv_distribute_confirm.setVisibility(View.GONE);
				}
				tv_distribute_tips.setText(text);
			}
		}
	}
	
	/**
	 * Hiding the photo banner falls back to the medicine banner when a reminder is active.
	 */
	private void dismissDistributePhotoTips(){
		if(headerPhotoDistribute != null){
			headerPhotoDistribute.setVisibility(View.GONE);
		}
		
		if(MedicineRemind.sInstance.isMedicineReMind()){
			showMedicineReMindTips();
		}
	}
	
	/**
	 * Shown only when neither higher banner is visible and at least one reminder time exists. Each
	 * time is formatted as HH:mm and joined with commas, so 8:05 and 12:30 become "08:05,12:30".
	 * The width fix is posted because the neighbouring labels have no measured width until after
	 * layout.
	 */
	private void showMedicineReMindTips(){
		if(headerView == null || headerView.getVisibility() != View.VISIBLE){
			if(headerPhotoDistribute == null || headerPhotoDistribute.getVisibility() != View.VISIBLE){
				ArrayList<GregorianCalendar> reMindTimeList = MedicineRemind.sInstance.getReMindTimeList();
				if(headerMedicineRemind != null && reMindTimeList.size() > 0){
					headerMedicineRemind.setVisibility(View.VISIBLE);
					ArrayList<String> reMindTimes = new ArrayList<String>();
					for (GregorianCalendar reMindTime : reMindTimeList) {
						SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm");
						reMindTimes.add(inputFormat.format(reMindTime.getTime()));
					}
					String timeStr = TextUtils.join(",", reMindTimes);
					tv_medicine_time.setText(timeStr);
					tv_medicine_time.post(new Runnable() {
						
						@Override
						public void run() {
							setMedicineReMindTimeMaxWidth();
						}
					});
				}
			}
		}
	}
	
	private void dismissMedicineReMindTips(){
		if(headerMedicineRemind != null){
			headerMedicineRemind.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Caps the time label so it fits beside the other two labels: screen width minus 40 dp of
	 * margins minus both label widths. On a 1080 px screen at 3x density (40 dp = 120 px) with
	 * labels of 200 px and 180 px, the cap is 1080 - 120 - 200 - 180 = 580 px.
	 */
	private void setMedicineReMindTimeMaxWidth(){
		if(headerMedicineRemind != null && headerMedicineRemind.getVisibility() == View.VISIBLE){
			int medicineWidth = tv_medicine.getWidth();
			int seeRemindWidth = tv_see_remind.getWidth();
			int contentMarginWidth = (getResources().getDisplayMetrics().widthPixels - WidgetUtility.dp2px(getActivity(), 40.0F) - medicineWidth - seeRemindWidth);
			tv_medicine_time.setMaxWidth(contentMarginWidth);
		}
	}
	
	/**
	 * Refreshes only when the baby has a pending push message or unread events; otherwise nothing
	 * is fetched.
	 */
	private void checkPushMessage() {
		if (!BabyPushMessage.sIntance.isBabyHasPushMessage(0, mBabyInfo._babyid) 
				&& !EventUnRead.INSTANCE.hasUnReadEvent(mBabyInfo._babyid)) {
			return;
		}
		onDownToRefresh();
	}

	/**
	 * Time of the last accepted refreshData run; 0 until the first one.
	 */
	private long mLastRefreshDataTime = 0;
	
	/**
	 * Throttled pull-down used for scheduled-event pushes. The first run only records the time and
	 * refreshes. Later runs within 15 s are dropped without updating the timestamp, so refreshes
	 * at 0 s, 10 s and 20 s fire at 0 s and 20 s. The mode is forced to PULL_FROM_START so
	 * setRefreshing drives the header, not the footer.
	 */
	private void refreshData() {
		pullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pullToRefreshListView == null) {
					return;
				}
				
				if(mLastRefreshDataTime == 0){
					mLastRefreshDataTime = System.currentTimeMillis();
				}else{
					long now = System.currentTimeMillis();
					long diff = now - mLastRefreshDataTime;
					if (diff < 15000L) { // 15 sec
						return;
					}
					mLastRefreshDataTime = now;
				}
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				pullToRefreshListView.setRefreshing(true);
			}
		},500);
	}
	
	/**
	 * Dismissing commits a fragment transaction, so it is attempted only while resumed and the
	 * manager is alive; each known tag is looked up and dismissed if present.
	 */
	private void hideMenuDlg(){
		FragmentManager fm = getFragmentManager();
		if (!fm.isDestroyed() && isResumed()) {
			String[] tags = {
					BABYEVENTLIST_TAG_MENU_DELETE,
					BABYEVENTLIST_TAG_MENU_EVENT,
					BABYEVENTLIST_TAG_DLG_CALENDAR,
					BABYEVENTLIST_TAG_DLG_DELETE_FAIL,
					BABYEVENTLIST_TAG_DLG_NO_ARRIVAL,
					BABYEVENTLIST_TAG_DLG_NO_LEAVE,
					BABYEVENTLIST_TAG_DLG_NO_AL
			};
			
			for(String tag : tags){
				DialogFragment dlg = (DialogFragment) fm.findFragmentByTag(tag);
				if(dlg != null){
					dlg.dismiss();
				}
			}
		}
	}
	
	
	/**
	 *  Sleep timer functions
	 */
	
	private GregorianCalendar getSleepingTime(){
		// The sleep start time is stored per baby in Setting; null means no timer is running, and
		// resetSleep clears it by storing null.
		return Setting.sInstance.getCalendarSettingByBabyKey(mBabyInfo._babyid, "BABY_SLEEP_RECORD_TIME");
	}
	
	private boolean isSleeping(){
		return getSleepingTime() != null;
	}
	
	/**
	 * Starting twice keeps the first start time. Showing the sleep button exposes onWakeUp through
	 * the title bar.
	 */
	private void startSleep(){
		
		if(isSleeping()){
			return;
		}
		
		GregorianCalendar now = new GregorianCalendar();
		
		Setting.sInstance.setCalendarSettingByBabyKey(mBabyInfo._babyid, "BABY_SLEEP_RECORD_TIME", now);
		
		showSleep(true);
	}
	
	private void resetSleep(){
		Setting.sInstance.setCalendarSettingByBabyKey(mBabyInfo._babyid, "BABY_SLEEP_RECORD_TIME", null);
	}

	/**
	 * Asks how the baby slept and turns the running timer into a local SLEEP event. The chosen
	 * index reads STATES and is stored as "index", so R.array.menu_event_wakeup must list the same
	 * three options in the same order.
	 */
	private void onWakeUp(){
		
		final String[] STATES = {
				getResources().getString(R.string.event_sleep_normal),
				getResources().getString(R.string.event_sleep_peace),
				getResources().getString(R.string.event_sleep_unease),
		};

		ZDialogFragment.OnMenuClickListener listener = new ZDialogFragment.OnMenuClickListener() {
			
			@Override
			public void onClickItem(DialogInterface di, int which) {

				// Returns without recording anything if the timer was cleared while the menu was
				// open.
				GregorianCalendar startTime = getSleepingTime();
				
				if(startTime == null){
					return;
				}
				
				GregorianCalendar endTime = new GregorianCalendar();
				
				EventInformation event = new EventInformation();
				// An id of 0 with Local state marks the event as not yet saved on the server; the
				// event time is the wake-up time, while time1 and time2 hold the sleep span.
				event._eventId = 0; 
				event._type = ItofooProtocol.BabyEvent.SLEEP.getEvent();
				event._time = (GregorianCalendar)endTime.clone();
				event._modifyTime = null;
				event._createTime = null;
				event._state = EventInformation.EventState.Local;
				
				JSONObject eventJSON = new JSONObject();
				try {
					eventJSON.put("type", event._type);
					eventJSON.put("time1", BabyEvent.createJSONObject(startTime));
					eventJSON.put("time2", BabyEvent.createJSONObject(endTime));
					eventJSON.put("state", STATES[which]);
					eventJSON.put("index", which);
					eventJSON.put("showtime", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				event._event = eventJSON;
				
				// After saving, onEventModifyed scrolls to the new event; then the stored timer is
				// cleared and the title-bar button hidden.
				BabyEvent.sInstance.addEvent(mBabyInfo._babyid, event);
				onEventModifyed(mBabyInfo._babyid, event);
				resetSleep();
				showSleep(false);
			}
		};

		ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_event_wakeup, listener).show(getFragmentManager(), BABYEVENTLIST_TAG_MENU_EVENT);
	}
	
	/**
	 * Index 0 opens the calendar and index 1 the list filter, matching the order of
	 * R.array.menu_event_list_more.
	 */
	private void onBtnMore() {
		ZDialogFragment.OnMenuClickListener listener = new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface di, int which) {
				di.dismiss();
				switch(which) {
					case 0:
						onMenuCalendar();
						break;
					case 1:
						onMenuFilter();
						break;
				}
			}
		};
		ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_event_list_more, listener).show(getFragmentManager(), "menu_event_list_more");
	}

	/**
	 * The calendar view counts months from 1 while GregorianCalendar counts from 0, so month 3
	 * picked there becomes month 2 here. Only real clicks open the summary, which is started 200
	 * ms after the click.
	 */
	private void onMenuCalendar() {
		int communityId = BabyData.getInstance().getCommunityId();
		ProxyEventCalendarDialog eventCalendarDialog = new ProxyEventCalendarDialog(mBabyInfo._babyid, this, communityId, "daily", "all");
		eventCalendarDialog.showCalendar(null, new CalendarView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Calendar calendar, boolean isClick) {
				if (isClick) {
					final GregorianCalendar day = new GregorianCalendar(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
					getView().postDelayed(new Runnable() {
						@Override
						public void run() {
							onClickSummary(day);
						}
					}, 200);
				}
			}
		});
	}
	
	private void onMenuFilter() {
		EventListFilterFragment fragment = EventListFilterFragment.newInstance();
		pushZFragment(fragment);
	}
	
	/**
	 * Uses dismissAllowingStateLoss so it can also run after state has been saved.
	 */
	private void hideDatePickerDlg(){
		FragmentManager fm = getFragmentManager();
		ZDialogFragment.ZDatePickerFragment dlg = (ZDialogFragment.ZDatePickerFragment) fm.findFragmentByTag(BABYEVENTLIST_TAG_DLG_CALENDAR);
		if(dlg != null){
			dlg.dismissAllowingStateLoss();
		}
	}
	
	private void showSleep(boolean show){
		mTitleBarSleep.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The sleep/more bar goes into the action bar's right container (held in the variable named
	 * left) and the pen button into the centre. Sleep-button visibility is taken from the stored
	 * timer, so a timer started earlier still shows after the view is rebuilt. Tapping the title
	 * opens the baby profile.
	 */
	private void setTitleBar(){
		restoreCustomTitleBar();
		setBackButton();

		ActionBarBaseActivity actionbar = getActionBarBaseActivity();
		FrameLayout left = actionbar.getBarRightContainer();
		left.removeAllViews();
		if (mTitleBar != null){
			left.addView(mTitleBar);
		}
		
		LinearLayout center = actionbar.getBarCenterContainer();
		center.removeAllViews();
		if (mTitleEditBar != null){
			center.addView(mTitleEditBar);
		}
		
		showSleep(isSleeping());

		String title = mBabyInfo.getTitle(getActivity());
		setCustomTitle(title,new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BabyProfileFragment fragment = BabyProfileFragment.newInstance(mBabyInfo._babyid);
				pushZFragment(fragment);
			}
		});
	}
	
	/**
	 * Restores the base fragment's back and title listeners and removes the sleep/more bar from
	 * the right container.
	 */
	private void resetTitleBar(){

		restoreBackButtonClickListener();
		
		ActionBarBaseActivity actionbar = getActionBarBaseActivity();
		FrameLayout left = actionbar.getBarRightContainer();
		if (mTitleBar != null){
			left.removeView(mTitleBar);
		}

		restoreCustomTitleClickListener();
	}
	
	/**
	 * One object serves both the event list and push messages. Callbacks that touch views go
	 * through runOnResume, so they run only while the fragment is resumed and are replayed on
	 * resume otherwise.
	 */
	private class EventListChangeListener implements EventList.EventListContextDelegate,
													BabyPushMessage.ToddlerCarePushDelegate{
		
		/**
		 * Additions and edits need no handling here; the resulting list change arrives through
		 * onListChanged.
		 */
		@Override
		public void onEventAdd(EventInformation evInfo){
		}

		@Override
		public void onEventEdit(EventInformation oldEvInfo, EventInformation evInfo){
		}
		
		/**
		 * Error 0 is silent. Codes below -10 show the network message. A logged-out error shows
		 * nothing. Other codes pick a specific message or fall back to the generic one, so -12
		 * gives the network text and -6 the busy text.
		 */
		@Override
		public void onEventDelete(final int error, final EventInformation evInfo) {
			runOnResume(new BaseFragment.DoItOnResume() {
				@Override
				public void doIt() {
					if (error != 0) {
						if (error < -10) {
							showAlert(R.string.delete_fail_network);
						} else if (error != Network.ERROR_LOGGED_OUT) {
							// 1074 事件点评删除失败
							// 1076 事件已不存在，请刷新
							// -6  系统繁忙
							int res = R.string.delete_fail;
							if (error == 1070) {
								res = R.string.event_pickup_kids_delfail;
							} else if (error == 1074) {
								res = R.string.event_review_delete_failed;
							} else if (error == 1076) {
								res = R.string.event_modify_1076;
							} else if (error == -6) {
								res = R.string.send_failure_system_busy;
							}
							showAlert(res);
						}
					}
				}
			});
		}

		/**
		 * The snapshot is rebuilt before notifying, because the adapter reads getGroupData rather
		 * than keeping data of its own.
		 */
		@Override
		public void onListChanged(){
			runOnResume(new BaseFragment.DoItOnResume() {
				@Override
				public void doIt() {
					mGroupData = createGroupData();
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		/**
		 * A new event re-runs the full pull-down refresh path rather than patching the list
		 * locally.
		 */
		@Override
		public void onEventNewed(int error, EventInformation evInfo) {
			onDownToRefresh();
		}

		/**
		 * Success and logged-out errors show no alert; the listed codes each map to their own
		 * message, and the list is redrawn in every case.
		 */
		@Override
		public void onEventStateChange(final int error, final EventInformation evInfo) {
			runOnResume(new BaseFragment.DoItOnResume() {
				@Override
				public void doIt() {
					if (error == 0 || error == Network.ERROR_LOGGED_OUT) {
						// nothig to alert
					} else if (error == -6) {
						showAlert(R.string.send_failure_system_busy);
					} else if (error == 1079) {
						showAlert(R.string.event_text_length_outrange);
					} else if (error == Network.RC_AUTHENTICATION) {
						showAlert(R.string.event_modify_1075);
					} else if (error == 1076) {
						showAlert(R.string.event_modify_1076);
					}
					mAdapter.notifyDataSetChanged();
				}
			});
		}
		
		/**
		 * A modified event re-runs the full pull-down refresh path, like onEventNewed.
		 */
		@Override
		public void onEventModified(final EventInformation evInfo) {
			onDownToRefresh();
		}

		@Override
		public void onQueryRange(int error, ArrayList<EventInformation> events,
				int[] hasMarkDays) {
			// nothing to do
		}
		
		/**
		 * setRefreshComplete sets the label and schedules the final mode switch; mode BOTH is set
		 * right away so either direction can be pulled while that delayed step is pending.
		 */
		@Override
		public void onQueryV2(final int error, final int count, final int updateCount, final boolean history, final boolean bUpdateHistory, BabyEvent.RangeDate rangeDate) {
			runOnResume(new BaseFragment.DoItOnResume() {
				@Override
				public void doIt() {
					setRefreshComplete(error, count, updateCount, history, bUpdateHistory);
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);	
				}
			});
		}

		/**
		 * Failed pushes are ignored, as are pushes for other babies unless they are
		 * scheduled-event pushes. When not resumed, at most one PushOnResume is queued; a later
		 * push of a different kind finds the queued one and is dropped.
		 */
		@Override
		public void onPushMessageChanged(int status, int pushid, int msgid,
				int event) {
			if (status != 0) {
				return;
			}
			if (mBabyInfo._babyid != pushid
					&& event != ItofooProtocol.BabyEvent.EVENTS_SCHEDULED.getEvent()) {
				return;
			}
			if (isResumed()) {
				PushOnResume job = new PushOnResume(event);
				job.doIt();
			}
			else {
				boolean needAdd = true;
				for (Object job : mDoItOnResumeJobs) {
					if (job instanceof PushOnResume) {
						needAdd = false;
						break;
					}
				}
				if (needAdd) {
					PushOnResume job = new PushOnResume(event);
					runOnResume(job);
				}
			}
		}

		/**
		 * Scheduled-event pushes take the throttled refreshData path; other pushes check for
		 * messages or unread events first.
		 */
		class PushOnResume implements BaseFragment.DoItOnResume {
			int event;
			public PushOnResume(int event) {
				this.event = event;
			}
			@Override
			public void doIt() {
				if (event == ItofooProtocol.BabyEvent.EVENTS_SCHEDULED.getEvent()) {
					refreshData();
				}
				else {
					checkPushMessage();
				}
			}
		}
	};
	
	/**
	 * Only acts while a refresh animation is running. With error 0, a history pull that returned 5
	 * events shows the count label in the footer, and a pull for new data that returned 0 shows
	 * the "zero" label in the header. Any error shows the failure label. After 800 ms the refresh
	 * completes. A new-data refresh that reports bUpdateHistory then starts a pull-from-end
	 * refresh to load history, and a finished history load puts the mode back to BOTH.
	 */
	private void setRefreshComplete(final int error, int count, int updateCount, final boolean history, final boolean bUpdateHistory) {
		if (!pullToRefreshListView.isRefreshing()) {
			return;
		}

		getString(R.string.main_refreshend);
		
		final String textlabel;

		if (error == 0) {
			if (history) {
				if (count == 0) {
					textlabel = getString(R.string.main_lasthistoryzero);
				} else {
					textlabel = String.format(getString(R.string.main_lastupdatecount), count);
				}
			}
			else {
				if (updateCount == 0) {
					textlabel = getString(R.string.main_lastupdatezero);
				} else {
					textlabel = String.format(getString(R.string.main_lastupdatecount), updateCount);
				}
			}
		}else {
			textlabel = getString(R.string.main_refresh_failed);
		}

		if (!history) {
			pullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(textlabel);
		}else {
			pullToRefreshListView.getLoadingLayoutProxy(false,true).setImmediateLabel(textlabel);
		}

		pullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pullToRefreshListView == null) {
					return;
				}
				
				if (history) {
					if (pullToRefreshListView.getMode() != PullToRefreshBase.Mode.PULL_FROM_END) {
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					}
				}

				pullToRefreshListView.onRefreshComplete();

				if (!history) {
					if (bUpdateHistory){
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						pullToRefreshListView.setRefreshing(true);
					}
				}else{
					if (pullToRefreshListView.getMode() != PullToRefreshBase.Mode.BOTH) {
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				}
			}
		}, 800);
	}
	
	/**
	 * 获得每日阅读的打卡记录
	 * @param eventList 当天事件的表格
	 * @param gregorianCalendar
	 * @return 当天阅读打卡文本
	 */
	public String getDailyReadString(EventList eventList, GregorianCalendar gregorianCalendar){
		// Looks up the day's PARENTS_DIARY_SIGN event; returns null when there is no list or no
		// such event that day.
		String dailyReadString = null;

		if(eventList != null){
			EventInformation dailyReadEventInformation = eventList.getEventOfDay(gregorianCalendar, ItofooProtocol.BabyEvent.PARENTS_DIARY_SIGN.getEvent());
			if(dailyReadEventInformation != null){
				dailyReadString = formatDailyReadCheckString(this, dailyReadEventInformation);
			}
		}

		return dailyReadString;
	}

	/**
	 * Reads confirmer.replyrelation from the event; when either level is missing, null is passed
	 * to getGuardianRelation, which supplies the relation text for the message.
	 */
	private static String formatDailyReadCheckString(BaseFragment fragment, EventInformation eventInformation) {
		String dailyRead;
		String replayRelation = null;

		JSONObject eventJsonObject = eventInformation._event;
		if (eventJsonObject != null) {
			JSONObject confirmerJSONObject = Network.parseJSONObjectValue(eventInformation._event, "confirmer");
			if (confirmerJSONObject != null) {
				replayRelation = Network.parseStringValue(confirmerJSONObject, "replyrelation", null);
			}
		}

		dailyRead = String.format(fragment.getActivity().getString(R.string.daily_check_readtoday_detail), BabyUtility.getGuardianRelation(fragment.getActivity(), replayRelation));
		return dailyRead;
	}
	
	/**
	 * 根据当前时间获取老师每日评价信息状态
	 * @param eventList
	 * @param gregorianCalendar
	 * @return
	 */
	public String getEvaluation(EventList eventList, GregorianCalendar gregorianCalendar){
		// Reads evaluation.content from the same diary-sign event type as getDailyReadString; null
		// when the event, its JSON or the field is absent.
		String evaluationDetail = null;
		
		EventInformation readEvaluationEventInformation = eventList.getEventOfDay(gregorianCalendar, ItofooProtocol.BabyEvent.PARENTS_DIARY_SIGN.getEvent());
		if(readEvaluationEventInformation != null &&
				readEvaluationEventInformation._event != null){
			final JSONObject evaluation = Network.parseJSONObjectValue(readEvaluationEventInformation._event, "evaluation");
			if (evaluation != null) {
				evaluationDetail = Network.parseStringValue(evaluation, "content", null);
			}
		}
		
		return evaluationDetail;
	}
	
	/**
	 * 根据当前时间获取老师每日评价信息状态
	 * @param eventList
	 * @param this_month
	 * @return
	 */
	public boolean hasEvaluation(EventList eventList, GregorianCalendar this_month){
		// True only when evaluation.content exists and is non-empty, so an empty string counts as
		// no evaluation.
		EventInformation evaluateEvent = eventList.getEventOfDay(this_month, ItofooProtocol.BabyEvent.PARENTS_DIARY_SIGN.getEvent());
		if (evaluateEvent != null && evaluateEvent._event != null){
			final JSONObject evaluation = Network.parseJSONObjectValue(evaluateEvent._event, "evaluation");
			if (evaluation != null) {
				return !TextUtils.isEmpty(Network.parseStringValue(evaluation, "content", null));
			}
		}
		return false;
	}

	/**
	 * Compares year, month and day as each calendar reports them in its own time zone.
	 */
	public static boolean isSameDay(GregorianCalendar gc1, GregorianCalendar gc2){
		return gc1.get(java.util.Calendar.YEAR) == gc2.get(java.util.Calendar.YEAR) && 
				gc1.get(java.util.Calendar.MONTH) == gc2.get(java.util.Calendar.MONTH) && 
				gc1.get(java.util.Calendar.DAY_OF_MONTH) == gc2.get(java.util.Calendar.DAY_OF_MONTH);
	}
	
	public static boolean isDayHasAbsence(EventList eventList, GregorianCalendar gregorianCalendar){
		return (eventList.getEventOfDay(gregorianCalendar, ItofooProtocol.BabyEvent.ABSENCE.getEvent()) != null);
	}

	public static boolean isDayNoArrival(EventList eventList, GregorianCalendar gregorianCalendar){
		return (eventList.getEventOfDay(gregorianCalendar, ItofooProtocol.BabyEvent.ARRIVAL.getEvent()) == null);
	}
	
	public static boolean isDayNoLeave(EventList eventList, GregorianCalendar gregorianCalendar){
		return (eventList.getEventOfDay(gregorianCalendar, ItofooProtocol.BabyEvent.LEAVE.getEvent()) == null);
	}
	
	/**
	 * Decides whether a day header shows the arrival/leave warning. Days without community events
	 * or with an absence never warn. Today warns only when arrival is missing, since leave is not
	 * yet expected. Any other day warns when either arrival or leave is missing, so yesterday with
	 * an arrival and no leave warns while today with the same events does not.
	 */
	private static boolean getAlertVisible(EventList eventList, GregorianCalendar gregorianCalendar){
		if(!eventList.hasEventsOfDayInCommunity(gregorianCalendar)){
			return false;
		}
		
		if(isDayHasAbsence(eventList,gregorianCalendar)){
			return false;
		}
		
		if (isSameDay(gregorianCalendar, new GregorianCalendar())) {
			if (isDayNoArrival(eventList,gregorianCalendar)) {
				return true;
			}
		}else {
			if (isDayNoArrival(eventList,gregorianCalendar)) {
				return true;
			}
			
			if (isDayNoLeave(eventList,gregorianCalendar)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Repeats the getAlertVisible checks to choose which alert to show, after first requiring the
	 * community authorisation to be current.
	 */
	public void onClickAlert(GregorianCalendar gregorianCalendar){
		if(mEventList != null){
			
			if(CommunityAuthHelper.getInstance().isAuthExpired()){
				CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
				return;
			}
			
			if (isSameDay(gregorianCalendar, new GregorianCalendar())) {
				if (isDayNoArrival(mEventList,gregorianCalendar)) {
					showAlert(BABYEVENTLIST_TAG_DLG_NO_ARRIVAL,gregorianCalendar);
				}
			}else {
				boolean noArrival = isDayNoArrival(mEventList,gregorianCalendar);
				boolean noLeave = isDayNoLeave(mEventList,gregorianCalendar);
				if (noArrival && noLeave) {
					showAlert(BABYEVENTLIST_TAG_DLG_NO_AL,gregorianCalendar);
					
				}else if(noArrival){
					showAlert(BABYEVENTLIST_TAG_DLG_NO_ARRIVAL,gregorianCalendar);
					
				}else if(noLeave){
					showAlert(BABYEVENTLIST_TAG_DLG_NO_LEAVE,gregorianCalendar);
					
				}
			}
		}
	}

	/**
	 * The tag chooses the message and is also the dialog's fragment tag, which lets hideMenuDlg
	 * find it; any other tag returns without showing a dialog.
	 */
	private void showAlert(final String tag, final GregorianCalendar gregorianCalendar){
		int resId;
		if (tag.equals(BABYEVENTLIST_TAG_DLG_NO_ARRIVAL)) {
			resId = R.string.babyevent_no_arrival;
		} else if (tag.equals(BABYEVENTLIST_TAG_DLG_NO_LEAVE)) {
			resId = R.string.babyevent_no_leave;
		} else if (tag.equals(BABYEVENTLIST_TAG_DLG_NO_AL)) {
			resId = R.string.babyevent_no_arrival_leave;
		} else {
			return;
		}

		ZDialogFragment.ZAlertMsgButtonFragment.newInstance(resId, R.string.babyevent_al_add, new ZDialogFragment.OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
				if (tag.equals(BABYEVENTLIST_TAG_DLG_NO_ARRIVAL)) {
					onClickAddArrival(gregorianCalendar);
				} else if (tag.equals(BABYEVENTLIST_TAG_DLG_NO_LEAVE)) {
					onClickAddLeave(gregorianCalendar);
				} else if (tag.equals(BABYEVENTLIST_TAG_DLG_NO_AL)) {
					// both missing: start with the arrival
					onClickAddArrival(gregorianCalendar);
				}
			}

			@Override
			public void doNegativeClick() {
			}
		}).show(getFragmentManager(), tag);
	}

	/**
	 * Checks the add permission, then opens the arrival editor preset to the day from the alert.
	 */
	private void onClickAddArrival(GregorianCalendar gregorianCalendar){
		if (!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.ARRIVAL.getEvent())) {
			EventPermission.showPermissionAlert(getFragmentManager());
			return;
		}
		pushZFragment(EventBaseFragment.newInstance(mBabyInfo._babyid, ItofooProtocol.BabyEvent.ARRIVAL, null, gregorianCalendar, this));
	}

	/**
	 * Same as onClickAddArrival, for the leave event.
	 */
	private void onClickAddLeave(GregorianCalendar gregorianCalendar){
		if (!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.LEAVE.getEvent())) {
			EventPermission.showPermissionAlert(getFragmentManager());
			return;
		}
		pushZFragment(EventBaseFragment.newInstance(mBabyInfo._babyid, ItofooProtocol.BabyEvent.LEAVE, null, gregorianCalendar, this));
	}
	
	/**
	 * Static with a weak reference so the list does not keep the fragment alive; every method
	 * falls back to empty results once the fragment is gone. View type 1 is a day header (group
	 * index -1) and type 0 an event cell.
	 */
	private static class BabyEventListAdapter extends WeakReferenceBaseAdapter<BabyEventListFragment> {

		public BabyEventListAdapter(BabyEventListFragment babyEventListFragment) {
			super(babyEventListFragment);
		}

		/**
		 * One row per entry the group reports, headers included; 0 while the snapshot is null.
		 */
		@Override
		public int getCount() {
			BabyEventListFragment reference = getReference();
			if (reference == null) {
				return 0;
			}
			
			EventList.EventGroup groupData = reference.getGroupData();
			if (groupData != null) {
				return groupData.getGroupCount();
			}
			return 0;
		}

		/**
		 * Items and ids are not used; click handlers resolve rows through the group data instead.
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
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Keeps headers and cells in separate recycling pools, so convertView handed to getView
		 * already matches the row kind.
		 */
		@Override
		public int getItemViewType(int position) {
			BabyEventListFragment reference = getReference();
			if (reference == null) {
				return 0;
			}

			EventList.EventGroup groupData = reference.getGroupData();

			if (groupData != null) {
				GroupIndex groupIndex = groupData.getGroupIndexByIndex(position);
				if (groupIndex != null && groupIndex.index == -1) {
					return 1;
				}
			}

			return 0;
		}

		/**
		 * Positions here exclude the list header view, because ListView wraps this adapter. Header
		 * rows get a summary header whose callbacks call getReference() again when clicked; event
		 * rows get a cell with the whole day's events and a tag handler that checks authorisation
		 * before offering a review.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BabyEventListFragment reference = getReference();
			if (reference == null) {
				return null;
			}
			
			final EventList eventList = reference.mEventList;
			final EventList.EventGroup groupData = reference.getGroupData();
			if (groupData != null) {
				GroupIndex groupIndex = groupData.getGroupIndexByIndex(position);
				if (groupIndex != null) {
					final GregorianCalendar day = groupData.getKeyByGroupIndex(groupIndex);

					ArrayList<EventInformation> events = groupData.getEventsByDay(day);
					if (groupIndex.index == -1) {
						return BabyEventListHeader.createHeaderView(convertView, getReference().getActivity(), new BabyEventListHeader.ISummaryHeader() {

							@Override
							public GregorianCalendar getSummaryCalendar() {
								return day;
							}

							@Override
							public String getDailyRead() {
								return getReference().getDailyReadString(eventList, day);
							}

							@Override
							public String getEvaluation() {
								return getReference().getEvaluation(eventList, day);
							}

							@Override
							public boolean hasEvaluation() {
								return getReference().hasEvaluation(eventList, day);
							}

							@Override
							public boolean isAlertVisible() {
								return getAlertVisible(eventList, day);
							}

							@Override
							public void onClickAlert(GregorianCalendar gregorianCalendar) {
								getReference().onClickAlert(gregorianCalendar);
							}

							@Override
							public void onClickSummary(GregorianCalendar c) {
								getReference().onClickSummary(c);
							}

							@Override
							public void onClickEvaluation(GregorianCalendar c, String dailyRead, String evaluation) {
								getReference().onClickEvaluation(c, dailyRead, evaluation);
							}
						});
					}
					final EventInformation info = groupData.getValueByGroupIndex(groupIndex);
					return BabyEventListCell.createCellView(convertView, getReference().getActivity(), getReference().mBabyInfo, info, false, new BabyEventListCell.IEventTag() {

						@Override
						public void onClickEventTag(View view) {
							//检查权限
							if(CommunityAuthHelper.getInstance().isAuthExpired()){
								CommunityAuthDialogUtils.showCommunityAuthDialog(getReference().getActivity());
								return;
							}

							getReference().showReviewAlert(view, info);
						}
					},events);


				}
			}
			// Reached only when no group index matches the position; the recycled view is returned
			// unchanged.
			return convertView;
		}

	}
	
	/**
	 * Opens the day summary for the current community.
	 */
	public void onClickSummary(GregorianCalendar gregorianCalendar){
		int communityId = BabyData.getInstance().getCommunityId();
		pushZFragment(SummaryFragment.newInstance(mBabyInfo._babyid, communityId, gregorianCalendar));
	}

	/**
	 * The title argument carries the daily-read text shown above the evaluation.
	 */
	public void onClickEvaluation(GregorianCalendar c, String title, String message) {
		showEvaluationDateAlert(this, c, title, message);
	}

	/**
	 * Static so other fragments can show the same dialog; it requires the baby to exist in
	 * BabyList and the evaluation content to be non-empty.
	 */
	public static void showEvaluationAlert(BaseFragment fragment, int babyId, EventInformation eventInformation){
		BabyInformation baby = BabyList.getInstance().getBabyById(babyId);
		if (baby != null){
			//评价
			JSONObject evaluation = Network.parseJSONObjectValue(eventInformation._event, "evaluation");
			if (evaluation != null) {
				String evaluationDetail =  Network.parseStringValue(evaluation, "content", null);
				if(!TextUtils.isEmpty(evaluationDetail)){
					String dailyRead = formatDailyReadCheckString(fragment, eventInformation);
					showEvaluationDateAlert(fragment, eventInformation.getEventDate(), dailyRead, evaluationDetail);
				}
			}
		}

	}

	/**
	 * When the evaluation app is available and the user is a unit manager, the dialog offers a
	 * jump to that date's evaluation records; otherwise it is a plain alert. Both use the tag
	 * "alert_evaluation".
	 */
	private static void showEvaluationDateAlert(final BaseFragment fragment, final GregorianCalendar c, String dailyRead, String evaluation){
		if (TextUtils.isEmpty(evaluation)) {
			// event dialy read have no parent|teacher evaluation display nothing if the app not support
			return;
		}

		final boolean showEvaluationJump = ToolboxFragment.hasEvaluationApp()
				&& com.velvivex.toddlercare.data.event.EventOperation.isUnitManager();
		if (showEvaluationJump){
			ZDialogFragment.ZAlertOkCancelFragment.newInstance(dailyRead, evaluation, R.string.evaluation_records, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener() {
				
				@Override
				public void doPositiveClick() {
					ToolboxFragment.jumpToEvaluationDate(fragment.requireActivity(), c);
				}
				
				@Override
				public void doNegativeClick() {
				}
			}).show(fragment.requireFragmentManager(), "alert_evaluation");
		}
		else {
			ZDialogFragment.ZAlertFragment.newInstance(dailyRead, evaluation).show(fragment.requireFragmentManager(), "alert_evaluation");
		}
	}

	/**
	 * ListView positions count the header view, so one is subtracted: list position 3 becomes
	 * group position 2. Day headers are ignored and old-format events prompt an upgrade. Photos
	 * and videos open viewer activities and roll calls show a text alert. Other types prompt an
	 * update when unknown to the client, open the editor when a custom view is registered and the
	 * user may see them, and otherwise do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long id) {
		if (position < mListView.getHeaderViewsCount()) {
			return;
		}
		position -= mListView.getHeaderViewsCount();
		EventList.EventGroup groupData = getGroupData();
		if (groupData == null){
			return;
		}
		
		GroupIndex groupIndex = groupData.getGroupIndexByIndex(position);
		if (groupIndex == null || groupIndex.index == -1){
			return;
		}
		final EventInformation eventTag = groupData.getValueByGroupIndex(groupIndex);

		if (Event.sInstance.isOldEventVersion(eventTag._event)) {
			showUpgradeEventAlert();
			return;
		}
		
		if(eventTag._type == ItofooProtocol.BabyEvent.PHOTO.getEvent()){
			startViewPhotoActivity(mBabyInfo._babyid,eventTag);

		}else if(eventTag._type == ItofooProtocol.BabyEvent.VIDEO.getEvent()){
			startViewVideoActivity(mBabyInfo._babyid,eventTag);
		}else if(eventTag._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()){
			showRollCallDialog(eventTag);
		}else{

			ItofooProtocol.BabyEvent typeEvent = ItofooProtocol.BabyEvent.valueOf(eventTag._type);
			Event.EventObject eventInfo = Event.getEventObjectByTypeNonNull(typeEvent);

			if (typeEvent == null || typeEvent == ItofooProtocol.BabyEvent._xxEnd
				|| eventInfo.getType() == ItofooProtocol.BabyEvent._xxEnd) {
			// 客户端无此事件
				showUnKnownEventAlert();
			} else if (ItofooApplication.sharedApplication().getEventUICreator().isEventTypeRegistered(typeEvent)) {
			//customized view display at here
				if (!EventOperation.checkEventSeePermission(eventTag._type)) {
					showAlert(R.string.keeper_permission_event_forbidden_see);
					return;
				}
				pushZFragment(EventBaseFragment.newInstance(mBabyInfo._babyid,
						ItofooProtocol.BabyEvent.valueOf(eventTag._type),
						eventTag, eventTag.getEventDate(), this));
			}
		}
	}

	/**
	 * Returns true once a row resolves, even when no menu follows, so the long press is always
	 * consumed. For CHARGE and ROLLCALL the "key" field is removed from the event JSON here, so
	 * deleteKeyEvent later finds no key for them and deletes directly.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
		position -= mListView.getHeaderViewsCount();
		EventList.EventGroup groupData = getGroupData();
		if (groupData == null){
			return false;
		}
		
		GroupIndex groupIndex = groupData.getGroupIndexByIndex(position);
		if (groupIndex == null || groupIndex.index == -1){
			return false;
		}
		
		final EventInformation eventTag = groupData.getValueByGroupIndex(groupIndex);
		if (eventTag == null){
			return false;
		}

		if (!EventOperation.checkEventPermission(eventTag._type)) {
			return true;
		}
		if (eventTag._type == ItofooProtocol.BabyEvent.CHARGE.getEvent()) {
			if (!EventOperation.checkEventSeePermission(eventTag._type)) {
				return true;
			}
			eventTag._event.remove("key");
		}

		if (eventTag._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()) {
			if (!RollCallData.getINSTANCE().canEdit(eventTag._userId)) {
				return true;
			}
			eventTag._event.remove("key");
		}
		
		showDeleteEventMenu(eventTag);
		return true;
	}

	/**
	 * Delete is offered when allowed, except for non-draft key events and roll calls older than 72
	 * hours. Copy is offered for questionnaires when the user has no permission record or may
	 * enter them. items maps the menu index to a string id, so with both shown index 0 copies and
	 * index 1 deletes; with neither, no menu appears.
	 */
	private void showDeleteEventMenu(final EventInformation eventTag) {
		final boolean canDeleteFlag = EventOperation.canDelete(eventTag);
		final boolean isDraft = EventOperation.isDraft(eventTag);
		final boolean isOver72Hour = EventOperation.isOver72Hour(eventTag);
		final boolean isKeyEvent = EventOperation.isKeyEvent(eventTag);
		boolean showDeleteFlag = false;
		if (canDeleteFlag) {
			showDeleteFlag = true;
			// if it is keyEvent and MORE than 72 hours, can not be deleted
			if (isKeyEvent && !isDraft && isOver72Hour) {
				showDeleteFlag = false;
			}
		}
		if (eventTag._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()) {
			if (showDeleteFlag) {
				if (!isDraft && isOver72Hour) {
					// over 72 hours roll call cannot be deleted.
					showDeleteFlag = false;
				}
			}
		}

		boolean showCopyFlag = false;
		if (eventTag._type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()) {
			KeeperPermission permission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
			if (permission == null || permission.isEventEntryEnable(ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent())) {
				showCopyFlag = true;
			}
		}

		final int[] items;
		if (showDeleteFlag
				&& showCopyFlag) {
			items = new int[] { R.string.menu_survey_copy, R.string.delete };
		} else if (showCopyFlag) {
			items = new int[] { R.string.menu_survey_copy };
		} else if (showDeleteFlag) {
			items = new int[] { R.string.delete };
		} else {
			return;
		}


		ZDialogFragment.OnMenuClickListener listener = new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface di, int which) {
				// A non-draft event over 72 hours that still got a delete entry goes to the
				// deletion-request dialog; otherwise key events get a confirmation and the rest
				// are deleted directly.
				int realItemId = items[which];
				if (realItemId == R.string.delete) {
					if (!isDraft && isOver72Hour) {
						showOver72HourDialog(eventTag);
					}else {
						if (!deleteKeyEvent(eventTag)) {
							BabyEvent.deleteEvent(mBabyInfo._babyid, eventTag);
						}
					}
				} else if (realItemId == R.string.menu_survey_copy) {

					if (CommunityAuthHelper.getInstance().isAuthExpired()) {
						CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
						return;
					}

					Bundle arg = new Bundle();
					arg.putBoolean("selectAll", true);
					SelectMoreBabyFragment fragment = SelectMoreBabyFragment.newInstance(arg,new SelectMoreBabyFragment.OnSelectedBabyListener() {
						@Override
						public void onSelectedBabyList(SelectMoreBabyFragment fragment, ArrayList<Integer> babyList) {
							// The copy works on a clone, so resetting fields for the new survey
							// leaves the event shown in the list unchanged.
							final EventInformation eventTagNew = (EventInformation) eventTag.clone();
							BabyEventListFragment.this.onSelectedBabyList(babyList, eventTagNew);
						}
					});
					pushZFragment(fragment);
				}
			}
		};
		ZDialogFragment.MenuDialogFragment.newInstance(0, items, listener).show(getFragmentManager(), BABYEVENTLIST_TAG_MENU_DELETE);
	}

	/**
	 * The message depends on whether the app is the GuardianCare build; the positive button sends
	 * the deletion request and closes the dialog.
	 */
	private void showOver72HourDialog(final EventInformation eventTag) {

		final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(
				R.string.app_name,
				BaseApplication.sharedApplication().isApplicationGuardianCare()
						? R.string.delete_over_72_hour_for_toddler
						: R.string.delete_over_72_hour_for_guardian,
				R.string.delete_apply,
				R.string.cancel,
				null);

		dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				sendDeleteApply(eventTag);
				dlg.dismiss();
			}

			@Override
			public void doNegativeClick() {
				dlg.dismiss();
			}
		});
		dlg.show(requireFragmentManager(), "dlg_delete_over_72_hour_alert");
	}

	/**
	 * Refuses without a connection. The progress dialog appears only if the request takes over a
	 * second. The code derived from the response and the transport error is handed to
	 * NegotiationUtils to pick the message.
	 */
	private void sendDeleteApply(EventInformation eventTag) {
		if (!Network.isNetworkConnected()) {
			Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}

		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "sendDeleteApply", false, 1000);

		NegotiationUtils.addEventType(eventTag._communityId, mBabyInfo._babyid, eventTag, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long requestid, final String json, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {

					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "sendDeleteApply");
						int errorCode = NegotiationUtils.getErrorCode(json,error);
						NegotiationUtils.showErrorAlert(BabyEventListFragment.this,errorCode);
					}
				});
			}
		});
	}

	/**
	 * Runs only while the baby picker is still in the fragment manager, because the survey is
	 * pushed from it. The copy is turned into a new local event of the current user and community,
	 * the "key" and "intention" fields are removed, and the end time is set from tomorrow through
	 * BabyEvent.getIntDate.
	 */
	public void onSelectedBabyList(ArrayList<Integer> babyIdList, EventInformation eventInformation) {
		FragmentManager fm = getFragmentManager();
		SelectMoreBabyFragment fragment = (SelectMoreBabyFragment) fm.findFragmentByTag(SelectMoreBabyFragment.class.getName());
		if (fragment == null) {
			return;
		}

		String communityName = BabyData.getInstance().getCommunity()._name;
		int[] babyIds = new int[babyIdList.size()];
		for (int i = 0; i < babyIdList.size(); i++) {
			babyIds[i] = babyIdList.get(i);
		}

		eventInformation._eventId = 0;
		eventInformation._time = new GregorianCalendar();
		eventInformation._modifyTime = null;
		eventInformation._createTime = null;
		eventInformation._state = EventInformation.EventState.Local;
		eventInformation._userId = Network.getInstance().getUserId();
		eventInformation._communityId = BabyList.getInstance().getCommunityId();
		eventInformation._shared = false;
		eventInformation._tag = 0;
		eventInformation._event.remove("key");

		GregorianCalendar time = CalendarUtility.getTomorrow();
		GregorianCalendar endTime = BabyEvent.getIntDate(time, false);

		JSONObject questionObj = eventInformation._event.optJSONObject("questionnaire");
		questionObj.remove("intention");
		Network.jsonObjectPut(questionObj, "endtime", BabyEvent.createJSONObject(endTime));

		fragment.pushZFragment(SurveyFragment.newInstance(communityName, babyIds, eventInformation));
	}

	/**
	 * For broadcasts, questionnaires, arrival/leave, videos and charges that carry a "key", shows
	 * a confirmation with type-specific text and returns true; otherwise returns false and the
	 * caller deletes directly.
	 */
	private boolean deleteKeyEvent(final EventInformation eventTag) {
		if (eventTag._type == ItofooProtocol.BabyEvent.BROADCAST.getEvent()) {
			if (eventTag._event.has("key")) {
				showOperAllAlert(eventTag, R.string.event_broadcast_save_all);
				return true;
			}
		} else if (eventTag._type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()) {
			if (eventTag._event.has("key")) {
				showOperAllAlert(eventTag, R.string.event_survey_operate_all);
				return true;
			}
		} else if (eventTag._type == ItofooProtocol.BabyEvent.ARRIVAL.getEvent()
				|| eventTag._type == ItofooProtocol.BabyEvent.LEAVE.getEvent()) {
			if (eventTag._event.has("key")) {
				showOperAllAlert(eventTag, R.string.event_key_save_all);
				return true;
			}
		} else if (eventTag._type == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
			if (eventTag._event.has("key")) {
				showOperAllAlert(eventTag, R.string.event_key_save_all);
				return true;
			}
		} else if (eventTag._type == ItofooProtocol.BabyEvent.CHARGE.getEvent()) {
			if (eventTag._event.has("key")) {
				showOperAllAlert(eventTag, R.string.event_key_save_all);
				return true;
			}
		}
		return false;
	}

	/**
	 * The confirmed deletion uses the same BabyEvent.deleteEvent call as the direct path;
	 * cancelling does nothing.
	 */
	private void showOperAllAlert(final EventInformation eventTag, int resId) {
		ZDialogFragment.OnDialogButtonClickListener listener = new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				BabyEvent.deleteEvent(mBabyInfo._babyid, eventTag);
			}

			@Override
			public void doNegativeClick() {
				// nothing
			}
		};
		ZDialogFragment.ZAlertOkCancelFragment fragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
				resId,
				null);
		fragment.setListener(listener);
		fragment.show(getFragmentManager(), BABYEVENTLIST_TAG_DLG_DELETE_OPER_ALL);
	}

	/**
	 * One-shot layout listener; it is nulled after its first run, which onDestroyView checks
	 * before removing it.
	 */
	private View.OnLayoutChangeListener mGridListener;

	/**
	 * The grid and its buttons in display order; button tags hold the menu order value, or -1 for
	 * padding slots.
	 */
	GridLayout mGridLayout;
	Button[] mEventButtons;
	
	/**
	 * Fills the grid from mMainItems and pads it to whole rows. With 4 columns and 10 items, rows
	 * = 10 / 4 + 1 = 3 and 12 buttons are used, the last two blank, tagged -1 and not clickable;
	 * an exact multiple adds no padding. resIds has twelve slots, matching the at most twelve
	 * entries initMenuItems puts into mMainItems.
	 */
	private void initIconButtons(View view) {
		mGridLayout = view.findViewById(R.id.gridLayout);
		mGridListener = new View.OnLayoutChangeListener() {
			// Runs once: it removes itself, sizes the children right away and again after a post,
			// once the new widths have been laid out.
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (mGridLayout == null) {
					return;
				}
				mGridLayout.removeOnLayoutChangeListener(mGridListener);
				mGridListener = null;

				final int mywidth = right - left;
				mGridLayout.post(new Runnable() {
					@Override
					public void run() {
						if (mEventButtons == null) {
							return;
						}
						layoutChildren(mywidth);
					}
				});
				layoutChildren(mywidth);
			}
		};
		mGridLayout.addOnLayoutChangeListener(mGridListener);

		int[] resIds = { R.id.ev_0, R.id.ev_1, R.id.ev_2, R.id.ev_3
						, R.id.ev_4, R.id.ev_5, R.id.ev_6, R.id.ev_7
						, R.id.ev_8, R.id.ev_9, R.id.ev_10, R.id.ev_11
						};

		getActionBarBaseActivity();
		ArrayList<Integer> mainItems = mMainItems;

		int buttonsSize = mainItems.size();
		int columnCount = mGridLayout.getColumnCount();
		if (mainItems.size() % columnCount != 0) {
			int rows = mainItems.size() / columnCount + 1;
			buttonsSize = columnCount * rows;
		}
		mEventButtons = new Button[buttonsSize];

		int baseCount = mainItems.size();
		int offset = 0;
		for (int index = offset; index < baseCount; index++){
			final Integer order = mainItems.get(index);

			Button button = mGridLayout.findViewById(resIds[index]);
			button.setTag(order);
			// Multicolour mode uses each order's own drawable and colour. Single-colour mode tints
			// a mutated copy, so the shared drawable is left untinted for other users.
			if (!Event.isSingleColor) {
				button.setCompoundDrawablesWithIntrinsicBounds(0, UserInterface.sEventDrawable[order], 0, 0);
				button.setTextColor(ContextCompat.getColor(getActivity(), UserInterface.sEventColor[order]));
			}
			else {
				int titleId = UserInterface.sEventDrawable[order];
				Drawable drawable = ContextCompat.getDrawable(getActivity(), titleId).mutate();
				drawable = DrawableCompat.wrap(drawable);
				DrawableCompat.setTint(drawable, ContextCompat.getColor(getActivity(), R.color.display_single_color));
				button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				button.setTextColor(ContextCompat.getColor(getActivity(), R.color.display_single_color));
			}
			button.setText(UserInterface.sEventRes[order]);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Object tag = v.getTag();
					if (tag != null && tag instanceof Integer) {
						Integer order = (Integer)tag;
						onBtnOrderValue(order);
					}
				}
			});

			// Order 26 is dispatched to onBtnTable, so its label becomes the newest template's
			// name instead of the static resource.
			if (order == 26) {
				button.setText(getEventTemplateLatestName());
			}

			mEventButtons[index] = button;
		}

		for (int index = offset + baseCount; index < buttonsSize; index++){
			Button button = mGridLayout.findViewById(resIds[index]);
			button.setTag(-1);
			button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			button.setText("");
			button.setClickable(false);
			mEventButtons[index] = button;
		}

		// re-arrange views 
		mGridLayout.removeAllViews();
		for (int index = 0; index < mEventButtons.length; index++) {
			mGridLayout.addView(mEventButtons[index]);
		}
	}

	/**
	 * Splits the width evenly, leaving 1 px per gap: 1080 px over 4 columns gives (1080 - 3) / 4 =
	 * 269 px per button. Every button then takes the first button's current height, so all rows
	 * match.
	 */
	private void layoutChildren(int mywidth) {
		int r = mGridLayout.getColumnCount();
		int max_width = (mywidth - (r - 1)) / r;

		int max_height = 0;
		for (int index = 0; index < mEventButtons.length; index++) {
			int row = index / r;
			int column = index % r;

			View child = mEventButtons[index];
			GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams)child.getLayoutParams();
			layoutParams.width = max_width;
			child.setLayoutParams(layoutParams);

			if (max_height == 0) {
				max_height = child.getHeight();
			}
		}

		for (int index = 0; index < mEventButtons.length; index++) {
			View child = mEventButtons[index];
			GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams)child.getLayoutParams();
			layoutParams.height = max_height;
			child.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Each order value dispatches to its handler after the community authorisation check; values
	 * without a case are ignored. The grid and the "other" menu both come through here.
	 */
	private void onBtnOrderValue(final Integer order){
		if (order == null){
			return;
		}
		//检查权限
		if(CommunityAuthHelper.getInstance().isAuthExpired()){
			CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
			return;
		}
		switch(order){
		case 0:
			onBtnActivity();
			break;
		case 1:
			onBtnDiaper();
			break;
		case 2:
			onBtnMilk();
			break;
		case 3:
			onBtnFeed();
			break;
		case 4:
			onBtnMedicine();
			break;
		case 5:
			onBtnSleep();
			break;
		case 6:
			onBtnClean();
			break;
		case 7:
			onBtnDrink();
			break;
		case 8:
			onBtnPoop();
			break;
		case 9:
			onBtnMood();
			break;
		case 10:
			onBtnPhoto();
			break;
		case 11:
			onBtnOther();
			break;
		case 12:
			onBtnArrival();
			break;
		case 13:
			onBtnLeave();
			break;
		case 14:
			onBtnTemp();
			break;
		case 15:
			onBtnAccident();
			break;
		case 16:
			onBtnNewFound();
			break;
		case 17:
			onBtnNeed();
			break;
		case 18:
			onBtnRemark();
			break;
		case 19:
			onBtnAbsence();
			break;
		case 20:
			onBtnVideo();
			break;
		case 21:
			onBtnHealth();
			break;
		case 22:
			onBtnDevelopment();
			break;
		case 23:
			onBtnChangeDresses();
			break;
		case 24:
			onBtnToilefTrain();
			break;
		case 25:
			onBtnReport();
			break;
		case 26:
			onBtnTable();
			break;
		case 27:
			onBtnCourse();
			break;
		case 28:
			onBtnLearningZone();
			break;
		}
	}

	/**
	 * Checks the add permission for the type, then opens an empty editor with no event and no
	 * preset date.
	 */
	private void pushEventFragment(int babyID, ItofooProtocol.BabyEvent eventID) {
		if (!EventOperation.checkEventPermission(eventID.getEvent())) {
			EventPermission.showPermissionAlert(getFragmentManager());
			return;
		}
		pushZFragment(EventBaseFragment.newInstance(babyID, eventID, null, null, this));
	}

	private void pushCleanFragment(int babyId) {
		pushZFragment(CleanChoiceFragment.newInstance(babyId, this));
	}

	private void onBtnActivity(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.ACTIVITY);
	}

	private void onBtnDiaper(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.DIAPER);
	}

	private void onBtnMilk(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.DRINKMILK);
	}
	
	/**
	 * Shows only the meal types the keeper may enter; with no permission record all seven appear.
	 * The chosen index refers to the filtered list, so with lunch disabled index 1 opens supper.
	 * The list is redrawn once the fragment resumes.
	 */
	private void onBtnFeed() {
		final MenuItemIds[] items = {
				new MenuItemIds(R.string.event_title_breakfast	,ItofooProtocol.BabyEvent.BREAKFAST		),
				new MenuItemIds(R.string.event_title_lunch		,ItofooProtocol.BabyEvent.LUNCH			),
				new MenuItemIds(R.string.event_title_supper		,ItofooProtocol.BabyEvent.SUPPER		),
				new MenuItemIds(R.string.event_title_fruit		,ItofooProtocol.BabyEvent.SUBFOOD		),
				new MenuItemIds(R.string.event_title_extrameal	,ItofooProtocol.BabyEvent.EXTRAMEAL		),
				new MenuItemIds(R.string.event_title_snack		,ItofooProtocol.BabyEvent.SNACK			),
				new MenuItemIds(R.string.event_title_appetite   ,ItofooProtocol.BabyEvent.APPETITE		)
		};
		final ArrayList<MenuItemIds> availableItems = new ArrayList<>();
		KeeperPermission permission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
		for (int i = 0; i < items.length; ++i) {
			MenuItemIds item = items[i];
			if (permission == null || permission.isEventEntryEnable(item.event.getEvent())) {
				availableItems.add(item);
			}
		}
			
		int[] arrStrings = new int[availableItems.size()];
		for (int i = 0; i < availableItems.size(); ++i) {
			arrStrings[i] = availableItems.get(i).itemTextResId;
		}

		ZDialogFragment.OnMenuClickListener listener = new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface dlg, int which) {
				dlg.dismiss();

				if (which < availableItems.size() && which >= 0 ) {
					pushEventFragment(mBabyInfo._babyid, availableItems.get(which).event);
				}
				runOnResume(new BaseFragment.DoItOnResume() {

					@Override
					public void doIt() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		};
		ZDialogFragment.MenuDialogFragment dlg = ZDialogFragment.MenuDialogFragment.newInstance(0, arrStrings, listener);
		dlg.show(getFragmentManager(), BABYEVENTLIST_TAG_MENU_EVENT);
	}

	/**
	 * Reuses today's first medicine authorisation that is not cancelled and opens it; without one,
	 * a new drug event is started.
	 */
	private void onBtnMedicine(){
		if (mEventList != null) {
			GregorianCalendar today = BabyEvent.getIntDate(new GregorianCalendar(), true);
			EventInformation authEvent = null;
			ArrayList<EventInformation> authEvents = mEventList.getEventsOfDay(today, ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent());
			if (authEvents != null && !authEvents.isEmpty()) {
				for (EventInformation event : authEvents) {
					MedicineAuthV2 auth = MedicineAuthV2.parseByJSONObject(event._event);
					if (auth.canceled == null) {
						authEvent = event;
						break;
					}
				}
			}
			if (authEvent != null) {
				pushZFragment(MedicineAuthorizationV2Fragment.newInstance(mBabyInfo._babyid, ItofooProtocol.BabyEvent.valueOf(authEvent._type), authEvent, authEvent.getEventDate(), this));
				return;
			}
		}
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.DRUG);
	}

	/**
	 * While a timer runs, the button goes straight to the wake-up menu. Otherwise index 0 starts
	 * the timer and index 1 opens the manual sleep editor, matching R.array.menu_event_sleep.
	 */
	private void onBtnSleep(){
		
		if(isSleeping()){
			onWakeUp();
			return;
		}
		
		final ZDialogFragment.MenuDialogFragment dlg = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_event_sleep, new ZDialogFragment.OnMenuClickListener() {

			@Override
			public void onClickItem(DialogInterface di, int which) {
				di.dismiss();
				switch(which){
				case 0:
					startSleep();
					break;
				case 1:
					pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.SLEEP);
					break;
				}
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}

		});
		dlg.show(getFragmentManager(), BABYEVENTLIST_TAG_MENU_EVENT);
	}
	
	private void onBtnClean(){
		pushCleanFragment(mBabyInfo._babyid);
	}
	
	private void onBtnDrink(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.DRINKWATER);
	}
	
	private void onBtnPoop(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.DEFECATEV2);
	}
	
	private void onBtnMood(){		
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.EMOTION);
	}
	
	/**
	 * The photo permission is checked before the source picker opens.
	 */
	private void onBtnPhoto(){

		if (!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.PHOTO.getEvent())) {
			EventPermission.showPermissionAlert(getFragmentManager());
			return;
		}

		choosePhotoMenu();
	}
	
	/**
	 * The video permission is checked before the capture/select menu opens.
	 */
	private void onBtnVideo(){

		if (!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.VIDEO.getEvent())) {
			EventPermission.showPermissionAlert(getFragmentManager());
			return;
		}

		chooseVideoMenu();
	}
	
	/**
	 * Public so other code can close whichever event menu is open under the shared tag; checks
	 * isAdded before dismissing.
	 */
	public void dismissMenuDialog(){
		DialogFragment dlg = (DialogFragment) getFragmentManager().findFragmentByTag(BABYEVENTLIST_TAG_MENU_EVENT);
		if (dlg != null && dlg.isAdded()) {
			dlg.dismiss();
		}
	}
	
	/**
	 * Labels come from UserInterface.sEventRes, with orders 14, 18 and 26 overridden. A click maps
	 * its index back to the order value and goes through onBtnOrderValue, so overflow items get
	 * the same authorisation check and dispatch as grid buttons.
	 */
	private void onBtnOther(){
		final ArrayList<Integer> items = mOtherItems;
		
		int size = items.size();
		CharSequence[] arrStrings = new CharSequence[size];
		for (int index = 0; index < size; index++) {
			Integer obj = items.get(index);
			arrStrings[index] = getString(UserInterface.sEventRes[obj]);
			
			switch(obj){
			case 14:
				arrStrings[index] = getString(R.string.event_temp);
				break;
			case 18:
				arrStrings[index] = getString(R.string.event_title_remark);
				break;
			case 26:
				//用户自定义
				arrStrings[index] = getEventTemplateLatestName();
				break;
			}
		}

		ZDialogFragment.OnMenuClickListener listener = new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface dlg, int which) {
				dlg.dismiss();
				Integer order = items.get(which);
				onBtnOrderValue(order);
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		};
		ZDialogFragment.MenuDialogFragment dlg = ZDialogFragment.MenuDialogFragment.newInstance(0, arrStrings, listener);
		dlg.show(getFragmentManager(), BABYEVENTLIST_TAG_MENU_EVENT);
	}
	
	private void onBtnArrival() {
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.ARRIVAL);
	}

	private void onBtnLeave() {
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.LEAVE);
	}
	
	private void onBtnTemp(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.TEMPERATURE);
	}
	
	private void onBtnAccident(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.ACCIDENT);
	}
	
	private void onBtnNewFound(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.NEWFOUND);
	}
	
	private void onBtnNeed(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.NEEDS);
	}
	
	private void onBtnRemark(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.REMARK);
	}

	private void onBtnAbsence() {
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.ABSENCE);
	}
	
	private void onBtnHealth(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.HEALTH);
	}
	private void onBtnDevelopment(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT);
	}
	private void onBtnChangeDresses(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.CHANGEDRESSES);
	}
	private void onBtnToilefTrain(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.POTTYTRAINING);
	}

	private void onBtnReport(){
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.REPORT);
	}

	/**
	 * The newest template is the last entry of mEventTemplates; with no templates the button does
	 * nothing.
	 */
	private void onBtnTable(){
		final ArrayList<String> templates = mEventTemplates;
		if (templates.isEmpty()) {
			return;
		}
		String name = templates.get(templates.size() - 1);
		pushTableFragment(name);
	}
	
	private void onBtnCourse() {
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.COURSE);
	}
	
	private void onBtnLearningZone() {
		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.LEARNINGZONE);
	}

	/**
	 * Custom tables use the USERDEFINE permission whichever template is opened.
	 */
	private void pushTableFragment(String name) {

		if (!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.USERDEFINE.getEvent())) {
			EventPermission.showPermissionAlert(getFragmentManager());
			return;
		}

		pushZFragment(TableFragment.newInstance(mBabyInfo._babyid, ItofooProtocol.BabyEvent.USERDEFINE, null, null, this, name));
	}

	/**
	 * The message starts with the locale-formatted time; the class name is appended only when
	 * present, and the recorder's name in parentheses only after a class name.
	 */
	private void showRollCallDialog(EventInformation eventInformation) {
		String className = Network.parseStringValue(Network.parseJSONObjectValue(eventInformation._event, "class"), "classname", null);
		String message = DateFormat.getTimeFormat(getActivity()).format(eventInformation._time.getTime());
		if (!TextUtils.isEmpty(className)) {
			message = message + " " + className;
			if (!TextUtils.isEmpty(eventInformation._username)) {
				message = message + " ( " + eventInformation._username + " )";
			}
		}
		showAlert(message);
	}

	/**
	 * Pairs a menu label with the event type it opens, so onBtnFeed can filter both together.
	 */
	private static class MenuItemIds{
		public int itemTextResId;
		public ItofooProtocol.BabyEvent event;
		public MenuItemIds(final int textResId, final ItofooProtocol.BabyEvent eventType){
			itemTextResId = textResId;
			event = eventType;
		}
	}

	private final ArrayList<Integer> mMainItems = new ArrayList<>();	// what's show from up to middle
	private final ArrayList<Integer> mOtherItems = new ArrayList<>();	// what's show from middle to buttom
	/**
	 * Community template names; the last entry is treated as the newest by onBtnTable and
	 * getEventTemplateLatestName.
	 */
	private final ArrayList<String> mEventTemplates = new ArrayList<>();

	/**
	 * With more than twelve visible items, the first eleven go to the grid, order value 11 fills
	 * slot 11, and items from index 11 on go to the overflow menu: fifteen visible items give
	 * twelve grid entries and four overflow entries. With twelve or fewer, all go to the grid and
	 * the overflow stays empty.
	 */
	private void initMenuItems() {
		mMainItems.clear();
		mOtherItems.clear();
		mEventTemplates.clear();

		mEventTemplates.addAll(EventTemplate.sInstance.getCommunityTemplates());
		ArrayList<Integer> allVisibleMenuItem = UserInterface.sInstance.getAllVisibleMenuItem(mEventTemplates);
		if (allVisibleMenuItem.size() > 12) {
			mMainItems.addAll(allVisibleMenuItem.subList(0, 11));
			mMainItems.add(11, 11);	// item 11 is Other
			mOtherItems.addAll(allVisibleMenuItem.subList(11, allVisibleMenuItem.size()));
		}
		else {
			mMainItems.addAll(allVisibleMenuItem);
		}
	}

	@Override
	public void onTemplateChanged(String templateName) {
		if (mAdapter == null) {
			return;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Maps the newest template to its display name through EventTemplate; null when there are no
	 * templates.
	 */
	private String getEventTemplateLatestName() {
		if (!mEventTemplates.isEmpty()) {
			String name = mEventTemplates.get(mEventTemplates.size() - 1);
			String ret = EventTemplate.sInstance.getEventNameByName(name);
			return ret;
		}
		return null;
	}

	// 评价
	private void showReviewAlert(final View view, final EventInformation info) {
		// Without audit permission the user only gets an explanation. Unit managers get a popup,
		// 20 dp right and 64 dp above the tag, choosing between reviewing the day and reviewing
		// everything; others go straight to the day review.
		if (!EventOperation.isSelfHasAuditPermission()) {
            ZDialogFragment.showAlert(this, R.string.event_review_alert, "event_review_alert");
			return;
		}

		if (com.velvivex.toddlercare.data.event.EventOperation.isUnitManager()) {
			final View content = getLayoutInflater().inflate(R.layout.layout_pop_review, null);
			TextView tvDay = content.findViewById(R.id.tv_review_day);
			TextView tvAll = content.findViewById(R.id.tv_review_all);

			final PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setFocusable(true);
			popupWindow.showAsDropDown(view,
					WidgetUtility.dp2px(getActivity(), 20.0F), -WidgetUtility.dp2px(getActivity(), 64.0F),
					Gravity.TOP | Gravity.START);

			tvDay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					showReviewDialog(info, true);
				}
			});
			tvAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					showReviewDialog(info, false);
				}
			});

		} else {
			showReviewDialog(info, true);
		}
	}

	/**
	 * currday picks between the day and community confirmation texts and is passed on unchanged to
	 * reviewEventInDate.
	 */
	private void showReviewDialog(final EventInformation eventInformation, final boolean currday) {
		final GregorianCalendar time = eventInformation.getEventDate();
		int strId = currday ? R.string.event_review_cando_alert : R.string.event_review_cando_community_alert;
		ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
				strId, R.string.event_review_send
				, R.string.cancel
				, new ZDialogFragment.OnDialogButtonClickListener() {

					@Override
					public void doPositiveClick() {
						reviewEventInDate(time, currday);
					}

					@Override
					public void doNegativeClick() {
						// do nothing when cancel it
					}
				}).show(getFragmentManager(), "event_review_alert");
	}

	/**
	 * Collects the day's events with tag -2; with none, nothing is sent. The progress dialog
	 * appears only if the request takes over 300 ms, and the result toast is shown once the
	 * fragment resumes.
	 */
	private void reviewEventInDate(GregorianCalendar time, boolean currday) {
		ArrayList<EventInformation> events = mEventList.getEventsOfDayByTag(time, -2);
		if (events == null || events.isEmpty()) {
			return;
		}
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "event_review_progress", false, 300);
		EventReview.reviewEventsInDate(mBabyInfo._communityId, mBabyInfo._babyid, events, time, currday, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long requestid, String jsonString, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {

					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "event_review_progress");
						if (error == 0) {
							Toast.makeText(getActivity(), R.string.event_review_send_success, Toast.LENGTH_LONG).show();
						} else {
							int strId = R.string.event_review_send_fail;
							// 已经处于点评中(1074)
							if (error == 1074) {
								strId = R.string.event_review_send_already_reviewed;
							}
							Toast.makeText(getActivity(), strId, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		Object tag = view.getTag();
		if (tag instanceof BabyEventListCell.ViewHolderCell) {
			final BabyEventListCell.ViewHolderCell cell = (BabyEventListCell.ViewHolderCell) tag;
			cell.onRecycle();
		} else if (tag instanceof BabyEventListHeader.ViewHolderHeader) {
			final BabyEventListHeader.ViewHolderHeader cell = (BabyEventListHeader.ViewHolderHeader) tag;
			cell.onRecycle();
		}
	}

	@Override
	public void onCropCancel() {

	}

	@Override
	public void onCropFailed(String message) {

	}

	@Override
	public void onPhotoCropped(Uri uri) {
		if (uri == null) {
			return;
		}

		startEditPhotoActivity(mBabyInfo._babyid, uri);
	}

	@Override
	public void onPhotoCropped(Uri[] uri) {
		if (uri == null || uri.length == 0) {
			return;
		}

		if (uri.length > 9) {
			showAlertPhotosNumberLimited();
		}

		startEditPhotoActivity(mBabyInfo._babyid, uri);
	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	/**
	 * Key for the crop URI saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
	private CropParams mCropParams;

	/**
	 * The nine here matches multipleLimited in onCreate.
	 */
	private void showAlertPhotosNumberLimited() {
		String tip = String.format(getString(R.string.max_photo_alert), 9);
		Toast.makeText(getActivity(), tip, Toast.LENGTH_LONG).show();
	}

	/**
	 * GO_TO_EVENTVIEW results are not handled in onActivityResult and go to the base class.
	 */
	private void startViewPhotoActivity(int babyId, EventInformation eventInformation) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ViewPhotoActivity.class);
		Bundle bundle = ViewPhotoFragment.createArguments(babyId, eventInformation);
		intent.putExtra("args", bundle);
		startActivityForResult(intent, GO_TO_EVENTVIEW);
	}

	/**
	 * Shared by photo and video editors, since both return their result in the same format.
	 */
	private static final int GO_TO_EVENTEDIT = 1002;

	private void startEditPhotoActivity(int babyId, Uri uri) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), EditPhotoActivity.class);
		Bundle bundle = EditPhotoFragment.createArguments(babyId, uri);
		intent.putExtra("args", bundle);
		startActivityForResult(intent, GO_TO_EVENTEDIT);
	}

	private void startEditPhotoActivity(int babyId, Uri[] uri) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), EditPhotoActivity.class);
		Bundle bundle = EditPhotoFragment.createArguments(babyId, uri);
		intent.putExtra("args", bundle);
		startActivityForResult(intent, GO_TO_EVENTEDIT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GO_TO_EVENTEDIT) {
			if (resultCode == Activity.RESULT_OK && data != null ) {
				final Bundle bundle = data.getBundleExtra("args");
				if (bundle != null) {
					final int eventId = bundle.getInt("eventId");
					if (eventId < 0) {
						addDoItOnResumeJob(new BaseFragment.DoItOnResume() {
							@Override
							public void doIt() {
								scrollToAddedEvent(eventId);
							}
						});
						checkIfFilterTypeExists(ItofooProtocol.BabyEvent.PHOTO.getEvent());
					}
				}
			}
		} else if (requestCode == GO_TO_VIDEO_CAPTURE) {
			videoFromCamera(resultCode, data);
		} else if (requestCode == GO_TO_VIDEO_SELECT) {
			videoFromSelect(resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Looks the id up first as given, then through the local-to-remote mapping in case the event
	 * was already uploaded under a new id; a mapped id of 0 means no mapping exists.
	 */
	private void scrollToAddedEvent(int eventId) {
		if (mEventList != null) {
			EventInformation event = mEventList.eventWithID(eventId);
			if (event != null) {
				scrollToEvent(event._eventId);
			} else {
				int remoteId = mEventList.getAddedEventByLocalId(eventId);
				if (remoteId != 0) {
					event = mEventList.eventWithID(remoteId);
					if (event != null) {
						scrollToEvent(event._eventId);
					}
				}
			}
		}
	}

	private static final int GO_TO_EVENTVIEW = 1001;
	private static final int GO_TO_VIDEO_CAPTURE = 2001;
	private static final int GO_TO_VIDEO_SELECT = 2002;

	/**
	 * Output target of the running camera capture; saved across recreation and cleared after the
	 * result is handled.
	 */
	private Uri mCaptureVideoOutFile = null;
	private static final String ARG_KEY_CAPTURE_VIDEO_OUT_FILE = "arg_key_capture_video_out_file";

	/**
	 * Index 0 records with the camera after the capture permission is granted, remembering the
	 * output file; index 1 picks from storage after the storage permission. On a trial account
	 * either choice also sets the preference that suppresses the trial tips dialog.
	 */
	protected void chooseVideoMenu() {
		ZDialogFragment.OnMenuClickListener listener = new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface di, int which) {
				switch (which) {
				case 0:
					requestCapturePermission(new PermissionUtility.IPermissionCallback() {
						@Override
						public void onGranted() {
							if (Network.getInstance().getTrial() == 1) {
								SPUtility.putBoolean("notShowTrialTipsDialog", true);
							}
							mCaptureVideoOutFile = VideoCapture.getOutputMediaFile();
							Intent intent = VideoCapture.buildCaptureVideoIntent(mCaptureVideoOutFile);
							startActivityForResult(intent, GO_TO_VIDEO_CAPTURE);
						}
					});
					break;
				case 1:
					requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
						@Override
						public void onGranted() {
							if (Network.getInstance().getTrial() == 1) {
								SPUtility.putBoolean("notShowTrialTipsDialog", true);
							}
							Intent intent = VideoCapture.buildSelectVideoIntent();
							startActivityForResult(intent, GO_TO_VIDEO_SELECT);
						}
					});
					break;
				default:
					break;
				}
			}
		};
		ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video, listener).show(getFragmentManager(), "getVideoMenu");
	}

	/**
	 * Ignores cancelled captures; the stored file is cleared after use, so a later result cannot
	 * reuse it.
	 */
	private void videoFromCamera(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (mCaptureVideoOutFile != null) {
			Log.d("BaseFragment-LifeCycle", "Video saved to:\n" + mCaptureVideoOutFile);
			startEditVideo(mBabyInfo._babyid, mCaptureVideoOutFile);
		}
		mCaptureVideoOutFile = null;
	}

	/**
	 * The picked URI is converted and resolved to a path. A null path shows the open-failure
	 * toast, a file that is not a video is rejected, and a duration over 30 is rejected with the
	 * same limit in the message; only then does the editor open.
	 */
	private void videoFromSelect(int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			Uri uri = data.getData();
			uri = MediaStoreUtility.converUri(uri);
			if (uri != null) {
				String actualpath = VideoCapture.getPath(getActivity(), uri);
				if (actualpath != null) {
					if (!VideoCapture.isVideoFile(actualpath)) {
						Toast.makeText(getActivity(), R.string.video_not_video_file, Toast.LENGTH_LONG).show();
						return;
					}
					int duration = VideoCapture.getVideoDuration(getActivity(), uri);
					if (duration > 30) {
						Toast.makeText(getActivity(), String.format(getString(R.string.video_too_long), 30), Toast.LENGTH_LONG).show();
						return;
					}
					startEditVideo(mBabyInfo._babyid, uri);
				} else {
					Toast.makeText(getActivity(), R.string.video_open_failure, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Uses GO_TO_EVENTEDIT so the saved video is scrolled to through the same path as an edited
	 * photo.
	 */
	private void startEditVideo(int babyId, Uri uri) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), EditVideoActivity.class);
		Bundle bundle = EditVideoFragment.createArguments(babyId, uri, null);
		intent.putExtra("args", bundle);
		startActivityForResult(intent, GO_TO_EVENTEDIT);			// result the same of edit photo
	}

	/**
	 * Whether the viewer allows editing comes from EventOperation.canEditable.
	 */
	private void startViewVideoActivity(int babyId, EventInformation eventInformation) {
		boolean editable = EventOperation.canEditable(eventInformation);

		Intent intent = new Intent();
		intent.setClass(getActivity(), ViewVideoActivity.class);
		Bundle bundle = VideoViewFragment.createArguments(babyId, eventInformation, editable);
		intent.putExtra("args", bundle);
		startActivityForResult(intent, GO_TO_EVENTVIEW);
	}

	/**
	 * For event types the client cannot display; the positive button opens the app's detail page
	 * so the user can update.
	 */
	private void showUnKnownEventAlert() {
		ZDialogFragment.OnDialogButtonClickListener listener = new ZDialogFragment.OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
				PackageUtility.launchAppDetail(getActivity().getApplicationContext(), null);
			}

			@Override
			public void doNegativeClick() {

			}
		};

		ZDialogFragment.ZAlertOkCancelFragment fragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name
				, R.string.event_app_needupdate
				, R.string.update
				, R.string.cancel
				, listener);
		fragment.show(getFragmentManager(), "unknown_event_alert");
	}


	/**
	 * For events stored in an older format; it offers the same app-detail page as
	 * showUnKnownEventAlert.
	 */
	private void showUpgradeEventAlert() {
		final ZDialogFragment.OnDialogButtonClickListener listener = new ZDialogFragment.OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
				PackageUtility.launchAppDetail(getActivity().getApplicationContext(), null);
			}

			@Override
			public void doNegativeClick() {

			}
		};

		ZDialogFragment.ZAlertOkCancelFragment fragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name
				, R.string.event_upgrade_app
				, R.string.update
				, R.string.cancel
				, listener);
		fragment.show(getFragmentManager(), "upgrade_event_alert");
	}

	/**
	 * 提示弹窗(有文字提示内容)
	 *
	 * @param textId
	 */
	private void showAlert(final int textId) {
		// Uses its own tag, "show_msgid_alert", separate from the text-message variant.
		ZDialogFragment.ZAlertViewFragment fragment = ZDialogFragment.ZAlertViewFragment.newInstance(textId);
		fragment.show(getFragmentManager(), "show_msgid_alert");
	}

	/**
	 * 提示弹窗(有文字提示内容)
	 *
	 * @param msg
	 */
	private void showAlert(final String msg) {
		// Used for text built at runtime, such as the roll-call message, under the tag
		// "show_msg_alert".
		ZDialogFragment.ZAlertDialogFragment fragment = ZDialogFragment.ZAlertDialogFragment.newInstance(msg, null);
		fragment.show(getFragmentManager(), "show_msg_alert");
	}
}
