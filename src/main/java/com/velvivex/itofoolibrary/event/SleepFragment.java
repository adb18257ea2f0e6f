/*
 * Edits a sleep event with start and end time pickers and a duration label. onViewCreated reads
 * "time1" and "time2" from an existing event and fills in missing values: the end from the event
 * date, the start one hour before the end. Each picker change updates the label and the save
 * button. getEventInformation sets the event time from the start and writes both times into a
 * newly built JSON event.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A nap: fell asleep ("time1") and woke up ("time2"). The event's time is the falling asleep.
 */
public class SleepFragment extends EventBaseFragment {
	NumberTimePicker mStartPicker;
	NumberTimePicker mEndPicker;
	TextView mDurationText;
	GregorianCalendar mStartTime;
	GregorianCalendar mEndTime;

	/** Whole minutes from start to end; 0 when either is missing or end is not after start. */
	public static long getSleepMinutesBetween(GregorianCalendar start, GregorianCalendar end) {
		if (start == null || end == null) {
			return 0;
		}
		// Integer division drops leftover seconds. For example, 09:10:00 to 10:45:59 is 5759000
		// ms, which gives 95 minutes.
		long minutes = (end.getTimeInMillis() - start.getTimeInMillis()) / 60000L;
		// A negative span (end before start) is reported as 0.
		return Math.max(0, minutes);
	}

	/** Example: 09:10 to 10:45 gives "1 h 35 min". */
	public static String formatSleepDurationBetween(Activity activity, GregorianCalendar start, GregorianCalendar end) {
		long minutes = getSleepMinutesBetween(start, end);
		// Splits the total into hours and minutes; 95 minutes gives 1 and 35.
		return activity.getString(R.string.event_sleep_duration, (int) (minutes / 60), (int) (minutes % 60));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_sleep_events, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mStartPicker = (NumberTimePicker) view.findViewById(R.id.sleep_start_events);
		mEndPicker = (NumberTimePicker) view.findViewById(R.id.sleep_end_events);
		mDurationText = (TextView) view.findViewById(R.id.sleep_duration_events);

		// A new event leaves both times null; they are filled in below.
		if (mEventInfo != null) {
			mStartTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mEventInfo._event, "time1"));
			mEndTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(mEventInfo._event, "time2"));
		}
		// A new nap ends now and is taken to have begun an hour earlier.
		if (mEndTime == null) {
			mEndTime = generateCalendarByEventDate(mEventDate);
		}
		if (mStartTime == null) {
			// Cloned so that moving the start back an hour does not move the end object with it.
			mStartTime = (GregorianCalendar) mEndTime.clone();
			mStartTime.add(Calendar.HOUR_OF_DAY, -1);
		}
		mStartPicker.setCalendar(mStartTime);
		mEndPicker.setCalendar(mEndTime);
		mStartPicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar newValue) {
				mStartTime = newValue;
				updateDuration();
			}
		});
		mEndPicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar newValue) {
				mEndTime = newValue;
				updateDuration();
			}
		});
		// Sets the label and the button state once for the initial times.
		updateDuration();

		if (!mEventEditable) {
			mStartPicker.setEnabled(false);
			mEndPicker.setEnabled(false);
		}
	}

	/** Waking before falling asleep can't be saved. */
	private void updateDuration() {
		mDurationText.setText(formatSleepDurationBetween(getActivity(), mStartTime, mEndTime));
		// Equal times also disable saving, since after() is strict.
		enableRightTextButton(mEventEditable && mEndTime.after(mStartTime));
	}

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		NumberTimePicker.setCalendarWithDate(info._time, mStartTime);
		// The JSON is built from scratch, so any other field of the loaded event is dropped unless
		// checkSetBatchEvent adds it.
		JSONObject event = new JSONObject();
		try {
			event.put("type", mEventType.getEvent());
			event.put("time1", BabyEvent.createJSONObject(mStartTime));
			event.put("time2", BabyEvent.createJSONObject(mEndTime));
			checkSetBatchEvent(event);
		} catch (JSONException e) {
			// A JSON failure still returns the partly filled event.
			e.printStackTrace();
		}
		info._event = event;
		return info;
	}
}
