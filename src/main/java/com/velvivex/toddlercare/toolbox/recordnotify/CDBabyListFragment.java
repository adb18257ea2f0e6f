/*
 * Base fragment that shows babies grouped by department in a pull-to-refresh list with section
 * headers. mDepartmentGroup holds the grouped data, and CDBabyAdapter reads it to build header and
 * row views, leaving the filling to setHeaderViewHolder and setBabyViewHolder, which subclasses
 * extend. A pull-down calls updateCDBabyData, which is empty here; subclasses such as
 * ChildrenListFragment override it to load data and then call setRefreshComplete. refresh starts
 * that pull-down from code, and onViewCreated does so when the adapter has nothing to show.
 */
package com.velvivex.toddlercare.toolbox.recordnotify;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupTree;
import com.velvivex.itofoolibrary.grouplist.GroupTypedAdapter;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Department;

import java.util.ArrayList;

public class CDBabyListFragment extends ZFragment {
	protected PullToRefreshListView mPullToRefreshListView;
	protected ListView mListView;
	protected View mEmptyView;
	protected TextView mEmptyText;
	protected CDBabyAdapter mAdapter;
	/**
	 * The data is kept for the fragment's whole life, while the views are rebuilt each time
	 * onViewCreated runs.
	 */
	protected final CDDepartmentGroup mDepartmentGroup = new CDDepartmentGroup();
	
	public static class CDDepartmentGroup extends GroupTree<Department, BabyInformation> {
		public CDDepartmentGroup() {
			// Department groups are ordered by the comparator from
			// BabyData.CommunityData._comparatorClass.
			super(BabyData.CommunityData._comparatorClass);
		}
	}
	
    /**
     * The "selectedCommunityid" value saved with SPUtility is used only when BabyData reports 0.
     */
    public static int getCommunityId() {
    	int communityid = BabyData.getInstance().getCommunityId();
    	if (communityid == 0) {
    		communityid = SPUtility.getInt("selectedCommunityid");
    	}
    	return communityid;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.cdbabylist, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// 界面元素
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
		mListView = mPullToRefreshListView.getRefreshableView();
		
		// A new adapter is bound to the existing mDepartmentGroup, so data loaded before the view
		// was recreated shows again at once.
		mAdapter = new CDBabyAdapter();
		mAdapter.setTypedMap(mDepartmentGroup.getDataTree());
		mListView.setAdapter(mAdapter);
		
		mEmptyView = view.findViewById(R.id.emptyView);
		mEmptyText = (TextView)mEmptyView.findViewById(R.id.emptyText);
		
		// The (true, false) arguments set labels on the start (top) loading layout only.
		ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.main_dragforupdating));
		startLabels.setReleaseLabel(getString(R.string.main_droptoloading));
		startLabels.setRefreshingLabel(getString(R.string.main_loading));
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				updateCDBabyData();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// nothing to do
			}
		});
		
		// The automatic load runs only when the list has no data, for example on first display.
		if (mAdapter.isEmpty()) {
			refresh();
		}
	}

	@Override
	public void onDestroyView() {
		// Setting these fields to null lets the delayed runnables in refresh and
		// setRefreshComplete see that the view is gone and skip their work.
		mPullToRefreshListView = null;
		mListView = null;
		
		super.onDestroyView();
	}
	
	protected void updateCDBabyData() {}
	
	protected void onClickBaby(BabyInformation baby) {
	}
	
	/**
	 * 延迟触发下拉刷新
	 */
	protected void refresh() {
		// After 500 ms, setRefreshing(true) shows the top header and fires onPullDownToRefresh,
		// which calls updateCDBabyData.
		mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPullToRefreshListView == null) {
					return;
				}
				
				// Mode is set to PULL_FROM_START so the refresh runs through the top header and
				// the pull-down listener.
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				mPullToRefreshListView.setRefreshing(true);
			}
		}, 500);
	}
	
	/**
	 * Pull to refresh结束后设置刷新状态
	 * @param error
	 */
	protected void setRefreshComplete(int error) {
		String endString = "";
		// Error codes 0 and -5 both get the "finished" label; every other code gets the failure
		// label.
		if (error == 0 || error == -5) {
			endString = getString(R.string.main_refreshend);
		} else {
			endString = getString(R.string.main_refresh_failed);
		}
		mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(endString);
		
		// The 800 ms delay keeps the end label visible before the header closes.
		mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPullToRefreshListView != null) {
					mPullToRefreshListView.onRefreshComplete();
					// The empty view is attached only after the first refresh completes, so the
					// empty text does not appear while the first load is still running.
					if (mListView.getEmptyView() == null) {
						mListView.setEmptyView(mEmptyView);
					}
				}
			}
		}, 800);
	}
	
	protected void setHeaderViewHolder(CDBabyAdapter.ViewHolderSection holder, Department department, ArrayList<BabyInformation> children) {
		String className = department._name;
		// A class id of 0 shows the no-class string in place of the department name.
		if (department._classId == 0) {
			className = getString(R.string.babylist_no_class);
		}
		// A null list counts as 0 babies, which formatTitle turns into the "no babies" text.
		int numOfBabies = children != null ? children.size() : 0;
		holder.title.setText(formatTitle(className, numOfBabies));		
	}
	
	protected void setBabyViewHolder(CDBabyAdapter.ViewHolderRow holder, BabyInformation child) {
		BabyUtility.displayBabyImageView(child, holder.image);
		holder.name.setText(child._name);
		// INVISIBLE hides the absence icon but keeps its space in the row layout.
		holder.absence.setVisibility(View.INVISIBLE);
		
		// Row views are reused, so detail is cleared here; subclasses set their own text after
		// calling super.
		holder.detail.setText("");
		holder.detail.requestLayout();
		
		// 以宝宝信息作为Arrow的Tag
		holder.arrow.setTag(child);
	}
	
	public CharSequence formatTitle(CharSequence className, int numOfBabies) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(className);
		sb.append(" ");
		if (numOfBabies == 0) {
			sb.append(getString(R.string.main_nobabies));
		} else {
			sb.append(String.format(getString(R.string.main_numofbabies), numOfBabies));			
		}
		// The span starts at className.length(), so only the space and the count are styled; with
		// "Sun" and 3 babies it covers offset 3 to the end.
		sb.setSpan(new TextAppearanceSpan(getActivity(), R.style.BabyListHeader_TextAppearance), className.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		return sb;
	}

	
	public class CDBabyAdapter extends GroupTypedAdapter<Department, BabyInformation, ArrayList<BabyInformation>> {
		
		protected CDBabyAdapter() {
		}
		
		public final class ViewHolderSection {
			public TextView title;
		}
		public final class ViewHolderRow {
			public WebImageView image;
			public TextView name;
			public ImageView absence;
			public TextView detail;
			public ImageView arrow;
		}
		
		@Override
		public View getSectionView(int section, View convertView, ViewGroup parent) {
			ViewHolderSection holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.cdbabylist_header, null);
				holder = new ViewHolderSection();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderSection) convertView.getTag();
			}
			
			// Row index -1 in the GroupIndex asks for the section's key (the Department) rather
			// than a baby.
			Department department = mDepartmentGroup.getKeyByGroupIndex(new GroupIndex(section, -1));
			ArrayList<BabyInformation> children = mDepartmentGroup.getDataTree().get(department);
			setHeaderViewHolder(holder, department, children);
			
			return convertView;
		}

		@Override
		public View getSectionRowView(GroupIndex index, View convertView, ViewGroup parent) {
			ViewHolderRow holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.cdbabylist_child, null);
				holder = new ViewHolderRow();
				holder.image = (WebImageView) convertView.findViewById(R.id.image);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.absence = (ImageView) convertView.findViewById(R.id.absence);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				// The listener is attached once, when the view is created, and reads the holder
				// and the arrow's tag at click time, so a reused view reports the baby it
				// currently shows.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Object tag = view.getTag();
						if (tag instanceof ViewHolderRow) {
							ViewHolderRow holder = (ViewHolderRow) tag;
							Object tag2 = holder.arrow.getTag();
							if (tag2 instanceof BabyInformation) {
								onClickBaby((BabyInformation) tag2);
							}
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderRow) convertView.getTag();
			}
			
			// Gets the baby at this section and row; setBabyViewHolder also stores it as the
			// arrow's tag for the click listener.
			BabyInformation child = mDepartmentGroup.getValueByGroupIndex(index);
			setBabyViewHolder(holder, child);
			
			return convertView;
		}
	}
}
