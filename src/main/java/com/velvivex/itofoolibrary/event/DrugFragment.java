/*
 * Parses the event once in onCreate into mDrug. The UI data unit takes its text from mDrug instead
 * of the event. The signature model lives in mDrug so that the signature unit can share it.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;


/**
 * A medicine given: when, and what (free text), with the signature of who gave it. Saved as
 * {"type", "content", "sign"}. A read-only event shows the double-tap tip of its text.
 */
public class DrugFragment extends EventModelTemplate {
	/** The drug being edited; its signature model is shared with the signature unit. */
	protected Drug mDrug = new Drug();

	/**
	 * Holds the parsed values of one drug event. parse resets them from the event or clears them.
	 */
	public static class Drug {
		public String content;
		public final SinglePhotoModel signatureModel = new SinglePhotoModel("sign");

		void parse(EventInformation info) {
			// Content is null both for a new event and for an event without the key.
			content = (info == null) ? null : Network.parseStringValue(info._event, "content", null);
			// The signature model gets a null event for a new one.
			signatureModel.parse(info == null ? null : info._event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Parsing happens before the view exists, so mDrug is filled when the units first read it.
		mDrug.parse(mEventInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_text_sign_bases, null);
	}

	@Override
	protected UIData newUIData() {
		return new UIAggregate();
	}

	public class UIAggregate extends DateTimeTextUIData {
		@Override
		protected String contentOf(EventInformation eventInfo) {
			// The eventInfo argument is ignored, and the text always comes from mDrug.
			return mDrug.content;
		}

		@Override
		protected void onContentChanged() {
		}

		@Override
		protected boolean canSave() {
			// Saving is allowed even with an empty text.
			return true;
		}
	}
}
