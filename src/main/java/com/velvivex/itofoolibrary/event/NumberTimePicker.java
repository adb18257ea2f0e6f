/*
 * A horizontal row of three NumberPicker wheels whose combined value is held in mCalendar.
 * setCalendar rebuilds the day wheel as labelled days centred on the given day and positions the
 * hour and minute wheels without notifying. Any change the user makes then rebuilds mCalendar from
 * all the wheels and hands the listener a copy. getCalendar also returns a copy, so callers never
 * share mCalendar.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Picks a day and a time of day with three wheels: day (a window of DAYS_AROUND days either side
 * of the set day), hour and minute. hideTime leaves the day wheel alone.
 */
public class NumberTimePicker extends LinearLayout {
	/**
	 * 61 days in all: index 30 is the set day, index 0 is 30 days before it and index 60 is 30
	 * days after.
	 */
	private static final int DAYS_AROUND = 30;

	public interface OnValueChangeListener {
		void onValueChange(NumberTimePicker picker, GregorianCalendar newValue);
	}

	private final NumberPicker mDayPicker;
	private final NumberPicker mHourPicker;
	private final NumberPicker mMinutePicker;
	/**
	 * Starts at the current moment; the constructor passes it straight to setCalendar.
	 */
	private GregorianCalendar mCalendar = new GregorianCalendar();
	/** The day shown at index 0 of the day wheel. */
	private GregorianCalendar mFirstDay;
	private OnValueChangeListener mListener;

	public NumberTimePicker(Context context) {
		this(context, null);
	}

	public NumberTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		// Weights 2, 1 and 1 give the day wheel half the width and the hour and minute wheels a
		// quarter each.
		mDayPicker = addWheel(context, 2f);
		mHourPicker = addWheel(context, 1f);
		mMinutePicker = addWheel(context, 1f);
		mHourPicker.setMinValue(0);
		mHourPicker.setMaxValue(23);
		mHourPicker.setFormatter(TWO_DIGITS);
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(59);
		mMinutePicker.setFormatter(TWO_DIGITS);
		// One listener serves all three wheels; whichever wheel moved, the whole value is
		// recomputed from every wheel.
		NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				readWheels();
				if (mListener != null) {
					// A copy, so the listener can keep it while later changes mutate mCalendar.
					mListener.onValueChange(NumberTimePicker.this, (GregorianCalendar) mCalendar.clone());
				}
			}
		};
		mDayPicker.setOnValueChangedListener(changed);
		mHourPicker.setOnValueChangedListener(changed);
		mMinutePicker.setOnValueChangedListener(changed);
		setCalendar(mCalendar);
	}

	private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			// Locale.US keeps ASCII digits; 7 shows as "07".
			return String.format(Locale.US, "%02d", value);
		}
	};

	private NumberPicker addWheel(Context context, float weight) {
		NumberPicker picker = new NumberPicker(context);
		// Blocking focus to the inner text field keeps the wheel from being typed into, so no
		// keyboard opens.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
		return picker;
	}

	/** Shows calendar's day and time; the listener is not told. */
	public void setCalendar(GregorianCalendar calendar) {
		if (calendar == null) {
			return;
		}
		mCalendar = (GregorianCalendar) calendar.clone();
		// Built from year, month and day only, so mFirstDay sits at midnight in the default zone,
		// whatever zone calendar uses.
		mFirstDay = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		// Setting March 15 in a non-leap year puts index 0 on February 13 and index 30 on March
		// 15.
		mFirstDay.add(Calendar.DAY_OF_MONTH, -DAYS_AROUND);
		String[] days = new String[DAYS_AROUND * 2 + 1];
		GregorianCalendar day = (GregorianCalendar) mFirstDay.clone();
		for (int i = 0; i < days.length; i++) {
			// Year, then zero-padded month and day joined by hyphens; Calendar months start at
			// zero, hence the +1.
			days[i] = String.format(Locale.getDefault(), "%d-%02d-%02d", day.get(Calendar.YEAR),
					day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		// The old labels are cleared before the range is reset so that the labels and the range
		// never disagree in between.
		mDayPicker.setDisplayedValues(null);
		mDayPicker.setMinValue(0);
		mDayPicker.setMaxValue(days.length - 1);
		mDayPicker.setDisplayedValues(days);
		mDayPicker.setValue(DAYS_AROUND);
		mHourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		mMinutePicker.setValue(calendar.get(Calendar.MINUTE));
	}

	public GregorianCalendar getCalendar() {
		return (GregorianCalendar) mCalendar.clone();
	}

	private void readWheels() {
		GregorianCalendar day = (GregorianCalendar) mFirstDay.clone();
		// The wheel index is a day offset from mFirstDay: index 32 is two days after the set day.
		day.add(Calendar.DAY_OF_MONTH, mDayPicker.getValue());
		// Seconds and milliseconds become zero, so a value set with seconds loses them at the
		// first wheel change.
		mCalendar.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH),
				mHourPicker.getValue(), mMinutePicker.getValue(), 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
	}

	public void setOnValueChangeListener(OnValueChangeListener listener) {
		mListener = listener;
	}

	public OnValueChangeListener getOnValueChangeListener() {
		return mListener;
	}

	public void hideTime() {
		mHourPicker.setVisibility(GONE);
		mMinutePicker.setVisibility(GONE);
	}

	public void showTime() {
		mHourPicker.setVisibility(VISIBLE);
		mMinutePicker.setVisibility(VISIBLE);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mDayPicker.setEnabled(enabled);
		mHourPicker.setEnabled(enabled);
		mMinutePicker.setEnabled(enabled);
	}

	/** Copies day, hour, minute and second of source into target. */
	public static void setCalendarWithDate(GregorianCalendar target, GregorianCalendar source) {
		if (target == null || source == null) {
			return;
		}
		// Fields are read in source's zone and written in target's; target keeps its own zone and
		// milliseconds.
		target.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH),
				source.get(Calendar.HOUR_OF_DAY), source.get(Calendar.MINUTE), source.get(Calendar.SECOND));
	}

	/** The same day and minute; two nulls are the same. */
	public static boolean isSameCalendar(GregorianCalendar a, GregorianCalendar b) {
		if (a == null || b == null) {
			return a == b;
		}
		// YEAR with DAY_OF_YEAR identifies the day, each read in its calendar's own zone; seconds
		// are ignored, so 10:05:01 and 10:05:59 match.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
				&& a.get(Calendar.HOUR_OF_DAY) == b.get(Calendar.HOUR_OF_DAY)
				&& a.get(Calendar.MINUTE) == b.get(Calendar.MINUTE);
	}
}
