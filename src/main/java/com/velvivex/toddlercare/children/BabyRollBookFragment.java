/*
 * Shows one day's attendance roll for a community as a list of babies grouped by department. Each
 * row gives the arrival or leave time, the temperature taken in that same minute, and marks for an
 * absence, a leave request or a record still held only locally. Three server queries (events,
 * absence, ask-for-leave) and the locally stored events fill four per-baby maps through
 * parseEvents and addEventMap. RBDepartmentGroup builds the grouped tree from the department
 * lists, filtered by those maps, and BabyRollBookAdapter reads the maps again as it binds each
 * row. The segment control picks arrival or leave, the header switch picks all babies or only
 * those not yet recorded, and each change rebuilds the group and recounts. setActionBarSelection
 * must run before any group is built or counted, because both read the segment control's checked
 * button.
 */
package com.velvivex.toddlercare.children;

import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupTree;
import com.velvivex.itofoolibrary.grouplist.expand.ExpandTypedAdapter;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.Department;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyRollBookFragment extends ZFragment {
    /**
     * Argument key for the list mode: true lists every baby, false lists only babies lacking the
     * selected arrival or leave record. It lives in the arguments bundle, so the choice stays with
     * the fragment.
     */
    private static final String ARG_KEY_SWITCH_RECORD_TYPE = "arg_key_switch_record_type";

    /**
     * Creates the fragment in show-all mode; setSwitchRecordType can flip the mode later.
     */
    public static BabyRollBookFragment newInstance() {
        Bundle args = new Bundle();
        args.putBoolean(ARG_KEY_SWITCH_RECORD_TYPE, true);    // 默认显示全部
        BabyRollBookFragment test = new BabyRollBookFragment();
        test.setArguments(args);
        return test;
    }

    /**
     * Reads the list mode from the arguments, falling back to true when the key is absent. It
     * needs the arguments bundle set by newInstance, since it calls getBoolean on whatever
     * getArguments returns.
     */
    public boolean getSwitchRecordType() {
        return getArguments().getBoolean(ARG_KEY_SWITCH_RECORD_TYPE, true);
    }

    /**
     * Writes the mode into the arguments bundle, where every later rebuild of the department group
     * reads it again.
     */
    public void setSwitchRecordType (boolean type) {
        getArguments().putBoolean(ARG_KEY_SWITCH_RECORD_TYPE, type);
    }

    /**
     * Receives change notifications from the BabyEvent singleton. Adds and edits update the maps
     * in place for arrival, leave and temperature events. Deletes, modifications and new events
     * trigger a requery of all three server sources, and the remaining callbacks do nothing here.
     */
    private class EventChangeListener implements BabyEvent.BabyEventListContextDelegate{

        @Override
        public void onBabyEventAdd(int babyid, EventInformation eventInfo) {

            // Arrival and leave are handled together because both live in the same per-baby map,
            // so the local copies of both types for the shown day are reloaded first.
            if (eventInfo._type == ItofooProtocol.BabyEvent.ARRIVAL.getEvent() || eventInfo._type == ItofooProtocol.BabyEvent.LEAVE.getEvent()) {
                List<Integer> types = new ArrayList<Integer>();
                types.add(ItofooProtocol.BabyEvent.ARRIVAL.getEvent());
                types.add(ItofooProtocol.BabyEvent.LEAVE.getEvent());
                loadDateLocalEvents(types);

                // An event that is being posted is not in the Local state, so the reload above
                // does not return it, and it is put into the baby's map directly. A baby without a
                // map is skipped, because no map is created here.
                if (eventInfo._state == EventInformation.EventState.Posting) {
                    Map<Integer, EventInformation> map = mArrivalLeaveMap.get(babyid);
                    if (map!=null) {
                        map.put(eventInfo._type, eventInfo);
                    }
                }

            } else if(eventInfo._type == ItofooProtocol.BabyEvent.TEMPERATURE.getEvent()) {
                List<Integer> types = new ArrayList<Integer>();
                types.add(ItofooProtocol.BabyEvent.TEMPERATURE.getEvent());
                loadDateLocalEvents(types);

                if (eventInfo._state == EventInformation.EventState.Posting) {
                    // Temperature keys are cut to the minute, as in addEventMap, so a reading
                    // taken at 09:30:41 is stored under 09:30:00. An arrival recorded in that same
                    // minute can then find it.
                    Map<GregorianCalendar, EventInformation> map = mTemperatureMap.get(babyid);
                    if (map!=null) {
                        eventInfo._time.set(Calendar.SECOND, 0);
                        eventInfo._time.set(Calendar.MILLISECOND, 0);
                        map.put(eventInfo._time, eventInfo);
                    }
                }
            }
        }

        @Override
        public void onBabyEventEdit(int babyid, EventInformation eventInfoTodelete, EventInformation eventInfoToadd) {
            // Edits are classified by the replacement event's type; the replaced event is used
            // only to find its old temperature key.
            if (eventInfoToadd._type == ItofooProtocol.BabyEvent.ARRIVAL.getEvent() || eventInfoToadd._type == ItofooProtocol.BabyEvent.LEAVE.getEvent()) {
                List<Integer> types = new ArrayList<Integer>();
                types.add(ItofooProtocol.BabyEvent.ARRIVAL.getEvent());
                types.add(ItofooProtocol.BabyEvent.LEAVE.getEvent());
                loadDateLocalEvents(types);

                if (eventInfoToadd._state == EventInformation.EventState.Posting) {
                    Map<Integer, EventInformation> map = mArrivalLeaveMap.get(babyid);
                    if (map!=null) {
                        map.put(eventInfoToadd._type, eventInfoToadd);
                    }
                }
            } else if(eventInfoToadd._type == ItofooProtocol.BabyEvent.TEMPERATURE.getEvent()) {
                List<Integer> types = new ArrayList<Integer>();
                types.add(ItofooProtocol.BabyEvent.TEMPERATURE.getEvent());
                loadDateLocalEvents(types);

                if (eventInfoToadd._state == EventInformation.EventState.Posting) {
                    Map<GregorianCalendar, EventInformation> map = mTemperatureMap.get(babyid);
                    if (map!=null) {
                        // Drops the entry kept under the old event's time before the new one is
                        // stored under its minute-aligned time.
                        map.remove(eventInfoTodelete._time);
                        eventInfoToadd._time.set(Calendar.SECOND, 0);
                        eventInfoToadd._time.set(Calendar.MILLISECOND, 0);
                        map.put(eventInfoToadd._time, eventInfoToadd);
                    }
                }
            }
        }

        @Override
        public void onBabyEventDelete(int babyid, int eventType, EventInformation eventInfo) {

            // The requery is posted 200 ms later on the thread that created this Handler rather
            // than run at once. All three queries use the day currently held in mCalendar.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryEvent(mCalendar, false);
                    queryAbsence(mCalendar);
                    queryAskforleave(mCalendar);
                }
            }, 200);

        }

        @Override
        public void onBabyEventModified(int babyid, EventInformation eventInfo) {

            // Runs the same delayed requery of events, absences and leave requests as a delete
            // does.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryEvent(mCalendar, false);
                    queryAbsence(mCalendar);
                    queryAskforleave(mCalendar);
                }
            }, 200);
        }

        @Override
        public void onBabyEventNewed(int babyid, int eventType, EventInformation eventInfo) {
            // A newly created event likewise triggers the delayed requery of all three sources.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryEvent(mCalendar, false);
                    queryAbsence(mCalendar);
                    queryAskforleave(mCalendar);
                }
            }, 200);
        }

        /**
         * Bulk-change, state and query notifications are not used by this screen.
         */
        @Override
        public void onBabyEventDataChanged(int babyid) {

        }

        @Override
        public void onBabyEventStateChange(int babyid, EventInformation eventInfo, int index) {

        }

        @Override
        public void onBabyEventUpdates(int Babyid, ArrayList<EventInformation> eventsInfoList) {
        	
        }

        @Override
        public void onBabyEventQueryRange(int babyid, GregorianCalendar fromDate,
                                          GregorianCalendar toDate, int eventType,
                                          ArrayList<EventInformation> eventInfoList, int[] records) {

        }

        @Override
        public void onBabyEventQueryV2(int babyid, BabyEvent.RangeDate RangeDate, boolean defRange, boolean eventCount,
                                     int eventType, ArrayList<EventInformation> eventInfoList,
                                     int[] records, GregorianCalendar fromDate,
                                       BabyEvent.RangeDate range) {
        }
    }

    /**
     * Registered with BabyEvent in onCreate and removed in onDestroy.
     */
    private EventChangeListener mEventChangeListener;

    private ListView listView;

    /**
     * Maps a baby id to a map from event type (arrival or leave) to that day's record. Each baby
     * holds at most one record per type, the last one added. The not-yet filter, the count and the
     * row times all read this map.
     */
    private Map<Integer, Map<Integer, EventInformation>> mArrivalLeaveMap = new HashMap<Integer, Map<Integer, EventInformation>>();
    /**
     * Maps a baby id to that day's absence record with the earliest time.
     */
    private Map<Integer, EventInformation> mAbsenceMap = new HashMap<Integer, EventInformation>();
    /**
     * Maps a baby id to that day's leave request with the earliest time.
     */
    private Map<Integer, EventInformation> mAskforleaveMap = new HashMap<Integer, EventInformation>();
    /**
     * Maps a baby id to its temperature readings, keyed by time cut to the minute. A row can then
     * find the reading taken in the same minute as its arrival or leave record.
     */
    private Map<Integer, Map<GregorianCalendar, EventInformation>> mTemperatureMap = new HashMap<Integer, Map<GregorianCalendar, EventInformation>>();

    private TextView tv_time;
    private TextView tv_count;
    private TextView tv_switch;
    private SegmentControl mSegControl;

    /**
     * Segment button the user chose; -1 means no choice yet, so setActionBarSelection picks by
     * time of day. The value survives view recreation, so a new view restores the last choice.
     */
    private int mCheckedId = -1;
    private BabyRollBookAdapter mAdapter;
    /**
     * The day being shown and queried. It is null until the first view is created and is compared
     * on later creations to decide whether to reload.
     */
    private GregorianCalendar mCalendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The delegate stays registered for the fragment's whole life, not just while its view
        // exists, so events that arrive while the view is gone still update the maps.
        mEventChangeListener = new EventChangeListener();
        BabyEvent.sInstance.addDelegate(mEventChangeListener);
    }

    @Override
    public void onDestroy() {
        // Unregisters before destruction so the BabyEvent singleton stops holding this fragment
        // and calling into it.
        BabyEvent.sInstance.delDelegate(mEventChangeListener);
        mEventChangeListener = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_baby_roll_book, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run first: it creates mSegControl, which RBDepartmentGroup and updateCount read
        // further down.
        setActionBarSelection();

        tv_time = (TextView)view.findViewById(R.id.tv_time);
        listView = (ListView)view.findViewById(R.id.listView);

        // 检测是否需要重新获取数据

        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar olddate = mCalendar;
        // Data is reloaded only on the first creation or when the day of year has changed since
        // the last load; otherwise the maps kept from before are reused. Reopening the view on the
        // same day therefore sends no network queries.
        if (olddate==null || olddate.get(Calendar.DAY_OF_YEAR) != now.get(Calendar
                .DAY_OF_YEAR)) {
            mArrivalLeaveMap.clear();
            mAbsenceMap.clear();
            mAskforleaveMap.clear();
            mTemperatureMap.clear();

            mCalendar = now;
            // Local events are loaded first so the list has data before the server replies; each
            // server reply reloads them again on top of its own results.
            loadDateLocalEvents();
            queryEvent( mCalendar, false);
            queryAbsence(mCalendar);
            queryAskforleave(mCalendar);
        }

        // Shows the day in the full localized date style.
        java.text.DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
        String s_date = format.format(mCalendar.getTime());
        tv_time.setText(s_date);

        // Builds the group from whatever the maps hold now; the query callbacks rebuild it when
        // server data arrives.
        mDepartmentGroup = new RBDepartmentGroup(getSwitchRecordType());
        mAdapter = new BabyRollBookAdapter();
        mAdapter.setTypedMap(mDepartmentGroup.getDataTree());
        listView.setAdapter(mAdapter);

        // header
        View header = getLayoutInflater().inflate(R.layout.layout_baby_roll_book_header,null);
        tv_count = (TextView)header.findViewById(R.id.tv_count);
        tv_switch = (TextView)header.findViewById(R.id.tv_switch);
        // Flips between all babies and not-yet-recorded babies. The new mode is saved to the
        // arguments, the group and adapter are rebuilt with it, and the count and switch label are
        // refreshed.
        tv_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean type = getSwitchRecordType();
                setSwitchRecordType(!type);
                mDepartmentGroup = new RBDepartmentGroup(!type);
                mAdapter.setTypedMap(mDepartmentGroup.getDataTree());
                mAdapter.notifyDataSetChanged();
                updateCount();
                updateSwitch();
            }
        });
        // The header holding the count and the switch scrolls with the list as its first row.
        listView.addHeaderView(header);

        // Both calls write to tv_count and tv_switch, which exist only after the header above is
        // inflated.
        updateCount();
        updateSwitch();
    }

    /**
     * Asks the server for the day's temperature, arrival and leave events. With isFreshAction
     * true, a progress dialog is scheduled with a 1000 ms delay and hidden in the reply whether or
     * not it appeared. On success, the parsed reply replaces the arrival/leave and temperature
     * maps; on failure they keep their old contents and a toast is shown.
     */
    private void queryEvent(GregorianCalendar gregorianCalendar, final boolean isFreshAction) {

        if (isFreshAction)
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(BabyRollBookFragment.this, "rollbook_queryevent_gialog", true, 1000L);


        // A JSON failure is only printed, and the partly filled request is still sent.
        JSONObject json = new JSONObject();
        try {
            JSONObject jsonDate = BabyEvent.createJSONObject(gregorianCalendar);
            json.put("date", jsonDate);

            JSONArray types = new JSONArray();
            types.put(ItofooProtocol.BabyEvent.TEMPERATURE.getEvent());
            types.put(ItofooProtocol.BabyEvent.ARRIVAL.getEvent());
            types.put(ItofooProtocol.BabyEvent.LEAVE.getEvent());

            json.put("types", types);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.QUERYBABYEVENT.getCommand(),
                "kidsrun/service",
                json,
                BabyList.getInstance().getCommunityId(),
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(final long requestId, final String command, final JSONObject obj, final int error) {
                        // The reply's UI work is handed to runOnResume instead of being done
                        // directly in the network callback.
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "rollbook_queryevent_gialog");

                                if (error == 0) {
                                    mArrivalLeaveMap.clear();
                                    mTemperatureMap.clear();

                                    parseEvents(obj);
                                }else{
                                    Toast.makeText(getActivity(), R.string.event_sync_fail, Toast.LENGTH_SHORT).show();
                                }

                                // Local events are reloaded after parsing. A local record
                                // therefore replaces a server record of the same type for the same
                                // baby, and a local temperature replaces one taken in the same
                                // minute.
                                loadDateLocalEvents();

                                // The tree is rebuilt, not just refreshed, because the not-yet
                                // filter depends on the arrival/leave map that just changed.
                                mDepartmentGroup = new RBDepartmentGroup(getSwitchRecordType());
                                mAdapter.setTypedMap(mDepartmentGroup.getDataTree());
                                mAdapter.notifyDataSetChanged();
                                updateCount();
                            }
                        });

                    }
                });

    }

    /**
     * Queries the community's absence records between the two bounds BabyEvent.getIntDate gives
     * for the day. Only the absence map is cleared before parsing. The group tree is not rebuilt,
     * because absence affects only the row mark, which is read when rows are bound.
     */
    private void queryAbsence(GregorianCalendar calendar) {
        JSONObject object = new JSONObject();
        try {
            object.put("communityid", BabyData.getInstance().getCommunityId());
            JSONObject rangeDate = new JSONObject();
            JSONObject date1 = BabyEvent.createJSONObject(BabyEvent.getIntDate(calendar, true));
            JSONObject date2 = BabyEvent.createJSONObject(BabyEvent.getIntDate(calendar, false));
            rangeDate.put("date1", date1);
            rangeDate.put("date2", date2);
            object.put("range", rangeDate);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand
                .QUERYABSENCE.getCommand(), "kidsrun/service", object, BabyList
                .getInstance().getCommunityId(), new Network.OnOpResult() {
            @Override
            public void onOpResult(final long requestId, String content, final JSONObject result,
                                   final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // map changed
                        if (error == 0) {
                            mAbsenceMap.clear();
                            parseEvents(result);
                        }

                        // adapter update
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Follows the same flow as queryAbsence for leave requests, clearing only the leave-request
     * map before parsing.
     */
    private void queryAskforleave(GregorianCalendar calendar) {
        JSONObject object = new JSONObject();
        try {
            object.put("communityid", BabyData.getInstance().getCommunityId());
            JSONObject rangeDate = new JSONObject();
            JSONObject date1 = BabyEvent.createJSONObject(BabyEvent.getIntDate(calendar, true));
            JSONObject date2 = BabyEvent.createJSONObject(BabyEvent.getIntDate(calendar, false));
            rangeDate.put("date1", date1);
            rangeDate.put("date2", date2);
            object.put("range", rangeDate);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand
                .QUERYASKFORLEAVE.getCommand(), "kidsrun/service", object, BabyList
                .getInstance().getCommunityId(), new Network.OnOpResult() {
            @Override
            public void onOpResult(final long requestId, String content, final JSONObject result,
                                   final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        // map changed
                        if (error == 0) {
                            mAskforleaveMap.clear();
                            parseEvents(result);
                        }

                        // adapter update
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Turns a reply's events array into EventInformation records and files them with addEventMap.
     * An event is dropped when it is null, has no type at top level or in its event object, is
     * canceled, is shared, has no baby or has eventid 0. It is also dropped when its baby's
     * graduated value is not 0. A missing or empty array does nothing.
     */
    private void parseEvents(JSONObject obj) {

        JSONArray events = Network.parseJSONArrayValue(obj, "events");

        if(events != null && events.length()>0){

            for (int i =0; i<events.length(); i++){

                JSONObject event = events.optJSONObject(i);
                if (event == null) {
                    continue;
                }

                JSONObject baby = Network.parseJSONObjectValue(event, "baby");
                int eventid = Network.parseIntValue(event, "eventid", 0);
                JSONObject eventInfoObj = Network.parseJSONObjectValue(event, "event");
                // -2 marks a missing type, since optInt returns its fallback when the key is
                // absent.
                int type = event.optInt("type" ,-2);

                if (-2 == type) {
                    if (eventInfoObj!=null) {
                        type = eventInfoObj.optInt("type", -2);
                    }
                    if (-2==type) {
                        // 没解析到正确的type，丢弃之。。。。
                        continue;
                    }
                    // Copies the type found in the nested event object to the top level, so the
                    // object passed to updateData carries it there.
                    try {
                        event.put("type",type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                if (eventInfoObj!=null) {
                    JSONObject canceled = eventInfoObj.optJSONObject("canceled");
                    if (canceled != null && canceled.has("id")) {
                        // 被删除了！
                        continue;
                    }
                }

                boolean shared = event.optBoolean("shared");   // 共享的

                // eventid falls back to 0 when absent, so events without an id are skipped along
                // with shared ones.
                if (baby!=null && eventid!=0 && !shared) {
                    int babyid = baby.optInt("babyid");
                    // A baby missing the graduated field counts as not graduated (0).
                    int graduated = baby.optInt("graduated",0);

                    if (0==graduated) {
                        EventInformation eventInfo = new EventInformation();
                        eventInfo._eventId = eventid;
                        eventInfo.updateData(event);

                        addEventMap(babyid, type, eventInfo);

                    }
                }
            }
        }
    }

    /**
     * Writes the header count. In show-all mode it counts babies whose arrival/leave map holds the
     * type picked by the segment control, using the arrival or leave wording. In not-yet mode it
     * reuses the number of babies the current group listed. With 20 listed babies, 15 of them with
     * an arrival record and Arrival checked, show-all shows 15 and not-yet shows 5.
     */
    private void updateCount() {
        int count = 0;

        Boolean type = getSwitchRecordType();
        // Any button id other than seg_selection_all, including no check at all, counts as leave.
        int checkedbtnid = mSegControl.getCheckedRadioButtonId();
        int eventtype;
        String format;
        if (type) {
            if (checkedbtnid == R.id.seg_selection_all) {
                // 进园
                eventtype = ItofooProtocol.BabyEvent.ARRIVAL.getEvent();
                format = getString(R.string.rollbook_baby_count_arrival);
            } else {
                // 出园
                eventtype = ItofooProtocol.BabyEvent.LEAVE.getEvent();
                format = getString(R.string.rollbook_baby_count_leave);
            }
        } else {
            if (checkedbtnid == R.id.seg_selection_all) {
                eventtype = ItofooProtocol.BabyEvent.ARRIVAL.getEvent();
            } else {
                eventtype = ItofooProtocol.BabyEvent.LEAVE.getEvent();
            }
            format = getString(R.string.rollbook_baby_count_not_yet);
        }

        if (type) {
            // 已记录
            for (Map<Integer, EventInformation> map : mArrivalLeaveMap.values()) {
                if (map.containsKey(eventtype)) {
                    count++;
                }
            }
        } else {
            // 还没记录
            count = mDepartmentGroup._countBabies;
        }


        String sCount = String.format(format, count);
        tv_count.setText(sCount);
    }

    /**
     * The label names the other mode: show-all mode offers the not-yet view, and not-yet mode
     * offers the full list.
     */
    private void updateSwitch() {
        String s;
        Boolean type = getSwitchRecordType();
        if (type) {
            s = getString(R.string.rollbook_baby_switch_record_not_yet);
        } else {
            s = getString(R.string.rollbook_baby_switch_record_all);
        }
        tv_switch.setText(s);
    }

    /**
     * Loads local events of all three roll-book types for the shown day.
     */
    public void loadDateLocalEvents() {
        List<Integer> types = new ArrayList<Integer>();
        types.add(ItofooProtocol.BabyEvent.ARRIVAL.getEvent());
        types.add(ItofooProtocol.BabyEvent.LEAVE.getEvent());
        types.add(ItofooProtocol.BabyEvent.TEMPERATURE.getEvent());
        loadDateLocalEvents(types);
    }

    /**
     * Reads the events still in the Local state between the two bounds BabyEvent.getIntDate gives
     * for mCalendar, and files each under its baby with addEventMap. Map entries are overwritten,
     * never cleared, so local data is laid over what the server returned. mCalendar must be set
     * before this runs.
     */
    public void loadDateLocalEvents(List<Integer> types){
        GregorianCalendar date1 = BabyEvent.getIntDate(mCalendar, true);
        GregorianCalendar date2 = BabyEvent.getIntDate(mCalendar, false);
        List<Integer> states = new ArrayList<Integer>();
        states.add(EventInformation.EventState.Local.intValue());

        // The result maps each baby id to that baby's matching events.
        Map<Integer, List<EventInformation>> infoList = BabyEvent.loadRangeDateEventsByTypeAndState(date1, date2, types, states);

        if (!infoList.isEmpty()) {
            Set<Integer> keySet = infoList.keySet();

            for (Integer key : keySet) {
                int babyID = key;
                List<EventInformation> eventInfos = infoList.get(babyID);
                if (eventInfos!=null) {
                    for (EventInformation info : eventInfos) {
                        addEventMap(babyID, info._type, info);
                    }
                }
            }
        }
    }

    /**
     * Files one event into the map for its type; events of any other type are ignored.
     */
    private void addEventMap(int babyid, int type, EventInformation eventInfo) {

        // 考勤类型的留独立map
        if (type == ItofooProtocol.BabyEvent.ABSENCE.getEvent()) {
            // 考勤
            EventInformation anotherdata = mAbsenceMap.get(babyid);
            // When a baby has several absences, the earliest by _time is kept. With equal times
            // the one already stored stays, because before is strict.
            if (anotherdata == null) {
                mAbsenceMap.put(babyid, eventInfo);
            } else {
                if (eventInfo._time.before(anotherdata._time)) {
                    mAbsenceMap.put(babyid, eventInfo);
                }
            }
        } else if (type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent())
        {
            // 请假
            EventInformation anotherdata = mAskforleaveMap.get(babyid);
            // Leave requests follow the same earliest-wins rule as absences.
            if (anotherdata == null) {
                mAskforleaveMap.put(babyid, eventInfo);
            } else {
                if (eventInfo._time.before(anotherdata._time)) {
                    mAskforleaveMap.put(babyid, eventInfo);
                }
            }
        } else if (type == ItofooProtocol.BabyEvent.TEMPERATURE.getEvent()){
            // 体温，按分钟对齐
            Map<GregorianCalendar, EventInformation> map = mTemperatureMap.get(babyid);
            if (map == null) {
                map = new HashMap<GregorianCalendar, EventInformation>();
                mTemperatureMap.put(babyid, map);
            }

            // Changes the event's own calendar to drop seconds and milliseconds. Readings in the
            // same minute then share a key, and the later one replaces the earlier.
            eventInfo._time.set(Calendar.SECOND, 0);
            eventInfo._time.set(Calendar.MILLISECOND, 0);
            map.put(eventInfo._time, eventInfo);
        } else if (type == ItofooProtocol.BabyEvent.ARRIVAL.getEvent() ||
                type == ItofooProtocol.BabyEvent.LEAVE.getEvent()) {
            // 进园、出园，每种类型一条
            Map<Integer, EventInformation> map = mArrivalLeaveMap.get(babyid);
            if (map == null) {
                map = new HashMap<Integer, EventInformation>();
                mArrivalLeaveMap.put(babyid, map);
            }

            // One record per type: a later arrival or leave for the same baby replaces the earlier
            // one.
            map.put(type, eventInfo);
        }
    }

    /**
     * Shows a dialog about a baby's absence, or its leave request if there is no absence. The text
     * gives the name, the department in full-width brackets when one is present, and the time
     * range. An absence whose time array does not hold exactly two entries shows no dialog at all.
     */
    public void onAbsenceClick(int babyid, EventInformation absence, EventInformation
            askforleave) {

        String tips = "";
        if (absence != null) {
            tips += Network.parseStringValue(absence._baby, "babyname", "");
            String dep = Network.parseStringValue(absence._baby, "depname", "");
            if(!TextUtils.isEmpty(dep)){
                tips += "（"+dep+"）";
            }

            JSONArray timeArray = Network.parseJSONArrayValue(absence._event, "time");
            if (timeArray == null || timeArray.length() != 2) {
                return;
            }

            GregorianCalendar time1 = BabyEvent.parseDateTimeValue(timeArray.optJSONObject(0));
            GregorianCalendar time2 = BabyEvent.parseDateTimeValue(timeArray.optJSONObject(1));
            String timeRange = getTimeRange(time1, time2);
            tips += " : "+getString(R.string.absence_today_text, timeRange);
        } else if (askforleave != null) {
            // 显示请假时间
            tips +=Network.parseStringValue(askforleave._baby, "babyname", "");
            String dep = Network.parseStringValue(askforleave._baby, "depname", "");
            if(!TextUtils.isEmpty(dep)){
                tips += "（"+dep+"）";
            }

            // A whole-day request shows the whole-day text instead of a range; otherwise time1 and
            // time2 from the event give the range.
            boolean wholeDay = Network.parseBooleanExValue(askforleave._event, "wholeday", false);
            if (wholeDay) {
                String timeRange = getString(R.string.askforleave_wholeday);
                tips += " : "+getString(R.string.askforleave_today_text, timeRange);
            } else {
                JSONObject time1 = Network.parseJSONObjectValue(askforleave._event, "time1");
                JSONObject time2 = Network.parseJSONObjectValue(askforleave._event, "time2");
                GregorianCalendar calendar1 = BabyEvent.parseDateTimeValue(time1);
                GregorianCalendar calendar2 = BabyEvent.parseDateTimeValue(time2);
                String timeRange = getTimeRange(calendar1, calendar2);
                tips += " : "+getString(R.string.askforleave_today_text, timeRange);
            }
        }

        // Both button callbacks are empty, so the dialog only displays the text.
        ZDialogFragment.ZAlertDialogFragment alert = ZDialogFragment.ZAlertDialogFragment
                .newInstance(tips, new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {

                    }

                    @Override
                    public void doNegativeClick() {

                    }
                });

        alert.show(getFragmentManager(), "absence_time_dialog");
    }

    /**
     * Formats two times as "from ~ to", showing only as much of the date as differs. A year
     * difference shows full dates, a month or day difference shows month-day plus time, and the
     * same day shows times alone. For example, 8:00 and 17:30 on the same day give "08:00 ~
     * 17:30".
     */
    public String getTimeRange(GregorianCalendar from , GregorianCalendar to) {
        SimpleDateFormat sdf;
        if (from.get(Calendar.YEAR) != to.get(Calendar.YEAR)) {
            // 两个不同年
            sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
        } else {
            if (from.get(Calendar.MONTH) != to.get(Calendar.MONTH)) {
                // 不同月
                sdf = new SimpleDateFormat ("MM-dd HH:mm");
            } else {
                if (from.get(Calendar.DATE) != to.get(Calendar.DATE)) {
                    // 不同日
                    sdf = new SimpleDateFormat ("MM-dd HH:mm");
                } else {
                    // 同一日
                    sdf = new SimpleDateFormat ("HH:mm");
                }
            }
        }
        String s1 = sdf.format(from.getTime());
        String s2 = sdf.format(to.getTime());
        return s1 + " ~ " + s2;
    }

	/**
	 * Opens SchoolTemperatureFragment for the baby and the selected type. It passes the existing
	 * record and its same-minute temperature, or nulls so a new record is created. Nothing happens
	 * unless the user has permission for both arrival and leave events.
	 */
	public void onTypeClick(int babyid, int eventType, EventInformation eventInfo, EventInformation temperatureInfo) {

		if (EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.ARRIVAL.getEvent()) && EventOperation.checkEventPermission(ItofooProtocol.BabyEvent.LEAVE.getEvent()))
		{

            if (eventInfo != null) {
                pushZFragment(SchoolTemperatureFragment.newInstance(babyid, ItofooProtocol
                        .BabyEvent.valueOf(eventType), eventInfo, temperatureInfo, mCalendar));
            } else {
                // 把新事件加上
                pushZFragment(SchoolTemperatureFragment.newInstance(babyid, ItofooProtocol
                        .BabyEvent.valueOf(eventType), null, null, mCalendar));
            }
		}
	}

	/**
	 * Puts a layout with a back button, a refresh button and the arrival/leave segment control
	 * into the action bar's custom view, then restores or chooses the checked segment.
	 */
	private void setActionBarSelection() {
	    getActionBarBaseActivity().getActionBar().setCustomView(R.layout.actionbar_selection);
	    View customView = getActionBarBaseActivity().getActionBar().getCustomView();
	    FrameLayout container1 = ((FrameLayout)customView.findViewById(R.id.leftContainer));
	    ImageButton backButton = (ImageButton) LayoutInflater.from(getContext())
                .inflate(R.layout.btn_back, null, false);
	    if (backButton != null) {
	        container1.removeAllViews();
	        container1.addView(backButton);
	        backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popSelfFragment();
                }
            });
	    }

	    FrameLayout container2 = ((FrameLayout)customView.findViewById(R.id.rightContainer));
	    ImageButton refreshButton = (ImageButton) LayoutInflater.from(getContext())
            .inflate(R.layout.btn_refresh, null, false);
        if (refreshButton != null) {
            container2.removeAllViews();
            container2.addView(refreshButton);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A manual refresh shows the progress dialog; the automatic requeries do not.
                    queryEvent(mCalendar, true);
                    queryAbsence(mCalendar);
                    queryAskforleave(mCalendar);
                }
            });
        }

	    mSegControl = (SegmentControl) customView.findViewById(R.id.segmentControl);

		RadioButton allbtn = (RadioButton)customView.findViewById(R.id.seg_selection_all);
		RadioButton dselectbtn = (RadioButton)customView.findViewById(R.id.seg_selection_deselect);

		// The first button is arrival and the second leave; everywhere else seg_selection_all is
		// read as arrival and any other id as leave.
		allbtn.setText(R.string.toddler_event_attendance_arrival);
		dselectbtn.setText(R.string.toddler_event_attendance_leave);

        // The initial check is set before the listener is attached below, so it does not run the
        // listener, which uses mAdapter, and mAdapter is not yet created on the first view.
        mSegControl.clearCheck();
        if (mCheckedId == -1) {
            // 默认：中午12点前显示进园，之后显示出园
            GregorianCalendar mid = BabyEvent.getIntDate(new GregorianCalendar(), true);
            mid.add(Calendar.HOUR_OF_DAY, 12);
            GregorianCalendar now = new GregorianCalendar();
            if(now.before(mid)) {
                mSegControl.check(R.id.seg_selection_all);
            }else{
                mSegControl.check(R.id.seg_selection_deselect);
            }
        } else {
            mSegControl.check(mCheckedId);
        }
		// Saves the choice and rebuilds the tree, because the not-yet filter and the row times
		// depend on the selected type.
		RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		        mCheckedId = checkedId;
				mDepartmentGroup = new RBDepartmentGroup(getSwitchRecordType());
		        mAdapter.setTypedMap(mDepartmentGroup.getDataTree());
				mAdapter.notifyDataSetChanged();
				updateCount();
		    }
		};
		mSegControl.setOnCheckedChangeListener(listener);
	}

	/**
	 * Department-to-babies tree for the list, built anew on every mode or selection change from
	 * BabyData's class lists. In show-all mode each class list goes in whole. In not-yet mode a
	 * baby goes in only when it has no arrival/leave map or its map lacks the selected type.
	 */
	protected class RBDepartmentGroup extends GroupTree<Department, BabyInformation> {
	    /**
	     * Total of the babies put into this tree; updateCount shows it in not-yet mode.
	     */
	    public int _countBabies;

	    public RBDepartmentGroup (boolean all) {
	        // Classes with a null baby list are skipped; a null or empty class list gives an empty
	        // tree with a count of 0.
	        super(BabyData.CommunityData._comparatorClass);

	        int type;
	        int checkedbtnid = mSegControl.getCheckedRadioButtonId();
	        if (checkedbtnid == R.id.seg_selection_all) {
	            type = ItofooProtocol.BabyEvent.ARRIVAL.getEvent();
	        } else {
	            type = ItofooProtocol.BabyEvent.LEAVE.getEvent();
	        }

	        ArrayList<Department> allClasses = BabyData.getInstance().getClasses();
	        if (allClasses != null && !allClasses.isEmpty()) {
	            for (Department dep : allClasses) {
	                ArrayList<BabyInformation> babyInfos = BabyData.getInstance()
                            .getClassBabies(dep);

	                if (null == babyInfos)
                        continue;

	                if (all) {
	                    put(dep, babyInfos);
	                    _countBabies += babyInfos.size();
	                }else{
	                    for (BabyInformation info : babyInfos) {
                            boolean add = false;
	                        // With Leave selected, a baby with only an arrival record is listed,
	                        // and a baby with both records is not.
	                        if (mArrivalLeaveMap.containsKey(info._babyid)) {
	                            Map<Integer, EventInformation> map = mArrivalLeaveMap.get(info._babyid);
	                            if (map == null) {
	                                add = true;
                                }else if(!map.containsKey(type)){
	                                add = true;
                                }
                            } else {
	                            add = true;
                            }

                            if (add) {
                                put(dep, info);
                                _countBabies++;
                            }
                        }
                    }
                }
            }
	    }
    }
	RBDepartmentGroup mDepartmentGroup;

	/**
	 * Adapter over the department tree. Section views are department headers that expand and
	 * collapse, and row views are babies, bound from the fragment's maps when each row is drawn.
	 */
	protected class BabyRollBookAdapter extends ExpandTypedAdapter<Department, BabyInformation, ArrayList<BabyInformation>> {

		@Override
		public View getSectionView(int section, View convertView, ViewGroup parent) {
	    	GroupHeaderHolder holder;
            // A header view is inflated and wired only once; recycled views reuse its holder and
            // listener.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.babycollectionlist_item_header, null);
                holder = new GroupHeaderHolder();
                holder.groupTitleView = convertView
                        .findViewById(R.id.group_title);
                holder.title = (TextView) convertView
                        .findViewById(R.id.title);
                holder.imgToggleFlag = (ImageView) convertView
                        .findViewById(R.id.toggle_flag);
                holder.btnAdd = (ImageButton) convertView
                        .findViewById(R.id.add);
                holder.btnModeList = (ImageButton) convertView
                        .findViewById(R.id.view_mode_list);
                holder.btnModeTile = (ImageButton) convertView
                        .findViewById(R.id.view_mode_tile);
                holder.btnSee = (ImageButton) convertView
                        .findViewById(R.id.see);
                holder.badgeView = (ImageView) convertView
                        .findViewById(R.id.badgeView);

                holder.groupTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the department from the tag set on each bind, so a recycled header
                        // toggles the group it shows now, not the one it was first built for.
                        Object key = v.getTag();
                        if (key instanceof Department) {
                            boolean expand = toggleGroup((Department)key);
                            ImageView toggleFlag = (ImageView) v.findViewById(R.id
                                    .toggle_flag);
                            toggleFlag.setImageResource(expand ? R.drawable.exdown :
                                    R.drawable.exright);

                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });

                convertView.setTag(holder);
            }else{
                holder = (GroupHeaderHolder)convertView.getTag();
            }

            // A row index of -1 addresses the section itself.
            Department key = mDepartmentGroup.getKeyByGroupIndex(new GroupIndex(section, -1));
            setHeaderViewHolder(holder, key, mDepartmentGroup.getDataTree().get(key));
            holder.groupTitleView.setTag(key);
			return convertView;
		}

		protected void setHeaderViewHolder(GroupHeaderHolder holder, Department key, ArrayList<BabyInformation> khKey) {

			String title = key._name;
            // Class id 0 gets the no-class label instead of its own name.
            if (key._classId == 0) {
                title = getString(R.string.babylist_no_class);
            }

            int count = 0;
            if (khKey != null) {
                count = khKey.size();
            }

            holder.title.setText(formatTitle(title, count));

            // Buttons from the shared header layout that this list does not use are hidden.
            holder.btnAdd.setVisibility(View.GONE);
            holder.btnModeList.setVisibility(View.GONE);
            holder.btnModeTile.setVisibility(View.GONE);

            holder.badgeView.setVisibility(View.GONE);

            holder.imgToggleFlag.setImageResource(
                    key.isExpand() ? R.drawable.exdown : R.drawable.exright);
		}

		/**
		 * Builds "title count" text and applies the header text appearance from the end of the
		 * title to the end of the text. The space and the count are styled, the title is not. A
		 * count of 0 uses the no-babies text instead of a number.
		 */
		public CharSequence formatTitle(CharSequence title, int count) {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(title);

            ssb.append(" ");
            if (count == 0) {
                ssb.append(getString(
                        R.string.main_nobabies));
            } else {
                ssb.append(String.format(
                        getString(R.string.main_numofbabies),
                        count));
            }

			ssb.setSpan(new TextAppearanceSpan(getActivity(), R.style.BabyListHeader_TextAppearance),
			        title.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return ssb;
		}

		/**
		 * Flips the department's expanded flag and returns the new state; a null key returns
		 * false.
		 */
		public boolean toggleGroup (Department key) {
            if (key != null) {
                key.toggle();
                return key.isExpand();
            }
            return false;
        }

		@Override
		public View getSectionRowView(GroupIndex position, View convertView,
				ViewGroup parent) {
	    	BabyItemViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.babylist_item_rollbook, null);
                holder = new BabyItemViewHolder();
                holder.image = (WebImageView) convertView.findViewById(R.id
                        .image);
                holder.temperature = (TextView) convertView.findViewById(R.id
                        .temperature);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.absence = (ImageView) convertView.findViewById(R.id
                        .absence);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.localSave = (ImageView) convertView.findViewById(R.id.localSave);

                convertView.setTag(holder);
            } else {
                holder = (BabyItemViewHolder) convertView.getTag();
            }

            // An empty listener makes the row itself clickable but doing nothing; the actions are
            // bound to the row's child views in setBabyItemViewHolder.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

			BabyInformation baby = mDepartmentGroup.getValueByGroupIndex(position);
			setBabyItemViewHolder(holder, baby);

			return convertView;
		}

		/**
		 * Fills one baby row: photo or gender placeholder, name, absence mark, arrival or leave
		 * time for the checked segment, the temperature from that minute and the local-save mark.
		 * Every listener captures the values of this bind, so it acts on the data as it was when
		 * the row was drawn.
		 */
		public void setBabyItemViewHolder(BabyItemViewHolder holder, final BabyInformation babyInfo) {
		    int imgResid = 0;
		    // Read once per bind, so a row's clicks keep the type that was selected when it was
		    // drawn; a selection change rebuilds and rebinds the rows.
		    final int checkedbtnid = mSegControl.getCheckedRadioButtonId();

		    if (babyInfo.isGirl()) {
		        imgResid = R.drawable.girl;
		    } else {
		        imgResid = R.drawable.boy;
		    }

			// The photo path is joined to the SSL domain with a slash; with no photo an empty URL
			// is passed together with the placeholder resource.
			if (babyInfo._photo != null && !babyInfo._photo.isEmpty()) {
				String image = String.format("%s/%s",
						Network.getInstance().getDomainSSL(),
						babyInfo._photo);
				holder.image.setImageURL(image, imgResid, imgResid);
			} else {
			    holder.image.setImageURL("", imgResid, imgResid);
			}
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setTag(babyInfo._babyid);
            holder.name.setText(babyInfo._name);

            final EventInformation absence;
            final EventInformation askforleave;
            if (mAbsenceMap != null) {
                absence = mAbsenceMap.get(babyInfo._babyid);
            } else {
                absence = null;
            }

            if (mAskforleaveMap != null) {
                askforleave = mAskforleaveMap.get(babyInfo._babyid);
            } else {
                askforleave = null;
            }

            // The mark appears when the baby has an absence or a leave request; tapping it opens
            // onAbsenceClick's dialog, which prefers the absence.
            if (absence == null && askforleave == null) {
                holder.absence.setVisibility(View.GONE);
            } else {
                holder.absence.setVisibility(View.VISIBLE);
            }
            holder.absence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAbsenceClick(babyInfo._babyid, absence, askforleave);
                }
            });
		    Map<Integer, EventInformation> map;
		    if (mArrivalLeaveMap != null) {
		        map = mArrivalLeaveMap.get(babyInfo._babyid);
            } else {
		        map = null;
            }

		    final EventInformation eventInfo;
		    if (map != null) {
	            // With no map, or no record for the checked type, eventInfo is null, and the row
	            // shows "-- : --" and no temperature.
	            if (checkedbtnid == R.id.seg_selection_all) {
	                eventInfo = map.get(ItofooProtocol.BabyEvent.ARRIVAL.getEvent());
	            } else {
	                eventInfo = map.get(ItofooProtocol.BabyEvent.LEAVE.getEvent());
	            }
	        } else {
	            eventInfo = null;
	        }

		    GregorianCalendar time = null;
		    if (eventInfo!=null) {
		        time = eventInfo._time;
            }
            final EventInformation temperatureInfo;
            if (time!=null) {
                // The hour is not zero-padded but the minute is, so 8:05 shows as "8:05" and 14:30
                // as "14:30".
                int hour = time.get(Calendar.HOUR_OF_DAY);
                int minute = time.get(Calendar.MINUTE);
                holder.time.setText("" + hour + ":" + (minute<10? ("0"+minute) : minute));

                // Cuts the record's own calendar to the minute so it can match a temperature key;
                // an arrival at 08:15:42 finds a reading stored under 08:15:00.
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);

                Map<GregorianCalendar, EventInformation> temperatures = mTemperatureMap.get(babyInfo._babyid);
                if (temperatures!=null) {
                    temperatureInfo = temperatures.get(time);
                } else {
                    temperatureInfo = null;
                }
            } else {
		        holder.time.setText("-- : --");
                temperatureInfo = null;
            }

		    if (temperatureInfo != null) {
		        double temp = Network.parseDoubleValue(temperatureInfo._event, "temp", 0.0);

                // 37.5 and below gets the gray color and anything above gets the other one, so
                // 37.5 is gray and 37.6 is not. The value shows one decimal, so 36.84 becomes
                // "36.8℃"; a reading without temp shows 0.0.
                if (temp <= 37.5) {
                    holder.temperature.setTextColor(getResources().getColor(R.color.temp_gray_color));
                } else {
                    holder.temperature.setTextColor(getResources().getColor(R.color.temp_nomal_color));
                }

                holder.temperature.setText(String.format("%.1f℃", temp));
            } else {
                holder.temperature.setText(null);
            }

		    // 本地存储提示
		    if ((eventInfo!=null && eventInfo._state == EventInformation.EventState.Local) ||
                    (temperatureInfo!=null && temperatureInfo._state == EventInformation.EventState.Local)) {
		        holder.localSave.setVisibility(View.VISIBLE);
            }else{
		        holder.localSave.setVisibility(View.GONE);
            }
		    holder.localSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(BaseApplication.sharedApplication(), R.string
                            .send_failture_local_save_resend_tips, Toast.LENGTH_SHORT).show();

                    BabyEvent.sInstance.checkAndSubmitEvent(babyInfo._babyid, eventInfo);
                }
            });

		    // The photo, name, temperature and time all open the record screen for the type
		    // checked at bind time.
		    View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (checkedbtnid == R.id.seg_selection_all) {
                        onTypeClick(babyInfo._babyid, ItofooProtocol.BabyEvent.ARRIVAL.getEvent(), eventInfo, temperatureInfo);
                    } else {
                        onTypeClick(babyInfo._babyid, ItofooProtocol.BabyEvent.LEAVE.getEvent(), eventInfo, temperatureInfo);
                    }
                }
            };

		    holder.image.setOnClickListener(listener);
		    holder.name.setOnClickListener(listener);
		    holder.temperature.setOnClickListener(listener);
		    holder.time.setOnClickListener(listener);
		}

		/**
		 * Views of one department header row, kept in the row's tag.
		 */
		final class GroupHeaderHolder {
            public View groupTitleView;
            public TextView title;
            public ImageView imgToggleFlag;
            public ImageButton btnAdd;
            public ImageButton btnModeList;
            public ImageButton btnModeTile;
            public ImageButton btnSee;
            public ImageView badgeView;
        }

        /**
         * Views of one baby row, kept in the row's tag.
         */
        final class BabyItemViewHolder {
            public WebImageView image;
            public TextView name;
            public ImageView absence;
            public TextView time;
            public TextView temperature;
            public ImageView localSave;
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with setActionBarSelection, which replaced the action bar's custom view when this
        // view was created.
        super.restoreTitleCustomView();
        super.onDestroyView();
    }

}
