/*
 * Builds two NumberPickers from TemperatureFragment's index helpers: one for whole degrees and one
 * for tenths. The starting temperature, read from the arguments, is split into the two wheel
 * indices. On OK the two indices are combined back into a double for the listener. Cancel and
 * dismissal report nothing.
 */
package com.velvivex.itofoolibrary.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.R;

import java.util.Locale;

/**
 * Picks a body temperature on two wheels, the whole degrees (34 to 42) and the tenths, as
 * TemperatureFragment does; OK hands it to the listener.
 */
public class ChoiceTemperatureDialog extends DialogFragment {
	private static final String ARG_TEMPERATURE = "temperature";

	public interface OnChangedListener {
		void onChanged(double temperature);
	}

	/**
	 * The listener lives only in this instance, not in the arguments. A dialog the system
	 * recreates has none until setOnChangeListener is called again.
	 */
	private OnChangedListener mListener;
	/**
	 * Wheel values are indices, not degrees; TemperatureFragment maps them both ways.
	 */
	NumberPicker mIntegralPicker;
	NumberPicker mFractionPicker;

	public static ChoiceTemperatureDialog newInstance(double temperature) {
		ChoiceTemperatureDialog dialog = new ChoiceTemperatureDialog();
		Bundle args = new Bundle();
		args.putDouble(ARG_TEMPERATURE, temperature);
		dialog.setArguments(args);
		return dialog;
	}

	public ChoiceTemperatureDialog setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
		return this;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		double temperature = requireArguments().getDouble(ARG_TEMPERATURE);
		// Any temperature above the range falls on the last whole degree.
		String[] integrals = new String[TemperatureFragment.getIntegralPartIndex(100d) + 1];
		for (int i = 0; i < integrals.length; i++) {
			// Each label is the whole part of index i combined with tenth 0, truncated by the
			// cast.
			integrals[i] = String.valueOf((int) TemperatureFragment.combinationIntegralAndFraction(i, 0));
		}
		String[] fractions = new String[10];
		for (int i = 0; i < fractions.length; i++) {
			// Locale.US keeps the digits Western whatever the device locale is, giving ".0℃"
			// through ".9℃".
			fractions[i] = String.format(Locale.US, ".%d℃", i);
		}
		mIntegralPicker = new NumberPicker(requireContext());
		mIntegralPicker.setMinValue(0);
		mIntegralPicker.setMaxValue(integrals.length - 1);
		mIntegralPicker.setDisplayedValues(integrals);
		mIntegralPicker.setValue(TemperatureFragment.getIntegralPartIndex(temperature));
		mFractionPicker = new NumberPicker(requireContext());
		mFractionPicker.setMinValue(0);
		mFractionPicker.setMaxValue(fractions.length - 1);
		mFractionPicker.setDisplayedValues(fractions);
		mFractionPicker.setValue(TemperatureFragment.getFractionPartIndex(temperature));
		LinearLayout layout = new LinearLayout(requireContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// Both wheels get weight 1 and width 0, so they split the row equally.
		layout.addView(mIntegralPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		layout.addView(mFractionPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		return new AlertDialog.Builder(requireContext())
				.setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							// The value is read from the wheels only when OK is tapped, so turning
							// them has no effect until then.
							mListener.onChanged(TemperatureFragment.combinationIntegralAndFraction(mIntegralPicker.getValue(), mFractionPicker.getValue()));
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
