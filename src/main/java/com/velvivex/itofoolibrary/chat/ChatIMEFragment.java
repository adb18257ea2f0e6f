/*
 * Base of chat screens that joins a text input with photo sending. ChatInputBox hands typed text
 * to sendMessage, and the photo button opens the crop menu, whose settings come from
 * getCropParams. Picked photos reach the subclass through sendPhotosOnResume and sendImage. Both
 * the crop settings and the sending loop read getMaxPhotosCount, so overriding it changes both.
 */
package com.velvivex.itofoolibrary.chat;

import android.net.Uri;
import android.widget.Toast;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropParams;

/**
 * A chat screen with a text input and photos: the input box hands what is typed to sendMessage,
 * the photo menu hands the photos taken or picked to onPhotoCropped, the root view reports the
 * soft keyboard through onImeStateChanged.
 */
public abstract class ChatIMEFragment extends BasePhotoCropFragment
{
	private static final String TAG_ALERT_PHOTOS_LIMITED = "chat_alert_photos_limited";
	private static final int MAX_PHOTOS_COUNT = 9;

	private CropParams mCropParams;

	/**
	 * Returning true tells ChatInputBox the text was taken, so the field is emptied and clearText
	 * follows; false leaves the text for another try.
	 */
	public abstract boolean sendMessage(String text);

	public abstract boolean sendImage(Uri uri);

	public abstract boolean sendImageUrl(String url);

	public abstract boolean sendEmojiUrl(String url);

	/** Called after a sent text was taken out of the input. */
	public abstract void clearText();

	public abstract void onImeStateChanged(boolean isImeShown);

	/** How many photos one pick may send. */
	public int getMaxPhotosCount()
	{
		return MAX_PHOTOS_COUNT;
	}

	public void showAlertPhotosNumberLimited()
	{
		String text = getString(R.string.chat_photos_limited_chat, getMaxPhotosCount());
		ZDialogFragment.ZAlertViewFragment.newInstance(text).show(getParentFragmentManager(), TAG_ALERT_PHOTOS_LIMITED);
	}

	/**
	 * Sends the photos taken or picked once the screen is back, closing the extra panel of
	 * inputBox: at most getMaxPhotosCount, with the limit alert when there are more.
	 */
	protected void sendPhotosOnResume(final ChatInputBox inputBox, final Uri[] uris)
	{
		// Deferred with runOnResume because camera or gallery results can arrive before the
		// fragment is resumed. With 12 photos and the limit 9, the alert is shown, the first 9 are
		// sent and the last 3 are dropped.
		runOnResume(new BaseFragment.DoItOnResume()
		{
			@Override
			public void doIt()
			{
				if (uris.length > getMaxPhotosCount())
					showAlertPhotosNumberLimited();
				inputBox.getInputManager().showHideAdditional(false, true);
				for (int i = 0; i < uris.length && i < getMaxPhotosCount(); i++)
					sendImage(uris[i]);
			}
		});
	}

	/** The photo button of the input box: take a photo or pick some from the gallery. */
	public void choosePhoto()
	{
		choosePhotoMenu();
	}

	@Override
	public CropParams getCropParams()
	{
		// One CropParams is reused, but its limits are refreshed on every call, so an overridden
		// getMaxPhotosCount always applies; a limit of 1 turns multiple selection off.
		if (mCropParams == null)
			mCropParams = new CropParams();
		int max = getMaxPhotosCount();
		mCropParams.allowMultiple = max > 1;
		mCropParams.multipleLimited = max;
		return mCropParams;
	}

	@Override
	public void onCropCancel()
	{
		closeMenu();
	}

	@Override
	public void onCropFailed(String message)
	{
		// The activity is null once the fragment is detached, and a Toast needs a context.
		if (getActivity() != null)
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
}
