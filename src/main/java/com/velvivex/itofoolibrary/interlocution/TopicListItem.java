/*
 * Defines the two row bases used in the topic lists, both built on ZListView item types.
 * AbsSubjectItem inflates the topic layout and keeps a ViewHolder as the view's tag for subclasses
 * to fill. IMGroupChatItem holds a group's JSON, takes its title from it, and looks up the live
 * unread count in GroupList every time the row is drawn.
 */
package com.velvivex.itofoolibrary.interlocution;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.im.GroupList;

import org.json.JSONObject;

/**
 * The rows of the topic lists: a topic (AbsSubjectItem) and a chat group shown among the topics
 * (IMGroupChatItem).
 */
public class TopicListItem
{
	/**
	 * A topic row (layout topic_subject_item_topics): the child's photo, the title, the topic's text,
	 * its time in info and a mark while it is unread.
	 */
	public static abstract class AbsSubjectItem extends ZListView.ZListItem
	{
		public static class ViewHolder
		{
			public WebImageView photo;
			public TextView title;
			public TextView subject;
			public TextView info;
			public View unread;
		}

		@Override
		public View getView(LayoutInflater inflater)
		{
			// Inflated once per view. Subclasses read the holder back from the tag in refillView
			// instead of finding the views again.
			View view = inflater.inflate(R.layout.topic_subject_item_topics, null);
			ViewHolder holder = new ViewHolder();
			holder.photo = view.findViewById(R.id.topic_photo);
			holder.title = view.findViewById(R.id.topic_title);
			holder.subject = view.findViewById(R.id.topic_subject);
			holder.info = view.findViewById(R.id.topic_info);
			holder.unread = view.findViewById(R.id.topic_unread);
			view.setTag(holder);
			return view;
		}
	}

	/**
	 * A chat group of the IM gateway as a row ({"groupid", "unread", "extra":{"basicinfo":...}}).
	 * The group may not exist yet (null): then mGroupId is empty and a tap creates it.
	 */
	public static abstract class IMGroupChatItem extends ZListView.ZListWebImageDetailItem
	{
		/**
		 * Taken from "groupid". It stays null when the JSON is null or has no groupid.
		 */
		public String mGroupId;
		public JSONObject mJsonGroupWithExtra;
		public String mUrlPhoto;

		public IMGroupChatItem(JSONObject jsonGroupWithExtra)
		{
			mJsonGroupWithExtra = jsonGroupWithExtra;
			if (jsonGroupWithExtra != null)
			{
				mGroupId = jsonGroupWithExtra.optString("groupid", null);
				// Uses the group's name, or basicinfo's name when that one is empty.
				mTitle = InterlocutionGroup.getIMGroupName(jsonGroupWithExtra);
			}
		}

		/** The group's unread messages as the group list knows them now. */
		int getUnreadCount()
		{
			// A group without an id counts as having nothing unread.
			if (TextUtils.isEmpty(mGroupId))
				return 0;
			// Read from GroupList on every call rather than from mJsonGroupWithExtra, so the count
			// follows the group list. It is 0 when the list does not know the group.
			JSONObject group = GroupList.sInstance.getIMGroupById(mGroupId);
			return group != null ? group.optInt("unread") : 0;
		}

		/** The arrow shows while no unread count takes its place. */
		public boolean isArrowShown()
		{
			return getUnreadCount() == 0;
		}

		/** Shows the unread count in the arrow's place, and the row in bold while there is one. */
		public void updateUnread(ZListView.ZListWebImageDetailItem.ViewHolder holder)
		{
			int unread = getUnreadCount();
			if (unread > 0)
			{
				holder.arrow.setVisibility(View.VISIBLE);
				// Counts above 99 show as "99+": 150 shows "99+", while 42 shows "42".
				holder.arrow.setText(unread > 99 ? "99+" : String.valueOf(unread));
			}
			else
			{
				// With nothing unread, the arrow text goes back to the arrow string.
				holder.arrow.setText(R.string.topic_arrow_topics);
			}
			// The title is bold exactly when the count is above zero.
			holder.title.setTypeface(null, unread > 0 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
		}

		/** A message typed in the group's chat and not sent yet shows as the detail, marked as a draft. */
		public void updateDraft(ZListView.ZListWebImageDetailItem.ViewHolder holder)
		{
			String draft = mJsonGroupWithExtra != null ? mJsonGroupWithExtra.optString("draft") : "";
			// A missing or empty "draft" leaves the detail view untouched.
			if (!TextUtils.isEmpty(draft))
			{
				holder.detail.setVisibility(View.VISIBLE);
				holder.detail.setText(holder.detail.getContext().getString(R.string.topic_draft_topics, draft));
			}
		}
	}
}
