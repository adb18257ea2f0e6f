/*
 * Edits a breast-feeding event with a picker for when it ended and two minute wheels, one per
 * side. onViewCreated fills the wheels from a stored "duration" in seconds and lets showEventTime
 * seed mCurrentDateTime and keep it current. getEventInformation writes that time back and builds
 * a fresh event from the wheels.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Breast feeding: the minutes on each side, kept in seconds as {"duration": {"left", "right"}};
 * the event's time is when it ended.
 */
public class NurseFragment extends EventBaseFragment {
	/**
	 * Upper bound of each side's wheel; longer stored durations are capped to it.
	 */
	private static final int MAX_MINUTES = 60;

	NumberTimePicker mNumberTimePicker;
	NumberPicker mLeftPicker;
	NumberPicker mRightPicker;
	GregorianCalendar mCurrentDateTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		mNumberTimePicker = new NumberTimePicker(inflater.getContext());
		layout.addView(mNumberTimePicker);
		LinearLayout sides = new LinearLayout(inflater.getContext());
		mLeftPicker = addSide(sides, R.string.nurse_left_events2);
		mRightPicker = addSide(sides, R.string.nurse_right_events2);
		layout.addView(sides);
		return layout;
	}

	private NumberPicker addSide(LinearLayout sides, int labelId) {
		LinearLayout side = new LinearLayout(sides.getContext());
		side.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(sides.getContext());
		label.setText(getString(labelId) + " (" + getString(R.string.event_nurse_min) + ")");
		side.addView(label);
		NumberPicker picker = new NumberPicker(sides.getContext());
		picker.setMinValue(0);
		picker.setMaxValue(MAX_MINUTES);
		side.addView(picker);
		sides.addView(side, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		return picker;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mEventInfo != null) {
			JSONObject duration = Network.parseJSONObjectValue(mEventInfo._event, "duration");
			if (duration != null) {
				// Seconds to whole minutes, rounded down and capped: 150 s shows 2, while 4000 s
				// (66 min) shows 60.
				mLeftPicker.setValue(Math.min(MAX_MINUTES, duration.optInt("left") / 60));
				mRightPicker.setValue(Math.min(MAX_MINUTES, duration.optInt("right") / 60));
			}
		}
		// Each copy the picker hands out replaces mCurrentDateTime, so getEventInformation reads
		// the latest choice.
		mCurrentDateTime = showEventTime(mNumberTimePicker, new NumberTimePicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar newValue) {
				mCurrentDateTime = newValue;
			}
		});
		// Only the minute wheels are disabled here.
		if (!mEventEditable) {
			mLeftPicker.setEnabled(false);
			mRightPicker.setEnabled(false);
		}
	}

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		// Copies the day and time into the parent's _time, which keeps its own zone and
		// milliseconds.
		NumberTimePicker.setCalendarWithDate(info._time, mCurrentDateTime);
		// A new object replaces the whole event, so only type, duration and whatever
		// checkSetBatchEvent adds are saved.
		JSONObject event = new JSONObject();
		try {
			event.put("type", mEventType.getEvent());
			JSONObject duration = new JSONObject();
			// Minutes back to seconds: 2 becomes 120, so an unedited 150 s is saved as 120.
			duration.put("left", mLeftPicker.getValue() * 60);
			duration.put("right", mRightPicker.getValue() * 60);
			event.put("duration", duration);
			checkSetBatchEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		info._event = event;
		return info;
	}
}
