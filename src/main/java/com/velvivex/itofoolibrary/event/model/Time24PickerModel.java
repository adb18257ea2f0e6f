/*
 * Keeps an hour and minute, set from setTime or from the user turning the 24-hour TimePicker made
 * in onCreateView; flush pushes them into the picker.
 */
package com.velvivex.itofoolibrary.event.model;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A time of day on a 24-hour TimePicker, as a child fragment of an event screen: setTime and
 * flush show it, the picked time is kept in hourOfDay and minute.
 */
public class Time24PickerModel extends Fragment {
	public int hourOfDay;
	public int minute;
	TimePicker mPicker;

	/**
	 * Starts at the current hour and minute.
	 */
	public Time24PickerModel() {
		setTime(new GregorianCalendar());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPicker = new TimePicker(inflater.getContext());
		mPicker.setIs24HourView(true);
		mPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hour, int min) {
				hourOfDay = hour;
				minute = min;
			}
		});
		return mPicker;
	}

	/** A null time leaves the fields. */
	public void setTime(GregorianCalendar time) {
		if (time == null) {
			return;
		}
		hourOfDay = time.get(Calendar.HOUR_OF_DAY);
		minute = time.get(Calendar.MINUTE);
	}

	public void flush() {
		// Copied first because setHour can fire the change listener with the picker's old minute,
		// which would overwrite minute before setMinute reads it.
		int hour = hourOfDay;
		int min = minute;
		mPicker.setHour(hour);
		mPicker.setMinute(min);
	}

	public void setEditable(boolean editable) {
		mPicker.setEnabled(editable);
	}
}
