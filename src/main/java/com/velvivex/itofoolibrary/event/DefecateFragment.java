/*
 * An editor for an event that holds only a time and a note. The view has a NumberTimePicker and a
 * text box. Both are filled from mEventInfo or from showEventTime when the view is created.
 * getEventInformation later writes them into a new JSON event. Subclasses add their own fields
 * through writeTo.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bowel movement: when, and a note ("content"). The editors of the other events that are only a
 * time and a note (DEFECATEV2, potty training, reminders, user-defined tables) build on it.
 */
public class DefecateFragment extends EventBaseFragment {
	NumberTimePicker mNumberTimePicker;
	EditText mEditText;
	/**
	 * Set from showEventTime and kept current by the picker's listener. getEventInformation reads
	 * it, so it must be set before that runs.
	 */
	GregorianCalendar mCurrentDateTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		mNumberTimePicker = new NumberTimePicker(inflater.getContext());
		layout.addView(mNumberTimePicker);
		mEditText = new EditText(inflater.getContext());
		mEditText.setMinLines(3);
		layout.addView(mEditText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new event has no mEventInfo, so the note starts empty.
		if (mEventInfo != null) {
			mEditText.setText(Network.parseStringValue(mEventInfo._event, "content", ""));
		}
		// showEventTime returns the starting time and hooks the listener, so the field and the
		// picker start the same.
		mCurrentDateTime = showEventTime(mNumberTimePicker, new NumberTimePicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberTimePicker picker, GregorianCalendar newValue) {
				mCurrentDateTime = newValue;
			}
		});
		// A read-only event still shows its note, but in a read-only text box.
		if (!mEventEditable) {
			applyEditTextReadOnly(mEditText, mBabyId);
		}
	}

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		NumberTimePicker.setCalendarWithDate(info._time, mCurrentDateTime);
		// A fresh object is built each time, so keys of the old event that are not written here or
		// in writeTo are not kept.
		JSONObject event = new JSONObject();
		try {
			event.put("type", mEventType.getEvent());
			event.put("content", mEditText.getText().toString());
			// writeTo runs after type and content, so a subclass may overwrite them, and before
			// checkSetBatchEvent.
			writeTo(event);
			checkSetBatchEvent(event);
		} catch (JSONException e) {
			// A JSONException is only logged, and the event keeps whatever was put before it.
			e.printStackTrace();
		}
		info._event = event;
		return info;
	}

	/** What an editor built on this one adds to the event. */
	void writeTo(JSONObject event) throws JSONException {
	}
}
