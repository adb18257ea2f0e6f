/*
 * Shows the community's verified personal group chats as a pull-to-refresh list. A group gets a
 * row only when its "verified" flag is 1 and its extra carries a "basicinfo" baby object; when no
 * group qualifies, a tip row is shown instead. The fragment registers with the shared GroupList in
 * onViewCreated and removes itself in onDestroyView. In between, a pull calls refreshGroupList,
 * GroupList answers through onGroupListSync to close the spinner, and onGroupListChanged rebuilds
 * mItems. Tapping a row opens its chat, or first creates the group when no group id is known yet.
 */
package com.velvivex.toddlercare.interlocution.verifiedlist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMPush;
import com.velvivex.itofoolibrary.interlocution.TopicListItem;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.MainActivity;
import com.velvivex.toddlercare.OnlineFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.data.Community;
import com.velvivex.toddlercare.interlocution.ToddlerListItem;
import com.velvivex.toddlercare.interlocution.verified.VerifiedGChatFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class VerifiedCommunityPersonalGroupFragment extends ZFragment 
	implements GroupList.IGroupListDelegate, GroupList.IGroupPushDelegate{

	PullToRefreshListView mPullToRefreshListView;

	ZListView mZListView;

	/**
	 * Backing list handed to mZListView once; it is cleared and refilled in place so the adapter
	 * keeps the same reference.
	 */
	final ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();
	/**
	 * Passed to ZListView as its view type count; the row types this fragment uses are 20 and 21.
	 */
	static final int ItemViewCount = 22;

	static final int ItemViewType_TipItem = 20;
	static final int ItemViewType_BabyTalkItem = 21;

	public static VerifiedCommunityPersonalGroupFragment newInstance() {
		Bundle args = new Bundle();
		VerifiedCommunityPersonalGroupFragment fragment = new VerifiedCommunityPersonalGroupFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null parent means the XML root's layout params are not resolved against container.
		View view = inflater.inflate(R.layout.pulltorefreshlistview, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		super.setCustomTitle(R.string.interlocution_audit_chat_talk_toddler);

		mPullToRefreshListView = view.findViewById(R.id.pullToRefreshListView);
		ListView listView = mPullToRefreshListView.getRefreshableView();

		// ZListView renders mItems inside the ListView that the pull-to-refresh widget wraps.
		mZListView = new ZListView(listView, mItems, ItemViewCount);

		// Only the pull-down at the top is enabled, so there is no load-more at the bottom.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));// 刚下拉时，显示的提示
		startLabels.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));// 释放立即刷新
		startLabels.setRefreshingLabel(getString(R.string.pull_to_refresh_loading));// 刷新时

		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData();
			}
		});

		// Fills the list from GroupList's current cache right away, before any refresh result
		// arrives.
		initListItems();
		GroupList.sInstance.addDelegate(this);
	}

	@Override
	public void onDestroyView() {

		// Unregistering here stops GroupList callbacks from touching mPullToRefreshListView or
		// mZListView after the view is gone.
		GroupList.sInstance.delDelegate(this);
		super.onDestroyView();
	}

	private void refreshData(){
		mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {

				// With no community loaded, the refresh ends at once as a success (error 0);
				// otherwise completion comes later through onGroupListSync.
				Community community = BabyData.getInstance().getCommunity();
				if (community == null) {
					onRefreshComplete(0);
					return;
				}
				GroupList.sInstance.refreshGroupList();
			}
		}, 500);
	}

	private void onRefreshComplete(int error) {
		// Sync callbacks can arrive after the fragment is detached, and getString would then throw
		// for lack of a context.
		if (!isAdded()) {
			return;
		}
		final String finalStr = getString(R.string.pull_to_refresh_loading);

		String secondLabel;
		if (error == 0) {
			secondLabel = getString(R.string.pull_to_refresh_completed);
		} else {
			secondLabel = getString(R.string.pull_to_refresh_refresh_failed);
		}
		ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
		// Shows "completed" or "refresh failed" in the header right away, then closes the header
		// 800 ms later so the label can be read.
		startLabels.setImmediateLabel(secondLabel);

		mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshListView.onRefreshComplete();
			}
		}, 800);
	}

	private void initListItems(){
		// Rebuilt from scratch on every call, so repeated onGroupListChanged calls never add
		// duplicate rows.
		mItems.clear();
		
		final ArrayList<JSONObject> arrayList = GroupList.sInstance.getIMGroupListByTag("community.personal.group.chat");
		for (JSONObject jsonGroup : arrayList) {
			JSONObject extra = jsonGroup.optJSONObject("extra");
			int isVerified = jsonGroup.optInt("verified");
			// optInt returns 0 when "verified" is missing, so such groups are skipped like any
			// value other than 1.
			if(isVerified != 1){
				continue;
			}

			JSONObject jsonBaby = extra != null ? extra.optJSONObject("basicinfo"): null;
			BabyInformation baby = null;
			// A group without basicinfo gets no row, but a row is still added when the baby id is
			// not found locally; in that case baby is null.
			if (jsonBaby != null) {
				int id = jsonBaby.optInt("id");
				baby = BabyData.getInstance().getBabyById(id);
				mItems.add(new BabyTalkItem(baby, jsonGroup));
			}
		}

		if(mItems.isEmpty()){
			setTipItem();
		}
	}

	private void setTipItem(){
		// The anonymous tip item reports view type 20, matching ItemViewType_TipItem.
		mItems.add(new ToddlerListItem.AbsTipItem(R.string.interlocution_text_no_audit) {
			@Override
			public int getItemViewType() {
				return ItemViewType_TipItem;
			}
		});
	}

	private void jump2GroupChat(String groupId){
		ZFragment fragment = VerifiedGChatFragment.newInstance(groupId);
		pushZFragment(fragment);
	}


	/**
	 * Row for one group chat. Title and photo are overwritten from the local baby record when one
	 * is found; otherwise they keep whatever the superclass set from the group JSON.
	 */
	class BabyTalkItem extends TopicListItem.IMGroupChatItem {
		BabyInformation mBaby;

		public BabyTalkItem(BabyInformation baby, JSONObject jsonGroupWithExtra) {
			super(jsonGroupWithExtra);
			if(baby!= null) {
				mBaby = baby;
				mTitle = baby._name;
				mUrlPhoto = mBaby._photo;
			}

		}

		@Override
		public void refillView(View view) {
			ZListView.ZListWebImageDetailItem.ViewHolder holder = (ZListView.ZListWebImageDetailItem.ViewHolder)view.getTag();
			if (mTitle != null) {
				// The baby name fills the placeholder of the formatted title string.
				holder.title.setText(String.format(getString(R.string.interlocution_chat_talk_toddler), mTitle));
			}
			else {
				holder.title.setText("");
			}
			if (mDetail != null) {
				holder.detail.setText(mDetail);
			}
			else {
				holder.detail.setText("");
			}

			// The topmost marker is always hidden in this list.
			holder.iv_topmost.setVisibility(View.INVISIBLE);
			holder.arrow.setVisibility(isArrowShown()? View.VISIBLE : View.GONE);
			BabyUtility.displayBabyImageView(mBaby, holder.photo);
			updateUnread(holder);
			updateDraft(holder);
		}

		@Override
		public void onClick() {
			// Trial accounts (getTrial() == 1) get the apply dialog and reach neither the chat nor
			// group creation.
			if(Network.getInstance().getTrial() ==1){
				CommunityTrailUtils.showApplyTipsDialog(getActivity());
				return;
			}
			// A known group id opens the chat directly; only without one is a group created for
			// the row's baby.
			if (!TextUtils.isEmpty(mGroupId)) {
				jump2GroupChat(mGroupId);
			}
			else if (mBaby != null) {
				// The progress dialog appears only after 1000 ms and is hidden under the same tag
				// in the result callback.
				ZDialogFragment.ZProgressDialogFragment.showProgressDelay(
						VerifiedCommunityPersonalGroupFragment.this, "dialog_create_personal_group", true, 1000);
				GroupList.sInstance.createGroup(mBaby._babyid, mBaby._communityId, 3,
						new Network.OnJsonResult() {
							@Override
							public void onJsonResult(long reqId, String result, final int err) {
								final String respJson = result;
								final int error = err;
								// The network result is run through runOnResume instead of
								// touching the UI directly from the callback.
								VerifiedCommunityPersonalGroupFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
									@Override
									public void doIt() {
										ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(
												VerifiedCommunityPersonalGroupFragment.this.getFragmentManager(),
												"dialog_create_personal_group");
										if (error == 0) {
											JSONObject jsonResp = Network.parseJSONObject(respJson);
											JSONObject jsonGroup = jsonResp != null ? jsonResp.optJSONObject("group") : null;
											if (jsonGroup != null) {
												// Stores the new id on the row, so the next tap goes
												// straight to jump2GroupChat without creating the
												// group again.
												mGroupId = jsonGroup.optString("groupid");
												mJsonGroupWithExtra = GroupList.sInstance.getIMGroupById(mGroupId);
												jump2GroupChat(mGroupId);
											} else {
												// Only an authentication code triggers user
												// feedback; any other failure just hides the
												// progress dialog. The cast assumes the host
												// activity is MainActivity.
												int errorCode = jsonResp != null ? jsonResp.optInt("code") : 0;
												if (errorCode == Network.RC_AUTHENTICATION) {
													Toast.makeText(getActivity(), R.string.main_rule_changed, Toast.LENGTH_SHORT).show();

													MainActivity activity = (MainActivity) getActivity();
													OnlineFragment fragment = activity.getOnlineFragment();
													if (fragment != null) {
														fragment.onNotification("ToddlerAuthenticationError", null);
													}
												}
											}
										}
									}
								});
							}
						});
			}
		}

		@Override
		public int getItemViewType() {
			return ItemViewType_BabyTalkItem;
		}
	}


	@Override
	public void onGroupPushMsg(String imGroupId, IMPush msg) {
		// A push message only redraws the existing rows, for example their unread counts, without
		// rebuilding mItems.
		if (mZListView != null) {
			mZListView.notifyDataSetChanged();
		}
	}

	@Override
	public void onGroupListChanged() {
		initListItems();
		if (mZListView != null) {
			mZListView.notifyDataSetChanged();
		}
	}

	@Override
	public void onGroupListSync(int error) {
		// error is 0 on success, which selects the "completed" label.
		onRefreshComplete(error);
	}

}
