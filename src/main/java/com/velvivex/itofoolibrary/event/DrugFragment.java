package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A medicine given: when, and what (free text), with the signature of who gave it. Saved as
 * {"type", "content", "sign"}. A read-only event shows the double-tap tip of its text.
 */
public class DrugFragment extends EventModelTemplate {
	/** The drug being edited; its signature model is shared with the signature unit. */
	protected Drug mDrug = new Drug();

	public static class Drug {
		public String content;
		public final SinglePhotoModel signatureModel = new SinglePhotoModel("sign");

		void parse(EventInformation info) {
			content = (info == null) ? null : Network.parseStringValue(info._event, "content", null);
			signatureModel.parse(info == null ? null : info._event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDrug.parse(mEventInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_text_sign_bases, null);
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
				textContent = mDrug.content;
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
				enableRightTextButton(true);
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
				if (unitContent.textContent != null) {
					event.put("content", unitContent.textContent);
				}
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
