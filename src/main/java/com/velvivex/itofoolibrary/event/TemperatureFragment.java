/*
 * Edits a temperature event. Two NumberPickers hold the whole degrees, as indexes 0..8 for 34..42,
 * and the tenth, as 0..9; a NumberTimePicker holds the time. On show, the stored "temp" is split
 * into the two indexes, with 36.5 used for a new event. On save, getEventInformation joins the
 * indexes back into a double and writes type and temp into a fresh event JSON. The static helpers
 * do the split and the join, and they clamp out-of-range readings to the ends of the whole-degree
 * range.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A child's body temperature ("temp", e.g. 36.5) at a time. The whole degrees run from 34 to 42,
 * the tenths from .0 to .9.
 */
public class TemperatureFragment extends EventBaseFragment {
	private static final int INTEGRAL_MIN = 34;
	/**
	 * Nine whole values, 34 through 42; the integral picker's maximum index is derived from this.
	 */
	private static final int INTEGRAL_COUNT = 9;
	private static final double DEFAULT_TEMPERATURE = 36.5d;

	NumberTimePicker mNumberTimePicker;
	NumberPicker mIntegralPicker;
	NumberPicker mFractionPicker;
	GregorianCalendar mCurrentDateTime;

	/** Index of the whole degrees among 34..42, clamped. Example: 36.5 gives 2. */
	public static int getIntegralPartIndex(double temperature) {
		// Adding 0.05 before floor matches the rounding of the tenths. For example, 36.96 rounds
		// to 37.0, so the whole part must be 37 (index 3), not 36. Out-of-range values clamp: 33.0
		// gives 0 and 45.0 gives 8.
		int index = (int) Math.floor(temperature + 0.05d) - INTEGRAL_MIN;
		return Math.max(0, Math.min(INTEGRAL_COUNT - 1, index));
	}

	/** The tenths digit, rounded. Example: 36.5 gives 5, 37.04 gives 0. */
	public static int getFractionPartIndex(double temperature) {
		// This works in whole tenths, so 36.5 becomes 365 and its last digit is 5. Adding 10 and
		// taking % 10 again keeps the digit within 0..9 even for a negative value.
		long tenths = Math.round(temperature * 10d);
		return (int) (((tenths % 10) + 10) % 10);
	}

	/** The inverse of the two above. Example: (2, 5) gives 36.5. */
	public static double combinationIntegralAndFraction(int integralIndex, int fractionIndex) {
		// The value is built in tenths and divided once. For example, (3, 0) gives 370 / 10 =
		// 37.0.
		return (INTEGRAL_MIN * 10 + integralIndex * 10 + fractionIndex) / 10d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_temperature_events, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mNumberTimePicker = (NumberTimePicker) view.findViewById(R.id.numberTimePicker);
		mIntegralPicker = (NumberPicker) view.findViewById(R.id.temperature_integral_events);
		mFractionPicker = (NumberPicker) view.findViewById(R.id.temperature_fraction_events);

		String[] integrals = new String[INTEGRAL_COUNT];
		for (int i = 0; i < integrals.length; i++) {
			integrals[i] = String.valueOf(INTEGRAL_MIN + i);
		}
		String[] fractions = new String[10];
		for (int i = 0; i < fractions.length; i++) {
			// Locale.US keeps the digits ASCII whatever the device locale is.
			fractions[i] = String.format(Locale.US, ".%d℃", i);
		}
		// Both pickers work in indexes from 0, and the displayed arrays turn each index into its
		// real label; the max value must equal the array length minus one.
		mIntegralPicker.setMinValue(0);
		mIntegralPicker.setMaxValue(integrals.length - 1);
		mIntegralPicker.setDisplayedValues(integrals);
		mFractionPicker.setMinValue(0);
		mFractionPicker.setMaxValue(fractions.length - 1);
		mFractionPicker.setDisplayedValues(fractions);

		double temperature = DEFAULT_TEMPERATURE;
		if (mEventInfo != null) {
			temperature = Network.parseDoubleValue(mEventInfo._event, "temp", DEFAULT_TEMPERATURE);
		}
		mIntegralPicker.setValue(getIntegralPartIndex(temperature));
		mFractionPicker.setValue(getFractionPartIndex(temperature));
		// mCurrentDateTime starts as the value showEventTime returns, and the listener keeps it in
		// step with each change so getEventInformation saves the picked time.
		mCurrentDateTime = showEventTime(mNumberTimePicker, new NumberTimePicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar newValue) {
				mCurrentDateTime = newValue;
			}
		});

		// Only the two temperature pickers are disabled here.
		if (!mEventEditable) {
			mIntegralPicker.setEnabled(false);
			mFractionPicker.setEnabled(false);
		}
	}

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		NumberTimePicker.setCalendarWithDate(info._time, mCurrentDateTime);
		// A new JSON object replaces the event, so other fields of a loaded event are not carried
		// over.
		JSONObject event = new JSONObject();
		try {
			event.put("type", mEventType.getEvent());
			// Example: indexes 2 and 5 store 36.5.
			event.put("temp", combinationIntegralAndFraction(mIntegralPicker.getValue(), mFractionPicker.getValue()));
			checkSetBatchEvent(event);
		} catch (JSONException e) {
			// A JSONException is only logged; info is still returned with whatever fields were put
			// before it.
			e.printStackTrace();
		}
		info._event = event;
		return info;
	}
}
