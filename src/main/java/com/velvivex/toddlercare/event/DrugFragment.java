/*
 * Extends the library drug event screen with a signature area. A subclassed UIAggregate adds a
 * signature view bound to the drug's signature model, allows saving only once that model has a
 * photo, and writes the signature into the event JSON. Signing results arrive through
 * onActivityResult and reach the signature view once the fragment has resumed.
 */
package com.velvivex.toddlercare.event;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.SignatureFragment;

import org.json.JSONException;

public class DrugFragment extends com.velvivex.itofoolibrary.event.DrugFragment
	implements SignatureFragment.ISignatureCallback
{
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		resetUI();
	}

	/**
	 * Builds a fresh aggregate and runs parse, widget binding, flush and relationship update
	 * between lock and unlock, in that order.
	 */
	@Override
	protected void resetUI() {
		mCurrentData = new UIAggregate();
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}

	public class UIAggregate extends com.velvivex.itofoolibrary.event.DrugFragment.UIAggregate {
		InnerSignatureView unitSignatureView = new InnerSignatureView();
		/**
		 * Shares the drug's signature model, so a new signature is what writeTo later encodes;
		 * each change re-evaluates the save button.
		 */
		class InnerSignatureView extends EventModelBaseTemplate.Unit_SignatureViewClickable {
			public InnerSignatureView() {
				signatureModel = DrugFragment.this.mDrug.signatureModel;
			}
			@Override
			public void onSignChanged() {
				UIAggregate.this.updateRelationShip();
			}
		}

		@Override
		public void parse(EventInformation eventInfo) {
			super.parse(eventInfo);
		}
		@Override
		public void initWidget(View rootView) {
			super.initWidget(rootView);
			unitSignatureView.initWidget(rootView);
		}
		@Override
		public void flush() {
			super.flush();

			unitSignatureView.flush();
		}
		@Override
		public void updateRelationShip() {
			// When editable, saving is allowed only once the signature has a photo. Otherwise the
			// base state applies, the signature area cannot be clicked, and for shared events the
			// signature frame is hidden.
			if (mEventEditable) {
				mDoubleTapTip.setVisibility(View.GONE);
				enableRightTextButton(unitSignatureView.signatureModel.hasPhoto());
			} else {
				super.updateRelationShip();
				unitSignatureView.signBackgroundLayout.setClickable(false);
				if (mEventInfo != null && mEventInfo._shared) {
					unitSignatureView.signatureFrameLayer.setVisibility(View.INVISIBLE);
				}
			}
		}
		@Override
		public void writeTo(EventInformation eventInfo) {
			super.writeTo(eventInfo);
			try {
				// Writes the signature into the event JSON through both of the model's encoders.
				unitSignatureView.signatureModel.encode(eventInfo._event);
				unitSignatureView.signatureModel.encodeToJSONObject(eventInfo._event);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Reads the signature Uri and note from the args bundle, passing nulls when no data intent
		// came back, and defers onSigned until the fragment resumes.
		case 4001:
			if (resultCode == Activity.RESULT_OK) {
				Uri returnedUri = null;
				String note = null;
				if (data != null) {
					Bundle extra = data.getBundleExtra("args");
					returnedUri = (Uri)extra.getParcelable("signature");
					note = extra.getString("note");
				}

				final Uri u = returnedUri;
				final String n = note;
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						DrugFragment.this.onSigned(u, n);
					}
				});
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Requires mCurrentData to be this class's UIAggregate, which resetUI creates.
	 */
	@Override
	public void onSigned(Uri imageUri, String note) {
		((UIAggregate)mCurrentData).unitSignatureView.onSigned(imageUri, note);
	}
}
