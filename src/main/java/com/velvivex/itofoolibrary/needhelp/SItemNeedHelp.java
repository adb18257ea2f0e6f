/*
 * A single-line settings row. A tap opens WebViewActivity with the row's own label as the title
 * and the help path on the SSL domain as the url.
 */
package com.velvivex.itofoolibrary.needhelp;

import android.os.Bundle;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.WebViewActivity;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.network.Network;

/** The settings row "need help": a tap opens the help pages of the server (D/app/help/). */
public class SItemNeedHelp extends ZListView.ZListSingleLineItem
{
	private final ZFragment mFragment;

	public SItemNeedHelp(ZFragment fragment)
	{
		super(R.string.setting_need_help_settings);
		mFragment = fragment;
	}

	@Override
	public void onClick()
	{
		// Does nothing while the fragment is detached, because both the title string and the
		// activity need it.
		if (mFragment.getActivity() == null)
			return;
		Bundle args = new Bundle();
		args.putString("title", mFragment.getString(R.string.setting_need_help_settings));
		// The url is whatever getDomainSSL returns with "/app/help/" appended.
		args.putString("url", Network.getInstance().getDomainSSL() + "/app/help/");
		WebViewActivity.startWebViewActivity(mFragment.getActivity(), args);
	}
}
