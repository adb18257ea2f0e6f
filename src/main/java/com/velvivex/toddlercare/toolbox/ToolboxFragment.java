/*
 * Shows the community's toolbox as a grid of application tiles and opens the chosen one. queryApps
 * copies ToolboxApp's application list into mApplications, and BoxListAdapter draws each entry's
 * icon, title and badge from it. A tile whose appid is in sMapNativeApp pushes a native fragment;
 * any other tile is launched as a web app, with trial or authorization dialogs shown in its place
 * when those gates apply. onResume registers push, group-list, network and transfer-record
 * listeners and onPause removes them; their callbacks redraw the grid or show and hide a network
 * error header. Static helpers open the diary web app at a given date.
 */
package com.velvivex.toddlercare.toolbox;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.extras.headgridview.HeaderGridView;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.MamiCallPushMessage;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.NetWorkStateReceiver;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.home.TabItemFragment;
import com.velvivex.toddlercare.management.DepartmentMgrFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;
import com.velvivex.toddlercare.toolbox.departmentlog.DepartmentLogFragment;
import com.velvivex.toddlercare.toolbox.departmenttransfer.DepartmentTransferFragment;
import com.velvivex.toddlercare.toolbox.departmenttransfer.RecordUtils;
import com.velvivex.toddlercare.toolbox.eventaudit.ChildrenListFragment;
import com.velvivex.toddlercare.toolbox.recordnotify.CDBabyListFragment;
import com.velvivex.toddlercare.toolbox.recordnotify.RecordNotifyFragment;
import com.velvivex.toddlercare.ui.toolbox.ActivityGroupTabFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolboxFragment extends TabItemFragment implements
		BabyPushMessage.ToddlerCarePushDelegate, MamiCallPushMessage.MamiCallPushDelegate, NetWorkStateListener
{

	/**
	 * Callback that a native entry runs on click. It is given the hosting fragment so it can push
	 * its own screen.
	 */
	public interface OnClickNativeApp
	{
		void onClick(ToolboxFragment toolbox);
	}

	/**
	 * Pairs an icon and a title resource with a click handler. A resource id of 0 means there is
	 * no native resource, and setViewHolder then uses the server's logo or name instead.
	 */
	public static class NativeApp
	{
		int resIcon;
		int resTitle;
		OnClickNativeApp onClickHandle;

		public NativeApp(int resIcon, int resTitle, OnClickNativeApp onClick)
		{
			this.resIcon = resIcon;
			this.resTitle = resTitle;
			this.onClickHandle = onClick;
		}

		public void setOnClickHandler(OnClickNativeApp onClick)
		{
			this.onClickHandle = onClick;
		}

		public void onClick(ToolboxFragment toolbox)
		{
			// With no handler the click does nothing, even after the trial and authorization gates
			// in onClickPosition pass.
			if (onClickHandle != null)
			{
				onClickHandle.onClick(toolbox);
			}
		}


		/**
		 * When true, onClickPosition shows the trial or auth-expired dialog instead of running the
		 * handler. Subclasses return false to skip those gates.
		 */
		public boolean check()
		{
			return true;
		}

		public boolean enabled()
		{
			return true;
		}
	}

	/**
	 * Created without a handler, so enabled() reports true only after other code installs one
	 * through setOnClickHandler. That is why this entry is public.
	 */
	public static final NativeApp sVehicleApp = new NativeApp(R.drawable.main_schoolbus, R.string.school_bus_main_title, null) {
		@Override
		public boolean enabled()
		{
			return onClickHandle != null;
		}
	};

	/**
	 * Pushes the unit management screen. It is enabled only for unit managers, and check()
	 * returning false lets the click bypass the trial and authorization dialogs.
	 */
	private static final NativeApp sUnitMgrApp = new NativeApp(R.drawable.main_myclass, R.string.community_department_management, new OnClickNativeApp()
	{
		@Override
		public void onClick(ToolboxFragment toolbox)
		{
			toolbox.pushZFragment(DepartmentMgrFragment.newInstance());
		}
	}) {
		@Override
		public boolean enabled() {
			return EventOperation.isUnitManager();
		}

		@Override
		public boolean check() {
			return false;
		}
	};

	private static final NativeApp sDepartmentLogApp = new NativeApp(R.drawable.main_departmentlog, R.string.department_log_entry, new OnClickNativeApp()
	{
		@Override
		public void onClick(ToolboxFragment toolbox)
		{
			toolbox.pushZFragment(DepartmentLogFragment.newInstance());
		}
	});

	/**
	 * Its icon is 0, so the tile shows the server-supplied logo next to a native title.
	 */
	private static final NativeApp sCommunityRoutineApp = new NativeApp(0, R.string.community_routine_title, new OnClickNativeApp()
	{
		@Override
		public void onClick(ToolboxFragment toolbox)
		{
			toolbox.pushZFragment(RecordNotifyFragment.newInstance());
		}
	});

	private static final NativeApp sPickupRemindApp = new NativeApp(R.drawable.main_mamicall, R.string.toolbox_mamicall_title, new OnClickNativeApp()
	{
		@Override
		public void onClick(ToolboxFragment toolbox)
		{
			toolbox.pushZFragment(MamiCallFragment.newInstance());
		}
	});

	private static final NativeApp sCalendarApp = new NativeApp(R.drawable.main_calendar, R.string.daily_calendar_month_title, new OnClickNativeApp()
	{
		@Override
		public void onClick(ToolboxFragment toolbox)
		{
			toolbox.pushZFragment(CommunityDailyTabFragment.newInstance());
		}
	});

	private static final NativeApp sFaceRecognizeApp = new NativeApp(R.drawable.main_facerecognize, R.string.standard_photo_settings_title, new OnClickNativeApp()
	{
		@Override
		public void onClick(ToolboxFragment toolbox)
		{
			toolbox.pushZFragment(StandardPhotoSettingsFragment.newInstance());
		}
	});

	private static final NativeApp sActivityGroupApp = new NativeApp(R.drawable.main_rollcall, R.string.group_roll_call_title, new OnClickNativeApp()
	{
		@Override
		public void onClick(ToolboxFragment toolbox)
		{
			toolbox.pushZFragment(ActivityGroupTabFragment.newInstance());
		}
	});

	private static final NativeApp sDepartmentTransferApp = new NativeApp(R.drawable.main_departmenttransfer, R.string.department_transfer_title, new OnClickNativeApp()
	{
		@Override
		public void onClick(ToolboxFragment toolbox)
		{
			toolbox.pushZFragment(DepartmentTransferFragment.newInstance());
		}
	});

	private static final NativeApp sChildrenEventAudit =  new NativeApp(R.drawable.main_children_event_audit, R.string.children_event_audit, new OnClickNativeApp()
	{
		@Override
		public void onClick(ToolboxFragment toolbox)
		{
			toolbox.pushZFragment(ChildrenListFragment.newInstance());
		}
	});

	/**
	 * Maps server appids to native entries. HashMap lookup is case-sensitive, unlike the
	 * equalsIgnoreCase checks used elsewhere, so an appid that differs only in case is treated as
	 * a web app.
	 */
	static final HashMap<String, NativeApp> sMapNativeApp = new HashMap<String, NativeApp>()
	{{
		put("vehicle", sVehicleApp);
		put("classmanagement", sUnitMgrApp);
		put("departmentlog", sDepartmentLogApp);
		put("communityroutine", sCommunityRoutineApp);
		put("pickupremind", sPickupRemindApp);
		put("calendar", sCalendarApp);
		put("facerecognize", sFaceRecognizeApp);
		put("activitygroup", sActivityGroupApp);
		put("webappclasstransfer", sDepartmentTransferApp);
		put("auditsatistics", sChildrenEventAudit);
	}};

	/**
	 * Tile backgrounds cycle by grid position over these 13 entries. For example, position 14
	 * gives 14 % 13 = 1, which is toolbox_item_bg_0.
	 */
	public static final int[] sBackgroundList = new int[]{
			R.drawable.toolbox_item_bg_diary,
			R.drawable.toolbox_item_bg_0,
			R.drawable.toolbox_item_bg_1,
			R.drawable.toolbox_item_bg_2,
			R.drawable.toolbox_item_bg_3,
			R.drawable.toolbox_item_bg_4,
			R.drawable.toolbox_item_bg_5,
			R.drawable.toolbox_item_bg_6,
			R.drawable.toolbox_item_bg_7,
			R.drawable.toolbox_item_bg_8,
			R.drawable.toolbox_item_bg_9,
			R.drawable.toolbox_item_bg_10,
			R.drawable.toolbox_item_bg_11,
	};

	/**
	 * Appid strings for the toolbox, including web-app ids such as webappeventstat that have no
	 * entry in sMapNativeApp.
	 */
	public static final ArrayList<String> sSupportedAppArr = new ArrayList<String>() {{
		add("vehicle");
		add("webappeventstat");
		add("activitygroup");
		add("communityroutine");
		add("webapptodaydiary");
		add("auditsatistics");
		add("webappcommunity");
		add("webappdocument");
		add("webappphoto");
		add("webappsearch");
		add("calendar");
		add("classmanagement");
		add("departmentlog");
		add("webappclasstransfer");
		add("webappsleepcheck");
		add("facerecognize");
		add("webappcourse");
		add("webappyscamera");
		add("pickupremind");
	}};

	/**
	 * Local copy of ToolboxApp's applications, replaced as a whole after each successful query.
	 * Both the adapter and the click handling index into it by grid position.
	 */
	private ArrayList<JSONObject> mApplications = new ArrayList<JSONObject>();

	private BoxListAdapter mAdapter;
	private HeaderGridView mGridView;
	private NetWorkStateReceiver mNetWorkStateReceiver;
	private View headerView;
	private TextView tv_network_error;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.toolbox_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Action bar button that opens the deleted-items web app. updateImageButtonStatus controls
		// whether it is visible.
		this.setImageButton(R.layout.btn_image, new View.OnClickListener() {
			public void onClick(View arg0) {
				onClickSelfDelete();
			}
		});
		this.getActionBarBaseActivity().getImageButton().setImageResource(R.drawable.btn_selfdelete);
		updateImageButtonStatus();

		mGridView = (HeaderGridView)view.findViewById(R.id.gridView);

		// The error header starts hidden. It is shown at once if the group list already reports
		// the network or websocket as closed, with text that tells a missing device connection
		// apart from an unreachable service.
		headerView = View.inflate(getActivity(), R.layout.layout_network_error, null);
		tv_network_error = (TextView) headerView.findViewById(R.id.tv_network_error);
		headerView.setVisibility(View.GONE);
		if(GroupList.sInstance.isNetWorkClose || GroupList.sInstance.isWebSocketClose)
		{
			if(!Network.isNetworkConnected())
			{
				tv_network_error.setText(R.string.network_error_not_connected);
			}
			else
			{
				tv_network_error.setText(R.string.service_error_not_connected);
			}
			headerView.setVisibility(View.VISIBLE);
		}
		mGridView.addHeaderView(headerView);

		mAdapter = new BoxListAdapter();
		mGridView.setAdapter(mAdapter);

		// Results arrive asynchronously, so the grid stays empty until queryApps gets a successful
		// response.
		queryApps();

		if(this.getActivity() != null){
			CommunityAuthHelper.getInstance().getCommunityAuth(null);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Each registration here has a matching removal in onPause, so these callbacks reach the
		// fragment only between resume and pause. Keep the two lists in sync.
		BabyPushMessage.sIntance.addDelegate(this);
		MamiCallPushMessage.sIntance.addDelegate(this);
		GroupList.sInstance.addDelegate(this);

		// The receiver is created once and reused across resume cycles. It is registered on each
		// resume and unregistered in onPause.
		if(mNetWorkStateReceiver == null)
		{
			mNetWorkStateReceiver = new NetWorkStateReceiver();
		}
		mNetWorkStateReceiver.registerReceiver(getActivity(), this);

		RecordUtils.sInstance.addDelegate(department_transfer_callback);
		// Redraws so that badge state changed while paused is picked up, such as the mamicall
		// unread flag held in SPUtility.
		if(mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
		// Refreshes the transfer records for the community. The transfer tile's badge reads
		// RecordUtils' un-edit count, and department_transfer_callback redraws the grid when that
		// count changes.
		RecordUtils.queryTransferList(CDBabyListFragment.getCommunityId(), new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long context, String jsonResult, int error) {
				ToolboxFragment.this.runOnResume(new BaseFragment.DoItOnResume()
				{
					@Override
					public void doIt() {

					}
				});
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();

		BabyPushMessage.sIntance.delDelegate(this);
		MamiCallPushMessage.sIntance.delDelegate(this);
		GroupList.sInstance.delDelegate(this);

		if(mNetWorkStateReceiver != null)
		{
			mNetWorkStateReceiver.unregisterReceiver(getActivity());
		}

		RecordUtils.sInstance.delDelegate(department_transfer_callback);
	}

	/**
	 * Registered only while resumed. A change in the un-edit count redraws the grid so the
	 * webappclasstransfer badge follows it.
	 */
	RecordUtils.IRecordUnEditCallback department_transfer_callback = new RecordUtils.IRecordUnEditCallback() {
		@Override
		public void onUnEditCountChanged(int unEditCount) {
			if(mAdapter != null){
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Picks the message by checking whether the device has any connection. The redraw lets the
	 * grid lay out the header's new visibility.
	 */
	private void showNoNetworkTips()
	{
		if(!Network.isNetworkConnected())
		{
			tv_network_error.setText(R.string.network_error_not_connected);
		}
		else
		{
			tv_network_error.setText(R.string.service_error_not_connected);
		}
		headerView.setVisibility(View.VISIBLE);
		mAdapter.notifyDataSetChanged();
	}

	private void dismissNoNetworkTips()
	{
		headerView.setVisibility(View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNetWorkOpen() {
		// If the network returns while the websocket is still closed, the header stays visible
		// because the service is still unreachable.
		if(GroupList.sInstance.isWebSocketClose)
		{
			return;
		}
		dismissNoNetworkTips();
	}

	@Override
	public void onNetWorkClose() {
		showNoNetworkTips();
	}

	/**
	 * Provides one cell per entry in mApplications. getItem returns null, and clicks are handled
	 * by each cell's own listener rather than through an AdapterView item listener.
	 */
	public class BoxListAdapter extends BaseAdapter
	{

		public final class ViewHolder
		{
			public ImageView imageBgView;
			public WebImageView image;
			public TextView title;
			public ImageView badgeView;
		}

		@Override
		public int getCount()
		{
			return mApplications.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.toolbox_item, null);
				// The listener is attached once per inflated view. Because views are recycled, it
				// reads the position from the image tag at click time instead of capturing it
				// here.
				convertView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						ViewHolder viewHolder = (ViewHolder)view.getTag();
						if(viewHolder != null)
						{
							Integer p = (Integer) viewHolder.image.getTag();
							if(p != null)
							{
								onClickPosition(p);
							}
						}
					}
				});
				holder = new ViewHolder();
				holder.imageBgView = (ImageView)convertView.findViewById(R.id.imageBgView);
				holder.image = (WebImageView)convertView.findViewById(R.id.image);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.badgeView = (ImageView) convertView.findViewById(R.id.badgeView);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}



			int count = sBackgroundList.length;
			int pos = position % count;
			// This guard applies only to a negative position. Grid positions start at 0, so in
			// practice pos is simply position % count.
			if(pos < 0)
			{
				pos += count;
			}
			holder.imageBgView.setBackgroundResource(sBackgroundList[pos]);

			JSONObject app = mApplications.get(position);

			this.setViewHolder(holder, position, app);

			return convertView;
		}

		/**
		 * Icon order is the native icon, then the server logo, then a built-in camera icon for
		 * webappyscamera, and otherwise an empty URL. Title order is the native title, then the
		 * camera string, then the server's name.
		 */
		private void setViewHolder(ViewHolder holder, int position, JSONObject app)
		{
			String appid = app.optString("appid");
			String name = app.optString("name");
			String logo = app.optString("logo");

			NativeApp native_app = sMapNativeApp.get(appid);

			if(native_app != null
					&& native_app.resIcon != 0)
			{
				holder.image.setImageResource(native_app.resIcon);
			}
			else if(!TextUtils.isEmpty(logo))
			{
				BabyUtility.displayPhotoImage(logo, holder.image);
			}
			else
			{
				if(appid.equalsIgnoreCase("webappyscamera")){
					holder.image.setImageResource(R.drawable.main_camera);
				}else{
					BabyUtility.displayPhotoUrl("", holder.image);
				}
			}

			if(native_app != null
					&& native_app.resTitle != 0)
			{
				holder.title.setText(native_app.resTitle);
			}
			else
			{
				if(appid.equalsIgnoreCase("webappyscamera")){
					holder.title.setText(R.string.toolbox_camera);
				}else{
					holder.title.setText(name);
				}
			}
			// The click listener in getView reads this position back to know which application was
			// tapped.
			holder.image.setTag(position);

			// The badge is reset to hidden first because a recycled cell may still show the badge
			// of another app. Only pickupremind, webappeventstat and webappclasstransfer can turn
			// it back on.
			holder.badgeView.setVisibility(View.INVISIBLE);
			{
				if(appid.equalsIgnoreCase("pickupremind"))
				{
					if (SPUtility.getBoolean("mamicall_unread_notify"))
					{
						holder.badgeView.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.badgeView.setVisibility(View.INVISIBLE);
					}
				}
				else if(appid.equalsIgnoreCase("webappeventstat"))
				{
					if(BabyPushMessage.sIntance.isHasDelegateEvent){
						holder.badgeView.setVisibility(View.VISIBLE);
					}else{
						holder.badgeView.setVisibility(View.INVISIBLE);
					}
				}else if(appid.equalsIgnoreCase("webappclasstransfer"))
				{
					// Pending transfers raise the badge only for users who are not unit managers.
					if(RecordUtils.sInstance.getUnEditCount() > 0 && !EventOperation.isUnitManager()){
						holder.badgeView.setVisibility(View.VISIBLE);
					}else{
						holder.badgeView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Case-insensitive linear search through mApplications. Returns -1 when no entry matches.
	 */
	private int getAppIndex(String appid)
	{
		for (int i = 0; i < mApplications.size(); i++) {
			JSONObject app = mApplications.get(i);
			if(app.optString("appid").equalsIgnoreCase(appid))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The response may arrive while the fragment is paused, so runOnResume defers the update. On a
	 * nonzero error the current list and button state are left unchanged.
	 */
	private void queryApps() {
		ToolboxApp.sInstance.queryApp(BabyData.getInstance().getCommunityId(), new Network.OnOpResult() {
			@Override
			public void onOpResult(long context, String jsonResult, final JSONObject object, final int error) {
				ToolboxFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						if (error == 0) {
							mApplications.clear();
							mApplications.addAll(ToolboxApp.sInstance.getApplications());

							if(mAdapter != null)
							{
								mAdapter.notifyDataSetChanged();
							}
							updateImageButtonStatus();
						}
					}
				});
			}
		});
	}

	/**
	 * Native entries whose check() is true are blocked in trial mode (getTrial() == 1) or when
	 * authorization has expired. Web apps are blocked only in trial mode when their "trial" field
	 * is 0, and optInt also returns 0 when that field is missing.
	 */
	private void onClickPosition(int position){
		JSONObject app = mApplications.get(position);

		String appid = app.optString("appid");


		NativeApp native_app = sMapNativeApp.get(appid);
		if(native_app != null)
		{
			if(native_app.check())
			{
				if(Network.getInstance().getTrial() == 1) {
					CommunityTrailUtils.showApplyTipsDialog(getActivity());
					return;
				}else if(CommunityAuthHelper.getInstance().isAuthExpired()){
					CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
					return;
				}
			}

			native_app.onClick(this);
		}
		else if(appid.equalsIgnoreCase("webappeventstat")){
			// The event badge is cleared before the trial check, so it disappears even when the
			// trial dialog opens instead of the app.
			BabyPushMessage.sIntance.isHasDelegateEvent = false;
			mAdapter.notifyDataSetChanged();
			//webapp
			if(Network.getInstance().getTrial() == 1 && app.optInt("trial") == 0){
				CommunityTrailUtils.showApplyTipsDialog(getActivity());
				return;
			}else{
				onClickApplication(app);
			}
		}
		else{
			//webapp
			if(Network.getInstance().getTrial() == 1 && app.optInt("trial") == 0){
				CommunityTrailUtils.showApplyTipsDialog(getActivity());
				return;
			}else{
				onClickApplication(app);
			}
		}
	}

	private void onClickApplication(JSONObject app){

		WebAppUtility.startWebAppByAppJSON(this, app, null, null);
	}

	/**
	 * Called when the view is created and after each successful application query, which is when
	 * ToolboxApp's self-delete state can change.
	 */
	private void updateImageButtonStatus(){
		this.getActionBarBaseActivity().getImageButton().setVisibility(
				ToolboxApp.sInstance.hasSelfDelete() ? View.VISIBLE : View.GONE
		);
	}

	private void onClickSelfDelete() {
		// Builds a minimal hybrid-app descriptor. With non-null keys and string values these puts
		// do not throw JSONException.
		JSONObject app = new JSONObject();

		try {
			app.put("appid","webapptodeletedlist");
			app.put("type", "hybrid");
			app.put("version", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WebAppUtility.startWebAppByAppJSON(this, app, null, null);
	}

	@Override
	public void onPushMessageChanged(int childId, int childrenEventId, int childrenDailyId, int childrenResourceId) {
		// Deferred until the fragment is resumed, then redraws so each badge re-reads its flag,
		// such as BabyPushMessage's isHasDelegateEvent.
		this.runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onPushMamiCallMessageChanged(int mamicallTotal, int delTotal, int badgeTotal){
		this.runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * True when ToolboxApp's current application list contains the diary web app.
	 */
	public static boolean hasEvaluationApp(){
		JSONObject app = ToolboxApp.sInstance.getApplicationByAppId("webapptodaydiary");

		return app != null;
	}

	/**
	 * Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device locale is, so the URL ends
	 * in date=YYYY-MM-DD. app is null when the diary app is absent, so callers can check
	 * hasEvaluationApp first.
	 */
	public static void jumpToEvaluationDate(Activity context, GregorianCalendar calendar){

		JSONObject app = ToolboxApp.sInstance.getApplicationByAppId("webapptodaydiary");
		JSONObject jsStartupParams = new JSONObject();

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String date_text = sdf.format(calendar.getTime());
			String evolutionURl = String.format("webapp/webapptodaydiary/index.html#/tab/message?date=%s", date_text);
			jsStartupParams.put("evolutionurl", evolutionURl);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		WebAppUtility.startHybridAppByAppJSON(context, app, jsStartupParams);
	}

	@Override
	public int getTitleId() {
		return R.string.main_tab_toolbox;
	}
}
