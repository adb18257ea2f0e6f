/*
 * A horizontal row with a date-and-time label and a button. setCalendar stores a copy and rewrites
 * the label in the device's long-date and time formats, and getCalendar hands out a copy. Because
 * both copy, callers can change what they pass in or get back without changing the shown value.
 * The static helpers forward to NumberTimePicker and ChoiceDateView.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Shows a day and a time of day; the owner opens a ChoiceDateTimeDialog from its button
 * (getImageButton) and sets the picked value back.
 */
public class ChoiceDateTimeView extends LinearLayout {
	private final TextView mText;
	private final ImageButton mImageButton;
	private GregorianCalendar mCalendar = new GregorianCalendar();

	public ChoiceDateTimeView(Context context) {
		this(context, null);
	}

	public ChoiceDateTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mText = new TextView(context);
		mText.setTextSize(16);
		// Zero width with weight 1 lets the text take all the room the button leaves.
		addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		mImageButton = new ImageButton(context);
		mImageButton.setImageResource(R.drawable.choice_date);
		addView(mImageButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Shows the current time from construction, so the label is never blank.
		setCalendar(mCalendar);
	}

	public void setCalendar(GregorianCalendar calendar) {
		// A null is ignored and the previous value stays shown.
		if (calendar == null) {
			return;
		}
		mCalendar = (GregorianCalendar) calendar.clone();
		mText.setText(android.text.format.DateFormat.getLongDateFormat(getContext()).format(mCalendar.getTime()) + " "
				+ android.text.format.DateFormat.getTimeFormat(getContext()).format(mCalendar.getTime()));
	}

	public GregorianCalendar getCalendar() {
		return (GregorianCalendar) mCalendar.clone();
	}

	public ImageButton getImageButton() {
		return mImageButton;
	}

	/** Copies day, hour, minute and second of source into target. A null leaves it. */
	public static void setCalendarWithDate(GregorianCalendar target, GregorianCalendar source) {
		NumberTimePicker.setCalendarWithDate(target, source);
	}

	/** The same day (the time of day may differ); two nulls are the same. */
	public static boolean isSameCalendar(GregorianCalendar a, GregorianCalendar b) {
		return ChoiceDateView.isSameCalendar(a, b);
	}
}
