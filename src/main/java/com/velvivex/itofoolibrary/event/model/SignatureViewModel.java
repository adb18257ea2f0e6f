/*
 * Child fragment showing one signature image backed by a SinglePhotoModel shared with the parent.
 * A tap, while editable and with a model set, starts SignatureActivity for the parent fragment
 * with the current local file. The parent passes the result to onSigned, which updates the model
 * and redraws. flush shows the local file first, then the uploaded photo, and otherwise clears the
 * image.
 */
package com.velvivex.itofoolibrary.event.model;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.eventparse.SinglePhotoModel;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.event.SignatureActivity;
import com.velvivex.itofoolibrary.util.BabyUtility;

/**
 * A signature of an event screen, as a child fragment: it shows singlePhotoModel's signature (the
 * new local file before the uploaded one) and, while editable, a tap opens SignatureActivity for
 * the parent fragment, whose result the parent hands to onSigned.
 */
public class SignatureViewModel extends Fragment {
	public SinglePhotoModel singlePhotoModel;
	WebImageView mSignView;
	private boolean mEditable = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSignView = new WebImageView(inflater.getContext());
		// 120 dp is converted to pixels so the view keeps room to be tapped even with no image.
		mSignView.setMinimumHeight((int) (120 * getResources().getDisplayMetrics().density));
		mSignView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEditable && singlePhotoModel != null) {
					// An empty local path passes null rather than a Uri parsed from an empty
					// string.
					Uri current = TextUtils.isEmpty(singlePhotoModel.targetLocalFile) ? null : Uri.parse(singlePhotoModel.targetLocalFile);
					SignatureActivity.startForResult(getParentFragment(), current, true);
				}
			}
		});
		return mSignView;
	}

	public void setSinglePhotoModel(SinglePhotoModel model) {
		singlePhotoModel = model;
	}

	/**
	 * The signature just drawn replaces the one shown; an uploaded one is marked for deletion. A
	 * null uri clears it.
	 */
	public void onSigned(Uri uri, String note) {
		// The uploaded photo is moved into targetDeletedPhoto only once. A later signature finds
		// targetPhoto already null and keeps the earlier deletion mark. singlePhotoModel must be
		// set before this call.
		if (!TextUtils.isEmpty(singlePhotoModel.targetPhoto)) {
			singlePhotoModel.targetDeletedPhoto = singlePhotoModel.targetPhoto;
			singlePhotoModel.targetPhoto = null;
		}
		// A null uri leaves no local file; since targetPhoto was cleared above, flush then shows
		// no image.
		singlePhotoModel.targetLocalFile = uri == null ? null : uri.toString();
		flush();
	}

	public void flush() {
		// Example: when both a local file and an uploaded photo are set, the local file is shown.
		if (singlePhotoModel != null && !TextUtils.isEmpty(singlePhotoModel.targetLocalFile)) {
			BabyUtility.displayPhotoFile(singlePhotoModel.targetLocalFile, mSignView);
		} else if (singlePhotoModel != null && !TextUtils.isEmpty(singlePhotoModel.targetPhoto)) {
			BabyUtility.displayPhotoImage(singlePhotoModel.targetPhoto, mSignView);
		} else {
			mSignView.setImageBitmap(null);
		}
	}

	public void setEditable(boolean editable) {
		mEditable = editable;
	}
}
