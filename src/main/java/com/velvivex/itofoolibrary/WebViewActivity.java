/*
 * Loads the page from args "url" in a WebView with JavaScript and DOM storage on, and exposes
 * JsBridge to it as window.jsbridge. Bridge calls arrive off the main thread. onScreen moves them
 * onto it and drops them unless the page now shown has the same origin as the starting url. It
 * then passes a viewless ZFragment tagged "jsbridge" to BaseApplication. Page history is saved
 * with the instance state, and back walks it before the activity closes.
 */
package com.velvivex.itofoolibrary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.ZFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shows a web page (args "url") under a title bar (args "title") with a back button. */
public class WebViewActivity extends ActionBarBaseActivity
{
	/**
	 * Created in onCreate and destroyed in onDestroy; CordovaWebActivity reloads it.
	 */
	protected WebView mWebView;
	/** Origin of the page named in args "url"; only pages of this origin may use the bridge. */
	private String mBridgeOrigin;

	private static String originOf(String url)
	{
		Uri uri = Uri.parse(url);
		// The web view reports its url without a default port: "https://a:443/" is "https://a/".
		int port = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
		return (uri.getScheme() + "://" + uri.getHost() + ":" + port).toLowerCase(Locale.ROOT);
	}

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
		// No url means no origin, and then onScreen drops every bridge call.
		mBridgeOrigin = args.getString("url") != null ? originOf(args.getString("url")) : null;
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		// Exposed as window.jsbridge to every page this view loads; onScreen does the origin
		// check.
		mWebView.addJavascriptInterface(new JsBridge(), JsBridge.NAME);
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

		// After a recreation, the saved history and page come back instead of url being loaded
		// again.
		if (savedInstanceState != null)
		{
			mWebView.restoreState(savedInstanceState);
		}
		else if (args.getString("url") != null)
		{
			mWebView.loadUrl(args.getString("url"));
		}
	}

	/**
	 * The page's way to ask the app for a screen (window.jsbridge): each call hands its JSON
	 * arguments on to the BaseApplication method of the same name, from a screen of this activity.
	 */
	public class JsBridge
	{
		public static final String NAME = "jsbridge";
		private static final String TAG_SCREEN = "jsbridge";

		@JavascriptInterface
		public void openEventActivity(final String search, final boolean editMode)
		{
			// new JSONObject throws JSONException on malformed text; onScreen catches it and
			// nothing opens.
			onScreen(screen -> BaseApplication.sharedApplication().openEventActivity(screen, new JSONObject(search), editMode));
		}

		@JavascriptInterface
		public void openKeyEventActivity(final String search)
		{
			onScreen(screen -> BaseApplication.sharedApplication().openKeyEventActivity(screen, new JSONObject(search)));
		}

		/** ids: a JSON array of numbers, or null. */
		@JavascriptInterface
		public void openWebViewApp(final String info, final String ids)
		{
			onScreen(screen -> {
				ArrayList<Integer> list = new ArrayList<>();
				// ids "[3,8]" gives the list 3, 8, and null gives an empty list. A non-number
				// element throws, and onScreen catches it.
				JSONArray array = ids == null ? new JSONArray() : new JSONArray(ids);
				for (int i = 0; i < array.length(); i++)
				{
					list.add(array.getInt(i));
				}
				BaseApplication.sharedApplication().openWebViewApp(screen, new JSONObject(info), list);
			});
		}

		@JavascriptInterface
		public void openNativeApp(final String info)
		{
			onScreen(screen -> BaseApplication.sharedApplication().openNativeApp(screen, new JSONObject(info)));
		}

		/** Runs the request on the main thread with the activity's screen (a ZFragment without a view). */
		private void onScreen(final Request request)
		{
			runOnUiThread(() -> {
				// Committing a transaction after the state is saved would throw, so the call is
				// dropped then.
				if (isFinishing() || getSupportFragmentManager().isStateSaved())
				{
					return;
				}
				String current = mWebView.getUrl();
				// The check uses the page now shown, so once the user follows a link to another
				// origin, that page's calls are ignored.
				if (current == null || mBridgeOrigin == null || !mBridgeOrigin.equals(originOf(current)))
				{
					return;
				}
				// One viewless ZFragment, found by tag, serves all calls; it is added the first
				// time.
				ZFragment screen = (ZFragment) getSupportFragmentManager().findFragmentByTag(TAG_SCREEN);
				if (screen == null)
				{
					screen = new ZFragment();
					// commitNow attaches it before the request uses it.
					getSupportFragmentManager().beginTransaction().add(R.id.framelayout_fragment, screen, TAG_SCREEN).commitNow();
				}
				try
				{
					request.run(screen);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			});
		}
	}

	private interface Request
	{
		void run(ZFragment screen) throws JSONException;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Puts the page history into the bundle that onCreate later hands to restoreState.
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
