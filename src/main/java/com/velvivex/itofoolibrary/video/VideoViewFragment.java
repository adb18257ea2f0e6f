/*
 * Builds its layout in code, with the video view taking all the height above the text, and reads
 * everything from the arguments that createArguments makes. onViewCreated sets the text, picks the
 * video source and starts playback with a media controller. For an editable event it also adds a
 * delete button. That button asks for confirmation, deletes through BabyEvent and leaves the
 * screen. onPause pauses playback.
 */
package com.velvivex.itofoolibrary.video;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.LinearLayout;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.io.File;

import org.json.JSONArray;

/**
 * Plays the video of one event (the server's "video" of the event, else the local attachment not
 * sent yet) with its text. An event the user may edit can be deleted here.
 */
public class VideoViewFragment extends ZFragment {
	private static final String ARG_KEY_BABY_ID = "babyid";
	private static final String ARG_KEY_EVENT_INFO = "eventinfo";
	private static final String ARG_KEY_EDITABLE = "editable";
	private static final String ARG_KEY_SEARCH_RESULT = "search_result";

	VideoView mVideoView;
	TextView mText;

	public static Bundle createArguments(int babyId, EventInformation info, boolean editable) {
		// Shorthand for an event read from the child's list, with searchResult false.
		return createArguments(babyId, info, editable, false);
	}

	/** searchResult: the event was found by a search rather than read from the child's list. */
	public static Bundle createArguments(int babyId, EventInformation info, boolean editable, boolean searchResult) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABY_ID, babyId);
		args.putParcelable(ARG_KEY_EVENT_INFO, info);
		args.putBoolean(ARG_KEY_EDITABLE, editable);
		args.putBoolean(ARG_KEY_SEARCH_RESULT, searchResult);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		mVideoView = new VideoView(inflater.getContext());
		// A height of 0 with weight 1 gives the video all the space the text does not take.
		layout.addView(mVideoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		mText = new TextView(inflater.getContext());
		layout.addView(mText);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		// Without event info the screen shows only the back button and empty views.
		final EventInformation info = getArguments().getParcelable(ARG_KEY_EVENT_INFO);
		if (info == null) {
			return;
		}
		mText.setText(Network.parseStringValue(info._event, "content", ""));
		Uri video = null;
		JSONArray urls = Network.parseJSONArrayValue(info._event, "video");
		if (urls != null && urls.length() > 0) {
			// The server's first video entry is used, made into a full address by
			// BabyUtility.formatPhotoUrl.
			video = Uri.parse(BabyUtility.formatPhotoUrl(urls.optString(0)));
		} else if (info._attachments != null && !TextUtils.isEmpty(info._attachments.optString("video"))) {
			// The attachment holds a local file path, which is played through a file URI.
			video = Uri.fromFile(new File(info._attachments.optString("video")));
		}
		// With no source the view stays blank and no controller is attached.
		if (video != null) {
			mVideoView.setMediaController(new MediaController(getContext()));
			mVideoView.setVideoURI(video);
			mVideoView.start();
		}
		if (getArguments().getBoolean(ARG_KEY_EDITABLE)) {
			final int babyId = getArguments().getInt(ARG_KEY_BABY_ID);
			setRightTextButton(R.string.delete, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.video_suredelete_events2, new ZDialogFragment.OnDialogButtonClickListener() {
						@Override
						public void doPositiveClick() {
							// Deletes first, then leaves this screen; the negative button does
							// nothing.
							BabyEvent.deleteEvent(babyId, info);
							popSelfFragment();
						}

						@Override
						public void doNegativeClick() {
						}
					}).show(getParentFragmentManager(), "confirmdelete");
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback stops when the screen leaves the foreground and is not restarted here when it
		// comes back.
		mVideoView.pause();
	}
}
