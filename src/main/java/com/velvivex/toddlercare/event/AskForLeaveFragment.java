/*
 * Displays a toddler's leave request held in mAskForLeave and lets a unit manager, once the
 * request has a confirmer, edit its dates, whole-day flag, reason, note and cancel state, or send
 * the first reply that stamps the current user as confirmer. resetUI builds a UIAggregate whose
 * units bind widgets to mAskForLeave; pickers, the checkbox and the switch change that model in
 * place, and writeTo encodes it back into an EventInformation. Save and reply both submit through
 * BabyEvent.submitEditEvent and defer their result handling through runOnResume. A successful
 * reply then offers to open a prefilled absence event.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.eventparse.AskForLeave;
import com.velvivex.itofoo.eventparse.Modifier;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.ChoiceDateTimeDialog;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AskForLeaveFragment extends com.velvivex.itofoolibrary.event.AskForLeaveFragment {

    /**
     * Tag shared by every alert shown through showAlert, so save failures use it too, not only
     * reply failures.
     */
    private static final String TAG_SEND_REPLY_FAIL = "TAG_SEND_REPLY_FAIL";
    /**
     * Progress tag for the reply request only; saveEvent shows and hides its progress under its
     * own literal tag.
     */
    private static final String TAG_SEND_REPLY_PROGRESS = "TAG_SEND_REPLY_PROGRESS";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout_* attributes on the XML's root element are
        // not applied to the returned view.
        return inflater.inflate(R.layout.event_askleave_toddler, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before resetUI, which may then put a Save button on the right of the bar.
        super.restoreBarRight();

        // The widgets are rebuilt each time the view is created, so they always reflect the
        // current mAskForLeave.
        resetUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void resetUI() {

        // The Save button is added only in edit mode; in read-only mode this method sets no right
        // button.
        if (canEdit()) {
            super.setRightTextButton(R.string.save, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AskForLeaveFragment.this.onClickSave();
                }
            });
        }
        // A new aggregate replaces the old one on every call, so after a server result the widgets
        // are rebound to the freshly parsed mAskForLeave. Order matters: flush and
        // updateRelationShip use widget fields that initWidget looks up, so calling them first
        // would hit null fields.
        mCurrentData = new UIAggregate();
        mCurrentData.lock();
        mCurrentData.initWidget(getView());
        mCurrentData.flush();
        mCurrentData.updateRelationShip();
        mCurrentData.unlock();
    }

    private boolean canEdit(){
        // Editing needs three things at once: the user is a unit manager, the request already has
        // a confirmer, and the trial value is 0. Until a reply is sent, the fields stay read-only
        // and only the reply row reacts to taps.
        return EventOperation.isUnitManager() && mAskForLeave.confirmer != null && Network.getInstance().getTrial() == 0;
    }
    
    @Override
    public void onClickSave() {

        // With expired community authorization, the auth dialog is shown instead and nothing is
        // saved.
        if(CommunityAuthHelper.getInstance().isAuthExpired()){
            CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
        } else {
            // The save runs only from the positive button; the negative button just closes the
            // dialog.
            ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
                    R.string.event_medicine_authorization_edit_guardian_content,
                    new ZDialogFragment.OnDialogButtonClickListener() {

                        @Override
                        public void doPositiveClick() {
                            saveEvent();
                        }

                        @Override
                        public void doNegativeClick() {

                        }

                    }).show(getFragmentManager(), "edit_guardian_content_tips");
        }
    }

    private void saveEvent() {
        // Does nothing, with no message, when the baby id is 0, there is no event or its id is not
        // positive, the user is not logged in, or getEventInformation returns null.
        if (mBabyId != 0 && mEventInfo != null && mEventInfo._eventId > 0 && Network.getInstance().isLoginOK()) {
            final EventInformation info = getEventInformation();
            if (info != null) {
                ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "edit_guardian_content_progress", false);
                BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {

                    @Override
                    public void onOpResult(long sequence, String jsonstr, JSONObject json, final int error) {
                        // The network result can arrive while the fragment is paused, so hiding
                        // the progress, popping and alerting are deferred until it resumes.
                        runOnResume(new BaseFragment.DoItOnResume() {

                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "edit_guardian_content_progress");
                                if (error == 0) {
                                    // On success, listeners are told the event changed and the
                                    // fragment leaves the back stack.
                                    onEventModifyed(mBabyId, mEventInfo);
                                    popSelfFragment();
                                } else if (error == 1070) {
                                    mEventInfo = info;
                                    mAskForLeave = AskForLeave.parse(mEventInfo._event);
                                    resetUI();
                                    showAlert(R.string.event_medicine_authorization_guardian_edit_fail);
                                    onEventModifyed(mBabyId, mEventInfo);
                                } else {
                                    // Generic failure text, replaced by the switch for four
                                    // specific codes; any other code keeps this message.
                                    int resId = R.string.event_send_fail_tips;
                                    switch (error) {
                                    case -6:
                                        resId = R.string.send_failure_system_busy;
                                        break;
                                    case 1079:
                                        resId = R.string.event_text_length_outrange;
                                        break;
                                    case Network.RC_AUTHENTICATION:
                                        resId = R.string.event_modify_1075;
                                        break;
                                    case 1076:
                                        resId = R.string.event_modify_1076;
                                        break;
                                    }
                                    showAlert(resId);
                                }
                            }
                        });
                    }
                });

            }
        }
    }

    /**
     * helper guards the reply row against double taps. Every early exit and every failed result
     * re-enables it so the row can be tried again; on success it stays disabled because resetUI
     * replaces the row views.
     */
    private void onClickSendReply(final ViewOneClickHelper helper) {
        if (!Network.getInstance().isLoginOK()) {
            helper.setEnable(true);
            return;
        }

        EventInformation info = getEventInformation();
        if (info == null) {
            helper.setEnable(true);
            return;
        }

        String nickName = Network.getInstance().getNickName();
        String name = Network.getInstance().getUserName();
        // The confirmer's display name falls back to the user name when the nickname is null or
        // empty.
        nickName = TextUtils.isEmpty(nickName) ? name : nickName;

        try {
            // add confirmer
            JSONObject confirmerObj = new JSONObject();
            confirmerObj.put("id", Network.getInstance().getUserId());
            confirmerObj.put("name", nickName);
            // The confirmer goes into the outgoing payload; it reaches local state only if the
            // server answers 0 or 1070.
            info._event.put("confirmer", confirmerObj);

            // Keeps the submitted event time equal to the stored event's time1.
            if (mEventInfo._event != null) {
                // take the time from the current event's start time
                GregorianCalendar time = BabyEvent.parseDateTimeValue(mEventInfo._event.optJSONObject("time1"));
                info._time = time;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            helper.setEnable(true);
            return;
        }

        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS, false);

        final EventInformation eventInformation = info;
        BabyEvent.sInstance.submitEditEvent(mBabyId, info, new Network.OnOpResult() {

            @Override
            public void onOpResult(long sequence, String jsonstr, JSONObject json, final int error) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SEND_REPLY_PROGRESS);
                        // Both 0 and 1070 adopt the submitted event, so the confirmer appears and
                        // canEdit can become true after resetUI. Only 0 offers the absence dialog;
                        // 1070 shows the reply_confirmed message instead.
                        if (error == 0 || error == 1070) {
                            mEventInfo = eventInformation;
                            mAskForLeave = AskForLeave.parse(mEventInfo._event);
                            resetUI();

                            if(error == 0){
                                showAddAbsenceDialog(mEventInfo);
                            } else if(error == 1070){
                                showAlert(R.string.event_medicine_authorization_toddler_reply_confirmed);
                            }

                        } else { // error
                            // clear the confirmer after the update failed.
                            try {
                                // JSONObject.put with a null value removes the "confirmer" key
                                // from the stored event's JSON.
                                mEventInfo._event.put("confirmer", null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            helper.setEnable(true);
                            // No alert is shown for the logged-out error; every other failure
                            // shows a message, generic unless the switch below picks a specific
                            // one.
                            if (error != Network.ERROR_LOGGED_OUT /* user is logout when send event */) {
                                int resId = R.string.event_need_reply_fail;
                                switch (error) {
                                case Network.RC_AUTHENTICATION:
                                    resId = R.string.event_modify_1075;
                                    break;

                                case 1071:
                                    resId = R.string.event_medicine_authorization_toddler_reply_deleted;
                                    break;
                                }
                                showAlert(resId);
                            }
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Offers to start an absence event built from the leave request. The positive button only
     * builds a new EventInformation and pushes the event editor for it; nothing is submitted here.
     */
    private void showAddAbsenceDialog(final EventInformation info){
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_askforleave_send_absence, R.string.babyevent_al_add, R.string.cancel,
                new ZDialogFragment.OnDialogButtonClickListener() {

                    @Override
                    public void doPositiveClick() {
                        EventInformation tmpiInection = new EventInformation();
                        // The new event gets the absence type, the current time, the current user
                        // and the community from BabyList.
                        tmpiInection._type = ItofooProtocol.BabyEvent.ABSENCE.getEvent();
                        tmpiInection._time = new GregorianCalendar();
                        tmpiInection._userId = Network.getInstance().getUserId();
                        tmpiInection._communityId = BabyList.getInstance().getCommunityId();
                        
                        JSONObject obj = new JSONObject();
                        JSONArray array = null;
                        try {
                            obj.put("type", ItofooProtocol.BabyEvent.ABSENCE);
                            
                            // optInt returns 0 when "wholeday" is missing, which is treated as a
                            // timed leave.
                            int wholeday = info._event.optInt("wholeday");

                            array = new JSONArray();
                            GregorianCalendar startTime = BabyEvent.parseDateTimeValue(info._event.optJSONObject("time1"));
                            GregorianCalendar endTime = BabyEvent.parseDateTimeValue(info._event.optJSONObject("time2"));
                            
                            // whole-day leave: use the current time of day, or the community's whole-day range
                            if(wholeday == 1){
                                GregorianCalendar current = new GregorianCalendar();
                                int hour = current.get(GregorianCalendar.HOUR_OF_DAY);
                                int minute = current.get(GregorianCalendar.MINUTE);
                                
                                startTime.set(GregorianCalendar.HOUR_OF_DAY, hour);
                                startTime.set(GregorianCalendar.MINUTE, minute);
                                endTime.set(GregorianCalendar.HOUR_OF_DAY, hour);
                                endTime.set(GregorianCalendar.MINUTE, minute);
                                
                                if (mBabyId > 0 && tmpiInection._communityId > 0) {
                                    GregorianCalendar s = BabyEvent.getIntDate(startTime, true);
                                    GregorianCalendar e = BabyEvent.getIntDate(endTime, true);
                                    GregorianCalendar[] tmps = CommunityPermission.getInstance().getAskForLeaveWholeDayTime(s, e, tmpiInection._communityId);
                                    if (tmps != null) {
                                        startTime = tmps[0];
                                        endTime = tmps[1];
                                    }
                                }
                            }
                            
                            // The "time" array always holds two entries, start first, then end.
                            array.put(BabyEvent.createJSONObject(startTime));
                            array.put(BabyEvent.createJSONObject(endTime));
                            
                            obj.put("time", array);
                            
                            // Maps the reason string to a number: "sick" gives 0, "personal" gives
                            // 1, and anything else gives 2, including a missing key, where
                            // optString returns "".
                            String reason = info._event.optString("reasonindex");
                            if(reason.equals("sick")){
                                obj.put("reason", 0);
                            } else if(reason.equals("personal")){
                                obj.put("reason", 1);
                            } else {
                                obj.put("reason", 2);
                            }
                            
                            // The note is added only when the detail is non-empty.
                            String note = info._event.optString("detail");
                            if(!TextUtils.isEmpty(note)){
                                obj.put("note", note);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                        tmpiInection._event = obj;
                        // The editor opens on the date taken from the new event's time, which is
                        // the current time.
                        pushZFragment(EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.ABSENCE, tmpiInection, tmpiInection.getEventDate(), null));
                    }

                    @Override
                    public void doNegativeClick() {

                    }
                }).show(getFragmentManager(), "add_absence_dialog");
    }

    private void showAlert(int resId) {
        // Alerts all share one tag, so each new alert is shown under the same name as earlier
        // ones.
        ZDialogFragment.ZAlertViewFragment.newInstance(resId).show(getFragmentManager(), TAG_SEND_REPLY_FAIL);
    }

    // Begin UI

    public class UIAggregate extends UIBaseAggregate {
        /**
         * Units of the form: the reason segment and the note edit come from the base aggregate
         * types; the time list and the cancel unit are defined below.
         */
        InnerSegment unitReasonIndex = new InnerSegment();
        InnerEdit unitEdit = new InnerEdit();

        Unit_StartEndTimeList unitStartEndTimeList = new Unit_StartEndTimeList();
        Unit_GuardianCancel unitGuardianCancel = new Unit_GuardianCancel();

        TextView mDoubleTapTip;
        CheckBox cb_wholeday;

        /**
         * The whole-day listener is attached after setChecked, so the initial state does not fire
         * it. Toggling updates the model flag and refreshes the list so the rows switch between
         * date and date-time text.
         */
        @Override
        public void initWidget(View parent) {
            // parent is the root view of the fragment
            unitReasonIndex.initWidget(parent, R.id.reasonindex);
            unitEdit.initWidget(parent, R.id.note);

            unitStartEndTimeList.initWidget(parent, R.id.selectTimeList);
            unitGuardianCancel.initWidget(parent);

            mDoubleTapTip = (TextView) parent.findViewById(R.id.doubleTapTip);

            cb_wholeday = (CheckBox) parent.findViewById(R.id.cb_wholeday);
            cb_wholeday.setChecked(mAskForLeave.wholeday);
            cb_wholeday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAskForLeave.wholeday = isChecked;
                    unitStartEndTimeList.notifyChanged();
                }
            });
        }

        /**
         * Pushes the model's values into each unit's widgets. Only the reason, note, time list and
         * cancel units take part.
         */
        @Override
        public void flush() {
            unitReasonIndex.flush();
            unitEdit.flush();

            unitStartEndTimeList.flush();
            unitGuardianCancel.flush();
        }

        @Override
        public void updateRelationShip() {
            // Read-only mode hides the whole-day checkbox, disables the reason segment and stops
            // the note from taking focus.
            if (!canEdit()) {

                cb_wholeday.setVisibility(View.GONE);
                unitReasonIndex.segment.setEnabled(false);
                unitEdit.editText.setFocusable(false);
                unitEdit.editText.setFocusableInTouchMode(false);
            } else {
                cb_wholeday.setVisibility(View.VISIBLE);
                unitReasonIndex.segment.setEnabled(true);
                unitEdit.editText.setFocusable(true);
                unitEdit.editText.setFocusableInTouchMode(true);
            }

            // The listener is set again on every call, including after each picker change, and
            // each call replaces the one before. It maps the checked radio button's position to
            // the model's reasonindex.
            unitReasonIndex.segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int index = EventBaseFragment.getSegmentCheckedIdIndex(group, checkedId);
                    mAskForLeave.reasonindex = convertToReasonIndex(index);
                }
            });
        }

        @Override
        public void unInitWidget() {
            // Only the note unit is released here.
            unitEdit.unInitWidget();
        }

        @Override
        public void writeTo(EventInformation info) {
            // The event time is a clone of time1, so later picker changes to time1 do not change
            // info._time.
            info._time = (GregorianCalendar) mAskForLeave.time1.clone();
            JSONObject event = mAskForLeave.encode();
            try {
                // type and version are put after encode, so they override any same-named keys it
                // produced.
                event.put("type", mEventType.getEvent());
                event.put("version", EventVersion.EV_ASK_FOR_LEAVE_V2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            info._event = event;
        }

        public class Unit_StartEndTimeList extends EventModelBaseTemplate.Unit_ListView implements NumberTimePicker.OnValueChangeListener {

            /**
             * Row last tapped, -1 until a tap happens. Picker callbacks switch on it, and any
             * value other than 0 or 1 leaves both times unchanged.
             */
            int currentClickIndex = -1;

            @Override
            public void initWidget(View parent, int id) {
                super.initWidget(parent, id);
            }

            @Override
            public void initAdapter() {
                mAdapter = new StartEndTimeAdapter();
            }

            /**
             * Callers always pass null for maxDate. The date picker takes its bounds as min then
             * max, and ChoiceDateTimeDialog as max then min, so each call below swaps them to
             * match. In read-only mode it returns at once, so tapped rows open nothing.
             */
            private void chooseDate(GregorianCalendar updateDate, GregorianCalendar maxDate,
                    GregorianCalendar minDate, final boolean wholeday) {
                if (!canEdit()) {
                    return;
                }

                // Whole-day leave opens a date-only picker; a timed leave opens the date-time
                // dialog with this unit as its listener.
                if (wholeday) {
                    ZDialogFragment.ZDatePickerFragment.newInstance(updateDate, minDate, maxDate,
                            new ZDialogFragment.OnDatePickerFinishListener() {

                                @Override
                                public void onDateSet(int year, int month, int day) {
                                    // Changes are ignored while the aggregate is resetting.
                                    if (UIAggregate.this.mReseting) {
                                        return;
                                    }
                                    switch (currentClickIndex) {
                                    case 0:
                                        // set(year, month, day) keeps time1's time of day, and
                                        // month is zero-based as in Calendar. If the new start
                                        // passes the end, the end becomes a copy of the start:
                                        // moving the start to the 10th with the end on the 8th
                                        // sets the end to the 10th.
                                        mAskForLeave.time1.set(year, month, day);
                                        if (mAskForLeave.time1.after(mAskForLeave.time2))
                                            mAskForLeave.time2 = (GregorianCalendar) mAskForLeave.time1.clone();
                                        break;
                                    case 1:
                                        // The end date is not compared with the start here; the
                                        // picker's minimum date limits it instead.
                                        mAskForLeave.time2.set(year, month, day);
                                        break;
                                    }
                                    // Redraws the rows with the new dates and reapplies the
                                    // read-only rules and reason listener.
                                    mAdapter.notifyDataSetChanged();
                                    UIAggregate.this.updateRelationShip();
                                }

                                @Override
                                public void onCancel() {

                                }
                            }).show(getActivity().getSupportFragmentManager(), "datePicker");
                } else {
                    ChoiceDateTimeDialog dialog = ChoiceDateTimeDialog.newInstance(updateDate, maxDate, minDate);
                    dialog.setOnDateTimeChangeListener(this);
                    dialog.show(getActivity().getSupportFragmentManager(), "datetimePicker");
                }
            }
            
            @Override
            public void onValueChange(NumberTimePicker picker, GregorianCalendar calendar) {
                if (UIAggregate.this.mReseting) {
                    return;
                }
                switch (currentClickIndex) {
                case 0:
                    // The picker's calendar object is stored as time1 itself. The same clamp as in
                    // the date picker keeps the end no earlier than the start.
                    mAskForLeave.time1 = calendar;
                    if (mAskForLeave.time1.after(mAskForLeave.time2))
                        mAskForLeave.time2 = (GregorianCalendar) mAskForLeave.time1.clone();
                    break;
                case 1:
                    mAskForLeave.time2 = calendar;
                    break;
                }
                mAdapter.notifyDataSetChanged();
                UIAggregate.this.updateRelationShip();
            }

            public class StartEndTimeAdapter extends BaseAdapter {

                @Override
                public int getCount() {
                    // Rows are start, end, applier and reply status. With no confirmer and a
                    // graduated baby, only three rows show, so there is no reply row to send from.
                    if (mAskForLeave.confirmer == null && isBabyGraduated()) {
                        return 3;
                    }
                    return 4;
                }

                @Override
                public Object getItem(int position) {
                    // Rows are drawn straight from mAskForLeave by position, so no item objects or
                    // ids are provided.
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHolder holder = null;
                    // Recycled rows reuse the ViewHolder kept in the view tag, so findViewById
                    // runs only for newly inflated rows.
                    if (convertView == null) {
                        convertView = getActionBarBaseActivity().getLayoutInflater()
                                .inflate(R.layout.listitem_singleline_small, null);
                        holder = new ViewHolder();
                        holder.title = (TextView) convertView.findViewById(R.id.title);
                        holder.detail = (TextView) convertView.findViewById(R.id.detail);
                        holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    switch (position) {
                    case 0:
                        holder.title.setText(R.string.event_medicine_authorization_date_start);
                        holder.title.setTextColor(getResources().getColor(R.color.listitem_title));
                        holder.detail.setText(formatDateString(mAskForLeave.time1, mAskForLeave.wholeday));
                        holder.detail.setTextColor(getResources().getColor(R.color.listitem_detail));
                        break;
                    case 1:
                        holder.title.setText(R.string.event_medicine_authorization_date_end);
                        holder.title.setTextColor(getResources().getColor(R.color.listitem_title));
                        holder.detail.setText(formatDateString(mAskForLeave.time2, mAskForLeave.wholeday));
                        holder.detail.setTextColor(getResources().getColor(R.color.listitem_detail));
                        break;
                    case 2:
                        holder.title.setText(R.string.event_general_applier);
                        holder.title.setTextColor(getResources().getColor(R.color.listitem_title));
                        // The applier text combines the baby's name with the guardian relation
                        // stored in the request.
                        holder.detail.setText(String.format(getString(R.string.event_askleave_guardianinfo),
                                getBabyNameNotNull(),
                                BabyUtility.getGuardianRelation(getActionBarBaseActivity(), mAskForLeave.guardianRelation)));
                        holder.detail.setTextColor(getResources().getColor(R.color.listitem_detail));
                        break;
                    case 3:
                        // Without a confirmer, the row shows a red prompt and a blue send action.
                        // Once confirmed, it names the modifier if the request was edited,
                        // otherwise the confirmer, and has no action text.
                        if (mAskForLeave.confirmer == null) {
                            holder.title.setText(R.string.event_medicine_authorization_toddler_needreply);
                            holder.title.setTextColor(getResources().getColor(R.color.red));
                            holder.detail.setText(R.string.event_medicine_authorization_toddler_send);
                            holder.detail.setTextColor(getResources().getColor(R.color.btn_text_blue));
                        } else {
                            if (mAskForLeave.modifier != null) {
                                String str = getString(R.string.event_medicine_authorization_toddler_edited);
                                holder.title.setText(String.format(str, mAskForLeave.modifier.name));
                            } else {
                                String str = getString(R.string.event_medicine_authorization_toddler_readed);
                                holder.title.setText(String.format(str, mAskForLeave.confirmer.name));
                            }
                            holder.title.setTextColor(getResources().getColor(R.color.event_color_reply));
                            holder.detail.setText("");
                        }
                        break;
                    }

                    // The position is stored in the detail view's tag so the click handler reads
                    // back which row was tapped. The listener is rebuilt on every getView.
                    holder.detail.setTag(position);
                    holder.detail.setOnClickListener(new ViewOneClickHelper(holder.detail) {

                        @Override
                        public void onClick(View v) {
                            // Date rows re-enable the one-click guard at once, since opening a
                            // picker sends nothing. The reply row leaves it disabled, and
                            // onClickSendReply re-enables it on any failure.
                            int index = (Integer) v.getTag();
                            currentClickIndex = index;
                            if (index == 0) {
                                setEnable(true);

                                GregorianCalendar minDate = null;
                                chooseDate(mAskForLeave.time1, null, minDate, mAskForLeave.wholeday);
                            } else if (index == 1) {
                                setEnable(true);

                                // The end picker's minimum is the start time, or for whole-day
                                // leave the start date run through getIntDate.
                                GregorianCalendar minDate = !mAskForLeave.wholeday ? mAskForLeave.time1 : BabyEvent.getIntDate(mAskForLeave.time1, true);
                                
                                chooseDate(mAskForLeave.time2, null, minDate, mAskForLeave.wholeday);
                            } else if (index == 1) {
                                setEnable(true);
                            } else if (index == 3) {
                                if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                                    CommunityAuthDialogUtils.showCommunityAuthDialog(getActivity());
                                } else {
                                    onClickSendReply(this);
                                }
                            }
                        }
                    }.getOneClickListener());

                    // The arrow is hidden on every row.
                    holder.arrow.setVisibility(View.GONE);
                    return convertView;
                }

                private String formatDateString(GregorianCalendar value, boolean wholeday) {
                    // Events whose "version" is below V2, with 1 assumed when the key is missing,
                    // always show the date only. For example, a version 1 event with times still
                    // shows just the date.
                    if (mEventInfo != null && mEventInfo._event != null
                            && Network.parseIntValue(mEventInfo._event, "version", 1) < EventVersion.EV_ASK_FOR_LEAVE_V2) {
                        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(value.getTime());
                    }
                    if (wholeday) {
                        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(value.getTime());
                    } else {
                        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(value.getTime());
                    }
                }

                final class ViewHolder {
                    TextView title;
                    TextView detail;
                    ImageView arrow;
                }
            }
        }

        /**
         * Switch that marks the request as cancelled; its row shows only after the request has a
         * confirmer.
         */
        class Unit_GuardianCancel {
            LinearLayout ll_guardian_cancel;
            TextView tv_switch;
            Switch switchCheck;

            public void initWidget(View parent) {
                ll_guardian_cancel = (LinearLayout) parent.findViewById(R.id.ll_guardian_cancel);
                tv_switch = (TextView) parent.findViewById(R.id.tv_switch);
                switchCheck = (Switch) parent.findViewById(R.id.switchCheck);

                // The switch state and label come from whether canceled is set, and both are set
                // before the listener is attached, so loading the form does not create a new
                // Modifier.
                switchCheck.setChecked(mAskForLeave.canceled != null);
                if (switchCheck.isChecked()) {
                    tv_switch.setText(R.string.switch_yes);
                } else {
                    tv_switch.setText(R.string.event_medicine_authorization_uncancel);
                }
                // The switch can be changed only in edit mode.
                switchCheck.setEnabled(canEdit());
                switchCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            tv_switch.setText(R.string.switch_yes);

                            // Switching on records the current user's id, display name (nickname,
                            // else user name) and the current time as the canceller. Switching off
                            // clears it. Either change is kept only in the model until the next
                            // Save encodes it.
                            mAskForLeave.canceled = new Modifier();
                            mAskForLeave.canceled.id = Network.getInstance().getUserId();
                            if (!TextUtils.isEmpty(Network.getInstance().getNickName())) {
                                mAskForLeave.canceled.name = Network.getInstance().getNickName();
                            } else {
                                mAskForLeave.canceled.name = Network.getInstance().getUserName();
                            }
                            mAskForLeave.canceled.time = new GregorianCalendar();
                        } else {
                            tv_switch.setText(R.string.event_medicine_authorization_uncancel);
                            mAskForLeave.canceled = null;
                        }
                    }
                });
            }

            public void flush() {

                // Visibility follows the confirmer only and is not affected by edit mode.
                if (mAskForLeave.confirmer != null) {
                    ll_guardian_cancel.setVisibility(View.VISIBLE);
                } else {
                    ll_guardian_cancel.setVisibility(View.GONE);
                }
            }
        }
    }
}
