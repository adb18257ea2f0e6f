/*
 * Dialog around a NumberTimePicker. newInstance puts the start value and optional bounds in the
 * arguments as serialized calendars, and onCreateDialog loads the start into the picker. OK clamps
 * the picked value to the bounds before passing it to the listener. Unlike in ChoiceDateDialog,
 * the bounds do not limit the picker itself; they act only on OK.
 */
package com.velvivex.itofoolibrary.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.R;

import java.util.GregorianCalendar;

/**
 * Picks a day and a time of day on a NumberTimePicker; OK hands the value, kept within the
 * optional bounds, to the listener.
 */
public class ChoiceDateTimeDialog extends DialogFragment {
	private static final String ARG_DATE = "date";
	private static final String ARG_MAX = "maxDate";
	private static final String ARG_MIN = "minDate";

	private NumberTimePicker.OnValueChangeListener mListener;
	NumberTimePicker mPicker;

	public static ChoiceDateTimeDialog newInstance(GregorianCalendar date) {
		return newInstance(date, null, null);
	}

	/** maxDate and minDate may be null. */
	public static ChoiceDateTimeDialog newInstance(GregorianCalendar date, GregorianCalendar maxDate, GregorianCalendar minDate) {
		ChoiceDateTimeDialog dialog = new ChoiceDateTimeDialog();
		Bundle args = new Bundle();
		args.putSerializable(ARG_DATE, date != null ? date : new GregorianCalendar());
		// A missing bound is stored as null and read back as null in onClick.
		args.putSerializable(ARG_MAX, maxDate);
		args.putSerializable(ARG_MIN, minDate);
		dialog.setArguments(args);
		return dialog;
	}

	public void setOnDateTimeChangeListener(NumberTimePicker.OnValueChangeListener listener) {
		mListener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mPicker = new NumberTimePicker(requireContext());
		mPicker.setCalendar((GregorianCalendar) requireArguments().getSerializable(ARG_DATE));
		return new AlertDialog.Builder(requireContext())
				.setView(mPicker)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GregorianCalendar value = mPicker.getCalendar();
						GregorianCalendar max = (GregorianCalendar) requireArguments().getSerializable(ARG_MAX);
						GregorianCalendar min = (GregorianCalendar) requireArguments().getSerializable(ARG_MIN);
						// The max is applied before the min, so when the min lies after the max
						// the min wins: 12:00 with max 10:00 and min 11:00 gives 11:00.
						if (max != null && value.after(max)) {
							value = (GregorianCalendar) max.clone();
						}
						if (min != null && value.before(min)) {
							value = (GregorianCalendar) min.clone();
						}
						if (mListener != null) {
							// The listener may receive a clone of a bound rather than the picker's
							// own value.
							mListener.onValueChange(mPicker, value);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
