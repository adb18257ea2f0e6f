/*
 * Adds building blocks for form-style editors on top of EventBaseFragment. A subclass's UIData
 * runs parse, initWidget, flush and updateRelationShip, and on save writeTo fills the
 * EventInformation that onClickSave sends. Every Unit_* forwards its widget's callback to an
 * abstract modify method, in which the subclass updates the stored value. Filling a view often
 * raises that same callback, so lock and unlock surround flush. MultiCheckedElseListView keeps the
 * type's options, the checked names and a free-text row in step with its own list adapter.
 */
package com.velvivex.itofoolibrary.event;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parts event editors are built from. A UIData holds the values of one screen and moves them
 * between the event (parse, writeTo) and the views (initWidget, flush); updateRelationShip applies
 * the enabled and read-only state last. Each Unit_* is one widget with its value. Between lock()
 * and unlock() (mReseting) the units ignore the change callbacks the views raise while they are
 * being filled.
 */
public abstract class EventModelBaseTemplate extends EventBaseFragment {

	/** The title of the event type (title bar and dialogs). */
	protected int mTitleId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate must come first, because mEventType is set there.
		super.onCreate(savedInstanceState);
		// 0 when the type has no title.
		mTitleId = Event.getEventObjectByTypeNonNull(mEventType).getPrimaryTitle();
	}

	public abstract class UIData {
		/**
		 * Public, so units can read it directly, as Unit_ChoiceDateTimeView.modifyDateTime does.
		 */
		public boolean mReseting;

		public void lock() {
			mReseting = true;
		}

		public void unlock() {
			mReseting = false;
		}

		/** Fills the values from the event; null is a new event. */
		public abstract void parse(EventInformation eventInfo);

		public abstract void initWidget(View view);

		/** Shows the values in the views. */
		public abstract void flush();

		/** Enabled, visible and read-only state of the views, from the values and mEventEditable. */
		public abstract void updateRelationShip();

		public abstract void writeTo(EventInformation eventInfo);

		/** Releases what initWidget attached to the views (text watchers). */
		public void unInitWidget() {
		}

		/** The event is one copy of an event sent to several children (it carries their key). */
		public boolean isKeyEntry() {
			// The "key" is what checkSetBatchEvent puts on every copy of a batch; only its
			// presence counts, not its value.
			return mEventInfo != null && mEventInfo._event != null && mEventInfo._event.has("key");
		}

		/**
		 * A date with time: the image button opens the date-time dialog, whose result goes to
		 * modifyDateTime.
		 */
		public class Unit_ChoiceDateTimeView extends Unit_Date implements NumberTimePicker.OnValueChangeListener {
			public ChoiceDateTimeView choiceDateTimeView;

			public void initWidget(View root, int id) {
				choiceDateTimeView = (ChoiceDateTimeView) root.findViewById(id);
				choiceDateTimeView.getImageButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog starts from the calendar the view shows, and its answer comes
						// back to onValueChange.
						ChoiceDateTimeDialog dialog = ChoiceDateTimeDialog.newInstance(choiceDateTimeView.getCalendar());
						dialog.setOnDateTimeChangeListener(Unit_ChoiceDateTimeView.this);
						dialog.show(getActivity().getSupportFragmentManager(), "datetimePicker");
					}
				});
			}

			public void flush() {
				choiceDateTimeView.setCalendar(dateTime);
			}

			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar calendar) {
				// The view always shows the pick, while dateTime follows only when mReseting is
				// false.
				choiceDateTimeView.setCalendar(calendar);
				modifyDateTime(choiceDateTimeView.getCalendar());
			}

			/** Takes the picked time, except while the screen is being filled. */
			public void modifyDateTime(GregorianCalendar dateTime) {
				if (!mReseting) {
					this.dateTime = dateTime;
				}
			}
		}
	}

	/** The date (with time) of a date unit, now until it is read from the event or the event date. */
	public class Unit_Date {
		/**
		 * Defaults to now at construction, so a unit that was never initialised still holds a
		 * time.
		 */
		public GregorianCalendar dateTime = new GregorianCalendar();

		public void initDateFromEventDate() {
			if (mEventDate != null) {
				// The current time of day, moved to mEventDate's day.
				dateTime = generateCalendarByEventDate(mEventDate);
			}
		}

		public void initDateFromInformation(EventInformation info) {
			if (info != null && info._time != null) {
				// Cloned, so changes to dateTime do not reach the event's _time before writeTo.
				dateTime = (GregorianCalendar) info._time.clone();
			}
		}

		/** The time of the event, or of the event date for a new one (null). */
		public void initDate(EventInformation info) {
			if (info == null) {
				initDateFromEventDate();
			} else {
				initDateFromInformation(info);
			}
		}
	}

	/** A date without time. */
	public abstract class Unit_ChoiceDateView extends Unit_Date {
		public ChoiceDateView choiceDateView;

		public void initWidget(View root, int id) {
			choiceDateView = (ChoiceDateView) root.findViewById(id);
			// dateTime must already be set (initDate) before initWidget, because the view takes it
			// here; initDateView returns the view, which lets setDate and setListener chain.
			choiceDateView.initDateView(getActivity())
					.setDate(dateTime)
					.setListener(new ChoiceDateView.OnDatePickerListener() {
						@Override
						public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
							// The three numbers are not used; the view's own calendar is passed on
							// instead.
							modifyDateTime(choiceDateView.getCalendar());
						}
					});
		}

		public void flush() {
			choiceDateView.setDate(dateTime);
		}

		public abstract void modifyDateTime(GregorianCalendar dateTime);
	}

	/** A time of day on a 24-hour picker. */
	public abstract class Unit_Time24Picker {
		public TimePicker picker;
		public int hourOfDay;
		public int minute;

		/**
		 * Starts at the current hour and minute, so a new event shows the time now.
		 */
		public Unit_Time24Picker() {
			GregorianCalendar now = new GregorianCalendar();
			hourOfDay = now.get(GregorianCalendar.HOUR_OF_DAY);
			minute = now.get(GregorianCalendar.MINUTE);
		}

		public void initTimeFromInformation(EventInformation info) {
			if (info != null && info._time != null) {
				hourOfDay = info._time.get(GregorianCalendar.HOUR_OF_DAY);
				minute = info._time.get(GregorianCalendar.MINUTE);
			}
		}

		public void initWidget(View root, int id) {
			picker = (TimePicker) root.findViewById(id);
			// 24-hour display, hours 0 to 23.
			picker.setIs24HourView(true);
			picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hour, int min) {
					modifyTime(hour, min);
				}
			});
		}

		public void flush() {
			// setHour and setMinute can call onTimeChanged, which reaches modifyTime; this is why
			// views are filled between lock and unlock.
			picker.setHour(hourOfDay);
			picker.setMinute(minute);
		}

		/**
		 * Changes the value only; flush shows it.
		 */
		public void setTime(int hourOfDay, int minute) {
			this.hourOfDay = hourOfDay;
			this.minute = minute;
		}

		public abstract void modifyTime(int hourOfDay, int minute);
	}

	/** An on/off switch. */
	public abstract class Unit_Switch {
		public Switch _switch;
		public boolean _isChecked;

		public void initWidget(View root, int id) {
			_switch = (Switch) root.findViewById(id);
			_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// setChecked in flush raises this too when the state changes, so filling the
					// view also reaches modifySwitch.
					modifySwitch(isChecked);
				}
			});
		}

		public void flush() {
			_switch.setChecked(_isChecked);
		}

		public abstract void modifySwitch(boolean isChecked);
	}

	/** A text field; typed text goes to modifyText. */
	public abstract class Unit_EditText {
		public EditText editText;
		public String textContent;

		/**
		 * One watcher object per unit, so unInitWidget removes exactly the watcher that was added.
		 */
		private final TextWatcher mWatcher = new AfterTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				modifyText(s.toString());
			}
		};

		public void initWidget(View root, int id) {
			editText = (EditText) root.findViewById(id);
			editText.addTextChangedListener(mWatcher);
		}

		public void unInitWidget() {
			if (editText != null) {
				editText.removeTextChangedListener(mWatcher);
			}
		}

		public void flush() {
			// setText raises afterTextChanged, so filling the view also calls modifyText with the
			// same text.
			editText.setText(textContent == null ? "" : textContent);
		}

		public abstract void initDataFromInformation(EventInformation eventInfo);

		public abstract void modifyText(String text);
	}

	/**
	 * A number picker over a list of labels that can grow (for example a typed guardian name); the
	 * result is the label at index.
	 */
	public abstract class Unit_MutableNumberPicker {
		public NumberPicker picker;
		public ArrayList<String> mutableDisplayArray = new ArrayList<String>();
		public int index;

		public String[] getDisplayValues() {
			return mutableDisplayArray.toArray(new String[mutableDisplayArray.size()]);
		}

		public void initWidget(View root, int id) {
			picker = (NumberPicker) root.findViewById(id);
			picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
					modifyIndex(newVal);
				}
			});
		}

		/** Shows the labels and selects index (kept inside the list). */
		public void flush() {
			// With no labels the picker is left as it is.
			if (mutableDisplayArray.isEmpty()) {
				return;
			}
			if (index < 0 || index >= mutableDisplayArray.size()) {
				// An index out of range falls back to the first label; e.g. index 5 with three
				// labels shows label 0.
				index = 0;
			}
			// Clearing the labels first keeps the old array from being paired with the new range
			// while the range changes.
			picker.setDisplayedValues(null);
			picker.setMinValue(0);
			picker.setMaxValue(mutableDisplayArray.size() - 1);
			picker.setDisplayedValues(getDisplayValues());
			// The selected label is also written into the picker's text field, which this call
			// makes non-focusable.
			applyNumberPickerEditTextStyle(picker, mutableDisplayArray.get(index));
			picker.setValue(index);
		}

		public String getResult() {
			// null for an empty list or an index out of range; unlike flush, this does not reset
			// the index.
			if (index < 0 || index >= mutableDisplayArray.size()) {
				return null;
			}
			return mutableDisplayArray.get(index);
		}

		public abstract void initDisplayedValues();

		public abstract void initDataFromInformation(EventInformation info);

		public abstract void modifyIndex(int newIndex);
	}

	/** A dialog asking for a number; OK gives modifyNumber, cancel (or no number) cancelNumber. */
	public abstract class Unit_NumberDialog {
		public void showDialog(int titleId, String name, String text, double value) {
			ZDialogFragment.ZEditTextDialogFragment dialog = ZDialogFragment.ZEditTextDialogFragment.newInstance(titleId,
					text != null ? text : String.valueOf(value), name);
			dialog.setListener(new ZDialogFragment.OnTextDialogButtonClickListener() {
				@Override
				public void doPositiveClick(String content) {
					try {
						// The input is trimmed so that spaces around the number are accepted;
						// empty or non-numeric input counts as a cancel.
						modifyNumber(Double.valueOf(content.trim()));
					} catch (NumberFormatException e) {
						cancelNumber();
					}
				}

				@Override
				public void doNegativeClick() {
					cancelNumber();
				}
			});
			// Not cancellable, so the dialog closes only through its buttons, and each button
			// leads to modifyNumber or cancelNumber.
			dialog.setCancelable(false);
			dialog.show(getFragmentManager(), "number_dialog");
		}

		public abstract void modifyNumber(Double value);

		public abstract void cancelNumber();
	}

	/** A list view with its own adapter, made by initAdapter. */
	public abstract class Unit_ListView {
		public ListView listView;
		public BaseAdapter mAdapter;

		public void initWidget(View root, int id) {
			listView = (ListView) root.findViewById(id);
			// initAdapter must set mAdapter, because it is attached right after.
			initAdapter();
			listView.setAdapter(mAdapter);
		}

		public void flush() {
			notifyChanged();
		}

		public void notifyChanged() {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		public abstract void initAdapter();
	}

	/** Shows the signature of signatureModel (read-only). */
	public class Unit_SignatureView {
		public SinglePhotoModel signatureModel;
		public View signatureFrameLayer;
		public WebImageView signatureImage;

		public void initWidget(View root) {
			signatureFrameLayer = root.findViewById(R.id.signatureFrameLayer);
			signatureImage = (WebImageView) root.findViewById(R.id.signatureImage);
		}

		public void flush() {
			showSignature(signatureModel, signatureImage);
		}
	}

	/**
	 * A signature that is signed by a tap on its frame: the signature screen answers request 4001,
	 * whose result the fragment hands to onSigned.
	 */
	public abstract class Unit_SignatureViewClickable extends Unit_SignatureView {
		public View signBackgroundLayout;

		@Override
		public void initWidget(View root) {
			super.initWidget(root);
			signBackgroundLayout = root.findViewById(R.id.signBackgroundLayout);
			signBackgroundLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current local file, if any, is passed to the signature screen; a
					// signature that exists only as an uploaded photo passes null.
					Uri current = TextUtils.isEmpty(signatureModel.targetLocalFile) ? null : Uri.parse(signatureModel.targetLocalFile);
					SignatureActivity.startForResult(EventModelBaseTemplate.this, current, false);
				}
			});
		}

		/** A new signature replaces the uploaded one; null clears the signature. */
		public void onSigned(Uri uri, String note) {
			// The uploaded photo is kept in targetDeletedPhoto and targetPhoto is cleared, so
			// showSignature then shows the local file or nothing.
			if (!TextUtils.isEmpty(signatureModel.targetPhoto)) {
				signatureModel.targetDeletedPhoto = signatureModel.targetPhoto;
				signatureModel.targetPhoto = null;
			}
			signatureModel.targetLocalFile = (uri == null) ? null : uri.toString();
			flush();
			onSignChanged();
		}

		public abstract void onSignChanged();
	}

	/**
	 * Shows the local file first, else the uploaded photo, else nothing; INVISIBLE keeps the
	 * image's space in the layout.
	 */
	static void showSignature(SinglePhotoModel model, WebImageView image) {
		if (model == null || image == null) {
			return;
		}
		if (!TextUtils.isEmpty(model.targetLocalFile)) {
			image.setImageURI(Uri.parse(model.targetLocalFile));
			image.setVisibility(View.VISIBLE);
		} else if (!TextUtils.isEmpty(model.targetPhoto)) {
			// targetPhoto is appended to the domain from getDomainSSL to form the address.
			image.setImageURL(Network.getInstance().getDomainSSL() + model.targetPhoto, 0, 0);
			image.setVisibility(View.VISIBLE);
		} else {
			image.setImageDrawable(null);
			image.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The options of an event type as a checked list, plus a last row ("else") for free text. The
	 * event keeps the checked names under keyContent and the text under "else"; a checked name that
	 * is no longer an option still shows (and stays checked).
	 */
	public abstract class MultiCheckedElseListView implements AdapterView.OnItemClickListener {
		public ListView listView;
		public MultiCheckedElseAdapter mAdapter;
		/**
		 * The rows in order: the option names, then saved names that are no longer options.
		 */
		public ArrayList<String> arrList = new ArrayList<String>();
		/**
		 * The names saved in the event; after each tap it is rebuilt in row order to match
		 * setChecked.
		 */
		public ArrayList<String> arrSub = new ArrayList<String>();
		/**
		 * The names checked now; writeTo emits them in arrList order.
		 */
		public HashSet<String> setChecked = new HashSet<String>();
		/**
		 * Set by the subclass; false makes taps ignored and disables the else text.
		 */
		public boolean editable;
		/**
		 * The event key of the checked-name array; a subclass can change it before parsing.
		 */
		public String keyContent = "content";
		public Unit_ListItemElse unitListItemElse = new Unit_ListItemElse();

		public void initArraySubFromInformation(EventInformation info) {
			arrSub = new ArrayList<String>();
			if (info == null || info._event == null) {
				return;
			}
			// A missing or non-array value leaves no saved names, and empty names are skipped;
			// e.g. ["Milk", ""] gives [Milk].
			JSONArray array = info._event.optJSONArray(keyContent);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					String name = array.optString(i, null);
					if (!TextUtils.isEmpty(name)) {
						arrSub.add(name);
					}
				}
			}
			// The else text is read even when the event has no array.
			unitListItemElse.strText = Network.parseStringValue(info._event, "else", null);
		}

		public void initWidget(View root, int id) {
			listView = (ListView) root.findViewById(id);
			initAdapter();
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(this);
		}

		public void initAdapter() {
			mAdapter = new MultiCheckedElseAdapter();
		}

		/** Options first, then the saved names that are no option (checked). */
		public void updateEvent(ArrayList<CoreDataOption> options) {
			// Rebuilt from scratch on every update, so a dropped option disappears unless it was
			// saved.
			arrList.clear();
			if (options != null) {
				for (CoreDataOption option : options) {
					arrList.add(option.getName());
				}
			}
			keepSavedNamesChecked();
		}

		public void flush() {
			keepSavedNamesChecked();
		}

		/** Adds the saved names that are no listed option, and checks exactly the saved names. */
		private void keepSavedNamesChecked() {
			// Saved names that are not options are appended after the options; e.g. options [Milk,
			// Water] and saved [Juice, Milk] give the rows Milk, Water, Juice, with Juice and Milk
			// checked.
			for (String name : arrSub) {
				if (!arrList.contains(name)) {
					arrList.add(name);
				}
			}
			// The checked set is reset to arrSub, so a check not also in arrSub does not survive
			// this call.
			setChecked.clear();
			setChecked.addAll(arrSub);
			notifyChanged();
		}

		public void notifyChanged() {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		public void writeTo(JSONObject event) throws JSONException {
			// The order follows the rows, not the order of the taps; an empty array is still
			// written when nothing is checked.
			JSONArray content = new JSONArray();
			for (String name : arrList) {
				if (setChecked.contains(name)) {
					content.put(name);
				}
			}
			event.put(keyContent, content);
			// The "else" key is left out, not written empty, when the text is empty.
			if (!TextUtils.isEmpty(unitListItemElse.strText)) {
				event.put("else", unitListItemElse.strText);
			}
		}

		public boolean isEmpty() {
			return setChecked.isEmpty() && TextUtils.isEmpty(unitListItemElse.strText);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header rows shift the positions, so they are subtracted; the else row's index equals
			// arrList.size() and is ignored here, because its field takes its own input.
			int index = position - listView.getHeaderViewsCount();
			if (!editable || index < 0 || index >= arrList.size()) {
				return;
			}
			String name = arrList.get(index);
			// remove returns false when the name was not checked, and the name is then added,
			// which makes a tap a toggle.
			if (!setChecked.remove(name)) {
				setChecked.add(name);
			}
			// arrSub is rebuilt in row order, so the next flush or updateEvent keeps the new
			// checks.
			arrSub = new ArrayList<String>();
			for (String item : arrList) {
				if (setChecked.contains(item)) {
					arrSub.add(item);
				}
			}
			notifyChanged();
			onCheckedChanged();
		}

		/** After a tap changed the checked names. */
		public void onCheckedChanged() {
		}

		/** The last row: free text. */
		public class Unit_ListItemElse {
			public String strText;
			public EditText editText;
			private final TextWatcher mWatcher = new AfterTextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					strText = s.toString();
					onCheckedChanged();
				}
			};

			public View getView(View convertView) {
				// A recycled view without the else field is replaced by a freshly inflated one.
				if (convertView == null || convertView.findViewById(R.id.editTextElse) == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_else_bases, null);
				}
				EditText edit = (EditText) convertView.findViewById(R.id.editTextElse);
				// The watcher moves from the previous field to this one, so only one field feeds
				// strText.
				if (editText != null) {
					editText.removeTextChangedListener(mWatcher);
				}
				editText = edit;
				// The text is set before the watcher is attached, so showing the row does not call
				// onCheckedChanged.
				editText.setText(strText == null ? "" : strText);
				editText.setEnabled(editable);
				editText.addTextChangedListener(mWatcher);
				return convertView;
			}
		}

		public class MultiCheckedElseAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				// One extra row for the else text, always last, so even an empty option list has
				// one row.
				return arrList.size() + 1;
			}

			@Override
			public Object getItem(int position) {
				return position < arrList.size() ? arrList.get(position) : unitListItemElse.strText;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				// Two view types keep the else row and the checked rows from being recycled into
				// each other.
				return position == getCount() - 1 ? 1 : 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (position == getCount() - 1) {
					return unitListItemElse.getView(convertView);
				}
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_checked_bases, null);
				}
				CheckedTextView checked = (CheckedTextView) convertView.findViewById(R.id.checkedTextView);
				String name = arrList.get(position);
				checked.setText(name);
				checked.setChecked(setChecked.contains(name));
				return convertView;
			}
		}
	}

	/** MultiCheckedElseListView with a note under the list (event key "note"). */
	public abstract class MultiCheckedElseNoteListView extends MultiCheckedElseListView {
		public Unit_EditText unitNote = new Unit_EditText() {
			@Override
			public void initDataFromInformation(EventInformation eventInfo) {
				// A null event (a new one) leaves no note.
				textContent = (eventInfo == null) ? null : Network.parseStringValue(eventInfo._event, "note", null);
			}

			@Override
			public void modifyText(String text) {
				textContent = text;
				// Typing in the note is reported the same way as a change of checks.
				onCheckedChanged();
			}
		};

		@Override
		public void initArraySubFromInformation(EventInformation info) {
			super.initArraySubFromInformation(info);
			unitNote.initDataFromInformation(info);
		}

		public void initWidget(View root, int listId, int noteId) {
			super.initWidget(root, listId);
			unitNote.initWidget(root, noteId);
		}

		@Override
		public void flush() {
			super.flush();
			unitNote.flush();
		}

		@Override
		public void writeTo(JSONObject event) throws JSONException {
			super.writeTo(event);
			// An empty note leaves the key out.
			if (!TextUtils.isEmpty(unitNote.textContent)) {
				event.put("note", unitNote.textContent);
			}
		}

		@Override
		public boolean isEmpty() {
			// The list counts as empty only when nothing is checked and both the else text and the
			// note are empty.
			return super.isEmpty() && TextUtils.isEmpty(unitNote.textContent);
		}
	}
}
