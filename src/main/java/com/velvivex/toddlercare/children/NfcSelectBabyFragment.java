/*
 * Lets a user choose which children receive an event, a video or a photo distribution, either
 * within one class or across the whole community when the class id is not positive, and passes the
 * chosen ids on to the next step. When the view is first shown on a given day, it posts two
 * community queries for absence and leave records and parses both replies into per-child maps.
 * Once both queries have succeeded, it selects every child except those found in either map. A
 * custom action bar holds Cancel, a Done(n) button and a select-all/deselect segment control, and
 * list taps and class checkboxes in the inner adapter keep all of them in step with mSelectedList.
 * Done dispatches by event type to a video capture or pick flow, a photo distribution flow, or an
 * event editor fragment, and activity results and CropHandler callbacks complete those flows.
 */
package com.velvivex.toddlercare.children;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.EditVideoActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EditVideoFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.Department;
import com.velvivex.toddlercare.data.PhotoDistribute;
import com.velvivex.toddlercare.event.EventPermission;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcSelectBabyFragment extends ZFragment implements CropHandler {
    /**
     * Argument key for the event type code, which onViewCreated and onClickSave compare against
     * ItofooProtocol.BabyEvent values.
     */
    public static final String ARGS_KEY_TYPE = "type";
    /**
     * Argument key for the class id; every branch in this fragment treats a value above zero as
     * one class and anything else as the whole community.
     */
    public static final String ARGS_KEY_DEPARTID = "departid";

    /**
     * Calendar of the day the absence and leave maps were last loaded; onViewCreated compares its
     * day-of-year with today to decide whether to query again.
     */
    private GregorianCalendar mCalendar;
    /**
     * When true, the next call to selectAllExcept rebuilds the selection from the roster once both
     * queries have succeeded; that rebuild sets it back to false.
     */
    private boolean isDefaultAll = false;
    /**
     * Counts successful query replies from both queries together, so a value of 2 or more means
     * both the absence and the leave replies have arrived.
     */
    private int isQueryCount = 0;
    /**
     * Selected child ids, boxed as Integer, so removing by value needs Integer.valueOf while
     * remove(int) removes by position.
     */
    private ArrayList<Integer> mSelectedList = new ArrayList<Integer>();
    /**
     * Keyed by child id, holding the earliest absence record per child as kept by addEventMap.
     */
    private Map<Integer, EventInformation> mAbsenceMap = new HashMap<Integer, EventInformation>();
    /**
     * Keyed by child id, holding the earliest leave record per child; a child in either map gets
     * the absence icon and is left out of the default selection.
     */
    private Map<Integer, EventInformation> mAskforleaveMap = new HashMap<Integer, EventInformation>();

    private NfcSelectBabyAdapter mAdapter;

    private int eventType;
    private int departid;

    private SegmentControl mSegControl;

    private Button btnOk;
    private ListView listView;

    /**
     * Last segment id the listener acted on; a repeated callback with the same id is ignored.
     */
    private int mCheckedId;

    private TextView tv_event;

    /**
     * Picker settings shared with CropHelper: no cropping, multiple selection, capped at
     * multipleLimited.
     */
    private CropParams mCropParams;
    /**
     * Camera output target for a pending video capture; cleared once the capture result is
     * handled.
     */
    private Uri mCaptureVideoOutFile = null;
    private String mCaptureTitle = null;
    /**
     * Recipients and title for a video capture or pick, kept in fields so they are still available
     * when the activity result arrives, including after the fragment is recreated.
     */
    private int[] mCaptureBabies = null;
    /**
     * Recipients for a pending photo distribution, read back in onPhotoCropped after the picker
     * returns.
     */
    private int[] mPhotoCaptureBabies = null;

    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    private static final String ARG_KEY_CAPTURE_VIDEO_OUT_FILE = "arg_key_capture_video_out_file";
    private static final String ARG_KEY_CAPTURE_VIDEO_BABIES = "arg_key_capture_video_babies";
    private static final String ARG_KEY_CAPTURE_VIDEO_TITLE = "arg_key_capture_video_title";
    private static final String ARG_KEY_PHOTO_CAPTURE_BABIES = "arg_key_photo_capture_babies";

    /**
     * Builds the fragment with its event type and class id stored in arguments, so both values are
     * restored by the framework after recreation.
     */
    public static NfcSelectBabyFragment newInstance(int type, int departid) {
        NfcSelectBabyFragment fragment = new NfcSelectBabyFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_KEY_TYPE, type);
        bundle.putInt(ARGS_KEY_DEPARTID, departid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The -2 default acts as "no type", the same sentinel parseEvents uses; -1 for the class
        // id falls into the whole-community branch.
        eventType = getArguments().getInt(ARGS_KEY_TYPE, -2);
        departid = getArguments().getInt(ARGS_KEY_DEPARTID, -1);
        // The crop settings are rebuilt on each creation, and only the pending picker uri is
        // restored from saved state below.
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = true;
        mCropParams.multipleLimited = 99;
        // These restore the capture state written by onSaveInstanceState, so a camera or picker
        // result can still be routed after the process or fragment is recreated.
        if (savedInstanceState != null) {
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
            mCaptureVideoOutFile = savedInstanceState.getParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE);
            mCaptureBabies = savedInstanceState.getIntArray(ARG_KEY_CAPTURE_VIDEO_BABIES);
            mCaptureTitle = savedInstanceState.getString(ARG_KEY_CAPTURE_VIDEO_TITLE);
            mPhotoCaptureBabies = savedInstanceState.getIntArray(ARG_KEY_PHOTO_CAPTURE_BABIES);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each value is written only when present, so restoring from a bundle that lacks a key
        // leaves that field null.
        if (mCropParams.uri != null) {
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }
        if (mPhotoCaptureBabies != null) {
            outState.putIntArray(ARG_KEY_PHOTO_CAPTURE_BABIES, mPhotoCaptureBabies);
        }
        // Babies and title are saved with a pending camera output file, or alone once a gallery
        // pick has set them.
        if (mCaptureVideoOutFile != null || mCaptureBabies != null) {
            outState.putParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE, mCaptureVideoOutFile);
            outState.putIntArray(ARG_KEY_CAPTURE_VIDEO_BABIES, mCaptureBabies);
            outState.putString(ARG_KEY_CAPTURE_VIDEO_TITLE, mCaptureTitle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates; the widgets are looked up in onViewCreated.
        return inflater.inflate(R.layout.layout_baby_select_nfc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This must run before any selection code, because it assigns btnOk and mSegControl, which
        // showSelectedCount and selectAllExcept use.
        setActionBarSelection();

        tv_event = (TextView) view.findViewById(R.id.tv_event);
        listView = (ListView) view.findViewById(R.id.listView);

        GregorianCalendar cal = new GregorianCalendar();
        // Reloading happens only on the first show or when the day of the year has changed, so
        // returning to this screen on the same day reuses the existing maps and selection.
        if (mCalendar == null || mCalendar.get(GregorianCalendar.DAY_OF_YEAR) != cal.get(GregorianCalendar.DAY_OF_YEAR)) {
            // Stale maps are emptied before the new queries are sent, so rows drawn in the
            // meantime show no absence icon.
            mAbsenceMap.clear();
            mAskforleaveMap.clear();
            mCalendar = cal;
            queryAbsence(mCalendar);
            queryAskforleave(mCalendar);
        }

        String event = "";
        // The photo type has its own heading string; every other type takes its primary title from
        // the Event registry.
        if (eventType == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
            event = getString(R.string.event_list_distribute_short);
        } else {
            event = getString(Event.getEventObjectByTypeNonNull(ItofooProtocol.BabyEvent.valueOf(
                    eventType)).getPrimaryTitle());
        }
        tv_event.setText(event + " - " + getString(R.string.event_send_object));
        // A new adapter is created on each view creation, and the query callbacks notify whichever
        // adapter is current.
        mAdapter = new NfcSelectBabyAdapter(this);
        listView.setAdapter(mAdapter);
        // An empty selection marks the default-all mode, so the query replies fill the list; a
        // selection kept across view recreation is left as it is.
        if (mSelectedList.size() == 0) {
            isDefaultAll = true;
        }
    }

    /**
     * Posts the absence query for the community covering the given day; the reply is parsed into
     * mAbsenceMap and then drives the default selection.
     */
    private void queryAbsence(GregorianCalendar mCalendar) {
        JSONObject object = new JSONObject();
        try {
            // 現在社區
            int curCommunityid = BabyData.getInstance().getCommunityId();
            if (curCommunityid == 0) {
                curCommunityid = SPUtility.getInt("selectedCommunityid");
            }
            object.put("communityid", curCommunityid);
            JSONObject range = new JSONObject();
            // Both range ends come from the same calendar, with getIntDate given true for date1
            // and false for date2.
            range.put("date1",
                    BabyEvent.createJSONObject(BabyEvent
                            .getIntDate(mCalendar, true)));
            range.put("date2",
                    BabyEvent.createJSONObject(BabyEvent
                            .getIntDate(mCalendar, false)));
            object.put("range", range);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Network.getInstance().postCommunityTask(
                ItofooProtocol.RequestCommand.QUERYABSENCE.getCommand(),
                "kidsrun/service", object,
                BabyList.getInstance().getCommunityId(),
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long taskId, String taskName,
                                           final JSONObject jsonObj, final int error) {
                        // The handling is deferred through runOnResume so that maps and views are
                        // only touched while the fragment is resumed.
                        runOnResume(new DoItOnResume() {
                            @Override
                            public void doIt() {
                                // On error, the map and counter stay unchanged, but the list is
                                // still refreshed.
                                if (error == 0) {
                                    isQueryCount++;
                                    // The absence map is cleared before parsing so that a repeated
                                    // reply replaces the old entries instead of merging with them;
                                    // parseEvents routes each record by its type.
                                    mAbsenceMap.clear();
                                    parseEvents(jsonObj);
                                    selectAllExcept();
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    /**
     * Builds the same query body as queryAbsence but sends the leave command, so its reply lands
     * in mAskforleaveMap through the shared parser.
     */
    private void queryAskforleave(GregorianCalendar mCalendar) {
        JSONObject object = new JSONObject();
        try {
            object.put("communityid", BabyData.getInstance().getCommunityId());
            JSONObject range = new JSONObject();
            range.put("date1",
                    BabyEvent.createJSONObject(BabyEvent
                            .getIntDate(mCalendar, true)));
            range.put("date2",
                    BabyEvent.createJSONObject(BabyEvent
                            .getIntDate(mCalendar, false)));
            object.put("range", range);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Network.getInstance().postCommunityTask(
                ItofooProtocol.RequestCommand.QUERYASKFORLEAVE.getCommand(),
                "kidsrun/service", object,
                BabyList.getInstance().getCommunityId(),
                new Network.OnOpResult() {

                    @Override
                    public void onOpResult(long taskId, String taskName,
                                           final JSONObject jsonObj, final int error) {
                        runOnResume(new DoItOnResume() {
                            @Override
                            public void doIt() {
                                if (error == 0) {
                                    isQueryCount++;
                                    // Only the leave map is cleared here, and records of the
                                    // absence type in this reply would still go to mAbsenceMap
                                    // through addEventMap.
                                    mAskforleaveMap.clear();
                                    parseEvents(jsonObj);
                                    selectAllExcept();
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    /**
     * Walks the events array of a reply and files each record that passes the filters, keyed by
     * child, through addEventMap. An empty or missing array adds nothing.
     */
    private void parseEvents(JSONObject json) {
        JSONArray events = Network.parseJSONArrayValue(json, "events");
        if (events != null && events.length() > 0) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject item = events.optJSONObject(i);
                if (item != null) {
                    JSONObject baby = Network.parseJSONObjectValue(item, "baby");
                    int eventid = Network.parseIntValue(item, "eventid", 0);
                    JSONObject event = Network.parseJSONObjectValue(item, "event");
                    // The record's own type is tried first and the nested event's type second; if
                    // neither has one, the record is skipped.
                    int type = item.optInt("type", -2);
                    if (-2 == type) {
                        if (event != null) {
                            type = event.optInt("type", -2);
                        }
                        // 靜態資料 type 沒有東西 or INVALID
                        if (-2 == type) {
                            continue;
                        }
                        // 幫item加上 type 增加辨識度
                        try {
                            // The resolved type is written back into the item so that the stored
                            // EventInformation data carries it.
                            item.put("type", type);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // 有取消的東西就別加到事件裡
                    if (event != null) {
                        JSONObject canceled = event.optJSONObject("canceled");
                        // A canceled object that has an id marks the record as withdrawn, so it is
                        // skipped.
                        if (canceled != null && canceled.has("id")) {
                            continue;
                        }
                    }
                    boolean shared = item.optBoolean("shared");
                    // 幼兒和eventid 需存在, 且不為分享事件
                    if (baby != null && eventid != 0 && !shared) {
                        int babyid = baby.optInt("babyid");
                        // A missing graduated flag counts as 0, so only children explicitly marked
                        // as graduated are dropped.
                        int graduated = baby.optInt("graduated", 0);
                        // 畢業生不 show出來
                        if (graduated == 0) {
                            EventInformation wrapper = new EventInformation();
                            // The event id is set before updateData, which then loads the
                            // remaining fields from the item.
                            wrapper._eventId = eventid;
                            wrapper.updateData(item);
                            addEventMap(babyid, type, wrapper);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a record under its child, keeping the one with the earlier _time when a child has
     * several; types other than absence and leave are ignored. For example, a leave at 10:00
     * followed by one at 08:00 for the same child leaves the 08:00 record stored.
     */
    private void addEventMap(int babyid, int type, EventInformation wrapper) {
        if (type == ItofooProtocol.BabyEvent.ABSENCE.getEvent()) {
            EventInformation storeEntry = mAbsenceMap.get(babyid);
            if (storeEntry == null) {
                mAbsenceMap.put(babyid, wrapper);
            } else {
                if (wrapper._time.before(storeEntry._time)) {
                    mAbsenceMap.put(babyid, wrapper);
                }
            }
        } else if (type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()) {
            EventInformation storeEntry = mAskforleaveMap.get(babyid);
            if (storeEntry != null) {
                if (wrapper._time.before(storeEntry._time)) {
                    mAskforleaveMap.put(babyid, wrapper);
                }
            } else {
                mAskforleaveMap.put(babyid, wrapper);
            }
        }
    }

    /**
     * Shows one alert describing why a child is marked. Absence takes precedence over leave, and
     * the text is the child's name, the class name in full-width parentheses when present, a
     * colon, and the formatted time range.
     */
    public void onAbsenceClick(int babyid, EventInformation absenceEntry,
                               EventInformation askforleaveEntry) {
        String msg = "";
        if (absenceEntry != null) {
            msg += Network.parseStringValue(absenceEntry._baby,
                    "babyname", "");
            String grade = Network.parseStringValue(absenceEntry._baby,
                    "depname", "");
            if (!TextUtils.isEmpty(grade)) {
                msg += "（" + grade + "）";
            }
            msg += " : ";
            String text = "";
            JSONArray time = Network.parseJSONArrayValue(absenceEntry._event, "time");
            // The absence record must carry exactly two time objects; otherwise the method returns
            // without showing any dialog.
            if (time == null || time.length() != 2) {
                return;
            }
            JSONObject time1 = time.optJSONObject(0);
            JSONObject time2 = time.optJSONObject(1);
            Object[] args = {getTimeRange(BabyEvent.parseDateTimeValue(time1), BabyEvent.parseDateTimeValue(time2))};
            text += getString(R.string.absence_today_text, args);
            msg += text;
        } else if (askforleaveEntry != null) {
            msg += Network.parseStringValue(askforleaveEntry._baby,
                    "babyname", "");
            String grade = Network.parseStringValue(askforleaveEntry._baby,
                    "depname", "");
            if (!TextUtils.isEmpty(grade)) {
                msg += "（" + grade + "）";
            }
            msg += " : ";
            String text = "";
            // A whole-day leave shows the whole-day label in place of a range; otherwise the range
            // comes from the event's time1 and time2 objects.
            if (Network.parseBooleanExValue(askforleaveEntry._event,
                    "wholeday", false)) {
                Object[] args = {getString(R.string.askforleave_wholeday)};
                text += getString(R.string.askforleave_today_text, args);
            } else {
                Object[] args = new Object[1];
                JSONObject time1 = Network.parseJSONObjectValue(askforleaveEntry._event, "time1");
                JSONObject time2 = Network.parseJSONObjectValue(askforleaveEntry._event, "time2");
                args[0] = getTimeRange(BabyEvent.parseDateTimeValue(time1), BabyEvent.parseDateTimeValue(time2));
                text += getString(R.string.askforleave_today_text, args);
            }
            msg += text;
        }

        // Both buttons do nothing and the dialog only informs; if neither entry is given, the
        // message is empty.
        ZDialogFragment.ZAlertDialogFragment dialog = ZDialogFragment.ZAlertDialogFragment.newInstance(msg, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
            }

            @Override
            public void doNegativeClick() {
            }
        });
        dialog.show(getFragmentManager(), "absence_time_dialog");
    }

    /**
     * Formats two calendars as "start ~ end" with as little detail as needed: time only on the
     * same day, month-day plus time within a year, and full year otherwise. For example, two times
     * on one day print as "08:00 ~ 12:30".
     */
    public String getTimeRange(GregorianCalendar date1, GregorianCalendar date2) {
        // The default-locale format is only a holder here, because a pattern is always applied
        // before formatting.
        SimpleDateFormat format = new SimpleDateFormat();
        if (date1.get(GregorianCalendar.YEAR) == date2.get(GregorianCalendar.YEAR)) {
            if (date1.get(GregorianCalendar.MONTH) == date2.get(GregorianCalendar.MONTH)) {
                if (date1.get(GregorianCalendar.DAY_OF_MONTH) == date2.get(GregorianCalendar.DAY_OF_MONTH)) {
                    format.applyPattern("HH:mm");
                }
                else {
                    format.applyPattern("MM-dd HH:mm");
                }
            } else {
                format.applyPattern("MM-dd HH:mm");
            }
        } else {
            format.applyPattern("yyyy-MM-dd HH:mm");
        }

        String dateString1 = format.format(date1.getTime());
        dateString1 = dateString1 + " ~ ";
        String dateString2 = format.format(date2.getTime());
        return dateString1 + dateString2;
    }

    /**
     * Builds the default selection while isDefaultAll is set. The first successful reply only
     * strips mapped children from the current list; the second refills from the roster and then
     * strips both maps. For example, a roster of 1 to 5 with 2 absent and 4 on leave yields [1, 3,
     * 5] and a Done(3) button.
     */
    private void selectAllExcept() {
        if (isDefaultAll) {
            // The refill waits until both replies have arrived, so it runs once with both maps
            // complete.
            if (isQueryCount >= 2) {
                isDefaultAll = false;
                mSelectedList.clear();

                int[] babies = null;
                if (departid > 0) {
                    babies = BabyData.getInstance().getBabiesByClassId(departid);
                } else {
                    babies = BabyData.getInstance().getAllBabyIds();
                }

                if (babies != null && babies.length > 0) {
                    for (int id : babies) {
                        mSelectedList.add(id);
                    }
                }
            }

            if (mAbsenceMap.size() > 0) {
                for (int id : mAbsenceMap.keySet()) {
                    // Integer.valueOf makes this remove by value; with a plain int,
                    // ArrayList.remove would treat the id as a position.
                    mSelectedList.remove(Integer.valueOf(id));
                }
            }
            if (mAskforleaveMap.size() > 0) {
                for (int id : mAskforleaveMap.keySet()) {
                    mSelectedList.remove(Integer.valueOf(id));
                }
            }
            // The segment is cleared because the resulting selection is neither all nor none of
            // the children.
            mSegControl.clearCheck();
            showSelectedCount();

            btnOk.setEnabled(mSelectedList.size() > 0);
        }
    }

    @Override
    public void onDestroyView() {
        // Restores the action bar title view that setActionBarSelection replaced, before the view
        // is torn down.
        super.restoreTitleCustomView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies the selection into an int array and names the recipients by class name, or by
     * community name for the whole community, then branches on the event type. Done is disabled
     * while the selection is empty, so this normally runs with at least one id.
     */
    private void onClickSave() {
        int size = mSelectedList.size();
        int[] babies = new int[size];
        String title;
        if (departid > 0) {
            // This assumes the class still exists in the shared data; its name is read directly.
            Department classInfo = BabyData.getInstance().getClassById(departid);
            title = classInfo._name;
        } else {
            title = BabyData.getInstance().getCommunityName();
        }

        for (int i = 0; i < mSelectedList.size(); i++) {
            babies[i] = mSelectedList.get(i);
        }

        if (eventType == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
            showVideoMenu(title, babies);
        } else if (eventType == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
            pushDistributePhoto(title, babies);
        } else {
            // Every type other than video and photo is converted back to a protocol event and
            // opened in the event editor.
            pushEventFragment(title, babies, ItofooProtocol.BabyEvent.valueOf(eventType));
        }
    }

    /**
     * Replaces the action bar with a selection bar: Cancel pops this fragment, Done calls
     * onClickSave, and the segment control selects or clears all children. It then syncs the
     * segment and button with the current selection.
     */
    private void setActionBarSelection() {
        // 自訂標題
        getActionBarBaseActivity().getActionBar().setCustomView(
                R.layout.actionbar_selection);
        View customView = getActionBarBaseActivity().getActionBar()
                .getCustomView();
        FrameLayout leftContainer = (FrameLayout) customView
                .findViewById(R.id.leftContainer);
        // 新增leftButton按鈕
        Button btnCancel = (Button) LayoutInflater.from(getActivity()).inflate(
                R.layout.btn_text, null);
        btnCancel.setText(R.string.cancel);
        // 新增之前清空原有的按鈕
        leftContainer.removeAllViews();
        leftContainer.addView(btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popSelfFragment();
            }
        });

        // 新增 rightButton 按鈕
        FrameLayout container = (FrameLayout) customView
                .findViewById(R.id.rightContainer);
        btnOk = (Button) container.findViewById(R.id.button);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickSave();
            }
        });

        mSegControl = (SegmentControl) customView
                .findViewById(R.id.segmentControl);
        // The segment is cleared before mCheckedId is read, so the listener starts from the
        // unchecked id and ignores a repeated callback for it.
        mSegControl.clearCheck();
        mCheckedId = mSegControl.getCheckedRadioButtonId();
        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int checkedId) {
                // The same id being reported again, including by the check calls below, does not
                // rebuild the selection.
                if (mCheckedId == checkedId) {
                    return;
                }
                mCheckedId = checkedId;
                switch (checkedId) {
                    case R.id.seg_selection_all: {
                        doSelectAll();
                        break;
                    }
                    case R.id.seg_selection_deselect: {
                        doDeselect();
                        break;
                    }
                }
                showSelectedCount();
            }
        };

        mSegControl.setOnCheckedChangeListener(listener);
        showSelectedCount();
        // These set the segment to match a selection that may have been kept from an earlier view;
        // with an empty roster, isAllSelected is true and the "all" segment is checked.
        if (isAllSelected()) {
            onSelectionAdd(true);
        } else if (isAllDeSelected()) {
            onSelectionRemove(true);
        } else {
            if (mSegControl != null) {
                mSegControl.clearCheck();
            }
        }
        final RadioButton btnSelectAll = (RadioButton) mSegControl.findViewById(R.id.seg_selection_all);
        final RadioButton btnDeselect = (RadioButton) mSegControl.findViewById(R.id.seg_selection_deselect);

        mSegControl.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // If the deselect label wraps past one line, both labels are shrunk to 13sp so the
                // two segments stay the same size.
                if (btnDeselect.getLineCount() > 1) {
                    btnSelectAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    btnDeselect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                }
            }
        });
    }

    /**
     * Shows the done label with the selection count, for example Done(3), and enables the button
     * only when at least one child is chosen; it does nothing before btnOk is assigned.
     */
    private void showSelectedCount() {
        if (btnOk != null) {
            btnOk.setText(getString(R.string.done) + "(" + mSelectedList.size()
                    + ")");
            btnOk.setEnabled(mSelectedList.size() > 0);
        }
    }

    /**
     * Empties the selection and redraws rows; the caller refreshes the count.
     */
    public void doDeselect() {
        mSelectedList.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the selection with the whole roster of the class or community, including absent
     * children, unlike the default built by selectAllExcept.
     */
    public void doSelectAll() {
        mSelectedList.clear();

        int[] babies = null;
        if (departid > 0) {
            babies = BabyData.getInstance().getBabiesByClassId(departid);
        } else {
            babies = BabyData.getInstance().getAllBabyIds();
        }

        if (babies != null && babies.length > 0) {
            for (int id : babies) {
                mSelectedList.add(id);
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True when every roster id is in the selection. A null or empty roster counts as all
     * selected, and extra ids in the selection do not affect the result.
     */
    public boolean isAllSelected() {
        int[] babies = null;
        if (departid > 0) {
            babies = BabyData.getInstance().getBabiesByClassId(departid);
        } else {
            babies = BabyData.getInstance().getAllBabyIds();
        }
        if (babies != null && babies.length > 0) {
            for (int id : babies) {
                if (mSelectedList.indexOf(id) == -1) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isAllDeSelected() {
        return mSelectedList.isEmpty();
    }

    /**
     * Checks "all" when the selection now covers the roster; otherwise clears the segment, since
     * the selection is partial.
     */
    public void onSelectionAdd(boolean isAll) {
        if (mSegControl == null) {
            return;
        }

        if (isAll) {
            mSegControl.check(R.id.seg_selection_all);
        } else {
            mSegControl.clearCheck();
        }
    }

    /**
     * Checks "deselect" when nothing is left selected; otherwise clears the segment.
     */
    public void onSelectionRemove(boolean isAll) {
        if (mSegControl == null) {
            return;
        }

        if (isAll) {
            mSegControl.check(R.id.seg_selection_deselect);
        } else {
            mSegControl.clearCheck();
        }
    }

    protected void onClickBaby(BabyInformation baby) {
        // indexOf boxes the id, so it matches by value; the position it returns is then used by
        // remove(int), which removes by index.
        int pos = mSelectedList.indexOf(baby._babyid);
        if (pos == -1) {
            mSelectedList.add(baby._babyid);
            mAdapter.notifyDataSetChanged();
            onSelectionAdd(isAllSelected());
        } else {
            mSelectedList.remove(pos);
            mAdapter.notifyDataSetChanged();
            onSelectionRemove(isAllDeSelected());
        }
        showSelectedCount();
    }

    /**
     * Opens the event editor for the chosen children after a permission check. The editor reports
     * back with request code 100, and that result pops this fragment too.
     */
    protected void pushEventFragment(String title, int[] babies,
                                     ItofooProtocol.BabyEvent babyEvent) {
        if (!EventOperation.checkEventPermission(babyEvent.getEvent())) {
            EventPermission.showPermissionAlert(this.getFragmentManager());
            return;
        }
        EventBaseFragment eventBase = EventBaseFragment.newInstance(title,
                babies, babyEvent);
        eventBase.setFragmentResult(new Callback() {
            @Override
            public void onFragmentResult(int requestCode, int resultCode,
                                         Intent data) {
                if (requestCode == 100) {
                    popSelfFragment();
                }
            }
        }, 100);
        this.pushZFragment(eventBase);
    }

    /**
     * Offers two video sources. Item 0 records a new video into a fresh output file (request
     * 2001), and item 1 picks an existing video (request 2002). Title and recipients are stored
     * only after permission is granted, just before the activity starts.
     */
    private void showVideoMenu(final String title, final int[] babies) {
        ZDialogFragment.MenuDialogFragment menudialog = ZDialogFragment.MenuDialogFragment.newInstance(null,
                R.array.menu_video, new ZDialogFragment.OnMenuClickListener() {

                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        mCaptureTitle = title;
                                        mCaptureBabies = babies;
                                        mCaptureVideoOutFile = VideoCapture
                                                .getOutputMediaFile();
                                        Intent radioIntent = VideoCapture
                                                .buildCaptureVideoIntent(mCaptureVideoOutFile);
                                        startActivityForResult(radioIntent,
                                                2001);
                                    }
                                });
                                break;
                            }
                            case 1: {
                                requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        mCaptureTitle = title;
                                        mCaptureBabies = babies;
                                        Intent radioIntent = VideoCapture
                                                .buildSelectVideoIntent();
                                        startActivityForResult(radioIntent,
                                                2002);
                                    }
                                });
                                break;
                            }
                        }
                    }
                });
        menudialog.show(getFragmentManager(), "getVideoMenu");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to CropHelper first, which feeds the photo picker's results to
        // onPhotoCropped. After that, each request code below is dispatched, and any other code
        // also goes to the superclass.
        CropHelper.handleResult(this, requestCode, resultCode, data);
        // A successful return from the video editor ends this selection screen as well.
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                popSelfFragment();
            }
        } else if (requestCode == 2001) {
            // 重新拍攝的影片
            videoFromCamera(resultCode, data);
        } else if (requestCode == 2002) {
            // 重新選取的影片
            videoFromSelect(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the recorded file to the editor only on success and only while an output file is
     * pending; the pending file is cleared either way, so it is no longer saved with the state.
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
     * Resolves the picked uri to a file path, rejects paths that are not video files or whose
     * duration value exceeds 30, and otherwise opens the editor with the stored title and
     * recipients.
     */
    private void videoFromSelect(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            uri = MediaStoreUtility.converUri(uri);
            if (uri != null) {
                String path = VideoCapture.getPath(getActivity(), uri);
                if (path != null) {
                    if (!VideoCapture.isVideoFile(path)) {
                        Toast.makeText(
                                getActivity(),
                                R.string.video_not_video_file,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    long time = VideoCapture.getVideoDuration(getActivity(), uri);
                    // The same limit of 30 is formatted into the warning shown to the user.
                    if (time > 30) {
                        String msg = String.format(
                                getString(R.string.video_too_long),
                                30);
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    startEditVideo(mCaptureTitle, mCaptureBabies, uri);
                } else {
                    Toast.makeText(
                            getActivity(),
                            R.string.video_open_failure,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Opens the video editor activity with its arguments packed under "args"; request code 1002
     * routes its result back to onActivityResult.
     */
    private void startEditVideo(String title, int[] babies, Uri uri) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), EditVideoActivity.class);
        intent.putExtra("args", EditVideoFragment.createArguments(title,
                babies, uri, null));
        startActivityForResult(intent, 1002);
    }

    /**
     * Runs the photo distribution checks in order: trial community, photo permission, distribution
     * out of range, and an existing stored distribution for this community. The first check that
     * fails shows its alert and stops; if all pass, the info dialog opens.
     */
    private void pushDistributePhoto(final String title, final int[] babies) {
        if (Network.getInstance().getTrial() == 1) {
            CommunityTrailUtils.showApplyTipsDialog(getActivity());
            return;
        }

        if (!EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.PHOTO.getEvent())) {
            EventPermission.showPermissionAlert(this.getFragmentManager());
            return;
        }

        if (PhotoDistribute.sInstance.isOutRange()) {
            showDistributeOutRangeTips();
            return;
        }

        com.velvivex.itofoolibrary.storage.CoreDataPhotoDistribute pd = PhotoDistribute.loadDataByCommunityid(BabyData.getInstance().getCommunityId());
        if (pd != null) {
            ZDialogFragment.showAlert(this, R.string.photo_distribute_again_tips, "photo_distribute_again_tips");
            return;
        }

        showDistributePhotoInfo(title, babies);
    }

    private void showDistributeOutRangeTips() {
        ZDialogFragment.showAlert(this, R.string.photo_distribute_out_range, "showDistributeOutRangeTips");
    }

    /**
     * Shows the distribution info dialog; its cancel button dismisses it, and its select button
     * dismisses it and opens the photo picker for the same recipients.
     */
    private void showDistributePhotoInfo(final String mTitle, final int[] mBabies) {
        final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_distribute_photo_info);
        dlg.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_cancel:
                        dlg.dismiss();
                        break;
                    case R.id.tv_select:
                        dlg.dismiss();
                        openPhotoSelecter(mTitle, mBabies);
                        break;
                }
            }
        });
        dlg.show(this.getFragmentManager(), "showDistributePhotoInfo");
    }

    /**
     * Single-result callback: the uri is wrapped in a one-element array and passed to the same
     * distribution path as a multiple pick.
     */
    @Override
    public void onPhotoCropped(Uri uri) {
        if (uri == null) {
            return;
        }
        Uri[] uris = new Uri[1];
        uris[0] = uri;

        startPhotoDistribute(mPhotoCaptureBabies, uris);
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        if (uris == null || uris.length == 0) {
            return;
        }

        // A count above the limit shows an alert, and the distribution then starts with every uri
        // returned.
        if (uris.length > getCropParams().multipleLimited) {
            showAlertPhotosNumberLimited();
        }
        startPhotoDistribute(mPhotoCaptureBabies, uris);
    }

    /**
     * Gives CropHelper this fragment as the context that starts pickers and receives their
     * results.
     */
    @Override
    public BaseFragment getCropContext() {
        return this;
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    /**
     * Cancel and failure from the picker are ignored, and the screen stays open.
     */
    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String message) {
    }

    /**
     * Formats the limit, 99 as set in onCreate, into the alert text.
     */
    private void showAlertPhotosNumberLimited() {
        String msg = String.format(getString(R.string.max_photo_alert),
                mCropParams.multipleLimited);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Queues the distribution task for the current community with the chosen children and photos,
     * then leaves this screen.
     */
    private void startPhotoDistribute(int[] babies, Uri[] uris) {
        int communityid = BabyData.getInstance().getCommunityId();
        PhotoDistribute.sInstance.createPhotoTask(communityid, babies, uris);
        popSelfFragment();
    }

    /**
     * After storage permission, stores the recipients and opens a picker with request code 127. On
     * Android 13 and later it uses the system picker intent; earlier versions use the library
     * picker with the same limit. CropHelper then handles the result.
     */
    private void openPhotoSelecter(final String title, final int[] babies) {
        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
            @Override
            public void onGranted() {
                mPhotoCaptureBabies = babies;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getCropParams().isMatisse = false;
                    Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
                    startActivityForResult(intent, 127);
                } else {
                    getCropParams().isMatisse = true;
                    CropHelper.startImagePicker(NfcSelectBabyFragment.this, getCropParams().multipleLimited, 127);
                }
            }
        });
    }

    /**
     * List adapter over the shared child data. In single-class mode it shows one header and that
     * class's children; otherwise the shared data maps positions to class headers and children. It
     * holds the fragment through a weak reference returned by getReference.
     */
    private class NfcSelectBabyAdapter extends WeakReferenceBaseAdapter<NfcSelectBabyFragment> {

        public NfcSelectBabyAdapter(NfcSelectBabyFragment reference) {
            super(reference);
        }

        public final int ITEM_TYPE_GROUP = 0;
        public final int ITEM_TYPE_CHILD_LIST = 1;
        public final int ITEM_TYPE_COUNT = 2;

        /**
         * Items are never read by id; rows resolve their data through getGroupIndex.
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
            return ITEM_TYPE_COUNT;
        }

        /**
         * A GroupIndex with a child index other than -1 is a child row; a header or an unresolved
         * position uses the header type.
         */
        @Override
        public int getItemViewType(int position) {
            GroupIndex groupIndex = getGroupIndex(position);
            if (groupIndex != null && (groupIndex.index != -1)) {
                return ITEM_TYPE_CHILD_LIST;
            } else {
                return ITEM_TYPE_GROUP;
            }
        }

        /**
         * In single-class mode the count is one header plus the children when the class is
         * expanded and non-empty, otherwise just the header; for example, an expanded class of 3
         * gives 4 rows. A class that is not found gives 0.
         */
        public int getCount() {
            if (departid > 0) {
                Department group = BabyData.getInstance().getClassById(departid);
                if (group == null) {
                    return 0;
                }
                ArrayList<BabyInformation> list = BabyData.getInstance().getBabyListByClassId(departid);
                return group.isExpand() && list != null && !list.isEmpty() ? list.size() + 1 : 1;
            } else {
                return BabyData.getInstance().getClassBabiesCount();
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            GroupIndex index = getGroupIndex(position);
            // If a position does not resolve, the recycled view is returned unchanged.
            if (index != null) {
                if (index.index == -1) {
                    view = getGroupTitleItem(convertView, index);
                } else {
                    view = getListViewItem(convertView, index);
                }
            }
            return view;
        }

        /**
         * 取得標題 view
         */
        private View getGroupTitleItem(View convertView, final GroupIndex index) {
            GroupHeaderHolder holder = null;
            if (convertView == null) {
                convertView = getReference().getActionBarBaseActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.babycollectionlist_item_header, null);

                holder = new GroupHeaderHolder();

                holder.groupTitleView = convertView.findViewById(R.id.group_title);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.imgToggleFlag = (ImageView) convertView.findViewById(R.id.toggle_flag);
                holder.btnAdd = (ImageButton) convertView.findViewById(R.id.add);
                holder.btnModeList = (ImageButton) convertView.findViewById(R.id.view_mode_list);
                holder.btnModeTile = (ImageButton) convertView.findViewById(R.id.view_mode_tile);
                holder.btnSee = (ImageButton) convertView.findViewById(R.id.see);
                holder.classSelector = (CheckBox) convertView.findViewById(R.id.classSelector);
                holder.badgeView = (ImageView) convertView.findViewById(R.id.badgeView);

                // The header index is read from the tag set on each bind, so a recycled header
                // toggles the class it currently shows.
                holder.groupTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer headerIndex = (Integer) v.getTag();
                        if (headerIndex != null) {
                            boolean toggled = toggleGroup(headerIndex);

                            ImageView imgToggleFlag = (ImageView) v.findViewById(R.id.toggle_flag);
                            imgToggleFlag.setImageResource(toggled ? R.drawable.exdown : R.drawable.exright);
                            notifyDataSetChanged();
                        }
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (GroupHeaderHolder) convertView.getTag();
            }
            setGroupHeaderItem(holder, index);
            return convertView;
        }

        /**
         * Binds a class header: the title with the child count, a fixed "no class" label for class
         * id 0, or empty text otherwise. It hides the unused buttons, sets the expand arrow, and
         * shows a checkbox that is ticked when every child of the class is selected.
         */
        public void setGroupHeaderItem(GroupHeaderHolder holder, GroupIndex index) {
            holder.groupTitleView.setTag(index.header);

            Department group = BabyData.getInstance().getClassByGroupIndex(index);
            if (group != null && group._name != null) {
                holder.title.setText(formatClassTitle(group));
            } else if (group != null && group._classId == 0) {
                String noClass = getReference().getResources().getString(R.string.babylist_no_class);
                String title = formatTitle(noClass, getDepartmentChildrenCount(group)).toString();
                holder.title.setText(title);
            } else {
                holder.title.setText("");
            }

            holder.btnAdd.setVisibility(View.GONE);
            holder.btnModeList.setVisibility(View.GONE);
            holder.btnModeTile.setVisibility(View.GONE);
            holder.badgeView.setVisibility(View.GONE);
            holder.imgToggleFlag.setImageResource(group != null && group.isExpand() ? R.drawable.exdown : R.drawable.exright);

            holder.classSelector.setVisibility(View.VISIBLE);
            ArrayList<BabyInformation> list = BabyData.getInstance().getClassBabies(group);
            // The checkbox starts as ticked and is unticked when any child is missing from the
            // selection; a class with no children hides the box.
            boolean isClassSelected = true;
            if (list != null && list.size() > 0) {
                for (BabyInformation baby : list) {
                    if (getReference().mSelectedList.indexOf(baby._babyid) == -1) {
                        isClassSelected = false;
                    }
                }
            } else {
                holder.classSelector.setVisibility(View.GONE);
            }

            holder.classSelector.setChecked(isClassSelected);
            // Ticking adds every missing child of the class and unticking removes every present
            // one, so repeated clicks never create duplicates; the segment and count are then
            // resynced.
            holder.classSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox box = (CheckBox) view;
                    boolean isChecked = box.isChecked();

                    ArrayList<BabyInformation> list = BabyData.getInstance().getClassBabies(group);
                    if (list != null && list.size() > 0) {
                        for (BabyInformation baby : list) {
                            int pos = getReference().mSelectedList.indexOf(baby._babyid);
                            if (isChecked && (pos == -1)) {
                                getReference().mSelectedList.add(baby._babyid);
                            } else if (!isChecked && (pos != -1)) {
                                getReference().mSelectedList.remove(pos);
                            }
                        }
                    }
                    getReference().mAdapter.notifyDataSetChanged();

                    if (isChecked) {
                        getReference().onSelectionAdd(isAllSelected());
                    } else {
                        getReference().onSelectionRemove(isAllDeSelected());
                    }
                    getReference().showSelectedCount();
                }
            });
        }

        public final class GroupHeaderHolder {
            public View groupTitleView;
            public TextView title;
            public ImageView imgToggleFlag;
            public ImageButton btnAdd;
            public ImageButton btnModeList;
            public ImageButton btnModeTile;
            public ImageButton btnSee;
            public ImageView badgeView;
            public CheckBox classSelector;
        }

        /**
         * Formats a class name with its child count through formatTitle.
         */
        public CharSequence formatClassTitle(Department clazz) {
            return formatTitle(clazz._name, getDepartmentChildrenCount(clazz));
        }

        public int getDepartmentChildrenCount(Department group) {
            if (group == null) return 0;
            ArrayList<BabyInformation> list = BabyData.getInstance().getBabyListByClassId(group._classId);
            return list != null && !list.isEmpty() ? list.size() : 0;
        }

        /**
         * Appends a space and the count text, or the "no babies" string when the count is 0, then
         * styles everything after the name with the header text appearance.
         */
        public CharSequence formatTitle(CharSequence text, int count) {
            SpannableStringBuilder title = new SpannableStringBuilder();
            title.append(text);
            title.append(" ");
            if (count == 0) {
                title.append(getString(R.string.main_nobabies));
            } else {
                title.append(String.format(getString(R.string.main_numofbabies), count));
            }
            TextAppearanceSpan span = new TextAppearanceSpan(getActivity(), R.style.BabyListHeader_TextAppearance);
            title.setSpan(span, text.length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return title;
        }

        /**
         * 取得子 item view
         */
        private View getListViewItem(View convertView, final GroupIndex index) {
            BabyItemViewHolder holder = null;
            if (convertView == null) {
                convertView = getReference().getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.babylist_item_select_nfc, null);

                holder = new BabyItemViewHolder();

                holder.image = (WebImageView) convertView.findViewById(R.id.image);
                holder.age = (TextView) convertView.findViewById(R.id.age);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.absence = (ImageView) convertView.findViewById(R.id.absence);
                holder.selector = (ImageView) convertView.findViewById(R.id.selector);

                convertView.setTag(holder);
            } else {
                holder = (BabyItemViewHolder) convertView.getTag();
            }

            // The listener is set on every bind and reads the child id from the image tag, so a
            // recycled row acts for the child it shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BabyItemViewHolder holder = (BabyItemViewHolder) view.getTag();
                    if (holder != null) {
                        Integer babyId = (Integer) holder.image.getTag();
                        if (babyId != null) {
                            BabyInformation baby = BabyData.getInstance().getBabyById(babyId);
                            if (baby != null) {
                                getReference().onClickBaby(baby);
                            }
                        }
                    }
                }
            });

            setGroupListViewItem(holder, index);
            return convertView;
        }

        /**
         * In single-class mode, position 0 is the header (child index -1) and position k is child
         * k-1. The header index is the class's place in the class list, or 0 if it is not found.
         * Positions past the list, or in a collapsed class, return null.
         */
        public GroupIndex getGroupIndex(int position) {
            if (departid > 0) {
                ArrayList<Department> classes = BabyData.getInstance().getClasses();
                Department group = BabyData.getInstance().getClassById(departid);
                int index = classes != null && group != null ? classes.indexOf(group) : 0;

                if (position == 0) {
                    return new GroupIndex(index, -1);
                }

                int childPosition = position - 1;
                ArrayList<BabyInformation> list = BabyData.getInstance().getClassBabies(group);
                return group.isExpand() && list != null && childPosition < list.size() ? new GroupIndex(index, childPosition) : null;
            } else {
                return getGroupIndexByPosition(position);
            }
        }

        public GroupIndex getGroupIndexByPosition(int position) {
            return BabyData.getInstance().getClassIndexByPosition(position);
        }

        public void setGroupListViewItem(BabyItemViewHolder holder,
                                         GroupIndex index) {
            ArrayList<BabyInformation> list = BabyData.getInstance()
                    .getBabyListByGroupIndex(index);
            // The index is checked against the list bounds before use, so a stale position leaves
            // the recycled row as it was.
            if (list != null && index.index < list.size() && index.index >= 0) {
                BabyInformation baby = list.get(index.index);
                setBabyItemViewHolder(holder, baby);

                boolean isSelected = getReference().mSelectedList.indexOf(baby._babyid) > -1 ? true
                        : false;
                holder.selector.setVisibility(View.VISIBLE);
                holder.selector
                        .setImageResource(isSelected ? R.drawable.selector_checked
                                : R.drawable.selector_unchecked);
            }
        }

        /**
         * Flips the expand state of the class at this header index and returns the new state, or
         * false when no class matches.
         */
        public boolean toggleGroup(int headerIndex) {
            Department group = BabyData.getInstance().getClassByGroupIndex(new GroupIndex(headerIndex, -1));
            if (group != null) {
                group.toggle();
                return group.isExpand();
            } else {
                return false;
            }
        }

        public void setBabyItemViewHolder(BabyItemViewHolder holder, final BabyInformation baby) {
            int defaultImage = baby.isGirl() ? R.drawable.girl : R.drawable.boy;

            // A non-empty photo path is joined to the secure domain; otherwise an empty URL is
            // passed, so the gender-based default image is shown.
            String s = baby._photo != null && !baby._photo.isEmpty() ?
                    String.format("%s/%s", Network.getInstance().getDomainSSL(), baby._photo) : "";
            holder.image.setImageURL(s, defaultImage, defaultImage);
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setTag(baby._babyid);
            holder.name.setText(baby._name);

            holder.age.setText(baby.getAgeByTimeNoBracket(
                    getReference().getResources(), new GregorianCalendar()));

            EventInformation absenceEntry = null;
            if (getReference().mAbsenceMap != null) {
                absenceEntry = getReference().mAbsenceMap.get(baby._babyid);
            }

            EventInformation askforleaveEntry = null;
            if (getReference().mAskforleaveMap != null) {
                askforleaveEntry = getReference().mAskforleaveMap.get(baby._babyid);
            }
            // The absence icon appears when the child has an entry in either map, and tapping it
            // opens the detail dialog for those entries.
            if (absenceEntry == null && askforleaveEntry == null) {
                holder.absence.setVisibility(View.GONE);
            } else {
                holder.absence.setVisibility(View.VISIBLE);
            }
            final EventInformation absence = absenceEntry;
            final EventInformation askforleave = askforleaveEntry;
            holder.absence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getReference().onAbsenceClick(baby._babyid, absence, askforleave);
                }
            });
        }

        public final class BabyItemViewHolder {
            public WebImageView image;
            public TextView name;
            public TextView age;
            public ImageView absence;
            public ImageView selector;
        }
    }
}
