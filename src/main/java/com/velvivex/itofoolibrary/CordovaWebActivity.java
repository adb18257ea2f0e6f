/*
 * Reloads the page once, on the next resume after setNeedRefreshEvent, and clears the flag first
 * so later resumes do not reload again.
 */
package com.velvivex.itofoolibrary;

/**
 * The web page of a hybrid app. When a native screen opened from it changes events, the page is
 * reloaded on return so that it shows them.
 */
public class CordovaWebActivity extends WebViewActivity
{
	private boolean mNeedRefreshEvent;

	public void setNeedRefreshEvent()
	{
		mNeedRefreshEvent = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mNeedRefreshEvent)
		{
			mNeedRefreshEvent = false;
			mWebView.reload();
		}
	}
}
