/*
 * Runs in one of two modes, chosen by mEventInfo. A new event shows the picked photos after
 * copying them to private files, and a saved event shows its server photos and any pending local
 * attachments. Copied paths live in mPhotoPaths and in the saved state, so a recreated view
 * neither copies again nor loses them. getEventInformation adds the type and text and, for a new
 * event only, the copied files as attachments. After a save, onEventModifyed sets the activity's
 * result.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo event with its text ("content"): new from picked photos, which are copied into the
 * app's files and sent as the event's attachments, or an existing one whose text is changed.
 * The activity's result holds "args" with the saved event's "eventId" (negative while it is only
 * local).
 */
public class EditPhotoFragment extends EventBaseFragment {
	private static final String ARG_KEY_URIS = "uris";
	private static final String STATE_KEY_PHOTO_PATHS = "photoPaths";
	private static final String STATE_KEY_TEXT = "text";

	LinearLayout mPhotos;
	EditText mEditText;
	/**
	 * These are absolute paths of the copies. The field outlives the view, so going back to this
	 * fragment keeps them.
	 */
	private final ArrayList<String> mPhotoPaths = new ArrayList<String>();

	public static Bundle createArguments(int babyId, Uri uri) {
		return createArguments(babyId, new Uri[]{uri});
	}

	public static Bundle createArguments(int babyId, Uri[] uris) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABY_ID, babyId);
		// The type is fixed to PHOTO whichever argument builder is used.
		args.putInt(ARG_KEY_EVENT_TYPE, ItofooProtocol.BabyEvent.PHOTO.getEvent());
		args.putParcelableArray(ARG_KEY_URIS, uris);
		return args;
	}

	/** An existing photo event; date is the day shown in the list. */
	public static Bundle createArguments(int babyId, EventInformation info, GregorianCalendar date) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABY_ID, babyId);
		args.putInt(ARG_KEY_EVENT_TYPE, ItofooProtocol.BabyEvent.PHOTO.getEvent());
		args.putParcelable(ARG_KEY_EVENT_INFO, info);
		if (date != null) {
			args.putSerializable(ARG_KEY_EVENT_DATE, date);
		}
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		mPhotos = new LinearLayout(context);
		scroll.addView(mPhotos);
		layout.addView(scroll);
		mEditText = new EditText(context);
		mEditText.setMinLines(3);
		layout.addView(mEditText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Thumbnails are 96 dp square, for example 192 px at density 2.0.
		int size = (int) (96 * getResources().getDisplayMetrics().density);
		if (mEventInfo != null) {
			mEditText.setText(Network.parseStringValue(mEventInfo._event, "content", ""));
			// The server's photo array comes first, then local attachments that are not sent yet.
			JSONArray photos = Network.parseJSONArrayValue(mEventInfo._event, "photo");
			for (int i = 0; photos != null && i < photos.length(); i++) {
				BabyUtility.displayPhotoImage(photos.optString(i), addThumbnail(size));
			}
			for (String path : mEventInfo.getAttachments()) {
				BabyUtility.displayPhotoFile(path, addThumbnail(size));
			}
		} else {
			// The saved paths are used only when the field is empty, which is the case when the
			// whole fragment was recreated.
			if (savedInstanceState != null && mPhotoPaths.isEmpty()) {
				mPhotoPaths.addAll(savedInstanceState.getStringArrayList(STATE_KEY_PHOTO_PATHS));
			}
			// Copying happens only when nothing is held yet, so a recreated view never copies
			// twice.
			if (mPhotoPaths.isEmpty()) {
				copyPickedPhotos();
			}
			for (String path : mPhotoPaths) {
				BabyUtility.displayPhotoFile(path, addThumbnail(size));
			}
			// If no photo could be copied, saving stays off.
			enableRightTextButton(!mPhotoPaths.isEmpty());
		}
		// Text the user was typing wins over the event's stored text.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_TEXT)) {
			mEditText.setText(savedInstanceState.getString(STATE_KEY_TEXT));
		}
		if (!mEventEditable) {
			applyEditTextReadOnly(mEditText, mBabyId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(STATE_KEY_PHOTO_PATHS, mPhotoPaths);
		if (mEditText != null) {
			outState.putString(STATE_KEY_TEXT, mEditText.getText().toString());
		}
	}

	private WebImageView addThumbnail(int size) {
		WebImageView image = new WebImageView(getContext());
		mPhotos.addView(image, new LinearLayout.LayoutParams(size, size));
		return image;
	}

	/** The picked photos, copied into "photo/<random>.jpg" of the app's files; one that can't be read is left out. */
	private void copyPickedPhotos() {
		// The uris come from the arguments, so they are still there after recreation.
		Parcelable[] uris = getArguments().getParcelableArray(ARG_KEY_URIS);
		if (uris == null) {
			return;
		}
		File dir = new File(requireContext().getFilesDir(), "photo");
		// If the folder cannot be made, every copy fails and every photo is left out.
		dir.mkdirs();
		for (Parcelable uri : uris) {
			// A random name keeps two photos from colliding in the folder.
			File file = new File(dir, UUID.randomUUID().toString() + ".jpg");
			if (copy(requireContext(), (Uri) uri, file)) {
				mPhotoPaths.add(file.getAbsolutePath());
			}
		}
	}

	/** The content of uri into target; false when it can't be read. */
	static boolean copy(Context context, Uri uri, File target) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			// openInputStream may give null, and that counts as unreadable.
			if (in == null) {
				return false;
			}
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// read returns -1 at the end of the stream. It could also return 0, which only
				// occurs for an empty buffer, and the buffer here is 8192 bytes.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public EventInformation getEventInformation() {
		EventInformation info = super.getEventInformation();
		// A new object is made only when the base has none; otherwise the type and content are put
		// over what it holds.
		if (info._event == null) {
			info._event = new JSONObject();
		}
		try {
			info._event.put("type", mEventType.getEvent());
			info._event.put("content", mEditText.getText().toString());
			checkSetBatchEvent(info._event);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only a new event sends the copied files; an existing one changes only its text.
		if (mEventInfo == null) {
			info.setAttachments(mPhotoPaths);
		}
		return info;
	}

	/** The opener hears which event was saved. */
	@Override
	public void onEventModifyed(int babyId, EventInformation info) {
		super.onEventModifyed(babyId, info);
		setSavedResult(requireActivity(), info);
	}

	static void setSavedResult(Activity activity, EventInformation info) {
		Bundle result = new Bundle();
		// The result is a bundle with "eventId", wrapped under "args", that the opening screen
		// reads.
		result.putInt("eventId", info._eventId);
		activity.setResult(Activity.RESULT_OK, new Intent().putExtra("args", result));
	}
}
