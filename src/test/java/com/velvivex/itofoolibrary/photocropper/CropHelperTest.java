/*
 * Checks how CropHelper routes activity results to a CropHandler. Handler records every callback
 * as a string in heard, so a single list shows which callbacks ran and in what order. Capture
 * needs CropFileProvider, so each test first creates it from the manifest's provider info and only
 * then builds the capture intent. The output Uri of that intent is what handleResult later reports
 * for a capture.
 */
package com.velvivex.itofoolibrary.photocropper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.velvivex.itofoolibrary.common.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** Results of the camera and the gallery reach the screen that asked; other results do not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CropHelperTest
{
	static class Handler implements CropHandler
	{
		/**
		 * The same CropParams instance is passed to buildCaptureIntent and returned by
		 * getCropParams to handleResult.
		 */
		final CropParams params = new CropParams();
		final ArrayList<String> heard = new ArrayList<>();

		@Override
		public void onPhotoCropped(Uri uri)
		{
			heard.add("one " + uri);
		}

		@Override
		public void onPhotoCropped(Uri[] uris)
		{
			heard.add("many " + Arrays.toString(uris));
		}

		@Override
		public void onCropCancel()
		{
			heard.add("cancel");
		}

		@Override
		public void onCropFailed(String message)
		{
			heard.add("failed");
		}

		@Override
		public CropParams getCropParams()
		{
			return params;
		}

		@Override
		public BaseFragment getCropContext()
		{
			// No fragment is given; the result paths tested here run without one.
			return null;
		}
	}

	@Test
	public void captureWritesToAProvidedFileAndPickedPhotosComeBackTogether()
	{
		// The system starts the manifest's providers with the app.
		ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveContentProvider("com.velvivex.toddlercare.cropfileprovider", PackageManager.GET_META_DATA);
		// Creating the provider from the resolved info gives it the manifest's authority and
		// meta-data.
		Robolectric.buildContentProvider(CropFileProvider.class).create(info);
		Handler handler = new Handler();
		Intent capture = CropHelper.buildCaptureIntent(handler.params);
		Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(target);
		// The output target is a content Uri rather than a file path.
		assertEquals("content", target.getScheme());
		// A capture result arrives with null data, and the helper reports the target Uri it handed
		// out.
		CropHelper.handleResult(handler, CropHelper.REQUEST_CAPTURE, Activity.RESULT_OK, null);

		Intent picked = new Intent();
		ClipData clip = ClipData.newRawUri(null, Uri.parse("content://media/1"));
		clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
		// Both picked items arrive as ClipData and are reported together in one
		// onPhotoCropped(Uri[]) call, in clip order.
		picked.setClipData(clip);
		CropHelper.handleResult(handler, CropHelper.REQUEST_PICK, Activity.RESULT_OK, picked);

		// A canceled pick ends in onCropCancel, with no data needed.
		CropHelper.handleResult(handler, CropHelper.REQUEST_PICK, Activity.RESULT_CANCELED, null);
		// A result of another request passes by.
		CropHelper.handleResult(handler, 2001, Activity.RESULT_OK, picked);

		// The result for request 2001 adds nothing, so the list holds exactly three entries.
		assertEquals(Arrays.asList("one " + target, "many [content://media/1, content://media/2]", "cancel"), handler.heard);
	}

	@Test
	public void aSecondPhotoLeavesTheFirstOneAlone() throws InterruptedException
	{
		ProviderInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveContentProvider("com.velvivex.toddlercare.cropfileprovider", PackageManager.GET_META_DATA);
		Robolectric.buildContentProvider(CropFileProvider.class).create(info);
		Handler handler = new Handler();
		Uri first = CropHelper.buildCaptureIntent(handler.params).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		CropHelper.handleResult(handler, CropHelper.REQUEST_CAPTURE, Activity.RESULT_OK, null);
		// A new file is named by the millisecond.
		Thread.sleep(2);
		Uri second = CropHelper.buildCaptureIntent(handler.params).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotEquals(first, second);
	}
}
