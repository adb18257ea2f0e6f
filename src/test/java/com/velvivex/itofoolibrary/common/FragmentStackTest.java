/*
 * Robolectric tests of how BaseReflectActivity hosts fragments: it is started from an intent that
 * names a fragment class, tag and arguments, and then screens are pushed over it and popped off
 * again. Screen is a minimal ZFragment whose title is its "name" argument, so the title bar tells
 * which screen is on top. open builds the launching intent through a throwaway activity and sets
 * up the real activity from that intent.
 */
package com.velvivex.itofoolibrary.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;


import com.velvivex.itofoolibrary.BaseReflectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** The fragment stack of the library's activities: open by class, push, back, jobs on resume. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FragmentStackTest
{
	/**
	 * Has an empty FrameLayout as its view; only its back button and its title take part in the
	 * tests.
	 */
	public static class Screen extends ZFragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return new FrameLayout(getContext());
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			setBackButton();
			// The title is the "name" argument, which the tests compare with the title bar's text.
			setCustomTitle(requireArguments().getString("name"));
		}
	}

	static Bundle named(String name)
	{
		Bundle args = new Bundle();
		args.putString("name", name);
		return args;
	}

	static Screen screen(String name)
	{
		Screen s = new Screen();
		s.setArguments(named(name));
		return s;
	}

	static ActivityController<BaseReflectActivity> open(String name)
	{
		return open(Screen.class, name);
	}

	/**
	 * startReflectActivity is called from a plain activity only to get the intent it starts;
	 * Robolectric records that intent instead of launching it, so it is read back and a
	 * BaseReflectActivity is built and set up from it.
	 */
	static ActivityController<BaseReflectActivity> open(Class<?> clz, String name)
	{
		BaseReflectActivity.ReflectData data = new BaseReflectActivity.ReflectData();
		data.clz = clz;
		data.tag = "root";
		data.args = named(name);
		BaseReflectActivity.startReflectActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get(), data);
		Intent started = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(BaseReflectActivity.class, started).setup();
	}

	@Test
	public void reflectActivityOpensTheGivenFragment()
	{
		BaseReflectActivity activity = open("root").get();
		ZFragment top = activity.findTopStackZFragment();
		assertTrue(top instanceof Screen);
		assertEquals("root", top.getTag());
		assertEquals("root", top.requireArguments().getString("name"));
		assertEquals("root", activity.getTitleBarTitle().getText().toString());
	}

	@Test
	public void pushThenBackButtonPopsAndRootBackFinishes()
	{
		BaseReflectActivity activity = open("root").get();
		ZFragment root = activity.findTopStackZFragment();

		activity.pushZFragment(screen("second"));
		// Fragment transactions are posted to the main looper, so it is idled before the new top
		// is read.
		ShadowLooper.idleMainLooper();
		ZFragment second = activity.findTopStackZFragment();
		assertEquals("second", second.requireArguments().getString("name"));
		assertFalse(root.isResumed());
		assertEquals("second", activity.getTitleBarTitle().getText().toString());

		// A job for the covered screen waits until it is on top again.
		final ArrayList<String> ran = new ArrayList<>();
		// The job is queued on the covered root and must not run while the second screen is on
		// top.
		root.runOnResume(new BaseFragment.DoItOnResume()
		{
			@Override
			public void doIt()
			{
				ran.add("job");
			}
		});
		assertTrue(ran.isEmpty());

		// Back pops the second screen, which resumes the root and runs its queued job exactly
		// once.
		activity.getBackButton().performClick();
		ShadowLooper.idleMainLooper();
		assertSame(root, activity.findTopStackZFragment());
		assertEquals(1, ran.size());
		assertEquals("root", activity.getTitleBarTitle().getText().toString());

		// With only the root left, back finishes the activity instead of popping.
		activity.getBackButton().performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pushOverAFragmentThatIsNoZFragmentAndBack()
	{
		// The root is a plain androidx Fragment, so once the pushed screen is popped there is no
		// ZFragment on top and back pops without finishing the activity.
		BaseReflectActivity activity = open(androidx.fragment.app.Fragment.class, "plain").get();

		activity.pushZFragment(screen("second"));
		ShadowLooper.idleMainLooper();
		assertEquals("second", activity.findTopStackZFragment().requireArguments().getString("name"));

		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertNull(activity.findTopStackZFragment());
		assertFalse(activity.isFinishing());
	}
}
