package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A written record at a time: accident, new finding, individual development, remark. Saved as
 * {"type", "content"}; saving needs some text.
 */
public class AccidentFragment extends EventModelTemplate {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_text_bases, null);
	}

	@Override
	protected void resetUI() {
		if (mCurrentData == null) {
			mCurrentData = new UIAggregate();
		}
		super.resetUI();
	}

	public class UIAggregate extends UIData {
		public TextView mDoubleTapTip;
		public Unit_ChoiceDateTimeView unitChoiceDateTimeView = new Unit_ChoiceDateTimeView() {
			@Override
			public void modifyDateTime(GregorianCalendar dateTime) {
				if (!mReseting) {
					this.dateTime = dateTime;
				}
			}
		};
		public Unit_EditText unitContent = new Unit_EditText() {
			@Override
			public void initDataFromInformation(EventInformation eventInfo) {
				textContent = (eventInfo == null) ? null : Network.parseStringValue(eventInfo._event, "content", null);
			}

			@Override
			public void modifyText(String text) {
				if (!mReseting) {
					textContent = text;
					updateRelationShip();
				}
			}
		};

		@Override
		public void parse(EventInformation eventInfo) {
			if (eventInfo == null) {
				unitChoiceDateTimeView.initDateFromEventDate();
			} else {
				unitChoiceDateTimeView.initDateFromInformation(eventInfo);
			}
			unitContent.initDataFromInformation(eventInfo);
		}

		@Override
		public void initWidget(View rootView) {
			unitChoiceDateTimeView.initWidget(rootView, R.id.choiceDateTimeView);
			unitContent.initWidget(rootView, R.id.editText);
			applyTextViewInScrollViewStyle(unitContent.editText);
			mDoubleTapTip = (TextView) rootView.findViewById(R.id.doubleTapTip);
		}

		@Override
		public void flush() {
			unitChoiceDateTimeView.flush();
			unitContent.flush();
		}

		@Override
		public void updateRelationShip() {
			if (mEventEditable) {
				mDoubleTapTip.setVisibility(View.GONE);
				enableRightTextButton(!TextUtils.isEmpty(unitContent.textContent));
			} else {
				mDoubleTapTip.setVisibility(View.VISIBLE);
				unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setVisibility(View.INVISIBLE);
				applyEditTextReadOnly(unitContent.editText, mBabyId);
				enableRightTextButton(false);
			}
		}

		@Override
		public void writeTo(EventInformation eventInfo) {
			eventInfo._time = (GregorianCalendar) unitChoiceDateTimeView.dateTime.clone();
			JSONObject event = new JSONObject();
			try {
				event.put("type", mEventType.getEvent());
				event.put("content", unitContent.textContent);
				checkSetBatchEvent(event);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			eventInfo._event = event;
		}

		@Override
		public void unInitWidget() {
			unitContent.unInitWidget();
		}
	}
}
