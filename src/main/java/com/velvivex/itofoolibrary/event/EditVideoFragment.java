/*
 * Copies one picked video into private files. It tries to save a JPEG still beside the copy, and
 * shows the still and a text box. The paths are kept in fields and in the saved state, so the copy
 * is done once per fragment. The copy is retried whenever the view is created with no path yet. A
 * batch uses baby id 0 and carries the group's babies and title. onEventModifyed reports the saved
 * id through EditPhotoFragment.setSavedResult.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.EventInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new video event with its text ("content"), for one child or for every child of a batch. The
 * video is copied into the app's files and sent as the "video" attachment, with a still of it as
 * "photo" when one can be taken. The activity's result holds "args" with the saved event's
 * "eventId".
 */
public class EditVideoFragment extends EventBaseFragment {
	private static final String ARG_KEY_URI = "uri";
	private static final String STATE_KEY_VIDEO_PATH = "videoPath";
	private static final String STATE_KEY_THUMBNAIL_PATH = "thumbnailPath";
	private static final String STATE_KEY_TEXT = "text";

	ImageView mThumbnail;
	EditText mEditText;
	/**
	 * This stays null until a copy succeeds, and while it is null saving stays off.
	 */
	private String mVideoPath;
	/**
	 * This stays null when no still could be made or written, and then no "photo" attachment is
	 * sent.
	 */
	private String mThumbnailPath;

	/** date is the day the event is recorded on; null for today. */
	public static Bundle createArguments(int babyId, Uri uri, GregorianCalendar date) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABY_ID, babyId);
		args.putInt(ARG_KEY_EVENT_TYPE, ItofooProtocol.BabyEvent.VIDEO.getEvent());
		args.putParcelable(ARG_KEY_URI, uri);
		if (date != null) {
			args.putSerializable(ARG_KEY_EVENT_DATE, date);
		}
		return args;
	}

	/** The same video for every child of babies; title names the group. */
	public static Bundle createArguments(String title, int[] babies, Uri uri, GregorianCalendar date) {
		// Baby id 0 stands for the batch, whose children are in the babies array.
		Bundle args = createArguments(0, uri, date);
		args.putString(ARG_KEY_BABIES_TITLE, title);
		args.putIntArray(ARG_KEY_BABIES, babies);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mThumbnail = new ImageView(context);
		// The still is 160 dp square, for example 320 px at density 2.0.
		int size = (int) (160 * getResources().getDisplayMetrics().density);
		layout.addView(mThumbnail, new LinearLayout.LayoutParams(size, size));
		mEditText = new EditText(context);
		mEditText.setMinLines(3);
		layout.addView(mEditText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The saved state is used only when the fields are empty, that is when the whole fragment
		// was recreated. The text is then restored too.
		if (savedInstanceState != null && mVideoPath == null) {
			mVideoPath = savedInstanceState.getString(STATE_KEY_VIDEO_PATH);
			mThumbnailPath = savedInstanceState.getString(STATE_KEY_THUMBNAIL_PATH);
			mEditText.setText(savedInstanceState.getString(STATE_KEY_TEXT));
		}
		// This runs when no copy is held yet, so a copy that failed is tried again the next time
		// the view is created.
		if (mVideoPath == null) {
			copyVideo((Uri) getArguments().getParcelable(ARG_KEY_URI));
		}
		if (mThumbnailPath != null) {
			mThumbnail.setImageURI(Uri.fromFile(new File(mThumbnailPath)));
		}
		// Saving needs both an editable event and a copied video.
		enableRightTextButton(mEventEditable && mVideoPath != null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_KEY_VIDEO_PATH, mVideoPath);
		outState.putString(STATE_KEY_THUMBNAIL_PATH, mThumbnailPath);
		if (mEditText != null) {
			outState.putString(STATE_KEY_TEXT, mEditText.getText().toString());
		}
	}

	/** The video into "video/<random>.mp4" of the app's files, and its still beside it. */
	private void copyVideo(Uri uri) {
		if (uri == null) {
			return;
		}
		File dir = new File(requireContext().getFilesDir(), "video");
		dir.mkdirs();
		// One random name is used for both files, so the still is the video's name with .jpg.
		String name = UUID.randomUUID().toString();
		File video = new File(dir, name + ".mp4");
		// A failed copy leaves both paths null.
		if (!EditPhotoFragment.copy(requireContext(), uri, video)) {
			return;
		}
		mVideoPath = video.getAbsolutePath();
		// createVideoThumbnail returns null when it cannot decode a frame.
		Bitmap still = ThumbnailUtils.createVideoThumbnail(mVideoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (still != null) {
			File photo = new File(dir, name + ".jpg");
			try {
				OutputStream out = new FileOutputStream(photo);
				try {
					// The still is written as JPEG at quality 90.
					still.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
				mThumbnailPath = photo.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		// A fresh event object is built each time, with only type, content and the batch fields.
		JSONObject event = new JSONObject();
		try {
			event.put("type", mEventType.getEvent());
			event.put("content", mEditText.getText().toString());
			checkSetBatchEvent(event);
			// "video" is always written and "photo" only when a still exists, and both are local
			// paths.
			JSONObject attachments = new JSONObject();
			attachments.put("video", mVideoPath);
			if (mThumbnailPath != null) {
				attachments.put("photo", mThumbnailPath);
			}
			info._attachments = attachments;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		info._event = event;
		return info;
	}

	/** The opener hears which event was saved. */
	@Override
	public void onEventModifyed(int babyId, EventInformation info) {
		super.onEventModifyed(babyId, info);
		EditPhotoFragment.setSavedResult(requireActivity(), info);
	}
}
