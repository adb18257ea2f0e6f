/*
 * Holds an event's begin and end times and shows each as a tappable text row built in code. A tap
 * runs choose, which opens the date-time dialog bounded by mMinTime, mMaxTime and, for the end
 * row, the begin time. The dialog's answer updates the fields, redraws both rows through flush and
 * then notifies the parent. Callers fill the times with setTime and the bounds with the setters,
 * then call flush once the view exists, because flush and setEditable use the text views made in
 * onCreateView.
 */
package com.velvivex.itofoolibrary.event.model;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.event.ChoiceDateTimeDialog;
import com.velvivex.itofoolibrary.event.NumberTimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A begin and an end time of an event screen, as a child fragment; each row opens a
 * ChoiceDateTimeDialog within the optional bounds. A begin moved past the end moves the end with
 * it. The parent fragment hears of each change when it implements IStartEndTimeCallback.
 */
public class StartEndTimeListModel extends Fragment {

	/**
	 * Implemented by the parent fragment to hear of each time picked in the dialog; setTime does
	 * not call it.
	 */
	public interface IStartEndTimeCallback {
		void onStartEndTimeChanged();
	}

	/**
	 * Public so the parent can read the chosen times; choose replaces the object rather than
	 * changing it.
	 */
	public GregorianCalendar beginTime;
	public GregorianCalendar endTime;
	private GregorianCalendar mMinTime;
	private GregorianCalendar mMaxTime;
	private boolean mEditable = true;
	TextView mBeginText;
	TextView mEndText;

	public StartEndTimeListModel() {
		// A new event starts now, to the minute, and ends an hour later.
		beginTime = new GregorianCalendar();
		beginTime.set(Calendar.SECOND, 0);
		beginTime.set(Calendar.MILLISECOND, 0);
		// A clone, so a later change to one calendar does not move the other.
		endTime = (GregorianCalendar) beginTime.clone();
		endTime.add(Calendar.HOUR_OF_DAY, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		mBeginText = new TextView(inflater.getContext());
		mEndText = new TextView(inflater.getContext());
		// 12 dp in pixels; at density 2 that is 24 px.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		mBeginText.setPadding(padding, padding, padding, padding);
		mEndText.setPadding(padding, padding, padding, padding);
		layout.addView(mBeginText);
		layout.addView(mEndText);
		mBeginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(true);
			}
		});
		mEndText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(false);
			}
		});
		return layout;
	}

	/** The earliest time either can be; null for none. */
	public void setMinTime(GregorianCalendar minTime) {
		mMinTime = minTime;
	}

	/** The latest time either can be; null for none. */
	public void setMaxTime(GregorianCalendar maxTime) {
		mMaxTime = maxTime;
	}

	/** A null leaves that time. */
	public void setTime(GregorianCalendar begin, GregorianCalendar end) {
		if (begin != null) {
			beginTime = begin;
		}
		if (end != null) {
			endTime = end;
		}
	}

	/**
	 * Writes both times into the rows; it needs onCreateView to have run, since the text views are
	 * made there.
	 */
	public void flush() {
		mBeginText.setText(format(beginTime));
		mEndText.setText(format(endTime));
	}

	/**
	 * Disabling the rows greys them, and mEditable also makes choose return early, so no dialog
	 * opens.
	 */
	public void setEditable(boolean editable) {
		mEditable = editable;
		mBeginText.setEnabled(editable);
		mEndText.setEnabled(editable);
	}

	private String format(GregorianCalendar time) {
		// Device-locale long date, a space, then the device's 12- or 24-hour time format.
		return android.text.format.DateFormat.getLongDateFormat(getContext()).format(time.getTime()) + " "
				+ android.text.format.DateFormat.getTimeFormat(getContext()).format(time.getTime());
	}

	private void choose(final boolean begin) {
		if (!mEditable) {
			return;
		}
		// Both rows take mMaxTime as their upper value. The begin row takes mMinTime; the end row
		// takes the later of mMinTime and beginTime, so with a minimum of 09:00 and a begin of
		// 10:00 it gets 10:00.
		ChoiceDateTimeDialog dialog = ChoiceDateTimeDialog.newInstance(begin ? beginTime : endTime, mMaxTime,
				begin ? mMinTime : (mMinTime != null && mMinTime.after(beginTime) ? mMinTime : beginTime));
		dialog.setOnDateTimeChangeListener(new NumberTimePicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar newValue) {
				if (begin) {
					beginTime = newValue;
					// A begin past the end drags the end to the same instant: begin 10:00 and end
					// 11:00, with the begin moved to 12:00, leaves both at 12:00.
					if (beginTime.after(endTime)) {
						endTime = (GregorianCalendar) beginTime.clone();
					}
				} else {
					endTime = newValue;
				}
				flush();
				// Skipped when there is no parent fragment or the parent lacks the interface.
				if (getParentFragment() instanceof IStartEndTimeCallback) {
					((IStartEndTimeCallback) getParentFragment()).onStartEndTimeChanged();
				}
			}
		});
		dialog.show(getParentFragmentManager(), "startEndTime");
	}
}
