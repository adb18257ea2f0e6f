/*
 * DialogFragment around a DatePicker. newInstance stores the start day and the optional bounds as
 * millisecond longs in the arguments, so they survive recreation. onCreateDialog restores them
 * into the picker. OK reports year, month and day to the listener. The listener is a plain field,
 * so after recreation it is null until it is set again.
 */
package com.velvivex.itofoolibrary.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Picks a day between optional bounds; OK hands it to the listener, cancel tells nobody.
 */
public class ChoiceDateDialog extends DialogFragment {
	static final String ARG_DATE = "date";
	static final String ARG_MAX = "maxDate";
	static final String ARG_MIN = "minDate";

	private DatePicker.OnDateChangedListener mListener;
	DatePicker mDatePicker;

	/** date is shown first (today when null); maxDate and minDate may be null. */
	public static ChoiceDateDialog newInstance(GregorianCalendar date, GregorianCalendar maxDate, GregorianCalendar minDate) {
		ChoiceDateDialog dialog = new ChoiceDateDialog();
		dialog.setArguments(createArguments(date, maxDate, minDate));
		return dialog;
	}

	static Bundle createArguments(GregorianCalendar date, GregorianCalendar maxDate, GregorianCalendar minDate) {
		Bundle args = new Bundle();
		// A null date stores the current moment.
		args.putLong(ARG_DATE, (date != null ? date : new GregorianCalendar()).getTimeInMillis());
		// Bounds that are not given are left out of the bundle rather than stored as 0, so
		// onCreateDialog can test them with containsKey.
		if (maxDate != null) {
			args.putLong(ARG_MAX, maxDate.getTimeInMillis());
		}
		if (minDate != null) {
			args.putLong(ARG_MIN, minDate.getTimeInMillis());
		}
		return args;
	}

	public void setOnDateChangeListener(DatePicker.OnDateChangedListener listener) {
		mListener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = requireArguments();
		GregorianCalendar date = new GregorianCalendar();
		// Rebuilds a calendar in the default time zone from the stored instant.
		date.setTimeInMillis(args.getLong(ARG_DATE));
		mDatePicker = new DatePicker(requireContext());
		if (args.containsKey(ARG_MIN)) {
			// Only the bounds that were given are applied.
			mDatePicker.setMinDate(args.getLong(ARG_MIN));
		}
		if (args.containsKey(ARG_MAX)) {
			mDatePicker.setMaxDate(args.getLong(ARG_MAX));
		}
		// Months are 0-based, as Calendar gives them. No change listener is set, so nothing is
		// reported while the user scrolls.
		mDatePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
		return new AlertDialog.Builder(requireContext())
				.setView(createContentView(mDatePicker))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							// Reports the picker's values at the moment OK is pressed; the month
							// is 0-based, so March is 2.
							mListener.onDateChanged(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	/** What the dialog shows around the picker. */
	View createContentView(DatePicker picker) {
		return picker;
	}
}
