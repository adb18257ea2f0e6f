/*
 * Records a toddler stepping out or coming back in. The page is chosen from today's cached events
 * in ToddlerEvent.sInstance: the enter page is shown if the first outing event found today is an
 * out-leave, otherwise the leave page. A button tap checks connectivity, shows a progress dialog
 * and sends a GET to the teacher attendance endpoint, scoped to the current community id, with
 * "out" or "enter" in the path. On success, a parsed server time is shown in an alert whose
 * buttons refresh the event list and pop this fragment. Without a time, the fragment refreshes and
 * pops at once. Any error only shows a toast.
 */
package com.velvivex.toddlercare.children;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.Event;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;
import com.velvivex.toddlercare.data.event.ToddlerEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TreeMap;

import org.json.JSONObject;

public class AddOutingEventFragment extends ZFragment {

    private static final String TAG_PROGRESS = "tag_progress";
    private static final String TAG_FAILED = "tag_failed";
    private static final String TAG_ALERT = "tag_alert";

    private final static String ARG_KEY_URL = "url";
    private final static String ARG_KEY_TODDLER_ID = "toddler_id";
    private final static String ARG_KEY_FROM = "from";

    static public AddOutingEventFragment newInstance(String aURL, int aToddlerId, String from) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_URL, aURL);
        args.putInt(ARG_KEY_TODDLER_ID, aToddlerId);
        args.putString(ARG_KEY_FROM, from);

        AddOutingEventFragment f = new AddOutingEventFragment();
        f.setArguments(args);
        return f;
    }

    private final String getArgKeyUrl() {
        return getArguments().getString(ARG_KEY_URL);
    }

    private final int getToddlerId() {
        return getArguments().getInt(ARG_KEY_TODDLER_ID);
    }

    private final String getFrom(){
        return getArguments().getString(ARG_KEY_FROM);
    }

    //返回当前宝宝外出显示是进入还是离开页面  true：显示离开页面，false:显示进入页面
    private boolean isCurrentOutingShowLeaving(){
        // A null or empty tree means no cached events, which falls back to the leave page.
        TreeMap<GregorianCalendar, ArrayList<ToddlerEvInfo>> mapData = ToddlerEvent.sInstance.getEventDataTree(getToddlerId());
        if(mapData == null || mapData.isEmpty()){
            return true;//默认为离开页面
        }

        GregorianCalendar calendar = new GregorianCalendar();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Builds midnight of today in the default time zone, with every time field zero. The
        // TreeMap lookup compares calendars by instant, so this finds the day only if the keys are
        // stored as day-start calendars.
        GregorianCalendar date = new GregorianCalendar(year, month, day);
        if(mapData.containsKey(date)){
            ArrayList<ToddlerEvInfo> list_inout = mapData.get(date);
            if(list_inout != null && !list_inout.isEmpty()){
                //判断当前外出是否显示进入页面
                for (ToddlerEvInfo info : list_inout) {
                    if (info.getEventType() == Event.ET_Attendance_OutLeave) {
                        return false;
                    } else if (info.getEventType() == Event.ET_Attendance_OutEnter) {
                        return true;
                    }
                }
                // If today has events but none are outing events, the leave page is shown, as it
                // is for a missing day or an empty list.
                return true;
            }else{
                return true;
            }
        }else{
            return true;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!isCurrentOutingShowLeaving()){//显示进入页面
            return inflater.inflate(R.layout.add_outing_event_enter, null);
        }else{
            return inflater.inflate(R.layout.add_outing_event_leave, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.add_outing_event_title);

        Button btn = (Button) view.findViewById(R.id.arrival);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickArrival();
            }
        });

        btn = (Button) view.findViewById(R.id.leave);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLeave();
            }
        });

        btn = (Button) view.findViewById(R.id.cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancel();
            }
        });
    }

    private void onClickArrival() {
        // The integer travels only to checkEvent to choose the dialog wording; the request itself
        // carries just the operator string. There, 5 selects the leave text and any other value
        // selects the enter text.
        submitAddToddlerEvent(6, "enter");
    }

    private void onClickLeave() {
        submitAddToddlerEvent(5, "out");
    }

    private void onClickCancel() {
        this.popSelfFragment();
    }

    private void submitAddToddlerEvent(final int eventType, final String operator) {
        if (!Network.isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // The tag must match the one hideProgress uses in the callback.
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS, false);

        int communityId = BabyData.getInstance().getCommunityId();
        // For example, operator "out" produces the SSL service domain followed by
        // "/v1/teacher/attendance/add/out/".
        String url = Network.getInstance().getDomainSSLService()+"/v1" + "/teacher/attendance/add/{operator}/".replace("{operator}", operator);
        Network.getInstance().jsonCommunityAppGet(communityId, url, null, new Network.OnJsonResult() {
                    @Override
                    public void onJsonResult(long aId, final String result, final int error) {
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS);
                                // This flow has no conflict branch. Any non-zero error shows the
                                // failure toast and keeps the page open for another attempt.
                                if (error == 0) {
                                    // When the time alert is shown, its buttons perform the
                                    // refresh and pop, so this path returns early. It falls
                                    // through only when no time was parsed.
                                    if (checkEvent(result, eventType)){
                                        return;
                                    }
                                    onEventSuccess();
                                    AddOutingEventFragment.this.popSelfFragment();
                                } else {
                                    Toast.makeText(getActivity(), R.string.add_outing_event_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Same parsing as the barcode flow. Returns true only after showing an alert built from the
     * server's "time" object formatted as HH:mm. A non-JSON result or an unreadable time returns
     * false, and the caller then refreshes and pops directly.
     */
    private boolean checkEvent(String result, int eventType){
        JSONObject json = Network.parseJSONObject(result);
        if (json != null) {
            JSONObject tObject = json.optJSONObject("time");
            GregorianCalendar time = BabyEvent.parseDateTimeValue(tObject);
            if (time != null) {
                Date date = time.getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                String dateStr = dateFormat.format(date);
                String strLeaveType = "";
                if(eventType == 5){
                    strLeaveType = String.format(getContext().getString(R.string.add_outing_event_time_leave), dateStr);
                }else{
                    strLeaveType = String.format(getContext().getString(R.string.add_outing_event_time_enter), dateStr);
                }
                // Both buttons refresh and pop, so any way of closing the alert finishes the flow.
                ZDialogFragment.ZAlertDialogFragment.newInstance(
                        String.format(getContext().getString(R.string.add_outing_event_toddler_sucess), strLeaveType), new ZDialogFragment.OnDialogButtonClickListener() {
                            @Override
                            public void doPositiveClick() {
                                onEventSuccess();
                                AddOutingEventFragment.this.popSelfFragment();
                            }

                            @Override
                            public void doNegativeClick() {
                                onEventSuccess();
                                AddOutingEventFragment.this.popSelfFragment();
                            }
                        }).show(getFragmentManager(), TAG_ALERT);

                return true;
            }
        }
        return false;
    }

    /**
     * Finds the list fragment by the tag equal to its class name. If it is not present under that
     * tag, nothing is refreshed.
     */
    public void onEventSuccess() {
        ToddlerEventListFragment f = (ToddlerEventListFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ToddlerEventListFragment.class.getName());
        if(f != null){
            f.onEventSuccess();
        }
    }

}
