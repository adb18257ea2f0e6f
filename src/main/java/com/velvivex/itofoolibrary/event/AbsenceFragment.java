/*
 * Edits an absence as two linked date-time pickers plus a note. parse takes both times from the
 * event's "time" array, or the event date for a new event, and sets the reason object aside
 * unchanged. Each picker's override pushes the other one along, so the start never lies after the
 * end. writeTo sets the event's own time to a copy of the start and rebuilds the JSON. When the
 * event is not editable, the picker buttons are hidden and the note is made read-only.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A child's absence from a start to an end time, with a note. Saved as {"type", "time":[start,
 * end], "reason", "note"}: reason is the index a leave request hands on (0 sick, 1 personal, 2
 * other), kept as it came; the event's own time is the start.
 */
public class AbsenceFragment extends EventModelTemplate {

	/**
	 * The two times of the array under key: always two entries, a missing start is now and a
	 * missing end is the start.
	 */
	public static GregorianCalendar[] parseTimeArray2(JSONObject event, String key) {
		GregorianCalendar[] times = new GregorianCalendar[2];
		JSONArray array = Network.parseJSONArrayValue(event, key);
		if (array != null) {
			// Entries past the second are ignored. A one-entry array leaves the end null, and the
			// end then becomes the start below.
			for (int i = 0; i < 2 && i < array.length(); i++) {
				times[i] = BabyEvent.parseDateTimeValue(array.opt(i));
			}
		}
		if (times[0] == null) {
			// A missing or unreadable start falls back to the current moment.
			times[0] = new GregorianCalendar();
		}
		if (times[1] == null) {
			// Cloned, so the two times never share one calendar object and moving one cannot move
			// the other.
			times[1] = (GregorianCalendar) times[0].clone();
		}
		return times;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_absence_bases, null);
	}

	@Override
	protected UIData newUIData() {
		return new UIAggregate();
	}

	public class UIAggregate extends UIData {
		public Unit_ChoiceDateTimeView unitStart = new Unit_ChoiceDateTimeView() {
			@Override
			public void modifyDateTime(GregorianCalendar dateTime) {
				// During a reset the units are being filled from data, so their callbacks must not
				// write values back.
				if (mReseting) {
					return;
				}
				this.dateTime = dateTime;
				// The end never lies before the start.
				if (unitEnd.dateTime.before(dateTime)) {
					// Moving the start past the end drags the end with it: start 10:00 against end
					// 9:00 leaves both at 10:00. The clone keeps them separate objects.
					unitEnd.dateTime = (GregorianCalendar) dateTime.clone();
					unitEnd.flush();
				}
			}
		};
		public Unit_ChoiceDateTimeView unitEnd = new Unit_ChoiceDateTimeView() {
			@Override
			public void modifyDateTime(GregorianCalendar dateTime) {
				if (mReseting) {
					return;
				}
				this.dateTime = dateTime;
				// Mirror of the start rule: an end set before the start pulls the start back to
				// it.
				if (dateTime.before(unitStart.dateTime)) {
					unitStart.dateTime = (GregorianCalendar) dateTime.clone();
					unitStart.flush();
				}
			}
		};
		/**
		 * Kept as the raw value from the event, so writeTo sends back exactly what came in; null
		 * for a new event.
		 */
		public Object reason;
		public Unit_EditText unitReason = new Unit_EditText() {
			@Override
			public void initDataFromInformation(EventInformation eventInfo) {
				reason = (eventInfo == null || eventInfo._event == null) ? null : eventInfo._event.opt("reason");
				// Stays null when there is no note, so writeTo can leave the key out.
				textContent = (eventInfo == null) ? null : Network.parseStringValue(eventInfo._event, "note", null);
			}

			@Override
			public void modifyText(String text) {
				if (!mReseting) {
					textContent = text;
				}
			}
		};

		@Override
		public void parse(EventInformation eventInfo) {
			if (eventInfo == null || eventInfo._event == null) {
				// A new event starts both ends at the event's date.
				unitStart.initDateFromEventDate();
				unitEnd.initDateFromEventDate();
			} else {
				GregorianCalendar[] times = parseTimeArray2(eventInfo._event, "time");
				unitStart.dateTime = times[0];
				unitEnd.dateTime = times[1];
			}
			unitReason.initDataFromInformation(eventInfo);
		}

		@Override
		public void initWidget(View view) {
			unitStart.initWidget(view, R.id.choiceDateTimeViewStart);
			unitEnd.initWidget(view, R.id.choiceDateTimeViewEnd);
			unitReason.initWidget(view, R.id.editText);
		}

		@Override
		public void flush() {
			unitStart.flush();
			unitEnd.flush();
			unitReason.flush();
		}

		@Override
		public void updateRelationShip() {
			if (mEventEditable) {
				enableRightTextButton(true);
			} else {
				unitStart.choiceDateTimeView.getImageButton().setVisibility(View.INVISIBLE);
				unitEnd.choiceDateTimeView.getImageButton().setVisibility(View.INVISIBLE);
				applyEditTextReadOnly(unitReason.editText, mBabyId);
				enableRightTextButton(false);
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			// A clone, so later picker changes do not move the event's time.
			eventInfo._time = (GregorianCalendar) unitStart.dateTime.clone();
			JSONObject event = new JSONObject();
			try {
				event.put("type", mEventType.getEvent());
				JSONArray time = new JSONArray();
				time.put(BabyEvent.createJSONObject(unitStart.dateTime));
				time.put(BabyEvent.createJSONObject(unitEnd.dateTime));
				event.put("time", time);
				// org.json's put with a null value removes the key, so a new event is saved
				// without "reason".
				event.put("reason", reason);
				// An unset note is left out entirely, which differs from saving an empty string.
				if (unitReason.textContent != null) {
					event.put("note", unitReason.textContent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			eventInfo._event = event;
		}

		@Override
		public void unInitWidget() {
			// Only the note unit is released here; the pickers are not.
			unitReason.unInitWidget();
		}
	}
}
