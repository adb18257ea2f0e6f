/*
 * Lists the IM group chats tagged as community or department chats, taken from the shared
 * GroupList singleton, in a list that cannot be pulled to refresh. onViewCreated wraps the list
 * view in a ZListView over mItems, fills the items and registers the fragment as a GroupList
 * delegate, which onDestroyView removes again. A group list change rebuilds the items, while a
 * push message only redraws them. Tapping an item opens its group chat when it already has a group
 * id. Otherwise it asks GroupList to create the group and opens the chat from the network result.
 */
package com.velvivex.toddlercare.interlocution;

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
import com.velvivex.toddlercare.interlocution.group.GroupChatFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 社区聊天页面
 */
public class CommunityFragment extends ZFragment implements GroupList.IGroupListDelegate, GroupList.IGroupPushDelegate {

    /**
     * Item view type ids returned by the two item classes at the end of the file; ItemViewCount is
     * passed to the ZListView constructor with the list.
     */
    static final int ItemViewType_CommunityItem = 21;
    static final int ItemViewType_DepartmentItem = 22;
    static final int ItemViewCount = 23;

    PullToRefreshListView mPullToRefreshListView;
    ZListView mZListView;
    /**
     * Shared by reference with mZListView and changed only in place, so the adapter sees new rows
     * once notifyDataSetChanged is called; final keeps the reference the list view holds from
     * changing.
     */
    final ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();

    public static CommunityFragment newInstance() {
        Bundle args = new Bundle();
        CommunityFragment fragment = new CommunityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pulltorefreshlistview, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.interlocution_chat);

        mPullToRefreshListView = view.findViewById(
                R.id.pullToRefreshListView);
        ListView listView = mPullToRefreshListView.getRefreshableView();
        mZListView = new ZListView(listView, mItems, ItemViewCount);
        // Pull-to-refresh is turned off, so rows change only through the GroupList delegate
        // callbacks.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        initListItems();

        // Registered only after mZListView and the first items exist, and paired with delDelegate
        // in onDestroyView so the singleton stops calling into a fragment whose views are gone.
        GroupList.sInstance.addDelegate(this);
    }

    @Override
    public void onDestroyView() {
        GroupList.sInstance.delDelegate(this);
        super.onDestroyView();
    }

    /**
     * Rebuilds from scratch: community-tagged groups are appended first and department-tagged
     * groups after them, so community chats always sit above department chats; called on view
     * creation and on every group list change.
     */
    private void initListItems() {
        mItems.clear();

        ArrayList<JSONObject> list = GroupList.sInstance.getIMGroupListByTag(
                "community.group.chat");
        if (!list.isEmpty()) {
            for (JSONObject jsonObject : list) {
                mItems.add(new CommunityChatItem(jsonObject));
            }
        }

        list = GroupList.sInstance.getIMGroupListByTag(
                "department.group.chat");
        if (!list.isEmpty()) {
            for (JSONObject jsonObject : list) {
                mItems.add(new DepartmentChatItem(jsonObject));
            }
        }
    }

    private void jump2GroupChat(String groupId) {
        GroupChatFragment fragment = GroupChatFragment.newInstance(groupId);
        pushZFragment(fragment);
    }

    /**
     * The progress dialog is shown with a 1000 ms delay argument under a fixed tag, and the same
     * tag is used later to hide it. The network result is handed to runOnResume, so hiding the
     * dialog and navigating go through the fragment's resume-gated path rather than running
     * straight in the callback.
     */
    private void createAndOpenGroup(final int communityId, final int subCommunityId,
            final int type) {
        final String tag = "dialog_create_group";
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, tag,
                true, 1000L);
        GroupList.sInstance.createGroup(communityId, subCommunityId, type,
                new Network.OnJsonResult() {

                    @Override
                    public void onJsonResult(long requestId,
                            final String json, final int error) {
                        runOnResume(new BaseFragment.DoItOnResume() {

                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(
                                        getFragmentManager(), tag);
                                // On success, a "group" object in the body opens that chat by its
                                // "groupid". Without one, only a "code" equal to RC_AUTHENTICATION
                                // has an effect: for example, a body holding that code and no
                                // group sends the authentication notification. Other codes, an
                                // unparsable body or a non-zero error just leave the dialog
                                // hidden.
                                if (error == 0) {
                                    JSONObject jsonObject = Network.parseJSONObject(json);
                                    JSONObject group = jsonObject != null
                                            ? jsonObject.optJSONObject("group")
                                            : null;
                                    if (group != null) {
                                        String groupId = group.optString("groupid");
                                        jump2GroupChat(groupId);
                                    } else {
                                        int errorCode = jsonObject != null
                                                ? jsonObject.optInt("code")
                                                : 0;
                                        if (errorCode == Network.RC_AUTHENTICATION) {
                                            // Expects the host activity to be MainActivity.
                                            OnlineFragment fragment = ((MainActivity)getActivity())
                                                    .getOnlineFragment();
                                            if (fragment != null) {
                                                fragment.onNotification(
                                                        "ToddlerAuthenticationError", null);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void onGroupPushMsg(String groupId, IMPush imPush) {
        // A push changes no list membership, so the rows are only redrawn to reflect the new
        // message state.
        if (mZListView != null) {
            mZListView.notifyDataSetChanged();
        }
    }

    @Override
    public void onGroupListSync(int error) {
        // Not interested in it.
    }

    @Override
    public void onGroupListChanged() {
        initListItems();
        if (mZListView != null) {
            mZListView.notifyDataSetChanged();
        }
    }

    /**
     * Base for both chat rows; mGroupId and mJsonGroupWithExtra come from AbsIMGroupItem.
     */
    abstract class IMGroupChatItem extends ToddlerListItem.AbsIMGroupItem {

        public IMGroupChatItem(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public void onClick() {
            // A non-empty group id means the group exists and is opened directly. Otherwise, the
            // group is created from the id and type in extra.basicinfo, with the sub-community id
            // taken from BabyData, and the code here expects both objects to be present.
            if (!TextUtils.isEmpty(mGroupId)) {
                jump2GroupChat(mGroupId);
            } else if (mJsonGroupWithExtra != null) {
                JSONObject extra = mJsonGroupWithExtra.optJSONObject("extra");
                JSONObject basicinfo = extra.optJSONObject("basicinfo");
                int communityId = basicinfo.optInt("id");
                int type = basicinfo.optInt("type");
                int subCommunityId = BabyData.getInstance().getCommunityId();
                createAndOpenGroup(communityId, subCommunityId, type);
            }
        }

    }

    /**
     * Differs from DepartmentChatItem only in the view type it reports.
     */
    class CommunityChatItem extends IMGroupChatItem {

        public CommunityChatItem(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_CommunityItem;
        }

    }

    class DepartmentChatItem extends IMGroupChatItem {

        public DepartmentChatItem(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_DepartmentItem;
        }

    }

}
