/*
 * Exports a report PDF from a local StandInServer through ExportHelper and checks the intent
 * handed to another app. A head account logs in, and reportUrl asks the report endpoint for the
 * file's path. exportWith passes that URL, the PDF type and a day to downLoadFileWithTypeUrl, then
 * pumps the looper until the screen's activity starts something or a delegate reports a failure.
 * The open delegate yields a view intent on the file, and the send delegate a chooser that wraps a
 * send intent. Both Uris are read back through the content resolver.
 */
package com.velvivex.itofoolibrary.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.StandInLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The export of a report: the PDF the server makes is downloaded, named after the child and the
 * day, and handed to the open delegate (a viewer) or the send delegate (a chooser).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExportHelperTest
{
	/**
	 * An empty ZFragment gives ExportHelper a fragment with a running activity to start intents
	 * from.
	 */
	public static class Screen extends ZFragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return new FrameLayout(getContext());
		}
	}

	static class Helper extends ExportHelper
	{
		final ArrayList<Integer> failures = new ArrayList<>();

		Helper(ZFragment fragment)
		{
			// The 101 given here appears as the prefix of the exported file name, as the view test
			// checks.
			super(fragment, 101, true);
		}

		/**
		 * Inner classes, so both delegates write into the enclosing Helper's failures list and
		 * exportWith can stop waiting on either outcome.
		 */
		class Open extends ExportOpenFileDelegate
		{
			@Override
			public void onExportFileFailed(int result)
			{
				failures.add(result);
			}
		}

		class Send extends ExportSendFileDelegate
		{
			@Override
			public void onExportFileFailed(int result)
			{
				failures.add(result);
			}
		}
	}

	private StandInServer server;

	@Before
	public void setUp() throws Exception
	{
		// FileProvider keeps each authority's roots in a static cache; every test has another data dir
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		server = StandInServer.start();
		Network.initialize(RuntimeEnvironment.getApplication());
		StandInLogin.logIn("head@standin.test", "head123");
	}

	@After
	public void tearDown()
	{
		Network.getInstance().logout();
		server.stop();
	}

	private ZFragment openScreen()
	{
		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.clz = Screen.class;
		data.tag = "root";
		data.args = new Bundle();
		BaseReflectActivity.startReflectActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get(), data);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		BaseReflectActivity activity = Robolectric.buildActivity(BaseReflectActivity.class, started).setup().get();
		return (ZFragment) activity.getSupportFragmentManager().findFragmentByTag("root");
	}

	/** The url of today's report of an event, as the report screen asks for it. */
	private String reportUrl() throws InterruptedException
	{
		final String[] url = {null};
		final boolean[] done = {false};
		ArrayList<Pair<String, Object>> query = new ArrayList<>();
		query.add(new Pair<String, Object>("id", 5001));
		Network.getInstance().jsonCommunityAppGet(1, Network.getInstance().getDomainSSLService() + "/v1/event/stat/todayreport/", query,
				(id, json, error) -> {
					// The server returns a path in url, which is joined to the SSL domain service
					// address to form the download URL; a missing url leaves only the address.
					url[0] = Network.getInstance().getDomainSSLService() + Network.parseJSONObject(json).optString("url");
					done[0] = true;
				});
		StandInLogin.idleUntil(() -> done[0]);
		return url[0];
	}

	private Intent exportWith(ZFragment screen, Helper helper, ExportHelper.ExportFileDelegate delegate) throws Exception
	{
		// A cleared UTC calendar holds only the date. Month 11 is December because Calendar counts
		// months from 0, so the file name shows 1214 for the 14th of that month.
		GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		day.clear();
		day.set(2026, 11, 14);
		helper.setOnExportDelegate(delegate);
		// The second slot of the array is null, so only one day is given.
		helper.downLoadFileWithTypeUrl(reportUrl(), ExportHelper.TYPE_PDF, new GregorianCalendar[]{day, null});
		long end = System.currentTimeMillis() + 10000;
		Intent intent = null;
		// Stops on a started intent, a reported failure or the 10 second limit. Failures are
		// asserted first, so a failure is reported as such rather than as a missing intent.
		while (intent == null && helper.failures.isEmpty() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(screen.requireActivity()).getNextStartedActivity();
			Thread.sleep(5);
		}
		assertEquals(0, helper.failures.size());
		assertNotNull("no app was started", intent);
		return intent;
	}

	private static String head(Uri uri) throws Exception
	{
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri))
		{
			// Only the start of the file is needed to see the %PDF header.
			byte[] b = new byte[8];
			int n = in.read(b);
			return new String(b, 0, n, "US-ASCII");
		}
	}

	@Test
	public void theReportIsOpenedInAViewerOrSentThroughAChooser() throws Exception
	{
		ZFragment screen = openScreen();
		Helper helper = new Helper(screen);

		Intent view = exportWith(screen, helper, helper.new Open());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The name is the 101 prefix, an underscore, the day as year, month and day digits, and
		// the .pdf suffix.
		assertTrue(view.getData().toString().endsWith("101_20261214.pdf"));
		assertTrue(head(view.getData()).startsWith("%PDF"));

		// The same helper is reused: setOnExportDelegate swaps in the send delegate, and the
		// report is downloaded again.
		Intent chooser = exportWith(screen, helper, helper.new Send());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(head(stream).startsWith("%PDF"));
	}
}
