/*
 * Shows the settings account page as a two-row list: the logged-in user's name, and a row that
 * opens AccountSecurityFragment. Each time the view is built, the rows are rebuilt into mItems and
 * handed to a ZListView over the layout's list.
 */
package com.velvivex.toddlercare.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;

/**
 * The account page of the settings: the account the user is logged in with, and the way to the
 * account security screen (reset the password, leave the community).
 */
public class AccountFragment extends ZFragment {
    /**
     * Holds the rows for the current view. It is refilled on every onViewCreated, so it never
     * carries rows from an earlier view.
     */
    private final ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackButton();
        setCustomTitle(R.string.setting_account);

        // onViewCreated runs again whenever the fragment's view is rebuilt, for example on
        // returning from the back stack. Without this clear, both rows would be appended a second
        // time.
        mItems.clear();
        // The first row only displays the user name. Returning false from isEnabled keeps the list
        // from treating it as clickable.
        ZListView.ZListSingleLineItem account = new ZListView.ZListSingleLineItem(R.string.setting_account) {
            @Override
            public boolean isEnabled() {
                return false;
            }
        };
        // The name is read once, when the view is built. A change of user appears only after the
        // view is rebuilt.
        account.mDetail = Network.getInstance().getUserName();
        mItems.add(account);
        mItems.add(new ZListView.ZListSingleLineItem(R.string.setting_account_security_settings) {
            @Override
            public void onClick() {
                // The security screen is pushed on this fragment's stack, so the back button
                // returns here.
                pushZFragment(new AccountSecurityFragment());
            }
        });
        new ZListView((ListView) view.findViewById(R.id.list), mItems, 1);
    }
}
