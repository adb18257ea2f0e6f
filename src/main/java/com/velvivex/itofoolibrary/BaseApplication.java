/*
 * Base of the apps' Application. onCreate records the shared instance and decides whether this is
 * the main process; only there does it call the app's hooks, which register event editors, create
 * data holders and add modules. A lifecycle tracker keeps the live activities in creation order
 * and counts started activities to report foreground and background changes. It counts started
 * main activities separately. Subclasses supply the screens and the hooks.
 */
package com.velvivex.itofoolibrary;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.event.EventUIEditor;
import com.velvivex.itofoolibrary.home.BabyProfileFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The application of the apps built on the library: process setup, the list of live activities,
 * foreground and background changes, and the hooks that each app fills in.
 */
public abstract class BaseApplication extends Application
{
	private static final String TAG = "BaseApplication";

	/**
	 * Set in onCreate, so sharedApplication returns null before the Application has been created.
	 */
	private static BaseApplication sInstance;

	/** Set once the push service was created in this process. */
	protected static boolean sPushInitialized = false;

	/** True in the app's own process, false in its service processes. */
	protected boolean mIsMainProcess;
	/** Set by onConfigurationChanged when the locale changed; mLocaleForeground tells whether an activity was shown then. */
	protected boolean mLocaleChanged;
	protected boolean mLocaleForeground;
	protected EventUIEditor mEventUICreator;

	private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	/** Live activities, oldest first. */
	private final ArrayList<Activity> mActivities = new ArrayList<>();
	/**
	 * Counts activities between onStart and onStop; when it goes from 0 to 1 changeToForeground
	 * runs, and when it goes from 1 to 0 changeToBackground runs.
	 */
	private int mStartedCount;
	private int mMainActivityActiveCount;
	private Locale mLocale;
	private java.lang.Process mLogProcess;

	public static BaseApplication sharedApplication()
	{
		return sInstance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before the hooks below, so the hooks can already use sharedApplication.
		sInstance = this;
		// The main process is the one named after the package; processes with other names skip the
		// hooks but still track activities.
		mIsMainProcess = getPackageName().equals(getProcessName());
		// The first locale is kept so that onConfigurationChanged can tell a locale change apart
		// from other configuration changes.
		mLocale = getResources().getConfiguration().getLocales().get(0);
		registerActivityLifecycleCallbacks(new ActivityTracker());
		if (mIsMainProcess)
		{
			registerEventCreator();
			initializeInstances();
			addModuleApplication();
		}
	}

	@Override
	public void onTerminate()
	{
		if (mLogProcess != null)
		{
			mLogProcess.destroy();
			mLogProcess = null;
		}
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Locale locale = newConfig.getLocales().get(0);
		// Only the first locale of the list is compared.
		mLocaleChanged = !locale.equals(mLocale);
		mLocaleForeground = mStartedCount > 0;
		mLocale = locale;
	}

	/** Copies this process's log to fileName in the app's files directory. */
	public void directLog2File(String fileName)
	{
		File dir = getExternalFilesDir(null);
		// Falls back to the internal files directory when getExternalFilesDir gives null, as it
		// does when external storage is unavailable.
		File file = new File(dir != null ? dir : getFilesDir(), fileName);
		try
		{
			// logcat runs as a separate process, filtered to this pid, and writes until it is
			// destroyed; its handle is kept so onTerminate can stop it.
			mLogProcess = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time", "--pid=" + Process.myPid(), "-f", file.getAbsolutePath()});
		}
		catch (Exception e)
		{
			Log.e(TAG, "directLog2File: " + e);
		}
	}

	public Handler getMainThreadHandler()
	{
		return mMainThreadHandler;
	}

	public EventUIEditor getEventUICreator()
	{
		return mEventUICreator;
	}

	/** The number of live activities. */
	public int getActivityCount()
	{
		return mActivities.size();
	}

	/** The number of main activities that are started (between onStart and onStop). */
	public int getMainActivityActiveCount()
	{
		return mMainActivityActiveCount;
	}

	/** The newest live activity, or null. */
	public Activity getTopActivity()
	{
		return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
	}

	/** The newest live activity of the class, or null. */
	public <T extends Activity> T getActivityByClass(Class<T> clz)
	{
		// The search runs from the newest activity, so with two instances of a class the later one
		// is returned.
		for (int i = mActivities.size() - 1; i >= 0; i--)
		{
			Activity activity = mActivities.get(i);
			if (clz.isInstance(activity))
			{
				return clz.cast(activity);
			}
		}
		return null;
	}

	public void finishAllActivity()
	{
		// Iterates over a copy because onActivityDestroyed removes entries from mActivities.
		for (Activity activity : new ArrayList<>(mActivities))
		{
			activity.finish();
		}
	}

	/** Called when an activity is resumed or paused; apps add their per-activity work. */
	public void onActivityResumed(Activity activity)
	{
	}

	public void onActivityPaused(Activity activity)
	{
	}

	/** The app comes to the foreground with this activity. */
	protected abstract void changeToForeground(Activity activity);

	/** The app leaves the foreground with this activity. */
	protected abstract void changeToBackground(Activity activity);

	public abstract Class getMainActivityClass();

	public abstract int getLaunchDrawable();

	public abstract IStrategy getStrategy();

	public abstract boolean isApplicationGuardianCare();

	public boolean getEnableLog()
	{
		return false;
	}

	/** Sets mEventUICreator, the editors of the event types the app knows. */
	public abstract void registerEventCreator();

	/** Creates the app's shared data holders. */
	public abstract void initializeInstances();

	/** Sets up the app's extra modules. */
	public abstract void addModuleApplication();

	public abstract BabyProfileFragment createBabyProfileFragment(int babyId);

	public abstract void openEventActivity(BaseFragment fragment, JSONObject search, boolean editMode);

	public abstract void openKeyEventActivity(BaseFragment fragment, JSONObject search);

	public abstract void openWebViewApp(BaseFragment fragment, JSONObject info, ArrayList<Integer> ids);

	public abstract void openNativeApp(BaseFragment fragment, JSONObject info);

	private class ActivityTracker implements ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
			mActivities.add(activity);
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
			if (isMainActivity(activity))
			{
				mMainActivityActiveCount++;
			}
			// Example: A opens B. B starts (count 2) before A stops (count 1), so the count never
			// passes through 0 and no background change is reported.
			if (mStartedCount++ == 0)
			{
				changeToForeground(activity);
			}
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
			BaseApplication.this.onActivityResumed(activity);
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			BaseApplication.this.onActivityPaused(activity);
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			// Each start of a main activity is paired with this stop, so the count stays equal to
			// the number of started main activities.
			if (isMainActivity(activity))
			{
				mMainActivityActiveCount--;
			}
			if (--mStartedCount == 0)
			{
				changeToBackground(activity);
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
			// Removal keeps the list to live activities only; each activity was added once in
			// onActivityCreated.
			mActivities.remove(activity);
		}

		private boolean isMainActivity(Activity activity)
		{
			Class<?> main = getMainActivityClass();
			// A null main class makes no activity count as main.
			return main != null && main.isInstance(activity);
		}
	}
}
