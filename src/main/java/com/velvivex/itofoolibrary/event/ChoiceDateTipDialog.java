/*
 * Wraps the date dialog's picker in a vertical layout under one line of text. The string resource
 * id of that text travels in the arguments bundle, beside the dates that createArguments stores.
 * The createContentView override puts the text above the picker.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.GregorianCalendar;

/** A ChoiceDateDialog with a line of explanation above the picker. */
public class ChoiceDateTipDialog extends ChoiceDateDialog {
	private static final String ARG_TIP = "tip";

	/**
	 * The tip's resource id is added to the same bundle that holds the three dates, so all of it
	 * survives when the fragment is recreated.
	 */
	public static ChoiceDateTipDialog newInstance(int tipId, GregorianCalendar date, GregorianCalendar maxDate, GregorianCalendar minDate) {
		ChoiceDateTipDialog dialog = new ChoiceDateTipDialog();
		Bundle args = createArguments(date, maxDate, minDate);
		args.putInt(ARG_TIP, tipId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	View createContentView(DatePicker picker) {
		LinearLayout layout = new LinearLayout(requireContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// This turns 16 dp into pixels, for example 32 px at density 2.0. The cast truncates, so
		// density 1.5 gives 24. Top padding is set but bottom padding is 0, so the text sits right
		// above the picker.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		TextView tip = new TextView(requireContext());
		tip.setPadding(padding, padding, padding, 0);
		tip.setText(requireArguments().getInt(ARG_TIP));
		layout.addView(tip);
		layout.addView(picker);
		return layout;
	}
}
