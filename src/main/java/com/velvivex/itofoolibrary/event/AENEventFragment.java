/*
 * Edits an event made of a checked option list with free text, keeping the form in a UIAggregate
 * created in onCreate. parse loads an existing event's choices and initWidget binds the list view.
 * Every check change re-runs updateRelationShip, so the save button follows the list's state.
 * writeTo builds a new event JSON from the type and the list, and replaces eventInfo._event with
 * it.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity, emotion, course and learning-zone events (and the needs event built on it): the
 * options of the type as a checked list with free text. Saved as {"type", "content":[names],
 * "else"}; saving needs at least one name or the text.
 */
public class AENEventFragment extends EventModelTemplate {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrentData = new UIAggregate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_listview_bases, null);
	}

	public class UIAggregate extends UIData {
		public InnerMultiCheckedElseListView unitListView = new InnerMultiCheckedElseListView();

		@Override
		public void parse(EventInformation eventInfo) {
			// A new event has nothing checked yet.
			if (eventInfo != null) {
				unitListView.initArraySubFromInformation(eventInfo);
			}
		}

		@Override
		public void initWidget(View view) {
			unitListView.editable = mEventEditable;
			unitListView.initWidget(view, R.id.listView);
		}

		@Override
		public void flush() {
			unitListView.flush();
		}

		@Override
		public void updateRelationShip() {
			unitListView.editable = mEventEditable;
			// Save stays disabled for a read-only event and while the list reports itself empty.
			enableRightTextButton(mEventEditable && !unitListView.isEmpty());
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			JSONObject event = new JSONObject();
			try {
				event.put("type", mEventType.getEvent());
				unitListView.writeTo(event);
				// Runs last, after the type and the list's keys are already in the event.
				checkSetBatchEvent(event);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The event is assigned even when a JSONException stopped the steps above part way.
			eventInfo._event = event;
		}

		public class InnerMultiCheckedElseListView extends MultiCheckedElseListView {
			@Override
			public void onCheckedChanged() {
				// Changes made while the widgets are being reset from data are ignored, so filling
				// the list does not toggle the button.
				if (!mReseting) {
					updateRelationShip();
				}
			}
		}
	}
}
