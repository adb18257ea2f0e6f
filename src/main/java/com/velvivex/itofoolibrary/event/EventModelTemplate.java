/*
 * Edits one event through a single UIData (mCurrentData) kept for the fragment's life. resetUI
 * creates it on first need, fills it from mEventInfo, binds it to the current view and lets it set
 * the view state. onDestroyView releases its widgets but keeps the instance. getEventInformation
 * asks it to write its values into the info the base class builds. DateTimeUIData holds the event
 * time; its two subclasses add a text field or a checked list with a note.
 */
package com.velvivex.itofoolibrary.event;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An editor whose screen is one UIData (mCurrentData): resetUI fills it from mEventInfo, and the
 * saved event is what it writes.
 */
public abstract class EventModelTemplate extends EventModelBaseTemplate {
	/**
	 * Created lazily by resetUI and never cleared here, so a rebuilt view reuses the same
	 * instance.
	 */
	protected UIData mCurrentData;

	@Override
	public void onDestroyView() {
		if (mCurrentData != null) {
			// Only the widgets are released; the next resetUI parses and binds this same object
			// again.
			mCurrentData.unInitWidget();
		}
		super.onDestroyView();
	}

	/** The screen's data, made by the first resetUI; null leaves mCurrentData to the subclass. */
	protected UIData newUIData() {
		return null;
	}

	/**
	 * parse runs before initWidget and flush, so flush shows the parsed values; updateRelationShip
	 * runs last, so the enabled and read-only state wins over what flush set.
	 */
	protected void resetUI() {
		if (mCurrentData == null) {
			mCurrentData = newUIData();
		}
		// Does nothing while no UIData is supplied or before the view exists, so it is safe to
		// call early and again once the view is created.
		if (mCurrentData == null || getView() == null) {
			return;
		}
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		if (mCurrentData != null) {
			// For a DateTimeUIData this replaces the _time and _event that the base class set.
			mCurrentData.writeTo(info);
		}
		return info;
	}

	/**
	 * A screen whose event has its time on a date-time view (R.id.choiceDateTimeView); writeTo
	 * saves that time and {"type"} with what writeEvent adds.
	 */
	public abstract class DateTimeUIData extends UIData {
		public Unit_ChoiceDateTimeView unitChoiceDateTimeView = new Unit_ChoiceDateTimeView();

		@Override
		public void parse(EventInformation eventInfo) {
			unitChoiceDateTimeView.initDate(eventInfo);
		}

		@Override
		public void initWidget(View view) {
			unitChoiceDateTimeView.initWidget(view, R.id.choiceDateTimeView);
		}

		@Override
		public void flush() {
			unitChoiceDateTimeView.flush();
		}

		/** A read-only event hides the button that changes the time. */
		public void hideTimeButton() {
			unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setVisibility(View.INVISIBLE);
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			// The clone keeps later changes to the view's calendar out of the saved info.
			eventInfo._time = (GregorianCalendar) unitChoiceDateTimeView.dateTime.clone();
			JSONObject event = new JSONObject();
			try {
				// "type" is put first, so writeEvent can add keys beside it or replace it.
				event.put("type", mEventType.getEvent());
				writeEvent(event);
			} catch (JSONException e) {
				// On a JSONException the event is still stored below, holding whatever keys were
				// put before the failure.
				e.printStackTrace();
			}
			eventInfo._event = event;
		}

		protected abstract void writeEvent(JSONObject event) throws JSONException;
	}

	/**
	 * A time and a text (R.id.editText, saved under "content"); a read-only event shows the
	 * double-tap tip (R.id.doubleTapTip). Saving needs some text.
	 */
	public class DateTimeTextUIData extends DateTimeUIData {
		public TextView mDoubleTapTip;
		public Unit_EditText unitContent = new Unit_EditText() {
			@Override
			public void initDataFromInformation(EventInformation eventInfo) {
				// A null info gives null text, so the field starts empty and canSave is false.
				textContent = contentOf(eventInfo);
			}

			@Override
			public void modifyText(String text) {
				// Changes reported while mReseting is set come from filling the field, not from
				// typing, so they neither overwrite the parsed text nor re-check the save button.
				if (!mReseting) {
					textContent = text;
					onContentChanged();
				}
			}
		};

		protected String contentOf(EventInformation eventInfo) {
			// Falls back to null when the event has no "content" key.
			return (eventInfo == null) ? null : Network.parseStringValue(eventInfo._event, "content", null);
		}

		protected void onContentChanged() {
			updateRelationShip();
		}

		protected boolean canSave() {
			// Both null and "" disable saving; "a" enables it.
			return !TextUtils.isEmpty(unitContent.textContent);
		}

		@Override
		public void parse(EventInformation eventInfo) {
			super.parse(eventInfo);
			unitContent.initDataFromInformation(eventInfo);
		}

		@Override
		public void initWidget(View rootView) {
			super.initWidget(rootView);
			unitContent.initWidget(rootView, R.id.editText);
			applyTextViewInScrollViewStyle(unitContent.editText);
			mDoubleTapTip = (TextView) rootView.findViewById(R.id.doubleTapTip);
		}

		@Override
		public void flush() {
			super.flush();
			unitContent.flush();
		}

		@Override
		public void updateRelationShip() {
			// In edit mode the save button follows canSave on every change; in read-only mode the
			// tip shows, the time cannot be changed, the text is locked and saving is off.
			if (mEventEditable) {
				mDoubleTapTip.setVisibility(View.GONE);
				enableRightTextButton(canSave());
			} else {
				mDoubleTapTip.setVisibility(View.VISIBLE);
				hideTimeButton();
				applyEditTextReadOnly(unitContent.editText, mBabyId);
				enableRightTextButton(false);
			}
		}

		@Override
		protected void writeEvent(JSONObject event) throws JSONException {
			event.put("content", unitContent.textContent);
		}

		@Override
		public void unInitWidget() {
			// Only the text unit is released here; the date-time unit is left as it is.
			unitContent.unInitWidget();
		}
	}

	/**
	 * A time and the options of the type as a checked list with free text and a note (R.id.listView,
	 * R.id.note), saved as {"type", keyContent:[names], "else", "note"}. Saving needs a checked name
	 * or some text.
	 */
	public class DateTimeCheckedNoteUIData extends DateTimeUIData {
		/**
		 * The inner subclass makes check changes re-run updateRelationShip.
		 */
		public MultiCheckedElseNoteListView unitListView = new InnerMultiCheckedElseNoteListView();

		@Override
		public void parse(EventInformation eventInfo) {
			super.parse(eventInfo);
			unitListView.initArraySubFromInformation(eventInfo);
		}

		@Override
		public void initWidget(View view) {
			super.initWidget(view);
			// Set before binding so the list is built in the right mode; updateRelationShip sets
			// it again when the mode changes.
			unitListView.editable = mEventEditable;
			unitListView.initWidget(view, R.id.listView, R.id.note);
		}

		@Override
		public void flush() {
			super.flush();
			unitListView.flush();
		}

		@Override
		public void updateRelationShip() {
			unitListView.editable = mEventEditable;
			if (mEventEditable) {
				// Saving is enabled only when the list holds at least a checked name or some text.
				enableRightTextButton(!unitListView.isEmpty());
			} else {
				hideTimeButton();
				applyEditTextReadOnly(unitListView.unitNote.editText, mBabyId);
				enableRightTextButton(false);
			}
		}

		@Override
		protected void writeEvent(JSONObject event) throws JSONException {
			unitListView.writeTo(event);
			// Runs after the list has written its keys into the same object.
			checkSetBatchEvent(event);
		}

		public class InnerMultiCheckedElseNoteListView extends MultiCheckedElseNoteListView {
			@Override
			public void onCheckedChanged() {
				// During a reset this is skipped, because resetUI calls updateRelationShip itself
				// once flush is done.
				if (!mReseting) {
					updateRelationShip();
				}
			}
		}
	}
}
