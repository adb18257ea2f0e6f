/*
 * Checks ReportFragment's rich-text editor under Robolectric with a logged-in server session.
 * openNewReport opens a new report the way the app does. tap and doubleTap dispatch synthetic
 * MotionEvents to the RichEditor, and pageReports hands the editor's WebViewClient the re-callback
 * URL its page would load. Because no page script runs, the first test also calls onPageFinished
 * itself and checks the javascript: URL the editor evaluated.
 */
package com.velvivex.toddlercare.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.chat.TopicsTestApplication;
import com.velvivex.itofoolibrary.common.RichEditorFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.StandInLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.wasabeef.richeditor.RichEditor;

/**
 * The report's rich text: a tap on its editor opens the full editor, whose Done hands the HTML back;
 * a double tap shows the text in a large font. No JavaScript runs here: the editor page's load and its
 * report of its HTML (a re-callback:// URL) are given to the editor's WebViewClient as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TopicsTestApplication.class)
public class ReportRichTextTest {
	private StandInServer server;

	@Before
	public void logIn() throws Exception {
		server = StandInServer.start();
		Network.initialize(RuntimeEnvironment.getApplication());
		StandInLogin.logIn("teacher@standin.test", "teacher123");
		BabyData.getInstance();
	}

	@After
	public void logOut() {
		Network.getInstance().logout();
		server.stop();
	}

	private static BaseReflectActivity openNewReport() {
		// Child id 1 is used with no existing event, and the type argument makes ReportFragment
		// start a new report.
		Bundle args = EventBaseFragment.createArguments(1, null, null);
		args.putInt(EventBaseFragment.ARG_KEY_EVENT_TYPE, ItofooProtocol.BabyEvent.REPORT.getEvent());
		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.clz = ReportFragment.class;
		data.tag = "editor";
		data.args = args;
		BaseReflectActivity.startReflectActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get(), data);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(BaseReflectActivity.class, started).setup().get();
	}

	private static void touch(View view, int action, long downTime) {
		// Both events land at (10,10) with no meta state. The shared downTime ties the up event to
		// its down so the pair forms one gesture.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, 10, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(View view) {
		// Down and up share one downTime and are sent with no idling between them, so they read as
		// a single quick tap.
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down);
		touch(view, MotionEvent.ACTION_UP, down);
	}

	/** Two taps 100 ms apart (GestureDetector takes taps under 40 ms apart for one). */
	private static void doubleTap(View view) {
		tap(view);
		// Idling 100 ms of looper time separates the taps while keeping them inside the double-tap
		// window.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		tap(view);
	}

	/** The editor page reports its HTML, as rich_editor.js does on input. */
	private static void pageReports(RichEditor editor, String html) throws Exception {
		// URLEncoder writes spaces as +, so they are swapped for %20. For example, "Slept
		// <i>well</i>" becomes Slept%20%3Ci%3Ewell%3C%2Fi%3E. The client must return true to show
		// it took the URL.
		String url = "re-callback://" + java.net.URLEncoder.encode(html, "UTF-8").replace("+", "%20");
		assertTrue(shadowOf((WebView) editor).getWebViewClient().shouldOverrideUrlLoading(editor, url));
	}

	@Test
	public void tapOpensTheFullEditorAndDoneHandsTheTextBack() throws Exception {
		BaseReflectActivity activity = openNewReport();
		ReportFragment report = (ReportFragment) activity.findTopStackZFragment();
		RichEditor editor = report.getView().findViewById(R.id.richeditor);
		// The send button starts disabled because the new report has no text.
		assertFalse(report.getView().findViewById(R.id.sent).isEnabled());

		tap(editor);
		// 400 ms covers the wait before a lone tap is confirmed as a single tap, after which
		// RichEditorFragment must be on top.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertTrue(activity.findTopStackZFragment() instanceof RichEditorFragment);
		RichEditor full = activity.findTopStackZFragment().getView().findViewById(R.id.rich_editor);
		pageReports(full, "Painted <b>a sun</b> today");
		// Done in the action bar must close the full editor and return the reported HTML to the
		// report.
		activity.getTextButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.findTopStackZFragment() == report);
		editor = report.getView().findViewById(R.id.richeditor);
		assertEquals("Painted <b>a sun</b> today", editor.getHtml());
		// Finishing the page load makes the editor push its stored HTML. The expected string shows
		// that setHtml gets form-encoded text, with + for spaces, unlike the %20 that pageReports
		// sends.
		shadowOf((WebView) editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor.html");
		assertEquals("javascript:RE.setHtml('Painted+%3Cb%3Ea+sun%3C%2Fb%3E+today');",
				shadowOf((WebView) editor).getLastEvaluatedJavascript());
		// Once the report holds text, the send button must be enabled.
		assertTrue(report.getView().findViewById(R.id.sent).isEnabled());
	}

	@Test
	public void doubleTapShowsTheTextInALargeFont() throws Exception {
		BaseReflectActivity activity = openNewReport();
		ReportFragment report = (ReportFragment) activity.findTopStackZFragment();
		RichEditor editor = report.getView().findViewById(R.id.richeditor);
		doubleTap(editor);
		// A double tap on an empty report must open no dialog and must leave the report on top.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertNull("an empty report shows nothing", ShadowDialog.getLatestDialog());
		assertTrue(activity.findTopStackZFragment() == report);

		pageReports(editor, "Slept <i>well</i>");
		doubleTap(editor);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertTrue(activity.findTopStackZFragment() == report);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup content = dialog.findViewById(android.R.id.content);
		TextView text = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
		// The dialog's TextView holds the text without markup, so "Slept <i>well</i>" shows as
		// "Slept well".
		assertEquals("Slept well", text.getText().toString());
	}
}
