/*
 * Hosts a ZListView inside a pull-to-refresh list. Subclasses fill mAllItems and load data in
 * onPullToRefresh. They report the end with setRefreshComplete, which redraws the list. The list
 * view, the ZListView and the empty view exist only between onViewCreated and onDestroyView.
 */
package com.velvivex.itofoolibrary.common.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;

import java.util.ArrayList;

/**
 * A screen of ZListView items under a pull-to-refresh list. A pull calls onPullToRefresh; the
 * subclass ends it with setRefreshComplete.
 */
public abstract class PullRefreshListFragment extends ZFragment
{
	private static final String ARG_ALWAYS_REFRESH = "pull_refresh_always";
	/**
	 * Passed to ZListView, which gives the adapter 28 slots in total.
	 */
	private static final int VIEW_TYPE_COUNT = 20;

	/**
	 * Kept by the fragment across view recreation; the new ZListView shows whatever it holds.
	 */
	protected final ArrayList<ZListView.ZListItem> mAllItems = new ArrayList<>();
	protected ZListView mZListView;
	protected PullToRefreshListView mPullToRefreshListView;
	protected View mEmptyView;

	/** Called when the user pulls the list, and when the screen is shown if it always refreshes. */
	protected abstract void onPullToRefresh();

	/** Makes the screen refresh each time its view is made. Call after setArguments. */
	public void setAlwaysRefresh()
	{
		// Writes into the existing arguments bundle; a later setArguments would replace it and
		// drop the flag.
		Bundle args = getArguments();
		if (args == null)
		{
			args = new Bundle();
			setArguments(args);
		}
		args.putBoolean(ARG_ALWAYS_REFRESH, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.pull_refresh_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mPullToRefreshListView = view.findViewById(R.id.pull_refresh_list);
		// Only a pull from the top starts a refresh.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				onPullToRefresh();
			}
		});
		mZListView = new ZListView(mPullToRefreshListView.getRefreshableView(), mAllItems, VIEW_TYPE_COUNT);
		Bundle args = getArguments();
		if (args != null && args.getBoolean(ARG_ALWAYS_REFRESH))
		{
			// Shows the refreshing state and then starts the load at once, without waiting for a
			// pull.
			mPullToRefreshListView.setRefreshing(false);
			onPullToRefresh();
		}
	}

	@Override
	public void onDestroyView()
	{
		mZListView = null;
		mPullToRefreshListView = null;
		mEmptyView = null;
		super.onDestroyView();
	}

	/** Ends the refresh; the list shows the items as they are now. */
	public void setRefreshComplete(int error)
	{
		// A reply that arrives after onDestroyView does nothing. mZListView is set and cleared
		// together with this view, so it is non-null here too.
		if (mPullToRefreshListView != null)
		{
			mPullToRefreshListView.onRefreshComplete();
			mZListView.notifyDataSetChanged();
		}
	}

	/** Shows the layout when the list has no items; mEmptyView is the view made from it. */
	public void createEmptyView(int layoutId)
	{
		// Needs the view created, since it uses mPullToRefreshListView.
		mEmptyView = LayoutInflater.from(requireContext()).inflate(layoutId, null);
		mPullToRefreshListView.setEmptyView(mEmptyView);
	}
}
