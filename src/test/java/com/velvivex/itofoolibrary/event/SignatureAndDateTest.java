/*
 * Drives the signature and date-picking screens under Robolectric. Each signature test attaches a
 * host fragment to a FragmentActivity and asks SignatureActivity to start for a result. It then
 * builds that screen from the captured intent and reads the result intent the screen sets when it
 * finishes. A signature is drawn by sending a down, move and up touch sequence to the pad, and
 * "done" is the action bar's text button. The date test opens ChoiceDateDialog from
 * ChoiceDateView's image button, changes the picker and confirms, then checks both the listener
 * and the view's calendar.
 */
package com.velvivex.itofoolibrary.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** A signature drawn on the pad comes back as an image; a picked day reaches the date's owner. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignatureAndDateTest {

	/**
	 * Gives SignatureActivity a Fragment to start from, since startForResult takes one; commitNow
	 * attaches it at once, so requireActivity works as soon as this returns.
	 */
	private static Fragment host() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment host = new Fragment();
		activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
		return host;
	}

	/** Opens the signature screen as the host asked it. */
	private static Activity signatureScreen(Fragment host, Uri earlier, boolean clearable) {
		SignatureActivity.startForResult(host, earlier, clearable);
		// Robolectric records the started intent instead of launching it, so the screen is built
		// by hand from that intent and its extras reach SignatureActivity as they would on a
		// device.
		Intent intent = shadowOf(host.requireActivity()).getNextStartedActivityForResult().intent;
		assertEquals(SignatureActivity.class.getName(), intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
		// Runs the posted work, such as adding SignatureFragment and laying out the pad, before
		// the caller looks for the pad or its size.
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/**
	 * Finds the pad through the fragment tagged with SignatureFragment's class name and reads its
	 * mSignatureView field directly; with any other tag the fragment would be null here.
	 */
	private static SignatureFragment.SignatureView pad(Activity screen) {
		SignatureFragment fragment = (SignatureFragment) ((FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentByTag(SignatureFragment.class.getName());
		return fragment.mSignatureView;
	}

	private static void stroke(View pad) {
		// One uptime timestamp is the down time of all three events, so they read as one gesture,
		// and the event times step by 10 ms.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The move and up points lie inside the pad, which is why the test first asserts that both
		// sides exceed 20 pixels: the last point sits 10 pixels from the right edge.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, pad.getWidth() / 2f, pad.getHeight() / 2f, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, pad.getWidth() - 10, pad.getHeight() / 2f, 0));
	}

	private static void clickDone(Activity screen) {
		((ActionBarBaseActivity) screen).getTextButton().performClick();
		// The result of the done click is only visible after the looper runs the queued work.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void drawnSignatureComesBackAsImage() {
		Fragment host = host();
		Activity screen = signatureScreen(host, null, false);
		SignatureFragment.SignatureView pad = pad(screen);
		assertTrue(pad.getWidth() > 20 && pad.getHeight() > 20);

		// A blank pad is no signature, and this caller needs one: the screen stays.
		clickDone(screen);
		assertFalse(screen.isFinishing());

		stroke(pad);
		clickDone(screen);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result comes back as an "args" bundle extra with the image Uri under "signature";
		// its path is opened directly as a File.
		Bundle args = shadowOf(screen).getResultIntent().getBundleExtra("args");
		Uri signature = args.getParcelable("signature");
		assertNotNull(signature);
		File file = new File(signature.getPath());
		assertTrue(file.length() > 0);
		Bitmap image = BitmapFactory.decodeFile(file.getPath());
		assertNotNull(image);
		// The saved image matches the pad's full size in pixels, not the extent of the stroke.
		assertEquals(pad.getWidth(), image.getWidth());
		assertEquals(pad.getHeight(), image.getHeight());
	}

	@Test
	public void clearableCallerMayTakeNoSignatureAndGetsItsNoteBack() {
		Fragment host = host();
		// This entry also takes a note string, which the screen returns unchanged as "note"; with
		// these two flags, done on a blank pad finishes with a null signature instead of waiting.
		SignatureActivity.startForResultWithUri(host, null, "onReplySigned", false, true);
		Intent intent = shadowOf(host.requireActivity()).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		clickDone(screen);
		assertTrue(screen.isFinishing());
		Bundle args = shadowOf(screen).getResultIntent().getBundleExtra("args");
		assertNull(args.getParcelable("signature"));
		assertEquals("onReplySigned", args.getString("note"));
	}

	@Test
	public void pickedDayReachesListenerAndKeepsTimeOfDay() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ChoiceDateView view = new ChoiceDateView(activity);
		activity.setContentView(view);
		// The listener is an anonymous class, so the values it receives are written into an
		// effectively final array.
		final int[] picked = new int[3];
		// The preset time of 9:30 is what the final asserts expect to survive the change of day.
		view.initDateView(activity)
				.setDate(new GregorianCalendar(2026, Calendar.MARCH, 1, 9, 30))
				.setListener(new ChoiceDateView.OnDatePickerListener() {
					@Override
					public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {
						picked[0] = year;
						picked[1] = monthOfYear;
						picked[2] = dayOfMonth;
					}
				});
		view.getImageButton().performClick();
		ShadowLooper.idleMainLooper();
		// The view shows its dialog under the tag "choiceDate"; mDatePicker is reached directly so
		// a day can be set without touch input.
		ChoiceDateDialog dialog = (ChoiceDateDialog) activity.getSupportFragmentManager().findFragmentByTag("choiceDate");
		dialog.mDatePicker.updateDate(2026, Calendar.APRIL, 17);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work runs through the looper before the listener and the view's
		// calendar see the new day.
		ShadowLooper.idleMainLooper();

		assertEquals(2026, picked[0]);
		// monthOfYear is zero-based like Calendar, so the listener receives Calendar.APRIL itself.
		assertEquals(Calendar.APRIL, picked[1]);
		assertEquals(17, picked[2]);
		GregorianCalendar shown = view.getCalendar();
		assertEquals(17, shown.get(Calendar.DAY_OF_MONTH));
		// Only the date fields change: the hour 9 and minute 30 given to setDate remain.
		assertEquals(9, shown.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, shown.get(Calendar.MINUTE));
	}
}
