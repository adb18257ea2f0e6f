package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meals (breakfast, lunch, supper, snack, extra meal, baby food): what was eaten, from the options
 * of the type, with free text and a note, at a time. Saved as {"type", "content":[names], "else",
 * "note"}.
 */
public class Diet2Fragment extends EventModelTemplate {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_listview_note_bases, null);
	}

	@Override
	protected void resetUI() {
		if (mCurrentData == null) {
			mCurrentData = new UIAggregate();
		}
		super.resetUI();
	}

	public class UIAggregate extends UIData {
		public InnerChoiceDateTimeView unitChoiceDateTimeView = new InnerChoiceDateTimeView();
		public InnerMultiCheckedElseNoteListView unitListView = new InnerMultiCheckedElseNoteListView();

		@Override
		public void parse(EventInformation eventInfo) {
			if (eventInfo == null) {
				unitChoiceDateTimeView.initDateFromEventDate();
			} else {
				unitChoiceDateTimeView.initDateFromInformation(eventInfo);
			}
			unitListView.initArraySubFromInformation(eventInfo);
		}

		@Override
		public void initWidget(View view) {
			unitChoiceDateTimeView.initWidget(view, R.id.choiceDateTimeView);
			unitListView.editable = mEventEditable;
			unitListView.initWidget(view, R.id.listView, R.id.note);
		}

		@Override
		public void flush() {
			unitChoiceDateTimeView.flush();
			unitListView.flush();
		}

		@Override
		public void updateRelationShip() {
			unitListView.editable = mEventEditable;
			if (mEventEditable) {
				enableRightTextButton(!unitListView.isEmpty());
			} else {
				unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setVisibility(View.INVISIBLE);
				applyEditTextReadOnly(unitListView.unitNote.editText, mBabyId);
				enableRightTextButton(false);
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			eventInfo._time = (GregorianCalendar) unitChoiceDateTimeView.dateTime.clone();
			JSONObject event = new JSONObject();
			try {
				event.put("type", mEventType.getEvent());
				unitListView.writeTo(event);
				checkSetBatchEvent(event);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			eventInfo._event = event;
		}

		public class InnerChoiceDateTimeView extends Unit_ChoiceDateTimeView {
			@Override
			public void modifyDateTime(GregorianCalendar dateTime) {
				if (!mReseting) {
					this.dateTime = dateTime;
				}
			}
		}

		public class InnerMultiCheckedElseNoteListView extends MultiCheckedElseNoteListView {
			@Override
			public void onCheckedChanged() {
				if (!mReseting) {
					updateRelationShip();
				}
			}
		}
	}
}
