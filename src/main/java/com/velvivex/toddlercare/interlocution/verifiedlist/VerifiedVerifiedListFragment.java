/*
 * Lists the community's verified topics on top of TopicListFragment, with data kept in the shared
 * InterlocutionVerifiedList. The adapter requests a page from that singleton, first waiting for
 * BabyData's community if it is not loaded yet. Results return through onQueryVerifiedListRes,
 * which drops deleted topics, merges new ones and updates the paging state. Items are sorted
 * newest first by the later of their modified and latest verified times, a tip row appears when
 * the list is empty, and a tap opens the topic's verified chat. The observer lives from
 * onViewCreated to onDestroyView, and every onResume triggers a refresh.
 */
package com.velvivex.toddlercare.interlocution.verifiedlist;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.InterlocutionVerifiedList;
import com.velvivex.itofoolibrary.interlocution.Adapter;
import com.velvivex.itofoolibrary.interlocution.TopicCountType;
import com.velvivex.itofoolibrary.interlocution.TopicListFragment;
import com.velvivex.itofoolibrary.interlocution.TopicListItem;
import com.velvivex.itofoolibrary.interlocution.verified.VerifiedChatFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Community;
import com.velvivex.toddlercare.interlocution.ToddlerListItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;

public class VerifiedVerifiedListFragment extends TopicListFragment 
	implements InterlocutionVerifiedList.QueryVerifiedListObserver {
	
	public static VerifiedVerifiedListFragment newInstance() {
		Bundle args = new Bundle();
		String topicCountType = TopicCountType.TOPIC_COUNT_TYPE_VERIFIED.name();
		// The enum name is stored under "topic_count_type" in the fragment arguments.
		args.putString("topic_count_type", topicCountType);
		VerifiedVerifiedListFragment fragment = new VerifiedVerifiedListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces mAdapter after super.onCreate, so page queries and the topic list come from
		// InterlocutionVerifiedList.
		mAdapter = new VerifiedTopicAdapter();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setCustomTitle(R.string.interlocution_audit_subject_item);
		
		InterlocutionVerifiedList.sInstance.registerTopicListObserver(this);
	}
	
	@Override
	public void onDestroyView() {
		InterlocutionVerifiedList.sInstance.unregisterTopicListObserver(this);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, including a return from a topic chat.
		doRefreshInMainThread();
	}
	
	class VerifiedTopicAdapter extends Adapter {
		@Override
		public void queryTopicList(int pageIndex) {
			Community community = BabyData.getInstance().getCommunity();
			if (community == null) {
				// No query is sent yet; a one-shot observer repeats the same page request when the
				// community query answers. If the community is still missing then, a new observer
				// is registered.
				BabyData.getInstance().addDelegate(new CommunityObserver(pageIndex));
				return;
			}
			int communityId = community._communityId;
			InterlocutionVerifiedList instance = InterlocutionVerifiedList.sInstance;
			instance.queryTopics(communityId, pageIndex);
		}

		@Override
		public ArrayList<InterlocutionMsg> getTopicList() {
			return InterlocutionVerifiedList.sInstance.getAllTopics();
		}

		@Override
		public void onQueryTopicListRes(long reqId, ArrayList<InterlocutionMsg> topics, int pageIndex) {
		}
		
		// Waits for the community to be loaded, then repeats the query once.
		class CommunityObserver implements BabyData.ToddlerCareContextDelegate{
			/**
			 * Holds the page index to retry.
			 */
			private int mCount;
			
			public CommunityObserver(int count) {
				mCount = count;
			}
			
			@Override
			public void onQueryCommunity(int error) {
				queryTopicList(mCount);
				// Removed right after the retry, so each observer fires only once.
				BabyData.getInstance().delDelegate(this);
			}
		}
	}

	class VerifiedTopicItem extends BabyTopicItem {
		public VerifiedTopicItem(InterlocutionMsg topic) {
			super(topic);
		}

		/**
		 * Returns the later of the modified time and the latest verified time; on a tie, the
		 * verified time is returned.
		 */
		public GregorianCalendar getShowTime() {
			GregorianCalendar modified = getData().getModified();
			GregorianCalendar created = getData().getVerifiedMaxTime();
			if (modified.after(created)) {
				return modified;
			}
			return created;
		}
		
		public String getShowTimeString() {
			return InterlocutionMsg.formatDateTimeString(getShowTime(), requireContext());
		}

		@Override
		public void refillView(View view) {
			super.refillView(view);
			TopicListItem.AbsSubjectItem.ViewHolder holder = (TopicListItem.AbsSubjectItem.ViewHolder)view.getTag();
			holder.info.setText(getShowTimeString());
		}
	}

	private static final Comparator<VerifiedTopicItem> sCmpVerifiedMaxTime = new Comparator<VerifiedTopicItem>() {
		@Override
		public int compare(VerifiedTopicItem u1, VerifiedTopicItem u2) {
			// Subtracting u1 from u2 puts later times first. Mapping the sign to -1, 0 or 1 avoids
			// narrowing a long difference to int. Example: u1 at 2000 ms and u2 at 1000 ms give
			// -1000, so the result is -1 and u1 sorts first.
			long compare = u2.getShowTime().getTimeInMillis()
					- u1.getShowTime().getTimeInMillis();
			
			if (compare < 0) {
				return -1;
			} else if (compare > 0) {
				return 1;
			} else {
				return 0;
			}
		}
	};
	
	@Override
	protected BabyTopicItem  createTopicItem(InterlocutionMsg topic) {
		return new VerifiedTopicItem(topic);
	}
	
	@Override
	protected void sort() {
		mTopicItems.sort(new Comparator<ZListView.ZListItem>() {
			@Override
			public int compare(ZListView.ZListItem item1, ZListView.ZListItem item2) {
				// These casts rely on createTopicItem always building VerifiedTopicItem.
				VerifiedTopicItem u1 = (VerifiedTopicItem) item1;
				VerifiedTopicItem u2 = (VerifiedTopicItem) item2;
				return sCmpVerifiedMaxTime.compare(u1, u2);
			}
		});
	}
	
	@Override
	protected void onClickTopic(InterlocutionMsg topic) {
		// Marks the topic read before opening its chat.
		Interlocution.getInstance().setTopicRead(topic);

		int parentId = topic.getBabyId();
		int topicId = topic.getId();
		ZFragment fragment = VerifiedChatFragment.newInstance(parentId, topicId, false);
		pushZFragment(fragment);
	}

	@Override
	protected void reUpdateAllItems() {
		super.reUpdateAllItems();

		// The tip row is appended only after the superclass has rebuilt mAllItems and left it
		// empty.
		if(mAllItems.isEmpty()){
			setTipItem();
		}
	}

	private void setTipItem(){
		mAllItems.add(new ToddlerListItem.AbsTipItem(R.string.interlocution_text_no_audit) {
			@Override
			public int getItemViewType() {
				// 20 is the same tip view type used by the personal group list.
				return 20;
			}
		});
	}

	@Override
	public void onQueryVerifiedListRes(long reqId, ArrayList<InterlocutionMsg> newTopics,
									   ArrayList<Integer> deleteTopics, boolean isFilter, int count, int pageIndex) {
		setUpdateList(newTopics, deleteTopics, isFilter);
		onQueryRefresh(count, pageIndex);
	}

	protected int setUpdateList(ArrayList<InterlocutionMsg> list, ArrayList<Integer> topicIds, boolean isFilter) {
		int added = 0;
		// The returned count adds the removed items to whatever the superclass merge returns.
		if (topicIds != null && !topicIds.isEmpty()) {
			for(Integer topicId: topicIds) {
				BabyTopicItem item = mMapTopicItems.get(topicId);
				if (item != null) {
					removeTopicItem(item);
					++added;
				}
			}
		}
		added += super.setUpdateList(list);

		// Re-feeds the singleton's full topic list after the removals and the merge.
		updateTopics(mAdapter.getTopicList());

		return added;
	}
}
