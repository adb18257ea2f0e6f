/*
 * Shows today's routine-care progress for every baby in a community, grouped by department, and
 * marks babies who are absent or on leave. updateCDBabyData builds today's range and posts a
 * routine query. A successful reply rebuilds the department tree and the per-baby event arrays,
 * and the baby ids in that map drive two follow-up queries, one for absence records and one for
 * leave records. The three SparseArray maps are shared state that setBabyViewHolder reads each
 * time a row is bound, so each response handler ends by notifying the adapter. onClickBaby opens a
 * recording screen for a baby's required events, and updateBabyEvents writes new done-counts back
 * into the cached arrays.
 */
package com.velvivex.toddlercare.toolbox.recordnotify;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.Department;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List fragment on top of the baby list base class: the base supplies mDepartmentGroup, mAdapter
 * and mEmptyText, and this class fills them and overrides row binding and row clicks.
 */
public class RecordNotifyFragment extends CDBabyListFragment {

    /**
     * Routine events per baby id, taken from the routine response; each element is read for
     * "type", "count" (required times) and "nowcount" (times done so far).
     */
    protected final SparseArray<JSONArray> mMapBabyEventArray = new SparseArray<JSONArray>();

    /**
     * Absence record per baby id; when a baby has several records, the one with the earliest
     * "time" is kept.
     */
    protected final SparseArray<JSONObject> mMapBabyAbsence = new SparseArray<JSONObject>();
    /**
     * Leave record per baby id; canceled requests are dropped and the earliest remaining "time" is
     * kept.
     */
    protected final SparseArray<JSONObject> mMapBabyAskForLeave = new SparseArray<JSONObject>();

    /**
     * Creates the fragment with an empty argument Bundle; the class reads no arguments.
     */
    public static RecordNotifyFragment newInstance() {
        Bundle args = new Bundle();
	    RecordNotifyFragment fragment = new RecordNotifyFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.community_routine_title);
        // The info button opens a tip dialog whose button listeners do nothing of their own.
        super.setImageButton(R.layout.btn_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZDialogFragment.ZAlertDialogFragment.newInstance(
                        R.string.community_routine_tip,
                        new ZDialogFragment.OnDialogButtonClickListener() {
                            @Override
                            public void doPositiveClick() {
                            }

                            @Override
                            public void doNegativeClick() {
                            }
                        }).show(requireFragmentManager(), "community_routine_tip");
            }
        });
        // Text the base list shows when no baby rows are present.
        mEmptyText.setText(R.string.community_routine_empty_text);
    }

    @Override
    public void updateCDBabyData() {
        // The query covers today only: getIntDate is called on the same calendar with true and
        // then false, and the two results become the start and end of the range.
        int communityId = getCommunityId();
        GregorianCalendar today = new GregorianCalendar();
        GregorianCalendar startDate = BabyEvent.getIntDate(today, true);
        GregorianCalendar endDate = BabyEvent.getIntDate(today, false);
        queryCommunityRoutine(communityId, startDate, endDate);
    }

    /**
     * Posts {"communityid", "range":{"time1","time2"}}. A JSONException is only printed, and the
     * request is still sent with whatever fields were already put.
     */
    private void queryCommunityRoutine(final int communityId, final GregorianCalendar start, final GregorianCalendar end) {
        JSONObject json = new JSONObject();
        try {
            json.put("communityid", communityId);

            JSONObject jsonRange = new JSONObject();
            jsonRange.put( "time1", BabyEvent.createJSONObject(start));
            jsonRange.put( "time2", BabyEvent.createJSONObject(end));
            json.put("range", jsonRange);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.getInstance().postDataTask(
                ItofooProtocol.RequestCommand.QUERYBABYEVENTCOMMUNITYROUTINE.getCommand(),
                "kidsrun/service",
                json,
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long id, String path, final JSONObject jsonObj, final int error) {
                        // The reply is handled through runOnResume instead of directly, because it
                        // touches the adapter and views.
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                if (error == 0) {
                                    onQueryBabyEventCommunityRoutineResponse(jsonObj);
                                    // Follow-up queries are sent only when the reply held at least
                                    // one baby. The ids come from the map keys, so each baby id is
                                    // sent once. The two queries are independent, and their
                                    // replies can arrive in either order.
                                    if(mMapBabyEventArray.size() > 0) {
                                        int[] babyIds = new int[mMapBabyEventArray.size()];
                                        for (int i = 0; i < mMapBabyEventArray.size(); i++) {
                                            int babyId = mMapBabyEventArray.keyAt(i);
                                            babyIds[i] = babyId;
                                        }
                                        queryAbsence(communityId, start, end, babyIds);
                                        queryAskForLeave(communityId, start, end, babyIds);
                                    }
                                }
                                // Runs on success and on failure so the refresh state always ends.
                                // It does not wait for the absence or leave replies.
                                setRefreshComplete(error);
                            }
                        });
                    }
                }
        );
    }

    /**
     * Replaces the department tree and the event map with the reply's content. The absence and
     * leave maps are not cleared here; their own replies replace them later. If "departments" is
     * missing, both collections stay empty and the adapter shows an empty list.
     */
    private void onQueryBabyEventCommunityRoutineResponse(JSONObject jsonObj) {
        mDepartmentGroup.clear();
        mMapBabyEventArray.clear();

        JSONArray array = Network.parseJSONArrayValue(jsonObj, "departments");
        if (array != null) {
            int length = array.length();
            for(int i = 0, depLen = length; i < depLen; i++) {
                JSONObject jsonDepart = array.optJSONObject(i);
                if (jsonDepart == null) continue;
                Department department = new Department();
                // Missing fields fall back to id 0 and an empty name.
                department._classId = Network.parseIntValue(jsonDepart, "depid", 0);
                department._name = Network.parseStringValue(jsonDepart, "depname", "");

                JSONArray jsonBabyList = jsonDepart.optJSONArray("babies");
                if (jsonBabyList != null && jsonBabyList.length() > 0) {
                    for (int j = 0, babyLen = jsonBabyList.length(); j < babyLen; j++) {
                        JSONObject jsonBaby = jsonBabyList.optJSONObject(j);
                        if (jsonBaby == null) continue;
                        BabyInformation babyInfo = new BabyInformation();
                        babyInfo._babyid = Network.parseIntValue(jsonBaby, "babyid", 0);
                        babyInfo._name = Network.parseStringValue(jsonBaby, "babyname", "");
                        // Sex defaults to "girl" when absent.
                        babyInfo._sex = Network.parseStringValue(jsonBaby, "sex", "girl");
                        babyInfo._born = BabyInformation.parseDateValue(Network.parseJSONObjectValue(jsonBaby, "born"));
                        babyInfo._photo = Network.parseStringValue(jsonBaby, "photo", null);
                        // May be null when the baby has no "events" array; setBabyViewHolder
                        // treats that as having no routine and leaves the detail text blank.
                        JSONArray jsonEvents = jsonBaby.optJSONArray("events");

                        mDepartmentGroup.put(department, babyInfo);
                        // If the same baby id appears under two departments, the later entry's
                        // events overwrite the earlier ones in this map, while both rows still go
                        // into the tree.
                        mMapBabyEventArray.put(babyInfo._babyid, jsonEvents);
                    }
                }
            }
        }

        // Hands the rebuilt tree to the adapter and redraws; row binding then reads the maps
        // filled above.
        mAdapter.setTypedMap(mDepartmentGroup.getDataTree());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Posts {"babyid":[ids], "range":{"date1","date2"}}. The range keys differ from the routine
     * query's "time1"/"time2". The community id goes to postCommunityTask as its own argument.
     */
    private void queryAbsence(final int communityId, final GregorianCalendar start, final GregorianCalendar end, int[] babyIds) {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (int babyId : babyIds) {
                array.put(babyId);
            }
            json.put("babyid", array);

            JSONObject jsonRange = new JSONObject();
            jsonRange.put("date1", BabyEvent.createJSONObject(start));
            jsonRange.put("date2", BabyEvent.createJSONObject(end));
            json.put("range", jsonRange);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.getInstance().postCommunityTask(
                ItofooProtocol.RequestCommand.QUERYABSENCE.getCommand(),
                "kidsrun/service",
                json,
                communityId,
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long id, String path, final JSONObject jsonObj, final int error) {
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                // On error the previous absence map is kept unchanged, and no
                                // refresh state is touched.
                                if (error == 0) {
                                    onQueryAbsenceResponse(jsonObj);
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Keeps one absence record per baby: a new record replaces the stored one only if its "time"
     * is strictly earlier. Example: records at 09:00 and 08:30 for baby 7 keep 08:30, and two
     * records with equal times keep the first one seen.
     */
    private void onQueryAbsenceResponse(JSONObject jsonObj) {
        mMapBabyAbsence.clear();

        JSONArray array = Network.parseJSONArrayValue(jsonObj, "events");
        if (array != null && array.length() > 0) {
            for (int i = 0, length = array.length(); i < length; i++) {
                JSONObject absence = array.optJSONObject(i);
                JSONObject baby = Network.parseJSONObjectValue(absence, "baby");
                int babyId = Network.parseIntValue(baby, "babyid", 0);
                JSONObject absenceOld = mMapBabyAbsence.get(babyId);
                if (absenceOld == null) {
                    mMapBabyAbsence.put(babyId, absence);
                } else {
                    GregorianCalendar timeOld = BabyEvent.parseDateTimeValue(absenceOld.optJSONObject("time"));
                    GregorianCalendar time = BabyEvent.parseDateTimeValue(absence.optJSONObject("time"));
                    if (time.before(timeOld)) {
                        mMapBabyAbsence.put(babyId, absence);
                    }
                }
            }
        }

        // Redraws rows so the absence marks pick up the new map.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same request shape as queryAbsence, sent with the leave command.
     */
    private void queryAskForLeave(final int communityId, final GregorianCalendar start, final GregorianCalendar end, int[] babyIds) {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (int babyId : babyIds) {
                array.put(babyId);
            }
            json.put("babyid", array);

            JSONObject jsonRange = new JSONObject();
            jsonRange.put("date1", BabyEvent.createJSONObject(start));
            jsonRange.put("date2", BabyEvent.createJSONObject(end));
            json.put("range", jsonRange);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.getInstance().postCommunityTask(
                ItofooProtocol.RequestCommand.QUERYASKFORLEAVE.getCommand(),
                "kidsrun/service",
                json,
                communityId,
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long id, String path, final JSONObject jsonObj, final int error) {
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                // On error the previous leave map is kept unchanged.
                                if (error == 0) {
                                    onQueryAskForLeaveResponse(jsonObj);
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Chooses the earliest leave record per baby in the same way as onQueryAbsenceResponse, but
     * first skips any record that has been canceled.
     */
    private void onQueryAskForLeaveResponse(JSONObject jsonObj) {
        mMapBabyAskForLeave.clear();


        JSONArray array = Network.parseJSONArrayValue(jsonObj, "events");
        if (array != null && array.length() > 0) {
            for (int i = 0, length = array.length(); i < length; i++) {
                JSONObject askForLeave = array.optJSONObject(i);
                JSONObject baby = Network.parseJSONObjectValue(askForLeave, "baby");
                int babyId = Network.parseIntValue(baby, "babyid", 0);
                JSONObject event = Network.parseJSONObjectValue(askForLeave, "event");
                if (event != null) {
                    // A record counts as canceled only when "event.canceled" is an object that
                    // contains an "id" key. Such records never reach the map, so they cannot
                    // replace an earlier active one.
                    JSONObject canceled = event.optJSONObject("canceled");
                    if (canceled != null && canceled.has("id")) {
                        continue;
                    }
                }
                JSONObject absenceOld = mMapBabyAskForLeave.get(babyId);
                if (absenceOld == null) {
                    mMapBabyAskForLeave.put(babyId, askForLeave);
                } else {
                    GregorianCalendar timeOld = BabyEvent.parseDateTimeValue(absenceOld.optJSONObject("time"));
                    GregorianCalendar time = BabyEvent.parseDateTimeValue(askForLeave.optJSONObject("time"));
                    if (time.before(timeOld)) {
                        mMapBabyAskForLeave.put(babyId, askForLeave);
                    }
                }
            }
        }

        // Redraws rows so the leave marks pick up the new map.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the absence mark and the routine progress text to the base row.
     */
    @Override
    protected void setBabyViewHolder(CDBabyListFragment.CDBabyAdapter.ViewHolderRow viewHolder, BabyInformation baby) {
        super.setBabyViewHolder(viewHolder, baby);
        // The click listener captures these two records at bind time. onClickAbsence checks the
        // absence record first, so the absence record wins when a baby has both.
        final JSONObject jsonAbsence = mMapBabyAbsence.get(baby._babyid);
        final JSONObject jsonAskForLeave = mMapBabyAskForLeave.get(baby._babyid);
        boolean isAbsence = jsonAbsence != null || jsonAskForLeave != null;
        if (isAbsence) {
            viewHolder.absence.setVisibility(View.VISIBLE);
            viewHolder.absence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickAbsence(jsonAbsence, jsonAskForLeave);
                }
            });
        }


        JSONArray eventList = mMapBabyEventArray.get(baby._babyid);
        // Only events with a nonzero "count" are tallied, and an event is done once "nowcount"
        // reaches it. Example: counts 2,1,0 with nowcounts 2,0,5 give count=2 and done=1, so the
        // text is "(1/2)" plus the waiting string. If every count is 0, count equals done at 0 and
        // the done text is shown.
        if (eventList != null && eventList.length() > 0) {
            int count = 0;
            int done = 0;
            for (int i = 0, length = eventList.length(); i < length; i++) {
                JSONObject jsonEvent = eventList.optJSONObject(i);
                int countNeed = jsonEvent.optInt("count");
                int countNow = jsonEvent.optInt("nowcount");
                if (countNeed != 0) {
                    count++;
                    if(countNow >= countNeed) done++;
                }
            }
            if (count == done) {
                viewHolder.detail.setText(R.string.community_routine_status_done);
                viewHolder.detail.setTextColor(getResources().getColor(R.color.black));
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("(").append(done).append("/").append(count).append(")");
                stringBuilder.append(getString(R.string.community_routine_status_wait));
                viewHolder.detail.setText(stringBuilder);
                // Unfinished routines are shown in red, or in gray when the baby is absent or on
                // leave.
                viewHolder.detail.setTextColor(getResources().getColor(isAbsence ? R.color.gray: R.color.red));
            }
        } else {
            // Babies with no event array clear the detail text, so a reused row does not keep an
            // older value.
            viewHolder.detail.setText(null);
            viewHolder.detail.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Builds two parallel lists in which index i pairs an event type with its required count,
     * skipping events whose count is 0. If nothing qualifies, the method returns and opens no
     * screen. Otherwise it pushes RecordEventFragment for today, passing this fragment as the last
     * argument.
     */
    @Override
    protected void onClickBaby(BabyInformation baby) {
        ArrayList<Integer> liType = new ArrayList<Integer>();
        ArrayList<Integer> liCount = new ArrayList<Integer>();
        JSONArray eventList = mMapBabyEventArray.get(baby._babyid);
        if (eventList != null) {
            for (int i = 0, length = eventList.length(); i < length; i++) {
                JSONObject jsonEvent = eventList.optJSONObject(i);
                if(jsonEvent == null) continue;
                int type = jsonEvent.optInt("type");
                int count = jsonEvent.optInt("count");
                if (count != 0) {
                    liType.add(type);
                    liCount.add(count);
                }
            }
        }

        if(liType.isEmpty()) return;

        pushZFragment(RecordEventFragment.newInstance(baby,
                BabyEvent.getIntDate(new GregorianCalendar(), true),
                liType,
                liCount,
                this));
    }

    /**
     * Writes new done-counts into the cached array of one baby, then redraws. For each event with
     * a nonzero count, "nowcount" becomes mapEvents.get(type). SparseIntArray.get returns 0 for a
     * missing key, so a type absent from mapEvents is reset to 0. Events with count 0 are left
     * untouched. Ids that are not in the map are ignored.
     */
    public void updateBabyEvents(final int babyId, final SparseIntArray mapEvents) {
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                JSONArray eventList = mMapBabyEventArray.get(babyId);
                if (eventList == null) return;
                for (int i = 0, length = eventList.length(); i < length; i++) {
                    JSONObject jsonEvent = eventList.optJSONObject(i);
                    if(jsonEvent == null) continue;
                    int type = jsonEvent.optInt("type");
                    int count = jsonEvent.optInt("count");
                    int countNow = jsonEvent.optInt("nowcount");
                    if (count != 0) {
                        countNow = mapEvents.get(type);
                        try {
                            jsonEvent.put("nowcount", countNow);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                mMapBabyEventArray.put(babyId, eventList);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the dialog text as the baby name, then the department in full-width parentheses when
     * present, then a time description.
     */
    private void onClickAbsence(JSONObject absence, JSONObject askForLeave) {
        String message = "";
        if (absence != null) {
            JSONObject baby = Network.parseJSONObjectValue(absence, "baby");
            String babyName = Network.parseStringValue(baby, "babyname", "");
            String depName = Network.parseStringValue(baby, "depname", "");

            message += babyName;
            if (!TextUtils.isEmpty(depName)) {
                message += "（" + depName + "）";
            }
            JSONObject event = Network.parseJSONObjectValue(absence, "event");
            JSONArray timeList = Network.parseJSONArrayValue(event, "time");
            // An absence record must carry exactly two times in "event.time"; otherwise the method
            // returns without showing any dialog.
            if (timeList == null || timeList.length() != 2) return;

            JSONObject time1 = timeList.optJSONObject(0);
            JSONObject time2 = timeList.optJSONObject(1);
            GregorianCalendar start = BabyEvent.parseDateTimeValue(time1);
            GregorianCalendar end = BabyEvent.parseDateTimeValue(time2);
            String timeRangeString = getTimeRange(start, end);
            message += " : " + getString(R.string.absence_today_text, timeRangeString);

        } else if (askForLeave != null) {
            JSONObject baby = Network.parseJSONObjectValue(askForLeave, "baby");
            String babyName = Network.parseStringValue(baby, "babyname", "");
            String depName = Network.parseStringValue(baby, "depname", "");

            message += babyName;
            if (!TextUtils.isEmpty(depName)) {
                message += "（" + depName + "）";
            }
            JSONObject event = Network.parseJSONObjectValue(askForLeave, "event");
            // Leave records either state a whole day or give "time1"/"time2". Unlike the absence
            // branch, these times are not checked before they are parsed.
            boolean isWholeDay = Network.parseBooleanExValue(event, "wholeday", false);
            if (isWholeDay) {
                message += " : " +getString(R.string.askforleave_today_text, getString(R.string.askforleave_wholeday));
            } else {
                JSONObject time1 = Network.parseJSONObjectValue(event, "time1");
                JSONObject time2 = Network.parseJSONObjectValue(event, "time2");
                GregorianCalendar start = BabyEvent.parseDateTimeValue(time1);
                GregorianCalendar end = BabyEvent.parseDateTimeValue(time2);
                String timeRangeString = getTimeRange(start, end);
                message += " : " + getString(R.string.askforleave_today_text, timeRangeString);
            }
        }

        // When both records are null the message stays empty, but the only caller passes at least
        // one record that is not null.
        ZDialogFragment.ZAlertDialogFragment.newInstance(
                message,
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {

                    }

                    @Override
                    public void doNegativeClick() {

                    }
                }).show(getFragmentManager(), "absence_time_dialog");
    }

    /**
     * Formats a range with the shortest pattern that still separates the two ends. Same day:
     * "08:00 ~ 17:30". Same year but a different month or day: both ends use MM-dd HH:mm.
     * Different years: both ends use the full year. The day is compared only after the year and
     * month match. SimpleDateFormat here uses the default locale.
     */
    public String getTimeRange(GregorianCalendar start, GregorianCalendar end) {
        SimpleDateFormat format;
        if (start.get(Calendar.YEAR) == end.get(Calendar.YEAR)) {
            if (start.get(Calendar.MONTH) == end.get(Calendar.MONTH)) {
                if (start.get(Calendar.DATE) == end.get(Calendar.DATE)) {
                    // HH:mm ~ HH:mm
                    format = new SimpleDateFormat("HH:mm");
                } else {
                    // MM-dd HH:mm ~ MM-dd HH:mm
                    format = new SimpleDateFormat("MM-dd HH:mm");
                }
            } else {
                // MM-dd HH:mm ~ MM-dd HH:mm
                format = new SimpleDateFormat("MM-dd HH:mm");
            }
        } else {
            // yyyy-MM-dd HH:mm ~ yyyy-MM-dd HH:mm
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }

        return format.format(start.getTime()) + " ~ " + format.format(end.getTime());
    }
}
