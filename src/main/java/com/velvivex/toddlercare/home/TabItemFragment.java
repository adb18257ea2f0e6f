/*
 * Resets the shared title bar each time a tab's view is made, clearing its custom view and its
 * left and right areas, then sets the title, taking mTitle over the string of getTitleId().
 * Subclasses that call super.onViewCreated first can add their own bar buttons after that.
 * getOnlineFragment walks up the parent fragments to reach the enclosing home screen.
 */
package com.velvivex.toddlercare.home;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.toddlercare.OnlineFragment;

/**
 * One tab of the home screen (TabsFragment inside OnlineFragment). Only the current tab has a
 * view, so while it is shown it owns the title bar: each new view starts from a bare bar with the
 * tab's title, and the tab then adds its own buttons.
 */
public abstract class TabItemFragment extends ZFragment {
    /** A title to show instead of getTitleId(), when set. */
    protected String mTitle;

    /** The string id of the tab's title. */
    public abstract int getTitleId();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bar is reset before the title is set, so the title lands on a bare bar and not next
        // to buttons left by the tab shown before.
        restoreTitleCustomView();
        restoreBarLeft();
        restoreBarRight();
        if (mTitle != null) {
            setCustomTitle(mTitle);
        } else {
            setCustomTitle(getTitleId());
        }
    }

    /** The home screen that holds the tabs, or null when the tab is not inside one. */
    public OnlineFragment getOnlineFragment() {
        Fragment parent = getParentFragment();
        // Skips any number of parents in between, TabsFragment among them. Casting null succeeds,
        // so a tab outside a home screen gets null from the cast below.
        while (parent != null && !(parent instanceof OnlineFragment)) {
            parent = parent.getParentFragment();
        }
        return (OnlineFragment) parent;
    }
}
