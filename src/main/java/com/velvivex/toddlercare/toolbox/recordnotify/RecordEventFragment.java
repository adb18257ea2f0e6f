/*
 * Shows one child's events for a single day, grouped into one list section per event type, and
 * lets the user open, create, delete, copy and send for review the events it lists. onCreate turns
 * the arguments into the ordered type array mTypes and the required-count map mMapCount, then
 * loads an event list covering one day from mDate. onViewCreated attaches the EventGroupAdapter
 * and a RefreshEventDelegate to that list and starts a refresh. The delegate's callbacks redraw
 * the list, hide the progress dialog and report fresh per-type counts to the target fragment.
 * Header add buttons, row taps, long presses and activity results branch from there into the event
 * screens, dialogs and network calls below.
 */
package com.velvivex.toddlercare.toolbox.recordnotify;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.EditPhotoActivity;
import com.velvivex.itofoolibrary.EditVideoActivity;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.common.BaseFragment.DoItOnResume;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnDialogButtonClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnMenuClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZAlertDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZAlertOkCancelFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZAlertViewFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZProgressDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.data.EventReview;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.event.EditPhotoFragment;
import com.velvivex.itofoolibrary.event.EditVideoFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.SleepFragment;
import com.velvivex.itofoolibrary.event.TableFragment;
import com.velvivex.itofoolibrary.event.ViewPhotoFragment;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Summary;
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
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.children.BabyEventListCell;
import com.velvivex.toddlercare.common.SelectMoreBabyFragment;
import com.velvivex.toddlercare.data.RollCallData;
import com.velvivex.toddlercare.event.EventPermission;
import com.velvivex.toddlercare.event.SurveyFragment;
import com.velvivex.toddlercare.home.BabyProfileFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own tap and long-press listener for the list. Each list position is turned
 * into a GroupIndex by the adapter: header is the section (an index into mTypes) and index is the
 * row within that type's events.
 */
public class RecordEventFragment extends ZFragment implements OnItemClickListener, OnItemLongClickListener {

	/**
	 * One tag is shared by showProgress and hideProgress, so the hide call finds the dialog that
	 * the refresh opened.
	 */
	private final static String TAG_REFRESH_PROGRESS = "tag_refresh_progress";
    private static final String ARG_KEY_BABY_ID = "arg_key_baby_id";
    private static final String ARG_KEY_DATE = "arg_key_date";
    private static final String ARG_KEY_EVENT_TYPES = "arg_key_event_types";
    private static final String ARG_KEY_EVENT_COUNTS = "arg_key_event_counts";
    /**
     * Written in onSaveInstanceState and read back in onCreate, so a pending camera output file
     * survives recreation of the fragment.
     */
    private static final String ARG_KEY_CAPTURE_VIDEO_OUT_FILE = "arg_key_capture_video_out_file";

    /**
     * Read only by shouldShowAddButton, which uses its auto-hide settings to decide whether a
     * section's add button shows.
     */
    Summary					mSummary = Summary.createSummary();
    int 					mBabyId;
    /**
     * May be null when BabyData has no child with mBabyId. In that case onViewCreated pops the
     * fragment and resetCustomTitle does nothing.
     */
    BabyInformation 		mBabyInfo;
    /**
     * Created in onCreate and destroyed in onDestroy. The refresh delegate is added and removed
     * with the view, which has a shorter life than the list.
     */
    EventList 				mEventList;
    EventGroupAdapter 		mAdapter;
    RefreshEventDelegate 	mRefreshEvent;
    /**
     * Fixes the order of the sections: section i shows events of type mTypes[i].
     */
    JSONArray 				mTypes;
    /**
     * Holds the required number of events per type. A type with no entry reads as 0, so its header
     * always counts as completed.
     */
    SparseIntArray mMapCount;
    ListView 				mListView;
    /**
     * Start of the one-day range that is loaded and refreshed. It is also the date handed to every
     * create screen opened from here.
     */
    GregorianCalendar 		mDate;
    /**
     * Set just before the camera is launched and read when its result returns. It is cleared once
     * a successful capture has been handled.
     */
    private	Uri mCaptureVideoOutFile = null;

    /**
     * types and counts are parallel lists: counts[i] is the required number for types[i].
     * targetFragment receives the updated counts through updateTargetBabyData. babyInfo must not
     * be null, because its id is read here.
     */
    public static RecordEventFragment newInstance(BabyInformation babyInfo, GregorianCalendar date, ArrayList<Integer> types, ArrayList<Integer> counts, ZFragment targetFragment) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABY_ID, babyInfo._babyid);
        args.putSerializable(ARG_KEY_DATE, date);
        args.putIntegerArrayList(ARG_KEY_EVENT_TYPES, types);
        args.putIntegerArrayList(ARG_KEY_EVENT_COUNTS, counts);

        RecordEventFragment fragment = new RecordEventFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output file, so a capture result that arrives after the fragment was
        // recreated can still find the video.
        if (savedInstanceState != null) {
            mCaptureVideoOutFile = savedInstanceState.getParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE);
        }

        Bundle arguments = getArguments();
        mBabyId = arguments.getInt(ARG_KEY_BABY_ID);
        mBabyInfo = BabyData.getInstance().getBabyById(mBabyId);
        mDate = (GregorianCalendar) arguments.getSerializable(ARG_KEY_DATE);

        ArrayList<Integer> types = arguments.getIntegerArrayList(ARG_KEY_EVENT_TYPES);
        ArrayList<Integer> counts = arguments.getIntegerArrayList(ARG_KEY_EVENT_COUNTS);

        mTypes = new JSONArray();
        mMapCount = new SparseIntArray();
        // The pairs are used only when both lists are non-empty and of equal size; otherwise no
        // section is shown. For example, types [5, 7] and counts [2, 1] give mTypes [5, 7] and
        // mMapCount {5→2, 7→1}.
        if (types != null && !types.isEmpty() && counts != null && !counts.isEmpty() && types.size() == counts.size()) {
            for(int i = 0; i < types.size(); ++i) {
                int t = types.get(i);
                int c = counts.get(i);
                mTypes.put(t);
                mMapCount.put(t, c);
            }
        }

        // Clones mDate so that adding one day does not move mDate itself. The range then runs from
        // mDate to the same time on the next day.
        GregorianCalendar endDate = (GregorianCalendar)mDate.clone();
        endDate.add(Calendar.DATE, 1);
        // The raw types list is passed even when the pairing check above rejected it. In that case
        // events may load but no section displays them.
        mEventList = BabyEvent.createEventList(mBabyId, BabyEvent.loadRangeDateEventsWithFilterAndShared(mBabyId, mDate, endDate, types, false));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when a capture is pending, so on restore a missing key simply
        // leaves the field null.
        if (mCaptureVideoOutFile != null) {
            outState.putParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE, mCaptureVideoOutFile);
        }
    }

    @Override
    public void onDestroy() {
        // Frees the event list only here, after onDestroyView has already detached the delegate.
        BabyEvent.destroyEventList(mEventList);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.record_event_layer, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets up the toolbar: a back button, a generic title and a refresh button that reloads
        // the day's events.
        super.setBackButton();
        super.setCustomTitle(R.string.community_routine_title);
        super.setRefreshButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRefresh();
            }
        });
        // Swaps the generic title for the child's own title, which opens the profile when tapped.
        resetCustomTitle();
        mListView = view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mAdapter = new EventGroupAdapter();
        mListView.setAdapter(mAdapter);

        // The delegate is attached before the null check below. That way the delDelegate in
        // onDestroyView always has a matching add, even when the fragment pops itself.
        mRefreshEvent = new RefreshEventDelegate();
        mEventList.addDelegate(mRefreshEvent);

        if (mBabyInfo == null) {
            popSelfFragment();
            return;
        }

        // Performs the first load the same way as a manual refresh. The progress it shows is
        // hidden in onQueryRange.
        onClickRefresh();
    }

    @Override
    public void onDestroyView() {
        // Detaches the delegate paired with onViewCreated, so list callbacks no longer reach
        // mAdapter once the view is gone.
        mEventList.delDelegate(mRefreshEvent);
        mRefreshEvent = null;
        super.onDestroyView();
    }

    @Override
	public void resetCustomTitle() {
        if (mBabyInfo == null) return;
        // Tapping the child's title pushes that child's profile fragment.
        super.setCustomTitle(mBabyInfo.getTitle(requireContext()), new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BabyProfileFragment fragment = BabyProfileFragment.newInstance(mBabyId);
                pushZFragment(fragment);
            }
        });
	}

	// private

    private void showProgress() {
        ZProgressDialogFragment.showProgress(requireFragmentManager(), TAG_REFRESH_PROGRESS, true);
    }

    private void hideProgress () {
        ZProgressDialogFragment.hideProgress(requireFragmentManager(), TAG_REFRESH_PROGRESS);
    }

    /**
     * Shows progress, then asks the list to fetch mDate's events for the types in mTypes. The
     * results come back through RefreshEventDelegate: onQueryRange hides the progress, and
     * onListChanged redraws the list.
     */
    private void onClickRefresh() {
        showProgress();
        mEventList.getDataByDateWithTypes(mDate, mTypes, true);
    }

    /**
     * Acts on only three list callbacks. Each one defers its UI work through runOnResume, so the
     * adapter and dialogs are touched only while the fragment is resumed.
     */
    private class RefreshEventDelegate implements EventList.EventListContextDelegate {
		@Override
		public void onListChanged() {
            runOnResume(new DoItOnResume() {
                @Override
                public void doIt() {
                    // Redraws the list first, then recounts every type, so the target fragment
                    // sees the same numbers as the headers.
                    mAdapter.notifyDataSetChanged();
                    updateTargetBabyData();
                }
            });
		}

		@Override
		public void onEventAdd(EventInformation event) {
		}

		@Override
		public void onEventDelete(int requestCode, EventInformation event) {
		}

        @Override
        public void onEventEdit(EventInformation oldEvent, EventInformation newEvent) {

        }

        @Override
        public void onEventNewed(int requestCode, EventInformation newEvent) {

        }

		@Override
		public void onEventModified(EventInformation event) {
		}

        @Override
        public void onEventStateChange(int requestCode, EventInformation event) {
            runOnResume(new DoItOnResume() {
                @Override
                public void doIt() {
                    mAdapter.notifyDataSetChanged();
                    updateTargetBabyData();
                }
            });
        }

        @Override
        public void onQueryRange(int requestCode, ArrayList<EventInformation> eventArrayList, int[] indexs) {
            runOnResume(new DoItOnResume() {
                @Override
                public void doIt() {
                    // Closes the dialog opened by showProgress in onClickRefresh.
                    hideProgress();
                }
            });
        }

        @Override
        public void onQueryV2(int code, int start, int end, boolean isForward, boolean eof, BabyEvent.RangeDate dateRange) {

        }
    }

    /**
     * Opens the tapped event according to its type. Positions whose GroupIndex is null or has
     * index -1 are not event rows and are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupIndex index = mAdapter.getGroupIndexByIndex(position);
        if (index == null || index.index == -1) {
            // Invalid selection
            return;
        }
        // The section number gives the event type, and index picks the event within that type's
        // list.
        EventInformation event = getSectionEvents(index.header).get(index.index);
        // Events stored in an old format are stopped here with an upgrade prompt, before any
        // type-specific screen is opened.
        if (Event.sInstance.isOldEventVersion(event._event)) {
            showUpgradeEventAlert();
            return;
        }
        if (event._type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
            startViewPhotoFragment(mBabyId, event);
        } else if (event._type == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
            startViewVideoActivity(mBabyId, event);
        } else if (event._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()) {
            showRollCallDialog(event);
        } else {
            // Types that valueOf cannot resolve, or that resolve to the _xxEnd entry, lead to an
            // update prompt. Known types that are not registered with the event UI creator do
            // nothing on tap.
            ItofooProtocol.BabyEvent babyEvent = ItofooProtocol.BabyEvent.valueOf(event._type);
            if (babyEvent == null || babyEvent == ItofooProtocol.BabyEvent._xxEnd) {
                showUnKnownEventAlert();
            } else if (ItofooApplication.sharedApplication().getEventUICreator().isEventTypeRegistered(babyEvent)) {
                // Registered types still need see permission before the detail screen opens.
                if (!EventOperation.checkEventSeePermission(event._type)) {
                    ZAlertViewFragment.newInstance(R.string.keeper_permission_event_forbidden_see)
                            .show(getFragmentManager(), "alert_no_permission_see_event");
                    return;
                }
                // Opens the existing event in its type's detail fragment, passing the list's date.
                EventBaseFragment fragment = EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(event._type), event, mDate, null);
                pushZFragment(fragment);
            }
        }
    }

    /**
     * Returns true for every event row, so a long press is consumed even when no menu appears. It
     * returns false only for positions that are not event rows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        GroupIndex index = mAdapter.getGroupIndexByIndex(position);
        if (index == null || index.index == -1) {
            // Invalid selection
            return false;
        }

        EventInformation event = getSectionEvents(index.header).get(index.index);
        // Without permission for the event's type the press is consumed silently.
        if (!EventOperation.checkEventPermission(event._type)) {
            return true;
        }
        if (event._type == ItofooProtocol.BabyEvent.CHARGE.getEvent()) {
            if (!EventOperation.checkEventSeePermission(event._type)) {
                return true;
            }
            // Removing "key" changes the listed event's JSON. As a result, deleteKeyEvent no
            // longer finds the key and deletes this event directly instead of showing the
            // apply-to-all alert.
            event._event.remove("key");
        }

        if (event._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()) {
            // Roll-call events can be changed only by users that RollCallData allows for the
            // event's author. Their "key" is dropped for the same reason as above.
            if (!RollCallData.getINSTANCE().canEdit(event._userId)) {
                return true;
            }
            event._event.remove("key");
        }
        showDeleteEventMenu(event);
        return true;
    }

    /**
     * Decides which of the two actions, delete and copy as survey, the event allows, and shows
     * them as a menu. When neither applies, nothing is shown.
     */
    private void showDeleteEventMenu(final EventInformation info) {
        boolean bDelete = EventOperation.canDelete(info);
        boolean draft = EventOperation.isDraft(info);
        boolean over120Hour = EventOperation.isOver72Hour(info);
        boolean keyEvent = EventOperation.isKeyEvent(info);
        boolean isCopy = false;
        // Deletion needs canDelete, plus at least one of these: the event is a draft, it is within
        // the time window, or it is not a key event. For example, a non-draft key event past the
        // window gives false, while the same event within the window gives true.
        if (bDelete && (draft || !over120Hour || !keyEvent)) {
            bDelete = true;
        } else {
            bDelete = false;
        }

        // 签到事件已生成事件时，只能删除草稿，不能删除已生成事件
        if (info._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()) {
            // Roll-call events add one more rule: a non-draft one past the window cannot be
            // deleted, even when it is not a key event.
            if (bDelete && !draft && over120Hour) {
                bDelete = false;
            }
        }

        // Copy is offered only for questionnaires. A user with no permission record is allowed;
        // otherwise the questionnaire entry permission decides.
        if (info._type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()) {
            KeeperPermission perm = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
            boolean permission = perm == null ? true : perm.isEventEntryEnable(ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent());
            if (permission) {
                isCopy = true;
            }
        }
        final int[] itemsArrIds;
        // The menu lists copy before delete when both apply.
        if (bDelete && isCopy) {
            itemsArrIds = new int[] { R.string.menu_survey_copy, R.string.delete };
        } else if (bDelete) {
            itemsArrIds = new int[] { R.string.delete };
        } else if (isCopy) {
            itemsArrIds = new int[] { R.string.menu_survey_copy };
        } else {
            return;
        }
        ZDialogFragment.MenuDialogFragment.newInstance(0, itemsArrIds, new OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                // Maps the chosen row back to its string id, because the menu's contents vary.
                int item = itemsArrIds[which];
                if (item == R.string.delete) {
                    // Reaching this line with a non-draft event past the window means bDelete was
                    // granted only because the event is not a key event. Instead of deleting, a
                    // deletion application is offered.
                    if (!draft && over120Hour) {
                        showOver72HourDialog(info);
                    } else {
                        // deleteKeyEvent returns true when it has shown its own confirmation,
                        // which then performs the delete. Otherwise the event is deleted here
                        // without further prompt.
                        if (!deleteKeyEvent(info)) {
                            BabyEvent.deleteEvent(mBabyInfo._babyid, info);
                        }
                    }
                } else if (item == R.string.menu_survey_copy) {
                    // Copying needs an unexpired community authorization; otherwise the
                    // authorization dialog is shown instead.
                    if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                        CommunityAuthDialogUtils.showCommunityAuthDialog (getActivity());
                        return;
                    }
                    Bundle args = new Bundle();
                    args.putBoolean("selectAll", true);
                    SelectMoreBabyFragment f = SelectMoreBabyFragment.newInstance(args, new SelectMoreBabyFragment.OnSelectedBabyListener() {
                        @Override
                        public void onSelectedBabyList(SelectMoreBabyFragment selectedFrag, ArrayList<Integer> babyIds) {
                            // A clone is handed on, so the field resets done in onSelectedBabyList
                            // are applied to the clone object.
                            EventInformation event = (EventInformation)info.clone();
                            RecordEventFragment.this.onSelectedBabyList(babyIds, event);
                        }
                    });
                    pushZFragment(f);
                }
            }
        }).show(getFragmentManager(), "deleteEventMenu");
    }

    /**
     * Asks whether to send a deletion application for an event past the time window. The message
     * text depends on which application is running, and confirming calls sendDeleteApply.
     */
    private void showOver72HourDialog (final EventInformation info) {
        final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name
                , BaseApplication.sharedApplication().isApplicationGuardianCare() ? R.string.delete_over_72_hour_for_toddler : R.string.delete_over_72_hour_for_guardian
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
     * Fails fast with a toast when there is no network. Otherwise it shows a progress dialog
     * delayed by 1000 ms and submits the application. The reply, success or not, is passed to
     * NegotiationUtils.showErrorAlert as a code worked out from the JSON and errorCode.
     */
    private void sendDeleteApply (final EventInformation info) {
        if (!Network.isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        ZProgressDialogFragment.showProgressDelay(this, "sendDeleteApply", false, 1000);
        NegotiationUtils.addEventType(info._communityId, mBabyInfo._babyid, info, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, final String jsonResult, final int errorCode) {
                runOnResume(new DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "sendDeleteApply");
                        int code = NegotiationUtils.getErrorCode(jsonResult, errorCode);
                        NegotiationUtils.showErrorAlert(RecordEventFragment.this, code);
                    }
                });
            }
        });
    }

    /**
     * Turns the copied questionnaire into a new local draft for the chosen children, then opens
     * the survey editor on top of the selection fragment. If that fragment can no longer be found
     * under its class-name tag, nothing happens.
     */
    public void onSelectedBabyList (ArrayList<Integer> babyIdList, EventInformation eventInfo) {
        SelectMoreBabyFragment fragment = (SelectMoreBabyFragment)getFragmentManager().findFragmentByTag(SelectMoreBabyFragment.class.getName());
        if (fragment == null) {
            return;
        }

        String title = BabyData.getInstance().getCommunity()._name;
        // Copies the boxed id list into the int array that SurveyFragment expects.
        int[] selectedBabyIds = new int[babyIdList.size()];
        for (int i = 0; i < babyIdList.size(); i++) {
            selectedBabyIds[i] = babyIdList.get(i);
        }
        // Resets the copy's identity and bookkeeping: no server id, time set to now, no create or
        // modify time, state Local, owned by the current user and community, not shared, tag 0 and
        // no key.
        eventInfo._eventId = 0;
        eventInfo._time = new GregorianCalendar(); // Current date time.
        eventInfo._modifyTime = null;
        eventInfo._createTime = null;
        eventInfo._state = EventInformation.EventState.Local;
        eventInfo._userId = Network.getInstance().getUserId();
        eventInfo._communityId = BabyList.getInstance().getCommunityId();
        eventInfo._shared = false;
        eventInfo._tag = 0;
        eventInfo._event.remove("key");
        // The copied questionnaire's end time is moved to tomorrow, and its "intention" field is
        // dropped.
        GregorianCalendar tomorrowDate = BabyEvent.getIntDate(CalendarUtility.getTomorrow(), false);
        JSONObject JSO = eventInfo._event.optJSONObject("questionnaire");
        JSO.remove("intention");

        Network.jsonObjectPut(JSO, "endtime", BabyEvent.createJSONObject(tomorrowDate));
        fragment.pushZFragment(SurveyFragment.newInstance(title, selectedBabyIds, eventInfo));
    }

    /**
     * Returns true when it has shown a confirmation alert, leaving the delete to that alert. Only
     * broadcast, questionnaire, arrival, leave, video and charge events that carry a "key" field
     * qualify. The first two use one message, and the other four use another.
     */
    private boolean deleteKeyEvent(final EventInformation info) {
        if (info._type == ItofooProtocol.BabyEvent.BROADCAST.getEvent()) {
            if (info._event.has("key")) {
                showOperAllAlert(info, R.string.event_broadcast_save_all);
                return true;
            }
        } else if (info._type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()) {
            if (info._event.has("key")) {
                showOperAllAlert(info, R.string.event_broadcast_save_all);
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
     * Deletes the event only when the user confirms; cancelling leaves it in place.
     */
    private void showOperAllAlert(final EventInformation info, int stringId) {
        ZAlertOkCancelFragment dlg = ZAlertOkCancelFragment.newInstance(R.string.app_name, stringId, null);
        dlg.setListener(new OnDialogButtonClickListener() {

            @Override
            public void doPositiveClick() {
                BabyEvent.deleteEvent(mBabyId, info);
            }

            @Override
            public void doNegativeClick() {
                // Nothing to do.
            }
        });
        dlg.show(getFragmentManager(), "delete_key_event_alert");
    }

    /**
     * Recounts the loaded events of each type and sends the counts to the target fragment, but
     * only when it is a RecordNotifyFragment. For example, mTypes [5, 7] with three events of type
     * 5 and none of type 7 sends {5→3, 7→0}.
     */
    private void updateTargetBabyData() {
        SparseIntArray mapCount = new SparseIntArray();
        for(int i = 0; i < mTypes.length(); ++i) {
            int t = mTypes.optInt(i);
            mapCount.put(t, mEventList.getEventsByType(t).size());
        }
        Fragment f = getTargetFragment();
        if (f instanceof RecordNotifyFragment) {
            ((RecordNotifyFragment)f).updateBabyEvents(mBabyId, mapCount);
        }
    }

	// Adapter

	private class EventGroupAdapter extends GroupListAdapter {

        /**
         * Caches a header's views, so a recycled header does not need to look them up again.
         */
        private final class ViewHolderHeader {
            TextView title;
            TextView detail;
            ImageView summary;
        }

		@Override
		public int numOfSections() {
			// One section per requested type, even when that type has no events today.
			return mTypes.length();
		}

		@Override
		public int numOfRowsInSection(int section) {
            int type = mTypes.optInt(section);
            return mEventList.getEventsByType(type).size();
		}

		@Override
		public View getSectionView(int section, View convertView, ViewGroup parent) {
            View view;
            ViewHolderHeader holder;
            // A new header's add-button listener reads the section from the button's tag rather
            // than from a captured variable. Because the tag is reset at every bind, a recycled
            // header always opens the add flow for its current section.
            if (convertView == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.babyeventlist_item_header, null);
                holder = new ViewHolderHeader();
                holder.title = view.findViewById(R.id.title);
                holder.detail = view.findViewById(R.id.detail);
                holder.summary = view.findViewById(R.id.summary);
                holder.summary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer sec = (Integer) v.getTag();
                        if (sec != null) {
                            onClickAddType(getSectionType(sec));
                        }
                    }
                });
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolderHeader) view.getTag();
            }

            int type = getSectionType(section);
            final int requireCount = mMapCount.get(type);
            int title = getSectionName(section);
            int currentCount = getSectionEventCount(section);
            // Example: with 2 events against a required 3, the title reads "Name (2/3)" in red. At
            // 3 or more it reads "Name (3)" in gray. A type with no required count is always gray.
            boolean completed = currentCount >= requireCount;
            if (completed) {
                String title_str = getString(title) + " (" + currentCount+")";
                holder.title.setText(title_str);
                holder.title.setTextColor(getResources().getColor(R.color.gray));
            } else {
                String title_str = getString(title) + " (" + currentCount + "/" + requireCount + ")";
                holder.title.setText(title_str);
                holder.title.setTextColor(getResources().getColor(R.color.red));
            }
            // Cleared first because a recycled header may still hold another type's totals. Only
            // the three types below fill this line.
            holder.detail.setText(null);

            if (type == ItofooProtocol.BabyEvent.DRINKMILK.getEvent()) {
                int vol = 0;
                for (final EventInformation event : getSectionEvents(section)) {
                    // Adds up the "vol" value of every milk event; events without one count as 0.
                    vol += event._event.optInt("vol");
                }
                holder.detail.setText(String.format(getString(R.string.event_statistic_milk_detail), vol));

            } else if (type == ItofooProtocol.BabyEvent.BREAST.getEvent()) {
                boolean zero = true;
                long timeSpaceOfNurse = 0;
                for (final EventInformation event : getSectionEvents(section)) {
                    JSONObject jsonObject = event._event.optJSONObject("duration");
                    if (jsonObject != null) {
                        // For each event, left plus right is integer-divided by 60 before it is
                        // added to the total. zero stays true unless at least one event's sum
                        // reaches 60. For example, left 50 and right 40 give 90, which adds 1 and
                        // clears zero.
                        int minute = jsonObject.optInt("left") + jsonObject.optInt("right");
                        if (minute >= 60) {
                            zero = false;
                        }
                        timeSpaceOfNurse += (minute / 60);
                    }
                }
                String hour = getString(R.string.event_nurse_hour);
                String minuteStr = getString(R.string.event_nurse_min);
                String timeSpace = "";
                // With no events the text is zero minutes. When every event's sum stays below 60,
                // the less-than-one-minute text is used instead.
                if (getSectionEvents(section).isEmpty()) {
                    timeSpace = "0" + minuteStr;
                } else if (zero){
                    timeSpace = getString(R.string.event_nurse_less_then_one_minute);
                } else {
                    // Splits the total into hours and minutes, leaving out the hour part when it
                    // is 0. For example, a total of 75 gives 1 hour 15 minutes, and a total of 45
                    // gives 45 minutes.
                    long h = timeSpaceOfNurse /60;
                    long m = timeSpaceOfNurse % 60;
                    timeSpace = (h > 0 ? String.format("%d", h) + hour : "") +
                            (m >= 0 ? String.format("%d", m) + minuteStr : "");
                }
                holder.detail.setText(String.format(getString(R.string.event_statistic_breast_detail), timeSpace));
            } else if (type == ItofooProtocol.BabyEvent.SLEEP.getEvent()) {
                long timeSpaceOfSleep = 0;
                for (final EventInformation event : getSectionEvents(section)) {
                    boolean showTime = Network.parseBooleanExValue(event._event, "showtime", false);
                    // Only sleep events whose "showtime" flag is true count toward the total. The
                    // minutes between time1 and time2 come from SleepFragment's helper.
                    if (!showTime) continue;
                    GregorianCalendar startTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(event._event, "time1"));
                    GregorianCalendar endTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(event._event, "time2"));
                    timeSpaceOfSleep += SleepFragment.getSleepMinutesBetween(startTime, endTime);
                }
                String hour = getString(R.string.event_nurse_hour);
                String minuteStr = getString(R.string.event_nurse_min);
                String timeSpace = "";
                if (getSectionEvents(section).isEmpty()) {
                    timeSpace = "0" + minuteStr;
                } else {
                    long h = timeSpaceOfSleep / 60;
                    long m = timeSpaceOfSleep % 60;
                    timeSpace = (h > 0 ? String.format("%d", h) + hour : "") +
                            (m >= 0 ? String.format("%d", m) + minuteStr : "");
                }
                holder.detail.setText(String.format(getString(R.string.event_statistic_breast_detail), timeSpace));
            }

            // The visibility and icon are reset at every bind, because recycled headers may keep
            // the red tint or the visible state from their last section.
            holder.summary.setVisibility(View.INVISIBLE);
            holder.summary.setImageResource(R.drawable.listadd);
            if (!completed) {
                // mutate() gives this drawable its own state, so the red tint does not spread to
                // other users of the same resource.
                Drawable listadd = ContextCompat.getDrawable(requireContext(), R.drawable.listadd).mutate();
                Drawable wrapped = DrawableCompat.wrap(listadd);
                DrawableCompat.setTint(wrapped, Color.RED);
                holder.summary.setImageDrawable(wrapped);
            }
            holder.summary.setTag(section);
            // The button becomes visible only when shouldShowAddButton allows it; otherwise it
            // stays invisible but still takes up space.
            if (shouldShowAddButton(section)) {
                holder.summary.setVisibility(View.VISIBLE);
            }
            return view;
		}

		@Override
		public View getSectionRowView(final GroupIndex index, View convertView, ViewGroup parent) {
            // Looks up the event for this row. The events list is also passed to the cell builder,
            // and tapping the cell's tag opens the review flow for that event.
            int type = mTypes.optInt(index.header);
            final ArrayList<EventInformation> events = mEventList.getEventsByType(type);
            final EventInformation event = events.get(index.index);
            return BabyEventListCell.createCellView(convertView, getActivity(), mBabyInfo, event, true, new BabyEventListCell.IEventTag() {
				@Override
				public void onClickEventTag(View v) {
					showReviewAlert(v, event);
				}
			}, events);
		}

		@Override
		public Object getItem(int position) {
			// This fragment looks up items through getGroupIndexByIndex and getSectionEvents,
			// never through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}

    private int getSectionType(int section) {
        // JSONArray.optInt returns 0 for an index past the end of the array.
        return mTypes.optInt(section);
    }

	private int getSectionName(int section) {
        int type = getSectionType(section);
		// Returns the string resource id of the type's primary title, not the text itself.
		return Event.getEventObjectByTypeNonNull(ItofooProtocol.BabyEvent.valueOf(type)).getPrimaryTitle();
	}

	private ArrayList<EventInformation> getSectionEvents(int section) {
        int type = getSectionType(section);
		return mEventList.getEventsByType(type);
	}

    private int getSectionEventCount(int section) {
        return getSectionEvents(section).size();
    }

    /**
     * Checks are applied in order. A user-defined type needs at least one community template. A
     * permission record, when there is one, must allow entry of this type. After that, the first
     * summary item containing the type decides, through its auto-hide flag. The default is to show
     * the button.
     */
    private boolean shouldShowAddButton(int section) {
        final int type = mTypes.optInt(section);
        if (type == ItofooProtocol.BabyEvent.USERDEFINE.getEvent()) {
            if (EventTemplate.sInstance.getCommunityTemplates().isEmpty()) {
                return false;
            }
        }

        KeeperPermission perm = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
        if (perm != null) {
            if (!perm.isEventEntryEnable(type)) {
                return false;
            }
        }

        ItofooProtocol.BabyEvent et = ItofooProtocol.BabyEvent.valueOf(type);
        for (Summary.SummaryItemObject sioObj : mSummary.sioArrayList) {
            Summary.SummaryEventObject seObj = sioObj.getEventByType(et);
            if (seObj == null) continue;
            // Only the first summary item that contains the type is consulted; later items are
            // never checked.
            return !seObj.getAutoHide();
        }

        return true;
    }

    /**
     * Permission and community authorization are checked before anything opens. Photos go to the
     * photo editor, videos to the capture/pick menu and user-defined events to a table fragment.
     * Every other type opens an empty detail fragment for a new event on mDate.
     */
    private void onClickAddType(int type) {
        if (!EventOperation.checkEventPermission(type)) {
            EventPermission.showPermissionAlert(getFragmentManager());
            return;
        }
        if (CommunityAuthHelper.getInstance().isAuthExpired()) {
            CommunityAuthDialogUtils.showCommunityAuthDialog (getActivity());
            return;
        }

        if (type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
            startEditPhotoActivity(mBabyId, null, mDate);
        } else if (type == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
            chooseVideoMenu();
        } else if (type == ItofooProtocol.BabyEvent.USERDEFINE.getEvent()) {
            chooseTableMenu();
        } else {
            EventBaseFragment fragment = EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(type), null, mDate, null);
            pushZFragment(fragment);
        }
    }

    /**
     * Builds a one-line message from the event's time in the device's time format. When the event
     * has a class name, it is appended, followed by the author's name in parentheses when one
     * exists.
     */
    private void showRollCallDialog(EventInformation event) {
        JSONObject obj = Network.parseJSONObjectValue(event._event, "class");
        String classname = Network.parseStringValue(obj, "classname", null);
        java.text.DateFormat format = DateFormat.getTimeFormat(getActivity());
        String time = format.format(event._time.getTime());
        if (!TextUtils.isEmpty(classname)) {
            time = time + " " + classname;
            if (!TextUtils.isEmpty(event._username)) {
                time = time + " ( " + event._username + " )";
            }
        }

        showAlert(time);
    }

    private void startViewPhotoFragment(int babyId, EventInformation event) {
        Intent i = new Intent();
        i.setClass(getActivity(), ViewPhotoActivity.class);
        i.putExtra("args", ViewPhotoFragment.createArguments(babyId, event));
        startActivity(i);
    }

    private void startEditPhotoActivity (int babyId, EventInformation babyEvent, GregorianCalendar date) {
        Intent i = new Intent();
        i.setClass(getActionBarBaseActivity(), EditPhotoActivity.class);
        i.putExtra("args", EditPhotoFragment.createArguments(babyId, babyEvent, date));
        startActivity(i);
    }

    /**
     * Menu item 0 records a new video and item 1 picks an existing one. Each starts only after its
     * permission is granted. The request codes 2001 and 2002 are routed back through
     * onActivityResult.
     */
    protected void chooseVideoMenu() {
        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video, new OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                int trialAssets = Network.getInstance().getTrial();
                                if (trialAssets == 1) {
                                    // For trial accounts, the trial tips dialog is marked as not
                                    // to be shown again.
                                    SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                }
                                 // The output file is stored before launch, because the camera
                                 // result carries no path. It is kept across recreation by
                                 // onSaveInstanceState.
                                 mCaptureVideoOutFile = VideoCapture.getOutputMediaFile();
                                 Intent intent = VideoCapture.buildCaptureVideoIntent(mCaptureVideoOutFile);

                                startActivityForResult(intent, 2001);
                            }
                        });
                        break;
                    }
                    case 1: {
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                int trialAssets = Network.getInstance().getTrial();
                                if (trialAssets == 1) {
                                    SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                }

                                Intent intent = VideoCapture.buildSelectVideoIntent();
                                startActivityForResult(intent, 2002);
                            }
                        });
                        break;
                    }
                }
            }
        }).show(getFragmentManager(), "getVideoMenu");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the two video request codes; everything else, including 1002 from
        // startEditVideo, goes to the superclass.
        if (requestCode == 2001) {
            videoFromCamera(resultCode, data);
        } else if (requestCode == 2002) {
            videoFromSelect(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void videoFromCamera(int resultCode, Intent data) {
        // A cancelled capture returns here before mCaptureVideoOutFile is cleared, so only a
        // successful result resets it.
        if (resultCode != Activity.RESULT_OK) return;
        if (mCaptureVideoOutFile != null) {
            String msg = "Video saved to:\n" + mCaptureVideoOutFile;
            Log.d("BaseFragment-LifeCycle", msg);

            startEditVideo(mBabyId, mCaptureVideoOutFile);
        }
        mCaptureVideoOutFile = null;
    }

    /**
     * A picked video must resolve to a file path, be recognised as a video and last no more than
     * 30, as measured by getVideoDuration. Each failure shows its own toast, while a URI that
     * converUri turns into null is ignored silently.
     */
    private void videoFromSelect(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        Uri uri = data.getData();
        uri = MediaStoreUtility.converUri(uri);
        if (uri != null) {
            String filePath = VideoCapture.getPath(getActivity(), uri);
            if (filePath != null) {
                if (!VideoCapture.isVideoFile(filePath)) {
                    Toast.makeText(getActivity(), R.string.video_not_video_file, Toast.LENGTH_LONG).show();
                    return;
                }
                if (VideoCapture.getVideoDuration(getActivity(), uri) > 30) {
                    Toast.makeText(getActivity()
                            , String.format(getString(R.string.video_too_long), 30)
                            , Toast.LENGTH_LONG).show();
                    return;
                }

                startEditVideo(mBabyId, uri);
            } else {
                Toast.makeText(getActivity(), R.string.video_open_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startEditVideo(int babyId, Uri uri) {
        Intent i = new Intent();
        i.setClass(getActivity(), EditVideoActivity.class);
        i.putExtra("args", EditVideoFragment.createArguments(babyId, uri, mDate));
        // Launched with request code 1002, whose result onActivityResult passes to the superclass.
        startActivityForResult(i, 1002);
    }

    private void startViewVideoActivity(int babyId, EventInformation event) {
        // The viewer receives whether the event can be edited, as decided by EventOperation.
        boolean editable = EventOperation.canEditable(event);
        Intent i = new Intent();
        i.setClass(getActivity(), ViewVideoActivity.class);
        i.putExtra("args", VideoViewFragment.createArguments(babyId, event, editable));
        startActivity(i);
    }

    private void chooseTableMenu() {
        // Takes the last community template and opens the table editor with it; with no templates
        // nothing happens.
        ArrayList<String> templateArrayList = EventTemplate.sInstance.getCommunityTemplates();
        if (templateArrayList.isEmpty()) {
            return;
        }

        String tplName = templateArrayList.get(templateArrayList.size()-1);
        pushTableFragment(tplName);
    }

    private void pushTableFragment(String tplName) {
        // Checks user-defined permission again, because this method is reached from
        // chooseTableMenu.
        if (!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.USERDEFINE.getEvent())) {
            EventPermission.showPermissionAlert(getFragmentManager());
            return;
        }
        TableFragment fragment = TableFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.USERDEFINE, null, mDate, this, tplName);
        pushZFragment(fragment);
    }

    private void showUnKnownEventAlert() {
        ZAlertOkCancelFragment dlg = ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_app_needupdate
                , R.string.update, R.string.cancel, new OnDialogButtonClickListener() {

                    @Override
                    public void doPositiveClick() {
                        // The update button opens the app's detail page through PackageUtility.
                        PackageUtility.launchAppDetail(getActivity().getApplicationContext(), null);
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                });

        dlg.show(getFragmentManager(), "unknown_event_alert");
    }

    /**
     * Shown for events stored in an old format. It offers the same update action as the
     * unknown-event alert.
     */
    private void showUpgradeEventAlert() {
        ZAlertOkCancelFragment dlg = ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_upgrade_app
                , R.string.update, R.string.cancel, new OnDialogButtonClickListener() {

                    @Override
                    public void doPositiveClick() {
                        PackageUtility.launchAppDetail(getActivity().getApplicationContext(), null);
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                });
        dlg.show(getFragmentManager(), "upgrade_event_alert");
    }

    private void showAlert(final String msg) {
        ZAlertDialogFragment.newInstance(msg, null).show(getFragmentManager(), "show_msg_alert");
    }

    /**
     * Users without audit permission see only an explanatory alert. Unit managers choose between
     * the day's events and all events from a popup, while other users go straight to the day's
     * review.
     */
    private void showReviewAlert(View clickView, final EventInformation event) {
        if (!EventOperation.isSelfHasAuditPermission()) {
            ZDialogFragment.showAlert(RecordEventFragment.this, R.string.event_review_alert, "event_review_alert");
            return;
        }
        if (com.velvivex.toddlercare.data.event.EventOperation.isUnitManager()) {
            // 单元经理（班级管理）
            // 弹出提示框选择"审核本日事件"或者"审核全部事件"
            View mPopupWindowView = getLayoutInflater().inflate(R.layout.layout_pop_review, null);
            TextView audit_day = (TextView) mPopupWindowView.findViewById(R.id.tv_review_day);
            TextView audit_all = (TextView) mPopupWindowView.findViewById(R.id.tv_review_all);
            final PopupWindow popupWindow = new PopupWindow(mPopupWindowView,
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(true);
            // Places the popup 20 dp to the right of and 64 dp above the drop-down position below
            // the tapped tag.
            popupWindow.showAsDropDown(clickView, WidgetUtility.dp2px(RecordEventFragment.this.getActivity(), 20), -WidgetUtility.dp2px(RecordEventFragment.this.getActivity(), 64), Gravity.TOP | Gravity.START);
            audit_day.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    showReviewDialog(event, true);
                }
            });
            audit_all.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    showReviewDialog(event, false);
                }
            });
        } else {
            // 只能提交"审核本日事件"
            showReviewDialog(event, true);
        }
    }

    /**
     * The flag picks the message: true uses the day text and false the community text. The date
     * comes from the event that was tapped, not from mDate.
     */
    private void showReviewDialog(final EventInformation event, final boolean reviewAllDayEvent) {
        int alertTxtId = reviewAllDayEvent ? R.string.event_review_cando_alert : R.string.event_review_cando_community_alert;
        final GregorianCalendar date = event.getEventDate();
        ZAlertOkCancelFragment dlg = ZAlertOkCancelFragment.newInstance(R.string.app_name
                , alertTxtId, R.string.event_review_send, R.string.cancel, new OnDialogButtonClickListener() {

                    @Override
                    public void doPositiveClick() {
                        reviewEventInDate(date, reviewAllDayEvent);
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                });
        dlg.show(requireFragmentManager(), "event_review_alert");
    }

    /**
     * Collects the loaded events of that date whose tag is -2. When there are none, nothing is
     * sent and no message appears. Otherwise it shows a progress dialog delayed by 300 ms and
     * submits them.
     */
    private void reviewEventInDate(GregorianCalendar date, boolean reviewAllDayEvent) {
        ArrayList<EventInformation> eventList = mEventList.getEventsOfDayByTag(date, -2);
        if (eventList == null || eventList.isEmpty()) return;

        ZProgressDialogFragment.showProgressDelay(this, "event_review_progress", false, 300);
        EventReview.reviewEventsInDate(BabyData.getInstance().getCommunityId(), mBabyId, eventList, date, reviewAllDayEvent, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String jsonResult, final int errorCode) {
                runOnResume(new DoItOnResume() {
                    @Override
                    public void doIt() {
                ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "event_review_progress");
                // errorCode 0 shows success, and 1074 maps to the already-reviewed message. Any
                // other code shows the generic failure toast.
                if (errorCode == 0) {
                    Toast.makeText(getActivity(), R.string.event_review_send_success, Toast.LENGTH_LONG).show();
                } else {
                    int id;
                    switch (errorCode) {
                        case 1074:
                            id = R.string.event_review_send_already_reviewed;
                            break;
                        default:
                            id = R.string.event_review_send_fail;
                            break;
                    }
                    Toast.makeText(getActivity(), id, Toast.LENGTH_LONG).show();
                }
                    }
                });
            }
        });
    }

}
