/*
 * Base of the app's main activity. onCreate lays out the fragment stack, subscribes to network
 * notifications and to the loginOK key, and shows the splash on a fresh start; onDestroy
 * unsubscribes. Login changes swap the stack between home, the login screen and a choice of unit.
 * Session, authentication and protocol alerts are each shown as a single dialog found by its tag.
 */
package com.velvivex.itofoolibrary;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's main activity: it starts on the splash, then shows login or home as the login state
 * says, holds the fragment stack, and hears the network's notifications.
 */
public abstract class BaseMainActivity extends ActionBarBaseActivity
{
	private static final String TAG_SESSION_ALERT = "session_status_alert";
	private static final String TAG_AUTHENTICATION_ERROR = "authentication_error";
	private static final String TAG_PROTOCOL_VERSION = "require_high_protocol_version";

	/** A session status that came while no screen could show it; shown on the next resume. */
	protected int sessionKickoutStatus;

	private ISelectCommunity mSelectCommunity;

	private final Network.OnNotificationObserver mNotificationObserver = new Network.OnNotificationObserver()
	{
		@Override
		public void onNotification(final String name, final Object data)
		{
			// The work is posted to the UI thread and dropped if the activity is destroyed before
			// it runs.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isDestroyed())
					{
						BaseMainActivity.this.onNotification(name, data);
					}
				}
			});
		}
	};

	/**
	 * A login or logout while the screen is in front switches between home and the login screen;
	 * a login that supervises units ("communityids" {"supermanager":[ids]}) first picks the unit.
	 */
	private final Network.OnVariableChangeObserver mLoginObserver = new Network.OnVariableChangeObserver()
	{
		@Override
		public void onKeyChangedListener(String key, final JSONObject value)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A change that arrives while the activity is not resumed is ignored, and the
					// screen stays as it was.
					if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
					{
						// Example: the value {"communityids":{"supermanager":[4]}}, with a
						// receiver set, clears the stack and hands the value to the receiver; an
						// empty or missing list goes to onLoginOkChanged instead.
						JSONArray units = Network.parseJSONArrayValue(Network.parseJSONObjectValue(value, "communityids"), "supermanager");
						if (mSelectCommunity != null && units != null && units.length() > 0)
						{
							popAllStackFragments();
							mSelectCommunity.selectCommunity(value);
						}
						else
						{
							onLoginOkChanged();
						}
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_stack);
		// Both observers are removed again in onDestroy, in the same pairs.
		Network.getInstance().addNotificationObserver(mNotificationObserver);
		Network.getInstance().addObserverForKey("loginOK", mLoginObserver);
		// After a recreation the fragment manager brings back the screens.
		if (savedInstanceState == null)
		{
			showSplashFragment();
		}
	}

	@Override
	protected void onDestroy()
	{
		Network.getInstance().removeNotificationObserver(mNotificationObserver);
		Network.getInstance().removeObserverForKey("loginOK", mLoginObserver);
		super.onDestroy();
	}

	public abstract void showSplashFragment();

	public abstract void showOnlineFragment(boolean animation);

	protected abstract void showLoginFragment(boolean animation);

	/** A named network notification: "ToddlerSessionStatus", "ToddlerAuthenticationError", ... */
	public abstract void onNotification(String notification, Object object);

	/** Shows home when logged in, the login screen otherwise; the splash ends here too. */
	public void onLoginOkChanged()
	{
		// The stack is cleared first, so the new screen is the only one, whichever way the login
		// went.
		popAllStackFragments();
		if (Network.getInstance().isLoginOK())
		{
			showOnlineFragment(true);
		}
		else
		{
			showLoginFragment(true);
		}
	}

	/** The receiver of the community the user chooses to switch to. */
	public void setISelectCommunity(ISelectCommunity selectCommunity)
	{
		mSelectCommunity = selectCommunity;
	}

	/** Closes every dialog the activity shows. */
	public void dismissDialogFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		for (Fragment fragment : fm.getFragments())
		{
			// dismissAllowingStateLoss also works after the state has been saved, where dismiss
			// would throw.
			if (fragment instanceof DialogFragment)
			{
				((DialogFragment) fragment).dismissAllowingStateLoss();
			}
		}
	}

	/**
	 * The session ended (status 1: the account signed in elsewhere; other: it expired). OK takes
	 * the user to the login screen.
	 */
	public void showSessionStatusAlert(ZFragment top, int status)
	{
		FragmentManager fm = getSupportFragmentManager();
		// Showing a dialog after the state is saved would throw, and an alert already shown under
		// this tag is not shown a second time.
		if (fm.isStateSaved() || fm.findFragmentByTag(TAG_SESSION_ALERT) != null)
		{
			return;
		}
		ZDialogFragment.ZAlertDialogFragment dlg = ZDialogFragment.ZAlertDialogFragment.newInstance(
				status == 1 ? R.string.session_kickout : R.string.session_expired,
				new ZDialogFragment.OnDialogButtonClickListener()
				{
					@Override
					public void doPositiveClick()
					{
						// Both buttons do the same thing, and setCancelable(false) below leaves
						// them as the only way to close the alert.
						toLoginIfLoggedOut();
					}

					@Override
					public void doNegativeClick()
					{
						toLoginIfLoggedOut();
					}
				});
		dlg.setCancelable(false);
		dlg.show(fm, TAG_SESSION_ALERT);
	}

	void toLoginIfLoggedOut()
	{
		// If the user logged in again while the alert was up, nothing changes; while the state is
		// saved, the fragment stack is not touched.
		if (!Network.getInstance().isLoginOK() && !getSupportFragmentManager().isStateSaved())
		{
			popAllStackFragments();
			showLoginFragment(true);
		}
	}

	/** The server changed the user's rights; shown once at a time. */
	public void showAuthenticationError(int msgId, ZDialogFragment.OnDialogButtonClickListener listener)
	{
		showSingleAlert(msgId, listener, TAG_AUTHENTICATION_ERROR);
	}

	/** The server needs a newer app. */
	public void showRequireHighProtocolVersion(int msgId, ZDialogFragment.OnDialogButtonClickListener listener)
	{
		showSingleAlert(msgId, listener, TAG_PROTOCOL_VERSION);
	}

	private void showSingleAlert(int msgId, ZDialogFragment.OnDialogButtonClickListener listener, String tag)
	{
		FragmentManager fm = getSupportFragmentManager();
		// Same guard as the session alert: one dialog per tag, and none once the state is saved.
		if (fm.isStateSaved() || fm.findFragmentByTag(tag) != null)
		{
			return;
		}
		ZDialogFragment.ZAlertDialogFragment.newInstance(msgId, listener).show(fm, tag);
	}
}
