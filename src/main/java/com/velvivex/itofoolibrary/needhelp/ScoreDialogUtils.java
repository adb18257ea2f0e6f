/*
 * Both dialogs keep their outcome in SPUtility preferences, so each returns without showing
 * anything once its flag is set. The terms dialog cannot be cancelled: agreeing stores the flag,
 * and disagreeing finishes the activity. timerScoreDialog must be called more than once: the first
 * call only records the start time, and a later call shows the invitation once enough time has
 * passed.
 */
package com.velvivex.itofoolibrary.needhelp;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.SPUtility;

/**
 * Two dialogs of first use: the terms of use and privacy policy, until the user agrees (leaving
 * the app otherwise), and, once the app has been in use for a while, an invitation to rate it in
 * the app store (asked once).
 */
public class ScoreDialogUtils
{
	/**
	 * Preference keys. Changing them would lose the stored agreement, start time and asked flag.
	 */
	static final String KEY_TERMS_AGREED = "use_terms_agreed";
	static final String KEY_FIRST_USE = "score_first_use";
	static final String KEY_SCORE_ASKED = "score_asked";
	private static final String TAG_TERMS = "use_terms_dialog";
	private static final String TAG_SCORE = "score_dialog";

	/** Shows the terms of use and privacy policy unless the user agreed to them before. */
	public static void showUseTermsDialog(final FragmentActivity activity)
	{
		// Also skipped while a terms dialog is already added under its tag, so repeated calls do
		// not stack dialogs.
		if (activity == null || SPUtility.getBoolean(KEY_TERMS_AGREED)
				|| activity.getSupportFragmentManager().findFragmentByTag(TAG_TERMS) != null)
			return;
		final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_use_terms_settings);
		// Not cancellable, so back or a tap outside cannot dismiss it without a choice.
		dlg.setCancelable(false);
		dlg.setListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.getId() == R.id.terms_agree_settings)
				{
					SPUtility.putBoolean(KEY_TERMS_AGREED, true);
					dlg.dismiss();
				}
				else if (v.getId() == R.id.terms_disagree_settings)
				{
					dlg.dismiss();
					// The agree flag stays unset, so the next call shows the dialog again.
					activity.finish();
				}
			}
		});
		dlg.show(activity.getSupportFragmentManager(), TAG_TERMS);
	}

	/**
	 * The first call keeps the time of first use; once delay milliseconds have passed since, the
	 * rating invitation is shown, once.
	 */
	public static void timerScoreDialog(final Fragment fragment, long delay)
	{
		if (SPUtility.getBoolean(KEY_SCORE_ASKED))
			return;
		// kept in seconds, as the device settings keep ints
		long now = System.currentTimeMillis() / 1000;
		long firstUse = SPUtility.getInt(KEY_FIRST_USE, 0);
		// 0 means no start time has been stored yet, so this call only records it and returns.
		if (firstUse == 0)
		{
			SPUtility.putInt(KEY_FIRST_USE, (int) now);
			return;
		}
		// With delay 259,200,000 ms, a first use 200,000 s ago gives 200,000,000 ms, which is less
		// than delay, so this returns. At 300,000 s the invitation is shown.
		if ((now - firstUse) * 1000 < delay || fragment.getActivity() == null || fragment.getParentFragmentManager().isStateSaved())
			return;
		// Set before showing, so the invitation is offered once even if the user dismisses it
		// without choosing.
		SPUtility.putBoolean(KEY_SCORE_ASKED, true);
		final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_score_app);
		dlg.setListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.getId() == R.id.btn_score)
				{
					dlg.dismiss();
					PackageUtility.launchAppDetail(v.getContext(), null);
				}
				else if (v.getId() == R.id.btn_score_cancel)
					dlg.dismiss();
			}
		});
		dlg.show(fragment.getParentFragmentManager(), TAG_SCORE);
	}
}
