/*
 * A screen holding one multi-line EditText in which a reply to an event is written. send() trims
 * the text, disables the send button, shows a progress dialog and calls
 * PhotoCommentData.addComment with type COMMENT_TYPE_CONTENT. On success it queries the event's
 * comments once more before finishing; on failure it finishes at once with the error. done() waits
 * for runOnResume, then hides the progress and either pops this screen or re-enables send and
 * shows a failure alert.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.PhotoCommentData;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONObject;

/**
 * Writes a reply to an event (args "event_info"); once the server took it, the event's comments
 * are read again (PhotoCommentData) so the screen below shows it, and this one closes.
 */
public class PhotoCommentFragment extends ZFragment {
	/**
	 * Argument key also read by PhotoCommentDetailFragment to find the EventInformation.
	 */
	static final String ARG_KEY_EVENT_INFO = "event_info";
	static final String COMMENT_TYPE_CONTENT = "comment/content";
	/**
	 * The progress dialog is shown under this tag, and the tag is used again to find and hide it.
	 */
	private static final String TAG_PROGRESS = "TAG_COMMENT_PROGRESS";

	EditText mEditText;

	public static PhotoCommentFragment newInstance(Bundle args, Fragment target) {
		PhotoCommentFragment fragment = new PhotoCommentFragment();
		fragment.setArguments(args);
		fragment.setTargetFragment(target, 0);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mEditText = new EditText(inflater.getContext());
		mEditText.setMinLines(4);
		return mEditText;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setRightTextButton(R.string.send, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		String content = mEditText.getText().toString().trim();
		final EventInformation info = requireArguments().getParcelable(ARG_KEY_EVENT_INFO);
		// Blank or whitespace-only text, or no event, sends nothing and leaves the send button
		// enabled.
		if (TextUtils.isEmpty(content) || info == null) {
			return;
		}
		// Disabled so a second tap cannot send the same reply again while the request is pending.
		// done() re-enables it only on failure.
		enableRightTextButton(false);
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS, false);
		PhotoCommentData.getInstance().addComment(info._eventId, COMMENT_TYPE_CONTENT, content, new Network.OnOpResult() {
			@Override
			public void onOpResult(long requestId, String command, JSONObject result, final int error) {
				if (error == 0) {
					// The re-query's own result and rc are ignored: the add already succeeded, so
					// done(0) follows either way.
					PhotoCommentData.getInstance().queryComment(info._eventId, new Network.OnOpResult() {
						@Override
						public void onOpResult(long requestId, String command, JSONObject result, int rc) {
							done(0);
						}
					});
				} else {
					done(error);
				}
			}
		});
	}

	private void done(final int error) {
		runOnResume(new BaseFragment.DoItOnResume() {
			@Override
			public void doIt() {
				// The progress is hidden in both branches, before the screen is popped or the
				// alert is shown.
				ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS);
				if (error == 0) {
					popSelfFragment();
				} else {
					enableRightTextButton(true);
					ZDialogFragment.ZAlertViewFragment.newInstance(R.string.comment_conversation_submitfail).show(getFragmentManager(), "commentFail");
				}
			}
		});
	}
}
