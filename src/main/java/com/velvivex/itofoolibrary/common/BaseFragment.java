/*
 * Base fragment that can put work off until it is resumed. runOnResume runs a job at once or
 * queues it, addDoItOnResumeJob always queues, and onResume drains the queue in order.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class BaseFragment extends Fragment
{
	/** A job that waits until the fragment is resumed. */
	/** A job for the next onResume; a Runnable too, so that Kotlin screens can pass a lambda. */
	public interface DoItOnResume extends Runnable
	{
		void doIt();

		@Override
		default void run()
		{
			// Lets the queue hold plain Runnables, with a DoItOnResume running through doIt.
			doIt();
		}
	}

	/** Receives the result of a fragment that was opened for a result. */
	public interface Callback
	{
		void onFragmentResult(int requestCode, int resultCode, Intent data);
	}

	protected final ArrayList<Runnable> mDoItOnResumeJobs = new ArrayList<>();

	public ActionBarBaseActivity getActionBarBaseActivity()
	{
		FragmentActivity activity = getActivity();
		// Null when the fragment is detached or hosted by another activity type.
		return activity instanceof ActionBarBaseActivity ? (ActionBarBaseActivity) activity : null;
	}

	/**
	 * Runs the job at once while the fragment is resumed; otherwise it is queued and runs, in the
	 * order queued, on the next onResume.
	 */
	public void runOnResume(Runnable job)
	{
		if (isResumed())
		{
			job.run();
		}
		else
		{
			mDoItOnResumeJobs.add(job);
		}
	}

	public void addDoItOnResumeJob(DoItOnResume job)
	{
		// Queues even while the fragment is resumed, so the job waits for the next onResume.
		mDoItOnResumeJobs.add(job);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Jobs queued while these run go to the next round.
		ArrayList<Runnable> jobs = new ArrayList<>(mDoItOnResumeJobs);
		mDoItOnResumeJobs.clear();
		for (Runnable job : jobs)
		{
			job.run();
		}
	}
}
