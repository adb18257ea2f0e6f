/*
 * Lets the user set a guest's arrival time and, optionally, a departure time, then hands them back
 * to the HealthGuestFragment that opened this screen. newInstance packs the existing JSON and an
 * editable flag into the arguments. onViewCreated parses them into two GregorianCalendar fields,
 * seeds two TimePickers and wires their listeners. Both listeners and the switch share
 * mArrivalTime and mLeaveTime, keep leave no earlier than arrival within the day, refresh the
 * duration label and re-check the done button through updateRightTextButton. Pressing done turns
 * the calendars into an "arrive"/"depart" object and passes it to the target's onTimeSave.
 */
package com.velvivex.toddlercare.toddler.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.NumberPickerExtKt;
import com.velvivex.toddlercare.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestTimeFragemnt extends ZFragment {
	private final static String ARG_KEY_GUESTTIME = "guest_time";
	private final static String ARG_KEY_IS_ENABLE = "isEnable";
	
	boolean mEventEditable = true;
	TimePicker picker_arrival;
	TimePicker picker_leave;
	GregorianCalendar mArrivalTime;
	GregorianCalendar mLeaveTime;
	Switch switchCheck;
	TextView tv_time;
	TextView tv_leave;
	JSONObject mJsonObject;
	 
	/**
	 * The JSON travels as its string form because a Bundle can't hold a JSONObject; a null object
	 * simply leaves the key out, which onViewCreated treats like an empty string.
	 */
	public static GuestTimeFragemnt newInstance(JSONObject jsonobject , boolean isEnable, Fragment targetFragment) {
		Bundle bundle = new Bundle();
		if (jsonobject != null) {
			bundle.putString(ARG_KEY_GUESTTIME, jsonobject.toString());
		}
		bundle.putBoolean(ARG_KEY_IS_ENABLE, isEnable);
		GuestTimeFragemnt fragment = new GuestTimeFragemnt();
		fragment.setArguments(bundle);
        fragment.setTargetFragment(targetFragment, 0);
		return fragment;
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guest_time, null);
	}

	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
		super.setCustomTitle(R.string.toddler_event_health_guest_time);

		// Done always closes the screen, but it only reports back when the target is a
		// HealthGuestFragment. "depart" is written only while the switch is on, so turning the
		// switch off drops a stored departure.
		super.setRightTextButton(R.string.done, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = getTargetFragment();
				if (fragment != null && fragment instanceof HealthGuestFragment) {
					try {
						HealthGuestFragment targetFragment = (HealthGuestFragment) fragment;
						JSONObject jsonobject = new JSONObject();
						jsonobject.put("arrive",BabyEvent.createJSONObject(mArrivalTime));
						if (switchCheck.isChecked()) {
							jsonobject.put("depart", BabyEvent.createJSONObject(mLeaveTime));
						}
						targetFragment.onTimeSave(jsonobject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				popSelfFragment();
			}
		});
		// If the stored string is malformed, the JSONException skips both parses, both calendars
		// stay null and the defaults below apply: the switch ends up on and both pickers show the
		// current time.
		try {
			mEventEditable = getArguments().getBoolean(ARG_KEY_IS_ENABLE, true);
			String data = getArguments().getString(ARG_KEY_GUESTTIME, null);
			if (!TextUtils.isEmpty(data)) {
				mJsonObject = new JSONObject(data);
			}
			mArrivalTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mJsonObject, "arrive"));
			mLeaveTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mJsonObject, "depart"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switchCheck = (Switch) view.findViewById(R.id.switchCheck);
		// The switch starts off only when an arrival exists without a departure; with both times
		// set, or both missing, it starts on.
		if (mArrivalTime != null & mLeaveTime == null) {
			switchCheck.setChecked(false);
		}else{
			switchCheck.setChecked(true);
		}
		if (mArrivalTime == null) {
			mArrivalTime = new GregorianCalendar();
		}
		picker_arrival = (TimePicker) view.findViewById(R.id.picker_arrival);
		picker_arrival.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		picker_arrival.setCurrentHour(mArrivalTime.get(Calendar.HOUR_OF_DAY));
		picker_arrival.setCurrentMinute(mArrivalTime.get(Calendar.MINUTE));
		NumberPickerExtKt.setOnEditTimeChangedListener(picker_arrival, new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				mArrivalTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				mArrivalTime.set(Calendar.MINUTE, minute);
				// Moving arrival past the leave time drags leave to the same hour and minute,
				// giving a duration of 0 rather than a negative one; e.g. arrival 14:10 with leave
				// 13:50 sets leave to 14:10.
				if (getDurationBetween() < 0) {
					picker_leave.setCurrentHour(hourOfDay);
					picker_leave.setCurrentMinute(minute);
					mLeaveTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
					mLeaveTime.set(Calendar.MINUTE, minute);
				}
				tv_time.setText(formatDurationBetween());
				updateRightTextButton();
			}
		});
		
		// With neither time stored, both calendars are created at the current moment, so the
		// duration is usually 0 and the done button stays disabled until the leave picker is moved
		// later.
		if (mLeaveTime == null) {
			mLeaveTime = new GregorianCalendar();
		}
		picker_leave = (TimePicker) view.findViewById(R.id.picker_leave);
		picker_leave.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		picker_leave.setCurrentHour(mLeaveTime.get(Calendar.HOUR_OF_DAY));
		picker_leave.setCurrentMinute(mLeaveTime.get(Calendar.MINUTE));
		NumberPickerExtKt.setOnEditTimeChangedListener(picker_leave, new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				mLeaveTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				mLeaveTime.set(Calendar.MINUTE, minute);
				// leave time may not be earlier than arrival time
				if (getDurationBetween() < 0) {
					picker_leave.setCurrentHour(mArrivalTime.get(Calendar.HOUR_OF_DAY));
					picker_leave.setCurrentMinute(mArrivalTime.get(Calendar.MINUTE));
					mLeaveTime.set(Calendar.HOUR_OF_DAY, mArrivalTime.get(Calendar.HOUR_OF_DAY));
					mLeaveTime.set(Calendar.MINUTE, mArrivalTime.get(Calendar.MINUTE));
				}
				tv_time.setText(formatDurationBetween());
				updateRightTextButton();
			}
		});
		tv_leave = (TextView) view.findViewById(R.id.tv_leave);
		tv_time = (TextView) view.findViewById(R.id.tv_time);
		tv_time.setText(formatDurationBetween());
		// Visibility is set by hand because the change listener is attached only afterwards, so
		// the setChecked calls above never reached it.
		if (switchCheck.isChecked()) {
			tv_leave.setVisibility(View.VISIBLE);
			tv_time.setVisibility(View.VISIBLE);
			picker_leave.setVisibility(View.VISIBLE);
		}else{
			tv_leave.setVisibility(View.GONE);
			tv_time.setVisibility(View.GONE);
			picker_leave.setVisibility(View.GONE);
		}
		switchCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tv_leave.setVisibility(View.VISIBLE);
					tv_time.setVisibility(View.VISIBLE);
					picker_leave.setVisibility(View.VISIBLE);
				}else{
					tv_leave.setVisibility(View.GONE);
					tv_time.setVisibility(View.GONE);
					picker_leave.setVisibility(View.GONE);
				}
				updateRightTextButton();
			}
		});
		
		// In read-only mode the pickers and the switch are disabled, and mEventEditable also keeps
		// the done button disabled through updateRightTextButton.
		if (mEventEditable == false) {
			picker_arrival.setEnabled(false);
			picker_leave.setEnabled(false);
			switchCheck.setEnabled(false);
		}
		updateRightTextButton();
	}

	/**
	 * Done is enabled only when the event is editable and either the departure is hidden or it
	 * lies strictly after arrival; a zero-minute stay with the switch on disables it.
	 */
	private void updateRightTextButton() {
		boolean enable = mEventEditable;
		if (enable && switchCheck.isChecked()) {
			enable = getDurationBetween() > 0;
		} 
		enableRightTextButton(enable);
	}

	/**
	 * Splits the minute difference into hours and minutes for the string resource, showing 0 and 0
	 * for a negative gap; e.g. 145 minutes gives 2 and 25.
	 */
	public String formatDurationBetween() {
		int between = getDurationBetween();
		int hour = (between >= 0) ? between / 60 : 0;
		int minute = (between >= 0) ? between % 60 : 0;
		return String.format(getString(R.string.event_sleep_duration), hour, minute);
	}
	
	/**
	 * Compares only hour and minute and ignores the date: arrival 9:15 and leave 11:40 give 700 -
	 * 555 = 145, while arrival 23:00 and leave 00:30 give -1350.
	 */
	public int getDurationBetween() {
		int hour = mArrivalTime.get(Calendar.HOUR_OF_DAY);
		int minute = mArrivalTime.get(Calendar.MINUTE);
		int hour2 = mLeaveTime.get(Calendar.HOUR_OF_DAY);
		int minute2 = mLeaveTime.get(Calendar.MINUTE);
		return hour2 * 60 + minute2 - hour * 60 - minute;
	}
}
