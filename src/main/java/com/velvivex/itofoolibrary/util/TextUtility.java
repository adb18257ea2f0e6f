/*
 * The text size mode is a static value kept in memory and saved through SPUtility under
 * KEY_TEXT_SIZE_MODE. It reads as normal until loadTextSizeMode or setTextSizeMode runs, and
 * applyTextSizeSetting multiplies a field's base size, remembered in a view tag, by that mode's
 * scale. A double tap goes through DoubleClickListener to showLargeFont, which finds its activity
 * through activityOf. Link taps in that dialog go through CustomLinkMovementMethod.
 * richClickWebAppURL wraps a rich editor's WebViewClient so that web links go to
 * WebAppUtility.startBrowser.
 */
package com.velvivex.itofoolibrary.util;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.data.BabyInformation;

import jp.wasabeef.richeditor.RichEditor;

/**
 * Text helpers: the text size the user chose (mode 0 normal, 1 large, 2 larger), hidden
 * passwords, the large-font view of a text on double tap, links in texts and rich editors.
 */
public class TextUtility
{
	public static final String KEY_TEXT_SIZE_MODE = "text_size_mode";
	public static final int TEXT_SIZE_NORMAL = 0;
	public static final int TEXT_SIZE_LARGE = 1;
	public static final int TEXT_SIZE_LARGER = 2;

	/**
	 * Indexed by the text size mode, and clampMode keeps every mode a valid index here. Mode 2
	 * scales a 20 px base to 30 px.
	 */
	private static final float[] TEXT_SIZE_SCALES = {1.0f, 1.25f, 1.5f};
	private static final float LARGE_FONT_SP = 32;
	private static final long DOUBLE_CLICK_MS = 300;
	private static final String FORBIDDEN_CHARACTERS = "\\/:*?\"<>|";

	/**
	 * Shared by every field in the process.
	 */
	private static int sTextSizeMode = TEXT_SIZE_NORMAL;

	/** Drops the characters a name may not hold (\ / : * ? " < > | and control characters). */
	public static final InputFilter sFilterForbiddenCharacters = new InputFilter()
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend)
		{
			// Stays null while every character so far is allowed; a null result tells the
			// framework to keep the source as typed.
			StringBuilder kept = null;
			for (int i = start; i < end; i++)
			{
				char c = source.charAt(i);
				boolean forbidden = FORBIDDEN_CHARACTERS.indexOf(c) >= 0 || Character.isISOControl(c);
				if (forbidden && kept == null)
				{
					// At the first forbidden character the builder starts with all the allowed
					// characters before it. For "ab/c" it starts with "ab", skips the "/" and
					// later appends "c".
					kept = new StringBuilder(source.subSequence(start, i));
				}
				else if (!forbidden && kept != null)
				{
					kept.append(c);
				}
			}
			// A non-null result replaces the range start..end of the source, even when it is
			// empty.
			return kept;
		}
	};

	/** Reads the text size mode the user chose (SItemDisplay) from the device settings. */
	public static void loadTextSizeMode()
	{
		// The stored value is clamped as well, so a saved value outside 0..2 reads as normal.
		sTextSizeMode = clampMode(SPUtility.getInt(KEY_TEXT_SIZE_MODE, TEXT_SIZE_NORMAL));
	}

	public static int getTextSizeMode()
	{
		return sTextSizeMode;
	}

	/** Keeps the chosen mode; fields that apply the setting afterwards use it. */
	public static void setTextSizeMode(int mode)
	{
		sTextSizeMode = clampMode(mode);
		// The clamped value is what gets saved, so setTextSizeMode(5) saves and uses 0.
		SPUtility.putInt(KEY_TEXT_SIZE_MODE, sTextSizeMode);
	}

	private static int clampMode(int mode)
	{
		return mode < 0 || mode >= TEXT_SIZE_SCALES.length ? TEXT_SIZE_NORMAL : mode;
	}

	/**
	 * Scales the field's text by the chosen mode. The size the layout gave is kept in a tag of the
	 * view, so applying it again does not scale twice.
	 */
	public static void applyTextSizeSetting(EditText editText)
	{
		if (editText == null)
			return;
		Object base = editText.getTag(com.velvivex.itofoolibrary.R.id.text_size_base_settings);
		float baseSize;
		if (base instanceof Float)
			baseSize = (Float) base;
		else
		{
			baseSize = editText.getTextSize();
			editText.setTag(com.velvivex.itofoolibrary.R.id.text_size_base_settings, baseSize);
		}
		// With a 20 px base, mode 1 gives 25 px. Going back to mode 0 restores 20 px, because the
		// base comes from the tag and not from the current size.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * TEXT_SIZE_SCALES[sTextSizeMode]);
	}

	/** The password is shown as dots, in the field's own typeface (not the monospace one). */
	public static void applyPasswordShown(EditText editText)
	{
		if (editText == null)
			return;
		// The typeface is read before the transformation method is set and restored afterwards, so
		// the field keeps its own typeface.
		Typeface typeface = editText.getTypeface();
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		editText.setTypeface(typeface);
	}

	/** Texts count as the same when both are empty (null or "") or when they are equal. */
	public static boolean isTextTheSame(String text1, String text2)
	{
		// Null and "" match each other. Otherwise a null text2 against a non-empty text1 gives
		// false through equals.
		if (TextUtils.isEmpty(text1))
			return TextUtils.isEmpty(text2);
		return text1.equals(text2);
	}

	/** A copy of the text, so that later edits of the copy leave the original as it was. */
	public static String textCopy(String text)
	{
		return text == null ? null : new String(text);
	}

	/** A double tap on the field shows its text in a large font. */
	public static void textDoubleTapShowLargeFont(EditText editText, int babyId)
	{
		editText.setOnClickListener(new DoubleClickListener(editText, babyId));
	}

	/**
	 * Shows the text full screen in a large font; links in it open in the browser. A tap closes
	 * it.
	 */
	public static void showLargeFont(FragmentActivity activity, String text, int babyId)
	{
		// activityOf may return null, and that case ends here as well.
		if (activity == null || activity.isFinishing() || TextUtils.isEmpty(text))
			return;
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView textView = new TextView(activity);
		int padding = WidgetUtility.dp2px(activity, 16);
		textView.setPadding(padding, padding, padding, padding);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, LARGE_FONT_SP);
		textView.setText(text);
		textView.setTextIsSelectable(false);
		// Linkify turns web addresses and phone numbers into spans. CustomLinkMovementMethod then
		// handles only touches on those spans, so a tap anywhere else reaches the close listener.
		Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
		textView.setMovementMethod(CustomLinkMovementMethod.getInstance());
		View.OnClickListener close = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		};
		textView.setOnClickListener(close);
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(textView);
		dialog.setContentView(scrollView);
		dialog.show();
	}

	/**
	 * Links tapped in the child's rich text open in the browser; the editor's own callbacks stay
	 * with the editor. Nothing is wired without a child.
	 */
	public static void richClickWebAppURL(BabyInformation baby, final RichEditor richEditor)
	{
		if (baby == null || richEditor == null)
			return;
		// The editor's current client is kept so that page-finished events and non-web links still
		// reach it.
		final WebViewClient editorClient = richEditor.getWebViewClient();
		richEditor.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				editorClient.onPageFinished(view, url);
			}

			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Only http and https addresses go to the browser; any other scheme is handed back
				// to the editor's own client.
				if (url != null && (url.startsWith("http://") || url.startsWith("https://")))
				{
					WebAppUtility.startBrowser(view.getContext(), url);
					return true;
				}
				return editorClient.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				// The request overload forwards to the string one, so both entry points share the
				// same scheme check.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}
		});
	}

	/**
	 * Walks down the chain of wrapped contexts to the first FragmentActivity. It returns null when
	 * the chain ends without one, as it does for an application context.
	 */
	static FragmentActivity activityOf(Context context)
	{
		while (context instanceof ContextWrapper)
		{
			if (context instanceof FragmentActivity)
				return (FragmentActivity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/** Two taps within 300 ms show the view's text in a large font (showLargeFont). */
	public static class DoubleClickListener implements View.OnClickListener
	{
		private final TextView mTextView;
		private final int mBabyId;
		/**
		 * Uptime of the previous single tap; 0 means no tap is pending.
		 */
		private long mLastClick;

		public DoubleClickListener(TextView textView, int babyId)
		{
			mTextView = textView;
			mBabyId = babyId;
		}

		@Override
		public void onClick(View v)
		{
			long now = SystemClock.uptimeMillis();
			// Taps at 1000 and 1250 ms show the text. Taps at 1000 and 1400 ms do not; the second
			// one only starts a new pair.
			if (mLastClick != 0 && now - mLastClick <= DOUBLE_CLICK_MS)
			{
				// Reset so that a third quick tap starts a new pair instead of opening a second
				// dialog.
				mLastClick = 0;
				showLargeFont(activityOf(mTextView.getContext()), mTextView.getText().toString(), mBabyId);
			}
			else
				mLastClick = now;
		}
	}

	/**
	 * Handles taps on links only; any other touch is left to the row, so that the row still gets
	 * its clicks and long clicks.
	 */
	public static class CustomLinkMovementMethod extends LinkMovementMethod
	{
		/**
		 * Created on first use and shared by every text view that is given it.
		 */
		private static CustomLinkMovementMethod sInstance;

		public static CustomLinkMovementMethod getInstance()
		{
			if (sInstance == null)
				sInstance = new CustomLinkMovementMethod();
			return sInstance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
		{
			int action = event.getAction();
			// Only down and up are looked at; every other action returns false and is left to the
			// view.
			if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)
				return false;
			Layout layout = widget.getLayout();
			if (layout == null)
				return false;
			// Converts the touch point to layout coordinates by removing the padding and adding
			// the scroll, so the offset matches the character under the finger.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			int line = layout.getLineForVertical(y);
			int offset = layout.getOffsetForHorizontal(line, x);
			// Finds the spans covering exactly that character offset; an empty array means the
			// touch missed every link.
			ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
			if (links.length == 0)
				return false;
			// Down is consumed as well, so the view keeps the whole gesture on a link, but only up
			// opens it.
			if (action == MotionEvent.ACTION_UP)
				links[0].onClick(widget);
			return true;
		}
	}
}
