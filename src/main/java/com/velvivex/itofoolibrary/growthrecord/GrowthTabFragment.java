/*
 * Hosts a growth-record screen that shows either a graph child fragment or a list child fragment
 * inside one frame layout, and lets callers flip between the two. onCreate reads the starting mode
 * from the "mode" argument. onViewCreated then finds or builds both children and calls switchMode,
 * which swaps the visible child with a replace transaction. Both children receive this fragment's
 * own arguments unchanged.
 */
package com.velvivex.itofoolibrary.growthrecord;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;

public class GrowthTabFragment extends GrowthBaseFragment
{
    static final int MODE_LIST = 0;
    static final int MODE_GRAPH = 1;

    /**
     * Starts as the graph view. onCreate overwrites it from the arguments, and switchMode records
     * the last requested mode.
     */
    private int index_fragment = MODE_GRAPH;
    GrowthGraphFragment mGraphFragment;
    GrowthListFragment mListFragment;

    public GrowthTabFragment()
    {

    }

    public static GrowthTabFragment newInstance(Bundle extras)
    {
        GrowthTabFragment fragment = new GrowthTabFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing "mode" key falls back to the graph, so the list opens first only when the
        // caller passes 0 explicitly.
        index_fragment = args.getInt("mode", MODE_GRAPH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.growth_tab_fragment, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popSelfFragment();
            }
        });
        // After a configuration change the child manager may already hold a restored child under
        // its class-name tag, and reusing it keeps that instance instead of building a second one.
        mGraphFragment = (GrowthGraphFragment) getChildFragmentManager().findFragmentByTag(GrowthGraphFragment.class.getName());
        if(mGraphFragment == null)
        {
            mGraphFragment = GrowthGraphFragment.newInstance(getArguments());
        }
        // The list child is looked up and prepared the same way even when graph mode is shown, so
        // a later switchMode can swap it in without creating it then.
        mListFragment = (GrowthListFragment) getChildFragmentManager().findFragmentByTag(GrowthListFragment.class.getName());
        if(mListFragment == null)
        {
            mListFragment = GrowthListFragment.newInstance(getArguments());
        }
        switchMode(index_fragment, getArguments());
    }

    public void switchMode(int mode, Bundle args)
    {
        // The mode is stored even when it matches neither case. In that case no transaction runs
        // and the frame keeps whatever child it already had.
        index_fragment = mode;
        switch(mode)
        {
        case MODE_GRAPH:
        {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // The tag is the class name, which matches the findFragmentByTag lookup in
            // onViewCreated, so a recreated view finds this instance again.
            ft.replace(R.id.framelayout_growthtab, mGraphFragment, mGraphFragment.getClass().getName());
            ft.commit();
        }
        break;

        case MODE_LIST:
        {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.framelayout_growthtab, mListFragment, mListFragment.getClass().getName());
            ft.commit();
        }
        break;
        }
    }

    public void onClickInfo()
    {
        String url = null;
        // The url passed is null, so the dialog is built from the info string resource alone.
        ZDialogFragment.ZAlertDialogFragment dialog = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.event_babyfile_growth_info, url);
        dialog.show(requireFragmentManager(), "alert_growth_tab_info");
    }
}
