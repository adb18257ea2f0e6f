/*
 * Reuses the date-time, checked-list and note form, setting the list's JSON key to "reason" so the
 * chosen names are saved under that key.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.itofoolibrary.R;

/**
 * Change of clothes: the reasons (options of the type) as a checked list with free text and a
 * note, at a time. Saved as {"type", "reason":[names], "else", "note"}.
 */
public class ChangeDressesFragment extends EventModelTemplate {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_listview_note_bases, null);
	}

	@Override
	protected UIData newUIData() {
		return new UIAggregate();
	}

	public class UIAggregate extends DateTimeCheckedNoteUIData {
		public UIAggregate() {
			// Replaced in the constructor, so the "reason"-keyed list is the one that parse and
			// writeTo use.
			unitListView = new InnerMultiCheckedElseNoteListView();
		}

		public class InnerMultiCheckedElseNoteListView extends DateTimeCheckedNoteUIData.InnerMultiCheckedElseNoteListView {
			public InnerMultiCheckedElseNoteListView() {
				keyContent = "reason";
			}
		}
	}
}
