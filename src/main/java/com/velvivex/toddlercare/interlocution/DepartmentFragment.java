/*
 * Lists the babies of one class with a topic count each, and opens a baby's topic list on tap
 * after a permission check. The first rows come from the parallel baby-id and count arrays that
 * newInstance puts in the arguments; later rows are rebuilt by setCounts from Interlocution
 * topic-count results. A refresh runs as a chain: startRefreshTimer waits 1 s, refresh waits 500
 * ms and puts the pull view into refreshing, its listener calls refreshData, and that waits 500 ms
 * more before querying the topic and unread counts. onQueryTopicCountRes applies the counts and
 * ends the refresh animation. View creation and type-1 push messages start the chain, and requests
 * made while a timer is pending are folded into it through the timer flag and mRefreshPending.
 */
package com.velvivex.toddlercare.interlocution;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Community;
import com.velvivex.toddlercare.data.Department;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 班级幼儿列表页面
 */
public class DepartmentFragment extends ZFragment implements Interlocution.QueryTopicCountObserver,
        BabyPushMessage.ToddlerCarePushDelegate, Interlocution.QueryUnreadMsgCountObserver {
    
    Department mDepartment;
    /**
     * Argument keys: the class id plus two int arrays that are parallel by index, baby ids and
     * their counts.
     */
    private static final String ARG_KEY_DEPARTMENT = "department";
    private static final String ARG_KEY_BABIES = "babies";
    private static final String ARG_KEY_COUNTS = "counts";

    static final int ItemViewType_BabyItem = 21;
    static final int ItemViewCount = 22;
    public static final String TAG_DLG_NO_PERMISSION = "dlg_no_permission";

    PullToRefreshListView mPullToRefreshListView;
    ZListView mZListView;
    final ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();
    /**
     * True only while a timer is pending. stopRefreshTimer clears it when the timer fires, and
     * onQueryTopicCountRes clears it after it has asked for another refresh.
     */
    private boolean mRefreshPending = false;// 主线程push触发刷新任务，进行规避
    /**
     * Read and written only inside synchronized methods; true from startRefreshTimer until the
     * timer task calls stopRefreshTimer.
     */
    private boolean mIsRefreshTimerStarted = false;
    private Timer mRefreshTimer;
    
    /**
     * Only the class id and primitive arrays go into the arguments; onCreate looks the Department
     * object up again through BabyData.
     */
    public static DepartmentFragment newInstance(ToddlerListItem.DepartmentMember member) {
    	Bundle args = new Bundle();
    	args.putInt(ARG_KEY_DEPARTMENT, member.department._classId);
    	args.putIntArray(ARG_KEY_BABIES, member.getBabies());
    	args.putIntArray(ARG_KEY_COUNTS, member.getCounts());
    	DepartmentFragment fragment = new DepartmentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int departmentId = getArguments().getInt(ARG_KEY_DEPARTMENT);
        mDepartment = BabyData.getInstance().getClassById(departmentId);

        final int[] babies = getArguments().getIntArray(ARG_KEY_BABIES);
        final int[] counts = getArguments().getIntArray(ARG_KEY_COUNTS);
        // Rows are built only when both arrays exist and have equal lengths; otherwise the list
        // starts empty until setCounts runs. With personal chat groups enabled each count gains
        // one, so a stored 3 shows as 4.
        if (babies != null && counts != null && babies.length == counts.length) {
        	final boolean isPersonalChatGroupEnable = 
        			ListFragment.isCommunityPersonalChatGroupEnable();
        	final int n = babies.length;
        	for (int i = 0; i < n; i++) {
        		BabyInformation baby = BabyData.getInstance().getBabyById(babies[i]);
        		int count = counts[i];
        		if (isPersonalChatGroupEnable) {
        			count += 1;
        		}
        		BabyTopicCountItem item = new BabyTopicCountItem(baby);
        		item.setCount(count);
        		mItems.add(item);
        	}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pulltorefreshlistview, null);
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        
        // Class id 0 stands for babies without a class and gets a fixed title; a null department
        // leaves the title unset.
        if (mDepartment != null) {
        	if (mDepartment._classId == 0) {
        		super.setCustomTitle(R.string.babylist_no_class);
        	} else {
        		super.setCustomTitle(mDepartment._name);
        	}
        }
        
      //register center
        Interlocution.getInstance().registerQueryTopicCountObserver(this);
        // Both observers are removed in onDestroyView, so count results reach this fragment only
        // while its view exists.
        Interlocution.getInstance().registerQueryUnreadMsgCountObserver(this);
        
        mPullToRefreshListView = 
				(PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);	
		ListView listView = mPullToRefreshListView.getRefreshableView();
		mZListView = new ZListView(listView, mItems, ItemViewCount);
		// 下拉刷新
		{
			ILoadingLayout startLabels = mPullToRefreshListView
					.getLoadingLayoutProxy(true, false);
			startLabels.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));
			startLabels.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));
			startLabels.setRefreshingLabel(getString(R.string.pull_to_refresh_loading));

			// refreshData runs both for a manual pull and for the programmatic setRefreshing call
			// in refresh.
			mPullToRefreshListView
			.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(
						PullToRefreshBase<ListView> refreshView) {
					refreshData();
				}
			});

			mPullToRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<ListView>(mPullToRefreshListView.getContext()));
	    	mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
		// Automatic first load: the 1 s timer plus two 500 ms posts put the count queries about 2
		// s after view creation.
		startRefreshTimer();
		
	}
    
    @Override
    public void onDestroyView() {
    	Interlocution.getInstance().unregisterQueryUnreadMsgCountObserver(this);
    	Interlocution.getInstance().unregisterQueryTopicCountObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
		// A type-1 push that was stored while the fragment was paused is replayed as a refresh.
		// When the fragment is visible, the stored type-1 messages are then cleared so they are
		// not replayed again; onPause clears them the same way.
		if (BabyPushMessage.sIntance.hasPushMessage(1)) {
			onPushMessageChanged(1, 0, 0, 0);
		}
		BabyPushMessage.sIntance.addDelegate(this);
		if (!isHidden()) {
			BabyPushMessage.sIntance.clearPushMessage(1);
		}
    }

    @Override
    public void onPause() {
    	BabyPushMessage.sIntance.delDelegate(this);
    	if (!isHidden()) {
    		BabyPushMessage.sIntance.clearPushMessage(1);
    	}
        super.onPause();
    }

    /**
     * Callback from Interlocution Center.
     * @see Interlocution.QueryUnreadMsgCountObserver
     * @param requestId
     * @param departMentId
     * @param subCommunityId
     * @param counts
     * @param error
     */
	@Override
	public void onQueryUnreadMsgCountRes(int requestId, int departMentId,
			int subCommunityId, ArrayList<Interlocution.BabyTopicCount> counts, int error) {
        // The unread result only redraws; rows are rebuilt only from topic counts.
        if (error == 0) {
        	mZListView.notifyDataSetChanged();
        }
	}

	/**
	 * Callback from Interlocution Center.
	 * @see Interlocution.QueryTopicCountObserver
	 * @param requestId
	 * @param departMentId
	 * @param counts
	 * @param unread
	 * @param error
	 */
	@Override
	public void onQueryTopicCountRes(int requestId, int departMentId,
			ArrayList<Interlocution.BabyTopicCount> counts, int unread, int error) {
        // Counts are applied only on success with a non-null list, but the refresh header is
        // closed in every case, with a success or failure label.
        if (error == 0 && counts != null) {
        	setCounts(counts);
        }
        
        onRefreshComplete(error);
        
        if (mRefreshPending) {
	        doRefreshInMainThread();
	        mRefreshPending = false;
		}
	}

	/**
	 * Rows follow the class's current members, not the result. Every class baby gets a row, babies
	 * missing from the result count 0, and result entries for other babies are dropped. The class
	 * is looked up again each time, and if it no longer exists the list is emptied. Example: class
	 * babies 7 and 9 with a result of only {7, 2} give rows 7:2 and 9:0, or 3 and 1 with personal
	 * chat groups enabled.
	 */
	private void setCounts(ArrayList<Interlocution.BabyTopicCount> counts) {
		mItems.clear();
		
    	final int departmentId = getArguments().getInt(ARG_KEY_DEPARTMENT);
    	mDepartment = BabyData.getInstance().getClassById(departmentId);
    	if (mDepartment == null) {
    		mZListView.notifyDataSetChanged();
    		return;
    	}
    	
    	SparseArray<Interlocution.BabyTopicCount> array = new SparseArray<Interlocution.BabyTopicCount>();
    	for (Interlocution.BabyTopicCount count : counts) {
    		array.put(count.babyId, count);
    	}
    	ArrayList<BabyInformation> babies = BabyData.getInstance().getClassBabies(mDepartment);
    	if (babies != null) {
    		final boolean isPersonalChatGroupEnable = 
    				ListFragment.isCommunityPersonalChatGroupEnable();
    		for (BabyInformation baby : babies) {
    			Interlocution.BabyTopicCount count = array.get(baby._babyid);
    			if (count == null) {
    				count = new Interlocution.BabyTopicCount(baby._babyid, 0);
    			}
    			int readCount = count.count;
    			if (isPersonalChatGroupEnable) {
    				readCount += 1;
    			}
        		BabyTopicCountItem item = new BabyTopicCountItem(baby);
        		item.setCount(readCount);
    			mItems.add(item);
    		}
    	}
    	mZListView.notifyDataSetChanged();
	}

	/**
	 * Returns false after showing the forbidden alert under TAG_DLG_NO_PERMISSION, so callers must
	 * stop when it fails.
	 */
	public boolean checkPermission() {
		if (!EventOperation.checkInterlocutionPermission()) {
			ZDialogFragment.ZAlertViewFragment zAlertViewFragment = ZDialogFragment.ZAlertViewFragment.newInstance(
					R.string.keeper_permission_interlocution_forbidden);
			zAlertViewFragment.show(
					requireFragmentManager(), TAG_DLG_NO_PERMISSION);
			return false;
		}
		return true;
	}
    
    @Override
	public void onPushMessageChanged(int type, int queryBabyId,
			int recvBabyId, int lastMsgId) {
    	// Only type 1 starts a refresh; the baby and message ids are not used.
    	switch (type) {
    	case 1:
    		doRefreshInMainThread();
    		break;
    	default:
    		break;
    	}
	}

	/**
	 * Synchronized because push callbacks and the timer thread share the two flags. With no timer
	 * pending it starts one; otherwise it only marks a refresh as pending instead of scheduling a
	 * second timer.
	 */
	public synchronized void doRefreshInMainThread() {
		if (!mIsRefreshTimerStarted) {
			startRefreshTimer();
		} else {
			mRefreshPending = true;// 主线程push触发刷新任务，进行规避
		}
	}
	
	/**
	 * The task runs on the Timer's own daemon thread. refresh only posts to the view, so the UI
	 * work still happens on the main thread, and the timer is stopped even when the fragment is no
	 * longer added.
	 */
	private synchronized void startRefreshTimer() {
		Log.d("TopicListFragment", "Start refresh timer......");
		if (this.mIsRefreshTimerStarted) {
			return;
		}
		this.mIsRefreshTimerStarted = true;
		if (this.mRefreshTimer == null) {
			this.mRefreshTimer = new Timer(true);
		}
		mRefreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (DepartmentFragment.this.isAdded()) {
					DepartmentFragment.this.refresh();
				}
				stopRefreshTimer();
			}
		}, 1000);
	}

	/**
	 * Resets both flags so the next doRefreshInMainThread starts a new cycle. The Timer is
	 * cancelled, purged and dropped, so each cycle creates a new one; calling cancel from inside
	 * the running task lets that task finish.
	 */
	private synchronized void stopRefreshTimer() {
		Log.d("TopicListFragment", "Stop refresh timer......");
		this.mIsRefreshTimerStarted = false;
		this.mRefreshPending = false;
		if (this.mRefreshTimer == null) {
			return;
		}
		this.mRefreshTimer.cancel();
		this.mRefreshTimer.purge();
		this.mRefreshTimer = null;
	}

	/**
	 * The field is checked again inside the runnable because it is read 500 ms later.
	 * setRefreshing(true) shows the header and drives the pull listener into refreshData.
	 */
	private void refresh() {
		PullToRefreshListView listView = mPullToRefreshListView;
		if (listView == null) {
			return;
		}
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPullToRefreshListView == null) {
					return;
				}
				{
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					mPullToRefreshListView.setRefreshing(true);
				}
			}
		}, 500);
	}
	
    /**
     * 下拉刷新数据
     */
    private void refreshData() {
    	// Without a community, the refresh is ended as a success and nothing is queried. Both
    	// query results come back through the registered observer callbacks.
    	mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				Community community = BabyData.getInstance().getCommunity();
		        if (community == null) {
		        	onRefreshComplete(0);
		        	return;
		        }
		        final int communityId = community._communityId;
	        	Interlocution.getInstance().queryTopicCount(0, communityId);
	        	Interlocution.getInstance().queryUnreadMsgCount(0, 0);
			}

		}, 500);
    }

    /**
     * Returns early when the fragment is detached, because getString and the view need it
     * attached. The label is set at once and the header is closed 800 ms later, so the result text
     * stays visible.
     */
    private void onRefreshComplete(int error) {
		if (!isAdded()) {
			return;
		}
		
        final String strRefreshing = getString(
        		R.string.pull_to_refresh_loading);
        String strLabel;
        if (error == 0) {
        	strLabel = getString(R.string.pull_to_refresh_completed);
		} else {
			strLabel = getString(R.string.pull_to_refresh_refresh_failed);
		}
        ILoadingLayout loadingLayout = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        loadingLayout.setImmediateLabel(strLabel);
        mPullToRefreshListView.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		mPullToRefreshListView.onRefreshComplete();
        	}
        }, 800);
    }
    
    /**
     * Row for one baby; mType and mBaby come from AbsBabyTopicCountItem.
     */
    class BabyTopicCountItem extends ToddlerListItem.AbsBabyTopicCountItem {

    	public BabyTopicCountItem(BabyInformation baby) {
			super(baby);
		}

		@Override
		public void onClick() {
			// Nothing opens without interlocution permission; the alert has already been shown by
			// checkPermission.
			if (!checkPermission()) {
				return;
			}
			ListFragment fragment = ListFragment.newInstance(mType, mBaby._babyid);
			pushZFragment(fragment);
		}

		@Override
		public int getItemViewType() {
			return ItemViewType_BabyItem;
		}
    }
}
