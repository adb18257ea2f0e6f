/*
 * Clicks the check-for-update settings row against a local StandInServer and reads
 * Network.hasNewVersion after each answer. Screen is an empty ZFragment that BaseReflectActivity
 * hosts, so the row has a live fragment to work in. The row is subclassed to count
 * setBageSettingTab calls, and clickAndWait takes one more call as the sign that the server's
 * answer was handled. SettingEndpoints.publishVersion sets what the server offers; tearDown clears
 * it and the shared hasNewVersion flag so the next test starts with no update.
 */
package com.velvivex.itofoolibrary.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.standin.SettingEndpoints;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.network.SystemInfo;
import com.velvivex.toddlercare.StandInLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The settings row "check for update" asks the server: no update unless a newer version is out,
 * and then Network.hasNewVersion and the tab badges are set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CheckUpdateTest
{
	public static class Screen extends ZFragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// The row needs a live fragment but no layout, so an empty FrameLayout is enough.
			return new FrameLayout(getContext());
		}
	}

	private StandInServer server;
	private int badgeRefreshes;

	@Before
	public void setUp() throws Exception
	{
		server = StandInServer.start();
		Network.initialize(RuntimeEnvironment.getApplication());
		Network.setSystemInfo(new SystemInfo(RuntimeEnvironment.getApplication()));
		StandInLogin.logIn("teacher@standin.test", "teacher123");
	}

	@After
	public void tearDown()
	{
		SettingEndpoints.publishVersion(null);
		Network.getInstance().hasNewVersion = false;
		Network.getInstance().logout();
		server.stop();
	}

	private SItemCheckUpdate openRow()
	{
		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.clz = Screen.class;
		data.tag = "root";
		data.args = new Bundle();
		BaseReflectActivity.startReflectActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get(), data);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		BaseReflectActivity activity = Robolectric.buildActivity(BaseReflectActivity.class, started).setup().get();
		// The fragment is found by the tag set in data.
		ZFragment screen = (ZFragment) activity.getSupportFragmentManager().findFragmentByTag("root");
		return new SItemCheckUpdate(screen)
		{
			@Override
			public void setBageSettingTab()
			{
				// Counts instead of refreshing badges, so each handled answer can be observed; the
				// row calls this after every check, whether or not an update exists.
				badgeRefreshes++;
			}
		};
	}

	private void clickAndWait(SItemCheckUpdate row) throws InterruptedException
	{
		int before = badgeRefreshes;
		row.onClick();
		// Idles the looper for up to 10 seconds, with 5 ms sleeps, until the count moves.
		long end = System.currentTimeMillis() + 10000;
		while (badgeRefreshes == before && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Exactly one refresh per click; two would mean the answer was handled twice.
		assertEquals(before + 1, badgeRefreshes);
	}

	@Test
	public void theServerOffersNoUpdateUntilANewerVersionIsOut() throws Exception
	{
		SItemCheckUpdate row = openRow();
		// mDetail shows the installed version, which the published versions below are compared
		// against.
		assertEquals("12.20.0", row.mDetail);

		clickAndWait(row);
		// With nothing published, the server offers no update.
		assertFalse(Network.getInstance().hasNewVersion);

		SettingEndpoints.publishVersion("12.20.0");
		clickAndWait(row);
		assertFalse("the same version is no update", Network.getInstance().hasNewVersion);

		// Only a strictly newer version, 12.21.0 against the installed 12.20.0, sets
		// hasNewVersion.
		SettingEndpoints.publishVersion("12.21.0");
		clickAndWait(row);
		assertTrue(Network.getInstance().hasNewVersion);
	}
}
