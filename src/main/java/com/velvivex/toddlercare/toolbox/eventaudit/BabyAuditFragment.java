/*
 * Lists one child's events for the window that starts at the date BabyEvent.getIntDate derives
 * from the current time and ends a day later, in a pull-to-refresh list, and lets the user open,
 * delete or submit a review of them. onCreate builds an owned EventList for that window.
 * onViewCreated registers AuditQueryDelegate with BabyEvent.sInstance and schedules a programmatic
 * pull, which calls refreshData; results come back through the delegate, which rebuilds the
 * adapter and ends the refresh. Taps dispatch by event type, long presses lead through permission
 * checks to deletion, and a cell's tag starts the review flow, whose outcome is reported to the
 * target fragment. The delegate is removed in onDestroyView and the event list is released in
 * onDestroy.
 */
package com.velvivex.toddlercare.toolbox.eventaudit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.data.EventReview;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.ViewPhotoFragment;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.WidgetUtility;
import com.velvivex.itofoolibrary.video.VideoViewFragment;
import com.velvivex.toddlercare.ItofooApplication;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.children.BabyEventListCell;
import com.velvivex.toddlercare.data.RollCallData;
import com.velvivex.toddlercare.home.BabyProfileFragment;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * The fragment is its own click and long-click listener for the list, so both handlers map list
 * positions to adapter indices themselves.
 */
public class BabyAuditFragment extends ZFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Fragment-manager tags for the dialogs this fragment shows, so each dialog can be looked up
	 * by its tag.
	 */
	public static final String BABYEVENTLIST_TAG_DLG_DELETE_OPER_ALL = "delete_oper_all";
	public static final String BABYEVENTLIST_TAG_MENU_DELETE = "deleteEventMenu";

	private static final String ARG_KEY_BABY_ID = "arg_key_baby_id";

	/**
	 * A value of 0 is treated as invalid and makes onCreate pop the fragment.
	 */
	int mBabyId;
	BabyInformation mBabyInformation;
	/**
	 * Start of the query window; it also selects the day the adapter reads and must equal the
	 * start time of a range callback for that callback to be handled.
	 */
	GregorianCalendar mDate;
	/**
	 * Owned by this fragment: created in onCreate and released in onDestroy.
	 */
	EventList mEventList;
	AuditEventAdapter mAdapter;
	ListView mListView;
	PullToRefreshListView pullToRefreshListView;
	View mEmptyView;
	/**
	 * Registered in onViewCreated and unregistered in onDestroyView, so it lives exactly as long
	 * as the view.
	 */
	AuditQueryDelegate mDelegate;

	/**
	 * The target fragment, with request code 0, is the fragment told about finished reviews, but
	 * only if it implements OnReviewEventInterface.
	 */
	public static BabyAuditFragment newInstance(int babyId, Fragment targetFragment) {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_KEY_BABY_ID, babyId);
		BabyAuditFragment fragment = new BabyAuditFragment();
		fragment.setArguments(bundle);
		fragment.setTargetFragment(targetFragment, 0);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before the argument checks, so it happens even when the fragment then removes
		// itself.
		Event.loadSingleColorMode();
		Bundle arguments = getArguments();
		// Each of the three guards pops the fragment and returns before the event list is built,
		// leaving mEventList and possibly mBabyInformation null.
		if (arguments == null) {
			popSelfFragment();
			return;
		}
		mBabyId = arguments.getInt(ARG_KEY_BABY_ID);
		if (mBabyId == 0) {
			popSelfFragment();
			return;
		}
		mBabyInformation = BabyData.getInstance().getBabyById(mBabyId);
		if (mBabyInformation == null) {
			popSelfFragment();
			return;
		}
		mDate = BabyEvent.getIntDate(new GregorianCalendar(), true);

		// The clone keeps add() from moving mDate itself; if mDate is the 10th, endTime becomes
		// the 11th.
		GregorianCalendar endTime =  (GregorianCalendar)mDate.clone();
		endTime.add(GregorianCalendar.DATE, 1);
		mEventList = BabyEvent.sInstance.createEventListWithQueryRange(mBabyId, mDate, endTime);
	}

	@Override
	public void onDestroy() {
		// Releases the list built in onCreate; nulling the field lets the adapter's generate() see
		// there is no list.
		BabyEvent.destroyEventListWithQueryRange(mEventList);
		mEventList = null;
		super.onDestroy();
	}

	/**
	 * Builds a throwaway list for the same one-day window, reads it with the same tag filter the
	 * adapter uses, destroys it and returns the size, or 0 when the day lookup gives null.
	 */
	public static int getBabyReviewCount(int babyId) {
		GregorianCalendar mDate = BabyEvent.getIntDate(new GregorianCalendar(), true);
		GregorianCalendar endTime =  (GregorianCalendar)mDate.clone();
		endTime.add(GregorianCalendar.DATE, 1);
		EventList eventList = BabyEvent.sInstance.createEventListWithQueryRange(babyId, mDate, endTime);
		ArrayList<EventInformation> events = eventList.getEventsOfDayByTag(mDate, -2);
		BabyEvent.destroyEventListWithQueryRange(eventList);
		return events != null ? events.size() : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.baby_audit_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		resetCustomTitle();

		// The ListView is the wrapper's inner view; any header views it has offset click
		// positions, which is why the click handlers subtract the header count.
		pullToRefreshListView = view.findViewById(R.id.listView);
		mListView = pullToRefreshListView.getRefreshableView();

		mEmptyView = view.findViewById(R.id.emptyView);
		TextView emptyTextView = mEmptyView.findViewById(R.id.emptyText);
		emptyTextView.setText(R.string.children_event_empty_text);

		// Only the start-of-list loading layout gets these labels, which matches the
		// PULL_FROM_START mode that refresh() sets.
		ILoadingLayout endLayout = pullToRefreshListView.getLoadingLayoutProxy(true, false);
		endLayout.setPullLabel(getString(R.string.main_dragforupdating));
		endLayout.setReleaseLabel(getString(R.string.main_droptoloading));
		endLayout.setRefreshingLabel(getString(R.string.main_loading));
		// Both a user pull and refresh() end here; the reply is handled in onBabyEventQueryRange,
		// not in this callback.
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData();
			}
		});
		pullToRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<ListView>(pullToRefreshListView.getContext()));

		// The adapter reads whatever the list already holds when it is built, so cached events can
		// show before the refresh finishes.
		mAdapter = new AuditEventAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		// The delegate is registered before refresh() so that the query reply it triggers is not
		// missed.
		mDelegate = new AuditQueryDelegate();
		BabyEvent.sInstance.addDelegate(mDelegate);

		refresh();
	}

	@Override
	public void onDestroyView() {
		// Unregistering comes first so no delegate callback reaches the fields that are nulled
		// below.
		BabyEvent.sInstance.delDelegate(mDelegate);
		mDelegate = null;
		pullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>)null);
		pullToRefreshListView = null;
		mListView.setAdapter(null);
		mListView.setRecyclerListener(null);
		mListView = null;
		mAdapter = null;
		super.onDestroyView();
	}

	@Override
	public void resetCustomTitle() {
		// mBabyInformation is null when onCreate gave up, and then no title is set.
		if (mBabyInformation == null)
			return;
		// Tapping the title opens the child's profile.
		super.setCustomTitle(mBabyInformation.getTitle(requireContext()),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BabyProfileFragment babyProfileFragment = BabyProfileFragment.newInstance(mBabyId);
						pushZFragment(babyProfileFragment);
					}
		});
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// If restored state leaves the list marked as refreshing, it is ended here so the
		// indicator does not stay on screen.
		if (pullToRefreshListView.isRefreshing()) {
			pullToRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * After 500 ms it switches to start-pull mode and sets the list to refreshing, which makes the
	 * library call the refresh listener and so refreshData; the null check covers a view destroyed
	 * during the delay.
	 */
	protected void refresh() {
		pullToRefreshListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(pullToRefreshListView == null)
						return;
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					pullToRefreshListView.setRefreshing(true);
				}
		}, 500);
	}

	/**
	 * Only starts the load for mDate; the outcome arrives asynchronously through
	 * AuditQueryDelegate.
	 */
	private void refreshData() {
		mEventList.getDataByDate(mDate);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mAdapter == null || mAdapter._events == null || mAdapter._events.isEmpty())
			return;

		// Turns the list position into an adapter index; with one header view, position 3 maps to
		// index 2.
		final int index = position - mListView.getHeaderViewsCount();
		if (index >= 0 && index < mAdapter._events.size()) {
			final EventInformation info = mAdapter._events.get(index);
			// Events from an older format go to the upgrade prompt before any type dispatch.
			if (Event.sInstance.isOldEventVersion(info._event)) {
				showUpgradeEventAlert();
				return;
			}
			if (info._type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {//call photo viewer directly
				startViewPhotoFragment(mBabyId, info);
			} else if (info._type == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
				startViewVideoActivity(mBabyId, info);
			} else if (info._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()) {
				showRollCallDialog(info);
			} else {
				// Types that valueOf cannot resolve, and the _xxEnd marker, get the unknown-event
				// alert; a known type whose UI is not registered is ignored.
				final ItofooProtocol.BabyEvent event = ItofooProtocol.BabyEvent.valueOf(info._type);
				if(event != null && event != ItofooProtocol.BabyEvent._xxEnd) {
					if(ItofooApplication.sharedApplication().getEventUICreator().isEventTypeRegistered(event)) {
						// Viewing the event needs the see permission for its type, otherwise an
						// alert is shown and nothing opens.
						if (!EventOperation.checkEventSeePermission(info._type)) {
							ZDialogFragment.ZAlertViewFragment.newInstance(R.string.keeper_permission_event_forbidden_see).show(requireFragmentManager(), "alert_no_permission_see_event");
							return;
						}
						// The detail fragment gets the list's date, mDate, not the event's own
						// date.
						EventBaseFragment eventBaseFragment = EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(info._type), info, mDate, null);
						pushZFragment(eventBaseFragment);
					}
				} else {
					showUnKnownEventAlert();
				}
			}

		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long press unconsumed; every path that shows or deliberately
		// withholds the menu returns true.
		if (mAdapter == null || mAdapter._events == null || mAdapter._events.isEmpty())
			return false;

		final int index = position - mListView.getHeaderViewsCount();
		if (index >= 0 && index < mAdapter._events.size()) {
			final EventInformation info = mAdapter._events.get(index);
			if (info == null)
				return false;

			// Without operation permission the press is consumed silently, with no menu.
			if (!EventOperation.checkEventPermission(info._type))
				return true;

			// Removing "key" from the shared event object makes deleteKeyEvent return false for it
			// later, so a charge event with a key is deleted directly with no confirm-all dialog;
			// the roll-call branch below does the same after its edit check.
			if (info._type == ItofooProtocol.BabyEvent.CHARGE.getEvent()) {
				if (!EventOperation.checkEventSeePermission(info._type))
					return true;
				info._event.remove("key");
			}
			if (info._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()) {
				if (!RollCallData.getINSTANCE().canEdit(info._userId))
					return true;
				info._event.remove("key");
			}

			showDeleteEventMenu(info);
			return true;
		}
		return false;
	}

	/**
	 * The menu shows when the event can be deleted and it is a draft, within the time limit, or
	 * not a key event. So an old non-draft key event gets no menu, while an old non-key event gets
	 * one but is routed to the apply dialog.
	 */
	private void showDeleteEventMenu(final EventInformation info) {
		boolean canOperEvent = EventOperation.canDelete(info);
		final boolean isDraft = EventOperation.isDraft(info);
		final boolean isOver72Hour = EventOperation.isOver72Hour(info);
		boolean isKeyEvent = EventOperation.isKeyEvent(info);

		boolean showMenu = canOperEvent && (isDraft || !isOver72Hour || !isKeyEvent);
		// Roll calls are stricter: an old non-draft roll call gets no menu even if it is not a key
		// event.
		if (info._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()) {
			if (showMenu && !isDraft && isOver72Hour) {
				showMenu = false;
			}
		}
		if (showMenu) {
			final int[] itemsArrIds = { R.string.delete };
			ZDialogFragment.MenuDialogFragment.newInstance(0, itemsArrIds, new ZDialogFragment.OnMenuClickListener() {
				@Override
				public void onClickItem(DialogInterface dialog, int which) {
					if (itemsArrIds[which] == R.string.delete) {
						// Old non-drafts are never deleted from here; the user is offered a
						// deletion request instead.
						if (!isDraft && isOver72Hour) {
							showOver72HourDialog(info);
							return;
						}
						// When deleteKeyEvent shows its confirmation, deleting waits for that
						// dialog; otherwise the event is deleted at once.
						if (!deleteKeyEvent(info))
							BabyEvent.deleteEvent(mBabyInformation._babyid, info);
					}
				}
			}).show(getFragmentManager(), BABYEVENTLIST_TAG_MENU_DELETE);
		}
	}

	/**
	 * The message depends on which application variant is running; the positive button sends the
	 * request and dismisses the dialog.
	 */
	private void showOver72HourDialog(final EventInformation info) {
		final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
				BaseApplication.sharedApplication().isApplicationGuardianCare() ?
						R.string.delete_over_72_hour_for_toddler : R.string.delete_over_72_hour_for_guardian
				, R.string.delete_apply, R.string.cancel, null);
		dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				sendDeleteApply(info);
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
	 * Without a connection only a toast is shown. The progress dialog appears only if the call
	 * takes over 1000 ms, and the reply is handled through runOnResume, so the dialog is hidden
	 * and the result code from the JSON and transport error is shown only while the fragment is
	 * resumed.
	 */
	private void sendDeleteApply(EventInformation info) {
		if (!Network.isNetworkConnected()) {
			Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		final String progress_tag = "sendDeleteApply";
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, progress_tag, false, 1000);
		NegotiationUtils.addEventType(info._communityId, mBabyInformation._babyid, info, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long requestId, final String jsonData, final int error) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), progress_tag);
						int reason = NegotiationUtils.getErrorCode(jsonData, error);
						NegotiationUtils.showErrorAlert(BabyAuditFragment.this, reason);
					}
				});
			}
		});
	}

	/**
	 * Returns true when a confirmation dialog was shown and deletion now waits on it, false when
	 * the caller should delete directly. Only broadcast, questionnaire, arrival, leave, video and
	 * charge events with a "key" field get a dialog, each with its own text.
	 */
	private boolean deleteKeyEvent(final EventInformation info) {
		if (info._type == ItofooProtocol.BabyEvent.BROADCAST.getEvent()) {
			if (info._event.has("key")) {
				showOperAllAlert(info, R.string.event_broadcast_save_all);
				return true;
			}
		} else if (info._type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()) {
			if (info._event.has("key")) {
				showOperAllAlert(info, R.string.event_survey_operate_all);
				return true;
			}
		} else if (info._type == ItofooProtocol.BabyEvent.ARRIVAL.getEvent()
				|| info._type == ItofooProtocol.BabyEvent.LEAVE.getEvent()) {
			if (info._event.has("key")) {
				showOperAllAlert(info, R.string.event_key_save_all);
				return true;
			}
		} else if (info._type == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
			if (info._event.has("key")) {
				showOperAllAlert(info, R.string.event_key_save_all);
				return true;
			}
		} else if (info._type == ItofooProtocol.BabyEvent.CHARGE.getEvent()) {
			if (info._event.has("key")) {
				showOperAllAlert(info, R.string.event_key_save_all);
				return true;
			}
		}
		return false;
	}

	/**
	 * The positive button deletes the event and the negative button only closes the dialog.
	 */
	private void showOperAllAlert(final EventInformation info, int alertResId) {
		ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, alertResId, null);
		dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				BabyEvent.deleteEvent(mBabyInformation._babyid, info);
			}

			@Override
			public void doNegativeClick() { }
		});
		dlg.show(getFragmentManager(), BABYEVENTLIST_TAG_DLG_DELETE_OPER_ALL);
	}

	/**
	 * Does nothing unless a refresh is running. It shows a done or failed label, then ends the
	 * refresh 800 ms later so the label can be read.
	 */
	private void setRefreshComplete(int error) {
		if (!pullToRefreshListView.isRefreshing()) {
			return;
		}
		String label = getString(R.string.main_refreshend);
		if(error != 0) {
			label  = getString(R.string.main_refresh_failed);
		}
		pullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(label);
		pullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(pullToRefreshListView == null)
					return;
				pullToRefreshListView.onRefreshComplete();
				// The empty view is attached only after the first refresh ends, so an empty list
				// does not show the empty text while the first load is still running.
				if(mListView.getEmptyView() ==null) {
					mListView.setEmptyView(mEmptyView);
				}
			}
		}, 800);
	}

	/**
	 * The viewer activity reads its arguments from the "args" extra bundle; the video path below
	 * uses the same key.
	 */
	private void startViewPhotoFragment(int babyId, EventInformation _info) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ViewPhotoActivity.class);
		Bundle arguments = ViewPhotoFragment.createArguments(babyId, _info);
		intent.putExtra("args", arguments);
		startActivity(intent);
	}

	private void startViewVideoActivity(int babyId, EventInformation _info) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ViewVideoActivity.class);
		// Whether the video can be edited is decided here and passed along with the arguments.
		Bundle arguments = VideoViewFragment.createArguments(babyId, _info, EventOperation.canEditable(_info));
		intent.putExtra("args", arguments);
		startActivity(intent);
	}

	/**
	 * The message is the event time in the device's time format, then the class name if there is
	 * one, then the user name in parentheses, but only when a class name was added, for example
	 * "<time> <class> ( <user> )".
	 */
	private void showRollCallDialog(EventInformation _info) {
		// Reads the "class" object from the event and then its "classname" field, defaulting to
		// null.
		String className = Network.parseStringValue(Network.parseJSONObjectValue(_info._event, "class"), "classname", null);
		String alertMsg = DateFormat.getTimeFormat(getActivity()).format(_info._time.getTime());
		if (!TextUtils.isEmpty(className)) {
			alertMsg += " " + className;
			if (!TextUtils.isEmpty(_info._username)) {
				alertMsg += " ( " + _info._username + " )";
			}
		}

		showAlert(alertMsg);
	}

	/**
	 * The positive button opens the app's detail page through PackageUtility; cancelling does
	 * nothing.
	 */
	private void showUnKnownEventAlert() {
		ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_app_needupdate, R.string.update, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				Context context = getActivity().getApplicationContext();
				PackageUtility.launchAppDetail(context, null);
			}

			@Override
			public void doNegativeClick() { }
		});
		dlg.show(getFragmentManager(), "unknown_event_alert");
	}

	private void showUpgradeEventAlert() {
		ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_upgrade_app, R.string.update, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				Context context = getActivity().getApplicationContext();
				PackageUtility.launchAppDetail(context, null);
			}

			@Override
			public void doNegativeClick() { }
		});
		dlg.show(getFragmentManager(), "upgrade_event_alert");
	}

	private void showAlert(String msg) {
		ZDialogFragment.ZAlertDialogFragment dlg = ZDialogFragment.ZAlertDialogFragment.newInstance(msg, null);
		dlg.show(getFragmentManager(), "show_msg_alert");
	}

	/**
	 * Holds a snapshot of the day's events taken by generate(); the delegate calls generate()
	 * again when data changes. getItem returns null, so the click handlers read _events directly.
	 */
	class AuditEventAdapter extends BaseAdapter {
		ArrayList<EventInformation> _events;

		AuditEventAdapter() {
			generate();
		}

		public void generate() {
			// This is null when onCreate stopped early, and getCount then reports 0.
			_events = mEventList != null ? mEventList.getEventsOfDayByTag(mDate, -2) : null;
		}

		@Override
		public int getCount() {
			if (_events != null)
				return _events.size();
			return 0;
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			// Out-of-range indexes return null instead of throwing.
			if (_events == null || index < 0 || index >= _events.size())
				return null;
			final EventInformation info = _events.get(index);
			// Tapping the cell's tag opens the review flow for that event.
			return BabyEventListCell.createCellView(convertView, getActivity(),
					mBabyInformation, info, false, new BabyEventListCell.IEventTag() {
				@Override
				public void onClickEventTag(View anchor) {
					showReviewAlert(anchor, info);
				}
			}, new ArrayList<>());
		}
	}

	/**
	 * Only two callbacks do anything: data changes and range-query replies, both limited to this
	 * fragment's child.
	 */
	class AuditQueryDelegate implements BabyEvent.BabyEventListContextDelegate {

		@Override
		public void onBabyEventNewed(int babyId, int errorCode, EventInformation _info) {

		}

		@Override
		public void onBabyEventModified(int babyId, EventInformation _info) {

		}

		@Override
		public void onBabyEventAdd(int babyId, EventInformation _info) {

		}

		@Override
		public void onBabyEventEdit(int babyId, final EventInformation _info, EventInformation newInfo) {

		}

		@Override
		public void onBabyEventDelete(int babyId, int errorCode, EventInformation _info) {

		}

		@Override
		public void onBabyEventUpdates(int babyId, final ArrayList<EventInformation> arrayList) {

		}

		@Override
		public void onBabyEventDataChanged(int babyId) {
			if(mBabyId == babyId) {
				// runOnResume postpones the adapter rebuild until the fragment is resumed.
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						mAdapter.generate();
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void onBabyEventQueryV2(int babyId, BabyEvent.RangeDate rangeDate, boolean refresh, boolean beforeOR, int errorCode, ArrayList<EventInformation> events, int[] eventIds, GregorianCalendar copyStartTime, BabyEvent.RangeDate queryRange) {

		}

		@Override
		public void onBabyEventQueryRange(int babyId, GregorianCalendar startTime, GregorianCalendar endTime, final int error, ArrayList<EventInformation> events, int[] eventIds) {
			// The start time must equal mDate, so replies for other windows of the same child are
			// ignored.
			if(mBabyId == babyId && mDate.equals(startTime)) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						// On error the old list stays, but the refresh is still ended and shows
						// the failure label.
						if(error == 0) {
							mAdapter.generate();
							mAdapter.notifyDataSetChanged();
						}
						setRefreshComplete(error);
					}
				});
			}
		}

		@Override
		public void onBabyEventStateChange(int babyId, EventInformation eventInfo, int state) {

		}
	};

	/**
	 * A target fragment implements this to learn when a review of this child or of the whole
	 * community succeeded.
	 */
	public interface OnReviewEventInterface {
		void onBabyReviewed(int babyId);
		void onCommunityReviewed();
	}

	/**
	 * Without audit permission only an alert is shown. Unit managers get a popup to choose between
	 * this child's day and the whole community, and everyone else goes straight to the child-level
	 * review.
	 */
	private void showReviewAlert(View anchor, final EventInformation info) {
		if (!EventOperation.isSelfHasAuditPermission()) {
			ZDialogFragment.showAlert(this, R.string.event_review_alert, "event_review_alert");
			return;
		}
		if (com.velvivex.toddlercare.data.event.EventOperation.isUnitManager()) {
			final View contentView = getLayoutInflater().inflate(R.layout.layout_pop_review, null);
			final TextView tv_review_day = contentView.findViewById(R.id.tv_review_day);
			final TextView tv_review_all = contentView.findViewById(R.id.tv_review_all);
			// Focusable and not outside-touchable; it is placed 20 dp to the right of and 64 dp
			// above the anchor's drop-down position.
			final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setFocusable(true);
			popupWindow.showAsDropDown(anchor, WidgetUtility.dp2px(getActivity(), 20) , -WidgetUtility.dp2px(getActivity(), 64), Gravity.START|Gravity.TOP);

			tv_review_day.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					showReviewDialog(info, true);
				}
			});
			tv_review_all.setOnClickListener(new View.OnClickListener() {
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
	 * isBaby picks the child-level or community-level confirmation text; the date comes from the
	 * tapped event, not from mDate.
	 */
	private void showReviewDialog(final EventInformation info, final boolean isBaby) {
		int contentId = isBaby ? R.string.event_review_cando_alert : R.string.event_review_cando_community_alert;
		final GregorianCalendar date = info.getEventDate();

		final ZDialogFragment.ZAlertOkCancelFragment eventOperAlert = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, contentId,
				R.string.event_review_send, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener() {
					@Override
					public void doPositiveClick() {
						reviewEventInDate(date, isBaby);
					}

					@Override
					public void doNegativeClick() {

					}
				});
		eventOperAlert.show(requireFragmentManager(), "event_review_alert");
	}

	/**
	 * Nothing is sent when the list is empty. Otherwise all adapter events go out with a progress
	 * dialog delayed by 300 ms. On success the target fragment is notified; error 1074 gets its
	 * own message and any other nonzero error gets the generic failure toast.
	 */
	private void reviewEventInDate(GregorianCalendar date, final boolean isBaby) {
		if (mAdapter._events == null || mAdapter._events.isEmpty())
			return;

		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "event_review_progress",
				false, 300);

		EventReview.reviewEventsInDate(BabyData.getInstance().getCommunityId(),
				mBabyId, mAdapter._events, date, isBaby, new Network.OnJsonResult() {
					@Override
					public void onJsonResult(long requestId, String jsonData, final int error) {
						runOnResume(new BaseFragment.DoItOnResume() {
							@Override
							public void doIt() {
								ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "event_review_progress");
								if (error == 0) {
									Toast.makeText(getActivity(), R.string.event_review_send_success, Toast.LENGTH_LONG).show();
									if (isBaby) {
										notifyBabyReviewed();
									} else {
										notifyCommunityReviewed();
									}
								} else {
									int res = error == 1074 ? R.string.event_review_send_already_reviewed : R.string.event_review_send_fail;
									Toast.makeText(getActivity(), res, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				});
	}

	/**
	 * The call is made only when the target fragment implements OnReviewEventInterface; otherwise
	 * nothing happens.
	 */
	protected void notifyBabyReviewed() {
		Fragment fragment = getTargetFragment();
		if (fragment instanceof OnReviewEventInterface) {
			((OnReviewEventInterface)fragment).onBabyReviewed(mBabyId);
		}
	}

	protected void notifyCommunityReviewed() {
		Fragment fragment = getTargetFragment();
		if (fragment instanceof OnReviewEventInterface) {
			((OnReviewEventInterface)fragment).onCommunityReviewed();
		}
	}

}
