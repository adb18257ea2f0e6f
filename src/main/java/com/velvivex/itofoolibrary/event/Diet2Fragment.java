/*
 * A meal editor built on EventModelTemplate. It inflates a layout and supplies UIAggregate as its
 * UI data. Loading the units and saving them is done by the template and
 * DateTimeCheckedNoteUIData.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.itofoolibrary.R;

/**
 * Meals (breakfast, lunch, supper, snack, extra meal, baby food): what was eaten, from the options
 * of the type, with free text and a note, at a time. Saved as {"type", "content":[names], "else",
 * "note"}.
 */
public class Diet2Fragment extends EventModelTemplate {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the inflated root's layout parameters are not applied.
		return inflater.inflate(R.layout.event_listview_note_bases, null);
	}

	@Override
	protected UIData newUIData() {
		// The template calls this to get the units that fill and read the layout.
		return new UIAggregate();
	}

	public class UIAggregate extends DateTimeCheckedNoteUIData {
		/** The time unit; a subclass extends it to seed the time of a new event. */
		public class InnerChoiceDateTimeView extends Unit_ChoiceDateTimeView {
		}
	}
}
