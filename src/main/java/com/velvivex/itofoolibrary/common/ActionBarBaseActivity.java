/*
 * Base activity that gives subclasses a custom action bar with left, center and right slots, a
 * floating handle view in the content frame, and fragment navigation through the
 * framelayout_fragment container. onCreate inflates the title bar and installs it as the action
 * bar's custom view; the show and restore methods then swap children of its containers until
 * onDestroy drops the references. The base context is wrapped by LanguageConfig when it is
 * attached. On API 36 and later, setContentView sizes the top and bottom spacer views from system
 * bar, action bar and IME insets, and reports IME show and hide to the top ZFragment. On those
 * versions the platform back callback is routed to onBackPressed, which lets the top ZFragment
 * handle back first.
 */
package com.velvivex.itofoolibrary.common;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.setting.LanguageConfig;

import java.util.List;

public abstract class ActionBarBaseActivity extends FragmentActivity
{
	public static final String TAG = "ActionBarBaseActivity";

	/**
	 * Root of the inflated actionbar_custom layout; the fields below point at views inside it and
	 * are only valid between createActionBar and resetActionBar.
	 */
	private View mTitleBar;
	private TextView mTitleBarTitle;
	private FrameLayout mTitleBarLeftContainer;
	private FrameLayout mTitleBarRightContainer;
	private LinearLayout mTitleBarCenterContainer;
	private ImageButton mTitleBarBack, mTitleBarAdd, mTitleBarRefresh, mTitleBarImageButton;
	private Button mTitleBarBtnText;
	private LinearLayout mTitleBarRightLLView, mTitleBarLeftLLView;
	/**
	 * Inflated once on the first showFloatHandle and reused until removeFloatHandler drops it.
	 */
	private FloatHandle mFloatHandle;
	/**
	 * Non-null only while a deferred float handle placement is waiting for the content view's
	 * first layout.
	 */
	private View.OnLayoutChangeListener mFloatLayoutChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreate " + this + ", savedInstanceState = " + savedInstanceState);

		super.onCreate(savedInstanceState);
		
		// Must run before restoreTitleCustomView, which installs the mTitleBar built here.
		createActionBar();
		restoreTitleCustomView();
	}

	@Override
	protected void onDestroy() 
	{
		Log.i(TAG, "onDestroy " + this);

		// Runs before super.onDestroy so the content view is still reachable when the handle and
		// the IME callback are detached.
		removeFloatHandler();
		if (Build.VERSION.SDK_INT >= 36)
		{
			resetImeAnimationCallback();
		}
		super.onDestroy();

		// After this, the title and button setters dereference null fields, so they must not be
		// called once the activity is destroyed.
		resetActionBar();
	}

	/**
	 * The context as passed in, before LanguageConfig wraps it; null until attachBaseContext runs.
	 */
	Context mOriginalBase;
	@Override
	protected void attachBaseContext(Context newBase)
	{
		Log.i(TAG, "attachBaseContext: " + newBase);

		mOriginalBase = newBase;
		super.attachBaseContext(LanguageConfig.attachContext(newBase));
	}

	public Context getOriginalBaseContext()
	{
		return mOriginalBase;
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig)
	{
		Log.i(TAG, "onConfigurationChanged: " + newConfig);

		super.onConfigurationChanged(newConfig);
		// getBaseContext is the wrapped context, so the locale check runs against what
		// LanguageConfig produced, not against mOriginalBase.
		LanguageConfig.checkContextLocale(getBaseContext());
	}

	/**
	 * Reads the platform dimen by name; getIdentifier returns 0 when it is absent, so the result
	 * falls back to 0 px.
	 */
	protected int getStatusBarHeight()
	{
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			return getResources().getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	protected int getNavigationBarHeight() 
	{
		int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) 
		{
			return getResources().getDimensionPixelSize(resourceId);
		}
		return 0;
	}
	
	/**
	 * Resolves the theme's actionBarSize and converts it to pixels, e.g. 56dp at density 3 gives
	 * 168 px.
	 */
	protected int getActionBarHeight()
	{
		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
	}

	/**
	 * Sets the height of the top spacer view; no-op when the layout has no top_edge_empty_view or
	 * the view has no layout params.
	 */
	protected void fixContentTopEdgeInset(int height)
	{
		View topEdgeEmptyView = getTopEdgeEmptyView();
		if (topEdgeEmptyView != null)
		{
			ViewGroup.LayoutParams params = topEdgeEmptyView.getLayoutParams();
			if (params != null)
			{
				params.height = height;
				topEdgeEmptyView.setLayoutParams(params);
			}
		}
	}

	/**
	 * Same as the top case, for bottom_edge_empty_view.
	 */
	protected void fixContentBottomEdgeInset(int height)
	{
		View bottomEdgeEmptyView = getBottomEdgeEmptyView();
		if (bottomEdgeEmptyView != null)
		{
			ViewGroup.LayoutParams params = bottomEdgeEmptyView.getLayoutParams();
			if (params != null)
			{
				params.height = height;
				bottomEdgeEmptyView.setLayoutParams(params);
			}
		}
	}

	/**
	 * Initial estimate from resources before real insets arrive, e.g. status bar 63 px plus action
	 * bar 168 px gives a 231 px top spacer.
	 */
	public void fixContentEdgeInset()
	{
		fixContentTopEdgeInset(getStatusBarHeight() + getActionBarHeight());
		fixContentBottomEdgeInset(getNavigationBarHeight());
	}

	protected View getTopEdgeEmptyView()
	{
		return findViewById(R.id.top_edge_empty_view);
	}

	protected View getBottomEdgeEmptyView()
	{
		return findViewById(R.id.bottom_edge_empty_view);
	}

	/**
	 * Only this int overload runs the API 36 setup; content set through the other setContentView
	 * overloads gets none of it.
	 */
	@Override
	public void setContentView(int resId)
	{
		super.setContentView(resId);
		if (Build.VERSION.SDK_INT >= 36)
		{
			// Order matters: the resource-based sizes apply first, then the insets listener
			// replaces them with measured values, and the IME callback needs framelayout_fragment,
			// which exists only after super.setContentView.
			fixContentEdgeInset();

			updateEdgeToEdgeEnforcement();

			fixImeAnimation();

			fixOnBackPressedDispatch();
		}
	}

	protected void updateEdgeToEdgeEnforcement()
	{
		/* Resize the top and bottom spacer views to follow system bar and IME insets */
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener()
		{
			@Override
			public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets)
			{
				boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
				Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
				// The component-wise minimum of visible and ignoring-visibility insets makes a
				// hidden bar contribute only what getInsets reports for it now.
				Insets systemBarsInsets = Insets.min(insets.getInsets(WindowInsetsCompat.Type.systemBars()), insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars()));

				if (Build.VERSION.SDK_INT >= 36)
				{
					int topHeight = systemBarsInsets.top + getActionBarHeight();
					fixContentTopEdgeInset(topHeight);
					// With the keyboard up, the larger of IME and nav bar bottoms wins, e.g. IME
					// 900 px and nav bar 48 px give 900; with it hidden the spacer stays 48.
					int bottomHeight = imeVisible ? Math.max(imeInsets.bottom, systemBarsInsets.bottom) : systemBarsInsets.bottom;
					fixContentBottomEdgeInset(bottomHeight);
				}
				// The insets are returned unconsumed so child views still receive them.
				return insets;
			}
		});
	}

	/**
	 * Watches inset animations on the fragment container; no-op when the layout lacks
	 * framelayout_fragment.
	 */
	protected void fixImeAnimation() 
	{
		final FrameLayout frameLayout = getFrameLayout();
		if(frameLayout == null) return;
	
		ViewCompat.setWindowInsetsAnimationCallback(
			frameLayout,
			new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP) 
			{
				// State shared across callbacks of one animation: onPrepare sets isImeAnimation,
				// which gates the rest; onStart sets isImeUp, which onEnd reads.
				boolean isImeUp, isImeAnimation;
				int paddingTarget, paddingBottom;
				
				/**
				 * onPrepare() will be called right before the animation is started.
				 * The system has a snapshot of the View's state before the layout changes take place.
				 *
				 * Here we can get View state before animation. 
				 *
				 * */
				@Override
				public void onPrepare(@NonNull WindowInsetsAnimationCompat animation)
				{
					isImeAnimation = (animation.getTypeMask() & WindowInsetsCompat.Type.ime()) > 0;
					if(!isImeAnimation) return;

					paddingBottom = frameLayout.getPaddingBottom();
					Log.d(TAG, "ImeAnimation = " + isImeAnimation + ", paddingBottom = " + paddingBottom); 
				}
				
				/**
				 * onStart() will be called each time when the View's state is changed.
				 * The system has found the state after the View is laid out. 
				 *
				 * Here we can get layout state change. 
				 *
				 *  */
				@NonNull
				@Override
				public WindowInsetsAnimationCompat.BoundsCompat onStart(@NonNull WindowInsetsAnimationCompat animation, @NonNull WindowInsetsAnimationCompat.BoundsCompat bounds)
				{
					if(!isImeAnimation) return bounds;
					
					final WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(frameLayout); 
					isImeUp = windowInsets != null && windowInsets.isVisible(WindowInsetsCompat.Type.ime());
					final Insets originNavigationBarInset = windowInsets != null ? windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()) : Insets.NONE;
					// Keyboard height above the nav bar, e.g. upper bound bottom 900 px minus nav
					// bar 48 px gives paddingTarget 852 when the IME is up, 0 otherwise.
					final int height = bounds.getUpperBound().bottom - originNavigationBarInset.bottom;
					paddingTarget = isImeUp ? height : 0;
					Log.d(TAG, "isImeUp = " + isImeUp + ", paddingTarget = " + paddingTarget); 
					return bounds; 
				}
			
				/**
				 * Calculate offset for view that has focus in case of it will be hidden after animation.
				 */
				private float calculateFocusOffset(int paddingTarget) 
				{
					final View contentView = findViewById(android.R.id.content);
					final View focusedView = contentView.findFocus();
					if (focusedView == null) 
					{
						return 0;
					}
					
					final Rect focusedViewBounds = new Rect();
					focusedView.getGlobalVisibleRect(focusedViewBounds);
					final Rect contentBounds = new Rect();
					contentView.getGlobalVisibleRect(contentBounds);
					// Example: content bottom 2000, paddingTarget 852, focused bottom 1500; 1500 >
					// 1148, so the offset is -min(352, 852) = -352, capped so it never exceeds the
					// keyboard height.
					if (focusedViewBounds.bottom > contentBounds.bottom - paddingTarget)
					{
						return -Math.min(
								focusedViewBounds.bottom - (contentBounds.bottom - paddingTarget), paddingTarget);
					} 
					else
					{
						return 0;
					}
				}

				/**
				 * onProgress() is called repeatedly while the in-progress animation changes the
				 * View's state.
				 * */
				@NonNull
				@Override
				public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> runningAnimations)
				{
					// Non-IME animations pass straight through.
					if(!isImeAnimation) return insets;

					if (!runningAnimations.isEmpty()) 
					{
						// Value is changing from 0 to 1 when keyboard is going to be shown and back when is going to be hidden.
						runningAnimations.get(0).getInterpolatedFraction();
					}
					// Return the insets unchanged or the dispatch will fail.
					return insets;
				}
			
				/**
				 * onEnd() is called exactly once when the View stops animating.
				 *
				 * Here we can know keyboard is shown or hidden. */
				@Override
				public void onEnd(@NonNull WindowInsetsAnimationCompat animation)
				{
					if(!isImeAnimation)
					{
						return;
					}

					// isImeUp was sampled in onStart, when the end state of the animation is
					// already laid out.
					if(isImeUp)
					{
						onImeShown();
					}
					else
					{
						onImeHidden();
					}
				}
			}
		);
	}

	/**
	 * Forwards to the fragment in framelayout_fragment only if it is a ZFragment; otherwise
	 * nothing is notified.
	 */
	protected void onImeShown()
	{
		final ZFragment zFragment = findTopStackZFragment();
		if (null != zFragment)
		{
			zFragment.onImeShown();
		}
	}

	protected void onImeHidden()
	{
		final ZFragment zFragment = findTopStackZFragment();
		if (null != zFragment)
		{
			zFragment.onImeHidden();
		}
	}

	/**
	 * Clears the callback installed by fixImeAnimation; called from onDestroy on API 36 and later.
	 */
	protected void resetImeAnimationCallback()
	{
		final FrameLayout frameLayout = getFrameLayout();
		if(frameLayout == null) return;

		ViewCompat.setWindowInsetsAnimationCallback(
			frameLayout,
			null
		);
	}

	/**
	 * Held so the same instance can be passed to unregisterOnBackInvokedCallback.
	 */
	OnBackInvokedCallback mOwnOnBackInvokedCallback;

	private void registerCustomOnBackInvokedCallback()
	{
		// Routes the platform back gesture into onBackPressed, so a ZFragment on top gets the
		// first chance to consume it.
		mOwnOnBackInvokedCallback = () ->
		{
			onBackPressed();
		};
		getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, mOwnOnBackInvokedCallback);
	}

	private void unregisterCustomOnBackInvokedCallback()
	{
		getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(mOwnOnBackInvokedCallback);
	}

	/**
	 * Empty hook called from setContentView on API 36 and later; subclasses may override it.
	 */
	protected void fixOnBackPressedDispatch()
	{
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registration is tied to window attach and undone in onDetachedFromWindow, before super,
		// so each attach registers one callback that a detach removes.
		if (Build.VERSION.SDK_INT >= 36)
		{
			registerCustomOnBackInvokedCallback();
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		if (Build.VERSION.SDK_INT >= 36)
		{
			unregisterCustomOnBackInvokedCallback();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Clearing translucent status and enabling FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window
	 * paint the status bar background itself.
	 */
	protected void setStatusBarFlag()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); 
	}
	
	/**
	 * Inflated with a null root, so the XML root's layout params are not applied;
	 * restoreTitleCustomView supplies MATCH_PARENT params instead.
	 */
	protected void createActionBar()
	{
		// Inflate your custom layout
		mTitleBar = ((LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_custom, null);
		mTitleBarTitle = mTitleBar.findViewById(R.id.actionbar_title);
		mTitleBarLeftContainer = mTitleBar.findViewById(R.id.actionbar_left);
		mTitleBarRightContainer = mTitleBar.findViewById(R.id.actionbar_right);
		mTitleBarCenterContainer = mTitleBar.findViewById(R.id.actionbar_center);
	}

	/**
	 * No-op when the theme provides no action bar. The mask turns on only DISPLAY_SHOW_CUSTOM and
	 * clears title, home-as-up, home and logo display.
	 */
	public void restoreTitleCustomView()
	{
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			// Set the action bar to use the custom layout
			actionBar.setCustomView(mTitleBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | 
				ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
		}
	}

	/**
	 * Swaps the custom view without touching display options; the title and slot setters keep
	 * acting on mTitleBar's views, not on customView.
	 */
	public void restoreActionBar(View customView)
	{
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			// Set the action bar to use the custom layout
			actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		}
	}	

	/**
	 * Only drops references; the float handle and the action bar's installed custom view are left
	 * as they are.
	 */
	public void resetActionBar()
	{
		mTitleBar = null;
		mTitleBarTitle = null;
		mTitleBarLeftContainer = null;
		mTitleBarRightContainer = null;
		mTitleBarCenterContainer = null;
		mTitleBarBack = null;
		mTitleBarAdd = null;
		mTitleBarRefresh = null;
		mTitleBarImageButton = null;
		mTitleBarBtnText = null;
		mTitleBarRightLLView = null;
		mTitleBarLeftLLView = null;
	}
	
	/**
	 * Clearing all system UI flags undoes hideActionBar's fullscreen; requires a theme with an
	 * action bar, as getActionBar is used directly.
	 */
	public void showActionBar()
	{
		getWindow().getDecorView().setSystemUiVisibility(0);
		getActionBar().show();
	}
	
	public void hideActionBar()
	{
		// LAYOUT_STABLE with FULLSCREEN hides the status bar while keeping layout insets stable,
		// so content does not jump.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
		getActionBar().hide();
	}
	
	/**
	 * Each overload without a listener clears any earlier title click listener, so a listener set
	 * by one call does not survive the next title change.
	 */
	public void setCustomTitle(CharSequence text)
	{
		Log.d(TAG, "setCustomTitle: " + text);
		mTitleBarTitle.setOnClickListener(null);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText(text);
	}

	public void setCustomTitle(CharSequence text, int lines)
	{
		Log.d(TAG, "setCustomTitle: " + text + ", lines: " + lines);
		mTitleBarTitle.setOnClickListener(null);
		// setLines follows setSingleLine(false) so the fixed line count is not replaced by the
		// max-lines reset that turning single-line off applies; lines of 1 or less fall back to
		// single line.
		if (lines > 1)
		{
			mTitleBarTitle.setSingleLine(false);
			mTitleBarTitle.setLines(lines);
		}
		else
		{
			mTitleBarTitle.setSingleLine(true);
		}
		mTitleBarTitle.setText(text);
	}
	
	public void setCustomTitle(CharSequence text, View.OnClickListener listener)
	{
		Log.d(TAG, "setCustomTitle: " + text + ", OnClickListener: " + listener);
		
		mTitleBarTitle.setOnClickListener(listener);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText(text);
	}

	public void setCustomTitle(int stringID)
	{
		Log.d(TAG, "setCustomTitle: " + stringID);
		mTitleBarTitle.setOnClickListener(null);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText(stringID);
	}

	public void setCustomTitle(int stringID, int lines)
	{
		Log.d(TAG, "setCustomTitle: " + stringID + ", lines: " + lines);
		mTitleBarTitle.setOnClickListener(null);
		if (lines > 1)
		{
			mTitleBarTitle.setSingleLine(false);
			mTitleBarTitle.setLines(lines);
		}
		else
		{
			mTitleBarTitle.setSingleLine(true);
		}
		mTitleBarTitle.setText(stringID);
	}

	public TextView getTitleBarTitle()
	{
		return mTitleBarTitle;
	}
	
	/**
	 * Resets the title and empties all three slots; the cached button fields still point at the
	 * removed views.
	 */
	public void restoreCustomTitleBar()
	{
		Log.d(TAG, "restoreCustomTitleBar");
		
		mTitleBarTitle.setOnClickListener(null);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText("");
		
		mTitleBarLeftContainer.removeAllViews();
		mTitleBarRightContainer.removeAllViews();
		mTitleBarCenterContainer.removeAllViews();
	}

	public void restoreCustomTitleBarClickListener()
	{
		mTitleBarTitle.setOnClickListener(null);
	}
	
	/**
	 * No click listener is attached; callers set one through getBackButton. The btn_back layout
	 * root must be an ImageButton for the cast.
	 */
	public void showBackButton()
	{
		mTitleBarBack = (ImageButton) getLayoutInflater().inflate(R.layout.btn_back, null);
		if (mTitleBarBack != null)
		{
			mTitleBarLeftContainer.removeAllViews();
			mTitleBarLeftContainer.addView(mTitleBarBack);
		}
	}
	
	public ImageButton getBackButton()
	{
		return mTitleBarBack;
	}
	
	public void restoreBackButtonClickListener()
	{
		if(mTitleBarBack != null)
		{
			mTitleBarBack.setOnClickListener(null);
		}
	}
	
	/**
	 * The right container holds one view at a time: add, refresh, image, text and right layout
	 * each replace whatever is there, and getters for the replaced ones return detached views.
	 */
	public void showAddButton(View.OnClickListener onClickListener)
	{
		mTitleBarAdd = (ImageButton) getLayoutInflater().inflate(R.layout.btn_add, null);
		mTitleBarAdd.setOnClickListener(onClickListener);
		if (mTitleBarAdd != null)
		{
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarAdd);
		}
	}
	
	public ImageButton getAddButton()
	{
		return mTitleBarAdd;
	}
	
	public void restoreAddButtonClickListener()
	{
		if(mTitleBarAdd != null)
		{
			mTitleBarAdd.setOnClickListener(null);
		}
	}

	public void showRefreshButton(View.OnClickListener onClickListener)
	{
		mTitleBarRefresh = (ImageButton) getLayoutInflater().inflate(R.layout.btn_refresh, null);
		mTitleBarRefresh.setOnClickListener(onClickListener);
		if (mTitleBarRefresh != null)
		{
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarRefresh);
		}
	}
	
	public ImageButton getRefreshButton()
	{
		return mTitleBarRefresh;
	}
	
	public void restoreRefreshButtonClickListener()
	{
		if(mTitleBarRefresh != null)
		{
			mTitleBarRefresh.setOnClickListener(null);
		}
	}

	/**
	 * resourceId must be a layout whose root is an ImageButton, or the cast fails.
	 */
	public void showImageButon(int resourceId, View.OnClickListener onClickListener)
	{
		mTitleBarImageButton = (ImageButton) getLayoutInflater().inflate(resourceId, null);
		mTitleBarImageButton.setOnClickListener(onClickListener);
		if (mTitleBarImageButton != null)
		{
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarImageButton);
		}
	}
	
	public ImageButton getImageButton()
	{
		return mTitleBarImageButton;
	}
	
	public void restoreImageButtonClickListener()
	{
		if(mTitleBarImageButton != null)
		{
			mTitleBarImageButton.setOnClickListener(null);
		}
	}

	/**
	 * No listener is attached here; set one through getTextButton.
	 */
	public void showTextButton(CharSequence text)
	{
		mTitleBarBtnText = (Button) getLayoutInflater().inflate(R.layout.btn_text, null);
		mTitleBarBtnText.setText(text);
		if (mTitleBarBtnText != null)
		{
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarBtnText);
		}
	}

	public void showTextButton(int stringID)
	{
		mTitleBarBtnText = (Button) getLayoutInflater().inflate(R.layout.btn_text, null);
		mTitleBarBtnText.setText(stringID);
		if (mTitleBarBtnText != null)
		{
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarBtnText);
		}
	}
	
	public Button getTextButton()
	{
		return mTitleBarBtnText;
	}
	
	public void restoreTextButtonClickListener()
	{
		if(mTitleBarBtnText != null)
		{
			mTitleBarBtnText.setOnClickListener(null);
		}
	}
	
	/**
	 * resourceId must be a layout whose root is a LinearLayout.
	 */
	public void showRightLLView(int resourceId)
	{
		mTitleBarRightLLView = (LinearLayout) getLayoutInflater().inflate(resourceId, null);
		if (mTitleBarRightLLView != null)
		{
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarRightLLView);
		}
	}
	
	public LinearLayout getRightLLView()
	{
		return mTitleBarRightLLView;
	}

	public void showLeftLLView(int resourceId)
	{
		mTitleBarLeftLLView = (LinearLayout) getLayoutInflater().inflate(resourceId, null);
		if (null != mTitleBarLeftLLView)
		{
			mTitleBarLeftContainer.removeAllViews();
			mTitleBarLeftContainer.addView(mTitleBarLeftLLView);
		}
	}
	
	public LinearLayout getLeftLLView()
	{
		return mTitleBarLeftLLView;
	}

	public void restoreBarLeft()
	{
		mTitleBarLeftContainer.removeAllViews();
	}
	
	public void restoreBarRight()
	{
		mTitleBarRightContainer.removeAllViews();
	}

	public FrameLayout getBarRightContainer()
	{
		return mTitleBarRightContainer;
	}
	
	public void restoreBarCenter()
	{
		mTitleBarCenterContainer.removeAllViews();
	}
	
	public LinearLayout getBarCenterContainer()
	{
		return mTitleBarCenterContainer;
	}

	/**
	 * The handle needs the content's size to place itself, so with width or height 0 placement
	 * waits for the first layout change; listener and show still apply immediately.
	 */
	public void showFloatHandle(FloatHandle.FloatHandleListener handleListener)
	{
		if (null == mFloatHandle)
		{
			mFloatHandle = (FloatHandle) getLayoutInflater().inflate(R.layout.float_handle, null);
		}

		FrameLayout fl = findViewById(android.R.id.content);
		/* Content view not laid out yet: add the handle after the next layout */
		if ((fl.getWidth() == 0) || (fl.getHeight() == 0))
		{
			fl.addOnLayoutChangeListener(mFloatLayoutChangeListener = new View.OnLayoutChangeListener() 
			{
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) 
				{
					// A null field means hideFloatHandle or removeFloatHandler cancelled this
					// pending placement.
					if (null == mFloatLayoutChangeListener)
					{
						Log.w(TAG, "FloatLayoutChangeListener has been removed!!!");
						return;
					}
					// One-shot: the listener removes itself so later layouts do not re-add the
					// handle.
					fl.removeOnLayoutChangeListener(this);
					mFloatLayoutChangeListener = null;

					// Removes any existing view with id menuHandle first, so a repeated call does
					// not add the handle to the content view twice.
					checkRemove(fl, R.id.menuHandle);
					addFloatHandleView(fl);
					mFloatHandle.show();
				}
			});
		}
		else
		{
			checkRemove(fl, R.id.menuHandle);
			addFloatHandleView(fl);
		}

		mFloatHandle.setHandleListener(handleListener);
		mFloatHandle.show();
	}
	
	/**
	 * Cancels a pending placement and hides the handle, but leaves it attached to the content view
	 * for reuse.
	 */
	public void hideFloatHandle()
	{
		if (null != mFloatHandle)
		{
			if (null != mFloatLayoutChangeListener)
			{
				Log.w(TAG, "FloatLayoutChangeListener need be removed!!!");
				FrameLayout fl = findViewById(android.R.id.content);
				fl.removeOnLayoutChangeListener(mFloatLayoutChangeListener);
				mFloatLayoutChangeListener = null;
			}

			mFloatHandle.hide();
			mFloatHandle.setHandleListener(null);
			mFloatHandle.setIsShown(false);
		}
	}

	/**
	 * Detaches and drops the handle, so the next showFloatHandle inflates a new one.
	 */
	public void removeFloatHandler()
	{
		if (null != mFloatHandle)
		{
			FrameLayout fl = findViewById(android.R.id.content);
			if (null != mFloatLayoutChangeListener)
			{
				fl.removeOnLayoutChangeListener(mFloatLayoutChangeListener);
				mFloatLayoutChangeListener = null;
			}
			removeFloatHandleView(fl);
			mFloatHandle = null;
		}
	}

	/**
	 * Reports the handle's isShown, or false when no handle exists.
	 */
	public boolean isFloatShown()
	{
		if (null != mFloatHandle)
		{
			return mFloatHandle.isShown();
		}
		return false;
	}
	
	private void checkRemove(FrameLayout parent, int resId)
	{
		View targetView = parent.findViewById(resId);
		if (targetView != null)
		{
			parent.removeView(targetView);
		}
	}

	/**
	 * Places a 60dp square at the right edge, 120dp above the bottom, e.g. density 3 in 1080x2200:
	 * 180 px square, left margin 900, top margin 2200 - 180 - 360 = 1660.
	 */
	private void addFloatHandleView(FrameLayout parent)
	{
		float density = getResources().getDisplayMetrics().density;
		int handleWidth = (int) (60 * density);
		int handleHeight = handleWidth;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(handleWidth, handleHeight);
		int right = parent.getWidth() - params.width;
		int bottom = parent.getHeight() - params.height - (int) (120 * density);
		params.setMargins(right, bottom, 0, 0);
		parent.addView(mFloatHandle, params);
	}

	private void removeFloatHandleView(FrameLayout parent)
	{
		parent.removeView(mFloatHandle);
	}

	/**
	 * The count is read once; popBackStack is asynchronous, so each iteration queues one pop, e.g.
	 * 3 entries queue 3 pops.
	 */
	public void popAllStackFragments()
	{
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final int count = fragmentManager.getBackStackEntryCount();
		for (int i = 0; i < count; i++)
		{
			fragmentManager.popBackStack();;
		}
	}
	
	/**
	 * Returns the fragment the manager reports for framelayout_fragment, or null when there is
	 * none or it is not a ZFragment.
	 */
	public ZFragment findTopStackZFragment()
	{
		ZFragment topStackZFragment = null;
		Fragment zFragment = getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment);
		if (zFragment instanceof ZFragment)
		{
			topStackZFragment = (ZFragment) zFragment;
		}
		return topStackZFragment;
	}
	
	public void pushZFragment(ZFragment zFragment)
	{
		ZFragment topStackZFragment = findTopStackZFragment();
		if (topStackZFragment != null)
		{
			topStackZFragment.pushZFragment(zFragment);
			return;
		}
		// With no ZFragment on top, the activity makes the same push itself.
		String tag = zFragment.getClass().getName();
		// The class name serves as both fragment tag and back-stack name, so two pushes of the
		// same class share a tag.
		getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_fragment, zFragment, tag).addToBackStack(tag).commit();
	}

	/**
	 * Adds without a back-stack entry, so back presses do not remove this fragment through the
	 * stack.
	 */
	public void showZFragment(ZFragment zFragment, String tag)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.framelayout_fragment, zFragment, tag);
		transaction.commit();
	}
	
	/**
	 * Null when the current layout has no framelayout_fragment; fixImeAnimation and
	 * resetImeAnimationCallback check for that.
	 */
	public FrameLayout getFrameLayout()
	{
		return (FrameLayout) findViewById(R.id.framelayout_fragment);
	}
	
	@Override
	public void onBackPressed()
	{
		ZFragment top = findTopStackZFragment();
		if (null != top)
		{
			// A true return means the fragment consumed back; otherwise the default handling runs,
			// which pops the back stack or finishes the activity.
			if (top.onBackPressed())
			{
				return;
			}
		}
		
		super.onBackPressed();
	}
}
