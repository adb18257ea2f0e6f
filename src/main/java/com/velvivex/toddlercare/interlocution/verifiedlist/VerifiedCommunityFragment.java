/*
 * Lists the IM groups marked verified == 1 that GroupList holds under the community and department
 * tags, community groups first, and shows a tip row instead when there are none. The fragment
 * registers as a GroupList delegate while its view exists. A group-list change rebuilds the rows,
 * and a push message only redraws them. Tapping a row opens the group chat if the group already
 * has an ID. Otherwise it asks GroupList to create the group, shows a delayed progress dialog, and
 * on success opens the new group. If the server answers with an authentication code instead, it
 * tells the online fragment.
 */
package com.velvivex.toddlercare.interlocution.verifiedlist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMPush;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.MainActivity;
import com.velvivex.toddlercare.OnlineFragment;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.children.BabyData;
import com.velvivex.toddlercare.interlocution.ToddlerListItem;
import com.velvivex.toddlercare.interlocution.verified.VerifiedGChatFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class VerifiedCommunityFragment extends ZFragment implements GroupList.IGroupListDelegate, GroupList.IGroupPushDelegate {
    /**
     * Row view types given by each item's getItemViewType.
     */
    static final int ItemViewType_TipItem = 20;
    static final int ItemViewType_CommunityItem = 21;
    static final int ItemViewType_DepartmentItem = 22;
    
    /**
     * Passed to ZListView as the view type count, one above the highest type in use (22).
     */
    static final int ItemViewCount = 23;
    
    public static VerifiedCommunityFragment newInstance() {
        Bundle localBundle = new Bundle();
        
        VerifiedCommunityFragment localFragment = new VerifiedCommunityFragment();
        localFragment.setArguments(localBundle);
        
        return localFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the returned view has no layout params from the container.
        View view = inflater.inflate(R.layout.pulltorefreshlistview, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.interlocution_audit_group_talk_toddler);

        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
        ListView listView = mPullToRefreshListView.getRefreshableView();
        // mItems is handed to ZListView here. initListItems later refills this same list before
        // notifyDataSetChanged is called.
        mZListView = new ZListView(listView, mItems, ItemViewCount);
        
        // Pull gestures are off; rows change only through the GroupList callbacks below.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        
        initListItems();
        // Rows are filled first, then the fragment registers for callbacks; the two are paired
        // with delDelegate in onDestroyView.
        GroupList.sInstance.addDelegate(this);
    }
    
    @Override
    public void onDestroyView() {
        // Unregisters before the view is torn down, so no callbacks arrive for a fragment without
        // views.
        GroupList.sInstance.delDelegate(this);
        super.onDestroyView();        
    }

    private void initListItems() {
        // Rows are rebuilt from scratch each time, so a refresh never leaves duplicates.
        mItems.clear();

        ArrayList<JSONObject> communityList = GroupList.sInstance.getIMGroupListByTag("community.group.chat");
        if (communityList != null && (!communityList.isEmpty())) {
            for (JSONObject group : communityList) {//先toddler群，后dept群
                // optInt gives 0 when "verified" is missing, so such groups are left out.
                if (group.optInt("verified") == 1) {
                    mItems.add(new CommunityChatItem(group));            
                }
            }
        }

        ArrayList<JSONObject> departmentList = GroupList.sInstance.getIMGroupListByTag("department.group.chat");
        if (departmentList != null && (!departmentList.isEmpty())) {
            for (JSONObject group : departmentList) {//先toddler群，后dept群
                if (group.optInt("verified") == 1) {
                    mItems.add(new DepartmentChatItem(group));
                }
            }
        }
        
        // The tip row appears only when both filtered lists give nothing.
        if (mItems.isEmpty()) {
            setTipItem();
        }
    }
    
    private void setTipItem() {
        // An anonymous subclass used only to give the tip row its own view type.
        ToddlerListItem.AbsTipItem tipItem = new ToddlerListItem.AbsTipItem(R.string.interlocution_text_no_audit) {
            @Override
            public int getItemViewType() {
                return ItemViewType_TipItem;
            }
        };
        mItems.add(tipItem);
    }

    private void jump2GroupChat(String groupID) {
        pushZFragment(VerifiedGChatFragment.newInstance(groupID));
    }

   private void createAndOpenGroup(int _id, int _community_id, final int _type) {
       // The dialog is tagged "dialog_create_group" and shown after a 1000 ms delay. The same tag
       // hides it in the callback.
       ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "dialog_create_group", true, 1000L);
       GroupList.sInstance.createGroup(_id, _community_id, _type, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(final long requestId, final String returnJson, final int error) {
                // The result is handled only once the fragment is resumed, so the dialog and
                // navigation are never touched while it is paused.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "dialog_create_group");
                        
                        // On a network error the dialog is hidden and nothing else happens.
                        if (error != 0) {
                            return;
                        }
                        
                        JSONObject jObject = Network.parseJSONObject(returnJson);
                        JSONObject group = jObject != null ? jObject.optJSONObject("group") : null;
                        if (group != null) {
                            final String groupId = group.optString("groupid");
                            jump2GroupChat(groupId);
                        } else {
                            //取jCode
                            int jCode = jObject != null ? jObject.optInt("code") : 0;
                            // server reports an authentication error
                            if (jCode == Network.RC_AUTHENTICATION) {
                                // The host activity must be a MainActivity, or this cast throws a
                                // ClassCastException.
                                OnlineFragment fragment = ((MainActivity)getActivity()).getOnlineFragment();
                                if (fragment != null) {
                                    fragment.onNotification("ToddlerAuthenticationError", null);
                                }
                            }
                        }
                    }
                });
            }
        });
    }
   
   /**
    * Sync events need no action here; onGroupListChanged rebuilds the rows instead.
    */
   @Override
   public void onGroupListSync(int event) {
       
   }

   @Override
   public void onGroupListChanged() {
       // Rows are rebuilt first, then the list view is told to redraw them.
       initListItems();
       if (mZListView != null) {
           mZListView.notifyDataSetChanged();
       }
   }

   @Override
   public void onGroupPushMsg(String groupId, IMPush msg) {
       // Rows are not rebuilt here; the existing rows are only redrawn.
       if (mZListView != null) {
           mZListView.notifyDataSetChanged();
       }
   }

    /**
     * A community group row. An empty mGroupId means the group does not exist yet, so a tap
     * creates it from extra.basicinfo id and type plus the current community ID.
     */
    class CommunityChatItem extends ToddlerListItem.AbsIMGroupItem {
        CommunityChatItem(JSONObject jsonGroup) {
            super(jsonGroup);
        }
        
        @Override
        public void onClick() {
            if (!TextUtils.isEmpty(mGroupId)) {
                jump2GroupChat(mGroupId);
            } else {
                if (mJsonGroupWithExtra != null) {
                    JSONObject jExtra = mJsonGroupWithExtra.optJSONObject("extra");
                    JSONObject basicInfo = jExtra.optJSONObject("basicinfo");
                    int id = basicInfo.optInt("id");
                    int type = basicInfo.optInt("type");
                    
                    int community_id = BabyData.getInstance().getCommunityId();
                    createAndOpenGroup(id, community_id, type);
                }
            }
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_CommunityItem;
        }
    }
    
    /**
     * A department group row. It uses the same tap flow as CommunityChatItem and differs only in
     * its view type.
     */
    class DepartmentChatItem extends ToddlerListItem.AbsIMGroupItem {
        DepartmentChatItem(JSONObject jsonGroup) {
            super(jsonGroup);
        }
        
        @Override
        public void onClick() {
            if (!TextUtils.isEmpty(mGroupId)) {
                jump2GroupChat(mGroupId);
            } else {
                if (mJsonGroupWithExtra != null) {
                    JSONObject jExtra = mJsonGroupWithExtra.optJSONObject("extra");
                    JSONObject basicInfo = jExtra.optJSONObject("basicinfo");
                    int id = basicInfo.optInt("id");
                    int type = basicInfo.optInt("type");

                    int community_id = BabyData.getInstance().getCommunityId();
                    createAndOpenGroup(id, community_id, type);
                }
            }
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_DepartmentItem;
        }
    }
    
   /**
    * Row data shared with mZListView; it is filled only by initListItems and setTipItem.
    */
   final ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();
   PullToRefreshListView mPullToRefreshListView;
   ZListView mZListView;
}
