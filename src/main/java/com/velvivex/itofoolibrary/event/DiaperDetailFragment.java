/*
 * Builds two radio groups from array resources plus a text box for a free colour. It checks the
 * entries given in the arguments. The text box is enabled only while the last colour is chosen. On
 * save, the two checked positions and the text go to the target fragment through
 * IDiaperDetailCallback. Read-only mode disables every control and adds no save button.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;

/**
 * What else a diaper showed: one of the details (index into R.array.diaper_details_events2, 0
 * for none) and the urine's colour (index into R.array.urine_colors_events2; its last entry,
 * "other", takes the colour as text). Save hands them to the fragment that opened it
 * (IDiaperDetailCallback) and goes back; a read-only event only shows them.
 */
public class DiaperDetailFragment extends ZFragment {
	private static final String ARG_EDITABLE = "editable";
	private static final String ARG_DETAIL = "detail";
	private static final String ARG_URINE_COLOR = "urinecolor";
	private static final String ARG_COLOR_ELSE = "colorelse";

	public interface IDiaperDetailCallback {
		void onDiaperDetailChanged(int index, int urineColor, String colorElse);
	}

	RadioGroup mDetails;
	RadioGroup mColors;
	EditText mColorElse;

	/**
	 * The callback fragment becomes the target, so it survives recreation. The detail and colour
	 * are indices into the array resources.
	 */
	public static DiaperDetailFragment newInstance(boolean editable, int detail, int urineColor, String colorElse, Fragment callback) {
		DiaperDetailFragment fragment = new DiaperDetailFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_EDITABLE, editable);
		args.putInt(ARG_DETAIL, detail);
		args.putInt(ARG_URINE_COLOR, urineColor);
		args.putString(ARG_COLOR_ELSE, colorElse);
		fragment.setArguments(args);
		fragment.setTargetFragment(callback, 0);
		return fragment;
	}

	/** The detail as shown; "" for none or an unknown index. */
	public static String formatDetailString(Context context, int index) {
		String[] details = context.getResources().getStringArray(R.array.diaper_details_events2);
		// Index 0 means no detail, so it gives "", as does any index past the end. With three
		// details, index 2 gives the third and index 3 gives "".
		return index > 0 && index < details.length ? details[index] : "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		Bundle args = requireArguments();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mDetails = addChoices(layout, R.array.diaper_details_events2, args.getInt(ARG_DETAIL));
		TextView colorLabel = new TextView(context);
		colorLabel.setText(R.string.urine_color_events2);
		layout.addView(colorLabel);
		// The colours are read here only to know which index is the last, "other".
		final String[] colors = getResources().getStringArray(R.array.urine_colors_events2);
		mColors = addChoices(layout, R.array.urine_colors_events2, args.getInt(ARG_URINE_COLOR));
		mColorElse = new EditText(context);
		mColorElse.setText(args.getString(ARG_COLOR_ELSE));
		layout.addView(mColorElse);
		// The text box starts enabled only when the given colour is the last one.
		mColorElse.setEnabled(args.getInt(ARG_URINE_COLOR) == colors.length - 1);
		mColors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Picking another colour turns the text box on or off, but keeps what was typed.
				mColorElse.setEnabled(checkedIndex(group) == colors.length - 1);
			}
		});
		// Controls are disabled, not hidden, so the stored values are still shown.
		if (!args.getBoolean(ARG_EDITABLE)) {
			setEnabled(mDetails, false);
			setEnabled(mColors, false);
			mColorElse.setEnabled(false);
		}
		return layout;
	}

	private RadioGroup addChoices(LinearLayout layout, int arrayId, int checked) {
		RadioGroup group = new RadioGroup(layout.getContext());
		String[] items = getResources().getStringArray(arrayId);
		for (int i = 0; i < items.length; i++) {
			RadioButton button = new RadioButton(layout.getContext());
			// Each button needs a unique id for the RadioGroup to track the checked one and to
			// keep only one checked.
			button.setId(View.generateViewId());
			button.setText(items[i]);
			group.addView(button);
			// A checked value outside the range leaves the group with nothing checked.
			if (i == checked) {
				button.setChecked(true);
			}
		}
		layout.addView(group);
		return group;
	}

	/**
	 * The checked button's id is matched against the children to get its position.
	 */
	private static int checkedIndex(RadioGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getId() == group.getCheckedRadioButtonId()) {
				return i;
			}
		}
		// With nothing checked, the id matches no child and 0 is returned. That means no detail,
		// or the first colour.
		return 0;
	}

	private static void setEnabled(RadioGroup group, boolean enabled) {
		for (int i = 0; i < group.getChildCount(); i++) {
			group.getChildAt(i).setEnabled(enabled);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setCustomTitle(R.string.event_shit_detail);
		// Only an editable form gets a save button, so a read-only one can only go back.
		if (requireArguments().getBoolean(ARG_EDITABLE)) {
			setRightTextButton(R.string.save, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int color = checkedIndex(mColors);
					// The text is sent only while the box is enabled, which means "other" is
					// chosen. Otherwise null is sent, even if text was typed.
					String colorElse = mColorElse.isEnabled() ? mColorElse.getText().toString() : null;
					if (getTargetFragment() instanceof IDiaperDetailCallback) {
						((IDiaperDetailCallback) getTargetFragment()).onDiaperDetailChanged(checkedIndex(mDetails), color, colorElse);
					}
					popSelfFragment();
				}
			});
		}
	}
}
