/*
 * Shows the review menu as three fixed rows, built anew each time the view is created; each row's
 * onClick pushes its review screen. The first row shows the count of waiting topics given at
 * creation. That count is read from the arguments, so it stays at the value passed to newInstance
 * and is not refreshed while this screen is open.
 */
package com.velvivex.toddlercare.interlocution;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.interlocution.verifiedlist.VerifiedCommunityFragment;
import com.velvivex.toddlercare.interlocution.verifiedlist.VerifiedCommunityPersonalGroupFragment;
import com.velvivex.toddlercare.interlocution.verifiedlist.VerifiedVerifiedListFragment;

import java.util.ArrayList;

/**
 * What a unit manager has to review: the topics (with how many wait), the group chats and the
 * private chats. Each row opens its review screen, which has its own title and back button.
 */
public class VerifiedListFragment extends ZFragment {
    /**
     * Arguments key for the count of waiting topics, read back in onViewCreated.
     */
    private static final String ARG_KEY_VERIFIED_COUNT = "arg_key_verified_count";

    private final ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();

    /** verifiedCount: the topics that wait for review, as the last topic count told. */
    public static VerifiedListFragment newInstance(int verifiedCount) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_VERIFIED_COUNT, verifiedCount);
        VerifiedListFragment fragment = new VerifiedListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackButton();
        setCustomTitle(R.string.interlocution_audit_title);

        // The field outlives the view, so without this clear a second view creation would add the
        // three rows again.
        mItems.clear();
        // A missing key gives 0, which shows the same as nothing waiting.
        final int verifiedCount = getArguments().getInt(ARG_KEY_VERIFIED_COUNT);
        mItems.add(new ZListView.ZListSingleLineItem(R.string.interlocution_audit_subject_item) {
            {
                // Instance initializer of the anonymous row: 0 or less shows no number, and 3
                // shows "3".
                mDetail = verifiedCount > 0 ? String.valueOf(verifiedCount) : null;
            }

            @Override
            public void onClick() {
                pushZFragment(VerifiedVerifiedListFragment.newInstance());
            }
        });
        mItems.add(new ZListView.ZListSingleLineItem(R.string.interlocution_audit_group_talk_toddler) {
            @Override
            public void onClick() {
                pushZFragment(VerifiedCommunityFragment.newInstance());
            }
        });
        mItems.add(new ZListView.ZListSingleLineItem(R.string.interlocution_audit_chat_talk_toddler) {
            @Override
            public void onClick() {
                pushZFragment(VerifiedCommunityPersonalGroupFragment.newInstance());
            }
        });
        // The ZListView is not kept in a field; the rows never change while the view lives, so
        // nothing needs to notify it.
        new ZListView((ListView) view.findViewById(R.id.list), mItems, 1);
    }
}
