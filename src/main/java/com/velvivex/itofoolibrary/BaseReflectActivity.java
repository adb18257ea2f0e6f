/*
 * Starts a screen that hosts a single fragment. ReplyInfo is not involved: ReflectData is packed
 * into intent extras by toIntent, and onCreate reads them back and builds the fragment by class
 * name through the fragment manager's factory. The fragment is added only on a fresh start, so
 * after a recreation the restored one is kept. Subclasses fix the fragment by overriding
 * getFragmentClassName. Their callers pass arguments under "args", which getFragmentArguments
 * reads when EXTRA_ARGS is absent.
 */
package com.velvivex.itofoolibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;

/** An activity that hosts one fragment, named by class in its intent, as the root of its stack. */
public class BaseReflectActivity extends ActionBarBaseActivity
{
	/**
	 * Extra keys written by ReflectData.toIntent and read back in onCreate and in the two getters
	 * below.
	 */
	static final String EXTRA_CLASS = "reflect_class";
	static final String EXTRA_TAG = "reflect_tag";
	static final String EXTRA_ARGS = "reflect_args";
	static final String EXTRA_GALLERY = "reflect_gallery";

	/** What the activity opens: the fragment's class, its tag and its arguments. */
	public static class ReflectData
	{
		public Class<?> clz;
		public String tag;
		public Bundle args;
		/** Shows the fragment full screen, without the title bar. */
		public boolean gallery;

		public static ReflectData createGalleryActivity()
		{
			ReflectData data = new ReflectData();
			data.gallery = true;
			return data;
		}

		Intent toIntent(Activity activity)
		{
			Intent intent = new Intent(activity, BaseReflectActivity.class);
			// clz must be set: only its name travels in the intent, and a null clz throws here.
			intent.putExtra(EXTRA_CLASS, clz.getName());
			intent.putExtra(EXTRA_TAG, tag);
			intent.putExtra(EXTRA_ARGS, args);
			intent.putExtra(EXTRA_GALLERY, gallery);
			return intent;
		}
	}

	public static void startReflectActivity(Activity activity, ReflectData data)
	{
		activity.startActivity(data.toIntent(activity));
	}

	/** The result comes back to the fragment's onActivityResult. */
	public static void startReflectActivityForResult(Fragment fragment, int requestCode, ReflectData data)
	{
		fragment.startActivityForResult(data.toIntent(fragment.requireActivity()), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_stack);
		Intent intent = getIntent();
		// The bar is hidden only when gallery mode was asked for and the activity has a framework
		// action bar.
		if (intent.getBooleanExtra(EXTRA_GALLERY, false) && getActionBar() != null)
		{
			hideActionBar();
		}
		// After a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null)
		{
			String className = getFragmentClassName();
			// The factory loads the class by name and calls its no-argument constructor; an
			// unknown class name makes instantiate throw.
			Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), className);
			fragment.setArguments(getFragmentArguments());
			String tag = intent.getStringExtra(EXTRA_TAG);
			// Without a tag the class name serves as the tag, so a fragment of class a.B is found
			// later under "a.B".
			getSupportFragmentManager().beginTransaction()
					.add(R.id.framelayout_fragment, fragment, tag != null ? tag : className)
					.commit();
		}
	}

	/** The class of the fragment to host; the activities that host one kind of fragment override it. */
	protected String getFragmentClassName()
	{
		return getIntent().getStringExtra(EXTRA_CLASS);
	}

	/** The hosted fragment's arguments; the fixed-fragment activities take them from the extra "args". */
	protected Bundle getFragmentArguments()
	{
		Bundle args = getIntent().getBundleExtra(EXTRA_ARGS);
		// EXTRA_ARGS wins. When it is absent, as for an EditPhotoActivity started with "args",
		// that bundle is used. The result is null when neither is set.
		return args != null ? args : getIntent().getBundleExtra("args");
	}
}
