/*
 * Shows one toddler's attendance summary for the selected month. On view creation it inflates its
 * layout into the inherited content frame and, when no data is held, queries the summary for the
 * month's first and last day. The JSON reply is stored in mJsonData, and showCenterMonth renders
 * from it totals, durations, an absence breakdown and a date-sorted list of arrival/leave rows;
 * each formatter falls back to zeros while the data is null. Changing month clears the data, drops
 * any pending reply and queries again. A refreshing flag and the last command number keep
 * refreshes to one at a time and apply only the latest reply.
 */
package com.velvivex.toddlercare.toddler.statistics;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZMonthlyTabsFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.Keeper;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Utility;
import com.velvivex.itofoolibrary.util.ToastUtil;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.utility.ToddlerUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceMonthlyFragment extends ZMonthlyTabsFragment {
    public static final String ARG_KEY_COMMUNITY_ID = "arg_key_community_id";
    public static final String ARG_KEY_TODDLER_ID = "arg_key_toddler_id";
    /**
     * Both ids are read from the arguments in onCreate; the toddler id picks the keeper shown in
     * the header and is sent to the server as the user id.
     */
    int mCommunityId;
    int mToddlerId;
    /**
     * Parsed reply for the shown month; it is null before the first successful reply and after
     * every month change.
     */
    JSONObject mJsonData;

    ScrollView mSubView;
    WebImageView mPhotoView;
    TextView mToddlerTitle;
    TextView mAttendanceEnterDays;
    LinearLayout mAttendanceLeaveLayer;
    TextView mAttendanceLeaveMinutes;
    TextView mAskForLeaveDays;
    TextView mAbsenceDayTimes;
    LinearLayout mAbsenceEventLayer;
    TextView mAbsenceEventDetail;

    LinearLayout mAllEventsLayer;

    /**
     * keeperId is stored under the toddler key, so the caller's keeper id becomes mToddlerId.
     */
    public static Bundle createArgument(int communityId, int keeperId) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_KEY_COMMUNITY_ID, communityId);
        bundle.putInt(ARG_KEY_TODDLER_ID, keeperId);
        return bundle;
    }

    public static AttendanceMonthlyFragment newInstance(int communityId, int keeperId) {
        AttendanceMonthlyFragment fragment = new AttendanceMonthlyFragment();
        fragment.setArguments(createArgument(communityId, keeperId));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built with createArgument; a missing key reads as 0 through
        // Bundle.getInt's default.
        Bundle args = getArguments();
        mCommunityId = args.getInt(ARG_KEY_COMMUNITY_ID);
        mToddlerId = args.getInt(ARG_KEY_TODDLER_ID);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.toddler_event_attendance_summary_title);

        super.setRefreshButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps only show a toast, so no progress dialog is shown and the
                // refreshing flag is not set.
                if (!Network.isNetworkConnected()) {
                    ToastUtil.INSTANCE.show(R.string.network_error_not_connected);
                    return;
                }
                onClickRefresh();
            }
        });

        mSubView = (ScrollView) getLayoutInflater().inflate(R.layout.layout_toddler_attendance_monthly, null);
        initWithSubView(mSubView);

        // The base frame is emptied first so only this layout is shown in it.
        fl_content_layout.removeAllViews();
        fl_content_layout.addView(mSubView);

        // Renders at once, with zeros when there is no data; if mJsonData survives a view
        // recreation, it is shown without a new query.
        showCenterMonth();
        if (mJsonData == null) {
            onClickRefresh();
        }
    }

    private void initWithSubView(View view) {
        mPhotoView = view.findViewById(R.id.photo);
        mToddlerTitle = view.findViewById(R.id.title);
        mAttendanceEnterDays = view.findViewById(R.id.attendance_enter_days);
        mAttendanceLeaveLayer = view.findViewById(R.id.attendance_leave_layer);
        mAttendanceLeaveMinutes = view.findViewById(R.id.attendance_leave_minutes);
        mAskForLeaveDays = view.findViewById(R.id.askforleave_days);
        mAbsenceDayTimes = view.findViewById(R.id.absence_day_times);
        mAbsenceEventLayer = view.findViewById(R.id.absence_event_layer);
        mAbsenceEventDetail = view.findViewById(R.id.absence_event_detail);
        mAllEventsLayer = view.findViewById(R.id.all_events_layout);
    }

    @Override
    public void showCenterMonth() {
        super.showCenterMonth();
        // Returns early when called before the layout is inflated, because every view field is
        // still null then.
        if (mSubView == null) {
            return;
        }

        Keeper keeper = KeeperList.getInstance().getKeeperById(mToddlerId);
        ToddlerUtility.displayKeeperImage(keeper, mPhotoView);
        ToddlerUtility.displayKeeperName(keeper, requireContext(), mToddlerTitle);

        mAttendanceEnterDays.setText(formatAttendanceEnterDayString());
        // The leave-time row appears only when out_time is present and greater than zero.
        if (checkOutExists()) {
            mAttendanceLeaveMinutes.setText(formatAttendanceLeaveMinuteString());
            mAttendanceLeaveLayer.setVisibility(View.VISIBLE);
        } else {
            mAttendanceLeaveLayer.setVisibility(View.GONE);
        }

        mAskForLeaveDays.setText(formatAskForLeaveDayString());

        mAbsenceDayTimes.setText(formatAbsenceDayTimeString());
        mAbsenceEventDetail.setText(formatAbsenceEventDetailString());

        // The map is keyed by day, and the keys are sorted ascending because GregorianCalendar
        // compares by time instant.
        HashMap<GregorianCalendar, DayEventData> dateMap = generateArrivalLeaveMap();
        if (dateMap.isEmpty()) {
            mAllEventsLayer.setVisibility(View.GONE);

        } else {
            // Old rows are removed first so rows from an earlier render or month don't pile up.
            mAllEventsLayer.removeAllViews();

            ArrayList<GregorianCalendar> keys = new ArrayList<>(dateMap.keySet());
            Collections.sort(keys);
            for (GregorianCalendar cal : keys) {
                DayEventData eventData = dateMap.get(cal);
                ArrivalLeaveEventRow row = new ArrivalLeaveEventRow();
                row.showDateEvent(eventData.date, eventData.arrival, eventData.leave);
                mAllEventsLayer.addView(row._view);
            }
            mAllEventsLayer.setVisibility(View.VISIBLE);
        }
    }

    private String formatAttendanceEnterDayString() {
        int enterDays = 0;
        int hours = 0;
        int minutes = 0;
        if (mJsonData != null) {
            // optInt gives 0 for a missing key, so a partial reply shows zeros rather than
            // failing.
            enterDays = mJsonData.optInt("attendance_days");

            // Minutes are split into hours and remainder, e.g. 135 gives 2 and 15.
            int totalMinutes = mJsonData.optInt("work_time");
            hours = totalMinutes / 60;
            minutes = totalMinutes % 60;
        }
        return String.format(getString(R.string.toddler_event_attendance_summary_enter_days),
                enterDays, hours, minutes);
    }

    private String formatAttendanceLeaveMinuteString() {
        int hours = 0;
        int minutes = 0;
        if (mJsonData != null) {
            // Same split as work_time, e.g. 61 gives 1 and 1.
            int totalMinutes = mJsonData.optInt("out_time");
            hours = totalMinutes / 60;
            minutes = totalMinutes % 60;
        }
        return String.format(getString(R.string.toddler_event_attendance_summary_leave_minutes),
                hours, minutes);
    }

    /**
     * True only when out_time exists and is positive; controls the visibility of the leave row.
     */
    private boolean checkOutExists() {
        boolean bFlag = false;
        if (mJsonData != null) {
            if (mJsonData.has("out_time")) {
                if (mJsonData.optInt("out_time") > 0) {
                    bFlag = true;
                }
            }
        }
        return bFlag;
    }

    private String formatAskForLeaveDayString() {
        int days = 0;
        if (mJsonData != null) {
            days = mJsonData.optInt("ask_for_leave_days");
        }
        return String.format(getString(R.string.toddler_event_attendance_summary_days),
                days);
    }

    private String formatAbsenceDayTimeString() {
        int days = 0;
        int times = 0;
        if (mJsonData != null) {
            days = mJsonData.optInt("absence_days");
            times = mJsonData.optInt("absence_count");
        }
        // With absence_count 0 the days-only format is used, e.g. 3 days and 0 times gives the
        // days string with 3, while 3 days and 2 times uses the day-and-times format.
        if (times == 0) {
            return String.format(getString(R.string.toddler_event_attendance_summary_days),
                    days);
        }
        return String.format(getString(R.string.toddler_event_attendance_summary_day_times),
                days, times);
    }

    private String formatAbsenceEventDetailString() {
        int sickLeaveCount = 0;
        int casualLeaveCount = 0;
        int publicLeaveCount = 0;
        int specialLeaveCount = 0;
        int compensateLeaveCount = 0;
        int otherLeaveCount = 0;
        if (mJsonData != null) {
            sickLeaveCount = mJsonData.optInt("absence_sick_count");
            casualLeaveCount = mJsonData.optInt("absence_personal_count");
            publicLeaveCount = mJsonData.optInt("absence_general_count");
            specialLeaveCount = mJsonData.optInt("absence_special_count");
            compensateLeaveCount = mJsonData.optInt("absence_compensate_count");
            otherLeaveCount = mJsonData.optInt("absence_other_count");
        }
        // Builds the label, then six "name(count)" entries separated by spaces with no trailing
        // space, e.g. sick(1) casual(0) … other(2).
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.toddler_event_attendance_summary_absence_count));
        sb.append(getString(R.string.event_absence_sick_leave)).append("(").append(sickLeaveCount).append(") ");
        sb.append(getString(R.string.event_absence_casual_leave)).append("(").append(casualLeaveCount).append(") ");
        sb.append(getString(R.string.event_absence_public_leave)).append("(").append(publicLeaveCount).append(") ");
        sb.append(getString(R.string.event_absence_special_leave)).append("(").append(specialLeaveCount).append(") ");
        sb.append(getString(R.string.event_askleave_compensate)).append("(").append(compensateLeaveCount).append(") ");
        sb.append(getString(R.string.event_absence_other_leave)).append("(").append(otherLeaveCount).append(")");
        return sb.toString();
    }

    /**
     * True only when absence_count exists and is positive.
     */
    private boolean checkAbsenceCountExists() {
        boolean bFlag = false;
        if (mJsonData != null) {
            if (mJsonData.has("absence_count")) {
                if (mJsonData.optInt("absence_count") > 0) {
                    bFlag = true;
                }
            }
        }
        return bFlag;
    }

    /**
     * One entry per calendar day: date is the day key, and arrival and leave are the full
     * timestamps, either of which may stay null.
     */
    static class DayEventData {
        GregorianCalendar date;
        GregorianCalendar arrival;
        GregorianCalendar leave;
    }

    /**
     * Walks the attendances array, keeps only type 1 and 2 entries and groups them by day. When a
     * day has two entries of the same type, the later array element overwrites the earlier one.
     */
    private HashMap<GregorianCalendar, DayEventData> generateArrivalLeaveMap() {
        HashMap<GregorianCalendar, DayEventData> dateMap = new HashMap<>();
        if (mJsonData != null) {
            JSONArray array = mJsonData.optJSONArray("attendances");
            if (array != null && array.length() > 0) {
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    JSONObject child = array.optJSONObject(i);
                    if (child != null) {
                        int event_type = child.optInt("type");
                        // type 1 is arrival, type 2 is leave
                        if ((event_type == 1) || (event_type == 2)) {
                            String friendly_datetime = Network.parseStringValue(child, "time", null);
                            GregorianCalendar date = BabyEvent.parseDateTimeValue(friendly_datetime);
                            GregorianCalendar dateInt = BabyEvent.getIntDate(date, true);
                            // Lookup relies on GregorianCalendar equals and hashCode, so entries
                            // join the same day only when getIntDate returns calendars with equal
                            // time and settings.
                            DayEventData dateData = dateMap.get(dateInt);
                            if (dateData == null) {
                                dateData = new DayEventData();
                                dateData.date = dateInt;
                                dateMap.put(dateInt, dateData);
                            }

                            if (event_type == 1) {
                                dateData.arrival = date;
                            } else {
                                dateData.leave = date;
                            }
                        }
                    }
                }
            }
        }
        return dateMap;
    }

    /**
     * Not static, because the constructor needs the fragment's getLayoutInflater.
     */
    class ArrivalLeaveEventRow {
        View _view;

        TextView tv_date;
        TextView tv_week_day;
        TextView tv_arrival_time;
        TextView tv_leave_time;

        ArrivalLeaveEventRow() {
            _view = getLayoutInflater().inflate(R.layout.layout_toddler_attendance_arrival, null);
            tv_date = _view.findViewById(R.id.date);
            tv_week_day = _view.findViewById(R.id.week_day);
            tv_arrival_time = _view.findViewById(R.id.arrival_time);
            tv_leave_time = _view.findViewById(R.id.leave_time);
        }

        public void showDateEvent(GregorianCalendar date, GregorianCalendar arrival, GregorianCalendar leave) {
            tv_date.setText(Utility.getNormalDateFormatString(date));
            // The "EEE" pattern uses the default locale, so the weekday abbreviation follows the
            // device language.
            String dayOfWeek = new SimpleDateFormat("EEE").format(date.getTime());
            tv_week_day.setText(dayOfWeek);

            // A missing side is shown as blank, e.g. a day with only an arrival has an empty leave
            // time.
            if (arrival != null) {
                tv_arrival_time.setText(Utility.getNormalTimeFormatString(arrival));
            } else {
                tv_arrival_time.setText("");
            }
            if (leave != null) {
                tv_leave_time.setText(Utility.getNormalTimeFormatString(leave));
            } else {
                tv_leave_time.setText("");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void movePrevMonth() {
        // Data is cleared before the move so any render during it shows zeros instead of the old
        // month. cancelRefreshing clears the flag so the following onClickRefresh is not blocked.
        // It also sets mCmdNo to -1, so a reply for the old month is discarded.
        mJsonData = null;
        cancelRefreshing();
        super.movePrevMonth();
        onClickRefresh();
    }

    @Override
    public void moveNextMonth() {
        mJsonData = null;
        cancelRefreshing();
        super.moveNextMonth();
        onClickRefresh();
    }

    /**
     * Set by checkRefreshing and cleared when a matching reply arrives or the request is
     * cancelled.
     */
    private boolean mRefreshing = false;
    //We will use last command no to determine if it is done correctly
    private long mCmdNo = -1;

    static final String TAG_QUERY_TODDLER_ATTENDANCE_PROGRESS = "query_toddler_attendance_tag";

    private void startProgress() {
        // Shown under a fixed tag so stopProgress can find it, with a 1000 ms delay argument.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_QUERY_TODDLER_ATTENDANCE_PROGRESS, true, 1000L);
    }

    private void stopProgress() {
        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(),
                TAG_QUERY_TODDLER_ATTENDANCE_PROGRESS);
    }

    /**
     * Test-and-set: returns true when a query is already in flight; otherwise it marks one as
     * started and returns false.
     */
    private boolean checkRefreshing() {
        if (mRefreshing) return true;
        mRefreshing = true;
        return false;
    }

    private void resetRefreshing() {
        mRefreshing = false;
    }

    private void cancelRefreshing() {
        // The dialog is hidden only when a request was actually in flight.
        if (mRefreshing) {
            stopProgress();
        }
        mRefreshing = false;
        mCmdNo = -1;
    }

    private void onClickRefresh() {
        if (checkRefreshing()) return;
        // The range covers the month the base class currently has selected.
        GregorianCalendar start = getCalendarMonthStart();
        GregorianCalendar end = getCalendarMonthEnd();
        startProgress();
        // The returned command number is kept so the reply can prove it belongs to this request.
        mCmdNo = AttendanceUtils.querySummary(mCommunityId, mToddlerId,
                start, end, new Network.OnJsonResult(){
                    @Override
                    public void onJsonResult(final long cmdNo, final String json, final int statusCode) {
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                // A reply from a cancelled or superseded request returns here. It
                                // leaves the progress dialog and the flag to the newer request.
                                if (mCmdNo != cmdNo) return;
                                stopProgress();
                                resetRefreshing();
                                if (mCmdNo == cmdNo) {
                                    // Status 0 counts as success; on any other status only a toast
                                    // is shown and mJsonData stays as it was.
                                    if (statusCode == 0) {
                                        mJsonData = Network.parseJSONObject(json);
                                        showCenterMonth();
                                    } else {
                                        ToastUtil.INSTANCE.show(R.string.main_refresh_failed);
                                    }
                                }
                            }
                        });
                    }
                });
    }
}
