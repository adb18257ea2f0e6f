/*
 * Edits a school event (its date, 24-hour time and guardian) together with an optional temperature
 * reading for the same child, on one screen. Two UI models hold the state: UIAggregate for the
 * school event and TempUIData for the temperature. resetUI rebuilds each model in the fixed order
 * lock, parse, initWidget, flush, updateRelationShip, unlock. MySingleton reacts to event
 * refreshes by resetting the UI and, for a new event, prefilling the guardian from the child's
 * latest event of that type. On save, the school event goes through the superclass path, while the
 * temperature event is added, edited or deleted through BabyEvent depending on the checkbox and
 * its id.
 */
package com.velvivex.toddlercare.children;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.event.ChoiceDateView;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.SchoolFragment;
import com.velvivex.itofoolibrary.event.TemperatureFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnSelectPickerListener so that SelectedPickerFragment can hand the chosen guardian
 * back through onSelectPicker.
 */
public class SchoolTemperatureFragment extends SchoolFragment implements SelectedPickerFragment.OnSelectPickerListener {

	MySingleton mSingleton = new MySingleton();

	/**
	 * Argument key under which newInstance stores the existing temperature event; onCreate reads
	 * it back into mTemperatureInfo.
	 */
	public static final String EVENTBASEFRAGMENT_ARG_KEY_TEMPERATURE_INFO = "temperature_info";
	/**
	 * Set in the arguments after the first onViewCreated. Because the arguments bundle outlives
	 * the view, the initial query is not repeated when the view is recreated.
	 */
	public static final String ARG_KEY_NO_FIRST = "no_first";
	/**
	 * Created lazily by resetUI as a TempUIData, and cast back to that type in onClickSave.
	 */
	protected EventModelBaseTemplate.UIData mTemperatureData;
	/**
	 * Null when no temperature event was passed in. In that case the checkbox starts unchecked and
	 * a save adds a new event instead of editing one.
	 */
	protected EventInformation mTemperatureInfo;

	public static EventBaseFragment newInstance(
			int babyId,
			ItofooProtocol.BabyEvent eventType,
			EventInformation eventInfo,
			EventInformation temperatureInfo,
			GregorianCalendar date) {

		Bundle args = new Bundle();
		args.putInt("babyid", babyId);
		args.putInt("eventtype", eventType.getEvent());
		args.putParcelable("eventinfo", eventInfo);
		args.putParcelable(EVENTBASEFRAGMENT_ARG_KEY_TEMPERATURE_INFO, temperatureInfo);
		// The date is optional and is stored only when non-null.
		if (date != null) {
			args.putSerializable("date", date);
		}

		EventBaseFragment fragment = new SchoolTemperatureFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTemperatureInfo = getArguments().getParcelable(EVENTBASEFRAGMENT_ARG_KEY_TEMPERATURE_INFO);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout params of the layout's root are not resolved
		// against container.
		return inflater.inflate(R.layout.event_school_temperature, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.enableRightTextButton(true);

		// Runs before resetUI, whose guardian flush reads mRelationMap, mGuardianResourceMap and
		// mGuardianResourceArr.
		initGuardianArray();

		resetUI();

		boolean noFirst = getArguments().getBoolean(ARG_KEY_NO_FIRST);
		// The query runs only on the first view creation, and only for a non-zero baby id with no
		// existing event.
		if (!noFirst) {
			getArguments().putBoolean(ARG_KEY_NO_FIRST, true);
			if (mBabyId != 0 && mEventInfo == null) {
				mSingleton.queryBabyEvent();
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Uses the same non-zero baby-id guard as the queries started in onViewCreated and
		// modifyDateTime.
		if (mBabyId != 0) {
			mSingleton.dismissQueryProgress();
		}
		super.onDestroyView();
	}

	@Override
	protected void resetUI() {

		// Models are reused across resets, so state that parse leaves alone, such as an already
		// chosen guardian, survives a refresh.
		if (mCurrentData == null) {
			mCurrentData = new UIAggregate();
		}
		// The rebuild runs between lock and unlock. The listeners below ignore callbacks while
		// mReseting is set, so updates made by flush are not taken as user edits.
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();

		// begin temperature reset
		if (mTemperatureData == null) {
			// TempUIData's field initialisers read mTemperatureInfo, so it must be constructed
			// after onCreate has set that field.
			mTemperatureData = new TempUIData();
		}
		mTemperatureData.lock();
		mTemperatureData.parse(mTemperatureInfo);
		mTemperatureData.initWidget(getView());
		mTemperatureData.flush();
		mTemperatureData.updateRelationShip();
		mTemperatureData.unlock();
	}

	/**
	 * Receives the pick from SelectedPickerFragment; setGuardian maps the literal "guardian" to
	 * the localized label and redraws.
	 */
	@Override
	public void onSelectPicker(String value) {
		((UIAggregate) mCurrentData).unitGuardianChoose.setGuardian(value);
	}

	/**
	 * Model for the school event itself: date, time, guardian, and the optional "key" id of the
	 * stored event.
	 */
	public class UIAggregate extends EventModelBaseTemplate.UIData {

		@Override
		public void initWidget(View view) {
			unitChoiceDateView.initWidget(view, R.id.choiceDateView);
			unitChoiceDateView.choiceDateView.getImageButton().setVisibility(View.GONE);

			unitTime24Picker.initWidget(view, R.id.timePicker);

			unitGuardianChoose.initWidget(view, R.id.detail);
		}

		@Override
		public void flush() {
			unitChoiceDateView.flush();
			unitTime24Picker.flush();
			unitGuardianChoose.flush();
		}

		@Override
		public void updateRelationShip() {

			// Time and guardian can be edited only when the event is editable and carries no
			// "key". The guardian label also stays disabled whenever mBabies is set.
			if (mEventEditable && !isKeyEvent()) {
				unitTime24Picker.picker.setEnabled(true);
				if (mBabies == null) {
					unitGuardianChoose.labelPicker.setEnabled(true);
				} else {
					unitGuardianChoose.labelPicker.setEnabled(false);
				}
				enableRightTextButton(true);
			} else {
				unitTime24Picker.picker.setEnabled(false);
				unitGuardianChoose.labelPicker.setEnabled(false);
				enableRightTextButton(false);
			}
		}

		@Override
		public void parse(EventInformation eventInfo) {
			// With no stored event, the date comes from the event date and the guardian from
			// initGuardian. Otherwise date, time and guardian are read from the stored JSON, and
			// any "key" is kept in mUUID for writeTo to reuse.
			if (eventInfo == null) {
				unitChoiceDateView.initDateFromEventDate();
				unitGuardianChoose.initGuardian();
			} else {
				unitChoiceDateView.initDateFromInformation(eventInfo);
				unitTime24Picker.initTimeFromInformation(eventInfo);
				unitGuardianChoose.initDataFromInformation(eventInfo);

				if (eventInfo._event != null && eventInfo._event.has("key")) {
					mUUID = Network.parseStringValue(eventInfo._event, "key", null);
				}
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			// Merges the chosen date and time into _time and zeroes the smaller fields, so
			// 08:15:42.300 on the chosen day is stored as 08:15:00.000.
			ChoiceDateView.setCalendarWithDate(eventInfo._time, unitChoiceDateView.dateTime);
			EventBaseFragment.setCalendarWithTime(
					eventInfo._time, unitTime24Picker.hourOfDay, unitTime24Picker.minute);

			eventInfo._time.set(Calendar.SECOND, 0);
			eventInfo._time.set(Calendar.MILLISECOND, 0);

			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("type", mEventType.getEvent());
				jsonObj.put("guardian", unitGuardianChoose.getGuardian());

				// An existing key is preserved. A new random UUID is generated only when mBabies
				// is set; otherwise no key is written.
				if (mUUID != null) {
					jsonObj.put("key", mUUID);
				} else if (mBabies != null) {
					jsonObj.put("key", UUID.randomUUID().toString());
				}
			} catch (JSONException e) {
				// If a put fails, the partly filled object is still stored below.
				e.printStackTrace();
			}
			eventInfo._event = jsonObj;
		}

		EventModelBaseTemplate.Unit_ChoiceDateView unitChoiceDateView = new EventModelBaseTemplate.Unit_ChoiceDateView() {
			@Override
			public void modifyDateTime(GregorianCalendar dateTime) {
				if (UIAggregate.this.mReseting) {
					return;
				}

				// The previous date is compared before it is overwritten. Only when isSameCalendar
				// reports a difference is mEventDate updated and the singleton refreshed.
				boolean sameDate = ChoiceDateView.isSameCalendar(this.dateTime, dateTime);
				this.dateTime = dateTime;
				if (! sameDate) {
					mEventDate = dateTime;
					if (mBabyId != 0) {
						mSingleton.updateSingleton();
					}
				}
			}
		};

		EventModelBaseTemplate.Unit_Time24Picker unitTime24Picker = new EventModelBaseTemplate.Unit_Time24Picker() {
			@Override
			public void modifyTime(int hourOfDay, int minute) {
				if (UIAggregate.this.mReseting) {
					return;
				}

				setTime(hourOfDay, minute);
			}
		};

		Unit_GuardianChoose unitGuardianChoose = new Unit_GuardianChoose();
		public String mUUID = null;

		/**
		 * strGuardian holds the raw value, labelPicker shows its display text, and getGuardian
		 * maps that text back to a value.
		 */
		class Unit_GuardianChoose {
			TextView		labelPicker;

			String			strGuardian;

			public void initGuardian() {
				if (mBabies != null) {
					// Set only when mBabies is non-null. Otherwise strGuardian stays empty, and
					// flush shows the first entry of mGuardianResourceArr.
					strGuardian = Relation_School_Bus;
				}
			}

			public void setGuardian(String guardian) {
				strGuardian = guardian;

				// The stored literal "guardian" is replaced by the localized label, here and in
				// the two readers below.
				if (!TextUtils.isEmpty(strGuardian) && strGuardian.equals("guardian")) {
					strGuardian = getString(R.string.baby_guardian);
				}
				flush();
			}

			public void setGuardianWithLatest(JSONObject eventObj) {
				strGuardian = Network.parseStringValue(eventObj, "guardian", null);
				if (!TextUtils.isEmpty(strGuardian) && strGuardian.equals("guardian")) {
					strGuardian = getString(R.string.baby_guardian);
				}
				flush();
			}

			public void initDataFromInformation(EventInformation eventInfo) {
				if (eventInfo != null && eventInfo._event != null) {
					// Fills only an empty guardian, so a value already chosen through the picker
					// or the latest-event query is not overwritten when resetUI parses again.
					if (TextUtils.isEmpty(strGuardian)) {
						strGuardian = Network.parseStringValue(eventInfo._event, "guardian", null);
						if (!TextUtils.isEmpty(strGuardian) && strGuardian.equals("guardian")) {
							strGuardian = getString(R.string.baby_guardian);
						}
					}
				}
			}

			public void initWidget(View view, int id) {
				labelPicker = (TextView)view.findViewById(id);
				labelPicker.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the picker with the current guardian preselected and this fragment
						// as the receiver of the choice.
						pushZFragment(SelectedPickerFragment.newInstance(
								mRelationshipArr, getGuardian(), SchoolTemperatureFragment.this));
					}
				});
			}

			public void flush() {
				if (!TextUtils.isEmpty(strGuardian)) {
					int index = -1;
					// Lookup order: mRelationMap first, then mGuardianResourceMap. The mapped
					// value must also appear in mGuardianResourceArr; if it does not, the raw
					// strGuardian text is shown as is.
					if (mRelationMap.containsKey(strGuardian)) {
						String value = mRelationMap.get(strGuardian);
						index = mGuardianResourceArr.indexOf(value);
					} else if (mGuardianResourceMap.containsKey(strGuardian)) {
						String value = mGuardianResourceMap.get(strGuardian);
						index = mGuardianResourceArr.indexOf(value);
					}
					if (index == -1) {
						labelPicker.setText(strGuardian);
					} else {
						labelPicker.setText(mGuardianResourceArr.get(index));
					}
				} else {
					labelPicker.setText(mGuardianResourceArr.get(0));
				}
			}

			public String getGuardian() {
				// Reads from the label rather than strGuardian, so it returns what flush
				// displayed. Label text found as a key in mGuardianResourceMap is mapped, other
				// text is returned unchanged, and an empty label gives null.
				String guardian = labelPicker.getText().toString();
				if (!TextUtils.isEmpty(guardian)) {
					return mGuardianResourceMap.containsKey(guardian) ? mGuardianResourceMap.get(guardian) : guardian;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Model for the optional temperature event. With no stored event it starts with the box
	 * unchecked, 36.5 split into picker indexes, no body part recorded, and body-part index 1.
	 */
	public class TempUIData extends EventModelBaseTemplate.UIData {
		CheckBox cb_temperature;
		Spinner spinner;
		LinearLayout ll_tempicker;
		NumberPicker mIntegerPicker;
		NumberPicker mFractionPicker;
		/**
		 * Evaluated once, when the model is constructed: the box starts checked only if a
		 * temperature event was passed in.
		 */
		boolean isRecordTemp = (mTemperatureInfo != null) ? true : false;
		int tempIndex = TemperatureFragment.getIntegralPartIndex(36.5d);
		int fractionIndex = TemperatureFragment.getFractionPartIndex(36.5d);
		boolean isRecordPart = false;
		int bodyPartIndx = 1;

		TempUIData() {
			super();
		}

		@Override
		public void parse(EventInformation eventInfo) {

			// A null event keeps the field defaults. Missing JSON fields fall back to 36.5, not
			// recording, and index 1.
			if (eventInfo == null) {
				return;
			}

			double tempValue = Network.parseDoubleValue(eventInfo._event, "temp", 36.5d);
			tempIndex = TemperatureFragment.getIntegralPartIndex(tempValue);
			fractionIndex = TemperatureFragment.getFractionPartIndex(tempValue);
			isRecordPart = Network.parseBooleanExValue(eventInfo._event, "record", false);
			bodyPartIndx = Network.parseIntValue(eventInfo._event, "bodypartindex", 1);
		}

		double getTemperature() {
			return TemperatureFragment.combinationIntegralAndFraction(tempIndex, fractionIndex);
		}

		/**
		 * Keeps the existing temperature event's JSON in step with the pickers after each change.
		 * Does nothing when no temperature event was passed in.
		 */
		protected void setTemp(EventInformation eventInfo) {
			if (eventInfo == null) {
				return;
			}
			JSONObject event = eventInfo._event;
			try {
				event.put("temp", getTemperature());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void initWidget(View view) {

			cb_temperature = (CheckBox)view.findViewById(R.id.cb_temperature);

			cb_temperature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					// isRecordTemp follows the box. The body-part spinner and both pickers are
					// shown only while it is checked.
					if (isChecked) {
						isRecordTemp = true;
						spinner.setVisibility(View.VISIBLE);
						ll_tempicker.setVisibility(View.VISIBLE);
					}
					else {
						isRecordTemp = false;
						spinner.setVisibility(View.GONE);
						ll_tempicker.setVisibility(View.GONE);
					}
				}
			});
			spinner = (Spinner)view.findViewById(R.id.spinner);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					getSpinnerList());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					// Position 0 is the "no record part" entry from getSpinnerList, and positions
					// 1 to 5 record a body part; position 3 (mouth) sets bodyPartIndx to 3.
					// isRecordPart changes even during a reset; only modifyPart checks mReseting.
					if (position == 0) {
						isRecordPart = false;
					} else {
						isRecordPart = true;
						modifyPart(position);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			ll_tempicker = (LinearLayout)view.findViewById(R.id.ll_tempicker);
			mIntegerPicker = (NumberPicker)view.findViewById(R.id.integerPicker);
			// Nine whole-degree labels, 34 to 42, addressed by picker indexes 0 to 8; index 2
			// shows "36".
			String[] temps = new String[9];
			for (int i = 0; i < 9; ++i) {
				temps[i] = String.valueOf(i + 34);
			}
			EventBaseFragment.applyNumberPickerEditTextStyle(mIntegerPicker, temps[tempIndex]);
			mIntegerPicker.setDisplayedValues(temps);
			mIntegerPicker.setMaxValue(8);
			mIntegerPicker.setMinValue(0);
			mIntegerPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker,
						int oldVal, int newVal) {
					// Stores the index, then mirrors the combined temperature into
					// mTemperatureInfo.
					modifyInteger(newVal);
					setTemp(mTemperatureInfo);
				}
			});

			mFractionPicker = (NumberPicker)view.findViewById(R.id.fractionPicker);
			// Ten labels, ".0℃" to ".9℃", where each index equals its digit.
			String[] dots = new String[10];
			for (int i = 0; i < 10; ++i) {
				dots[i] = String.format(".%d℃", Integer.valueOf(i));
			}
			EventBaseFragment.applyNumberPickerEditTextStyle(mFractionPicker, dots[fractionIndex]);
			mFractionPicker.setDisplayedValues(dots);
			mFractionPicker.setMaxValue(9);
			mFractionPicker.setMinValue(0);
			mFractionPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker,
						int oldVal, int newVal) {
					modifyFraction(newVal);
					setTemp(mTemperatureInfo);
				}
			});
		}

		@Override
		public void flush() {

			cb_temperature.setChecked(isRecordTemp);
			// The spinner shows entry 0 unless a body part is recorded; in that case it shows
			// bodyPartIndx.
			if (!isRecordPart) {
				spinner.setSelection(0);
			} else {
				spinner.setSelection(bodyPartIndx);
			}

			mIntegerPicker.setValue(tempIndex);
			mFractionPicker.setValue(fractionIndex);
		}

		@Override
		public void updateRelationShip() {
			// When not editable, every temperature widget is disabled. The editable branch leaves
			// their enabled state as it is.
			if (mEventEditable) {
				enableRightTextButton(true);
			} else {
				enableRightTextButton(false);
				cb_temperature.setEnabled(false);
				spinner.setEnabled(false);
				mIntegerPicker.setEnabled(false);
				mFractionPicker.setEnabled(false);
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {

			// Takes the date and time from UIAggregate, so the temperature reading gets the school
			// event's timestamp, with seconds and milliseconds zeroed.
			ChoiceDateView.setCalendarWithDate(eventInfo._time, ((UIAggregate)mCurrentData).unitChoiceDateView.dateTime);
			EventBaseFragment.setCalendarWithTime(
					eventInfo._time, ((UIAggregate)mCurrentData).unitTime24Picker.hourOfDay, ((UIAggregate)mCurrentData).unitTime24Picker.minute);

			eventInfo._time.set(Calendar.SECOND, 0);
			eventInfo._time.set(Calendar.MILLISECOND, 0);

			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("type", ItofooProtocol.BabyEvent.TEMPERATURE.getEvent());
				jsonObj.put("event_version", EventVersion.EV_TEMPERATURE);
				jsonObj.put("temp", getTemperature());

				// "record" is written as 1 or 0. The index and the localized spinner text of the
				// body part are added only when one is chosen.
				jsonObj.put("record", isRecordPart ? 1 : 0);
				if (isRecordPart) {
					jsonObj.put("bodypartindex", bodyPartIndx);
					jsonObj.put("bodypart", spinner.getSelectedItem().toString());
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			eventInfo._event = jsonObj;

			// Stores the body-part choice in the global setting read by getRecordPartSetting.
			setRecordPartSetting(isRecordPart);
		}

		/**
		 * This and the two methods below ignore values while mReseting is set, so flush cannot
		 * overwrite the model through the listeners.
		 */
		void modifyInteger(int newVal) {
			if (mReseting) {
				return;
			}
			tempIndex = newVal;
		}

		void modifyFraction(int newVal) {
			if (mReseting) {
				return;
			}
			fractionIndex = newVal;
		}

		void modifyPart(int newVal) {
			if (mReseting) {
				return;
			}
			bodyPartIndx = newVal;
		}

		/**
		 * Positions in this list are saved as bodypartindex, so reordering it changes the meaning
		 * of indexes already stored.
		 */
		List<String> getSpinnerList() {
			List<String> list = new ArrayList<String>();
			list.add(getString(R.string.event_temp_no_recordpart));
			list.add(getString(R.string.event_temp_head));
			list.add(getString(R.string.event_temp_ear));
			list.add(getString(R.string.event_temp_mouth));
			list.add(getString(R.string.event_temp_armpit));
			list.add(getString(R.string.event_temp_anus));
			return list;
		}
	}

	/**
	 * Global boolean under ALL_TEMP_PART / TEMP_RECORDPART, false when unset.
	 */
	public static boolean getRecordPartSetting() {
		return Setting.sInstance.getBooleanSettingByKeyJSONObject(
				"ALL_TEMP_PART", "TEMP_RECORDPART", false);
	}

	public static void setRecordPartSetting(boolean b) {
		Setting.sInstance.setBooleanSettingByKeyJSONObject(
				"ALL_TEMP_PART", "TEMP_RECORDPART", b);
	}

	/**
	 * An event whose JSON has a "key" is read-only here. UIAggregate disables its editors, and
	 * onClickSave skips saving the school event.
	 */
	private boolean isKeyEvent() {
		return (mEventInfo != null && mEventInfo._event != null && mEventInfo._event.has("key"));
	}

	@Override
	public void onClickSave() {

		// save the main event unless nothing changed
		if (!isKeyEvent()) {
			UIAggregate ctrlAggregate = (UIAggregate) mCurrentData;

			int hourOfDay = ctrlAggregate.unitTime24Picker.hourOfDay;
			int minute = ctrlAggregate.unitTime24Picker.minute;

			String guardian = ctrlAggregate.unitGuardianChoose.getGuardian();
			// A new event, or a change in hour, minute or guardian, goes through the superclass
			// save; otherwise the fragment just pops. Reopening an 08:15 event and saving with the
			// same guardian writes nothing for it.
			if (mEventInfo == null
					|| hourOfDay != mEventInfo._time.get(Calendar.HOUR_OF_DAY)
					|| minute != mEventInfo._time.get(Calendar.MINUTE)
					|| !(mEventInfo._event.optString("guardian", "").equals(guardian))) {

				super.onClickSave();
			} else {
				popSelfFragment();
			}
		}

		// save temp
		if (((TempUIData)mTemperatureData).cb_temperature.isChecked()) {
			// A checked box adds or edits the temperature event. Unchecked with an existing event,
			// that event is deleted; unchecked with none, nothing happens. This runs whether or
			// not the school event was saved.
			onClickTemperatureSave();
		} else if (mTemperatureInfo != null) {
			BabyEvent.deleteEvent(mBabyId, mTemperatureInfo);
		}

		// Key events skipped the branch above, so the fragment is popped here instead.
		if (isKeyEvent()) {
			popSelfFragment();
		}
	}

	private void onClickTemperatureSave() {
		// Nothing is saved without a non-zero baby id and a logged-in network session.
		if (mBabyId == 0 || !Network.getInstance().isLoginOK()) {
			return;
		}

		EventInformation eventInfo = getTemperatureInformation();
		if (eventInfo == null) {
			return;
		}

		mTemperatureData.writeTo(eventInfo);

		// Id 0 is a new event and is added. A negative id is handled only in Local state, which
		// getTemperatureInformation always sets: its pending task is cancelled and the event
		// re-added. A positive id edits against the original mTemperatureInfo.
		if (eventInfo._eventId == 0) {
			BabyEvent.sInstance.addEvent(mBabyId, eventInfo);
		} else if (eventInfo._eventId < 0) {
			switch (eventInfo._state) {
			case Local:
				BabyEvent.sInstance.cancelTaskByEventInformation(eventInfo);
				BabyEvent.sInstance.addEvent(mBabyId, eventInfo);
				onEventModifyed(mBabyId, eventInfo);
				break;
			default:
				break;
			}
		} else {
			BabyEvent.sInstance.editEvent(mBabyId, mTemperatureInfo, eventInfo);
		}
	}

	public EventInformation getTemperatureInformation() {
		// Id, times, owner, community, sharing and tag are copied from the existing temperature
		// event, with calendars cloned so writeTo cannot change the original. Without one, the
		// defaults are id 0, the current time, the current user and community, unshared, and tag
		// 0.
		EventInformation information = new EventInformation();

		information._eventId = 
				(mTemperatureInfo != null) ? mTemperatureInfo._eventId : 0;
		information._type = ItofooProtocol.BabyEvent.TEMPERATURE.getEvent();
		information._time = 
				(mTemperatureInfo != null) ? (GregorianCalendar)mTemperatureInfo._time.clone() : new GregorianCalendar();
		information._modifyTime =
				(mTemperatureInfo != null && mTemperatureInfo._modifyTime != null) ? (GregorianCalendar)mTemperatureInfo._modifyTime.clone() : null;
		information._createTime =
				(mTemperatureInfo != null && mTemperatureInfo._createTime != null) ? (GregorianCalendar)mTemperatureInfo._createTime.clone() : null;
		information._state = EventInformation.EventState.Local;
		information._userId =
				(mTemperatureInfo != null) ? mTemperatureInfo._userId : Network.getInstance().getUserId();
		information._communityId =
				(mTemperatureInfo != null) ? mTemperatureInfo._communityId : BabyList.getInstance().getCommunityId();
		information._shared =
				(mTemperatureInfo != null) ? mTemperatureInfo._shared : false;
		information._tag =
				(mTemperatureInfo != null) ? mTemperatureInfo._tag : 0;

		return information;
	}

	private class MySingleton extends EventBaseFragment.EventSingleton {

		@Override
		public void onEventUpdated() {
			// Editable state is recomputed before resetUI, so the reset's updateRelationShip uses
			// the new value.
			SchoolTemperatureFragment.this.setEventEditable();
			SchoolTemperatureFragment.this.resetUI();

			// A new event (none, or id 0) keeps the progress until the latest-event query answers;
			// for an existing event it is dismissed now.
			if (isNewEvent()) {
				queryLatestBabyEvent();
			} else {
				dismissQueryProgress();
			}
		}
	
		private boolean isNewEvent() {
			return mEventInfo == null || mEventInfo._eventId == 0;
		}

		private void queryLatestBabyEvent() {
			BabyEvent.queryLatestBabyEvent(mBabyId, mEventType.getEvent(),
					new Network.OnOpResult() {
						@Override
						public void onOpResult(final long tag,
								final String command,
								final JSONObject jsonObj,
								final int errCode) {

							// Handling of the result is deferred through runOnResume before any
							// widget is touched.
							SchoolTemperatureFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
								@Override
								public void doIt() {
									MySingleton.this.dismissQueryProgress();
									
									if (errCode == 0) {
										JSONArray array = jsonObj.optJSONArray("events");
										if (array != null) {
											// Scans for the first entry with this baby id. Its
											// guardian prefills the selector, and the scan stops
											// there even if that entry has no event object. An
											// error or a missing array leaves the guardian
											// unchanged.
											for (int i = 0; i < array.length(); ++i) {
												JSONObject eventObj = array.optJSONObject(i);
												if (eventObj != null) {
													int babyId = eventObj.optInt("babyid");
													JSONObject event = eventObj.optJSONObject("event");
													if (babyId == mBabyId) {
														if (event != null) {
															((UIAggregate)mCurrentData).unitGuardianChoose.setGuardianWithLatest(event);
														}
														return;
													}
												}
											}
										}
									}
								}
							});
						}
					});
		}
	}

}
