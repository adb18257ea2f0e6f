/*
 * Lists the personal guardian chats that have unread messages, taken from the shared GroupList.
 * The list is rebuilt whenever the group list changes, a message is pushed or a group is read. The
 * fragment registers as a GroupList delegate once its view and ZListView exist and unregisters
 * when the view is destroyed; the callbacks check mZListView, so a call that comes after that does
 * nothing. When no group has unread messages, a single tip row stands in for the list.
 */
package com.velvivex.toddlercare.interlocution;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMPush;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.interlocution.group.GroupChatFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The personal chats with a child's guardians ("community.personal.group.chat") that have unread
 * messages. A tap opens the chat; the list follows the group list as messages come and are read.
 */
public class UnreadCommunityPersonalGroupFragment extends ZFragment implements GroupList.IGroupListDelegate,
        GroupList.IGroupPushDelegate, GroupList.IGroupReadChangedDelegate {
    /**
     * The view types of the two row kinds; each row reports its own through getItemViewType.
     */
    static final int ItemViewType_TipItem = 0;
    static final int ItemViewType_GroupItem = 1;

    /**
     * Shared with the ZListView, which shows it; initListItems refills it in place and then
     * notifies the list.
     */
    private final ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();
    private ZListView mZListView;

    public static UnreadCommunityPersonalGroupFragment newInstance() {
        UnreadCommunityPersonalGroupFragment fragment = new UnreadCommunityPersonalGroupFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackButton();
        setCustomTitle(R.string.interlocution_personal_group_unread);
        mZListView = new ZListView((ListView) view.findViewById(R.id.list), mItems, 2);
        // The rows are built before registering, so the first delegate call finds a list already
        // filled.
        initListItems();
        GroupList.sInstance.addDelegate(this);
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the list is dropped, so GroupList stops calling this fragment while
        // it has no view.
        GroupList.sInstance.delDelegate(this);
        mZListView = null;
        super.onDestroyView();
    }

    private void initListItems() {
        mItems.clear();
        for (JSONObject jsonGroup : GroupList.sInstance.getIMGroupListByTag("community.personal.group.chat")) {
            // Only groups with an unread count above 0 are kept, so a chat leaves the list once
            // its read change arrives.
            if (jsonGroup.optInt("unread") > 0) {
                mItems.add(new GroupItem(jsonGroup));
            }
        }
        // The tip takes the place of an empty list and is disabled, so a tap on it opens nothing.
        if (mItems.isEmpty()) {
            mItems.add(new ToddlerListItem.AbsTipItem(R.string.interlocution_text_no_unread) {
                @Override
                public int getItemViewType() {
                    return ItemViewType_TipItem;
                }
            });
        }
        mZListView.notifyDataSetChanged();
    }

    @Override
    public void onGroupListChanged() {
        if (mZListView != null) {
            initListItems();
        }
    }

    @Override
    public void onGroupListSync(int errorCode) {
    }

    @Override
    public void onGroupPushMsg(String groupId, IMPush push) {
        // A push can raise a group's unread count from 0, so the whole list is rebuilt instead of
        // one row being refreshed.
        onGroupListChanged();
    }

    @Override
    public void onGroupReadChanged(String groupId) {
        onGroupListChanged();
    }

    class GroupItem extends ToddlerListItem.AbsIMGroupItem {
        GroupItem(JSONObject jsonGroup) {
            super(jsonGroup);
        }

        @Override
        public void onClick() {
            pushZFragment(GroupChatFragment.newInstance(mGroupId));
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_GroupItem;
        }
    }
}
