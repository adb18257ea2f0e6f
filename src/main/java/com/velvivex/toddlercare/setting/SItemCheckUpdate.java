/*
 * When the update check needs the settings tab badge refreshed, this item casts its owning
 * fragment to SettingFragment and asks that fragment's online fragment to refresh the tab, so it
 * must be built with a SettingFragment.
 */
package com.velvivex.toddlercare.setting;

import com.velvivex.itofoolibrary.common.BaseFragment;

public class SItemCheckUpdate extends com.velvivex.itofoolibrary.setting.SItemCheckUpdate {

    public SItemCheckUpdate(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public void setBageSettingTab() {
        ((SettingFragment) mFragment).getOnlineFragment().refreshSettingTab();
    }
}
