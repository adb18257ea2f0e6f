/*
 * Shows one of two alert dialogs by message id, each under its own fragment tag. show skips the
 * dialog when the activity is missing or finishing, or when its state is already saved, since
 * showing a fragment after that throws. It also skips it when a dialog with that tag is already
 * added, so repeated calls show it only once.
 */
package com.velvivex.itofoolibrary.needhelp;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;

/**
 * The tips a trial account (Network.getTrial() == 1) gets: that it is a trial, and that a function
 * it asked for needs a registered unit account.
 */
public class CommunityTrailUtils
{
	private static final String TAG_APPLY_TIPS = "trial_apply_tips";
	private static final String TAG_TRIAL_TIPS = "trial_tips";

	/** The function is not open to trial accounts: a unit account is needed. */
	public static void showApplyTipsDialog(FragmentActivity activity)
	{
		show(activity, R.string.trial_apply_tips_settings, TAG_APPLY_TIPS);
	}

	/** The account is a trial account, with sample data, and how to get a unit account. */
	public static void showTrialTipsDialog(FragmentActivity activity)
	{
		show(activity, R.string.trial_tips_settings, TAG_TRIAL_TIPS);
	}

	private static void show(FragmentActivity activity, int msgId, String tag)
	{
		if (activity == null || activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved())
			return;
		// The tag check stops a second copy from appearing while the first is still shown.
		if (activity.getSupportFragmentManager().findFragmentByTag(tag) != null)
			return;
		ZDialogFragment.ZAlertViewFragment.newInstance(msgId).show(activity.getSupportFragmentManager(), tag);
	}
}
