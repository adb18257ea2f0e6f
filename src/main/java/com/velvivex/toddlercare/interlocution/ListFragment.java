/*
 * Shows a topic list in one of three modes: a single baby's topics, unread topics, or all topics.
 * The mode is checked through mType throughout. In baby mode, reUpdateAllItems joins the
 * group-chat rows built by setIMGroupList with the loaded topic rows into mAllItems, group rows
 * first. A floating add handle opens topic creation. In unread mode, topics get marked read, unit
 * managers get a read-all button, and the screen closes itself once nothing unread is left. The
 * fragment registers with GroupList in onViewCreated and unregisters in onDestroyView, so group
 * pushes, read changes and list changes redraw the rows only while a view exists.
 */
package com.velvivex.toddlercare.interlocution;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMPush;
import com.velvivex.itofoolibrary.interlocution.CreateTopic;
import com.velvivex.itofoolibrary.interlocution.TopicCountType;
import com.velvivex.itofoolibrary.interlocution.TopicListFragment;
import com.velvivex.itofoolibrary.interlocution.TopicListItem;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.MainActivity;
import com.velvivex.toddlercare.OnlineFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.common.SelectBabyFragment;
import com.velvivex.toddlercare.data.event.EventOperation;
import com.velvivex.toddlercare.home.BabyProfileFragment;
import com.velvivex.toddlercare.interlocution.group.GroupChatFragment;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthDialogUtils;
import com.velvivex.toddlercare.setting.authorize.CommunityAuthHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three GroupList delegate interfaces keep the chat row current, and OnClickBabyListener
 * receives the baby picked in SelectBabyFragment when the add handle has no fixed baby.
 */
public class ListFragment extends TopicListFragment implements GroupList.IGroupListDelegate, GroupList.IGroupPushDelegate, GroupList.IGroupReadChangedDelegate, SelectBabyFragment.OnClickBabyListener {
    public static final String TAG_DLG_NO_PERMISSION = "dlg_no_permission";
    private View emptyView;
    private BabyInformation mBabyInfo;
    /**
     * Set when a topic is opened from the unread list. The next onViewCreated then closes this
     * screen if no unread topic with a baby is left locally.
     */
    private boolean mResumeToAllIfNoUnread;
    /**
     * Chat rows placed ahead of the topics in mAllItems. Only baby mode fills this list, and it
     * holds at most one entry, for mBabyInfo.
     */
    final ArrayList<TopicListItem.IMGroupChatItem> mIMGroupItems = new ArrayList<TopicListItem.IMGroupChatItem>();
    /**
     * Maps a baby id to its chat row. It is cleared and refilled together with mIMGroupItems.
     */
    final SparseArray<BabyTalkItem> mMapBabyTalkGroup = new SparseArray<BabyTalkItem>();

    public static final String TOPIC_COUNT_TYPE = "topic_count_type";
    public static final String BABY_ID = "baby_id";

    /**
     * Set true in onCreate so that the mark-as-read pass in onQueryTopicListRes runs once, on the
     * first non-empty unread result.
     */
    private boolean isFirst = false;

    /**
     * The mode is stored as its enum name, and the baby id matters only in baby mode.
     */
    public static ListFragment newInstance(TopicCountType countType, int babyid) {
        Bundle args = new Bundle();
        args.putString(TOPIC_COUNT_TYPE, countType.name());
        args.putInt(BABY_ID, babyid);
        ListFragment fragment = new ListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private AddMenuHandleListener mAddMenuHandle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
        Bundle args = getArguments();
        if (args != null) {
            // mType is already usable here, right after super.onCreate. Baby mode builds the
            // adapter around the baby looked up by id, while other modes build it from the mode.
            if (mType == TopicCountType.TOPIC_COUNT_TYPE_BABY) {
                int babyid = args.getInt(BABY_ID);
                if (babyid > 0) {
                    mBabyInfo = BabyData.getInstance().getBabyById(babyid);
                    mAdapter = new ToddlerAdapter(mBabyInfo);
                }
                else {
                    mBabyInfo = null;
                }
            }
            else {
                mAdapter = new ToddlerAdapter(mType);
            }
            // Undone in onDestroy under the same arguments check, so the adapter stops calling
            // back into this fragment.
            mAdapter.registerDataSetObserver(this);
        }
        // Created in every mode, but showFloatHandler only uses it in baby mode.
        mAddMenuHandle = new AddMenuHandleListener();
    }

    @Override
    public void onDestroy() {
        Bundle args = getArguments();
        if (args != null) {
            // Mirrors the registration in onCreate and drops the adapter reference.
            mAdapter.unregisterDataSetObserver(this);
            mAdapter = null;
        }
        super.onDestroy();
    }

    /**
     * Returns true if any locally stored topic is both unread and linked to a baby. Unread topics
     * with no baby info do not count, and an empty or null collection gives false.
     */
    private boolean hasLocalUnreadTopic(){
        Collection<InterlocutionMsg> allTopics = Interlocution.getInstance().getAllTopicList();
        if(allTopics != null){
            for(InterlocutionMsg topic : allTopics){
                if(!topic.isRead() && topic.getBabyInfo() != null){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.restoreBarRight();
        
        switch (mType) {
	        case TOPIC_COUNT_TYPE_BABY:
                // Tapping the title opens the profile of the baby shown here.
                setCustomTitle(mBabyInfo.getTitle(getActivity()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BabyProfileFragment fragment = BabyProfileFragment.newInstance(mBabyInfo._babyid);
                        pushZFragment(fragment);
                    }
                });

	            break;
	        case TOPIC_COUNT_TYPE_UNREAD:
                // Runs when coming back from a topic opened in this list. If nothing unread
                // remains, the screen pops itself.
                if (mResumeToAllIfNoUnread && !hasLocalUnreadTopic()) {
                    popSelfFragment();
                }
	            setCustomTitle(R.string.interlocution_unread);
	            // The read-all button needs a unit manager and at least one item.
	            // onQueryTopicListRes checks again once data arrives.
	            if (EventOperation.isUnitManager() && mAllItems.size() > 0) {
	            	showReadAllButton();
	            }
	            break;
	        case TOPIC_COUNT_TYPE_ALL:
	            setCustomTitle(R.string.interlocution_all);
	            setActionbarInfoButton();
	            break;
	        default:
	        	break;
        }

        // The empty view is added beside the list view in its parent and starts hidden.
        // setEmptyView attaches it to the list only after the first query result, so it cannot
        // flash before loading.
        if (mType == TopicCountType.TOPIC_COUNT_TYPE_UNREAD) {
            emptyView = getLayoutInflater().inflate(R.layout.list_empty_view_top, null, false);
            emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            ((TextView)emptyView.findViewById(R.id.emptyText)).setText(R.string.interlocution_text_no_unread);
            emptyView.setVisibility(View.GONE);
            ((ViewGroup)mListView.getParent()).addView(emptyView);
        } else if (mType == TopicCountType.TOPIC_COUNT_TYPE_BABY){
            emptyView = getLayoutInflater().inflate(R.layout.list_empty_view_top, null, false);
            emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            ((TextView)emptyView.findViewById(R.id.emptyText)).setText(R.string.interlocution_text_baby_content_empty);
            emptyView.setVisibility(View.GONE);
            ((ViewGroup)mListView.getParent()).addView(emptyView);
            // Builds the chat row right away, so it shows before the topic query returns.
            setIMGroupList();
            reUpdateAllItems();
        }

        // Paired with delDelegate in onDestroyView, so callbacks never reach a fragment without a
        // view.
        GroupList.sInstance.addDelegate(this);
    }

    @Override
    public void onDestroyView() {
        // Hides the handle before the view goes away, because the handle belongs to the activity
        // and would outlive this view.
        hideFloatHandler();
        GroupList.sInstance.delDelegate(this);
        super.onDestroyView();
    }

    private void setActionbarInfoButton(){
        super.setImageButton(R.layout.btn_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.interlocution_tip_export, null)
                        .show(requireFragmentManager(), "interlocution_tip_export");
            }
        });
    }

    @Override
    protected void onClickTopic(InterlocutionMsg topic) {
        // Without interlocution permission, an alert is shown and the topic is not opened.
        if (!com.velvivex.itofoo.event.EventOperation.checkInterlocutionPermission()) {
            ZDialogFragment.ZAlertViewFragment.newInstance(R.string.keeper_permission_interlocution_forbidden)
                    .show(requireFragmentManager(), TAG_DLG_NO_PERMISSION);
            return;
        }
        if (mType == TopicCountType.TOPIC_COUNT_TYPE_UNREAD) {
            mResumeToAllIfNoUnread = true;
        }
        super.onClickTopic(topic);
    }

    @Override
    protected void reUpdateAllItems(){
        mAllItems.clear();
        mAllItems.addAll(mIMGroupItems);
        mAllItems.addAll(mTopicItems);
        if(mZListView != null) {
            mZListView.notifyDataSetChanged();
        }
    }

    /**
     * A user with no permission record is treated as allowed to use personal chat groups.
     */
    public static boolean isCommunityPersonalChatGroupEnable() {
        KeeperPermission keeperPermission = KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
        return keeperPermission == null || keeperPermission.isCommunityPersonalChatGroupEnable();
    }
    
    /**
     * Rebuilds the chat row for mBabyInfo from the personal chat groups. For example, a group
     * whose extra.basicinfo has id 12 and isopen 0 hides the row for baby 12. If baby 12 has no
     * group, isOpen stays 1 and a row with no group is added, and clicking that row creates the
     * group.
     */
    protected void setIMGroupList() {
    	mIMGroupItems.clear();
    	 mMapBabyTalkGroup.clear();


        if(isCommunityPersonalChatGroupEnable())
        {
            // Groups without an extra.basicinfo object are skipped. A group whose basicinfo lacks
            // "id" is keyed as 0, because optInt returns 0 for a missing key.
            ArrayList<JSONObject> groupsPersonal =  GroupList.sInstance.getIMGroupListByTag("community.personal.group.chat");

            // personal chat groups keyed by baby id
            Map<Integer, JSONObject> mapbabyTalk = new HashMap<Integer, JSONObject>();
            if (!groupsPersonal.isEmpty())
            {
                for (JSONObject groupPersonal:groupsPersonal) {
                    if (groupPersonal != null) {
                        JSONObject extra = groupPersonal.optJSONObject("extra");
                        JSONObject basicinfo = extra != null ? extra.optJSONObject("basicinfo") : null;
                        if (basicinfo != null) {
                            // If two groups carry the same baby id, the later one replaces the
                            // earlier one.
                            mapbabyTalk.put(basicinfo.optInt("id"), groupPersonal);
                        }
                    }
                }
            }
            // Needs mBabyInfo to be non-null. The method is only called in baby mode, where
            // onCreate looks the baby up.
            JSONObject jsonGroup =   mapbabyTalk.get(mBabyInfo._babyid);
            int isOpen = 1;
            if (jsonGroup != null)
            {
                JSONObject extra = jsonGroup.optJSONObject("extra");
                JSONObject basicinfo = extra != null ? extra.optJSONObject("basicinfo") : null;
                // A group with no basicinfo counts as open. A basicinfo without "isopen" reads as
                // 0, which hides the row.
                isOpen = basicinfo != null ? basicinfo.optInt("isopen") : 1;
            }
            if (isOpen == 1)
            {
                BabyTalkItem talkItem = new BabyTalkItem(mBabyInfo, jsonGroup);
                mIMGroupItems.add(talkItem);
                mMapBabyTalkGroup.put(mBabyInfo._babyid, talkItem);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The float handle follows visibility, so a hidden fragment never leaves its add button on
        // screen.
        if (hidden) {
            hideFloatHandler();
        }
        else {
            showFloatHandler();
        }
    }
    
    public void showFloatHandler() {
    	// Only baby mode has an add handle, so other modes do nothing here.
    	if (mType != TopicCountType.TOPIC_COUNT_TYPE_BABY){
    		return;
    	}
    	getActionBarBaseActivity().showFloatHandle(mAddMenuHandle);
    }
   
    public void hideFloatHandler() {
    	if (mType != TopicCountType.TOPIC_COUNT_TYPE_BABY){
    		return;
    	}
        getActionBarBaseActivity().hideFloatHandle();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Shown on resume only if replying is permitted and the fragment is attached and visible.
        // Hiding and showing afterwards go through onHiddenChanged.
        if (com.velvivex.itofoo.event.EventOperation.checkInterlocutionReply() && isAdded() && !isHidden()) {
            showFloatHandler();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isAdded() && !isHidden()) {
            hideFloatHandler();
        }
    }

    @Override
    public void onDeleteTopicRes(InterlocutionMsg topic, int code) {
        // Reacts only to the deletion this fragment started, and clears deletingTopicId afterwards
        // so a late duplicate response is ignored.
        if (deletingTopicId == topic.getId()) {
            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "deleteTopic");
            
            // Code 0 means success. 1076 gets its own message, and every other code shows the
            // generic delete error.
            if (code == 0) {
                Toast.makeText(getActivity(), R.string.interlocution_delete_topic_successful, Toast.LENGTH_LONG).show();
                // The list is redrawn only if a matching item was actually removed.
                if (deleteTopicItem(topic.getId())) {
                    mZListView.notifyDataSetChanged();
                }
            }
            else if (code == 1076) {
                Toast.makeText(getActivity(), R.string.event_modify_1076, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getActivity(), R.string.interlocution_delete_topic_error, Toast.LENGTH_LONG).show();
            }
            
            deletingTopicId = 0;
        }
    }
     
    @Override
    public void onQueryTopicListRes(ArrayList<InterlocutionMsg> interlocutions, int resp) {
        // The superclass handles the result first, and the mode-specific work below builds on its
        // updated items.
        super.onQueryTopicListRes(interlocutions,resp);
        
        if(mType == TopicCountType.TOPIC_COUNT_TYPE_UNREAD){
        	setEmptyView();
        	if (EventOperation.isUnitManager()) {
	            // Deferred until resumed, because the result can arrive while paused. It then
	            // shows the read-all button if items exist, or restores the plain bar otherwise.
	            runOnResume(new BaseFragment.DoItOnResume() {
	                @Override
	                public void doIt() {
	                    if (mAllItems.size() > 0) {
	                    	showReadAllButton();
	                    }
	                    else {
	                        restoreBarRight();
	                    }
	                }
	            });
        	}
        	// On the first non-empty result, listed topics missing from Interlocution's unread
        	// list are marked read. For example, with 5 items of which 2 are not in the unread
        	// list, count becomes 2 and updateTopics reapplies the response.
        	if (isFirst) {
        		if (mTopicItems.size() > 0) {
        			isFirst = false;
        			int count = 0;
        			for (TopicListFragment.BabyTopicItem item : mTopicItems) {
        				if (!Interlocution.getInstance().isTopicInUnreadList(item.getId())) {
        					InterlocutionMsg topic = item.getData();
        					Interlocution.getInstance().setTopicRead(topic);
        					++count;
        				}
        			}
                    if (count > 0 && interlocutions != null) {
                        updateTopics(interlocutions);
                    }
        		}
        	}
        }
        else if(mType == TopicCountType.TOPIC_COUNT_TYPE_BABY){
        	// Baby mode merges the chat row with the newly loaded topics.
        	setEmptyView();
            reUpdateAllItems();
        }
    }
    
    @Override
    protected void updateTopmostTopics(ArrayList<InterlocutionMsg> topmosts) {
        // Baby mode keeps only pinned topics for its own baby, and all mode keeps every pinned
        // topic. Unread mode does not apply pinned topics.
        if (mType == TopicCountType.TOPIC_COUNT_TYPE_BABY) {
            ArrayList<InterlocutionMsg> babyTopmosts = new ArrayList<InterlocutionMsg>();
            for (InterlocutionMsg topmost : topmosts) {
                if (topmost.getBabyId() == mBabyInfo._babyid) {
                    babyTopmosts.add(topmost);
                }
            }
            setUpdateList(babyTopmosts);
        }
        else if (mType == TopicCountType.TOPIC_COUNT_TYPE_ALL){
            setUpdateList(topmosts);
        }
    }
    
    @Override
    public void onGroupListSync(int cnt) {
    }
    
    @Override
    public void onGroupListChanged() {
        // Only baby mode shows a chat row, so only baby mode rebuilds it when groups change.
        if(mType == TopicCountType.TOPIC_COUNT_TYPE_BABY){
        	setIMGroupList();
        	reUpdateAllItems();
        }
    }
    
    @Override
    public void onGroupPushMsg(String groupId, IMPush push) {
        // A push or read change only needs the rows rebound, so the chat row can redraw its unread
        // and draft state.
        if(mZListView != null) {
            mZListView.notifyDataSetChanged();
        }
    }

    @Override
    public void onGroupReadChanged(String groupId) {
        if(mZListView != null) {
            mZListView.notifyDataSetChanged();
        }
    }

    /**
     * Chat row for one baby, built from the group JSON found for it, or from null when the baby
     * has no group yet. The baby's name and photo replace the title and photo taken from the
     * group.
     */
    protected class BabyTalkItem extends TopicListItem.IMGroupChatItem {


        BabyInformation mBaby;

        public BabyTalkItem(BabyInformation baby, JSONObject jsonGroup)
        {
            super(jsonGroup);

            if (baby != null) {
                mBaby = baby;
                mTitle = baby._name;
                mUrlPhoto = baby._photo;
            }
        }

        @Override
        public int getItemViewType() {
            return 22;
        }

        @Override
        public void refillView(View itemView)
        {
            // Assumes the row view was built with a ZListWebImageDetailItem ViewHolder as its tag.
            ZListView.ZListWebImageDetailItem.ViewHolder holder = (ZListView.ZListWebImageDetailItem.ViewHolder)itemView.getTag();

            // Rows are recycled, so each field is set every time. A missing title or detail is
            // written as empty text rather than left over from the previous row.
            if (mTitle != null)
                holder.title.setText(String.format(getString(R.string.interlocution_chat_talk_toddler), mTitle));
            else
                holder.title.setText("");

            if (mDetail != null)
                holder.detail.setText(mDetail);
            else
                holder.detail.setText("");

            // The pin icon is always shown on this row.
            holder.iv_topmost.setVisibility(View.VISIBLE);

            holder.arrow.setVisibility(isArrowShown() ? View.VISIBLE : View.GONE);
            BabyUtility.displayBabyImageView(mBaby, holder.photo);
            updateUnread(holder);
            updateDraft(holder);
        }

        @Override
        public void onClick()
        {
            // Trial accounts get the apply tips dialog instead of a chat.
            if (Network.getInstance().getTrial()==1) {
                CommunityTrailUtils.showApplyTipsDialog(getActivity());
                return;
            }

            // An existing group opens directly. Otherwise the group is created first, and the chat
            // opens when that succeeds.
            if (!TextUtils.isEmpty(mGroupId)) {
                jump2GroupChat(mGroupId);
            }
            else {
                // no group yet: create the personal chat group for this baby
                ZDialogFragment.ZProgressDialogFragment.showProgressDelay(ListFragment.this, "dialog_create_personal_group", true, 1000);
                GroupList.sInstance.createGroup(mBaby._babyid, mBaby._communityId, 3, new Network.OnJsonResult() {
                    @Override
                    public void onJsonResult(long requestID, String json, int status) {
                        // The response is handled only once the fragment is resumed, so the dialog
                        // and fragment calls run against an active screen.
                        runOnResume(new BaseFragment.DoItOnResume() {

                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "dialog_create_personal_group");

                                // Status 0 with a "group" object stores the new group id and its
                                // full record, then opens the chat. A missing group with the
                                // authentication code shows a toast and notifies the online
                                // fragment. Any other failure only hides the progress dialog.
                                if (status == 0) {
                                    JSONObject res = Network.parseJSONObject(json);
                                    JSONObject jsonGroup = res != null ? res.optJSONObject("group") : null;
                                    if (jsonGroup != null) {
                                        mGroupId = jsonGroup.optString("groupid");
                                        mJsonGroupWithExtra = GroupList.sInstance.getIMGroupById(mGroupId);
                                        jump2GroupChat(mGroupId);
                                    }
                                    else {
                                        int code = res != null ? res.optInt("code") : 0;
                                        if (code == Network.RC_AUTHENTICATION) {
                                            Toast.makeText(getActivity(), R.string.main_rule_changed, Toast.LENGTH_SHORT).show();

                                            // Assumes the hosting activity is MainActivity.
                                            OnlineFragment onlineFragment = ((MainActivity)getActivity()).getOnlineFragment();
                                            if (onlineFragment != null) {
                                                onlineFragment.onNotification("ToddlerAuthenticationError", null);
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

    }

    private void jump2GroupChat(String groupId) {
        GroupChatFragment fragment = GroupChatFragment.newInstance(groupId);
        pushZFragment(fragment);
    }

	/** The child picked for a new topic (the add button's picker). */
	@Override
	public void onClickBaby(BabyInformation info) {
		// The second argument is true only when this list is in baby mode.
		CreateTopic create = CreateTopic.newInstance(info._babyid, mType == TopicCountType.TOPIC_COUNT_TYPE_BABY);
		pushZFragment(create);
	}

	private class AddMenuHandleListener implements FloatHandle.FloatHandleListener {

		@Override
		public void onClick() {
            // The checks run in order: expired community authorization first, then interlocution
            // permission, then creation.
            if (CommunityAuthHelper.getInstance().isAuthExpired()) {
                CommunityAuthDialogUtils.showCommunityAuthDialog(ListFragment.this.getActivity());
                return;
            }
            if (!com.velvivex.itofoo.event.EventOperation.checkInterlocutionPermission()) {
                ZDialogFragment.ZAlertViewFragment.newInstance(R.string.keeper_permission_interlocution_forbidden)
                        .show(getFragmentManager(), TAG_DLG_NO_PERMISSION);
                return;
            }

			// mBabyInfo is set only in baby mode with a valid id, so a new topic goes straight to
			// that baby. Otherwise the baby picker opens, and its choice comes back through
			// onClickBaby.
			if(mBabyInfo != null){
	        	CreateTopic create = CreateTopic.newInstance(mBabyInfo._babyid, mType == TopicCountType.TOPIC_COUNT_TYPE_BABY);
	        	pushZFragment(create);
	        	return;
	        }
	        
			SelectBabyFragment selectBaby = SelectBabyFragment.newInstance(ListFragment.this);
	        pushZFragment(selectBaby);
		}
    }
    
    private void showReadAllButton() {
		// Asks for confirmation before setReadAll sends the request.
		setImageButton(R.layout.btn_allread, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		ZDialogFragment.OnDialogButtonClickListener listener = new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                    	setReadAll();
                    }

					@Override
					public void doNegativeClick() {}
        		};
                ZDialogFragment.ZAlertOkCancelFragment dialog = ZDialogFragment.ZAlertOkCancelFragment
                        .newInstance(R.string.app_name,
                                R.string.interlocution_set_read_all_tips,
                                listener);
                dialog.show(requireFragmentManager(), "interlocution_set_read_all_tips");
            }
		});
	}
    
    private void setEmptyView() {
    	// The empty view is attached only once, on the first call that finds none set.
    	if (mListView != null && mListView.getEmptyView() == null) {
        	mListView.setEmptyView(emptyView);
        }
    }

    private void setReadAll() {
    	// Sends the ids of every topic the adapter holds as a JSON array under "id". For example,
    	// topics 4 and 9 send {"id":[4,9]}. Nothing is sent when the list is null or empty.
    	final ArrayList<InterlocutionMsg> topics = mAdapter.getTopicList();
    	if (topics == null || topics.isEmpty()) {
    		return;
    	}
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "setReadAllDialog",true,1000);
        final JSONObject jsonObj = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for(InterlocutionMsg topic : topics) {
                jsonArray.put(topic.getId());
            }
            jsonObj.put("id", jsonArray);
        }
        catch (JSONException e1) {
            e1.printStackTrace();
            return;
        }
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.READINTERLOCUTION.getCommand(), "interlocution/service", jsonObj, new Network.OnOpResult() {

            @Override
            public void onOpResult(long requestId, String command, JSONObject jsonRet, int error) {    
                // The result is applied once the fragment is resumed, so the toast, the fragment
                // manager and popSelfFragment are used on an active screen.
                runOnResume(new BaseFragment.DoItOnResume() {
                        
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "setReadAllDialog");
                    	// Error 0 marks each sent topic read locally, saves them, and empties the
                    	// list. The empty list is then passed to updateTopics before this unread
                    	// screen closes.
                    	if (error == 0) {
                    		Toast.makeText(getActivity(), R.string.operation_success, Toast.LENGTH_SHORT).show();
                            for (InterlocutionMsg topic : topics){
                        		Interlocution.getInstance().setTopicRead(topic);
                            }
                            Interlocution.getInstance().pushTopicsToDB(topics);
                    		topics.clear();
                    		updateTopics(topics);	
                            popSelfFragment();
                    	} else {
                    		// On failure, the topics stay unread and the screen stays open.
                    		Toast.makeText(getActivity(), R.string.operation_failure, Toast.LENGTH_SHORT).show();
                    	}
                    }
                });    
            }
        });
    }

}
