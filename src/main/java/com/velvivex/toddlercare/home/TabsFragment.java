/*
 * Builds the four home tabs on a FragmentTabHost whose fragments live in this fragment's child
 * fragment manager, and keeps the current tab's tag in mCurrentTag across view rebuilds and saved
 * state. onCreate restores the tag, onViewCreated rebuilds the host and reselects that tag, and
 * the tab-change listener keeps the field up to date. The accessors look fragments up by the same
 * tags, so a tab's tag is also its fragment tag.
 */
package com.velvivex.toddlercare.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.ChildrenFragment;
import com.velvivex.toddlercare.interlocution.InterlocutionTab;
import com.velvivex.toddlercare.setting.SettingFragment;
import com.velvivex.toddlercare.toolbox.ToolboxFragment;

/**
 * The home tabs: children, interlocution, toolbox and setting, in this order, which is also the
 * order of OnlineFragment's badges (0 to 3). Only the current tab's fragment is attached; the
 * others wait detached in the child fragment manager under their tags.
 */
public class TabsFragment extends BaseFragment {
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentTag and onCreate reads it back.
     */
    private static final String STATE_CURRENT_TAB = "current_tab";

    /**
     * The three arrays are parallel: index i gives one tab's tag, class and title, so they must
     * keep the same length and order.
     */
    private static final String[] TAB_TAGS = {"children", "interlocution", "toolbox", "setting"};
    private static final Class<?>[] TAB_CLASSES = {ChildrenFragment.class, InterlocutionTab.class,
            ToolboxFragment.class, SettingFragment.class};
    private static final int[] TAB_TITLES = {R.string.main_tab_children, R.string.interlocution,
            R.string.main_tab_toolbox, R.string.setting_title};

    private FragmentTabHost mTabHost;
    // Kept apart from the view, so the tab is known while the view is gone (the home screen under
    // a pushed screen) and comes back with it.
    private String mCurrentTag = TAB_TAGS[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // If the saved bundle lacks the key, the default keeps the first tab.
            mCurrentTag = savedInstanceState.getString(STATE_CURRENT_TAB, mCurrentTag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // setup must run before addTab; the attached tab fragment goes into R.id.home_tab_content.
        mTabHost.setup(requireContext(), getChildFragmentManager(), R.id.home_tab_content);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (int i = 0; i < TAB_TAGS.length; i++) {
            // Without a parent the indicator takes TabWidget's own layout: the tabs share the row evenly.
            View indicator = inflater.inflate(R.layout.home_tab_indicator, null);
            ((TextView) indicator.findViewById(R.id.home_tab_title)).setText(TAB_TITLES[i]);
            TabHost.TabSpec spec = mTabHost.newTabSpec(TAB_TAGS[i]).setIndicator(indicator);
            // The tabs keep their state in their arguments, so each gets a bundle of its own.
            mTabHost.addTab(spec, TAB_CLASSES[i], new Bundle());
        }
        // The listener is not set yet, so this restore does not go through it; mCurrentTag already
        // holds the tag.
        mTabHost.setCurrentTabByTag(mCurrentTag);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                mCurrentTag = tabId;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The host belongs to the destroyed view. With it null, setCurrentTabByTag and
        // getTabIndicator fall back to the field alone until the next view.
        mTabHost = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_TAB, mCurrentTag);
    }

    public String getCurrentTabTag() {
        return mCurrentTag;
    }

    /** Shows the tab of this tag ("children", "interlocution", "toolbox" or "setting"). */
    public void setCurrentTabByTag(String tag) {
        // Without a view only the field changes, and onViewCreated selects that tab when the view
        // comes back.
        mCurrentTag = tag;
        if (mTabHost != null) {
            mTabHost.setCurrentTabByTag(tag);
            // Runs the tab switch's fragment transaction now, so a getCurrentFragment call right
            // after this one finds the new tab attached.
            getChildFragmentManager().executePendingTransactions();
            // Reads the host's tag back, so if the host did not switch (for example for a tag it
            // has not got), the field follows the tab actually shown.
            mCurrentTag = mTabHost.getCurrentTabTag();
        }
    }

    /** The fragment of the current tab, or null before it was first shown. */
    public TabItemFragment getCurrentFragment() {
        return (TabItemFragment) getChildFragmentManager().findFragmentByTag(mCurrentTag);
    }

    /** The fragment of the tab at index 0 to 3, or null when that tab was never shown. */
    public TabItemFragment getTabFragment(int index) {
        // An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return (TabItemFragment) getChildFragmentManager().findFragmentByTag(TAB_TAGS[index]);
    }

    /** The indicator of the tab at index 0 to 3 (it holds the badge, R.id.badgeView), or null without a view. */
    public View getTabIndicator(int index) {
        if (mTabHost == null) {
            return null;
        }
        TabWidget widget = mTabHost.getTabWidget();
        // Returns null when the widget has fewer tab views than the index asks for.
        return index < widget.getTabCount() ? widget.getChildTabViewAt(index) : null;
    }
}
