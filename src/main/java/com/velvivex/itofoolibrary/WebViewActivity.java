package com.velvivex.itofoolibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;

/** Shows a web page (args "url") under a title bar (args "title") with a back button. */
public class WebViewActivity extends ActionBarBaseActivity
{
	protected WebView mWebView;

	public static void startWebViewActivity(FragmentActivity activity, Bundle args)
	{
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("args", args);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_stack);
		Bundle args = getIntent().getBundleExtra("args");
		if (args == null)
		{
			args = new Bundle();
		}
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		((FrameLayout) findViewById(R.id.framelayout_fragment)).addView(mWebView);

		String title = args.getString("title");
		setCustomTitle(title != null ? title : "");
		showBackButton();
		getBackButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		if (savedInstanceState != null)
		{
			mWebView.restoreState(savedInstanceState);
		}
		else if (args.getString("url") != null)
		{
			mWebView.loadUrl(args.getString("url"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	/** Back goes back in the page history first. */
	@Override
	public void onBackPressed()
	{
		if (mWebView.canGoBack())
		{
			mWebView.goBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		mWebView.destroy();
		super.onDestroy();
	}
}
