/*
 * Replaces an Activity's platform ActionBar with an inflated custom bar that has a title and left
 * and right FrameLayout slots, into which button layouts are inflated on demand. onCreate inflates
 * the bar and installs it as the ActionBar custom view, and onDestroy drops every view reference.
 * The title and slot methods dereference the stored views, so createActionBar must run before
 * them. A second group sizes two spacer views at the top and bottom of the content to the status
 * bar, action bar, navigation bar or keyboard heights, and a window-insets listener caches the
 * last top inset for the other sizing calls.
 */
package com.velvivex.itofoolibrary.common;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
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

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velvivex.itofoolibrary.R;

public class ActionBarActivityProxy {
    private static final String TAG = "ActionBarActivityProxy";

    /**
     * Holds -1 until the insets listener records a real top inset, which it does only on SDK 36 or
     * later; while it is -1, the sizing methods fall back to the platform status_bar_height
     * dimension.
     */
    int mLastTopEdgeInsets = -1;

    private Activity mActivity;

    /**
     * Root of the inflated custom bar; the title and container fields below point into it, and the
     * remaining fields hold whatever view was last inflated into a slot.
     */
    private View mTitleBar;
    private TextView mTitleBarTitle;
    private FrameLayout mTitleBarLeftContainer;
    private FrameLayout mTitleBarRightContainer;
    private ImageButton mTitleBarBack;
    private ImageButton mTitleBarAdd;
    private ImageButton mTitleBarRefresh;
    private ImageButton mTitleBarImageButton;
    private Button mTitleBarBtnText;
    private LinearLayout mTitleBarRightLLView;
    private LinearLayout mTitleBarLeftLLView;

    public ActionBarActivityProxy(Activity activity) {
        mActivity = activity;
    }

    /**
     * createActionBar must run first, because restoreTitleCustomView hands mTitleBar to the
     * ActionBar and would otherwise install a null view.
     */
    public void onCreate() {
        createActionBar();
        restoreTitleCustomView();
    }

    public void onDestroy() {
        resetActionBar();
    }

    /**
     * Clearing the translucent flag and adding the system-bar-backgrounds flag lets the window
     * paint the status bar background itself instead of overlaying a translucent scrim.
     */
    protected void setStatusBarFlag() {
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    protected void createActionBar() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root gets no layout params from a container;
        // restoreTitleCustomView supplies ActionBar.LayoutParams when installing it.
        mTitleBar = inflater.inflate(R.layout.actionbar_custom, null);

        mTitleBarTitle = mTitleBar.findViewById(R.id.actionbar_title);
        mTitleBarLeftContainer = mTitleBar.findViewById(R.id.actionbar_left);
        mTitleBarRightContainer = mTitleBar.findViewById(R.id.actionbar_right);
    }

    public void restoreTitleCustomView() {
        ActionBar actionBar = mActivity.getActionBar();
        if(actionBar != null) {
            actionBar.setCustomView(mTitleBar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // With a mask, only the display-option bits set in 31 change; of those, only
            // DISPLAY_SHOW_CUSTOM stays on and the rest are cleared.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, 31);
        }
    }

    /**
     * Unlike restoreTitleCustomView, this neither changes display options nor replaces mTitleBar,
     * so the title and slot methods keep acting on the proxy's own views, not on titleBar.
     */
    public void restoreActionBar(View titleBar) {
        ActionBar actionBar = mActivity.getActionBar();
        if(actionBar != null)
            actionBar.setCustomView(titleBar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * After this, the getters return null and the title and slot methods throw
     * NullPointerException until createActionBar runs again.
     */
    public void resetActionBar() {
        mTitleBar = null;
        mTitleBarTitle = null;
        mTitleBarLeftContainer = null;
        mTitleBarRightContainer = null;
        mTitleBarBack = null;
        mTitleBarAdd = null;
        mTitleBarRefresh = null;
        mTitleBarImageButton = null;
        mTitleBarBtnText = null;
        mTitleBarRightLLView = null;
        mTitleBarLeftLLView = null;
    }

    public void setCustomTitle(CharSequence title) {
        Log.d(TAG, "setCustomTitle: " + title);
        // Clears any listener left by the listener overload, so a plain title does not keep an old
        // click action.
        mTitleBarTitle.setOnClickListener(null);
        mTitleBarTitle.setSingleLine(true);
        mTitleBarTitle.setText(title);
    }

    /**
     * Only counts above 1 switch to a fixed multi-line height; for example 3 gives setLines(3),
     * while 1, 0 or a negative count give a single line.
     */
    public void setCustomTitle(CharSequence title, int lineCount) {
        Log.d(TAG, "setCustomTitle: " + title +", lines: " + lineCount);
        mTitleBarTitle.setOnClickListener(null);
        if(lineCount > 1) {
            mTitleBarTitle.setSingleLine(false);
            mTitleBarTitle.setLines(lineCount);
        }
        else {
            mTitleBarTitle.setSingleLine(true);
        }
        mTitleBarTitle.setText(title);
    }

    public void setCustomTitle(CharSequence title, View.OnClickListener onTitleClickListener) {
        Log.d(TAG, "setCustomTitle: " + title + ", OnClickListener: " + onTitleClickListener);
        mTitleBarTitle.setOnClickListener(onTitleClickListener);
        mTitleBarTitle.setSingleLine(true);
        mTitleBarTitle.setText(title);
    }

    /**
     * The int is passed to setText(int) as a string resource id; the log prints the numeric id,
     * not the resolved text.
     */
    public void setCustomTitle(int title) {
        Log.d(TAG, "setCustomTitle: " + title);
        mTitleBarTitle.setOnClickListener(null);
        mTitleBarTitle.setSingleLine(true);
        mTitleBarTitle.setText(title);
    }

    public void setCustomTitle(int title, int lineCount) {
        Log.d(TAG, "setCustomTitle: " + title +", lines: " + lineCount);
        mTitleBarTitle.setOnClickListener(null);
        if(lineCount > 1) {
            mTitleBarTitle.setSingleLine(false);
            mTitleBarTitle.setLines(lineCount);
        }
        else {
            mTitleBarTitle.setSingleLine(true);
        }
        mTitleBarTitle.setText(title);
    }

    /**
     * Resets the title and empties both slots; the button fields still reference the removed
     * views, so their getters return detached buttons.
     */
    public void restoreCustomTitleBar() {
        Log.d(TAG, "restoreCustomTitleBar");
        mTitleBarTitle.setOnClickListener(null);
        mTitleBarTitle.setSingleLine(true);
        mTitleBarTitle.setText("");
        mTitleBarLeftContainer.removeAllViews();
        mTitleBarRightContainer.removeAllViews();
    }

    public void restoreCustomTitleBarClickListener() {
        mTitleBarTitle.setOnClickListener(null);
    }

    public void showBackButton() {
        // Each call inflates a new button and replaces whatever is in the left slot; no listener
        // is attached here, so callers reach it through getBackButton.
        mTitleBarBack = (ImageButton) mActivity.getLayoutInflater().inflate(R.layout.btn_back, null);

        if(mTitleBarBack != null) {
            mTitleBarLeftContainer.removeAllViews();
            mTitleBarLeftContainer.addView(mTitleBarBack);
        }
    }

    public ImageButton getBackButton() {
        return mTitleBarBack;
    }

    public void restoreBackButtonClickListener() {
        if(mTitleBarBack != null) {
            mTitleBarBack.setOnClickListener(null);
        }
    }

    /**
     * The right slot holds one view at a time: the add, refresh, image, text and right
     * LinearLayout methods each remove the current contents, while the other fields keep their
     * earlier references.
     */
    public void showAddButton(View.OnClickListener clickListener) {
        mTitleBarAdd = (ImageButton) mActivity.getLayoutInflater().inflate(R.layout.btn_add, null);
        mTitleBarAdd.setOnClickListener(clickListener);

        if(mTitleBarAdd != null) {
            mTitleBarRightContainer.removeAllViews();
            mTitleBarRightContainer.addView(mTitleBarAdd);
        }
    }

    public ImageButton getAddButton() {
        return mTitleBarAdd;
    }

    public void restoreAddButtonClickListener() {
        if(mTitleBarAdd != null) {
            mTitleBarAdd.setOnClickListener(null);
        }
    }

    public void showRefreshButton(View.OnClickListener clickListener) {
        mTitleBarRefresh = (ImageButton) mActivity.getLayoutInflater().inflate(R.layout.btn_refresh, null);
        mTitleBarRefresh.setOnClickListener(clickListener);

        if(mTitleBarRefresh != null) {
            mTitleBarRightContainer.removeAllViews();
            mTitleBarRightContainer.addView(mTitleBarRefresh);
        }
    }

    public ImageButton getRefreshButton() {
        return mTitleBarRefresh;
    }

    public void restoreRefreshButtonClickListener() {
        if(mTitleBarRefresh != null) {
            mTitleBarRefresh.setOnClickListener(null);
        }
    }

    /**
     * The layout's root must be an ImageButton, or the cast throws ClassCastException.
     */
    public void showImageButon(int id, View.OnClickListener clickListener) {
        mTitleBarImageButton = (ImageButton) mActivity.getLayoutInflater().inflate(id, null);
        mTitleBarImageButton.setOnClickListener(clickListener);

        if(mTitleBarImageButton != null) {
            mTitleBarRightContainer.removeAllViews();
            mTitleBarRightContainer.addView(mTitleBarImageButton);
        }
    }

    public ImageButton getImageButton() {
        return mTitleBarImageButton;
    }

    public void restoreImageButtonClickListener() {
        if(mTitleBarImageButton != null) {
            mTitleBarImageButton.setOnClickListener(null);
        }
    }

    /**
     * No click listener is attached; callers set one through getTextButton.
     */
    public void showTextButton(CharSequence text) {
        mTitleBarBtnText = (Button) mActivity.getLayoutInflater().inflate(R.layout.btn_text, null);
        mTitleBarBtnText.setText(text);

        if(mTitleBarBtnText != null) {
            mTitleBarRightContainer.removeAllViews();
            mTitleBarRightContainer.addView(mTitleBarBtnText);
        }
    }

    public void showTextButton(int resId) {
        mTitleBarBtnText = (Button) mActivity.getLayoutInflater().inflate(R.layout.btn_text, null);
        mTitleBarBtnText.setText(resId);

        if(mTitleBarBtnText != null) {
            mTitleBarRightContainer.removeAllViews();
            mTitleBarRightContainer.addView(mTitleBarBtnText);
        }
    }

    public Button getTextButton() {
        return mTitleBarBtnText;
    }

    public void restoreTextButtonClickListener() {
        if(mTitleBarBtnText != null) {
            mTitleBarBtnText.setOnClickListener(null);
        }
    }

    /**
     * The layout's root must be a LinearLayout, or the cast throws ClassCastException.
     */
    public void showRightLLView(int id) {
        mTitleBarRightLLView = (LinearLayout) mActivity.getLayoutInflater().inflate(id, null);

        if(mTitleBarRightLLView != null) {
            mTitleBarRightContainer.removeAllViews();
            mTitleBarRightContainer.addView(mTitleBarRightLLView);
        }
    }

    public LinearLayout getRightLLView() {
        return mTitleBarRightLLView;
    }

    public void showLeftLLView(int id) {
        mTitleBarLeftLLView = (LinearLayout) mActivity.getLayoutInflater().inflate(id, null);

        if(mTitleBarLeftLLView != null) {
            mTitleBarLeftContainer.removeAllViews();
            mTitleBarLeftContainer.addView(mTitleBarLeftLLView);
        }
    }

    public LinearLayout getLeftLLView() {
        return mTitleBarLeftLLView;
    }

    /**
     * Only empties the container; the field of the removed view keeps its value.
     */
    public void restoreBarLeft() {
        mTitleBarLeftContainer.removeAllViews();
    }

    public void restoreBarRight() {
        mTitleBarRightContainer.removeAllViews();
    }

    public FrameLayout getBarRightContainer() {
        return mTitleBarRightContainer;
    }

    public int getStatusBarHeight() {
        // getIdentifier returns 0 when the platform has no dimension with this name, so the height
        // falls back to 0.
        int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return mActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public int getNavigationBarHeight() {
        int resourceId = mActivity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return mActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * The theme's actionBarSize is a complex dimension; converting it with the display metrics
     * turns, for example, 56dp at density 2.0 into 112 pixels.
     */
    protected int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        mActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return TypedValue.complexToDimensionPixelSize(tv.data, mActivity.getResources().getDisplayMetrics());
    }

    /**
     * The view must already have layout params, for instance from being attached to its parent; it
     * is tinted with the action bar colour so it reads as part of the bar.
     */
    public void fixContentTopEdgeInset(View topEdgeView, int insetTop) {
        if(topEdgeView != null) {
            ViewGroup.LayoutParams layoutParams = topEdgeView.getLayoutParams();
            layoutParams.height = insetTop;
            topEdgeView.setLayoutParams(layoutParams);
            topEdgeView.setBackgroundColor(mActivity.getResources().getColor(R.color.actionbar_bg));
        }
    }

    public void fixContentBottomEdgeInset(View bottomEdgeView, int insetBottom) {
        if(bottomEdgeView != null) {
            ViewGroup.LayoutParams layoutParams = bottomEdgeView.getLayoutParams();
            layoutParams.height = insetBottom;
            bottomEdgeView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Example: with no cached inset, a 63-pixel status bar and a showing 147-pixel action bar, the
     * top spacer becomes 210 pixels; with the bar hidden it becomes 63.
     */
    public void fixContentEdgeInset(View topEdgeView, View bottomEdgeView) {
        int insetTop = mLastTopEdgeInsets;
        if(insetTop == -1) insetTop = getStatusBarHeight();
        ActionBar actionBar = mActivity.getActionBar();
        int topEdge = (actionBar != null && actionBar.isShowing()) ?
                (insetTop + getActionBarHeight()) : insetTop;
        fixContentTopEdgeInset(topEdgeView, topEdge);
        fixContentBottomEdgeInset(bottomEdgeView, getNavigationBarHeight());
    }

    /**
     * Shrinks the top spacer to the status bar inset alone, leaving out the action bar height.
     */
    public void onActionBarHide(View topEdgeView) {
        int insetTop = mLastTopEdgeInsets;
        if(insetTop == -1) insetTop = getStatusBarHeight();
        fixContentTopEdgeInset(topEdgeView, insetTop);
    }

    /**
     * Always adds the action bar height, whatever isShowing reports.
     */
    public void onActionBarShow(View topEdgeView) {
        int insetTop = mLastTopEdgeInsets;
        if(insetTop == -1) insetTop = getStatusBarHeight();
        fixContentTopEdgeInset(topEdgeView, insetTop + getActionBarHeight());
    }

    /**
     * Installs the listener on the content view, replacing any earlier one there; below SDK 36 the
     * insets pass through untouched and the sizes set by fixContentEdgeInset stay in effect.
     */
    public void updateEdgeToEdgeEnforcement(final View topEdgeView, final View bottomEdgeView) {
        View contentView = mActivity.findViewById(android.R.id.content);

        ViewCompat.setOnApplyWindowInsetsListener(contentView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {

                Insets insetsIme = insets.getInsets(WindowInsetsCompat.Type.ime());

                boolean isKeyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

                Insets insetsBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets insetsBarsIV = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());

                // Takes the per-side minimum so a hidden bar contributes 0: a hidden 63-pixel
                // status bar gives min(0, 63) = 0, a visible one gives 63.
                Insets insetsMin = Insets.min(insetsBars, insetsBarsIV);

                if(Build.VERSION.SDK_INT >= 36) {
                    // Size the top background view to the status bar (plus action bar when shown)
                    int insetTop = insetsMin.top;
                    ActionBar actionBar = mActivity.getActionBar();
                    int topEdge = (actionBar != null && actionBar.isShowing()) ? (insetTop + getActionBarHeight()) : insetTop;
                    fixContentTopEdgeInset(topEdgeView, topEdge);

                    // Bottom background view covers the navigation bar, or the keyboard when it is taller
                    int insetBottom = insetsMin.bottom;
                    if (isKeyboardVisible) {
                        // Example: a 48-pixel navigation bar with an 800-pixel keyboard gives 800,
                        // so the spacer grows to cover the keyboard.
                        insetBottom = Math.max(insetsIme.bottom, insetsMin.bottom);
                    }
                    fixContentBottomEdgeInset(bottomEdgeView, insetBottom);

                    // Caching the top inset lets the later onActionBarHide, onActionBarShow and
                    // fixContentEdgeInset calls use the real inset instead of the dimension
                    // lookup.
                    mLastTopEdgeInsets = insetsMin.top;
                }

                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });
    }
}
