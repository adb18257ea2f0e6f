/*
 * Records the time of an attendance event such as an arrival or leave. A date chooser and a
 * 24-hour time picker are found among the child fragments, filled from the event JSON by resetUI,
 * and combined into one "time" value by getEventInformation. For attendance types other than 5 and
 * 6 the event is treated as a singleton: mSingleton is refreshed on creation and on each date
 * change, and its update callback reapplies editability and redraws. A 409 error for an arrival or
 * leave shows an already-exists alert instead of the parent's error display.
 */
package com.velvivex.toddlercare.toddler.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.event.model.ChoiceDateViewModel;
import com.velvivex.itofoolibrary.event.model.Time24PickerModel;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.event.Event;
import com.velvivex.toddlercare.data.event.ToddlerEvInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;

public class AttendanceFragment extends EventModelFragment implements ChoiceDateViewModel.IChoiceDateViewCallback {
    /**
     * Set when resetUI finds no stored JSON, and it then keeps the date chooser usable even when
     * the event is not editable.
     */
    private boolean isFromNew = false;
    ChoiceDateViewModel mChoiceDateViewModel;
    Time24PickerModel mTime24PickerModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.toddler_event_arrival, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager childFragmentManager = getChildFragmentManager();
        mChoiceDateViewModel = (ChoiceDateViewModel)childFragmentManager.findFragmentById(R.id.choiceDateViewModel);
        mTime24PickerModel = (Time24PickerModel)childFragmentManager.findFragmentById(R.id.time24PickerModel);

        resetUI();

        if (mToddlerId != 0 && this.isSingletonType()) {
            mSingleton.updateSingleton(false);
        }
    }

    /**
     * When the singleton event is refreshed, the editable state is recomputed first so resetUI
     * applies the new state.
     */
    EventBaseFragment.EventSingleton mSingleton = new EventBaseFragment.EventSingleton() {

        @Override
        public void onEventUpdated() {
            setEventEditable();
            resetUI();
        }
    };

    @Override
    public void onDestroyView() {
        // The singleton progress is dismissed before the parent tears the view down.
        if (mToddlerId != 0 && isSingletonType()) {
            mSingleton.dismissQueryProgress();
        }
        super.onDestroyView();
    }

    private void resetUI(){
        if (mEvInfo != null && mEvInfo.json != null) {
            GregorianCalendar time = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mEvInfo.json, "time"));
            mChoiceDateViewModel.dateTime = time;
            mTime24PickerModel.setTime(time);

        } else {
            isFromNew = true;
        }
        mChoiceDateViewModel.flush();
        mTime24PickerModel.flush();

        // A read-only event locks the time and the save button, while the date stays selectable
        // only for a new event.
        if (!mEventEditable) {
            mChoiceDateViewModel.setEditable(isFromNew);
            mTime24PickerModel.setEditable(false);
            super.enableRightTextButton(false);
        }else{
            mChoiceDateViewModel.setEditable(true);
            mTime24PickerModel.setEditable(true);
            super.enableRightTextButton(true);
        }
    }

    public boolean isSingletonType() {
        // Returns false only for AttendanceType values 5 and 6. Every other type, including
        // non-attendance types, is treated as a singleton.
        if (mEventType instanceof Event.AttendanceType) {
            int type = ((Event.AttendanceType)mEventType)._type;
            if (type == 5 || type == 6)
                return false;
        }
        return true;
    }

    @Override
    protected ToddlerEvInfo getEventInformation() {
        ToddlerEvInfo evInfo = super.getEventInformation();

        try {
            int id = Network.parseIntValue(evInfo.json, "id", 0);
            if (id == 0) {
                evInfo.json.put("type", ((Event.AttendanceType)mEventType)._type);
                evInfo.json.put("user_id", mToddlerId);
            }
            // Works on a clone so the chooser's own date is left unchanged. For example, a chosen
            // day with the picker at 8:30 becomes that day at 08:30:00.
            GregorianCalendar time = (GregorianCalendar)mChoiceDateViewModel.dateTime.clone();
            time.set(Calendar.HOUR_OF_DAY, mTime24PickerModel.hourOfDay);
            time.set(Calendar.MINUTE, mTime24PickerModel.minute);
            time.set(Calendar.SECOND, 0);

            evInfo.json.put("time", BabyEvent.createJSONObject(time));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return evInfo;
    }

    @Override
    protected void showEventError(int errorCode, String info) {
        // For a 409 on any other type the save button is re-enabled before falling through to the
        // parent's error handling.
        if (errorCode == 409) {
            if (mEventType == Event.ET_Attendance_Arrival) {
                ZDialogFragment.showAlert(AttendanceFragment.this,
                        R.string.toddler_event_attendance_arrival_already_exists,
                        "alert_already_exists");
                return;
            }else
            if (mEventType == Event.ET_Attendance_Leave) {
                ZDialogFragment.showAlert(AttendanceFragment.this,
                        R.string.toddler_event_attendance_leave_already_exists,
                        "alert_already_exists");
                return;
            }
            enableRightTextButton(true);
        }

        super.showEventError(errorCode, info);
    }

    @Override
    public void onDateChanged(GregorianCalendar calendar) {
        // The chosen day becomes mEventDate before the singleton is refreshed, so the query uses
        // the new date.
        mEventDate = BabyEvent.getIntDate(calendar, true);
        if (mToddlerId != 0 && isSingletonType()) {
            mSingleton.updateSingleton(false);
        }
    }
}
