/*
 * A row with a date text and a button that both open a ChoiceDateDialog through the activity given
 * to initDateView. The setters only store state and return this, so they can be chained in any
 * order before the first tap. The view owns its own copy of the shown day, and the dialog's
 * callback overwrites only the date fields of that copy. The static helpers copy or compare
 * calendar days while leaving the time of day alone.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Shows a day; its button opens a ChoiceDateDialog between the optional bounds, and the picked day
 * is shown and handed to the listener. Set up with initDateView(activity).setDate(..)....
 */
public class ChoiceDateView extends LinearLayout {

	public interface OnDatePickerListener {
		/** monthOfYear is zero-based, as in Calendar.MONTH. */
		void onDateChanged(int year, int monthOfYear, int dayOfMonth);
	}

	private final TextView mDateText;
	private final ImageButton mImageButton;
	/**
	 * This stays null until initDateView is called, and until then a tap does nothing.
	 */
	private FragmentActivity mActivity;
	/**
	 * This is the view's own calendar: setDate clones into it and getCalendar clones out of it, so
	 * callers never hold it. Its time of day survives date picks.
	 */
	private GregorianCalendar mCalendar = new GregorianCalendar();
	/**
	 * Stored as given, not copied, so later changes the caller makes to this calendar still reach
	 * the next dialog.
	 */
	private GregorianCalendar mMinDate;
	private GregorianCalendar mMaxDate;
	private OnDatePickerListener mListener;

	public ChoiceDateView(Context context) {
		this(context, null);
	}

	public ChoiceDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mDateText = new TextView(context);
		mDateText.setTextSize(16);
		// Width 0 with weight 1 lets the text fill whatever the button leaves.
		addView(mDateText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		mImageButton = new ImageButton(context);
		mImageButton.setImageResource(R.drawable.choice_date);
		addView(mImageButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		OnClickListener open = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		};
		mImageButton.setOnClickListener(open);
		// The same listener is on the text and the button, so tapping either opens the dialog.
		mDateText.setOnClickListener(open);
		showDate();
	}

	/** The dialog is shown over activity. Returns this view, to be set up further. */
	public ChoiceDateView initDateView(FragmentActivity activity) {
		mActivity = activity;
		return this;
	}

	/** Shows date (today when null); the listener is not told. */
	public ChoiceDateView setDate(GregorianCalendar date) {
		// The clone keeps later changes the caller makes to date out of the shown day. Passing
		// null resets the day to now, including the time of day.
		mCalendar = date != null ? (GregorianCalendar) date.clone() : new GregorianCalendar();
		showDate();
		return this;
	}

	/** The earliest day that can be picked; null for none. */
	public ChoiceDateView setMinDate(GregorianCalendar minDate) {
		mMinDate = minDate;
		return this;
	}

	/** The latest day that can be picked; null for none. */
	public ChoiceDateView setMaxDate(GregorianCalendar maxDate) {
		mMaxDate = maxDate;
		return this;
	}

	public ChoiceDateView setListener(OnDatePickerListener listener) {
		mListener = listener;
		return this;
	}

	public GregorianCalendar getCalendar() {
		return (GregorianCalendar) mCalendar.clone();
	}

	public ImageButton getImageButton() {
		return mImageButton;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disabling the children greys them out. showDialog also checks isEnabled, so a disabled
		// row cannot open the dialog.
		mImageButton.setEnabled(enabled);
		mDateText.setEnabled(enabled);
	}

	private void showDate() {
		// The day is formatted in the device's long date format, and any time of day is not shown.
		mDateText.setText(android.text.format.DateFormat.getLongDateFormat(getContext()).format(mCalendar.getTime()));
	}

	private void showDialog() {
		// The dialog needs a FragmentActivity to be shown over, and a disabled row must not open
		// it.
		if (mActivity == null || !isEnabled()) {
			return;
		}
		// The maximum comes before the minimum in this argument order.
		ChoiceDateDialog dialog = ChoiceDateDialog.newInstance(mCalendar, mMaxDate, mMinDate);
		dialog.setOnDateChangeListener(new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only year, month and day are written, so the hour and minutes already in
				// mCalendar stay.
				setCalendarWithDate(mCalendar, year, monthOfYear, dayOfMonth);
				showDate();
				if (mListener != null) {
					mListener.onDateChanged(year, monthOfYear, dayOfMonth);
				}
			}
		});
		dialog.show(mActivity.getSupportFragmentManager(), "choiceDate");
	}

	/** Sets the day of target to source's; target's time of day stays. A null leaves it. */
	public static void setCalendarWithDate(GregorianCalendar target, GregorianCalendar source) {
		if (target == null || source == null) {
			return;
		}
		// Month and day come out zero-based and one-based, which matches the overload below.
		setCalendarWithDate(target, source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH));
	}

	/** monthOfYear is zero-based; the time of day stays. */
	public static void setCalendarWithDate(GregorianCalendar target, int year, int monthOfYear, int dayOfMonth) {
		// Calendar.set with three fields leaves the time fields untouched. A lenient
		// GregorianCalendar rolls values over, so month 12 becomes January of the next year.
		target.set(year, monthOfYear, dayOfMonth);
	}

	/** The same day; two nulls are the same. */
	public static boolean isSameCalendar(GregorianCalendar a, GregorianCalendar b) {
		if (a == null || b == null) {
			// This returns true only when both are null, and false when just one is.
			return a == b;
		}
		// Only the year and the day of the year are compared. For example, 10:00 and 23:00 on the
		// same date are the same day.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
