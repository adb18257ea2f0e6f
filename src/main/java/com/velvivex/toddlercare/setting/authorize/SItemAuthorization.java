/*
 * Settings-list row, titled with the authorization string, that shows a badge when
 * CommunityAuthHelper's expiry-tip flag is on and, when tapped, opens an AuthorizationFragment.
 * The badge is read once, at construction.
 */
package com.velvivex.toddlercare.setting.authorize;

import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.setting.SettingFragment;

public class SItemAuthorization extends ZListView.ZListSingleLineBadgeItem {
    BaseFragment mFragment;

    public SItemAuthorization(BaseFragment fragment) {
        super();

        mFragment = fragment;

        mTitleId = R.string.setting_authorization;

        setBadge(CommunityAuthHelper.getInstance().isAuthExpireTips());
    }

    @Override
    public void onClick() {
        final AuthorizationFragment fragment = new AuthorizationFragment();
        ((SettingFragment)mFragment).pushZFragment(fragment);
    }
}
