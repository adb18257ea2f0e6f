/*
 * Builds the account security screen from account_security_settings and leaves the reset action to
 * subclasses. onViewCreated binds the four protected views and sends taps on the reset row to
 * jumpResetPassword. onDestroyView clears them before the base class runs, so subclasses may use
 * them only between those two calls, and only after calling super.onViewCreated. The
 * delete-community views are bound here but given no behaviour, so any behaviour for them comes
 * from a subclass.
 */
package com.velvivex.itofoolibrary.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;

/**
 * The account security screen: a row to reset the password (jumpResetPassword, which the app
 * gives) and a row to leave the community, hidden until the app shows it. The rows are fields
 * bound from the layout, named as in it.
 */
public abstract class AccountSecurityFragment extends ZFragment
{
	protected LinearLayout ll_reset_password;
	protected LinearLayout ll_delete_community;
	protected TextView tv_delete_community;
	protected View line_delete_community;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.account_security_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setCustomTitle(R.string.setting_account_security_settings);
		setBackButton();

		ll_reset_password = view.findViewById(R.id.ll_reset_password);
		ll_delete_community = view.findViewById(R.id.ll_delete_community);
		tv_delete_community = view.findViewById(R.id.tv_delete_community);
		line_delete_community = view.findViewById(R.id.line_delete_community);

		ll_reset_password.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				jumpResetPassword();
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		// Drops the references so the fragment holds none of the destroyed view hierarchy after
		// its view is gone.
		ll_reset_password = null;
		ll_delete_community = null;
		tv_delete_community = null;
		line_delete_community = null;
		super.onDestroyView();
	}

	/** Opens the screen that resets the password. */
	public abstract void jumpResetPassword();
}
