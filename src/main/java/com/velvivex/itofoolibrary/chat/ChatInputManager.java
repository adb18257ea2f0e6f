/*
 * Holds the panel view and the fragment it asks to hide the keyboard; the panel's visibility is
 * the only state, and isAdditionalShown reads it back.
 */
package com.velvivex.itofoolibrary.chat;

import android.view.View;

/**
 * Switches the input box between the keyboard and its additional panel (photos). Back closes an
 * open panel before it closes the screen.
 */
public class ChatInputManager
{
	private final ChatIMEFragment mFragment;
	private final View mAdditional;

	ChatInputManager(ChatIMEFragment fragment, View additional)
	{
		mFragment = fragment;
		mAdditional = additional;
	}

	public boolean isAdditionalShown()
	{
		return mAdditional.getVisibility() == View.VISIBLE;
	}

	/** Shows or hides the panel; hideIme also puts the keyboard away. */
	public void showHideAdditional(boolean show, boolean hideIme)
	{
		// Showing the panel always hides the keyboard, even with hideIme false, since either flag
		// leads to hideSoftInput.
		if (hideIme || show)
			mFragment.hideSoftInput();
		mAdditional.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** True when back only closed the panel. */
	public boolean onBackPressed()
	{
		if (isAdditionalShown())
		{
			showHideAdditional(false, false);
			return true;
		}
		return false;
	}
}
