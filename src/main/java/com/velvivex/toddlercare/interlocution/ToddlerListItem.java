/*
 * Defines the list rows of the interlocution screens as abstract ZListView items; each screen
 * subclasses them anonymously to give the view type and the onClick. The topic-count rows share
 * AbsTopicCountItem. Its setCount writes the count into the detail text, and each refill sets the
 * title from getTitle and shows the dot when hasUnRead; subclasses change only the title source or
 * the unread rule. Group rows take their name from the group JSON and their unread count from
 * GroupList at refill time, so they show the latest count without being rebuilt.
 */
package com.velvivex.toddlercare.interlocution;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.interlocution.InterlocutionGroup;
import com.velvivex.itofoolibrary.interlocution.TopicCountType;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.Department;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The rows of the interlocution lists: a tip, the topic counts (unread, all, a class, a child,
 * the unit's chat groups, the personal chats, the staff chat) and the chat groups. Each list
 * gives the rows their view type and what a tap opens.
 */
public class ToddlerListItem {

    /** A class with its babies, each baby's topic counts, and how many babies it lists. */
    public static class DepartmentMember {
        /**
         * Null, or with an empty name, for the babies outside any class; see
         * AbsDepartmentCountItem.
         */
        public Department department;
        public ArrayList<BabyInformation> babies;
        /**
         * A baby with no entry in this map counts 0 in getCounts.
         */
        public HashMap<BabyInformation, ArrayList<Interlocution.BabyTopicCount>> mapTopics;
        public int count;

        /** The ids of the babies, in list order. */
        public int[] getBabies() {
            // Both arrays are indexed like babies, so ids[i] and getCounts()[i] describe the same
            // baby.
            int[] ids = new int[babies.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = babies.get(i)._babyid;
            }
            return ids;
        }

        /** Each baby's topic count (the sum of its entries), in the order of getBabies(). */
        public int[] getCounts() {
            int[] counts = new int[babies.size()];
            for (int i = 0; i < counts.length; i++) {
                // The lookup relies on BabyInformation's equals and hashCode, so it finds an entry
                // only for the same key object or one equal to it.
                ArrayList<Interlocution.BabyTopicCount> topics = mapTopics.get(babies.get(i));
                if (topics != null) {
                    for (Interlocution.BabyTopicCount topic : topics) {
                        // Example: entries with counts 2 and 3 give 5 for that baby; a baby with
                        // no entries gives 0.
                        counts[i] += topic.count;
                    }
                }
            }
            return counts;
        }
    }

    /** A line of text that tells what the list is for or why it is empty; it opens nothing. */
    public static abstract class AbsTipItem extends ZListView.ZListItem {
        private final int mTipResId;

        public AbsTipItem(int tipResId) {
            mTipResId = tipResId;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            // Inflated without a parent; refillView sets the text later, on this view or on a
            // recycled one.
            return inflater.inflate(R.layout.interlocution_tip_item, null);
        }

        @Override
        public void refillView(View convertView) {
            ((TextView) convertView.findViewById(R.id.title)).setText(mTipResId);
        }

        @Override
        public boolean isEnabled() {
            // The row is disabled so it takes no tap, which is why tip rows need no onClick.
            return false;
        }
    }

    /**
     * A row with a title and a count on the right; a dot marks it while hasUnRead(). mType tells
     * which topics it counts; it is null on rows that count chats, not topics.
     */
    public static abstract class AbsTopicCountItem extends ZListView.ZListSingleLineItem {
        public TopicCountType mType;
        protected int mCount;

        public AbsTopicCountItem(int titleId, TopicCountType type) {
            super(titleId);
            mType = type;
        }

        public void setCount(int count) {
            mCount = count;
            // Keeps the shown number and mCount in step. Example: setCount(4) shows "4", and on
            // the unread rows it also shows the dot.
            mDetail = String.valueOf(count);
        }

        /** True when the count is of things not read yet. */
        public boolean hasUnRead() {
            // Plain counts never show the dot; the unread row and the personal-chat row override
            // this to mCount > 0.
            return false;
        }

        /** The title as shown; rows whose title is not a string resource override this. */
        protected CharSequence getTitle(Context context) {
            // mTitleId is 0 on the class rows and the child rows, which is why they override this
            // instead of resolving a resource.
            return context.getText(mTitleId);
        }

        @Override
        public void refillView(View convertView) {
            // The title and the badge are set after the base refill, so they override whatever the
            // recycled view's holder showed before.
            super.refillView(convertView);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.title.setText(getTitle(convertView.getContext()));
            holder.badge.setVisibility(hasUnRead() ? View.VISIBLE : View.GONE);
        }
    }

    /** The topics not read yet. */
    public static abstract class AbsUnreadTopicCountItem extends AbsTopicCountItem {
        public AbsUnreadTopicCountItem() {
            super(R.string.interlocution_unread, TopicCountType.TOPIC_COUNT_TYPE_UNREAD);
        }

        @Override
        public boolean hasUnRead() {
            // Example: a count of 0 hides the dot; 1 or more shows it.
            return mCount > 0;
        }
    }

    /** All topics. */
    public static abstract class AbsAllTopicCountItem extends AbsTopicCountItem {
        public AbsAllTopicCountItem() {
            super(R.string.interlocution_all, TopicCountType.TOPIC_COUNT_TYPE_ALL);
        }
    }

    /** The unit's and the classes' chat groups; the count is the number of groups. */
    public static abstract class AbsCommunityCountItem extends AbsTopicCountItem {
        public AbsCommunityCountItem() {
            super(R.string.interlocution_chat, null);
        }
    }

    /** The personal chats with guardians that have unread messages. */
    public static abstract class AbsCommunityPersonGroupUnreadCountItem extends AbsTopicCountItem {
        public AbsCommunityPersonGroupUnreadCountItem() {
            super(R.string.interlocution_personal_group_unread, null);
        }

        @Override
        public boolean hasUnRead() {
            return mCount > 0;
        }
    }

    /** A class; the count is the number of its babies. */
    public static abstract class AbsDepartmentCountItem extends AbsTopicCountItem {
        public final DepartmentMember mDepartmentMember;
        private final String mName;

        public AbsDepartmentCountItem(Context context, DepartmentMember member) {
            // Title id 0: the title comes from mName through getTitle.
            super(0, TopicCountType.TOPIC_COUNT_TYPE_BABY);
            mDepartmentMember = member;
            // A class without a name is the babies not placed in any class.
            String name = member.department != null ? member.department._name : null;
            // Worked out once, at construction: a null department, a null name and an empty name
            // all show the no-class string.
            mName = name != null && !name.isEmpty() ? name : context.getString(R.string.babylist_no_class);
        }

        @Override
        protected CharSequence getTitle(Context context) {
            return mName;
        }
    }

    /** One child's topics, with the child's name. */
    public static abstract class AbsBabyTopicCountItem extends AbsTopicCountItem {
        public final BabyInformation mBaby;

        public AbsBabyTopicCountItem(BabyInformation baby) {
            super(0, TopicCountType.TOPIC_COUNT_TYPE_BABY);
            mBaby = baby;
        }

        @Override
        protected CharSequence getTitle(Context context) {
            // A row without a baby shows an empty title and is disabled below, so it takes no tap.
            return mBaby != null ? mBaby._name : "";
        }

        @Override
        public boolean isEnabled() {
            return mBaby != null;
        }
    }

    /** The chat among the staff. */
    public static abstract class AbsToddlerTopicCountItem extends AbsTopicCountItem {
        public AbsToddlerTopicCountItem() {
            super(R.string.toddler_interlocution_title, null);
        }
    }

    /**
     * A chat group of the IM gateway ({"groupid", "unread", "extra":{"basicinfo":...}}): its name,
     * and its unread messages on the right. A group that does not exist yet has no id.
     */
    public static abstract class AbsIMGroupItem extends ZListView.ZListSingleLineItem {
        public String mGroupId;
        public JSONObject mJsonGroupWithExtra;

        public AbsIMGroupItem(JSONObject jsonGroup) {
            mJsonGroupWithExtra = jsonGroup;
            if (jsonGroup != null) {
                // optString with a null fallback leaves mGroupId null when the key is missing, and
                // a null jsonGroup leaves it null as well.
                mGroupId = jsonGroup.optString("groupid", null);
            }
        }

        @Override
        public void refillView(View convertView) {
            super.refillView(convertView);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // The name comes from the JSON given at construction; the unread count below comes
            // from the group list's current copy.
            holder.title.setText(mJsonGroupWithExtra != null ? InterlocutionGroup.getIMGroupName(mJsonGroupWithExtra) : "");
            int unread = 0;
            // Without an id there is no group to look up, so the row shows no count and no dot.
            if (mGroupId != null && !mGroupId.isEmpty()) {
                // Looked up again on every refill, so a new message or a read shows as soon as the
                // list is refreshed, without rebuilding the item.
                JSONObject group = GroupList.sInstance.getIMGroupById(mGroupId);
                unread = group != null ? group.optInt("unread") : 0;
            }
            // A null detail leaves the right side blank instead of showing 0.
            holder.detail.setText(unread > 0 ? String.valueOf(unread) : null);
            holder.badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** The group of a school bus (tag "vehicle.map"). */
    public static abstract class AbsVehicleItem extends AbsIMGroupItem {
        public AbsVehicleItem(JSONObject jsonGroup) {
            super(jsonGroup);
        }
    }
}
