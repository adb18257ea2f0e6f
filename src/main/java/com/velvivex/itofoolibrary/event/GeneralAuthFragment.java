/*
 * Shows a guardian's authorization read-only: its text, the applicant's name and its photos. The
 * photos appear in a child MultiMediaSelector, added once in onViewCreated and found again by tag
 * after the view is recreated. UIAggregate reads "content" and "photo" from the event and fills
 * the views. When the event is saved, it writes back a copy of the received event. The reply area
 * stays hidden until showReplyToGuardianWithComment finds a comment for the event.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.MultiMediaSelector;
import com.velvivex.itofoolibrary.data.CommentData;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A general authorization a guardian sent: its text and photos, read-only; the teacher confirms it
 * and may answer once with a comment.
 */
public class GeneralAuthFragment extends EventModelTemplate {
	/**
	 * The child fragment manager keeps the selector under this tag, so a recreated view finds it
	 * instead of adding a second one.
	 */
	private static final String TAG_MEDIA_SELECTOR = "general_auth_media";

	/** The photos of the authorization, shown read-only. */
	protected MultiMediaSelector mMultiMediaSelector;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Layouts without the R.id.mediaSelector container have no photo area; mMultiMediaSelector
		// then stays null, and flush and updateRelationShip skip it.
		if (view.findViewById(R.id.mediaSelector) != null) {
			mMultiMediaSelector = (MultiMediaSelector) getChildFragmentManager().findFragmentByTag(TAG_MEDIA_SELECTOR);
			if (mMultiMediaSelector == null) {
				mMultiMediaSelector = new MultiMediaSelector();
				// commitNow attaches the selector before this method returns, so it can be set to
				// read-only right away.
				getChildFragmentManager().beginTransaction()
						.add(R.id.mediaSelector, mMultiMediaSelector, TAG_MEDIA_SELECTOR).commitNow();
			}
			mMultiMediaSelector.setEditable(false);
		}
	}

	@Override
	public void onDestroyView() {
		// Cleared with the view; the null checks in UIAggregate then skip the photos.
		mMultiMediaSelector = null;
		super.onDestroyView();
	}

	public abstract class UIAggregate extends UIData {
		public TextView mApplicant;
		public TextView mContent;
		public LinearLayout ll_replyToGuardian;
		String strContent;
		ArrayList<String> photos = new ArrayList<String>();

		@Override
		public void parse(EventInformation eventInfo) {
			JSONObject event = eventInfo == null ? null : eventInfo._event;
			// A missing event or key gives "", so the content view shows empty text.
			strContent = Network.parseStringValue(event, "content", "");
			// A new list on each parse keeps photos from an earlier parse from piling up.
			photos = new ArrayList<String>();
			JSONArray array = Network.parseJSONArrayValue(event, "photo");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					// Entries with no value are skipped.
					String photo = array.optString(i, null);
					if (photo != null) {
						// Stored paths are made into full addresses by prefixing the SSL domain,
						// so "a.jpg" becomes the domain followed by "a.jpg".
						photos.add(Network.getInstance().getDomainSSL() + photo);
					}
				}
			}
			mApplicant.setText(getBabyNameNotNull());
		}

		@Override
		public void initWidget(View rootView) {
			mApplicant = (TextView) rootView.findViewById(R.id.applicant);
			mContent = (TextView) rootView.findViewById(R.id.content);
			ll_replyToGuardian = (LinearLayout) rootView.findViewById(R.id.ll_replyToGuardian);
		}

		@Override
		public void flush() {
			mContent.setText(strContent);
			if (mMultiMediaSelector != null) {
				mMultiMediaSelector.setImageUrls(photos);
			}
			// Hidden on every flush; only showReplyToGuardianWithComment makes it visible.
			ll_replyToGuardian.setVisibility(View.GONE);
		}

		@Override
		public void updateRelationShip() {
			if (mMultiMediaSelector != null) {
				// The photos stay read-only whatever the edit mode.
				mMultiMediaSelector.setEditable(false);
			}
		}

		/** The confirmed authorization keeps the guardian's text as it was sent. */
		@Override
		public void writeTo(EventInformation eventInfo) {
			// The copy is made by serializing and parsing again, so later changes to the saved
			// object do not reach mEventInfo. With no received event, _event keeps the value the
			// base class gave it.
			if (mEventInfo != null && mEventInfo._event != null) {
				try {
					eventInfo._event = new JSONObject(mEventInfo._event.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Once the teacher has answered (a comment of the event is known), the answer field shows,
		 * read-only; before that it stays hidden.
		 */
		public void showReplyToGuardianWithComment() {
			if (mEventInfo == null || !CommentData.getInstance().hasSingleCommentByEventID(mEventInfo._eventId)) {
				ll_replyToGuardian.setVisibility(View.GONE);
				return;
			}
			// The answer is shown in a locked field, with the tap tip next to it.
			EditText editText = (EditText) ll_replyToGuardian.findViewById(R.id.guardianEditText);
			applyEditTextReadOnly(editText, mBabyId);
			ll_replyToGuardian.findViewById(R.id.replyTapTip).setVisibility(View.VISIBLE);
			ll_replyToGuardian.setVisibility(View.VISIBLE);
		}
	}
}
