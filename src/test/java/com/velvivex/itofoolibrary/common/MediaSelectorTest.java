/*
 * Adds a MultiMediaSelector with a limit of two images to an activity and opens its picker by
 * clicking the add button. It then feeds back a result holding three image URIs and checks that
 * the selector is in photo mode, that it kept only the first two paths in order, and that the add
 * button is gone because the selector is full.
 */
package com.velvivex.itofoolibrary.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaSelectorTest
{
	@Test
	public void pickedImagesComeBackUpToTheLimit() throws Exception
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MultiMediaSelector selector = new MultiMediaSelector();
		selector.setMaxNumberOfImage(2);
		// commitNow attaches the fragment at once, so requireView works on the next lines.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, selector).commitNow();

		// Real temporary files are used, so the paths the selector reads back exist.
		File a = File.createTempFile("pick_a", ".jpg");
		File b = File.createTempFile("pick_b", ".png");
		File c = File.createTempFile("pick_c", ".jpg");
		selector.requireView().findViewById(R.id.media_add_home).performClick();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		Intent result = new Intent();
		// One ClipData holds all three URIs, the form a multi-select picker returns.
		ClipData clip = ClipData.newRawUri(null, Uri.fromFile(a));
		clip.addItem(new ClipData.Item(Uri.fromFile(b)));
		clip.addItem(new ClipData.Item(Uri.fromFile(c)));
		result.setClipData(clip);
		// receiveResult sends the result for the intent the selector started, which lets the
		// selector handle it.
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, result);

		assertEquals(MultiMediaSelector.MediaStatus.PHOTO, selector.getMediaStatus());
		// The third file is dropped because the limit is 2.
		assertEquals(Arrays.asList(a.getPath(), b.getPath()), selector.getImageLocalPaths());
		// full: no add button any more
		assertNull(selector.requireView().findViewById(R.id.media_add_home));
	}
}
