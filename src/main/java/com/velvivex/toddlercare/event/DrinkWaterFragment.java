/*
 * Edits a single drink event. A time picker, a drink-type picker, a volume picker and an
 * ml/cup/pot unit selector feed the mCurrent* fields through the modify* methods. On save,
 * getEventInformation turns those fields into the event JSON. For an existing event, resetUI
 * parses it into mOriginalData, and each modify* call refreshes one mSame* flag, so onClickSave
 * can close the screen without saving when nothing changed. The type list holds the default water
 * entry, the option names for the event type and the current content, with the other entry last;
 * choosing that entry opens a text dialog that adds a name.
 */
package com.velvivex.toddlercare.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataOption;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.Options;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DrinkWaterFragment extends EventBaseFragment {

	NumberTimePicker mNumberTimePicker;
	NumberPicker mTypePicker;
	SegmentControl mSegmentUnit;
	NumberPicker mVolPicker;
	private static final String UNIT_ML = "drink_ml";
	private static final String UNIT_POT = "drink_pot";
	private static final String UNIT_CUP = "drink_cup";
	/**
	 * Index 7 of VOL_ML_V, which is 80 ml; used when the unit switches to ml and for new events,
	 * and its value is the fallback vol for stored events.
	 */
	private static final int VOL_ML_DEFAULT_INDEX = 7;
	/**
	 * Index 3 of VOL_FS_V, which is 1 whole cup or pot; used when the unit switches to cup or pot.
	 */
	private static final int VOL_FS_DEFAULT_INDEX = 3;
	/**
	 * Fractional volumes, used by the cup and pot units
	 */
	private static final double[] VOL_FS_V = new double[] {
		0.25, 0.5, 0.75, 1.00, 1.25, 1.5, 1.75, 2.00, 2.25, 2.5, 2.75, 3.00, 3.25, 3.5, 3.75, 4.00,
	};
	/**
	 * Labels matching VOL_FS_V entry by entry, so one index selects the value, the label and the
	 * volume picker position.
	 */
	private static final String[] VOL_FS_S = new String[] {
		"1/4", "1/2", "3/4", "1", "1+1/4", "1+1/2", "1+3/4", "2", "2+1/4", "2+1/2", "2+3/4", "3", "3+1/4", "3+1/2", "3+3/4", "4",
	};
	/**
	 * Volumes in ml
	 */
	private static final double[] VOL_ML_V = new double[] {
		10, 20, 30, 40, 50, 60, 70, 80, 90,
		100, 110, 120, 130, 140, 150, 160, 170, 180, 190,
		200, 210, 220, 230, 240, 250, 260, 270, 280, 290,
		300,
	};
	/**
	 * Labels matching VOL_ML_V by index; there are 30 of them against 16 fractional ones, so the
	 * volume picker's range must be resized on a unit switch.
	 */
	private static final String[] VOL_ML_S = new String[] {
		"10", "20", "30", "40", "50", "60", "70", "80", "90",
		"100", "110", "120", "130", "140", "150", "160", "170", "180", "190",
		"200", "210", "220", "230", "240", "250", "260", "270", "280", "290",
		"300",
	};

	/**
	 * Rebuilds the type list through resetOptions when options change; registered in onViewCreated
	 * and unregistered in onDestroyView.
	 */
	DrinkWaterOptions mDrinkWaterOptions = new DrinkWaterOptions();

	/**
	 * Entries of the type picker in order; the picker value is an index into this list, and the
	 * last entry is the other choice.
	 */
	ArrayList<String> mDisplayTypeArray = new ArrayList<String>();
	/**
	 * Values parsed from the stored event and kept as the reference that the modify* methods
	 * compare the user's choices with.
	 */
	static final class EventData {
		GregorianCalendar _time;
		String _content;
		int _vol;
		String _unit;
		double _quantity;
		String _quantitystr;

		private double[] getUnitValueArray() {
			return UNIT_POT.equalsIgnoreCase(_unit)||UNIT_CUP.equalsIgnoreCase(_unit)
					?VOL_FS_V:VOL_ML_V;
		}
		private String[] getUnitStringArray() {
			return UNIT_POT.equalsIgnoreCase(_unit)||UNIT_CUP.equalsIgnoreCase(_unit)
					?VOL_FS_S:VOL_ML_S;
		}
		/**
		 * Relies on each value array being evenly spaced from its first entry: 80 ml gives 80/10-1
		 * = 7, and 1.0 cup gives 1.0/0.25-1 = 3. Values between steps truncate, so 85 ml maps to
		 * index 7; checkQuantity runs first so the result stays inside the array.
		 */
		private int getQuantityIndex() {
			return (int)(_quantity / getUnitValueArray()[0] - 1);
		}
		/**
		 * Clamps _quantity and its label into the range of the current unit's array, e.g. 500 ml
		 * becomes 300 and 0.1 cup becomes 1/4; values already inside the range are left as they
		 * are.
		 */
		private void checkQuantity() {
			double[] unitValue = getUnitValueArray();
			String[] unitString = getUnitStringArray();

			if (_quantity < unitValue[0]) {
				_quantity = unitValue[0];
				_quantitystr = unitString[0];
			}
			if (_quantity > unitValue[unitValue.length-1]) {
				_quantity = unitValue[unitValue.length-1];
				_quantitystr = unitString[unitValue.length-1];
			}
		}
	};
	EventData mOriginalData;
	/**
	 * Shows blank text when the type picker is given no labels.
	 */
	private final NumberPicker.Formatter mEmptyFormatter = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return "        ";
		}
	};
	/**
	 * Current choices, written by resetUI and the modify* methods and read by getEventInformation
	 * when saving.
	 */
	String mCurrentUnitType;
	GregorianCalendar mCurrentDateTime;
	String mCurrentContent;
	int mCurrentVolIndex;

	/**
	 * Each flag is true while its current value equals the stored event. They are only set when an
	 * event is being edited, so for a new event they stay false and saving always proceeds.
	 */
	boolean mSameUnitType;
	boolean mSameDateTime;
	boolean mSameContent;
	boolean mSameVolIndex;
	private boolean isAllTheSame() {
		return mSameDateTime
				&& mSameContent
				&& mSameVolIndex
				&& mSameUnitType;
	}

	private void modifyDateTime(GregorianCalendar time) {
		mCurrentDateTime = time;
		if (mEventInfo != null) {
			mSameDateTime = NumberTimePicker.isSameCalendar(time, mEventInfo._time);
		}
	}

    /**
     * Reads the label at sel from the picker's displayed values, so those must already be set; the
     * comparison is case-sensitive, unlike the unit check.
     */
    private void modifyContent(int sel) {
        mCurrentContent = mTypePicker.getDisplayedValues()[sel];
        if (mOriginalData != null) {
            mSameContent = mCurrentContent.equals(mOriginalData._content);
        }
    }

	/**
	 * sel is an index into the current unit's arrays and is compared with the index derived from
	 * the stored quantity.
	 */
	private void modifyVolIndex(int sel) {
		mCurrentVolIndex = sel;
		if (mOriginalData != null) {
			mSameVolIndex = mCurrentVolIndex == mOriginalData.getQuantityIndex();
		}
	}

	private void modifyUnitType(String type) {
		mCurrentUnitType = type;
		if (mOriginalData != null) {
			mSameUnitType = mCurrentUnitType.equalsIgnoreCase(mOriginalData._unit);
		}
	}

	/**
	 * Maps a unit string to its segment button id; any unknown or null unit falls back to ml.
	 */
	private static int unitIdByType(String type) {
		if (UNIT_POT.equalsIgnoreCase(type)) {
			return R.id.unit_pot;
		} else if (UNIT_CUP.equalsIgnoreCase(type)) {
			return R.id.unit_cup;
		}
		return R.id.unit_ml;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_drinkwater, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mNumberTimePicker = (NumberTimePicker)view.findViewById(R.id.numberTimePicker);
		mTypePicker = (NumberPicker)view.findViewById(R.id.typePicker);
		mVolPicker = (NumberPicker)view.findViewById(R.id.volPicker);
		mSegmentUnit = (SegmentControl)view.findViewById(R.id.unit);
		// Fills the widgets before the listeners below are attached, so checking the initial unit
		// does not run the unit listener and overwrite the restored volume index with a default.
		resetUI();

		mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar n) {
				modifyDateTime(n);
			}
		});
		mTypePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int old, int n) {
				modifyContent(n);
				// The last entry is the other choice, which asks for a custom name.
				if (n == mDisplayTypeArray.size() - 1) {
					chooseOther();
				}
			}
		});
		mVolPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int old, int n) {
				modifyVolIndex(n);
			}
		});
		mSegmentUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A new unit resets the volume index to that unit's default before the picker is
				// refilled, because the old index may not fit the new array: ml index 20 is past
				// the 16 fractional entries.
				switch (checkedId) {
				case R.id.unit_ml:
					modifyUnitType(UNIT_ML);
					modifyVolIndex(VOL_ML_DEFAULT_INDEX);
					break;
				case R.id.unit_cup:
					modifyUnitType(UNIT_CUP);
					modifyVolIndex(VOL_FS_DEFAULT_INDEX);
					break;
				case R.id.unit_pot:
					modifyUnitType(UNIT_POT);
					modifyVolIndex(VOL_FS_DEFAULT_INDEX);
					break;
				}
				updateRelationship_VolPicker();
			}
		});

		// Starts listening for option changes only after resetUI has filled the type picker.
		mDrinkWaterOptions.registerOptionEvent();
		mDrinkWaterOptions.checkOptions2();
	}

	@Override
	public void onDestroyView() {
		// Stops option callbacks before the view goes away, since resetOptions works on the type
		// picker.
		mDrinkWaterOptions.dismissQueryProgress();
		mDrinkWaterOptions.unregisterOptionEvent();
		super.onDestroyView();
	}

	private class DrinkWaterOptions extends EventHasOptions {
		@Override
		public void onOptionChanged(ArrayList<CoreDataOption> options) {
			resetOptions();
		}
	}
	private void resetUI() {
		// Defaults for a new event: the event date's calendar, no content yet, and 80 ml.
		mCurrentDateTime = generateCalendarByEventDate(mEventDate);
		mCurrentContent = null;
		mCurrentVolIndex = VOL_ML_DEFAULT_INDEX;
		mCurrentUnitType = UNIT_ML;

		if (mEventInfo != null) {
			mOriginalData = new EventData();
			mOriginalData._content = Network.parseStringValue(mEventInfo._event,
					"content", null);
			mOriginalData._vol = Network.parseIntValue(mEventInfo._event,
					"vol", (int)VOL_ML_V[VOL_ML_DEFAULT_INDEX]);
			mOriginalData._unit = Network.parseStringValue(mEventInfo._event,
					"unit", UNIT_ML);
			mOriginalData._quantity = Network.parseDoubleValue(mEventInfo._event,
					"quantity", VOL_FS_V[VOL_FS_DEFAULT_INDEX]);
			mOriginalData._quantitystr = Network.parseStringValue(mEventInfo._event,
					"quantitystr", VOL_FS_S[VOL_FS_DEFAULT_INDEX]);
			// Events without unit, quantity or quantitystr are read as ml amounts taken from vol,
			// e.g. vol 120 gives quantity 120 and label "120".
			if ( !mEventInfo._event.has("unit")
					|| !mEventInfo._event.has("quantity")
					|| !mEventInfo._event.has("quantitystr") ) {
				mOriginalData._unit = UNIT_ML;
				mOriginalData._quantity = mOriginalData._vol;
				mOriginalData._quantitystr = String.valueOf(mOriginalData._vol);
			}
			mOriginalData.checkQuantity();
			// A clone, so the picker works on its own calendar while modifyDateTime compares
			// against the untouched stored time.
			mCurrentDateTime = (GregorianCalendar)mEventInfo._time.clone();
			if (mOriginalData._content != null) {
				mCurrentContent = new String(mOriginalData._content);
			}
			// Converts the clamped quantity to a picker index, e.g. 0.75 cup gives 0.75/0.25-1 =
			// 2.
			mCurrentVolIndex = mOriginalData.getQuantityIndex();
			mCurrentUnitType = mOriginalData._unit;
		}
		mNumberTimePicker.setCalendar(mCurrentDateTime);
		// The default water entry goes first, then option names without duplicates, then the
		// current content if it is not yet listed, so a stored custom name still shows.
		mDisplayTypeArray.clear();
		String virtual = getString(R.string.event_drinkdef_water);
		if (!mDisplayTypeArray.contains(virtual)) {
			mDisplayTypeArray.add(virtual);
		}
		ArrayList<CoreDataOption> options = Options.getInstance()
				.getEventTypeOptions(mEventType);
		if (options != null && !options.isEmpty()) {
			for (CoreDataOption option : options) {
				String optionName = option.getName();
				if (!mDisplayTypeArray.contains(optionName)) {
					mDisplayTypeArray.add(optionName);
				}
			}
		}
		if (mCurrentContent != null && !mDisplayTypeArray.contains(mCurrentContent)) {
			mDisplayTypeArray.add(mCurrentContent);
		}
		// With no current content, the first entry becomes the content, so a new event starts with
		// that entry selected.
		int matchIndex = 0;
		if (mCurrentContent != null) {
			matchIndex = mDisplayTypeArray.indexOf(mCurrentContent);
		} else if (mDisplayTypeArray.size() > 0) {
			mCurrentContent = mDisplayTypeArray.get(matchIndex);
		}

		// The other entry is removed and appended again so it sits last, which the type picker
		// listener and chooseOther rely on.
		virtual = getString(R.string.event_drinkdef_other);
		if (mDisplayTypeArray.contains(virtual)) {
			mDisplayTypeArray.remove(virtual);
		}
		mDisplayTypeArray.add(virtual);

		if (!mDisplayTypeArray.isEmpty()) {
			String[] displayType = new String[mDisplayTypeArray.size()];
			mDisplayTypeArray.toArray(displayType);
			// The empty formatter is cleared so the labels show, and range and labels are set
			// before setValue so the selected index is within range.
			applyNumberPickerEditTextStyle(mTypePicker, displayType[matchIndex]);
			mTypePicker.setFormatter(null);
			mTypePicker.setMaxValue(displayType.length-1);
			mTypePicker.setMinValue(0);
			mTypePicker.setDisplayedValues(displayType);
			mTypePicker.setValue(matchIndex);
		} else {
			applyNumberPickerEditTextStyle(mTypePicker, mEmptyFormatter.format(0));
			mTypePicker.setFormatter(mEmptyFormatter);
			mTypePicker.setDisplayedValues(null);
			mTypePicker.setMaxValue(0);
			mTypePicker.setMinValue(0);
			mTypePicker.setValue(0);
		}
		// Refills the volume picker for the restored unit and index before the matching segment is
		// checked.
		updateRelationship_VolPicker();
		mSegmentUnit.check(unitIdByType(mCurrentUnitType));
		// Every value was just loaded from the stored event, so all flags start as equal.
		if (mEventInfo != null) {
			mSameDateTime = true;
			mSameContent = true;
			mSameVolIndex = true;
			mSameUnitType = true;
		}

		super.enableRightTextButton(true);

		// Read-only events get every control and the save button disabled.
		if (!mEventEditable) {
			super.enableRightTextButton(false);
			mNumberTimePicker.setEnabled(false);
			mTypePicker.setEnabled(false);
			mVolPicker.setEnabled(false);
			mSegmentUnit.setEnabled(false);
		}
	}
	/**
	 * Rebuilds the type list like resetUI after an option change, keeping the current content
	 * selected. When the list grows, the longer labels go in before the larger maximum; otherwise
	 * the maximum is set first.
	 */
	private void resetOptions() {
		int oldSize = mDisplayTypeArray.size();
		mDisplayTypeArray.clear();
		String virtual = getString(R.string.event_drinkdef_water);
		if (!mDisplayTypeArray.contains(virtual)) {
			mDisplayTypeArray.add(virtual);
		}
		ArrayList<CoreDataOption> options = Options.getInstance()
				.getEventTypeOptions(mEventType);
		if (options != null && !options.isEmpty()) {
			for (CoreDataOption option : options) {
				String optionName = option.getName();
				if (!mDisplayTypeArray.contains(optionName)) {
					mDisplayTypeArray.add(optionName);
				}
			}
		}
		if (mCurrentContent != null && !mDisplayTypeArray.contains(mCurrentContent)) {
			mDisplayTypeArray.add(mCurrentContent);
		}
		int matchIndex = 0;
		if (mCurrentContent != null) {
			matchIndex = mDisplayTypeArray.indexOf(mCurrentContent);
		} else if (mDisplayTypeArray.size() > 0) {
			mCurrentContent = mDisplayTypeArray.get(matchIndex);
		}

		virtual = getString(R.string.event_drinkdef_other);
		if (mDisplayTypeArray.contains(virtual)) {
			mDisplayTypeArray.remove(virtual);
		}
		mDisplayTypeArray.add(virtual);

		String[] displayType = new String[mDisplayTypeArray.size()];
		mDisplayTypeArray.toArray(displayType);

		int newSize = mDisplayTypeArray.size();
		if (oldSize < newSize) {
			mTypePicker.setFormatter(null);
			mTypePicker.setDisplayedValues(displayType);
			mTypePicker.setMaxValue(displayType.length-1);
			mTypePicker.setMinValue(0);
			mTypePicker.setValue(matchIndex);
		}
		else if ( newSize > 0) {
			mTypePicker.setFormatter(null);
			mTypePicker.setMaxValue(displayType.length-1);
			mTypePicker.setMinValue(0);
			mTypePicker.setDisplayedValues(displayType);
			mTypePicker.setValue(matchIndex);
		} else {
			mTypePicker.setFormatter(mEmptyFormatter);
			mTypePicker.setDisplayedValues(null);
			mTypePicker.setMaxValue(0);
			mTypePicker.setMinValue(0);
			mTypePicker.setValue(0);
		}
	}

	/**
	 * Non-null while the dialog is open; chooseOther returns early then, so repeated picks of the
	 * other entry open only one dialog.
	 */
	private ZDialogFragment.ZTextDialogFragment mChooseOtherDlg;
	private void chooseOther() {
		if (mChooseOtherDlg != null) {
			return;
		}
		mChooseOtherDlg = ZDialogFragment.ZTextDialogFragment.newInstance(
				R.string.app_name
				, R.string.event_list_water
				, ""
				, false
				, new ZDialogFragment.OnTextDialogButtonClickListener() {
					@Override
					public void doPositiveClick(String text) {
						// Inserts the typed name just before the other entry, then selects it at
						// size-2; e.g. with 3 entries the name lands at index 2 and other moves to
						// 3.
						mDisplayTypeArray.add(mDisplayTypeArray.size()-1, text);
						String[] displayType = new String[mDisplayTypeArray.size()];
						mDisplayTypeArray.toArray(displayType);
						mTypePicker.setDisplayedValues(displayType);
						mTypePicker.setMaxValue(displayType.length-1);
						mTypePicker.setMinValue(0);
						mTypePicker.setValue(mDisplayTypeArray.size()-2);
						modifyContent(mDisplayTypeArray.size()-2);
						mChooseOtherDlg = null;
					}
					@Override
					public void doNegativeClick() {
						// Cancelling moves the picker back to the first entry so the other entry
						// does not stay selected.
						mTypePicker.setValue(0);
						modifyContent(0);
						mChooseOtherDlg = null;
					}
		});
		FragmentManager fg = getFragmentManager();
		mChooseOtherDlg.show(fg, "drinkwater");
	}

	@Override
	public void onClickSave() {
		// Batch entries always take the normal save; a single edited event that still matches the
		// stored one is closed without saving.
		if(mBatchEvent) {
			super.onClickSave();
		} else if (isAllTheSame()) {
			popSelfFragment();
		} else {
			super.onClickSave();
		}
	}

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		NumberTimePicker.setCalendarWithDate(info._time, mCurrentDateTime);
		JSONObject event = new JSONObject();
		try {
			event.put("type", mEventType.getEvent());
			event.put("content", mCurrentContent);
			event.put("unit", mCurrentUnitType);
			// Cup and pot store the fraction and its label with vol fixed at 10. For ml, quantity
			// and vol hold the same number, e.g. index 7 gives quantity 80, quantitystr "80" and
			// vol 80.
			if (UNIT_POT.equalsIgnoreCase(mCurrentUnitType)
					|| UNIT_CUP.equalsIgnoreCase(mCurrentUnitType)) {
				event.put("quantity", VOL_FS_V[mCurrentVolIndex]);
				event.put("quantitystr", VOL_FS_S[mCurrentVolIndex]);
				event.put("vol", 10);
			} else {
				event.put("quantity", VOL_ML_V[mCurrentVolIndex]);
				event.put("quantitystr", VOL_ML_S[mCurrentVolIndex]);
				event.put("vol", VOL_ML_V[mCurrentVolIndex]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		info._event = event;
		return info;
	}

	/**
	 * Chooses the label array for the current unit and sets it with the picker range;
	 * mCurrentVolIndex must already be valid for that array.
	 */
	private void updateRelationship_VolPicker() {
		String[] displayVol = VOL_ML_S;
		if (UNIT_POT.equalsIgnoreCase(mCurrentUnitType)
				|| UNIT_CUP.equalsIgnoreCase(mCurrentUnitType)) {
			displayVol = VOL_FS_S;
		}
		String[] oldDisplayVol = mVolPicker.getDisplayedValues();
		int oldmax = 0;
		if (oldDisplayVol != null) {
			oldmax = oldDisplayVol.length;
		}
		int newmax = displayVol.length;

		applyNumberPickerEditTextStyle(mVolPicker, displayVol[mCurrentVolIndex]);
		// Growing (cup to ml, 16 to 30 labels, or the first fill with no labels yet) sets the
		// labels before the larger maximum. Shrinking lowers the maximum first.
		if (oldmax < newmax) {
			mVolPicker.setDisplayedValues(displayVol);
			mVolPicker.setMaxValue(displayVol.length-1);
			mVolPicker.setMinValue(0);
			mVolPicker.setValue(mCurrentVolIndex);
		} else {
			mVolPicker.setMaxValue(displayVol.length-1);
			mVolPicker.setMinValue(0);
			mVolPicker.setDisplayedValues(displayVol);
			mVolPicker.setValue(mCurrentVolIndex);
		}
	}
}
