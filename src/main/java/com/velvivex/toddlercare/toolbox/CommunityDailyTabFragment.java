/*
 * Hosts two tabs that swap a community month calendar and a department list into content_layout
 * through the child fragment manager. Both child fragments are created once and reused whenever
 * their tab is shown. index_fragment records the selected tab; it is written to the saved state
 * and read back in onViewCreated. Tapping a label highlights it and replaces the content. showTab
 * needs the label views, so it can only run after onViewCreated has looked them up.
 */
package com.velvivex.toddlercare.toolbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;

import org.json.JSONArray;

public class CommunityDailyTabFragment extends ZFragment {
    public static final String ARG_KEY_INDEX_FRAGMENT = "index_fragment";
    /**
     * Index 0 is also the field's default, so the community tab is the one shown when nothing was
     * saved.
     */
    public static final int INDEX_FRAGMENT_COMMUNITY = 0;
    public static final int INDEX_FRAGMENT_DEPARTMENT = 1;

    private TextView tv_community;
    private TextView tv_department;

    private int index_fragment;

    /**
     * Kept across view re-creation, so each child is built only while the field is still null.
     */
    private CommunityDailyFragment mCommunityDailyFragment;
    private DailyDepartmentListFragment mDepartmentListFragment;

    public static CommunityDailyTabFragment newInstance() {
        return new CommunityDailyTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_community_daily_tab, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popSelfFragment();
            }
        });

        // After re-creation this restores the tab that was last selected; on a fresh start the
        // index stays at 0.
        if (savedInstanceState != null) {
            index_fragment = savedInstanceState.getInt(ARG_KEY_INDEX_FRAGMENT);
        }

        if (mCommunityDailyFragment == null) {
            // The calendar starts with an empty JSON array and the community id taken from
            // BabyData.
            mCommunityDailyFragment = CommunityDailyFragment.newInstance(
                    BabyData.getInstance().getCommunityId(), new JSONArray());

        }

        if (mDepartmentListFragment == null) {
            mDepartmentListFragment = DailyDepartmentListFragment.newInstance();
        }

        tv_community = view.findViewById(R.id.tv_community);
        tv_community.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                index_fragment = INDEX_FRAGMENT_COMMUNITY;
                showTab(index_fragment);
            }
        });

        tv_department = view.findViewById(R.id.tv_department);
        tv_department.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                index_fragment = INDEX_FRAGMENT_DEPARTMENT;
                showTab(index_fragment);
            }
        });

        // Shows the restored or default tab once both labels exist.
        showTab(index_fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_KEY_INDEX_FRAGMENT, index_fragment);
    }


    /**
     * Colors the chosen label actionbar_bg and the other black, then replaces the container
     * content, using the class name as both tag and back-stack name. Every switch adds a
     * back-stack entry, so tapping tabs again and again piles up entries in the child manager. Any
     * other index changes nothing.
     */
    private void showTab(int index) {
        switch (index) {
            case INDEX_FRAGMENT_COMMUNITY: {
                tv_community.setTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_bg));
                tv_department.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, mCommunityDailyFragment, mCommunityDailyFragment.getClass().getName());
                transaction.addToBackStack(mCommunityDailyFragment.getClass().getName());
                transaction.commit();
                break;
            }
            case INDEX_FRAGMENT_DEPARTMENT: {
                tv_community.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                tv_department.setTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_bg));

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, mDepartmentListFragment, mDepartmentListFragment.getClass().getName());
                transaction.addToBackStack(mDepartmentListFragment.getClass().getName());
                transaction.commit();
                break;
            }
            default:
                break;
        }
    }
}
